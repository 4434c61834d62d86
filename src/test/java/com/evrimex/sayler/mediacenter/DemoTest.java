/*
 * Starts DemoPlayback with a LIST of FileItems and a 2-second photo interval, then steps Host's
 * clock to see which of the video and image views is active. Clips come from PlaybackTest.media,
 * photos copy the app's logo, and a plugin entry is served through Served so its channel list
 * reaches the player.
 */
package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.widget.VideoView;
import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.Served;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * DemoPlayback plays the demo list the autostart hands it.
 */
public class DemoTest extends AppCase {
	private static FileItem item(File file, int type) {
		return new FileItem(file.getName(), "file://" + file.getPath(), type);
	}

	private Activity demo(FileItem... items) {
		// photo_interval is stored as a string; 2 makes each photo stay about two seconds.
		Mediacenter.getAppPreferences().edit().putString("photo_interval", "2").commit();
		ArrayList<FileItem> list = new ArrayList<>();
		for (FileItem item : items) list.add(item);
		return mHost.start(Host.intent("DemoPlayback").putParcelableArrayListExtra("LIST", list));
	}

	private static String playing(Activity activity) {
		// Only the video view is checked, so an empty string means no video is playing, not that a
		// photo is showing.
		return ((VideoView) activity.findViewById(R.id.demoplayback_videoview)).isPlaying() ? "video" : "";
	}

	@Test
	public void videosAndPhotosTakeTurnsAndTheListWrapsAround() throws Exception {
		// 0.05 minutes is a three-second clip.
		File clip = PlaybackTest.media(mFolder.getRoot(), "clip.mp4", 0.05, 1000);
		File photo = mFolder.newFile("photo.png");
		Files.write(photo.toPath(), Files.readAllBytes(new File("src/main/res/drawable/ic_logo.png").toPath()));
		Activity activity = demo(item(clip, FileItem.TYPE_VIDEO), item(photo, FileItem.TYPE_PHOTO));
		ImageView picture = (ImageView) activity.findViewById(R.id.demoplayback_imageview);
		mHost.advance(1000);
		assertEquals("video", playing(activity));
		assertEquals(View.INVISIBLE, picture.getVisibility());

		// At 3.5 s the 3 s clip has ended and the photo is up; two seconds later the list has
		// wrapped back to the clip.
		mHost.advance(2500);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertTrue(picture.getDrawable() != null);
		mHost.advance(2500);
		assertEquals("video", playing(activity));

		mHost.key(KeyEvent.KEYCODE_ENTER);
		assertEquals("", playing(activity));
		mHost.key(KeyEvent.KEYCODE_MENU);
		mHost.key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	/**
	 * A track the remote chooses plays on, whatever the photo before it was doing: waiting to
	 * advance or still loading.
	 */
	@Test
	public void aChosenTrackIsNotOverriddenByAPhoto() throws Exception {
		File photo = mFolder.newFile("photo.png");
		Files.write(photo.toPath(), Files.readAllBytes(new File("src/main/res/drawable/ic_logo.png").toPath()));
		File film = PlaybackTest.media(mFolder.getRoot(), "film.mp4", 0.5, 1000);
		File clip = PlaybackTest.media(mFolder.getRoot(), "clip.mp4", 0.05, 1000);
		Activity activity = demo(item(photo, FileItem.TYPE_PHOTO), item(film, FileItem.TYPE_VIDEO), item(clip, FileItem.TYPE_VIDEO));
		VideoView video = (VideoView) activity.findViewById(R.id.demoplayback_videoview);
		ImageView picture = (ImageView) activity.findViewById(R.id.demoplayback_imageview);
		mHost.advance(1000);
		assertEquals(View.VISIBLE, picture.getVisibility());

		// The second argument is the list index: 1 is film, whose 30 s length is what getDuration
		// reports three seconds later, past the photo's two-second interval.
		RemotePlayer.sendKey(6, 1);
		mHost.advance(3000);
		assertEquals(30000, video.getDuration());

		// Choosing the photo and then film again at once leaves the photo still loading; film must
		// still be the one playing a second later.
		RemotePlayer.sendKey(6, 0);
		RemotePlayer.sendKey(6, 1);
		mHost.advance(1000);
		assertEquals("video", playing(activity));
		assertEquals(View.INVISIBLE, picture.getVisibility());
	}

	@Test
	public void aPlaylistEntryGoesThroughTheLoaderAndFailuresEndTheDemo() throws Exception {
		File clip = PlaybackTest.media(mFolder.getRoot(), "clip.mp4", 0.05, 1000);
		ArrayList<FileItem> channels = new ArrayList<>();
		channels.add(new FileItem("One", clip.getPath(), FileItem.TYPE_VIDEO));
		Served.serve("#channels", FileItem.TYPE_PLUGIN, new FileItemList(new FileItem(), FileItemList.VIEW_LIST, null,
				false, null, null, null, null, null, null, null, false, false, channels, null, null, null, null));
		File broken = mFolder.newFile("broken.mp4");
		// The plugin entry plays its channel One first; broken.mp4 then fails, and one failed
		// entry out of two does not end the demo.
		Activity activity = demo(new FileItem("Channels", "#channels", FileItem.TYPE_PLUGIN), item(broken, FileItem.TYPE_VIDEO));
		mHost.advance(1000);
		assertEquals("video", playing(activity));
		mHost.advance(4000);
		assertFalse("one failure of two", activity.isFinishing());
		mHost.finish();

		// Here both entries fail, the empty broken.mp4 and a photo that was never created, so the
		// demo finishes and leaves no activity.
		Activity failing = demo(item(broken, FileItem.TYPE_VIDEO), item(new File(mFolder.getRoot(), "gone.png"), FileItem.TYPE_PHOTO));
		mHost.advance(1000);
		assertTrue(failing.isFinishing());
		assertNull(mHost.activity());
	}
}
