/*
 * Checks which activity each broadcast leads to for each autostart setting and for a play folder
 * on storage. send calls the receiver directly and reports the next activity the application was
 * asked to start, so nothing actually launches; tests that need the real activity go through
 * mHost.broadcast instead.
 */
package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.standin.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * What the boot, connectivity and media-mounted broadcasts start.
 */
public class AutostartTest extends AppCase {
	private static Intent send(String action, String autoApp) {
		Application app = RuntimeEnvironment.getApplication();
		Mediacenter.getAppPreferences().edit().putString(Preferences.AUTOSTART, autoApp).commit();
		new MediacenterBroadcastReceiver().onReceive(app, new Intent(action));
		// Returns the oldest recorded start not yet taken, or null when the broadcast started
		// nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String started(Intent intent) {
		// getShortClassName gives the class name relative to the package, such as .TVPlayback; no
		// start gives null.
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	@Test
	public void bootStartsTheFileManager() {
		Mediacenter.getAppPreferences().edit().putString(Preferences.AUTOSTART, Preferences.AUTO_FILEMANAGER).commit();
		mHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Activity activity = mHost.activity();
		assertEquals(Host.PACKAGE + ".FileManager", activity.getComponentName().getClassName());
		assertEquals("device://", ((com.evrimex.sayler.mediacenter.app.BaseFragment) activity.getFragmentManager()
				.findFragmentByTag("0")).getURL());
	}

	/**
	 * The network's first connection after boot starts IPTV or the app; a reconnection does not.
	 */
	@Test
	public void autostartWaitsForTheNetworkExceptTheFileManager() {
		assertNull(send(Intent.ACTION_BOOT_COMPLETED, Preferences.AUTO_IPTV));
		assertEquals(".TVPlayback", started(send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_IPTV)));
		assertNull(send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_IPTV));
		mHost.finish();
		assertEquals(".MainActivity", started(send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_APPLICATION)));
		// With the file manager setting, connectivity starts nothing; only boot starts it.
		assertNull(send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_FILEMANAGER));
		assertEquals(".FileManager", started(send(Intent.ACTION_BOOT_COMPLETED, Preferences.AUTO_FILEMANAGER)));
		assertNull(send(Intent.ACTION_BOOT_COMPLETED, Preferences.AUTO_DISABLE));
	}

	@Test
	public void aPlayFolderStartsTheDemoOnBootAndAPlayPlaylistOnConnect() throws Exception {
		File root = mFolder.newFolder("usb");
		File play = new File(root, "play");
		play.mkdir();
		new File(play, "a.mp4").createNewFile();
		new File(play, "b.jpg").createNewFile();
		// notes.txt is the one file left out, so the play list counts two items: the video and the
		// photo.
		new File(play, "notes.txt").createNewFile();
		System.setProperty("imc.storage", root.getPath());

		// On boot the file manager starts, then the demo in a fresh task: the demo shows, alone.
		Mediacenter.getAppPreferences().edit().putString(Preferences.AUTOSTART, Preferences.AUTO_FILEMANAGER).commit();
		mHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(DemoPlayback.class, mHost.activity().getClass());
		mHost.back();
		assertNull(mHost.activity());

		// Mounting the storage root again starts an activity whose LIST extra holds the play
		// folder's two media files.
		mHost.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
		ArrayList<FileItem> list = mHost.activity().getIntent().getParcelableArrayListExtra("LIST");
		assertEquals(2, list.size());
		// Without a playlist in the folder, connectivity starts nothing under the disabled
		// setting.
		assertNull(send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_DISABLE));

		// The #EXTINF line gives the entry its title One; once this file exists, boot still starts
		// nothing, but connectivity starts the demo with this entry first.
		Files.write(new File(play, "tv.m3u").toPath(), "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one\n".getBytes());
		assertNull(send(Intent.ACTION_BOOT_COMPLETED, Preferences.AUTO_DISABLE));
		Intent demo = send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_DISABLE);
		list = demo.getParcelableArrayListExtra("LIST");
		assertEquals("One", list.get(0).getTitle());

		// With the demo preference off, the play folder no longer starts anything.
		Mediacenter.getAppPreferences().edit().putBoolean("demo", false).commit();
		assertNull(send(ConnectivityManager.CONNECTIVITY_ACTION, Preferences.AUTO_DISABLE));
	}
}
