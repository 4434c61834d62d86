/*
 * Drives the navigation drawer of MainActivity and the app's timers through Host, with update and
 * news sources pointed at local files by the imc.update and imc.news properties. Dialogs and
 * toasts are read back from Robolectric's shadows, and the intent for the installer is read from
 * mHost.foreign.
 */
package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.util.Update;
import com.evrimex.sayler.standin.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * About and changelog, updates and news.
 */
public class InfoTest extends AppCase {
	private Activity drawer(int id) {
		// Reuses the activity already shown, so a second drawer click lands in the same
		// MainActivity; settle lets the chosen screen or dialog appear.
		Activity activity = mHost.activity() != null ? mHost.activity() : mHost.start(Host.intent("MainActivity"));
		activity.findViewById(id).performClick();
		mHost.settle();
		return activity;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aboutShowsTheVersionAndChangelogTheShippedChanges() {
		Activity activity = drawer(R.id.nav_about);
		assertEquals("0.3.3 build 249", ((TextView) activity.findViewById(R.id.version)).getText().toString());
		drawer(R.id.nav_changelog);
		// The top back-stack entry's index doubles as its fragment's tag, so this finds the
		// changelog fragment, whose view is the TextView itself.
		int top = activity.getFragmentManager().getBackStackEntryCount() - 1;
		TextView changes = (TextView) activity.getFragmentManager().findFragmentByTag(String.valueOf(top)).getView();
		assertTrue(changes.getText().toString().startsWith("Mediacenter 0.3.3 (build 249)\n\n- Home screen"));
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		File server = mFolder.newFolder("server");
		Files.write(new File(server, "version").toPath(), "0.3.4\n".getBytes());
		Files.write(new File(server, "mediacenter.apk").toPath(), "package".getBytes());
		System.setProperty("imc.update", server.getPath());

		Activity activity = drawer(R.id.nav_update);
		// The trailing newline in the version file is dropped, since the message ends with 0.3.4.
		assertTrue(message(dialog()).endsWith("0.3.4"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertTrue(activity.isFinishing());
		// The installer request is the first intent in mHost.foreign; its MIME type marks an APK,
		// and its data path is the file downloaded from the server folder.
		Intent installer = mHost.foreign.get(0);
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("package", new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
	}

	@Test
	public void theCheckAtStartSaysNothingUnlessThereIsSomethingNew() throws Exception {
		File server = mFolder.newFolder("server");
		Files.write(new File(server, "version").toPath(), "0.3.3".getBytes());
		System.setProperty("imc.update", server.getPath());
		mHost.start(Host.intent("MainActivity"));
		// The server offers the running 0.3.3, so five seconds of startup checking raise no
		// dialog.
		mHost.advance(5000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		drawer(R.id.nav_update);
		assertEquals("You have the latest version.", message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		// No mediacenter.apk is in the server folder, so the download that the negative button
		// starts fails.
		assertEquals("Could not download the update", message(dialog()));

		System.clearProperty("imc.update");
		drawer(R.id.nav_update);
		assertEquals("Could not check for updates", message(dialog()));
	}

	/**
	 * Closed at once, the home screen checks neither for the update nor for news later.
	 */
	@Test
	public void nothingIsCheckedAfterTheHomeScreenCloses() throws Exception {
		File server = mFolder.newFolder("server");
		Files.write(new File(server, "version").toPath(), "0.3.4\n".getBytes());
		System.setProperty("imc.update", server.getPath());
		File news = mFolder.newFile("news");
		System.setProperty("imc.news", news.getPath());
		Mediacenter.getAppPreferences().edit().putBoolean("news", true).commit();
		mHost.start(Host.intent("MainActivity"));
		mHost.back();
		Files.write(news.toPath(), "A film tonight\n".getBytes());
		// 305 s passes the five-minute recheck; the news file was empty at start and only gains a
		// line after the screen closed.
		mHost.advance(305000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void versionsCompareByTheirNumbers() {
		// hasNothing is true when the Update's version is not above the argument; parts compare as
		// numbers, so 0.3.10 beats 0.3.9, and 0.3 is not above 0.3.0.
		assertTrue(new Update("0.3.3", null).hasNothing("0.3.3"));
		assertTrue(new Update("0.3.9", null).hasNothing("0.3.10"));
		assertFalse(new Update("0.3.10", null).hasNothing("0.3.9"));
		assertFalse(new Update("0.4", null).hasNothing("0.3.3"));
		assertTrue(new Update("0.3", null).hasNothing("0.3.0"));
	}

	@Test
	public void newsLinesAreShownOnceAndCheckedAgainEveryFiveMinutes() throws Exception {
		File news = mFolder.newFile("news");
		Files.write(news.toPath(), "New channels\n".getBytes());
		System.setProperty("imc.news", news.getPath());
		Mediacenter.getAppPreferences().edit().putBoolean("news", true).commit();
		mHost.start(Host.intent("MainActivity"));
		assertEquals("New channels", ShadowToast.getTextOfLatestToast());

		Files.write(news.toPath(), "New channels\nA film tonight\n".getBytes());
		// At 290 s the five-minute recheck has not run; by 305 s it has, and only the new line is
		// toasted, not the old one again.
		mHost.advance(290000);
		assertEquals(1, ShadowToast.shownToastCount());
		mHost.advance(15000);
		assertEquals("A film tonight", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
