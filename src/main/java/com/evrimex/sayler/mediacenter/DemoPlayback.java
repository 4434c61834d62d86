/*
 * Full-screen playlist player: the list of FileItem entries arrives in the intent extra "LIST",
 * and playback starts only when the VideoView reports its surface in onSurfaceCreated, which
 * advances mPosition from -1 to 0. Every track change goes through playTrack, which either hands
 * the path to a FileLoader whose listener resolves it to a URL, a photo or a sub-list, or plays it
 * directly by type. The VideoView callbacks, the loader listener and PhotoLoader then drive the
 * next advance, while mErrors counts failures in a row and ends the activity once they reach the
 * list size. Remote commands from RemotePlayer are posted to mHandler rather than run in the
 * caller, and each state change is mirrored to the native side through the LibIMC playing setters.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.VideoView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DemoPlayback extends Activity
	implements VideoView.OnCallback, RemotePlayer.OnSendKeyListener {
	protected static final String TAG = DemoPlayback.class.getSimpleName();

	private VideoView mVideoView;
	private ImageView mImageView;
	private PowerManager.WakeLock mWake;
	private FileLoader mFileLoader;
	private PhotoLoader mPhotoLoader;
	private ArrayList<FileItem> mArray;
	private SharedPreferences mShared;
	private Handler mHandler = new Handler();
	/**
	 * Starts at -1 so the first nextTrack call lands on index 0.
	 */
	private int mPosition = -1;
	/**
	 * Failures in a row, reset by a successful prepare or photo. Compared with the list size, so
	 * with 4 entries the fourth failure in a row finishes the activity.
	 */
	private int mErrors = 0;
	/**
	 * Photo display time in ms; the preference holds seconds as a string, so the default "3" gives
	 * 3000.
	 */
	private int mDelay = 0;
	/**
	 * Set by playTrack for titles ending in ".http": "News.http" gives "News: ", which prefixes
	 * the titles the loader resolves.
	 */
	private String mPrefix = "";
	/**
	 * Time of the last menu or home press, for double-press detection.
	 */
	private long mCurrentTimeMillis = 0;
	/**
	 * Becomes true once the surface exists and the list is non-empty, and false in onDestroy;
	 * onSendKey rejects commands while it is false.
	 */
	private AtomicBoolean mValid = new AtomicBoolean(false);
	/**
	 * A single instance, so playTrack and onDestroy can remove a pending slideshow advance.
	 */
	private Runnable mNotify = new Runnable() {
		public void run() {
			nextTrack();
		}
	};
	/**
	 * Image visibility applied in onPrepared, so the picture is hidden or kept only once the new
	 * media is ready.
	 */
	private int mVisibility = View.INVISIBLE;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Log.i(TAG, "onCreate()");

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Util.hideSystemUiBar(this);

		setContentView(R.layout.demoplayback);
		mVideoView = (VideoView)findViewById(R.id.demoplayback_videoview);
		mImageView = (ImageView)findViewById(R.id.demoplayback_imageview);
		mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Seconds to milliseconds.
		mDelay = Integer.valueOf(mShared.getString("photo_interval", "3")).intValue() * 1000;
		mVideoView.setOnCallback(this);
		// May be null; onSurfaceCreated finishes the activity on a null or empty list.
		mArray = getIntent().getParcelableArrayListExtra("LIST");

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// Keeps the screen on and bright while playing; acquired in onResume and released in
			// onPause.
			mWake = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP,
				TAG);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWake != null) {
			mWake.release();
		}
		mVideoView.pause();
	}

	@SuppressLint("WakelockTimeout")
	@Override
	protected void onResume() {
		super.onResume();
		if (mWake != null) {
			mWake.acquire();
		}
		mVideoView.play();
	}

	@Override
	protected void onDestroy() {
		// Pending advances, remote commands and loaders are stopped before the view is released,
		// so no callback starts playback in a released view.
		mHandler.removeCallbacksAndMessages(null);
		if (mFileLoader != null) {
			mFileLoader.cancel();
		}
		if (mPhotoLoader != null) {
			mPhotoLoader.cancel();
		}
		LibIMC.setPlayingList(null);
		LibIMC.setPlaying(0, null);
		mValid.set(false);
		mVideoView.release();
		super.onDestroy();
	}

	/**
	 * Wraps from the first entry to the last.
	 */
	private void previousTrack() {
		mPosition--;
		if (mPosition < 0) {
			mPosition = mArray.size() - 1;
		}
		playTrack();
	}

	/**
	 * Wraps from the last entry to the first; from the initial -1 it gives 0.
	 */
	private void nextTrack() {
		mPosition++;
		if (mPosition >= mArray.size()) {
			mPosition = 0;
		}
		playTrack();
	}

	/**
	 * Cancels every source that could still act on the previous track, so only the new track can
	 * advance or report.
	 */
	private void playTrack() {
		if (mFileLoader != null) {
			mFileLoader.cancel();
		}
		// A photo still loading or showing must not stop this track or advance past it.
		if (mPhotoLoader != null) {
			mPhotoLoader.cancel();
		}
		mHandler.removeCallbacks(mNotify);

		FileItem fi = mArray.get(mPosition);
		mPrefix = "";
		String name = fi.getTitle();
		if (name != null) {
			// index > 0 keeps a name that starts with the dot from matching.
			int index = name.lastIndexOf(".");
			if (index > 0 && ".http".equals(name.substring(index))) {
				mPrefix = name.substring(0, index) + ": ";
			}
		}
		// Reports the index and raw title before loading; the loader listener may replace the
		// title later.
		LibIMC.setPlaying(mPosition, fi.getTitle());
		LibIMC.setPlayingState(1);

		// Paths the native side can prepare go through FileLoader. Others go by type: streams and
		// videos hide the picture, audio keeps it, a photo is loaded, and anything else ends
		// playback.
		if (LibIMC.isPrepareable(fi.getPath())) {
			execute(fi.getPath(), fi.getTitle());
		}
		else {
			switch (fi.getType()) {
				case FileItem.TYPE_STREAM:
				case FileItem.TYPE_VIDEO:
					mVisibility = View.INVISIBLE;
					mVideoView.playVideo(fi.getTitle(), fi.getPath());
					break;
				case FileItem.TYPE_AUDIO:
					// keep the current picture visible while this stream plays
					mVisibility = View.VISIBLE;
					mVideoView.playVideo(fi.getTitle(), fi.getPath());
					break;
				case FileItem.TYPE_PHOTO:
					mPhotoLoader = new PhotoLoader(fi.getPath());
					mPhotoLoader.execute();
					break;
				default:
					finish();
					break;
			}
		}
	}

	/**
	 * Offset in ms relative to the current position. Negative targets clamp to 0, but a target at
	 * or past the end is ignored: at 50 s of a 60 s track, +15 s gives 65 s and nothing happens.
	 */
	private void seekTo(int position) {
		int newpos = mVideoView.getCurrentPosition() + position;
		int duration = mVideoView.getDuration();
		if (newpos < 0) {
			newpos = 0;
		}
		if (newpos < duration) {
			mVideoView.seekTo(newpos);
		}
	}

	/**
	 * Only acts on prepared media that is paused; state 2 is reported before play resumes.
	 */
	private void play() {
		if (mVideoView.isPrepared() && !mVideoView.isPlaying()) {
			LibIMC.setPlayingState(2);
			mVideoView.play();
		}
	}

	/**
	 * Only acts on prepared media that is playing; state 3 is reported before pausing.
	 */
	private void pause() {
		if (mVideoView.isPrepared() && mVideoView.isPlaying()) {
			LibIMC.setPlayingState(3);
			mVideoView.pause();
		}
	}

	private void toggle() {
		if (mVideoView.isPrepared()) {
			if (mVideoView.isPlaying()) {
				LibIMC.setPlayingState(3);
				mVideoView.pause();
			}
			else {
				LibIMC.setPlayingState(2);
				mVideoView.play();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				seekTo(-15 * 1000);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				seekTo(15 * 1000);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				seekTo(60 * 1000);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				seekTo(-60 * 1000);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				toggle();
				break;
			case KeyEvent.KEYCODE_ZOOM_IN:
				mVideoView.setZoom(VideoView.ZOOM_STRETCH);
				break;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				mVideoView.setZoom(VideoView.ZOOM_FIT);
				break;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_MOVE_HOME:
				// a double press skips to the next track
				long ms = System.currentTimeMillis();
				// Each press updates the timestamp, so presses at 0, 1.5 s and 2.5 s skip twice:
				// the gaps are 1.5 s and 1 s, both under 2 s.
				if (ms - mCurrentTimeMillis < 2000L) {
					nextTrack();
				}
				mCurrentTimeMillis = ms;
				break;
			default:
				// Keys not listed go to the default handling, which gives back its own result.
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * The entry point of playback, since the video view cannot play before its surface exists.
	 */
	@Override
	public void onSurfaceCreated() {
		LibIMC.setPlayingState(1);
		if (mArray != null) {
			Log.i(TAG, "playlist size = " + mArray.size());
		}
		if (mArray != null && mArray.size() > 0) {
			// The remote side gets the list and this listener before mValid opens the command
			// gate.
			RemotePlayer.setList(mArray);
			RemotePlayer.setListener(this);
			mValid.set(true);
			nextTrack();
		}
		else {
			// With nothing to play, the native playing state is cleared before finishing.
			LibIMC.setPlaying(0, null);
			LibIMC.setPlayingList(null);
			finish();
		}
	}

	/**
	 * Applies the visibility chosen for this track and clears the failure count; duration is
	 * reported in seconds.
	 */
	@Override
	public void onPrepared(String title, String path) {
		mImageView.setVisibility(mVisibility);
		mErrors = 0;
		LibIMC.setPlayingState(2);
		LibIMC.setPlayingDuration(mVideoView.getDuration() / 1000);
	}

	@Override
	public void onVideoSizeChanged(int w, int h) {
	}

	@Override
	public void onVideoPositionChanged(int pos, int duration) {
		// Reads the position from the view rather than the pos argument, converted to seconds.
		LibIMC.setPlayingPosition(mVideoView.getCurrentPosition() / 1000);
	}

	@Override
	public void onComplete(int position, int duration) {
		nextTrack();
	}

	/**
	 * Uses the same failure count as the loader and the photo path.
	 */
	@Override
	public void onError(int error, int position, int duration) {
		LibIMC.setPlayingState(4);
		if (++mErrors >= mArray.size()) {
			finish();
		}
		else {
			nextTrack();
		}
	}

	/**
	 * Returns 0 once the action is posted, 1 for an unknown key and 3 before playback is ready, so
	 * 0 does not mean the action succeeded. Each action runs later through mHandler.
	 */
	@Override
	public int onSendKey(final int key, final int arg) {
		int error = 0;
		if (!mValid.get()) {
			// not ready yet
			error = 3;
		}
		else {
			switch (key) {
				case 2: // next
					mHandler.post(new Runnable() {
						public void run() {
							nextTrack();
						}
					});
					break;
				case 3: // previous
					mHandler.post(new Runnable() {
						public void run() {
							previousTrack();
						}
					});
					break;
				case 0: // play
					mHandler.post(new Runnable() {
						public void run() {
							play();
						}
					});
					break;
				case 1: // pause
					mHandler.post(new Runnable() {
						public void run() {
							pause();
						}
					});
					break;
				case 5: // stop
					mHandler.post(new Runnable() {
						public void run() {
							finish();
						}
					});
					break;
				case 4: // seek, arg in seconds
					mHandler.post(new Runnable() {
						public void run() {
							if (mVideoView.isPrepared()) {
								// Unlike the relative seekTo above, arg is an absolute position in
								// seconds.
								mVideoView.seekTo(arg * 1000);
							}
						}
					});
					break;
				case 6: // jump to track number arg
					mHandler.post(new Runnable() {
						public void run() {
							// The range is checked when the runnable runs, against the list in use
							// at that time.
							if (arg >= 0 && arg < mArray.size()) {
								mPosition = arg;
								playTrack();
							}
						}
					});
					break;
				default:
					error = 1;
					break;
			}
		}
		return error;
	}

	/**
	 * Loader results: INFO_START and INFO_DISMISS are ignored, INFO_STREAM to INFO_PLAYBACK play
	 * the resolved URL, INFO_AUDIO plays it over the picture, INFO_PHOTO is a photo, INFO_ERROR
	 * counts as an error and INFO_COMPLETE carries a list of items.
	 */
	private FileLoader.OnPreparedListener mOnPreparedListener =
		new FileLoader.OnPreparedListener() {
			@Override
			public void onPrepared(File file, int code, int error) {
				switch (code) {
					case FileLoader.INFO_START:
					case FileLoader.INFO_DISMISS:
						break;
					case FileLoader.INFO_STREAM:
					case FileLoader.INFO_VIDEO:
					case FileLoader.INFO_PLAYBACK:
						mVisibility = View.INVISIBLE;
						// The title is replaced only when the loader gave a name other than the
						// bare URL.
						if (!TextUtils.equals(file.getTitle(), file.getURL())) {
							LibIMC.setPlaying(mPosition, mPrefix + file.getTitle());
						}
						mVideoView.playVideo(file.getTitle(), file.getURL());
						break;
					case FileLoader.INFO_AUDIO:
						mVisibility = View.VISIBLE;
						LibIMC.setPlaying(mPosition, mPrefix + file.getTitle());
						mVideoView.playVideo(file.getTitle(), file.getURL());
						break;
					case FileLoader.INFO_PHOTO:
						LibIMC.setPlaying(mPosition, mPrefix + file.getTitle());
						mPhotoLoader = new PhotoLoader(file.getURL());
						mPhotoLoader.execute();
						break;
					case FileLoader.INFO_ERROR:
						// The same failure rule as onError: finish once failures reach the list
						// size, otherwise skip ahead.
						if (++mErrors >= mArray.size()) {
							finish();
						}
						else {
							nextTrack();
						}
						break;
					case FileLoader.INFO_COMPLETE:
						ArrayList<FileItem> array = file.getItems();
						if (array != null && array.size() > 0) {
							// Within a multi-entry list, or for a select view, only the first item
							// of the loaded list is played.
							if (mArray.size() > 1
								|| file.getView() == FileItemList.VIEW_SELECT) {
								FileItem fi = array.get(0);
								LibIMC.setPlaying(mPosition, mPrefix + fi.getTitle());
								execute(fi.getPath(), fi.getTitle());
								// This break leaves the switch; only the single-entry expansion
								// and the empty-list case fall through to default.
								break;
							}
							else {
								// a single entry expands into the loaded list
								mArray = array;
								mPosition = -1;
								RemotePlayer.setList(mArray);
							}
						}
					// Case 101 falls through to here when its list is empty or was just expanded.
					// After expansion mPosition is -1, so this plays index 0 of the new list. An
					// empty list or another flag counts as a failure of the entry.
					default:
						// The mPosition >= 0 test keeps a just-expanded list from counting as a
						// failure.
						if (mPosition >= 0 && ++mErrors >= mArray.size()) {
							finish();
						}
						else {
							nextTrack();
						}
						break;
				}
			}
		};

	/**
	 * Replaces any running loader. The quality preference defaults to "720P", and "auto" is mapped
	 * to the same value before it is passed on.
	 */
	private void execute(String url, String title) {
		if (mFileLoader != null) {
			mFileLoader.cancel();
		}
		String quality = mShared.getString("quality", "720P");
		if ("auto".equals(quality)) {
			quality = "720P";
		}
		mFileLoader = new FileLoader(this);
		mFileLoader.setOnPrepareListener(mOnPreparedListener);
		mFileLoader.setSilenceMode();
		mFileLoader.execute(new File(url, title).setQuality(quality));
	}

	/**
	 * Fetches one image from a URL in the background and then shows it, counts the failure or
	 * advances on the UI side in onPostExecute.
	 */
	class PhotoLoader extends AsyncTask {
		private volatile String _filepath;
		private Bitmap _bitmap;

		PhotoLoader(String filepath) {
			_filepath = filepath;
			// Runs in the constructor on the calling thread, so the old picture disappears at
			// once, before the download starts.
			mImageView.setImageBitmap(null);
		}

		@Override
		public boolean doInBackground() {
			System.gc();
			// Any exception leaves _bitmap null; doInBackground still returns true so
			// onPostExecute handles the failure.
			try {
				URL aURL = new URL(_filepath);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
	
				_bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPostExecute() {
			if (_bitmap == null) {
				if (++mErrors >= mArray.size()) {
					finish();
					return;
				}
				LibIMC.setPlayingState(4);
			}
			else {
				mErrors = 0;
				mImageView.setImageBitmap(_bitmap);
				// Drops the task's reference once the view holds the bitmap.
				_bitmap = null;
				LibIMC.setPlayingState(2);
			}
			// Stops any video so the photo is not shown over running media; this happens on both
			// success and failure.
			mVideoView.stop();
			mImageView.setVisibility(View.VISIBLE);
			// If the next entry is an audio stream it starts at once, with this photo behind it.
			// Otherwise the slideshow advances after mDelay, and a single-entry list stays on the
			// photo.
			if (mPosition < mArray.size() - 1
				&& mArray.get(mPosition + 1).getType() == FileItem.TYPE_AUDIO) {
				nextTrack();
			}
			else if (mArray.size() > 1) {
				mHandler.postDelayed(mNotify, mDelay);
			}
		}
	}
}
