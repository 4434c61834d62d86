package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.BrowseTest.click;
import static com.evrimex.sayler.mediacenter.BrowseTest.titles;
import static com.evrimex.sayler.mediacenter.ListingTest.answer;
import static com.evrimex.sayler.mediacenter.ListingTest.item;
import static com.evrimex.sayler.mediacenter.ListingTest.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.Served;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/**
 * Home links, managing the home and recently watched, through MainActivity.
 */
public class LinksTest extends AppCase {
	static void link(String url, String title) {
		HashMap<String, String> row = new HashMap<>();
		row.put("url", url);
		row.put("title", title);
		LibIMC.set(File.HOME, 0, row);
	}

	/**
	 * Picks an entry of the item menu of a row.
	 */
	static void menu(Host host, Activity activity, String title, String entry) {
		host.longClick(activity.findViewById(R.id.main_content), title);
		host.click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), entry);
	}

	/**
	 * Fills the fields of the open EditDialog (null leaves one as it is) and saves.
	 */
	static AlertDialog save(Host host, String url, String title, String icon) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (url != null) ((EditText) dialog.findViewById(R.id.edit_path)).setText(url);
		if (title != null) ((EditText) dialog.findViewById(R.id.edit_title)).setText(title);
		if (icon != null) ((EditText) dialog.findViewById(R.id.edit_icon)).setText(icon);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		return dialog;
	}

	@Test
	public void linksAreAddedEditedAndRemovedOnTheHome() throws Exception {
		java.io.File root = mFolder.newFolder("Storage");
		new java.io.File(root, "a.mp4").createNewFile();
		System.setProperty("imc.storage", root.getPath());
		Activity activity = mHost.start(Host.intent("MainActivity"));

		nav(mHost, R.id.nav_add);
		save(mHost, "http://127.0.0.1/live/news.ts", "", "");
		assertEquals("[File manager, Network, FTP, Recently watched, news.ts]", titles(activity).toString());
		menu(mHost, activity, "news.ts", "Edit link");
		save(mHost, null, "News", null);
		assertEquals("News", titles(activity).get(4));
		menu(mHost, activity, "News", "Remove link");
		assertEquals(4, titles(activity).size());

		click(mHost, activity, "File manager");
		click(mHost, activity, "Storage");
		nav(mHost, R.id.nav_addlink);
		save(mHost, null, null, null);
		menu(mHost, activity, "a.mp4", "Add link");
		save(mHost, null, null, null);
		mHost.back();
		mHost.back();
		assertEquals("[File manager, Network, FTP, Recently watched, Storage, a.mp4]", titles(activity).toString());
	}

	@Test
	public void anAppLinkThatDoesNotStartOffersTheStoreWithoutEndingTheApp() {
		link("package://com.example.gone/com.example.gone.Main", "Gone");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity activity = mHost.start(Host.intent("MainActivity"));
		click(mHost, activity, "Gone");
		mHost.click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), activity.getString(R.string.find_google_play));
		assertTrue(mHost.foreign.isEmpty());
		assertSame(activity, mHost.activity());
	}

	@Test
	public void manageHidesRowsAndMovesThemUpUntilUndo() {
		Activity activity = mHost.start(Host.intent("MainActivity"));
		nav(mHost, R.id.nav_manage);
		click(mHost, activity, "Network");
		assertEquals("true", LibIMC.get(File.HOME, 2).get("hidden"));
		assertEquals(4, titles(activity).size());

		mHost.longClick(activity.findViewById(R.id.main_content), "FTP");
		assertEquals("[File manager, FTP, Network, Recently watched]", titles(activity).toString());
		mHost.key(KeyEvent.KEYCODE_MENU);
		assertEquals("[FTP, File manager, Network, Recently watched]", titles(activity).toString());

		nav(mHost, R.id.nav_undo);
		assertEquals("[FTP, File manager, Recently watched]", titles(activity).toString());
	}

	@Test
	public void aDetailedListingIsRecentlyWatchedUntilRemoved() {
		Served.serve("#series", FileItem.TYPE_PLUGIN, answer(FileItemList.VIEW_ANNOTATION, null, null,
				item("Episode 1", "http://127.0.0.1/e1.mp4", FileItem.TYPE_VIDEO)));
		link("#series", "Series");
		Activity activity = mHost.start(Host.intent("MainActivity"));
		click(mHost, activity, "Series");
		assertEquals("[Episode 1]", titles(activity).toString());
		mHost.back();

		click(mHost, activity, "Recently watched");
		assertEquals("[Series]", titles(activity).toString());
		menu(mHost, activity, "Series", "Remove");
		assertEquals(0, titles(activity).size());
		assertEquals(null, LibIMC.get(File.RECENTLY, 1));
	}
}
