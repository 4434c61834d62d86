/*
 * Opens MainActivity or FileManager through Host and reads what the shown AdapterView lists. The
 * static helpers list, find, titles and click are shared: AudioTest uses click to open files the
 * same way. Each helper looks the adapter up again from main_content, so it follows whatever view
 * replaced the last one.
 */
package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.standin.Host;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen and browsing, through MainActivity as a user starts it.
 */
public class BrowseTest extends AppCase {
	static AdapterView<?> list(Activity activity) {
		return find(activity.findViewById(R.id.main_content), AdapterView.class);
	}

	/**
	 * Depth-first, parent before children: returns the view itself when it matches, otherwise the
	 * first match in child order, or null.
	 */
	static <T> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) return cls.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	static ArrayList<String> titles(Activity activity) {
		AdapterView<?> list = list(activity);
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to FileItem; an adapter holding anything else throws
			// ClassCastException.
			titles.add(((FileItem) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	static void click(Host host, Activity activity, String title) {
		AdapterView<?> list = list(activity);
		int position = titles(activity).indexOf(title);
		// The title is the failure message, so a missing entry names itself.
		assertTrue(title, position >= 0);
		// No row view is passed, and position doubles as the id; settle then lets the click's
		// loading finish before the caller reads the list.
		list.performItemClick(null, position, position);
		host.settle();
	}

	@Test
	public void homeListsTheServicesAsAGrid() {
		Activity activity = mHost.start(Host.intent("MainActivity"));
		assertTrue(list(activity) instanceof GridView);
		assertEquals("[File manager, Network, FTP, Recently watched]", titles(activity).toString());
	}

	@Test
	public void fileManagerGoesDownIntoAFolderAndBackUp() throws Exception {
		File root = mFolder.newFolder("Storage");
		new File(root, "Films").mkdir();
		new File(root, "Films/trip.mkv").createNewFile();
		new File(root, "notes.txt").createNewFile();
		new File(root, "a.mp4").createNewFile();
		// .hidden is created to be left out: the expected list has three entries.
		new File(root, ".hidden").createNewFile();
		System.setProperty("imc.storage", root.getPath());

		Activity activity = mHost.start(Host.intent("FileManager"));
		assertTrue(titles(activity).contains("Storage"));
		click(mHost, activity, "Storage");
		assertTrue(list(activity) instanceof ListView);
		assertEquals("[Films, a.mp4, notes.txt]", titles(activity).toString());
		assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.position)).getText().toString());

		click(mHost, activity, "Films");
		assertEquals("[trip.mkv]", titles(activity).toString());

		mHost.back();
		assertEquals("[Films, a.mp4, notes.txt]", titles(activity).toString());
		// The breadcrumb: the file manager's icon, then Storage.
		ViewGroup breadcrumb = find(activity.findViewById(R.id.main_top), LinearLayout.class);
		assertEquals(2, breadcrumb.getChildCount());
		assertEquals("Storage", ((Button) breadcrumb.getChildAt(1)).getText().toString());
	}
}
