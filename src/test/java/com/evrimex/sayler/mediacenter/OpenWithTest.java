package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.PlaybackTest.media;
import static com.evrimex.sayler.mediacenter.PlaybackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.evrimex.sayler.standin.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Opening files with another app and Blu-ray folders, from the file manager.
 */
public class OpenWithTest extends AppCase {
	private File mFiles;
	private Activity mMain;

	@Before
	public void setUp() throws Exception {
		mFiles = mFolder.newFolder("Files");
		System.setProperty("imc.storage", mFiles.getPath());
	}

	private void files() {
		mMain = mHost.start(Host.intent("FileManager"));
		BrowseTest.click(mHost, mMain, "Files");
	}

	private void assertOpened(File file, String type) {
		Intent intent = mHost.foreign.remove(0);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("file://" + file.getPath()), intent.getData());
		assertEquals(type, intent.getType());
	}

	private void clickInDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text, mHost.click(dialog.getWindow().getDecorView(), text));
	}

	@Test
	public void photosDocumentsAndTheItemMenuOpenWithAnotherApp() throws Exception {
		File photo = new File(mFiles, "beach.jpg");
		File notes = new File(mFiles, "notes.txt");
		File film = media(mFiles, "film.mp4", 1, 1000);
		photo.createNewFile();
		notes.createNewFile();
		files();
		BrowseTest.click(mHost, mMain, "beach.jpg");
		assertOpened(photo, "image/jpeg");
		BrowseTest.click(mHost, mMain, "notes.txt");
		assertOpened(notes, "text/plain");
		mHost.longClick(mMain.getWindow().getDecorView(), "film.mp4");
		clickInDialog(mMain.getString(R.string.open_with) + "...");
		assertOpened(film, "video/mp4");
		assertTrue(mHost.foreign.isEmpty());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		BrowseTest.click(mHost, mMain, "beach.jpg");
		assertEquals(mMain.getString(R.string.error_open_with), ShadowToast.getTextOfLatestToast());
		assertTrue(mHost.foreign.isEmpty());
	}

	@Test
	public void aBluRayFolderOffersPlayOpenWithAndOpenAsFolder() throws Exception {
		File disc = new File(mFiles, "Disc");
		new File(disc, "BDMV/STREAM").mkdirs();
		new File(disc, "BDMV/index.bdmv").createNewFile();
		media(new File(disc, "BDMV/STREAM"), "00001.m2ts", 90, 1000);
		media(new File(disc, "BDMV/STREAM"), "00002.m2ts", 1, 1000);
		files();

		BrowseTest.click(mHost, mMain, "Disc");
		clickInDialog(mMain.getString(R.string.path_play));
		Activity playback = mHost.activity();
		assertTrue(playback instanceof Playback);
		mHost.advance(1000);
		assertEquals("Disc", text(playback, R.id.playback_title));
		assertEquals("01:30:00", text(playback, R.id.playback_total));
		mHost.back();

		BrowseTest.click(mHost, mMain, "Disc");
		clickInDialog(mMain.getString(R.string.open_with));
		assertOpened(disc, null);

		BrowseTest.click(mHost, mMain, "Disc");
		clickInDialog(mMain.getString(R.string.path_open));
		assertEquals("[BDMV]", BrowseTest.titles(mMain).toString());
	}
}
