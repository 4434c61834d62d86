package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.widget.VideoView;
import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.Served;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Video playback, from a video a user clicks in the file manager, and the rules Playback rests
 * on.
 */
public class PlaybackTest extends AppCase {
	private File mFilms;

	@Before
	public void setUp() throws Exception {
		mFilms = mFolder.newFolder("Films");
		System.setProperty("imc.storage", mFilms.getPath());
	}

	/**
	 * A video that lasts the given minutes at the decoder stand-in's rate (1000 kbit/s).
	 */
	static File media(File folder, String name, double minutes, int kbps) throws Exception {
		File file = new File(folder, name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength((long) (minutes * 60000 * kbps / 8));
		}
		return file;
	}

	private File video(String name, double minutes) throws Exception {
		return media(mFilms, name, minutes, 1000);
	}

	private Activity films() {
		Activity main = mHost.start(Host.intent("FileManager"));
		BrowseTest.click(mHost, main, "Films");
		return main;
	}

	/**
	 * Clicks a video and lets it start (the first one is opened after 500 ms).
	 */
	private Activity play(Activity main, String title) {
		BrowseTest.click(mHost, main, title);
		assertTrue(mHost.activity() instanceof Playback);
		mHost.advance(1000);
		return mHost.activity();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int position(Activity playback) {
		return ((VideoView) playback.findViewById(R.id.playback_videoview)).getCurrentPosition();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		mHost.settle();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Back, once more when the first closes the controls.
	 */
	private void back(Activity playback) {
		if (playback.findViewById(R.id.playback_bottom).getVisibility() == View.VISIBLE) {
			mHost.back();
			mHost.advance(1000);
		}
		mHost.back();
	}

	@Test
	public void aClickedVideoPlaysAndBackSelectsIt() throws Exception {
		video("a.mp4", 10);
		File b = video("b.mp4", 12.5);
		Activity main = films();
		Activity playback = play(main, "b.mp4");
		assertEquals("b.mp4", text(playback, R.id.playback_title));
		assertEquals("00:12:30", text(playback, R.id.playback_total));

		mHost.advance(2000);
		mHost.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(62500, position(playback), 1000);
		mHost.key(KeyEvent.KEYCODE_ENTER);
		assertEquals(View.VISIBLE, playback.findViewById(R.id.playback_bottom).getVisibility());
		click(playback, R.id.playback_pause);
		int paused = position(playback);
		mHost.advance(3000);
		assertEquals(paused, position(playback));
		click(playback, R.id.playback_pause);
		mHost.advance(3000);
		assertEquals(paused + 3000, position(playback), 500);

		int left = position(playback) + 1000;
		back(playback);
		assertSame(main, mHost.activity());
		assertEquals("2 / 2", text(main, R.id.position));
		assertEquals(left, LibIMC.getTime(b.getPath()), 500);
	}

	/**
	 * A video the decoder cannot read (empty) shows the loading error, and the next video plays
	 * 5 s later.
	 */
	@Test
	public void anUnreadableVideoShowsTheLoadingErrorAndMovesOn() throws Exception {
		new File(mFilms, "a.mp4").createNewFile();
		video("b.mp4", 10);
		Activity playback = play(films(), "a.mp4");
		assertEquals(View.VISIBLE, playback.findViewById(R.id.playback_error).getVisibility());
		assertEquals(playback.getString(R.string.error_loading), text(playback, R.id.playback_error));
		mHost.advance(6000);
		assertEquals("b.mp4", text(playback, R.id.playback_title));
		assertEquals("00:10:00", text(playback, R.id.playback_total));

		// Left before the skip, nothing plays on behind the listing.
		back(playback);
		playback = play(mHost.activity(), "a.mp4");
		VideoView video = (VideoView) playback.findViewById(R.id.playback_videoview);
		back(playback);
		mHost.advance(6000);
		assertTrue(!video.isPlaying());
	}

	/**
	 * The decoder breaks off at 1 minute: the video reopens there, and an item the remote jumps
	 * to afterwards starts from its beginning.
	 */
	@Test
	public void aRemoteJumpAfterAReopenStartsTheItem() throws Exception {
		video("a.mp4", 10);
		video("b.mp4", 10);
		Activity playback = play(films(), "a.mp4");
		((Playback) playback).onError(1, 60000, 600000);
		mHost.advance(1000);
		assertEquals(61000, position(playback), 1000);
		RemotePlayer.sendKey(6, 1);
		mHost.advance(1000);
		assertEquals("b.mp4", text(playback, R.id.playback_title));
		assertTrue(position(playback) < 2000);
	}

	/**
	 * Previous from the first video goes to the last, next from the last to the first; a
	 * document in the folder is not in the play list.
	 */
	@Test
	public void previousAndNextWrapAroundTheFolder() throws Exception {
		video("a.mp4", 1);
		video("b.mp4", 1);
		video("c.mp4", 1);
		new File(mFilms, "b.txt").createNewFile();
		Activity playback = play(films(), "a.mp4");
		click(playback, R.id.playback_previous);
		assertEquals("c.mp4", text(playback, R.id.playback_title));
		click(playback, R.id.playback_next);
		assertEquals("a.mp4", text(playback, R.id.playback_title));
		click(playback, R.id.playback_next);
		assertEquals("b.mp4", text(playback, R.id.playback_title));
	}

	/**
	 * A video of a listing with a description (view 5) has an info page with it.
	 */
	@Test
	public void theInfoPageShowsTheListingsDescription() throws Exception {
		FileItem about = new FileItem("Trip", null, 0);
		about.setAnnotation("Three days by the sea.");
		about.setDescriptions(new ArrayList<>(Arrays.asList("Year", "2001")));
		FileItem item = new FileItem("Day one", video("a.mp4", 10).getPath(), FileItem.TYPE_VIDEO);
		item.setChecked(true);
		ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(item));
		Served.serve(mFilms.getPath(), FileItem.TYPE_FOLDER, new FileItemList(about, FileItemList.VIEW_ANNOTATION, null, false,
				null, null, null, null, null, null, null, true, false, items, null, null, null, null));
		Activity playback = play(films(), "Day one");
		click(playback, R.id.playback_info);
		assertEquals("Trip", text(playback, R.id.fragment_detailed_video_title));
		assertEquals("Three days by the sea.", text(playback, R.id.fragment_detailed_video_summary));
		mHost.back();
		assertNull(playback.findViewById(R.id.fragment_detailed_video_title));
		assertSame(playback, mHost.activity());
	}

	/**
	 * Preference videoplayer "system" or "mxplayer" hands a clicked video to that app instead.
	 */
	@Test
	public void otherVideoPlayersGetTheVideo() throws Exception {
		File a = video("a.mp4", 1);
		Activity main = films();
		Mediacenter.getAppPreferences().edit().putString("videoplayer", "system").commit();
		BrowseTest.click(mHost, main, "a.mp4");
		Intent intent = mHost.foreign.remove(0);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + a.getPath() + " video/mpeg", intent.getData() + " " + intent.getType());

		Mediacenter.getAppPreferences().edit().putString("videoplayer", "mxplayer").commit();
		BrowseTest.click(mHost, main, "a.mp4");
		intent = mHost.foreign.remove(0);
		assertEquals("com.mxtech.videoplayer.pro", intent.getPackage());
		assertEquals("a.mp4", intent.getStringExtra("title"));
		assertSame(main, mHost.activity());
	}

	/**
	 * The audio track dialog lists the video's tracks, the device's language first checked; the
	 * chosen one is checked again when the video plays again.
	 */
	@Test
	public void theChosenAudioTrackIsKept() throws Exception {
		video("trip.eng.rus.mkv", 10);
		Activity main = films();
		Activity playback = play(main, "trip.eng.rus.mkv");
		click(playback, R.id.playback_audio);
		assertEquals(0, ((AlertDialog) dialog()).getListView().getCheckedItemPosition());
		mHost.click(dialog().getWindow().getDecorView(), "Russian");
		back(playback);

		playback = play(main, "trip.eng.rus.mkv");
		click(playback, R.id.playback_audio);
		assertEquals(1, ((AlertDialog) dialog()).getListView().getCheckedItemPosition());
	}

	/**
	 * With the texture view (setting surface), a texture the display destroys is given back to the
	 * view to release.
	 */
	@Test
	public void aDestroyedTextureIsReleased() throws Exception {
		video("a.mp4", 1);
		Mediacenter.getAppPreferences().edit().putBoolean("surface", true).commit();
		Activity playback = play(films(), "a.mp4");
		TextureView texture = (TextureView) playback.findViewById(R.id.surface);
		assertTrue(texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
	}

	/**
	 * Positions are kept only for videos of at least resume_limit minutes (7 by default); a limit
	 * of 0 or no number keeps every one. On completion the end is kept.
	 */
	@Test
	public void theSaveTimeLimit() throws Exception {
		File shorter = video("short.mp4", 6.9);
		File longer = video("long.mp4", 7);
		File end = video("end.mp4", 0.1);
		Activity main = films();
		for (String title : new String[] {"short.mp4", "long.mp4"}) {
			Activity playback = play(main, title);
			mHost.advance(2000);
			back(playback);
		}
		assertEquals(0, LibIMC.getTime(shorter.getPath()));
		assertEquals(2500, LibIMC.getTime(longer.getPath()), 1000);

		for (String limit : new String[] {"0", "none"}) {
			Mediacenter.getAppPreferences().edit().putString("resume_limit", limit).commit();
			LibIMC.putTime(shorter.getPath(), 0, 0);
			Activity playback = play(main, "short.mp4");
			mHost.advance(2000);
			back(playback);
			assertEquals(limit, 2500, LibIMC.getTime(shorter.getPath()), 1000);
		}

		Activity playback = play(main, "end.mp4");
		mHost.advance(6000);
		assertEquals("long.mp4", text(playback, R.id.playback_title));
		assertEquals(6000, LibIMC.getTime(end.getPath()));
	}

	/**
	 * The resume prompt seeks to the position kept under the played URL, else to the one kept
	 * under the folder's time URL of the item.
	 */
	@Test
	public void theResumeLookupOrder() throws Exception {
		File a = video("a.mp4", 10);
		String timeUrl = mFilms.getPath() + "_a.mp4";
		LibIMC.putTime(timeUrl, 120000, 600000);
		Activity main = films();
		Activity playback = play(main, "a.mp4");
		assertNotNull(dialog());
		mHost.click(dialog().getWindow().getDecorView(), playback.getString(R.string.resume));
		assertEquals(120000, position(playback), 1000);
		back(playback);

		LibIMC.putTime(a.getPath(), 300000, 600000);
		LibIMC.putTime(timeUrl, 200000, 600000);
		playback = play(main, "a.mp4");
		// The position is where it was left, however long the prompt was open.
		mHost.advance(10000);
		mHost.click(dialog().getWindow().getDecorView(), playback.getString(R.string.resume));
		assertEquals(300000, position(playback), 1000);
	}
}
