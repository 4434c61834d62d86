/*
 * Runs a full-screen TV player that first gets a channel playlist and then plays one channel at a
 * time. The playlist comes from an intent extra, a viewed URL, or a stored "URL" preference. Each
 * channel path is resolved asynchronously by a FileLoader, whose onPrepared callback hands the URL
 * to the VideoView. Remote keys and taps change channels, take typed channel numbers, and open
 * channel, guide and schedule fragments on the fragment back stack. Picking a guide programme
 * switches to an archive mode (a file or a catch-up stream), where a bottom bar with a seek bar
 * appears and the keys move through time instead of changing channels. All paths share mPlayList,
 * mPosition, mArchive and the time fields, and overlays are hidden by runnables posted to one
 * Handler.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.AddScheduleFragment;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.ChannelsFragment;
import com.evrimex.sayler.mediacenter.app.GuideFragment;
import com.evrimex.sayler.mediacenter.app.ScheduleFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.loader.SummaryLoader;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.VideoView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the listener for its own buttons and seek bar, the FileLoader, the VideoView callbacks,
 * the hide animations, both fragments' item clicks and app-wide refreshes, so every callback reads
 * and changes the same playback fields.
 */
public class TVPlayback extends Activity implements View.OnClickListener,
        FileLoader.OnPreparedListener, VideoView.OnCallback,
        SeekBar.OnSeekBarChangeListener, Animation.AnimationListener,
        ChannelsFragment.OnItemClickListener, GuideFragment.OnItemClickListener,
        Mediacenter.OnRefreshListener {
    /**
     * Also used as the wake lock tag in onCreate.
     */
    protected final static String TAG = TVPlayback.class.getSimpleName ();

    /**
     * All delays are milliseconds passed to Handler.postDelayed or compared with
     * System.currentTimeMillis differences; TOP_DELAY hides the overlay after a normal action and
     * TOP_DELAY_LONG while the archive bar is in use.
     */
    private static final int TOP_DELAY = 2000;
    private static final int TOP_DELAY_LONG = 5000;
    /**
     * Minimum gap between accepted channel-change or guide keys; a press within 500 ms of the last
     * accepted one is ignored.
     */
    private static final int KEY_DELAY = 500;
    /**
     * Time after the last typed digit before the buffered number is applied as a channel
     * selection.
     */
    private static final int DIGIT_DELAY = 3000;
    private static final int MESSAGE_DELAY = 3000;

    /**
     * Values of mArchive: NO_ARCHIVE is live playback, ARCHIVE_AS_FILE plays a guide item that has
     * its own path and seeks in milliseconds, ARCHIVE_AS_STREAM plays a catch-up URL built by
     * LibIMC.replace and moves by re-requesting from a new absolute second.
     */
    private static final int NO_ARCHIVE = 0;
    private static final int ARCHIVE_AS_FILE = 1;
    private static final int ARCHIVE_AS_STREAM = 2;

    /**
     * Read in onSurfaceCreated for the stored "URL" key when the intent carries no playlist.
     */
    private SharedPreferences mShared = Mediacenter.getAppPreferences ();

    private RelativeLayout mTopView;
    private RelativeLayout mBottomView;
    private TextView mErrorView;
    private TextView mTopNumberView;
    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mSummaryView;
    private ProgressBar mProgressView;
    private TextView mTimeView;
    private TextView mTotalView;
    private SeekBar mSeekView;
    private ImageButton mPauseView;
    private ImageButton mPreviousView;
    private ImageButton mNextView;
    private ImageButton mScalingView;
    private ImageButton mAudioView;
    private ImageButton mInfoView;
    private TextView mMessageView;
    private TextView mSkipView;
    private TextView mNumberView;
    private VideoView mVideoView;

    private Animation mAnimationTopShow;
    private Animation mAnimationTopHide;
    private Animation mAnimationBottomShow;
    private Animation mAnimationBottomHide;

    /**
     * Kept after the fragment is popped, so its selected group still limits up/down channel
     * changes and is carried into the next channel list; null until the list is first shown.
     */
    private ChannelsFragment mChannelsFragment;

    /**
     * The single loader in flight; every new playback cancels the previous one before replacing
     * it, so only the newest request is kept.
     */
    private FileLoader mFileLoader;
    /**
     * May stay null when no PowerManager is available; all uses check for null.
     */
    private PowerManager.WakeLock mWake;

    /**
     * Starts empty; onPrepared fills it only while it is still empty, and onSurfaceCreated
     * replaces it with the intent extra's playlist.
     */
    private ArrayList<FileItem> mPlayList = new ArrayList<FileItem> ();
    /**
     * Copy of the guide list from the last programme selection, null until then; stream-mode
     * position, seeking and getTimeEnd walk it, and stream mode is only entered after it has been
     * set.
     */
    private ArrayList<FileItem> mArchiveList;
    /**
     * Index into mPlayList of the playing channel; mPrevious is the index before the last change
     * and is used by the LEFT key to swap back, with -1 meaning none.
     */
    private int mPosition = 0;
    private int mPrevious = -1;

    /**
     * Created during activity construction on the main thread, so every posted runnable runs on
     * the UI thread.
     */
    private Handler mHandler = new Handler ();

    /**
     * Scaling labels indexed 0 to 2 by the zoom mode shown in onClick_Event.
     */
    private String[] mScaling;

    /**
     * Posted by hideTopDelayed and removed by showTop, so a pending hide does not cut short an
     * overlay that was just shown again.
     */
    private Runnable mHideTop = new Runnable () {
        @Override
        public void run() {
            hideTop ();
        }
    };

    /**
     * Posted by both showMessage variants and hides the message view and the skip view together.
     */
    private Runnable mHideMessage = new Runnable () {
        @Override
        public void run() {
            hideMessage ();
        }
    };

    /**
     * Runs DIGIT_DELAY after the last typed digit and treats the buffer as a 1-based channel
     * number: "12" selects index 11 when the list holds at least 12 channels. The text is cleared
     * before checking, so a rejected number (0, too large, or four or more digits such as "1234")
     * simply disappears without changing the channel.
     */
    private Runnable mChannelSelection = new Runnable () {
        @Override
        public void run() {
            mNumberView.setVisibility (View.INVISIBLE);

            String channel = null;
            if (mNumberView.getText () != null)
                channel = mNumberView.getText ().toString ();
            mNumberView.setText (null);

            if ((channel != null) && (channel.length () < 4)) {
                // The buffer holds only digits typed through onKeyDown, and the length check keeps
                // it to three, so the parse fits in an int.
                int pos = Integer.valueOf (channel);
                if ((pos > 0) && (pos <= mPlayList.size ())) {
                    mPrevious = mPosition;
                    mPosition = pos - 1;
                    playVideo (mPlayList.get (mPosition), false, null);
                }
            }
        }
    };

    /**
     * Time of the last accepted channel or guide key, for the KEY_DELAY throttle.
     */
    private long mCurrentTimeMillis = 0;
    /**
     * mRecording and mDevice are handed to the VideoView when the loader reports a playable URL;
     * playVideo sets them and playAgo clears them.
     */
    private boolean mRecording = false;
    private String mDevice = null;
    /**
     * mTimeAgo is the absolute epoch second where the current catch-up request starts;
     * mTimePosition is the seconds played since then in stream mode; their sum is the programme
     * time on screen.
     */
    private int mArchive = 0;
    private int mTimeAgo = 0;
    private int mTimePosition = 0;

    /**
     * Binds the views and listeners, loads the show and hide animations and creates the wake lock.
     * Playback does not start here; it starts from onSurfaceCreated once the VideoView has a
     * surface. Only the hide animations get a listener, because their end is what sets the bars
     * INVISIBLE.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Makes the hardware volume keys adjust the music stream that the video plays on.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        Util.hideSystemUiBar (this);
        setContentView (R.layout.tvplayback);

        mVideoView = (VideoView) findViewById (R.id.tvplayback_videoview);
        mErrorView = (TextView) findViewById (R.id.tvplayback_error);
        mTopView = (RelativeLayout) findViewById (R.id.tvplayback_top);
        mBottomView = (RelativeLayout) findViewById (R.id.tvplayback_bottom);
        mTopNumberView = (TextView) findViewById (R.id.tvplayback_top_number);
        mIconView = (ImageView) findViewById (R.id.tvplayback_logo);
        mTitleView = (TextView) findViewById (R.id.tvplayback_title);
        mSummaryView = (TextView) findViewById (R.id.tvplayback_summary);
        mProgressView = (ProgressBar) findViewById (R.id.tvplayback_progress);
        mTimeView = (TextView) findViewById (R.id.tvplayback_time);
        mTotalView = (TextView) findViewById (R.id.tvplayback_total);
        mSeekView = (SeekBar) findViewById (R.id.tvplayback_seekbar);
        mPauseView = (ImageButton) findViewById (R.id.tvplayback_pause);
        mPreviousView = (ImageButton) findViewById (R.id.tvplayback_previous);
        mNextView = (ImageButton) findViewById (R.id.tvplayback_next);
        mScalingView = (ImageButton) findViewById (R.id.tvplayback_scaling);
        mAudioView = (ImageButton) findViewById (R.id.tvplayback_audio);
        mInfoView = (ImageButton) findViewById (R.id.tvplayback_info);
        mNumberView = (TextView) findViewById (R.id.tvplayback_number);
        mMessageView = (TextView) findViewById (R.id.tvplayback_message);
        mSkipView = (TextView) findViewById (R.id.tvplayback_skip);

        mPauseView.setOnClickListener (this);
        mPreviousView.setOnClickListener (this);
        mNextView.setOnClickListener (this);
        mScalingView.setOnClickListener (this);
        mAudioView.setOnClickListener (this);
        mInfoView.setOnClickListener (this);
        mSeekView.setOnSeekBarChangeListener (this);
        mVideoView.setOnCallback (this);

        mScaling = getResources ().getStringArray (R.array.scaling_entries);

        mAnimationTopShow = AnimationUtils.loadAnimation (this,
                R.anim.top_show);
        mAnimationTopHide = AnimationUtils.loadAnimation (this,
                R.anim.top_hide);
        mAnimationTopHide.setAnimationListener (this);

        mAnimationBottomShow = AnimationUtils.loadAnimation (this,
                R.anim.bottom_show);
        mAnimationBottomHide = AnimationUtils.loadAnimation (this,
                R.anim.bottom_hide);
        mAnimationBottomHide.setAnimationListener (this);

        // Paired with the unregister in onDestroy.
        Mediacenter.getInstance ().registerRefreshListener (this);

        // The dim wake lock keeps the screen on during playback; it is acquired in onResume and
        // released in onPause.
        PowerManager pm = (PowerManager) getSystemService (Context.POWER_SERVICE);
        if (pm != null)
            mWake = pm.newWakeLock (PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    }

    /**
     * Balances the acquire in onResume; that acquire has no timeout, so the lock is held until
     * this release.
     */
    @Override
    protected void onPause() {
        super.onPause ();
        if (mWake != null)
            mWake.release ();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onResume() {
        super.onResume ();
        if (mWake != null)
            mWake.acquire ();
    }

    /**
     * Resolves back presses in priority order: pop an open fragment, else hide a shown overlay,
     * else cancel digit entry, else leave archive or recording mode by replaying the channel live,
     * else finish and report the current channel's path as the result intent's action.
     */
    @Override
    public void onBackPressed() {
        if (isPopupBackStack ())
            super.onBackPressed ();
        else if (!hideTop ())
            if (mNumberView.getVisibility () == View.VISIBLE) {
                mHandler.removeCallbacks (mChannelSelection);
                mNumberView.setVisibility (View.INVISIBLE);
                mNumberView.setText (null);
            } else if (mRecording || (mArchive != NO_ARCHIVE)) {
                // playVideo resets mArchive to NO_ARCHIVE and turns recording off, so this press
                // returns to plain live playback.
                playVideo (mPlayList.get (mPosition), false, null);
            } else {
                if (mFileLoader != null)
                    mFileLoader.cancel ();
                // The playlist can still be empty if loading failed, so the index is checked
                // before it is used.
                if ((mPosition >= 0) && (mPosition < mPlayList.size ())) {
                    Log.i (TAG, "setResult() " +
                            mPlayList.get (mPosition).getPath ());
                    setResult (RESULT_OK, new Intent ().setAction (
                            mPlayList.get (mPosition).getPath ()));
                    finish ();
                } else
                    super.onBackPressed ();
            }
    }

    @Override
    protected void onDestroy() {
        Mediacenter.getInstance ().unregisterRefreshListener (this);
        mVideoView.release ();
        super.onDestroy ();
    }

    /**
     * Called through the Mediacenter refresh registration; reloads the title and summary of the
     * current channel only while the top overlay is visible, and only for items with metadata.
     */
    @Override
    public void onRefresh() {
        if ((mTopView.getVisibility () == View.VISIBLE) &&
                (mPosition >= 0) && (mPosition < mPlayList.size ())) {
            FileItem item = mPlayList.get (mPosition);
            if (item.getMeta () != null)
                new SummaryLoader (item, mPosition, mTitleView,
                        mSummaryView, null)
                        .setOnEventListener (mOnEventListener).execute ();
        }
    }

    /**
     * Shows text in the centre message view and restarts its hide timer, so a second message
     * within 3 s stays for a full 3 s.
     */
    private void showMessage(final String message) {
        mHandler.removeCallbacks (mHideMessage);
        mMessageView.setText (message);
        mMessageView.setVisibility (View.VISIBLE);
        mHandler.postDelayed (mHideMessage, MESSAGE_DELAY);
    }

    private void showMessage(int message, int left, int right) {
        showMessage (getString (message), left, right);
    }

    /**
     * Shows a seek notice in the skip view; left and right are drawable resource ids, with 0
     * meaning no drawable on that side, which is how forward and rewind arrows are placed.
     */
    private void showMessage(String message, int left, int right) {
        mHandler.removeCallbacks (mHideMessage);
        mSkipView.setText (message);
        mSkipView.setCompoundDrawablesWithIntrinsicBounds (left, 0, right, 0);
        mSkipView.setVisibility (View.VISIBLE);
        mHandler.postDelayed (mHideMessage, MESSAGE_DELAY);
    }

    private void hideMessage() {
        mHandler.removeCallbacks (mHideMessage);
        mMessageView.setVisibility (View.INVISIBLE);
        mSkipView.setVisibility (View.INVISIBLE);
    }

    /**
     * The error text stays visible until showTop calls hideError; the overlay and the progress
     * spinner are still taken down.
     */
    private void showError(final int errorId) {
        hideTopDelayed (TOP_DELAY);
        mErrorView.setText (errorId);
        mErrorView.setVisibility (View.VISIBLE);
    }

    private void hideError() {
        mErrorView.setVisibility (View.INVISIBLE);
    }

    /**
     * Cancels any pending hide and running animation first so a hide cannot fire after the overlay
     * is shown again. A bar is animated in only when it was INVISIBLE. The bottom bar appears only
     * in archive modes and takes focus on the pause button, so the D-pad then moves over its
     * buttons. The spinner shows until the VideoView reports prepared.
     */
    private void showTop() {
        mHandler.removeCallbacks (mHideTop);
        mTopView.clearAnimation ();
        mBottomView.clearAnimation ();
        hideError ();

        if (mTopView.getVisibility () == View.INVISIBLE) {
            mTopView.setVisibility (View.VISIBLE);
            mTopView.startAnimation (mAnimationTopShow);
        }

        if (mArchive != NO_ARCHIVE) {
            if (mBottomView.getVisibility () == View.INVISIBLE) {
                mBottomView.setVisibility (View.VISIBLE);
                mPauseView.setFocusable (true);
                mPauseView.requestFocus ();
                mBottomView.startAnimation (mAnimationBottomShow);
            }
        }

        if (!mVideoView.isPrepared ())
            mProgressView.setVisibility (View.VISIBLE);
    }

    /**
     * Starts the hide animations and returns whether any bar was visible; the bars become
     * INVISIBLE only in onAnimationEnd. onBackPressed uses the result to consume the press.
     */
    private boolean hideTop() {
        mProgressView.setVisibility (View.INVISIBLE);

        boolean hidding = false;
        if (mTopView.getVisibility () == View.VISIBLE) {
            mTopView.startAnimation (mAnimationTopHide);
            hidding = true;
        }

        if (mBottomView.getVisibility () == View.VISIBLE) {
            mBottomView.startAnimation (mAnimationBottomHide);
            hidding = true;
        }

        return hidding;
    }

    /**
     * Adds a hide without removing an earlier pending one, so callers that want the delay counted
     * from now call removeCallbacks first.
     */
    private void hideTopDelayed(int delay) {
        mProgressView.setVisibility (View.INVISIBLE);
        mHandler.postDelayed (mHideTop, delay);
    }

    /**
     * Adding to the back stack is what makes isPopupBackStack true, so keys and taps are withheld
     * from the player until the fragment is popped.
     */
    private void pushBackStack(int container, Fragment fragment) {
        getFragmentManager ()
                .beginTransaction ()
                .setCustomAnimations (
                        R.animator.fragment_show, R.animator.fragment_hide,
                        R.animator.fragment_show, R.animator.fragment_hide)
                .replace (container, fragment)
                .addToBackStack (null)
                .commit ();
    }

    /**
     * True while any fragment is on the back stack.
     */
    private boolean isPopupBackStack() {
        return (getFragmentManager ().getBackStackEntryCount () > 0);
    }

    private void popBackStack() {
        if (getFragmentManager ().getBackStackEntryCount () > 0)
            getFragmentManager ().popBackStack ();
    }

    /**
     * Builds a fresh channel list each time but carries the previous fragment's group over, so the
     * list reopens on the same group. The audio button is shown only when more than one track
     * exists.
     */
    private void showChannels() {
        String group = null;
        if (mChannelsFragment != null)
            group = mChannelsFragment.getGroup ();

        mChannelsFragment = new ChannelsFragment ();
        mChannelsFragment.setPlayList (mPlayList);
        mChannelsFragment.setGroup (group);
        mChannelsFragment.setSelection (mPosition);
        mChannelsFragment.setScallingId (mVideoView.getNextScallingId ());
        mChannelsFragment.setAudioVisibility (
                mVideoView.getAudioTracks ().size () > 1 ?
                        View.VISIBLE : View.GONE);

        getFragmentManager ()
                .beginTransaction ()
                .setCustomAnimations (
                        R.animator.fragment_show, R.animator.fragment_hide,
                        R.animator.fragment_show, R.animator.fragment_hide)
                .replace (R.id.tvplayback_fragment_channels, mChannelsFragment)
                .addToBackStack (null)
                .commit ();
    }

    /**
     * Channel picked from the list; the position is stored directly as mPosition, so it must index
     * mPlayList, which is the list given to the fragment.
     */
    @Override
    public void onItemClick(FileItem item, int position) {
        mPrevious = mPosition;
        mPosition = position;
        playVideo (item, false, null);
    }

    /**
     * Closes the channel list and opens the add-schedule form prefilled with the channel's title
     * and path; returning true consumes the long click.
     */
    @Override
    public boolean onItemLongClick(FileItem item) {
        popBackStack ();
        pushBackStack (R.id.tvplayback_fragment_schedule,
                new AddScheduleFragment ()
                        .setCaption ()
                        .setSource (item.getTitle (), item.getPath ())
                        .setTitle (R.string.add_schedule)
                        .setIcon (R.drawable.ic_action_add_alarm));
        return true;
    }

    /**
     * Needs a non-empty playlist, since it reads the current channel.
     */
    private void showGuide() {
        pushBackStack (R.id.tvplayback_fragment_guide,
                new GuideFragment ().setFileItem (mPlayList.get (mPosition)));
    }

    /**
     * Returns the decoded size as "WIDTHxHEIGHT", for example "1920x1080", or null while the size
     * is unknown.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String getVideoAspect() {
        return mVideoView.isVideoSizeKnown () ?
                (String.format ("%dx%d", mVideoView.getVideoWidth (),
                        mVideoView.getVideoHeight ())) : null;
    }

    /**
     * Guide programme picked. An item with its own path plays as a file. Otherwise a catch-up URL
     * is built from the channel's catch-up source and the programme's start and end seconds.
     * mArchiveList and the time fields are updated even when the programme is then rejected.
     */
    @Override
    public void onItemClick(ArrayList<FileItem> list, int position) {
        mArchiveList = new ArrayList<FileItem> (list);
        FileItem item = list.get (position);

        mTimeAgo = item.getTimeStart ();
        mTimePosition = 0;

        FileItem file = mPlayList.get (mPosition);

        if (!TextUtils.isEmpty (item.getPath ())) {
            popBackStack ();
            playAgo (item.getTitle (), item.getPath (), ARCHIVE_AS_FILE, false);
        } else {

            Log.d (TAG, "catchup-source = " + file.getCatchupSource () +
                    ", catchup-days = " + file.getCatchupDays ());

            // Returns the catch-up URL for the programme interval, or an empty or null value when
            // none can be built, which is checked below.
            String path = LibIMC.replace (file.getPath (), file.getCatchupSource (),
                    item.getTimeStart (), item.getTimeEnd ());
            int now = (int) (System.currentTimeMillis () / 1000);

            // The programme must have started and lie inside the catch-up window: with 3 catch-up
            // days the window is 259200 s, so a start 172800 s ago qualifies and one 4 days ago
            // does nothing and leaves the guide open.
            if ((now > item.getTimeStart ()) && ((now - item.getTimeStart ()) < file.getCatchupDays () * 60 * 60 * 24)) {
                if (!TextUtils.isEmpty (path)) {
                    popBackStack ();
                    playAgo (item.getTitle (), path, ARCHIVE_AS_STREAM, false);
                }
            }
        }
    }

    /**
     * Long click on a programme opens the add-schedule form for the current channel with the
     * programme's period filled in.
     */
    @Override
    public boolean onItemLongClick(ArrayList<FileItem> list, int position) {
        popBackStack ();

        FileItem item = list.get (position);
        String title = item.getTitle ();

        // Strips a leading "HH:MM - HH:MM " range from the title, so "20:00 - 21:00 News" becomes
        // "News".
        title = title.replaceAll ("\\d+:\\d+ - \\d+:\\d+ ", "");

        // Guide times are epoch seconds; multiplying by 1000L converts them to milliseconds in
        // long arithmetic, so the product cannot overflow int.
        DateFormat f = new SimpleDateFormat ("yyyy-MM-dd HH:mm",
                Locale.getDefault ());
        pushBackStack (R.id.tvplayback_fragment_schedule,
                new AddScheduleFragment ()
                        .setCaption ()
                        .setSource (title, mPlayList.get (mPosition).getPath ())
                        .setPeriod (
                                f.format (new Date (item.getTimeStart () * 1000L)),
                                f.format (new Date (item.getTimeEnd () * 1000L)))
                        .setTitle (R.string.add_schedule)
                        .setIcon (R.drawable.ic_action_add_alarm));
        return true;
    }

    /**
     * Starts live playback: resets archive mode, fills the overlay header with the 1-based channel
     * number and title, stops the player and cancels the old loader. Then it starts an
     * asynchronous resolve whose onPrepared result plays with the recording flag and device stored
     * here.
     */
    private void playVideo(String title, String path,
                           boolean recording, String device) {
        Log.i (TAG, "Execute " + path);
        mArchive = NO_ARCHIVE;
        mTopNumberView.setText (String.valueOf (mPosition + 1));
        mIconView.setImageResource (R.drawable.im_iptv);
        mTitleView.setText (title);
        mSummaryView.setText (null);
        showTop ();

        mVideoView.stop ();
        if (mFileLoader != null)
            mFileLoader.cancel ();

        mRecording = recording;
        mDevice = device;

        mFileLoader = new FileLoader (this);
        mFileLoader.setOnPrepareListener (this);
        mFileLoader.setSilenceMode ();
        mFileLoader.execute (path, title);
    }

    /**
     * Starts archive playback of a resolved URL. updateInfo is false for a new programme
     * selection, which resets the time bar and hides the previous and next buttons. It is true for
     * re-requests from skipping, seeking or resuming, which keep the current display. Recording is
     * always off in archive mode.
     */
    @SuppressLint("SetTextI18n")
    private void playAgo(String title, String path, int mode, boolean updateInfo) {
        Log.i (TAG, "playAgo " + path);
        mArchive = mode;

        if (!updateInfo) {
            mTimeView.setText ("00:00:00");
            mTotalView.setText ("00:00:00");
            mSeekView.setMax (0);
            mSeekView.setProgress (0);
            mPreviousView.setVisibility (View.GONE);
            mNextView.setVisibility (View.GONE);
            mSummaryView.setText (title);
            showTop ();
        }

        mVideoView.stop ();
        if (mFileLoader != null)
            mFileLoader.cancel ();

        mRecording = false;
        mDevice = null;

        mFileLoader = new FileLoader (this);
        mFileLoader.setOnPrepareListener (this);
        mFileLoader.setSilenceMode ();
        mFileLoader.execute (path, title);
    }

    /**
     * Live playback of a playlist item plus its logo and summary; the summary loader gets
     * mPosition so onRedraw can ignore results that arrive after a channel change.
     */
    private void playVideo(FileItem item, boolean recording, String device) {
        playVideo (item.getTitle (), item.getPath (), recording, device);
        if (item.getIcon () != null)
            new ImageLoader (item.getIcon (), mIconView).execute ();
        if (item.getMeta () != null)
            new SummaryLoader (item, mPosition, mTitleView,
                    mSummaryView, null)
                    .setOnEventListener (mOnEventListener).execute ();
    }

    /**
     * Lists recording devices with their free space, defaulting to the first. checkedItem is a
     * one-element array so the anonymous listeners can update the choice. Starting records the
     * current channel with the device label, or with null when that device has no path. An empty
     * or null list falls through to the storage error dialog.
     */
    private void showDeviceDialog() {
        final ArrayList<Device> devices = LibIMC.getDevices ();

        if (devices != null) {
            final int len = devices.size ();

            if (len > 0) {
                final String available = getString (R.string.available);
                final String[] items = new String[len];
                for (int i = 0; i < len; i += 1) {
                    Device device = devices.get (i);
                    items[i] = device.label +
                            ((device.free != null) ? " (" + available + " " + device.free + ")" : "");
                }

                final int[] checkedItem = {0};

                new AlertDialogBuilder (this)
                        .setTitle (R.string.device)
                        .setIcon (R.drawable.ic_action_storage)
                        .setSingleChoiceItems (items, checkedItem[0],
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkedItem[0] = which;
                                    }
                                }
                        )
                        .setPositiveButton (R.string.record_begin,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String device = devices.get (checkedItem[0]).path == null ?
                                                null : devices.get (checkedItem[0]).label;
                                        playVideo (mPlayList.get (mPosition), true, device);
                                    }
                                }
                        )
                        .setNegativeButton (R.string.cancel,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel ();
                                    }
                                }
                        )
                        .show ();
                return;
            }
        }

        new AlertDialogBuilder (this)
                .setTitle (R.string.error)
                .setIcon (R.drawable.ic_action_error)
                .setError (R.string.storage_not_found)
                .show ();
    }

    /**
     * In catch-up stream mode, delta is in seconds and the stream is re-requested from the new
     * absolute time. For example, start 1000000 plus position 30 plus delta 180 gives 1000210. If
     * no URL results, mTimeAgo is left unchanged. In file mode, the player seeks by delta seconds
     * instead.
     */
    private void skipTo(int delta) {
        if (mArchive == ARCHIVE_AS_STREAM) {
            // Sum of the stream start, the seconds played and the delta gives the new absolute
            // start second.
            int time = mTimeAgo + mTimePosition + delta;
            FileItem file = mPlayList.get (mPosition);
            String path = LibIMC.replace (file.getPath (), file.getCatchupSource (), time, getTimeEnd (time));

            if (path != null) {
                mTimeAgo = time;
                playAgo (file.getTitle (), path, ARCHIVE_AS_STREAM, true);
            }
        } else
            mVideoView.seekTo (mVideoView.getCurrentPosition () + delta * 1000);
    }

    /**
     * The end of the guide programme that holds the absolute second time, for a catch-up request
     * from that second; the channel's end when no programme holds it.
     */
    private int getTimeEnd(int time) {
        // Only reached in stream mode, where mArchiveList has already been set by a programme
        // selection.
        for (FileItem item : mArchiveList)
            if ((time >= item.getTimeStart ()) && (time < item.getTimeEnd ()))
                return item.getTimeEnd ();
        return mPlayList.get (mPosition).getTimeEnd ();
    }

    /**
     * Keys act on the player only when no fragment is open and the bottom bar is hidden. Live mode
     * uses digits, channel up and down, previous-channel swap, record toggle, guide, zoom and
     * opening the channel list. Archive mode uses up and down for 180 s jumps and left and right
     * for 60 s jumps. Otherwise keys get default handling.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i (TAG, "onKeyDown() keyCode = " + String.valueOf (keyCode));
        boolean result = true;
        // The bottom bar is only ever shown in archive mode.
        boolean isBottomVisible = mBottomView.getVisibility () == View.VISIBLE;

        if (!isPopupBackStack () && !isBottomVisible)
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9: {
                    mHandler.removeCallbacks (mChannelSelection);
                    // Each digit is appended and restarts the selection timer, so typing 1 then 2
                    // within 3 s buffers "12".
                    mNumberView.setText (
                            (mNumberView.getText () != null ? mNumberView.getText () : "")
                                    + String.valueOf (keyCode - KeyEvent.KEYCODE_0));
                    mNumberView.setVisibility (View.VISIBLE);
                    mHandler.postDelayed (mChannelSelection, DIGIT_DELAY);
                }
                break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    // In archive mode with the bar hidden, the select keys show both bars for 5 s
                    // instead of opening the channel list.
                    if (mArchive != NO_ARCHIVE) {
                        showTop ();
                        hideTopDelayed (TOP_DELAY_LONG);
                    } else
                        showChannels ();
                }
                break;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP: {
                    if (mArchive != NO_ARCHIVE) {
                        showMessage (R.string.video_long_jump, 0,
                                R.drawable.ic_action_fast_forward);
                        skipTo (180);
                    } else if (mPlayList.size () > 0) {
                        long millis = System.currentTimeMillis ();
                        if ((millis - mCurrentTimeMillis) > KEY_DELAY) {
                            mPrevious = mPosition;
                            String group = null;

                            if (mChannelsFragment != null)
                                group = mChannelsFragment.getGroup ();
                            // With a group chosen in the channel list, the loop walks forward,
                            // wrapping to index 0, to the next channel whose album equals that
                            // group.
                            if (group != null) {
                                for (int i = mPosition + 1; i != mPosition; i += 1) {
                                    if (i >= mPlayList.size ())
                                        i = 0;
                                    if (group.equals (mPlayList.get (i).getAlbum ())) {
                                        mPosition = i;
                                        break;
                                    }
                                }
                            } else {
                                // Without a group, the change wraps: from index 9 of 10 channels
                                // it goes to index 0.
                                if ((mPosition + 1) < mPlayList.size ())
                                    mPosition += 1;
                                else
                                    mPosition = 0;
                            }
                            playVideo (mPlayList.get (mPosition), false, null);
                            mCurrentTimeMillis = millis;
                        }
                    }
                }
                break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                    if (mArchive != NO_ARCHIVE) {
                        showMessage (R.string.video_long_jump,
                                R.drawable.ic_action_fast_rewind, 0);
                        skipTo (-180);
                    } else if (mPlayList.size () > 0) {
                        long millis = System.currentTimeMillis ();
                        if ((millis - mCurrentTimeMillis) > KEY_DELAY) {
                            mPrevious = mPosition;
                            String group = null;

                            if (mChannelsFragment != null)
                                group = mChannelsFragment.getGroup ();
                            // Same group walk as channel up but backwards, wrapping from index 0
                            // to the last index.
                            if (group != null) {
                                for (int i = mPosition - 1; i != mPosition; i -= 1) {
                                    if (i < 0)
                                        i = mPlayList.size () - 1;
                                    if (group.equals (mPlayList.get (i).getAlbum ())) {
                                        mPosition = i;
                                        break;
                                    }
                                }
                            } else {
                                // From index 0 it wraps to the last channel.
                                if ((mPosition - 1) >= 0)
                                    mPosition -= 1;
                                else
                                    mPosition = mPlayList.size () - 1;
                            }
                            playVideo (mPlayList.get (mPosition), false, null);
                            mCurrentTimeMillis = millis;
                        }
                    }
                }
                break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_RECORD: {
                    if (mArchive != NO_ARCHIVE) {
                        showMessage (R.string.video_short_jump, 0,
                                R.drawable.ic_action_fast_forward);
                        skipTo (60);
                    } else if (mRecording)
                        playVideo (mPlayList.get (mPosition), false, null);
                    else
                        showDeviceDialog ();
                }
                break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    if (mArchive != NO_ARCHIVE) {
                        showMessage (R.string.video_short_jump,
                                R.drawable.ic_action_fast_rewind, 0);
                        skipTo (-60);
                    } else if (mPrevious >= 0 && mPrevious != mPosition) {
                        long millis = System.currentTimeMillis ();
                        if ((millis - mCurrentTimeMillis) > KEY_DELAY) {
                            int swap = mPosition;
                            mPosition = mPrevious;
                            mPrevious = swap;
                            playVideo (mPlayList.get (mPosition), false, null);
                            mCurrentTimeMillis = millis;
                        }
                    }
                }
                break;

                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_MOVE_HOME: {
                    long millis = System.currentTimeMillis ();
                    if ((millis - mCurrentTimeMillis) > KEY_DELAY) {
                        showGuide ();
                        mCurrentTimeMillis = millis;
                    }
                }
                break;

                case KeyEvent.KEYCODE_ZOOM_IN:
                    mVideoView.setZoom (VideoView.ZOOM_STRETCH);
                    break;

                case KeyEvent.KEYCODE_ZOOM_OUT:
                    mVideoView.setZoom (VideoView.ZOOM_FIT);
                    break;

                default:
                    result = super.onKeyDown (keyCode, event);
            }
        else {
            // With the bottom bar visible, any key restarts its 5 s hide timer and is then handled
            // by default focus navigation.
            if (isBottomVisible) {
                mHandler.removeCallbacks (mHideTop);
                hideTopDelayed (TOP_DELAY_LONG);
            }

            result = super.onKeyDown (keyCode, event);
        }

        return result;
    }

    /**
     * Handles the buttons of the channel list, identified by fragment_channels_* ids. Most actions
     * close the list before opening their dialog or fragment.
     */
    public void onClick_Event(View view) {
        Log.i (TAG, "onClick_Event " + view.getId ());
        switch (view.getId ()) {
            case R.id.fragment_channels_scaling:
                // nextZoom results ZOOM_FIT and ZOOM_CROP map to the matching scaling labels, and
                // any other result to the first. The scaling_entries array must hold at least three
                // items.
                switch (mVideoView.nextZoom ()) {
                    case VideoView.ZOOM_FIT:
                        showMessage (mScaling[1]);
                        break;

                    case VideoView.ZOOM_CROP:
                        showMessage (mScaling[2]);
                        break;

                    default:
                        showMessage (mScaling[0]);
                }
                // Refreshes the list's scaling icon to match the new zoom.
                if (mChannelsFragment != null)
                    mChannelsFragment.setScallingId (mVideoView.getNextScallingId ());
                break;

            case R.id.fragment_channels_audio:
                popBackStack ();
                // Lists the track titles with the current track checked; choosing one switches at
                // once.
                final ArrayList<VideoView.Track> tracks = mVideoView.getAudioTracks ();
                final String[] items = new String[tracks.size ()];
                for (int i = 0; i < tracks.size (); i += 1)
                    items[i] = tracks.get (i).getTitle ();
                new AlertDialogBuilder (this)
                        .setTitle (R.string.audio_track)
                        .setIcon (R.drawable.ic_action_audio)
                        .setSingleChoiceItems (items, mVideoView.getAudioTrack (),
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mVideoView.switchAudioTrack (which);
                                    }
                                }
                        )
                        .show ();
                break;

            // Left and right move the list between channel groups; the chosen group later limits
            // up and down channel changes.
            case R.id.fragment_channels_left:
                if (mChannelsFragment != null)
                    mChannelsFragment.setPreviousGroup ();
                break;

            case R.id.fragment_channels_right:
                if (mChannelsFragment != null)
                    mChannelsFragment.setNextGroup ();
                break;

            case R.id.fragment_channels_scheduler:
                popBackStack ();
                pushBackStack (R.id.tvplayback_fragment_schedule,
                        new ScheduleFragment ()
                                .setCaption ()
                                .setTitle (R.string.scheduler)
                                .setIcon (R.drawable.ic_action_schedule));
                break;

            case R.id.fragment_channels_record:
                popBackStack ();
                showDeviceDialog ();
                break;

            case R.id.fragment_channels_guide:
                popBackStack ();
                showGuide ();
                break;
        }
    }

    /**
     * Result of a FileLoader run. For INFO_COMPLETE the result carries items, and they are taken as
     * the playlist only when none is loaded yet. For INFO_STREAM, INFO_VIDEO and INFO_AUDIO the
     * resolved URL is handed to the player with the current recording settings. For INFO_ERROR the
     * error resource is shown.
     */
    @Override
    public void onPrepared(File result, int code, int error) {
        switch (code) {
            // A first playlist starts playing at index 0 with no previous channel.
            case FileLoader.INFO_COMPLETE:
                ArrayList<FileItem> list = result.getItems ();

                if ((list != null) && (list.size () > 0)) {
                    if (mPlayList.size () == 0) {
                        mPlayList.addAll (list);
                        mPosition = 0;
                        mPrevious = -1;
                        playVideo (mPlayList.get (mPosition), false, null);
                    } else
                        showError (R.string.error_loading);
                } else if (mPlayList.size () == 0)
                    showError (R.string.app_iptv_failed);
                else
                    showError (R.string.error_loading);
                break;

            case FileLoader.INFO_STREAM:
            case FileLoader.INFO_VIDEO:
            case FileLoader.INFO_AUDIO:
                // Uses the recording flag and device stored by the last playVideo or playAgo call.
                mVideoView.playVideo (result.getTitle (), result.getURL (),
                        mRecording, mDevice);
                break;

            case FileLoader.INFO_ERROR:
                showError (error);
                break;
        }
    }

    /**
     * Entry point of playback once the video surface exists, tried in order: a playlist file
     * passed as an intent extra, which plays its selected item directly; the data URL of an
     * ACTION_VIEW intent; the stored "URL" preference. The loader results come back through
     * onPrepared. With no source an error is shown.
     */
    @Override
    public void onSurfaceCreated() {
        Intent intent = getIntent ();
        File extra = FileUtils.getExtraFile (intent);

        if (extra != null) {
            // Only streams and videos remain in the playlist. The selected position is read
            // after filtering.
            extra.reducePlayList (new File.OnItemAcceptedCallback () {
                @Override
                public boolean onItemAccepted(FileItem item) {
                    boolean accepted;

                    switch (item.getType ()) {
                        case FileItem.TYPE_STREAM:
                        case FileItem.TYPE_VIDEO:
                            accepted = true;
                            break;

                        default:
                            accepted = false;
                    }

                    return accepted;
                }
            });

            mPlayList = extra.getPlayList ();
            mPosition = extra.getSelectedItemPosition ();

            mTopNumberView.setText (String.valueOf (mPosition + 1));
            mIconView.setImageResource (R.drawable.im_iptv);
            mTitleView.setText (extra.getTitle ());
            mSummaryView.setText (null);
            showTop ();

            // The selected position must still be valid in the filtered playlist.
            FileItem item = mPlayList.get (mPosition);

            if (item.getIcon () != null)
                new ImageLoader (item.getIcon (), mIconView).execute ();
            if (item.getMeta () != null)
                new SummaryLoader (item, mPosition, mTitleView, mSummaryView, null)
                        .execute ();

            // The extra itself is passed as a stream result, so its title and URL go straight to
            // the VideoView without a loader.
            onPrepared (extra, FileLoader.INFO_STREAM, 0);
        } else {
            if (Intent.ACTION_VIEW.equals (intent.getAction ())) {
                mFileLoader = new FileLoader (this);
                mFileLoader.setOnPrepareListener (this);
                mFileLoader.setSilenceMode ();
                mFileLoader.execute (new File ().setURL (intent.getDataString ()));
            } else {
                String url = mShared.getString ("URL", null);
                if (url != null) {
                    mFileLoader = new FileLoader (this);
                    mFileLoader.setOnPrepareListener (this);
                    mFileLoader.setSilenceMode ();
                    mFileLoader.execute (new File (url));
                } else
                    showError (R.string.app_iptv_failed);
            }
        }
    }

    /**
     * VideoView callback when playback is ready; in archive mode it resets the time bar to the
     * start of the new request before scheduling the overlay hide.
     */
    @Override
    public void onPrepared(String title, String path) {
        if (mArchive != NO_ARCHIVE)
            onVideoPositionChanged (0, 0);
        hideTopDelayed (TOP_DELAY);
    }

    /**
     * Keeps the scaling icon in step with the zoom: on the archive bar in archive modes, otherwise
     * on the channel list if one exists, where the audio button is shown only for more than one
     * track.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (mArchive != NO_ARCHIVE)
            mScalingView.setImageResource (mVideoView.getNextScallingId ());
        else if (mChannelsFragment != null) {
            mChannelsFragment.setScallingId (mVideoView.getNextScallingId ());
            mChannelsFragment.setAudioVisibility (
                    mVideoView.getAudioTracks ().size () > 1 ?
                            View.VISIBLE : View.GONE);
        }
    }

    /**
     * A failure after the stream was prepared restarts the current channel live, which also leaves
     * archive mode. A failure before preparing shows a connection or loading error.
     */
    @Override
    public void onError(int type, int code, int info) {
        if (mVideoView.isPrepared ())
            playVideo (mPlayList.get (mPosition), false, null);
        else {
            switch (type) {
                case VideoView.ERROR_CONNECTION:
                    showError (R.string.error_connection);
                    break;

                default:
                    showError (R.string.error_loading);
            }
        }
    }

    /**
     * Updates the time bar. In file mode the player's milliseconds are shown as they are. In
     * stream mode the position is turned into an absolute second and shown relative to the guide
     * programme that holds it: start 1000000, end 1003600, mTimeAgo 1000000 and 90000 ms played
     * give mTimePosition 90, time 90000 ms and total 3600000 ms.
     */
    @Override
    public void onVideoPositionChanged(int now, int total) {
        switch (mArchive) {
            case ARCHIVE_AS_FILE:
                mTimeView.setText (Util.getDurationLong (now));
                mTotalView.setText (Util.getDurationLong (total));
                mSeekView.setProgress (now);
                mSeekView.setMax (total);
                break;

            case ARCHIVE_AS_STREAM:
                mTimePosition = (now /= 1000);
                now += mTimeAgo;

                for (FileItem item : mArchiveList) {
                    if (now < item.getTimeStart () || now >= item.getTimeEnd ())
                        continue;

                    int time = (now - item.getTimeStart ()) * 1000;
                    total = (item.getTimeEnd () - item.getTimeStart ()) * 1000;

                    mTimeView.setText (Util.getDurationLong (time));
                    mTotalView.setText (Util.getDurationLong (total));
                    mSeekView.setProgress (time);
                    mSeekView.setMax (total);
                }
                break;
        }
    }

    /**
     * When playback ends, the current channel restarts live, including after an archive file ends.
     */
    @Override
    public void onComplete(int now, int total) {
        playVideo (mPlayList.get (mPosition), false, null);
    }

    /**
     * Handles the six player buttons. With the bottom bar visible, each acts and restarts the hide
     * timer. With it hidden, a tap shows the bars in archive mode and opens the channel list in
     * live mode. Nothing happens while a fragment is open.
     */
    @Override
    public void onClick(View view) {
        if (!isPopupBackStack ()) {
            if (mBottomView.getVisibility () == View.VISIBLE) {
                switch (view.getId ()) {
                    case R.id.tvplayback_pause:
                        if (mVideoView.isPrepared ()) {
                            mHandler.removeCallbacks (mHideTop);

                            if (mVideoView.isPlaying ()) {
                                mVideoView.pause ();
                                mPauseView.setImageResource (R.drawable.ic_action_play);
                            } else {
                                // In stream mode, play after pause requests a fresh catch-up URL
                                // from the absolute second reached when paused, instead of
                                // resuming the player.
                                if (mArchive == ARCHIVE_AS_STREAM) {
                                    int time = mTimeAgo + mTimePosition;
                                    FileItem file = mPlayList.get (mPosition);
                                    String path = LibIMC.replace (file.getPath (),
                                            file.getCatchupSource (), time, getTimeEnd (time));
                                    if (path != null) {
                                        mTimeAgo = time;
                                        playAgo (file.getTitle (), path, ARCHIVE_AS_STREAM, true);
                                    }
                                } else
                                    mVideoView.play ();

                                mPauseView.setImageResource (R.drawable.ic_action_pause);
                                hideTopDelayed (TOP_DELAY);
                            }
                        }
                        break;

                    // Previous and next only restart the overlay timer.
                    case R.id.tvplayback_next:
                        mHandler.removeCallbacks (mHideTop);
                        hideTopDelayed (TOP_DELAY);
                        break;

                    case R.id.tvplayback_previous:
                        mHandler.removeCallbacks (mHideTop);
                        hideTopDelayed (TOP_DELAY);
                        break;

                    case R.id.tvplayback_scaling:
                        mHandler.removeCallbacks (mHideTop);
                        mVideoView.nextZoom ();
                        // Called directly so the bar's scaling icon follows the new zoom.
                        onVideoSizeChanged (mVideoView.getVideoWidth (), mVideoView.getVideoHeight ());
                        hideTopDelayed (TOP_DELAY);
                        break;

                    case R.id.tvplayback_audio:
                        final ArrayList<VideoView.Track> tracks = mVideoView.getAudioTracks ();
                        if (tracks.size () > 0) {
                            final String[] items = new String[tracks.size ()];
                            for (int i = 0; i < tracks.size (); i += 1)
                                items[i] = tracks.get (i).getTitle ();
                            new AlertDialogBuilder (this)
                                    .setTitle (R.string.audio_track)
                                    .setIcon (R.drawable.ic_action_audio)
                                    .setSingleChoiceItems (items, mVideoView.getAudioTrack (),
                                            new DialogInterface.OnClickListener () {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mVideoView.switchAudioTrack (which);
                                                }
                                            }
                                    )
                                    .show ();
                        }
                        break;

                    // Opens the guide at the absolute time being watched; in file mode
                    // mTimePosition stays 0, so this is the selected programme's start.
                    case R.id.tvplayback_info:
                        hideTop ();
                        pushBackStack (R.id.tvplayback_fragment_guide,
                                new GuideFragment ()
                                        .setFileItem (mPlayList.get (mPosition))
                                        .setNow (mTimeAgo + mTimePosition));
                        break;
                }
            } else if (mArchive != NO_ARCHIVE) {
                showTop ();
                hideTopDelayed (TOP_DELAY_LONG);
            } else
                showChannels ();
        }
    }

    /**
     * Handles user drags in archive mode only. In stream mode the new start is the start of the
     * programme holding the current time plus progress in seconds: start 1000000 and progress
     * 600000 ms request from 1000600. Each progress change issues a new request. In file mode the
     * progress is a millisecond seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((mArchive != NO_ARCHIVE) && fromUser) {
            mHandler.removeCallbacks (mHideTop);

            if (mArchive == ARCHIVE_AS_STREAM) {
                int now = mTimeAgo + mTimePosition;
                FileItem file = mPlayList.get (mPosition);

                for (FileItem item : mArchiveList) {
                    if (now < item.getTimeStart () || now >= item.getTimeEnd ())
                        continue;

                    int timeAgo = item.getTimeStart () + (progress / 1000);
                    String path = LibIMC.replace (file.getPath (),
                            file.getCatchupSource (), timeAgo, item.getTimeEnd ());
                    if (path != null) {
                        mTimeAgo = timeAgo;
                        playAgo (item.getTitle (), path, ARCHIVE_AS_STREAM, true);
                    }
                }
            } else {
                mHandler.removeCallbacks (mHideTop);
                hideTopDelayed (TOP_DELAY_LONG);
                mVideoView.seekTo (progress);
            }

            hideTopDelayed (TOP_DELAY_LONG);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * A bar turns INVISIBLE only when its hide animation ends; until then it counts as visible to
     * showTop, hideTop and the key and click handlers.
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        runOnUiThread (new Runnable () {
            @Override
            public void run() {
                if (mAnimationTopHide.equals (animation))
                    mTopView.setVisibility (View.INVISIBLE);
                else if (mAnimationBottomHide.equals (animation))
                    mBottomView.setVisibility (View.INVISIBLE);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Reloads the logo after a summary redraw, but only if the redraw is for the channel still
     * playing, so a late result after a channel change leaves the current logo alone.
     */
    private SummaryLoader.OnEventListener mOnEventListener =
            new SummaryLoader.OnEventListener () {
                @Override
                public void onRedraw(int position) {
                    if (position == mPosition) {
                        FileItem item = mPlayList.get (mPosition);
                        if (item.getIcon () != null)
                            new ImageLoader (item.getIcon (), mIconView).execute ();
                    }
                }
            };
}
