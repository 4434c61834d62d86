/*
 * Runs FileLoader against answers that Served gives for plugin paths, and records what its
 * listener hears: mEvents keeps every what code, and mPlayer keeps the URL of each INFO_VIDEO
 * event. Each load is followed by Host.idle so that its background work and posted callbacks end
 * before the test asserts, and ShadowLibIMC is reset after each test. The tests cover how a
 * preferred quality picks an item from a selection list, how an error answer is shown or kept
 * silent, and what a cancelled load still delivers.
 */
package com.evrimex.sayler.mediacenter.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.Served;
import com.evrimex.sayler.standin.ShadowLibIMC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {
	private final ArrayList<Integer> mEvents = new ArrayList<>();
	private final FileLoader.OnPreparedListener mListener = new FileLoader.OnPreparedListener() {
		public void onPrepared(File file, int what, int more) {
			mEvents.add(what);
		}
	};

	private final ArrayList<String> mPlayed = new ArrayList<>();
	private final FileLoader.OnPreparedListener mPlayer = new FileLoader.OnPreparedListener() {
		public void onPrepared(File file, int what, int more) {
			if (what == FileLoader.INFO_VIDEO) mPlayed.add(file.getURL());
		}
	};

	@After
	public void tearDown() {
		ShadowLibIMC.resetState();
	}

	/**
	 * Title, URL and quality all come from the one label, so the played URL tells which item was
	 * chosen.
	 */
	private static FileItem quality(String quality) {
		FileItem item = new FileItem(quality, "http://127.0.0.1/" + quality + ".mp4", FileItem.TYPE_VIDEO);
		item.setQuality(quality);
		return item;
	}

	@Test
	public void aQualityIsChosenExactlyThenByTheNearestNumberThenTheFirst() {
		Served.serve("#film", FileItem.TYPE_PLUGIN, new FileItemList(new FileItem(), FileItemList.VIEW_SELECT, null, false,
				"Quality", null, null, null, null, null, null, false, false,
				new ArrayList<>(Arrays.asList(quality("480p"), quality("720"), quality("720p"), quality("1080p"))),
				null, null, null, null));
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Three preferences resolve without asking: 720p matches exactly, and the third item wins
		// over "720"; 1000p goes to 1080p as the nearest number, 80 away against 280 for 720; and
		// one falls back to the first item, 480p. The remaining load leaves the choice to the
		// dialog answered below.
		for (String preferred : new String[] {"720p", "1000p", "hd", "auto"}) {
			new FileLoader(activity).setOnPrepareListener(mPlayer).execute(new File("#film", "Film").setQuality(preferred));
			Host.idle();
		}
		// Only one load is answered by hand: clicking the row titled 720 in the newest dialog
		// plays 720.mp4, which comes last.
		new Host().click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "720");
		assertEquals("[http://127.0.0.1/720p.mp4, http://127.0.0.1/1080p.mp4, http://127.0.0.1/480p.mp4, "
				+ "http://127.0.0.1/720.mp4]", mPlayed.toString());
	}

	@Test
	public void anErrorAnswerShowsItsMessageUnlessSilenced() {
		Served.serve("#broken", FileItem.TYPE_PLUGIN, new FileItemList(FileItemList.VIEW_ERROR, "Service down", null));
		Activity activity = Robolectric.setupActivity(Activity.class);
		new FileLoader(activity).setOnPrepareListener(mListener).execute("#broken");
		Host.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Service down", shadowOf(dialog).getMessage().toString());

		FileLoader loader = new FileLoader(activity).setOnPrepareListener(mListener);
		loader.setSilenceMode();
		loader.execute("#broken");
		Host.idle();
		// The silenced load shows no new dialog, so the newest dialog is still the first one.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Each load reports 100 and then 108; only the silenced load adds 107 after them.
		assertEquals("[100, 108, 100, 108, 107]", mEvents.toString());
	}

	@Test
	public void aCancelledLoadDeliversNothingAfterItsStart() {
		FileLoader loader = new FileLoader(RuntimeEnvironment.getApplication()).setOnPrepareListener(mListener);
		loader.execute(File.FILEMANAGER);
		// Cancelled right after execute, the load delivers only its start event, 100, and nothing
		// when its work ends.
		loader.cancel();
		Host.idle();
		assertEquals("[100]", mEvents.toString());

		// The same loader can run again after a cancel, and this time delivers 101 after its
		// start.
		loader.execute(File.FILEMANAGER);
		Host.idle();
		assertEquals("[100, 100, 101]", mEvents.toString());
	}
}
