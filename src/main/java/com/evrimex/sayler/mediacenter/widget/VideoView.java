/*
 * Plays a stream in a frame layout through an Android MediaPlayer drawn on a ScaleView picked by
 * the "surface" preference, and reports each playback stage to an OnCallback. The MediaPlayer
 * listener methods only post messages to VideoHandler, so preparing, completion, errors, size
 * discovery and the one-second progress ticks all run inside its handleEvent. playVideo stores the
 * request and posts MSG_NEXT; the handler releases any old player and then builds a new one, and
 * later stages follow from the player's messages. The zoom mode is remembered per URL in
 * mZoomStack, and the chosen audio track per URL goes through LibIMC.setTrack and getTrack.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.EventHandler;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the MediaPlayer listeners itself. Each one hands its event to mHandler, so player
 * state changes happen in one place and can be cancelled by removing queued messages.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoView extends FrameLayout implements ScaleView.OnSurfaceListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnTimedTextListener{
	protected static final String TAG = VideoView.class.getSimpleName();
	/**
	 * Values held in mZoom and mapped to ScaleView.setScale in adjustVideo. CROP is only chosen
	 * when the scale view reports isScaleable().
	 */
	public static final int ZOOM_STRETCH = 0;
	public static final int ZOOM_FIT = 1;
	public static final int ZOOM_CROP = 2;
	
	/**
	 * First argument of OnCallback.onError. ERROR_LOADING is sent only for a
	 * MEDIA_ERROR_UNSUPPORTED extra; every other failure is reported as ERROR_CONNECTION.
	 */
	public static final int ERROR_CONNECTION = 101;
	public static final int ERROR_LOADING = 102;
	
	/**
	 * mRetries starts at 1 and is pre-incremented in errorMediaPlayer, so a stream that fails
	 * before preparing is attempted 5 times in all: tries 2 to 5 are reloads, and the error on try
	 * 5 makes it 6 and reaches the callback.
	 */
	public static final int MAX_TRIES_COUNT = 5;
	
	/**
	 * Message codes for VideoHandler. While a MSG_NEXT is queued, handleEvent drops every other
	 * message it receives.
	 */
	private static final int MSG_NEXT = 100;
	private static final int MSG_PREPARED = 101;
	private static final int MSG_COMPLETED = 102;
	private static final int MSG_ERROR = 103;
	private static final int MSG_INFO = 104;
	private static final int MSG_VIDEOSIZE = 105;
	private static final int MSG_RELOAD = 106;
	
	/**
	 * Chooses which API switchAudioTrack and switchSubtitle drive. It is set by prepareTracks and
	 * reset to NOP on release; with NOP a switch only records the index.
	 */
	private static final int TRACK_ENGINE_NOP = 0;
	private static final int TRACK_ENGINE_JELLY_BEAN = 1;
	private static final int TRACK_ENGINE_MELE = 2;
	
	private Context mContext;
	
	private MediaPlayer mMediaPlayer;	
	private ScaleView mScaleView;
	private TextView mTextView;
	
	private VideoHandler mHandler;
	private OnCallback mCallback;
	private ImageView mRecordView;
		
	private String mURL;
	private String mTitle;	
	private String mDevice;
	
	/**
	 * Attempt number for the current URL. playVideo resets it, releaseMediaPlayer does not, so it
	 * survives MSG_RELOAD.
	 */
	private int mRetries = 1;
	
	private int mDuration = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	
	/**
	 * Per-playback flags, all cleared by releaseMediaPlayer. mIsPrepared guards every call into
	 * mMediaPlayer from the public getters and controls.
	 */
	private boolean mIsPrepared = false;
	private boolean mIsVideoSizeKnown = false;	
	private boolean mIsPlaying = false;
	private boolean mIsCompleted = false;
	
	/**
	 * mZoom is the active mode. mZoomDefault comes from the "scaling" preference and applies to
	 * URLs with no entry in mZoomStack.
	 */
	private int mZoom = 0;
	private int mZoomDefault = 0;
	
	private int mTrackEngine = TRACK_ENGINE_NOP;
	/**
	 * Track.index is the position in the player's own track list, not in these lists. mSubtitles
	 * keeps a "disabled" entry at 0 for the view's lifetime, so subtitle index 0 always means off.
	 */
	private ArrayList<Track> mAudioTracks = new ArrayList<Track>();
	private ArrayList<Track> mSubtitles = new ArrayList<Track>();
	private int mAudioTrack = 0;
	private int mSubtitle = 0;
	
	/**
	 * Written by adjustVideo once the frame size is known and read by nextMediaPlayer, so a URL
	 * reopens in its last zoom mode.
	 */
	private HashMap<String,Integer> mZoomStack = new HashMap<String, Integer>();
	
	private boolean mRecording = false;
	/**
	 * Only playVideo sets this, to true, so the music pause broadcast goes out once per view.
	 */
	private boolean mIsMusicServicePaused = false;
	/**
	 * Cleared the first time the reflection lookup in prepareTracks throws, and nothing sets it
	 * back, so later playbacks skip that path.
	 */
	private boolean mIsMeleSupport = true;
	/**
	 * Makes only the first playVideo wait 500 ms before MSG_NEXT; later calls post it at once.
	 */
	private boolean mIsSurfaceDelayed = false;

	/**
	 * ISO 639-2 code of the default locale. It is compared with track languages to pick an audio
	 * track when LibIMC has none stored for the URL.
	 */
	private String mLanguage = Locale.getDefault().getISO3Language();
	
	public VideoView(Context context) {		
		super(context);
		init(context);
	}
	
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
    }
	
	private void init(Context context) {			
		// The application context is what later goes to sendBroadcast and setDataSource.
		mContext = context.getApplicationContext();		
		
		SharedPreferences shared = Mediacenter.getAppPreferences();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// The "surface" preference picks the layout and the ScaleView type. Both are built around
		// this view and report back through OnSurfaceListener.
		if (shared.getBoolean("surface", false)) {
			inflater.inflate(R.layout.textureview, this, true);
			mScaleView = new TextureScaleView(this);
		} else {
			inflater.inflate(R.layout.videoview, this, true);
			mScaleView = new SurfaceScaleView(this);
		}
		mScaleView.setOnSurfaceListener(this);
		
		mRecordView = (ImageView)findViewById(R.id.recording);
		mTextView = (TextView)findViewById(R.id.text);
		
		// With the default "stretch" or any unknown value, mZoomDefault stays 0 (ZOOM_STRETCH).
		// "crop" falls back to FIT when the scale view cannot scale.
		String scaling = shared.getString("scaling", "stretch");
		if("fit".equals(scaling)){
			mZoomDefault = ZOOM_FIT;
		} else if("crop".equals(scaling)){
			if(mScaleView.isScaleable()){
				mZoomDefault = ZOOM_CROP;
			} else {
				mZoomDefault = ZOOM_FIT;
			}
		}
		
		// The permanent off entry. Its language field holds a display label, not a language code.
		mSubtitles.add(new Track(0, context.getString(R.string.disabled), null));				
		
		// The handler keeps only a weak reference to this view.
		mHandler = new VideoHandler(this);		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	public void setOnCallback(OnCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * Does nothing until the frame size is known. It scales against this view's current width and
	 * height, then records the mode under mURL.
	 */
	public void adjustVideo() {
		if(mIsVideoSizeKnown){
			int width = this.getWidth();
			int height = this.getHeight();
			switch (mZoom) {
				case VideoView.ZOOM_FIT :
					mScaleView.setScale(width, height, mVideoWidth, mVideoHeight, false);
					break;
				case VideoView.ZOOM_CROP :
					mScaleView.setScale(width, height, mVideoWidth, mVideoHeight, true);
					break;				
				case VideoView.ZOOM_STRETCH :
				default :
					mScaleView.setScale(width, height, null);
					break;
			}
			mZoomStack.put(mURL, mZoom);
		}
	}
	
	public void setZoom(int zoom) {
		mZoom = zoom;
		adjustVideo();
	}
	
	/**
	 * Predicts what nextZoom would choose without changing state. STRETCH goes to FIT, CROP goes
	 * to STRETCH, and FIT or any other value goes to CROP when scaleable, otherwise STRETCH.
	 */
	public int getNextZoom() {
		int zoom = VideoView.ZOOM_STRETCH;
		switch(mZoom) {
			case VideoView.ZOOM_STRETCH :
				zoom = VideoView.ZOOM_FIT;
				break;
			case VideoView.ZOOM_CROP :
				break;
			default : 
				if(mScaleView.isScaleable())
					zoom = VideoView.ZOOM_CROP;
				break;
		}
		return zoom;
	}
	
	/**
	 * Advances the cycle STRETCH, FIT, CROP (CROP skipped when not scaleable), applies it and
	 * returns it. A mode outside 0 to 2 matches no case and stays as it is.
	 */
	public int nextZoom() {
		int zoom = VideoView.ZOOM_STRETCH;
		switch(mZoom) {
			case VideoView.ZOOM_CROP :
				zoom = VideoView.ZOOM_STRETCH;
				mZoom = zoom;
				break;
			case VideoView.ZOOM_FIT :
				zoom = mScaleView.isScaleable() ? VideoView.ZOOM_CROP : zoom;
				mZoom = zoom;
				break;
			case VideoView.ZOOM_STRETCH :
				zoom = VideoView.ZOOM_FIT;
				mZoom = zoom;
				break;
		}			
		adjustVideo();
				
		return mZoom;
	}

	/**
	 * Returns the icon of the mode the next nextZoom call would select, taken from getNextZoom.
	 */
	public int getNextScallingId() {
		int icon;
		switch(getNextZoom()) {
			case VideoView.ZOOM_CROP :
				icon = R.drawable.ic_action_crop;
				break;
			case VideoView.ZOOM_FIT :
				icon = R.drawable.ic_action_center;
				break;
			case VideoView.ZOOM_STRETCH :
			default : 
				icon = R.drawable.ic_action_stretch;
				break;
		}
		return icon;
	}	
		
	/**
	 * Forwards to the callback, so setOnCallback must be called before the surface is created.
	 */
	@Override
	public void onSurfaceCreated() {
		mCallback.onSurfaceCreated();
	}
		
	/**
	 * Reports this VideoView, not the inner view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		mCallback.onClick(this);
	}
	
	/**
	 * Only queues the event. releaseMediaPlayer removes queued messages, so a prepare from a
	 * player already released is never acted on.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mHandler.sendEmptyMessage(MSG_PREPARED);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mHandler.sendEmptyMessage(MSG_VIDEOSIZE);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.sendEmptyMessage(MSG_COMPLETED);
	}
	
	/**
	 * Only logs buffering and seekability events. Returning false leaves the event unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.w(TAG, "MEDIA_INFO_BUFFERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				Log.w(TAG, "MEDIA_INFO_BUFFERING_END");
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Log.w(TAG, "MEDIA_INFO_NOT_SEEKABLE");
				break;
		}
		return false;
	}
	
	/**
	 * Stops the progress ticks and passes what and extra as arg1 and arg2. Returning true tells
	 * MediaPlayer the error was handled, so it does not go on to call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {	
		mHandler.removeMessages(MSG_INFO);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, what, extra));
		return true;
	}

	@Override
	public void onTimedText(MediaPlayer mp, final TimedText text) {
	    Log.i(TAG, "onTimedText()");
	    mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            if(text != null) {
	                if(text.getText() != null) {
	                    String value = text.getText().trim();
	                    Log.i(TAG, "value = " + value);
	                    mTextView.setVisibility(View.VISIBLE);
	                    mTextView.setText(value);
	                }
	            } else {
	                mTextView.setVisibility(View.INVISIBLE);
	            }
	        }
	    });
	}
	
	public void playVideo(String title, String url) {
		playVideo(title, url, false, null);
	}
	
	public void playVideo(String title, String url, boolean recording, String device) {		
		// Releases the current player without waiting; the handler finishes the teardown before
		// starting the new player.
		releaseMediaPlayer(true);

		Log.i(TAG, "playVideo " + mURL);

		// Asks the standard music service to pause, once per view.
		if (!mIsMusicServicePaused) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			mIsMusicServicePaused = true;
		}
		
		mRetries = 1;
		mTitle = title;
		mURL = url;
		mRecording = recording;
		mDevice = device;
		
		mRecordView.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
		
		// The 500 ms delay applies to the first request only.
		if(!mIsSurfaceDelayed) {
			mIsSurfaceDelayed = true;
			mHandler.sendEmptyMessageDelayed(MSG_NEXT, 500);
		} else {
			mHandler.sendEmptyMessage(MSG_NEXT);
		}
	}
				
	public boolean isVideoSizeKnown() {
		return mIsVideoSizeKnown;
	}
	
	public int getVideoWidth() {
		return mVideoWidth;
	}
	
	public int getVideoHeight() {
		return mVideoHeight;
	}
		
	/**
	 * Before prepare this returns 0, so callers never reach a null or unprepared player.
	 */
	public int getCurrentPosition() {
		return mIsPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return  mIsPrepared ? mDuration : 0;
	}
	
	public boolean isPrepared() {
		return mIsPrepared;
	}
	
	public boolean isPlaying() {		
		return mIsPlaying;
	}

	public boolean isCompleted() {
		return mIsCompleted;
	}

	public boolean isRecording() {
		return mRecording;
	}

	/**
	 * Removing MSG_INFO ends the progress ticks until play or seekTo starts them again.
	 */
	public void pause() {
		if(mIsPrepared && mIsPlaying) {
			mMediaPlayer.pause();
			mIsPlaying = false;
			mHandler.removeMessages(MSG_INFO);
		}
	}

	public void stop() {
		releaseMediaPlayer(true);
	}

	public void play() {
		// Any pending MSG_INFO is removed first so progressMediaPlayer starts one tick chain, not
		// a second one alongside it.
		if(mIsPrepared && !mIsPlaying) {				
			mHandler.removeMessages(MSG_INFO);
			mMediaPlayer.start();
			mIsPlaying = true;
			progressMediaPlayer();
		}
	}

	/**
	 * Also resumes playback when paused and clears the completed flag, so seeking after the end
	 * plays again.
	 */
	public void seekTo(int position) {
		if(mIsPrepared) {
			mHandler.removeMessages(MSG_INFO);
			mIsCompleted = false;
			mMediaPlayer.seekTo(position);
			mMediaPlayer.start();
			mIsPlaying = true;
			progressMediaPlayer();
		}
	}
	
	/**
	 * Returns the live list, which release clears and prepareTracks refills.
	 */
	public ArrayList<Track> getAudioTracks() {
		return mAudioTracks;
	}

	public int getAudioTrack() {
		return mAudioTrack;
	}

	public ArrayList<Track> getSubtitles() {
		return mSubtitles;
	}

	public int getSubtitle() {
		return mSubtitle;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void switchAudioTrack(int which) {
		if(mIsPrepared && which >= 0 && which < mAudioTracks.size()) {
			try {
				switch (mTrackEngine) {
					case TRACK_ENGINE_MELE : {
						// The MELE engine calls a switchTrack(int) method found by reflection on
						// MediaPlayer.
						Method s = MediaPlayer.class.getMethod("switchTrack", new Class[]{int.class});
						Log.i(TAG, "switchTrack " + String.valueOf(which + 1) + "/" + String.valueOf(mAudioTracks.size()));
						s.invoke(mMediaPlayer, new Object[]{mAudioTracks.get(which).index});
						break;
					}
					case TRACK_ENGINE_JELLY_BEAN :
						Log.i(TAG, "selectTrack " + mAudioTracks.get(which).index);
						mMediaPlayer.selectTrack(mAudioTracks.get(which).index);
						break;
				}
				mAudioTrack = which;
				LibIMC.setTrack(mURL, which);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void switchSubtitle(int which) {
		if(mIsPrepared && which >= 0 && which < mSubtitles.size()) {
			try {
				switch (mTrackEngine) {
					case TRACK_ENGINE_JELLY_BEAN : {
						if(which == 0){
							if (mSubtitle > 0) {
								Log.i(TAG, "deselectTrack " + String.valueOf(mSubtitles.get(mSubtitle).index));
								mMediaPlayer.deselectTrack(mSubtitles.get(mSubtitle).index);
							}								
						} else {
							Log.i(TAG, "selectTrack " + mSubtitles.get(which).index);
							mMediaPlayer.selectTrack(mSubtitles.get(which).index);

							if(Util.hasLollipop()) {
								int selected = mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
								Log.i(TAG, "selected = " + selected);
							}
						}
						break;
					}
				}
				mSubtitle = which;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Releases synchronously, for final teardown when the view is done.
	 */
	public void release() {
		releaseMediaPlayer(false);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void prepareTracks() {
		if(mMediaPlayer != null) {
			mAudioTrack = 0;
		
			// A negative value means no stored choice, and the first audio track whose language
			// equals mLanguage is used instead.
			int audio_track = LibIMC.getTrack(mURL);
			
			if(Util.hasJellyBean()) {
				try {
					MediaPlayer.TrackInfo[] trackList = mMediaPlayer.getTrackInfo();
					if(trackList != null) {
						mTrackEngine = TRACK_ENGINE_JELLY_BEAN;
	
						for (int i = 0; i < trackList.length; i++) {						
							int trackType = trackList[i].getTrackType();
	
							Log.i(TAG, "trackType = " + String.valueOf(trackType));
							if(trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
								String language = trackList[i].getLanguage();
								StringBuilder builder = new StringBuilder();

								if(Util.hasKitKat()) {
									MediaFormat format = trackList[i].getFormat();
									if(format != null) {
										Log.i(TAG, "Format found");
										// With both keys present the description reads like "48000
										// Hz 2 ch"; a non-positive value leaves its part out.
										int sample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
										if(sample_rate > 0) {
											builder.append(String.valueOf(sample_rate));
											builder.append(" Hz");
										}
										int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
										if(channels > 0) {
											if(builder.length() > 0) builder.append(" ");
											builder.append(String.valueOf(channels));
											builder.append(" ch");
										}
									}
								}

								mAudioTracks.add(new Track(i, language, builder.toString()));

								Log.i(TAG, "language = " + language);
								if(audio_track < 0 && mLanguage.equals(language)) {
									Log.i(TAG, "selectTrack " + String.valueOf(i + 1) + "/" + String.valueOf(trackList.length));
									audio_track = mAudioTracks.size() - 1;
								}
							} else if(trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ||
									Util.hasLollipop() && trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
								// Every text track found is deselected, so subtitles start off,
								// which matches mSubtitle being 0.
								mSubtitles.add(new Track(i, trackList[i].getLanguage(), null));
								mMediaPlayer.deselectTrack(i);
							}
						}
						// When getTrackInfo succeeds, the reflection lookup below is skipped. Any
						// exception above falls through to the reflection path.
						switchAudioTrack(audio_track);
						return;
					} else {
						Log.e(TAG, "getTrackInfo() null!");
					}
				} catch (Exception e) {}
			} 
				
			// Vendor-specific track API, looked up by reflection
			if (mIsMeleSupport) {
				try {
					Method g = MediaPlayer.class.getMethod("getTrackList");
					Object[] tracks = (Object[])g.invoke(mMediaPlayer);
					if (tracks != null && tracks.length > 1) {
						mTrackEngine = TRACK_ENGINE_MELE;
						for (int i = 0; i < tracks.length; i++) {
							Field fName = tracks[i].getClass().getField("name");
							Field fCharset = tracks[i].getClass().getField("charset");
							String language = new String((byte[])fName.get(tracks[i]), (String)fCharset.get(tracks[i]));
							mAudioTracks.add(new Track(i, language, null));
							
							Log.i(TAG, "language = " + language);
							if(audio_track < 0 && mLanguage.equals(language)) {									
								Log.i(TAG, "switchTrack " + String.valueOf(i + 1) + "/" + String.valueOf(tracks.length));
								audio_track = mAudioTracks.size() - 1;
							}
						}
					}
				} catch (Exception e) {
					mIsMeleSupport = false;
				}
			}
						
			// Reached when track info was null or the JELLY_BEAN path threw. If both paths found
			// nothing, switchAudioTrack ignores the index.
			switchAudioTrack(audio_track);
		}
	}
		
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void nextMediaPlayer() {
		mZoom = mZoomDefault;
		if(mZoomStack.containsKey(mURL))
			mZoom = mZoomStack.get(mURL);
		
		HashMap<String, String> headers = new HashMap<String, String>();		
		String url = LibIMC.getNativeURL(mURL, mRecording, mDevice, headers);
		if (!TextUtils.isEmpty(url)) {
			Log.i(TAG, "Try " + mRetries + ": " + url);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnErrorListener(this);
			if (Util.hasJellyBean()) {
				Log.i(TAG, "setOnTimedTextListener()");
				mMediaPlayer.setOnTimedTextListener(this);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				for (String key : headers.keySet()) {
					Log.i(TAG, "DataHeader " + key + ": " + headers.get(key));
				}
				mMediaPlayer.setDataSource(mContext, Uri.parse(url), headers);							
				
				// The player is attached to the scale view before prepareAsync, so frames have a
				// target once it starts.
				mScaleView.setMediaPlayer(mMediaPlayer);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.prepareAsync();

			} catch (Exception e) {
				e.printStackTrace();
				mCallback.onError(ERROR_CONNECTION, 0, 0);				
			}
		} else {
			mCallback.onError(ERROR_CONNECTION, 0, 0);
		}
	}
	
	/**
	 * Caches the duration, notifies the callback and starts playback. It also checks the size 300
	 * ms later in case onVideoSizeChanged gave no usable size, and starts the progress ticks.
	 */
	private void prepareMediaPlayer() {
		mIsPrepared = true;
		mDuration = mMediaPlayer.getDuration();
		mCallback.onPrepared(mTitle, mURL);
		mIsPlaying = true;
		mMediaPlayer.start();						
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_VIDEOSIZE), 300);
		progressMediaPlayer();
	}
	
	/**
	 * Ends the progress ticks and reports where playback stopped along with the cached duration.
	 */
	private void completeMediaPlayer() {
		mHandler.removeMessages(MSG_INFO);
		mIsCompleted = true;
		mCallback.onComplete(getCurrentPosition(), mDuration);
	}
	
	/**
	 * Before prepare, errors trigger MSG_RELOAD until the attempt limit is reached. After prepare,
	 * or once tries run out, the extra code picks the error type.
	 */
	private void errorMediaPlayer(int extra) {
		if(!mIsPrepared && ++mRetries <= MAX_TRIES_COUNT) {
			mHandler.sendEmptyMessage(MSG_RELOAD);
		} else {
			switch (extra) {
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED :
					mCallback.onError(VideoView.ERROR_LOADING, getCurrentPosition(), mDuration);
					break;
				case MediaPlayer.MEDIA_ERROR_IO :
				case MediaPlayer.MEDIA_ERROR_UNKNOWN :
				default:
					mCallback.onError(VideoView.ERROR_CONNECTION, getCurrentPosition(), mDuration);
					break;
			}
		}
	}
	
	/**
	 * Reports the position, then schedules itself again after 1000 ms. The chain ends when
	 * MSG_INFO is removed or mIsPrepared is false.
	 */
	private void progressMediaPlayer() {
		if (mIsPrepared) {
			mCallback.onVideoPositionChanged(getCurrentPosition(), mDuration);			
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INFO), 1000);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void videoSizedMediaPlayer() {
		if (mIsPrepared && !mIsVideoSizeKnown) {			
			mVideoWidth = mMediaPlayer.getVideoWidth();
			mVideoHeight = mMediaPlayer.getVideoHeight();			
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				mIsVideoSizeKnown = true;

				Log.i(TAG, "Frame " + mVideoWidth + "x" + mVideoHeight);

				adjustVideo();
				prepareTracks();
				mCallback.onVideoSizeChanged(mVideoWidth, mVideoHeight);
			} else {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_VIDEOSIZE), 200);
			}
		}
	}
	
	/**
	 * Removes all queued messages so events from the old player cannot act on the next one, and
	 * resets every per-playback field except mRetries and the request fields. It returns true only
	 * when a player was handed to a background thread.
	 */
	private boolean releaseMediaPlayer(boolean asynchronously) {	
		mHandler.removeMessages(MSG_NEXT);
		mHandler.removeMessages(MSG_PREPARED);
		mHandler.removeMessages(MSG_COMPLETED);
		mHandler.removeMessages(MSG_ERROR);
		mHandler.removeMessages(MSG_VIDEOSIZE);
		mHandler.removeMessages(MSG_INFO);
		mHandler.removeMessages(MSG_RELOAD);
		
		mDuration = 0;
		
		mVideoWidth = 0;
		mVideoHeight = 0;

		mIsPrepared = false;
		mIsPlaying = false;
		mIsVideoSizeKnown = false;
		mIsCompleted = false;

		mTrackEngine = TRACK_ENGINE_NOP;
		mAudioTracks.clear();
		mAudioTrack = 0;
		while(mSubtitles.size() > 1) {
			mSubtitles.remove(1);
		}
		mSubtitle = 0;
		
		if(mMediaPlayer != null) {
			if(asynchronously) {
				// The field is cleared at once while the old player is stopped on its own thread.
				// The handler is paused first and resumed from that thread through a weak
				// reference.
				final MediaPlayer mp = mMediaPlayer;
				mMediaPlayer = null;
				Log.i(TAG, "pause processing of messages");
				mHandler.pause();
				final WeakReference<VideoHandler> reference = new WeakReference<VideoHandler>(mHandler);
				new Thread() {					
					@Override
					public void run() {
						Log.i(TAG, "release MediaPlayer asynchronously");						
						LibIMC.interrupt();
						mp.stop();
						mp.release();
						VideoHandler handler = reference.get();
						if (handler != null) {
							Log.i(TAG, "resume processing of messages");							
							handler.resume();
						} else {
							Log.w(TAG, "resume processing of messages failed, handler destroyed!");
						}
					}
				}.start();
				return true;
			} else {
				Log.i(TAG, "release MediaPlayer");
				LibIMC.interrupt();
				// The synchronous path calls reset before release, on the calling thread.
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		return false;
	}	
		
	/**
	 * Holds the view weakly, so a queued message does not keep the view alive.
	 */
	static class VideoHandler extends EventHandler {				
		WeakReference<VideoView> _reference;
		
		VideoHandler(VideoView videoView) {
			_reference = new WeakReference<VideoView>(videoView);
		}
		
		@Override
		public void handleEvent(Message msg) {
			
			VideoView view = _reference.get();
			
			// Any message handled while a MSG_NEXT is still queued is dropped, so only the newest
			// playVideo request goes ahead.
			if (view != null && !hasMessages(MSG_NEXT)) {
				switch (msg.what) {
					case MSG_RELOAD :
					case MSG_NEXT :
						// If a player had to be released in the background, the same message is
						// posted again. On the next pass mMediaPlayer is null, release returns
						// false and the new player is built, which also keeps mRetries for
						// MSG_RELOAD.
						if (view.releaseMediaPlayer(true)) {
							sendEmptyMessage(msg.what);
						} else {
							view.nextMediaPlayer();
						}
						break;

					case MSG_PREPARED :
						view.prepareMediaPlayer();
						break;
						
					case MSG_COMPLETED :
						view.completeMediaPlayer();
						break;				
					
					case MSG_ERROR :
						view.errorMediaPlayer(msg.arg2);
						break;
				
					case MSG_INFO :
						view.progressMediaPlayer();
						break;				

					case MSG_VIDEOSIZE :
						view.videoSizedMediaPlayer();
						break;

					default:
						// Unknown codes go to the base class's handleMessage.
						super.handleMessage(msg);
						break;
				}
			}
		}
	}

	/**
	 * One selectable track. index is the player's track position, language is the name shown in
	 * lists, and descr is optional format text.
	 */
	static public class Track {
				
		public int index;
		public String language;		
		
		String descr;

		Track(int index, String language, String descr) {
			this.index = index;
			this.language = language;
			this.descr = descr;
		}

		/**
		 * Uses the display name of the language code. A non-empty descr comes first, so "48000 Hz
		 * 2 ch" gives that text followed by the language name in parentheses.
		 */
		public String getTitle() {			
			String lang = new Locale(language).getDisplayLanguage();
			if (lang == null) lang = language;
			if (descr != null && !TextUtils.isEmpty(descr)) lang = descr + " (" + lang + ")";
			return lang;
		}
	}
	
	/**
	 * Receives playback stages. Positions and durations are the MediaPlayer values in
	 * milliseconds, and error is ERROR_CONNECTION or ERROR_LOADING.
	 */
	static public interface OnCallback {

		public void onClick(View view);
		
		public void onSurfaceCreated();
		public void onPrepared(String title, String url);
				
		public void onVideoSizeChanged(int width, int height);		
		public void onVideoPositionChanged(int position, int duration);

		public void onComplete(int position, int duration);
		public void onError(int error, int position, int duration);
	}
}
