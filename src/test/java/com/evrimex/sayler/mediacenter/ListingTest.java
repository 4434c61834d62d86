package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.BrowseTest.click;
import static com.evrimex.sayler.mediacenter.BrowseTest.list;
import static com.evrimex.sayler.mediacenter.BrowseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.Served;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Filter, view and search, a link from another app, clearing caches and live reload
 * and quit, through MainActivity as a user reaches them.
 */
public class ListingTest extends AppCase {
	static FileItem item(String title, String path, int type) {
		FileItem item = new FileItem(title, path, type);
		item.setChecked(true);
		return item;
	}

	static FileItemList answer(int view, String viewType, String actions, FileItem... items) {
		return new FileItemList(new FileItem(), view, viewType, false, null, null, null, null, null, null, null,
				false, false, new ArrayList<>(Arrays.asList(items)), null, null, null, actions);
	}

	static Activity open(Host host, String url) {
		return host.start(Host.intent("MainActivity").setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
	}

	static void nav(Host host, int id) {
		host.activity().findViewById(id).performClick();
		host.settle();
	}

	private File storage() throws Exception {
		File root = mFolder.newFolder("Storage");
		new File(root, "Films").mkdir();
		for (String name : new String[] {"a.mp4", "b.mp3", "c.jpg", "d.txt"}) new File(root, name).createNewFile();
		System.setProperty("imc.storage", root.getPath());
		return root;
	}

	@Test
	public void drawerFiltersSwitchesToGridAndSearches() throws Exception {
		storage();
		Activity activity = mHost.start(Host.intent("FileManager"));
		click(mHost, activity, "Storage");

		nav(mHost, R.id.nav_filter_video);
		assertEquals("[Films, a.mp4]", titles(activity).toString());
		assertEquals(8, Mediacenter.getAppPreferences().getInt("FILTER", 0));
		nav(mHost, R.id.nav_filter_all);
		nav(mHost, R.id.nav_view_grid);
		assertTrue(list(activity) instanceof GridView);
		assertEquals(2, Mediacenter.getAppPreferences().getInt("VIEW", 0));

		nav(mHost, R.id.nav_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		BrowseTest.find(dialog.getWindow().getDecorView(), EditText.class).setText("B");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		Button filter = (Button) activity.findViewById(R.id.filter);
		assertEquals("B", filter.getText().toString());
		assertEquals("[b.mp3]", titles(activity).toString());
		mHost.back();
		assertEquals(View.GONE, filter.getVisibility());
		assertEquals(5, titles(activity).size());

		// A listing of another view type keeps its own view in the engine.
		Served.serve("#channels", FileItem.TYPE_PLUGIN, answer(1, "CHANNELS", null, item("One", "http://127.0.0.1/1.ts", 7)));
		activity = open(mHost, "#channels");
		assertTrue(list(activity) instanceof ListView);
		nav(mHost, R.id.nav_view_grid);
		assertTrue(list(activity) instanceof GridView);
		assertEquals(2, LibIMC.getView("CHANNELS", 1));
	}

	@Test
	public void aLinkFromAnotherAppOpensUnderItsLabel() throws Exception {
		File root = storage();
		Activity activity = open(mHost, Uri.fromFile(root).toString());
		assertEquals("Storage", ((Button) BrowseTest.find(activity.findViewById(R.id.main_top), Button.class)).getText().toString());
		assertEquals("[Films, a.mp4, b.mp3, c.jpg, d.txt]", titles(activity).toString());
	}

	@Test
	public void clearEmptiesTheCheckedCachesAndEvictsPictures() throws Exception {
		File guide = mFolder.newFile("guide.xml");
		Files.write(guide.toPath(), "<tv><channel id=\"one\"><display-name>One</display-name></channel></tv>".getBytes());
		Mediacenter.getAppPreferences().edit().putString("source", guide.getPath()).commit();
		assertNotNull(LibIMC.meta("#epg?channel=One&type=EPG"));
		// The source changes where the guide's time does not tell: only clearing reads it again.
		long modified = guide.lastModified();
		Files.write(guide.toPath(), "<tv></tv>".getBytes());
		guide.setLastModified(modified);
		HashMap<String, String> row = new HashMap<>();
		row.put("url", "http://127.0.0.1/film.mp4");
		LibIMC.set(com.evrimex.sayler.mediacenter.file.File.RECENTLY, 0, row);
		LibIMC.putTime("http://127.0.0.1/film.mp4", 5000, 10000);
		BitmapCache.put("picture", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 4, 4);
		mHost.start(Host.intent("MainActivity"));

		nav(mHost, R.id.nav_clear);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, dialog.getListView().getCount());
		mHost.click(dialog.getWindow().getDecorView(), "Playback positions");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 50 && BitmapCache.get("picture", 4, 4) != null; i++) mHost.settle();

		assertNull(BitmapCache.get("picture", 4, 4));
		assertNull(LibIMC.meta("#epg?channel=One&type=EPG"));
		assertNull(LibIMC.get(com.evrimex.sayler.mediacenter.file.File.RECENTLY, 1));
		assertEquals(5000, LibIMC.getTime("http://127.0.0.1/film.mp4"));
	}

	@Test
	public void broadcastsReloadTheListingThatDeclaresThem() throws Exception {
		File root = storage();
		Activity activity = mHost.start(Host.intent("FileManager"));
		File usb = mFolder.newFolder("usb");
		System.setProperty("imc.storage", root.getPath() + File.pathSeparator + usb.getPath());
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
		mHost.settle();
		assertTrue(titles(activity).contains("usb"));

		Served.serve("#live", FileItem.TYPE_PLUGIN, answer(1, null, "package connect", item("Old", "http://127.0.0.1/o.ts", 7)));
		activity = open(mHost, "#live");
		Served.serve("#live", FileItem.TYPE_PLUGIN, answer(1, null, "package connect", item("Added", "http://127.0.0.1/a.ts", 7)));
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example")));
		mHost.settle();
		assertEquals("[Added]", titles(activity).toString());
		Served.serve("#live", FileItem.TYPE_PLUGIN, answer(1, null, "package connect", item("Online", "http://127.0.0.1/n.ts", 7)));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		mHost.settle();
		assertEquals("[Online]", titles(activity).toString());
	}

	@Test
	public void breadcrumbGoesToItsLevelAndQuitOrBackAtTheRootEndsTheApp() throws Exception {
		storage();
		Activity activity = mHost.start(Host.intent("FileManager"));
		click(mHost, activity, "Storage");
		click(mHost, activity, "Films");
		mHost.click(activity.findViewById(R.id.main_top), "Storage");
		assertEquals("[Films, a.mp4, b.mp3, c.jpg, d.txt]", titles(activity).toString());
		mHost.back();
		assertFalse(activity.isFinishing());
		mHost.back();
		assertTrue(activity.isFinishing());

		activity = mHost.start(Host.intent("MainActivity"));
		nav(mHost, R.id.nav_quit);
		assertTrue(activity.isFinishing());
	}
}
