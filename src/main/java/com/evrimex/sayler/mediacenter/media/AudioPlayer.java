/*
 * Wraps one MediaPlayer at a time. open releases any previous player, builds a new one with this
 * object as all its listeners and prepares it asynchronously. onPrepared marks the player usable
 * and seeks to the start position but does not play, so the caller starts playback with play.
 * mPrepared guards every call into the player, while mState tracks only what play, pause,
 * completion and errors set.
 */
package com.evrimex.sayler.mediacenter.media;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays one audio URL at a time on android.media.MediaPlayer and reports to its listener: 101
 * prepared, 102 completed, 103 error (arg1 -2 when the media cannot be read, -1 otherwise), 104
 * new stream title.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnTimedMetaDataAvailableListener {
	protected static final String TAG = AudioPlayer.class.getSimpleName();

	public static final int EVENT_PREPARED = 101;
	public static final int EVENT_COMPLETED = 102;
	public static final int EVENT_ERROR = 103;
	public static final int EVENT_STREAM_TITLE = 104;

	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;

	/**
	 * The match is reluctant and stops at the first "';": for "StreamTitle='A - B';StreamUrl='';"
	 * group 1 is "A - B".
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	public interface OnAudioPlayerListener {
		void onAudioPlayerEvent(int what, int arg1, int arg2);
	}

	private MediaPlayer mPlayer;
	private OnAudioPlayerListener mListener;
	private String mURL;
	private String mStreamTitle;
	/**
	 * Set only in onPrepared and cleared in stop; until then play, seekTo and the getters skip the
	 * player.
	 */
	private boolean mPrepared;
	private int mState = STATE_IDLE;
	private int mStart;

	public void setOnAudioPlayerListener(OnAudioPlayerListener listener) {
		mListener = listener;
	}

	/**
	 * Opens the URL in a new player; the previous one is released. start is a position in ms
	 * applied once prepared, 0 for the beginning. flags is reserved, callers pass 0.
	 */
	public void open(String url, int start, int flags) {
		// Releases the old player first, so two never run at once.
		stop();
		mURL = url;
		mStart = start;
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnTimedMetaDataAvailableListener(this);
		try {
			mPlayer.setDataSource(url);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "open " + url, e);
			// A bad source or a prepare failure reports -1 and leaves the player unprepared, so
			// play and seek do nothing.
			event(EVENT_ERROR, -1, 0);
		}
	}

	public void play() {
		if (mPrepared) {
			mPlayer.start();
			mState = STATE_PLAYING;
		}
	}

	public void pause() {
		// Only a playing player pauses; calling this when idle or already paused changes nothing.
		if (mState == STATE_PLAYING) {
			mPlayer.pause();
			mState = STATE_PAUSED;
		}
	}

	public void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Reset here so nothing from the previous URL, such as its stream title, carries into the
		// next open.
		mPrepared = false;
		mState = STATE_IDLE;
		mStreamTitle = null;
	}

	public void seekTo(int msec) {
		if (mPrepared) mPlayer.seekTo(msec);
	}

	public int getState() {
		return mState;
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public String getStreamTitle() {
		return mStreamTitle;
	}

	/**
	 * Tags of the open file. Network streams are not read (they carry stream titles instead), and
	 * null is returned when the file has none or cannot be read.
	 */
	public Info getInfo() {
		if (mURL == null || mURL.matches("(?i)^(https?|udp|rtp|rtsp)://.*")) return null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mURL.startsWith("file://") ? mURL.substring(7) : mURL);
			// Any exception, including one raised while Info reads its tags, ends here as null.
			return new Info(retriever);
		} catch (Exception e) {
			Log.w(TAG, "No tags for " + mURL);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	private void event(int what, int arg1, int arg2) {
		if (mListener != null) mListener.onAudioPlayerEvent(what, arg1, arg2);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// A start of zero or less leaves the player at its beginning.
		if (mStart > 0) mp.seekTo(mStart);
		event(EVENT_PREPARED, 0, 0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// mPrepared stays true after completion, so play can start the same media again without a
		// new open.
		mState = STATE_IDLE;
		event(EVENT_COMPLETED, 0, 0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mState = STATE_IDLE;
		boolean unreadable = extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED;
		event(EVENT_ERROR, unreadable ? -2 : -1, extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onTimedMetaDataAvailable(MediaPlayer mp, TimedMetaData data) {
		String text = new String(data.getMetaData(), StandardCharsets.UTF_8);
		Matcher m = STREAM_TITLE.matcher(text);
		// Metadata without the StreamTitle pattern is used whole, trimmed, and the event fires
		// either way.
		mStreamTitle = m.find() ? m.group(1) : text.trim();
		event(EVENT_STREAM_TITLE, 0, 0);
	}
}
