/*
 * Plays a list of audio items through an AudioPlayer and shows the title, tags, codec, cover
 * bitmap, elapsed and total time and a seek bar. Player events and button presses become messages
 * on a MainHandler, so most state changes run one at a time on the thread that built the view.
 * playAudio builds the list and opens the selected URL. EVENT_PREPARED leads to prepareAudioTrack,
 * which starts playback and a progress loop that repeats about once a second, and EVENT_COMPLETED
 * leads to nextTrack. setOnCallback must come before playAudio, stop or nextTrack, because they
 * call mCallback directly.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.media.AudioPlayer;
import com.evrimex.sayler.mediacenter.media.Info;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class AudioView 
	extends RelativeLayout
	implements SeekBar.OnSeekBarChangeListener, AudioPlayer.OnAudioPlayerListener {
	
	/**
	 * Codes passed to OnCallback.onError: ERROR_LOADING for a player error whose arg1 is -2,
	 * ERROR_CONNECTION for any other player error or for an empty resolved URL.
	 */
	public static final int NO_ERROR         =  0;
	public static final int ERROR_LOADING    = -1;
	public static final int ERROR_CONNECTION = -2;
	
	/**
	 * onPrepare fires before an item is opened, onPrepared once playback has begun, onComplete
	 * when stop is requested, and onError with one of the codes above.
	 */
	public static interface OnCallback {
		void onPrepare();
		void onPrepared();
		void onComplete();
		void onError(int error);
	}	

	/**
	 * MSG_NEXT has a special role: while one is still queued, MainHandler discards every other
	 * message it handles.
	 */
	private static final int MSG_NEXT      = 100;
	private static final int MSG_PREPARE   = 101;
	private static final int MSG_INFO      = 102;
	private static final int MSG_PAUSE     = 103;
	private static final int MSG_PLAY      = 104;
	private static final int MSG_STOP      = 105;
	private static final int MSG_SEEK      = 106;
	private static final int MSG_ERROR     = 110;
	private static final int MSG_COMPLETE  = 200;
	private static final int MSG_VISUALIZE = 300;

	protected static final String TAG = AudioView.class.getSimpleName();
	
	/**
	 * Wraps a visualizer capture so it can travel as Message.obj.
	 */
	static class VisualBuffer {
		byte[] capture;
		VisualBuffer(byte[] capture) {
			this.capture = capture;
		}
	}	
	
	static class MainHandler extends Handler {
		
		/**
		 * Held weakly so queued messages do not keep a discarded view alive; once it is collected,
		 * messages are dropped.
		 */
		WeakReference<AudioView> _reference;
		
		MainHandler(AudioView audioView) {
			_reference = new WeakReference<AudioView>(audioView);
		}
		
	    @Override
	    public void handleMessage(Message msg) {
			AudioView player = _reference.get();
			// A pending MSG_NEXT means the current item is being abandoned, so its prepare,
			// progress and completion messages are ignored. Example: two quick presses of next
			// queue two MSG_NEXT messages and advance mPosition twice; the first is dropped
			// because the second is still queued, and only the second opens an item.
			if(player != null && !hasMessages(MSG_NEXT)) {
				switch (msg.what) {
				case MSG_NEXT:     player.nextAudioTrack(); break;
				case MSG_PREPARE:  player.prepareAudioTrack(); break;
				case MSG_INFO:     player.progressAudioTrack(); break;
				case MSG_PAUSE:    player.pauseAudioTrack(); break;
				case MSG_PLAY:     player.playAudioTrack(); break;
				// Stopping removes MSG_INFO first so the progress loop ends, then releases with
				// stopped=true, which calls mAudioPlayer.stop.
				case MSG_STOP:	   if(player.isPrepared()) {
									   removeMessages(MSG_INFO);
									   player.releaseAudioTrack(true);
								   }
								   break;
				case MSG_SEEK:     player.seekAudioTrack(msg.arg1); break;
				case MSG_ERROR:    removeMessages(MSG_INFO);
								   player.mCallback.onError(msg.arg1); break;							   
				case MSG_COMPLETE: player.completeAudioTrack(); break;
				case MSG_VISUALIZE:player.mVisualizerView.update(((AudioView.VisualBuffer)msg.obj).capture); break;
			    default: super.handleMessage(msg);
				}
			}
	    }
	};
	
	private TextView mTitleView;
	private VisualizerView mVisualizerView;
	private TextView mCodecView;
	
	private RelativeLayout mSeekView;
	private TextView mElapsedView;
	private TextView mTotalView;
	private SeekBar mSeekBarView;	
	private ImageButton mPauseView;
	private ImageButton mNextView;
	
	private TextView  mStreamTitleView;
	private TextView  mInfoView;
	private ImageView mBitmapView;
	
	private OnCallback     mCallback;
	private AudioPlayer    mAudioPlayer = new AudioPlayer();
	private ArrayList<FileItem> mPlayList = new ArrayList<FileItem>();
	/**
	 * Index into mPlayList of the item shown; progressAudioTrack also advances it while items
	 * share one stream at different start offsets.
	 */
	private int     mPosition      = 0;
	private int     mDuration      = 0;
	private boolean mIsPrepared    = false;
	private boolean mIsPlaying     = false;
	private boolean mIsCompleted   = false;
	private boolean mIsSeekable    = true;
	/**
	 * Makes the pause broadcast go out only once for each view.
	 */
	private boolean mIsMusicServicePaused = false;
	
	private MainHandler mHandler;
	

	
	public AudioView(Context context, Handler handler) {
		super(context);
		init(context);
	}

	public AudioView(Context context) {
		super(context);
		init(context);
	}

	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AudioView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
    private void init(Context context) {
    	LayoutInflater.from(context).inflate(R.layout.audioview, this);
    	
		mTitleView = (TextView)findViewById(R.id.audioview_title);
		mVisualizerView = (VisualizerView)findViewById(R.id.audioview_visualizer);
		mCodecView = (TextView)findViewById(R.id.audioview_codec);
		
		mSeekView = (RelativeLayout)findViewById(R.id.audioview_seek);
		mElapsedView = (TextView)findViewById(R.id.audioview_time);
		mTotalView = (TextView)findViewById(R.id.audioview_total);
		mSeekBarView = (SeekBar)findViewById(R.id.audioview_seekbar);
		mSeekBarView.setOnSeekBarChangeListener(this);
		
		ImageButton b = (ImageButton)findViewById(R.id.audioview_stop);
		b.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(View arg0) {
				AudioView.this.stop();
			}
		});
		mPauseView = (ImageButton)findViewById(R.id.audioview_pause);
		mPauseView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(View arg0) {
				// The icon changes at once, while the player change waits for MSG_PAUSE or
				// MSG_PLAY on the handler.
				if(AudioView.this.isPlaying()) {
					AudioView.this.pause();
					mPauseView.setImageResource(R.drawable.ic_action_play);
				}
				else {
					AudioView.this.start();
					mPauseView.setImageResource(R.drawable.ic_action_pause);
				}
			}
		});
		mNextView = (ImageButton)findViewById(R.id.audioview_next);
		mNextView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			public void onClick(View arg0) {
				AudioView.this.nextTrack();
			}
		});
		
		mStreamTitleView = (TextView)findViewById(R.id.audioview_stream_title);
		mInfoView = (TextView)findViewById(R.id.audioview_info);
		mBitmapView = (ImageView)findViewById(R.id.audioview_bitmap);
	
		// Created last, with no Looper argument, so it runs on the thread that constructed the
		// view.
		mHandler = new MainHandler(this);
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Player events reach this view only while it is attached to a window.
    	mAudioPlayer.setOnAudioPlayerListener(this);
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	mAudioPlayer.setOnAudioPlayerListener(null);
    }

	/**
	 * Turns player events into handler messages, so the work runs on the handler's thread instead
	 * of the caller's.
	 */
	public void onAudioPlayerEvent(int what, int arg1, int arg2) {
		switch(what) {
		case AudioPlayer.EVENT_ERROR:
			switch(arg1) {
			case -2:
				    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_LOADING, 0));
				    break;
				    
			default:
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
			}
			break;
		case AudioPlayer.EVENT_PREPARED:
			mHandler.sendEmptyMessage(MSG_PREPARE);
			break;			
		case AudioPlayer.EVENT_COMPLETED:
			mHandler.sendEmptyMessage(MSG_COMPLETE);
			break;			
		// The title is read on the handler thread, and a null title hides the view.
		case AudioPlayer.EVENT_STREAM_TITLE: mHandler.post(new Runnable() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					String title = mAudioPlayer.getStreamTitle();
					mStreamTitleView.setText(title);
					mStreamTitleView.setVisibility(title != null ? VISIBLE : GONE);
				}
			});
			break;
		}
	}
	
    private void onAudioPlayerVisualizer(byte[] capture) {
    	mHandler.sendMessage(mHandler.obtainMessage(MSG_VISUALIZE, new VisualBuffer(capture)));
    }
	
	/**
	 * With zero or one item this stops instead. Otherwise it advances with wrap-around (size 3,
	 * position 2 becomes 0), reports onPrepare and queues MSG_NEXT, which opens the new item.
	 */
	private void nextTrack() {
		if(mPlayList == null || mPlayList.size() <= 1) { stop(); return; }
		mPosition++;
		if(mPosition >= mPlayList.size()) mPosition = 0;
		mCallback.onPrepare();
		mHandler.sendEmptyMessage(MSG_NEXT);
	}	
	
	/**
	 * Stops the player directly, without going through the handler, and leaves the flags and
	 * queued messages as they are.
	 */
	public void release() {
		mAudioPlayer.stop();
	}	
	
	public void playAudio(File file) {
		file = file.clonePlayList();  // work on a copy of the play list
		String url = file.getURL();
		Log.i(TAG, "playAudio "+url);
		if(url != null) {
			// Lowercasing with Locale.ENGLISH keeps the scheme comparison independent of the
			// device locale.
			String scheme = url.toLowerCase(Locale.ENGLISH);
			// Network schemes go through removePlayList; any other URL goes through reducePlayList
			// with the filter below.
			if(scheme.startsWith("http:") || scheme.startsWith("https:") ||
			   scheme.startsWith("udp:")  || scheme.startsWith("rtp:")) {
				file.removePlayList();
			}
			else {
				file.reducePlayList(mOnItemAcceptedCallback);
			}
			mPlayList = file.getPlayList();
			mPosition = file.getSelectedItemPosition();
			
	    	if(!mIsMusicServicePaused) { // ask the stock music player to pause
		    	Intent intent = new Intent("com.android.music.musicservicecommand");
		    	intent.putExtra("command", "pause");
		    	getContext().sendBroadcast(intent);
		    	mIsMusicServicePaused = true;
	    	}

			// mPlayList and mPosition must already be set, because releaseAudioTrack reads the
			// title at mPlayList.get(mPosition).
			releaseAudioTrack(false);
			
			// Drops a next request left from the earlier list so it cannot replace the item just
			// chosen.
			mHandler.removeMessages(MSG_NEXT);
			mCallback.onPrepare();
			mNextView.setVisibility(mPlayList.size() > 1 ? VISIBLE : GONE);
			
			url = LibIMC.getURL(url, null);
	    	// An empty or null resolved URL is reported as ERROR_CONNECTION and is not opened.
	    	if(!TextUtils.isEmpty(url)) {
	    		mAudioPlayer.open(url, 0, 0);
	    	}
	    	else {
	    		mCallback.onError(ERROR_CONNECTION);
	    	}
		}
		else {
			mCallback.onError(ERROR_CONNECTION);
		}
	}	
	
	/**
	 * Keeps only stream and audio items when the list is reduced.
	 */
	private File.OnItemAcceptedCallback mOnItemAcceptedCallback = new File.OnItemAcceptedCallback() {
		public boolean onItemAccepted(FileItem item) {
			switch (item.getType()) {
			case FileItem.TYPE_STREAM:
			case FileItem.TYPE_AUDIO: return true;
			}
			return false;
		}
	};
	
	public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
		// Only drags by the user seek. progressAudioTrack moves the bar with fromUser false, so
		// its updates never cause a seek. The value is relative to the item start, as
		// seekAudioTrack expects.
		if(fromUser) seekTo(progress);
	}

	public void onStartTrackingTouch(SeekBar arg0) { }

	public void onStopTrackingTouch(SeekBar arg0) { }
	
	public void setOnCallback(OnCallback callback) {
		mCallback = callback;
	}
	
	public int getCurrentPosition() {
		return mIsPrepared ? mAudioPlayer.getCurrentPosition() : 0;
	}
	
	public int getDuration() {
		return mIsPrepared ? mDuration : 0;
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
	
	public boolean isSeekable() {
		return mIsSeekable;
	}
	
	public void setSeekable(boolean seekable) {
		mIsSeekable = seekable;
	}

	public void pause() {
		mHandler.sendEmptyMessage(MSG_PAUSE);
	}
	
	/**
	 * onComplete is reported at once, before the handler processes MSG_STOP.
	 */
	public void stop() {
		mHandler.sendEmptyMessage(MSG_STOP);
		mCallback.onComplete();
	}
	
	public void start() {
		mHandler.sendEmptyMessage(MSG_PLAY);
	}
	
	public void seekTo(int pos) { 
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SEEK, pos, 0));
	}
	
	/**
	 * Runs for MSG_NEXT. It pauses and resets the old item and opens the one at mPosition; a
	 * failure goes back through the handler as MSG_ERROR.
	 */
	private void nextAudioTrack() {
		releaseAudioTrack(false);
		String url = LibIMC.getURL(mPlayList.get(mPosition), null);
    	if(!TextUtils.isEmpty(url)) {
    		mAudioPlayer.open(url, 0, 0);
    	}
    	else {
    		mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
    	}
	}
	
	/**
	 * Requires a non-empty list and a valid mPosition. stopped=true stops the player; false only
	 * pauses it, which is used when another item is about to be opened. It resets the flags and
	 * display and removes the old item's queued messages, but leaves MSG_NEXT, MSG_PAUSE,
	 * MSG_PLAY, MSG_SEEK and MSG_STOP in place.
	 */
	@SuppressLint("SetTextI18n") 
	private void releaseAudioTrack(boolean stopped) {
		if(stopped) mAudioPlayer.stop();
		else mAudioPlayer.pause();
		
		mIsPrepared = false;
		mIsPlaying  = false;
		mIsCompleted = false;
		mDuration   = 0;
		mElapsedView.setText("00:00");
		mTotalView.setText("00:00");
		mTitleView.setText(mPlayList.get(mPosition).getTitle());
		mPauseView.setImageResource(R.drawable.ic_action_pause);
		mCodecView.setVisibility(GONE);
		mInfoView.setVisibility(GONE);
		
		mStreamTitleView.setText(null);
		mStreamTitleView.setVisibility(GONE);
		
		mBitmapView.setVisibility(GONE);
		mSeekBarView.setMax(0);
		mSeekBarView.setProgress(0);
		
		mHandler.removeMessages(MSG_INFO);
		mHandler.removeMessages(MSG_PREPARE);
		mHandler.removeMessages(MSG_ERROR);
		mHandler.removeMessages(MSG_COMPLETE);
		mHandler.removeMessages(MSG_VISUALIZE);
		
		mVisualizerView.update(null);
	}
	
	/**
	 * A duration of 0 or less hides the seek area. An item with a start of 0 or more is first
	 * positioned at its start. The flags are set before onPrepared, and then the progress loop
	 * begins.
	 */
	private void prepareAudioTrack() {
		mDuration = mAudioPlayer.getDuration();
		mSeekView.setVisibility(mDuration > 0 ? VISIBLE : GONE);
		updateAudioInfo();
		
		FileItem playItem = mPlayList.get(mPosition);
		int start = playItem.getStart();
		if(start >= 0) mAudioPlayer.seekTo(start);
		mAudioPlayer.play();
		mIsPrepared = true;
		mIsPlaying = true;
		
		mCallback.onPrepared();
		progressAudioTrack();
	}
	
	/**
	 * Reschedules itself through MSG_INFO and stops once the track is not prepared or has no
	 * duration. When several items share one stream, position and duration become relative to the
	 * current item. Example: total 300000, starts 0, 120000 and 250000, mPosition 1 and player
	 * position 130000 give position 10000 and duration 250000-120000=130000. Reaching 130000 moves
	 * to item 2, whose length is 300000-250000=50000.
	 */
	private void progressAudioTrack() {
		if(mIsPrepared && mDuration != 0) {
			int delay = 1000;
			int position = getCurrentPosition();
			int duration = getDuration();
			int size = mPlayList.size();
			int start = mPlayList.get(mPosition).getStart();
			if(size > 1 && start >= 0 && start < duration) {
				position -= start;
				if(mPosition < size-1 && mPlayList.get(mPosition+1).getStart() > start) {
					duration = mPlayList.get(mPosition+1).getStart() - start;
				}
				else {
					duration -= start;  
				}
				if(position >= duration) {
					mPosition++;
					if(mPosition >= size) mPosition = 0;
					mTitleView.setText(mPlayList.get(mPosition).getTitle());
					// The next tick comes after 100 ms, so the times shown are soon recomputed for
					// the new item.
					delay = 100;
				}
			}
			// The position can be negative while the player is still before the item's start.
			if(position < 0) position = 0;
			mElapsedView.setText(Util.getDuration(position));
			mTotalView.setText(Util.getDuration(duration));
			mSeekBarView.setMax(duration);
			mSeekBarView.setProgress(position);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INFO), delay);
		}
	}	
	
	private void pauseAudioTrack() {
		// Acts only while the player reports STATE_PLAYING, and ends the progress loop.
		if(mIsPrepared && mAudioPlayer.getState()==AudioPlayer.STATE_PLAYING) {
			mAudioPlayer.pause();
			mIsPlaying = false;
			mHandler.removeMessages(MSG_INFO);
		}
	}
	
	private void playAudioTrack() {
		// Acts only from STATE_PAUSED, and restarts the progress loop.
		if(mIsPrepared && mAudioPlayer.getState()==AudioPlayer.STATE_PAUSED) {
			mAudioPlayer.play();
			mIsPlaying = true;
			mHandler.sendEmptyMessage(MSG_INFO);
		}
	}
	
	/**
	 * msec from the seek bar is relative to the item start: with start 120000, a bar value of 5000
	 * seeks to 125000. Targets at or past mDuration are ignored. A successful seek also resumes
	 * playback, and MSG_INFO is cleared first so only one progress loop runs.
	 */
	private void seekAudioTrack(int msec) {
		if(mIsPrepared) {
			int start = mPlayList.get(mPosition).getStart();
			if(start >= 0) msec += start;
			if(msec < mDuration) {
				mHandler.removeMessages(MSG_INFO);
				mIsCompleted = false;
				mAudioPlayer.seekTo(msec);
				mAudioPlayer.play();
				mIsPlaying = true;
				mHandler.sendEmptyMessage(MSG_INFO);
			}
		}
	}
	
	private void completeAudioTrack() {
		// Marked completed, then moved to the next item or stopped when the list has at most one
		// item.
		mIsCompleted = true;
		nextTrack();
	}	
	
	private void updateAudioInfo() {
		// Cleared first so tags from the previous item never remain.
		mCodecView.setText(null);
		mCodecView.setVisibility(GONE);
		mInfoView.setText(null);
		mInfoView.setVisibility(GONE);
		mBitmapView.setImageBitmap(null);
		mBitmapView.setVisibility(GONE);
		
		Info mi = mAudioPlayer.getInfo();
		if(mi != null) {
			StringBuilder sb = new StringBuilder();
			Context c = getContext();
			if(mi.artist != null) {
				sb.append(c.getString(R.string.artist));
				sb.append(" ");
				sb.append(mi.artist);
				if(mi.title != null) {
					sb.append(" - ");
					sb.append(mi.title);
				}
				sb.append("\n");
			}
			else if(mi.title != null) {
				sb.append(mi.title);
				sb.append("\n");
			}
			if(mi.album != null) {
				sb.append(c.getString(R.string.album));
				sb.append(" ");
				sb.append(mi.album);
				sb.append("\n");
			}
			if(mi.genre != null) {
				sb.append(c.getString(R.string.genre));
				sb.append(" ");
				sb.append(mi.genre);
				// Genre and year share one line, four spaces apart, when both are present;
				// otherwise each ends its own line.
				if(mi.date == null) sb.append("\n");
			}
			if(mi.date != null) {
				if(mi.genre != null) sb.append("    ");
				sb.append(c.getString(R.string.year));
				sb.append(" ");
				sb.append(mi.date);
				sb.append("\n");
			}
			if(mi.codec != null) {
				mCodecView.setText(mi.codec);
				mCodecView.setVisibility(VISIBLE);
			}
			if(sb.length() > 0) {
				mInfoView.setText(sb.toString());
				mInfoView.setVisibility(VISIBLE);
			}
			if(mi.bitmap != null) {
				mBitmapView.setImageBitmap(mi.bitmap);
				mBitmapView.setVisibility(VISIBLE);
			}
		}
	}
}
