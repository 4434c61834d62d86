/*
 * Plays videos and streams from a play list handed over in the launching intent, or a single URL
 * from the intent's data. onSurfaceCreated reads the intent, and each entry goes through execute,
 * which starts a FileLoader. The loader reports back through onPrepared(File, int, int), which
 * either plays a direct URL in the VideoView, loads a further URL, or advances to the next track.
 * VideoView callbacks then drive the seek bar, the resume prompt, saved positions, and the
 * reopening of a stream that ended early. Buttons, keys and RemotePlayer commands all share
 * mSelection, mPlayList and mPlayFile, and every timed task runs on the one Handler. mPlayList is
 * first assigned in onSurfaceCreated, so methods that read it expect that callback to have run.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.DetailedFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.VideoView;

import java.util.ArrayList;

public class Playback extends Activity implements FileLoader.OnPreparedListener, View.OnClickListener,
        VideoView.OnCallback, SeekBar.OnSeekBarChangeListener, Animation.AnimationListener, RemotePlayer.OnSendKeyListener {

    protected final static String TAG = Playback.class.getSimpleName();

    /**
     * Margin in ms before the end used by onError. An error earlier than this reopens the stream
     * at the failed position; a later one is reported as an error.
     */
    private static final int RIGHT_TIME = 10000;

    /**
     * Margin in ms before the end used by onComplete. A completion earlier than this counts as
     * premature and reopens the stream; a later one moves to the next track.
     */
    private static final int RIGHT_LONG_TIME = 20000;

    /**
     * Time in ms before the controls hide themselves. showError also uses it as the delay before
     * skipping to the next track.
     */
    private static final int CONTROLS_DELAY = 5000;

    /**
     * Time in ms a seek or zoom message stays visible. onPrepared also uses it as the delay before
     * the top bar hides.
     */
    private static final int MESSAGE_DELAY = 2000;

    /**
     * Read for the "resumeplay", "resume_limit" and "quality" settings.
     */
    private SharedPreferences mShared = Mediacenter.getAppPreferences();
    /**
     * Created with the activity on the main thread, so every posted task and remote command runs
     * there. onDestroy removes all of them at once.
     */
    private Handler mHandler = new Handler();
    private Runnable mHideMessage = new Runnable() {
        @Override
        public void run() {
            hideMessage();
        }
    };

    /**
     * Each interaction removes this task before posting it again, so only one hide is ever pending
     * and the 5 s count restarts.
     */
    private Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Posted by hideWait with a positive delay. It runs hideWait(0), which starts the top bar's
     * hide animation.
     */
    private Runnable mHideWait = new Runnable() {
        @Override
        public void run() {
            hideWait(0);
        }
    };
    /**
     * mFile is the latest INFO_VIDEO or INFO_PLAYBACK result and supplies the title and the URL
     * used to reload. mPlayFile changes only on INFO_PLAYBACK or clear(). It supplies seekability,
     * the previous and next parts, and the progress events.
     */
    private File mFile = new File(), mPlayFile = new File();
    /**
     * URL reported by the VideoView when it is prepared. saveTime uses it as one of the two keys
     * for the saved position.
     */
    private String mURL;
    /**
     * At most one loader is kept; execute cancels the previous one before replacing it.
     */
    private FileLoader mFileLoader;
    /**
     * Index into mPlayList. Track changes wrap it around at both ends.
     */
    private int mSelection = 0;
    /**
     * List URL used to build a File for each item and to derive each item's time key.
     */
    private String mPlayURL;
    private String mQuality;
    private ArrayList<FileItem> mPlayList;
    /**
     * Shown by the info button in a DetailedFragment; the button is hidden when this is null.
     */
    private FileItem mDescription;

    private VideoView mVideoView;
    private TextView mErrorView;
    private RelativeLayout mTopView;
    private TextView mTitleView;
    private RelativeLayout mBottomView;
    private ProgressBar mProgressView;
    private TextView mTimeView;
    private TextView mTotalView;
    private SeekBar mSeekView;
    private ImageButton mPauseView;
    private ImageButton mPreviousView;
    private ImageButton mNextView;
    private ImageButton mScalingView;
    private ImageButton mAudioView;
    private ImageButton mSubtitlesView;
    private ImageButton mInfoView;
    private TextView mMessageView;
    private Animation mAnimationTopShow;
    private Animation mAnimationTopHide;
    private Animation mAnimationBottomShow;
    private Animation mAnimationBottomHide;

    /**
     * Time of the first Home/Menu press. 0 means no first press is pending.
     */
    private long mCurrentTimeMillis = 0;

    /**
     * onKeyDown shows entry 0 for stretch and entry 1 for fit.
     */
    private String[] mScaling;
    /**
     * Stays null when no PowerManager is available, so every use checks for null.
     */
    private PowerManager.WakeLock mWake;

    /**
     * A position in ms to seek to once the reopened stream is prepared. 0 means
     * start normally with the resume prompt. Only track changes reset it.
     */
    private int mResumePosition = 0;

    // Only streams and videos are kept in the play list
    private File.OnItemAcceptedCallback mOnItemAcceptedCallback = new File.OnItemAcceptedCallback() {
        @Override
        public boolean onItemAccepted(FileItem item) {
            switch (item.getType()) {
                case FileItem.TYPE_STREAM:
                case FileItem.TYPE_VIDEO:
                    return true;
            }
            return false;
        }
    };
    /**
     * Posted by showError to skip to the next track automatically. onKeyDown removes it, so any
     * key press cancels the skip.
     */
    private Runnable mNextDo = new Runnable() {
        @Override
        public void run() {
            nextTrack(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys adjust the music stream that carries the video's sound.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Util.hideSystemUiBar(this);
        setContentView(R.layout.playback);
        mVideoView = (VideoView) findViewById(R.id.playback_videoview);
        mErrorView = (TextView) findViewById(R.id.playback_error);
        mTopView = (RelativeLayout) findViewById(R.id.playback_top);
        mBottomView = (RelativeLayout) findViewById(R.id.playback_bottom);
        mProgressView = (ProgressBar) findViewById(R.id.playback_progress);
        mTitleView = (TextView) findViewById(R.id.playback_title);
        mTimeView = (TextView) findViewById(R.id.playback_time);
        mTotalView = (TextView) findViewById(R.id.playback_total);
        mSeekView = (SeekBar) findViewById(R.id.playback_seekbar);
        mPauseView = (ImageButton) findViewById(R.id.playback_pause);
        mPreviousView = (ImageButton) findViewById(R.id.playback_previous);
        mNextView = (ImageButton) findViewById(R.id.playback_next);
        mScalingView = (ImageButton) findViewById(R.id.playback_scaling);
        mAudioView = (ImageButton) findViewById(R.id.playback_audio);
        mSubtitlesView = (ImageButton) findViewById(R.id.playback_subtitles);
        mInfoView = (ImageButton) findViewById(R.id.playback_info);
        mMessageView = (TextView) findViewById(R.id.playback_message);
        mPauseView.setOnClickListener(this);
        mPreviousView.setOnClickListener(this);
        mNextView.setOnClickListener(this);
        mScalingView.setOnClickListener(this);
        mAudioView.setOnClickListener(this);
        mSubtitlesView.setOnClickListener(this);
        mInfoView.setOnClickListener(this);
        mScaling = getResources().getStringArray(R.array.scaling_entries);
        mSeekView.setOnSeekBarChangeListener(this);
        mVideoView.setOnCallback(this);
        mAnimationTopShow = AnimationUtils.loadAnimation(this, R.anim.top_show);
        mAnimationTopHide = AnimationUtils.loadAnimation(this, R.anim.top_hide);
        // Only the hide animations have a listener, because the views must become INVISIBLE once
        // they finish. The show animations set VISIBLE before they start.
        mAnimationTopHide.setAnimationListener(this);
        mAnimationBottomShow = AnimationUtils.loadAnimation(this, R.anim.bottom_show);
        mAnimationBottomHide = AnimationUtils.loadAnimation(this, R.anim.bottom_hide);
        mAnimationBottomHide.setAnimationListener(this);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // The lock is acquired in onResume and released in onPause, so the screen stays on
            // only while the activity is in front.
            mWake = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        // Loading does not start here; it waits for onSurfaceCreated, once the video surface
        // exists.
        rewindTiles();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWake != null) {
            // Pairs with acquire in onResume, so the lock is not held while the activity is in the
            // background.
            mWake.release();
        }
        mVideoView.pause();
    }

    @Override
    @SuppressLint("WakelockTimeout")
    protected void onResume() {
        super.onResume();
        if (mWake != null) {
            mWake.acquire();
        }
        mVideoView.play();
    }

    @Override
    public void onBackPressed() {
        // The first Back only hides the visible controls or pops the detail fragment. Only a Back
        // with neither showing saves the position and leaves.
        if (hideControls() || popBackStack())
            return;
        if (mFileLoader != null) {
            mFileLoader.cancel();
        }
        // Position and duration are read before anything stops the view, so the "return" event and
        // the saved time match what was on screen.
        int position = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();
        mPlayFile.event("return", position, duration);
        saveTime(position, duration);
        // When the selection is in range, the caller gets the selected item's path as the result
        // action.
        if (mSelection >= 0 && mSelection < mPlayList.size()) {
            Log.i(TAG, "setResult() " + mPlayList.get(mSelection).getPath());
            setResult(RESULT_OK, new Intent().setAction(mPlayList.get(mSelection).getPath()));
            finish();
        } else {
            // With no valid selection, the default handling finishes the activity without an OK
            // result.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending skips, remote commands and loads are stopped, so none starts playback in the
        // released view. Clear the shared "now playing" state so nothing keeps pointing at this
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mFileLoader != null) {
            mFileLoader.cancel();
        }
        // Hands a null list and empty title to the shared now-playing state, so it no longer
        // describes this activity.
        LibIMC.setPlayingList(null);
        LibIMC.setPlaying(0, null);
        RemotePlayer.removeListener(this);
        mVideoView.release();
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playback_audio:
                // With no audio tracks, no dialog is shown. The current track is pre-checked, and
                // choosing an entry switches at once.
                final ArrayList<VideoView.Track> tracks = mVideoView.getAudioTracks();
                if (tracks.size() > 0) {
                    String[] items = new String[tracks.size()];
                    for (int i = 0; i < tracks.size(); i++) {
                        items[i] = tracks.get(i).getTitle();
                    }
                    new AlertDialogBuilder(this)
                            .setTitle(R.string.audio_track)
                            .setIcon(R.drawable.ic_action_audio)
                            .setSingleChoiceItems(items, mVideoView.getAudioTrack(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mVideoView.switchAudioTrack(which);
                                }
                            })
                            .show();
                }
                break;
            case R.id.playback_subtitles:
                // Works like the audio case, listing the subtitle tracks and checking the current
                // one.
                final ArrayList<VideoView.Track> subtitles = mVideoView.getSubtitles();
                if (subtitles.size() > 0) {
                    String[] items = new String[subtitles.size()];
                    for (int i = 0; i < subtitles.size(); i++) {
                        items[i] = subtitles.get(i).getTitle();
                    }
                    new AlertDialogBuilder(this)
                            .setTitle(R.string.subtitles)
                            .setIcon(R.drawable.ic_action_subtitle)
                            .setSingleChoiceItems(items, mVideoView.getSubtitle(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mVideoView.switchSubtitle(which);
                                }
                            })
                            .show();
                }
                break;
            case R.id.playback_previous:
                // Removing the hide task before the track change and posting it after keeps the
                // controls open for a full 5 s.
                mHandler.removeCallbacks(mHideControls);
                previousTrack();
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                break;
            case R.id.playback_next:
                mHandler.removeCallbacks(mHideControls);
                nextTrack(false);
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                break;
            case R.id.playback_pause:
                // The button does nothing until the video is prepared, or on a file that is not
                // seekable. The play-state values set here are 2 for playing and 3 for paused;
                // execute sets 1 and showError sets 4.
                if (mVideoView.isPrepared() && mPlayFile.isSeekable()) {
                    mHandler.removeCallbacks(mHideControls);
                    if (mVideoView.isPlaying()) {
                        LibIMC.setPlayingState(3);
                        // While paused, no hide task is posted, so the controls stay visible until
                        // playback resumes.
                        mVideoView.pause();
                        mPauseView.setImageResource(R.drawable.ic_action_play);
                    } else {
                        LibIMC.setPlayingState(2);
                        mVideoView.play();
                        mPauseView.setImageResource(R.drawable.ic_action_pause);
                        mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                    }
                }
                break;
            case R.id.playback_scaling:
                mHandler.removeCallbacks(mHideControls);
                mVideoView.nextZoom();
                // Called by hand so the scaling icon and button states update to show the mode
                // that follows the new one.
                onVideoSizeChanged(mVideoView.getVideoWidth(), mVideoView.getVideoHeight());
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                break;
            case R.id.playback_info:
                hideControls();
                // Back then pops this fragment through popBackStack before anything else.
                pushBackStack(DetailedFragment.newFragment(mDescription));
                break;
            default:
                // Any other clicked view just shows the controls.
                showControls();
        }
    }

    public void execute(FileItem item) {
        // Builds the File from the item and the list URL, so relative item data can be resolved.
        execute(new File(item, mPlayURL));
    }

    public void execute(String url) {
        execute(url, null);
    }

    /**
     * title may be null, as when execute(String) is used.
     */
    public void execute(String url, String title) {
        execute(new File(url, title));
    }

    /**
     * Every playback attempt passes through here. It publishes the selection and title, sets the
     * state to loading (1), and hands the file to a new loader with the chosen quality.
     */
    public void execute(File file) {
        Log.i(TAG, "Execute " + file.getURL());
        if (mFileLoader != null) {
            mFileLoader.cancel();
        }
        LibIMC.setPlaying(mSelection, file.getTitle());
        LibIMC.setPlayingState(1);
        mFileLoader = new FileLoader(this);
        mFileLoader.setOnPrepareListener(this);
        mFileLoader.setSilenceMode();
        mFileLoader.execute(file.setQuality(mQuality));
    }

    @SuppressLint("SetTextI18n")
    private void rewindTiles() {
        mTitleView.setText(null);
        mTimeView.setText("00:00:00");
        mTotalView.setText("00:00:00");
        mSeekView.setMax(0);
        mSeekView.setProgress(0);
    }

    /**
     * A previous part of the current file takes precedence over the previous list item. With one
     * item and no previous part, nothing new is loaded, yet the video is stopped and the wait
     * indicator shown.
     */
    private void previousTrack() {
        mVideoView.stop();
        rewindTiles();
        mResumePosition = 0;
        if (mPlayFile.getPrevious() != null) {
            execute(mPlayFile.getPrevious());
        } else if (mPlayList.size() > 1) {
            // Clearing mPlayFile drops the parts of the item being left. Example: with 3 items and
            // mSelection 0, the index wraps to 2.
            mPlayFile.clear();
            mSelection--;
            if (mSelection < 0) {
                mSelection = mPlayList.size() - 1;
            }
            execute(mPlayList.get(mSelection));
        }
        showWait();
    }

    /**
     * Used for automatic advance after completion, errors and unplayable results. It moves to the
     * next part even when the file is not seekable.
     */
    private void nextTrack() {
        nextTrack(true);
    }

    /**
     * force_seekable false is the user-driven skip. It moves to the next part only within a
     * seekable file; otherwise it moves to the next list item. A single item with no next part
     * finishes the activity.
     */
    private void nextTrack(boolean force_seekable) {
        // The "watched" event is sent before stop, while the view still reports the position
        // reached.
        mPlayFile.event("watched", mVideoView.getCurrentPosition(), mVideoView.getDuration());
        mVideoView.stop();
        rewindTiles();
        mResumePosition = 0;
        if ((force_seekable || mPlayFile.isSeekable()) && mPlayFile.getNext() != null) {
            execute(mPlayFile.getNext());
        } else if (mPlayList.size() > 1) {
            mPlayFile.clear();
            // Wraps around. Example: with 3 items, mSelection 2 becomes 0.
            mSelection++;
            if (mSelection >= mPlayList.size()) {
                mSelection = 0;
            }
            execute(mPlayList.get(mSelection));
        } else {
            finish();
        }
        showWait();
    }

    private void showControls() {
        // Cancels a pending wait-hide, which would otherwise start the top bar's hide animation
        // while the controls are in use.
        mHandler.removeCallbacks(mHideWait);
        mHandler.removeCallbacks(mHideControls);
        if (mTopView.getVisibility() == View.INVISIBLE) {
            mTopView.setVisibility(View.VISIBLE);
            mTopView.startAnimation(mAnimationTopShow);
        }
        if (mBottomView.getVisibility() == View.INVISIBLE) {
            mBottomView.setVisibility(View.VISIBLE);
            // Focus moves to the pause button, so D-pad keys navigate the control bar.
            mPauseView.setFocusable(true);
            mPauseView.requestFocus();
            mBottomView.startAnimation(mAnimationBottomShow);
        }
        mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
    }

    /**
     * Returns true only while the controls are shown, after restarting their hide timer. onKeyDown
     * then passes the key to default handling for focus navigation instead of seeking.
     */
    private boolean rewindControls() {
        if (mBottomView.getVisibility() == View.VISIBLE) {
            mHandler.removeCallbacks(mHideControls);
            mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
            return true;
        }
        return false;
    }

    /**
     * The views turn INVISIBLE only in onAnimationEnd, so visibility stays VISIBLE during the
     * animation. The result tells onBackPressed whether Back was consumed.
     */
    private boolean hideControls() {
        if (mBottomView.getVisibility() == View.VISIBLE) {
            mHandler.removeCallbacks(mHideControls);
            mTopView.startAnimation(mAnimationTopHide);
            mBottomView.startAnimation(mAnimationBottomHide);
            return true;
        }
        return false;
    }

    private void requestControlsStates() {
        mTitleView.setText(mFile.getTitle());
        mPauseView.setImageResource(R.drawable.ic_action_pause);
        // The conditions match previousTrack and nextTrack(false). Next needs a seekable file with
        // a next part, or more than one list item.
        mPreviousView.setVisibility(mPlayFile.getPrevious() != null || mPlayList.size() > 1 ? View.VISIBLE : View.GONE);
        mNextView.setVisibility(mPlayFile.getNext() != null && mPlayFile.isSeekable() || mPlayList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void pushBackStack(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide, R.animator.fragment_show, R.animator.fragment_hide)
                .replace(R.id.playback_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * True while a fragment, such as the detail view, is on the back stack.
     */
    private boolean rewindBackStack() {
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    private boolean popBackStack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private void showMessage(int text, int left, int right) {
        showMessage(getString(text), left, right);
    }

    /**
     * left and right are drawable resource ids placed beside the text; 0 means none. Each call
     * restarts the 2 s hide timer.
     */
    private void showMessage(String text, int left, int right) {
        mHandler.removeCallbacks(mHideMessage);
        mMessageView.setText(text);
        mMessageView.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
        mMessageView.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mHideMessage, MESSAGE_DELAY);
    }

    private void hideMessage() {
        mHandler.removeCallbacks(mHideMessage);
        mMessageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the spinner and the top bar only. The bottom controls are left as they are.
     */
    public void showWait() {
        mProgressView.setVisibility(View.VISIBLE);
        if (mTopView.getVisibility() == View.INVISIBLE) {
            mTopView.setVisibility(View.VISIBLE);
            mTopView.startAnimation(mAnimationTopShow);
        }
    }

    public void showError(int resource) {
        LibIMC.setPlayingState(4);
        mErrorView.setText(resource);
        mErrorView.setVisibility(View.VISIBLE);
        // The automatic skip is posted only while the bottom controls are hidden. Any key press
        // removes it in onKeyDown.
        if (mBottomView.getVisibility() != View.VISIBLE) {
            mHandler.postDelayed(mNextDo, CONTROLS_DELAY);
        }
    }

    /**
     * Hides the error and the spinner. The top bar is kept while the bottom controls are visible.
     * A positive delay defers its hide through mHideWait, and 0 starts the hide at once.
     */
    public void hideWait(int delay) {
        mErrorView.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.INVISIBLE);
        if (mBottomView.getVisibility() != View.VISIBLE) {
            if (delay > 0) {
                mHandler.postDelayed(mHideWait, delay);
            } else {
                mTopView.startAnimation(mAnimationTopHide);
            }
        }
    }

    public void saveTime(int position, int duration) {
        if (mPlayFile.isSeekable() && mShared.getBoolean("resumeplay", true)) {
            int limit = 0;
            // The limit is given in minutes. The default "7" gives 420000 ms: a 5 min file (300000
            // ms) is not saved, and a 60 min file is. A non-numeric value leaves the limit at 0,
            // which saves regardless of length.
            String limit_min = mShared.getString("resume_limit", "7");
            try {
                limit = Integer.valueOf(limit_min) * 60000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "limit = " + limit + ", duration = " + duration);
            if (limit <= 0 || duration >= limit) {
                // Saved under both the stream URL and the item's time URL, so onPrepared finds it
                // with either lookup.
                LibIMC.putTime(mURL, position, duration);
                if (mSelection >= 0 && mSelection < mPlayList.size()) {
                    FileItem item = mPlayList.get(mSelection);
                    LibIMC.putTime(item.getTimeURL(mPlayURL), position, duration);
                }
            }
        }
    }

    /**
     * pos is an offset from the current position, with the result floored at 0. A target at or
     * past the end is ignored rather than clamped. For example, at 50000 of 60000 ms, +15000 gives
     * 65000, so nothing happens. The reopen in onPrepared passes an absolute position, which holds
     * as such while the current position is still 0; the Resume button passes the saved position
     * less the current one.
     */
    private void seekTo(int pos) {
        if (mPlayFile.isSeekable()) {
            int position = mVideoView.getCurrentPosition();
            int duration = mVideoView.getDuration();
            position += pos;
            if (position < 0) {
                position = 0;
            }
            if (position < duration) {
                mHandler.removeCallbacks(mHideControls);
                mVideoView.seekTo(position);
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                mPauseView.setImageResource(R.drawable.ic_action_pause);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key cancels the automatic skip that showError posts.
        mHandler.removeCallbacks(mNextDo);
        // While a fragment or the controls are shown, keys get default handling, and for the
        // controls the hide timer is restarted.
        if (rewindBackStack() || rewindControls()) {
            return super.onKeyDown(keyCode, event);
        }
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MENU:
                long currentTimeMillis = System.currentTimeMillis();
                // A second press within 2000 ms skips to the next track. Example: presses at t and
                // t+1500 skip; a press at t+2500 instead becomes the new first press.
                if (mCurrentTimeMillis > 0 && currentTimeMillis - mCurrentTimeMillis < 2000) {
                    mCurrentTimeMillis = 0;
                    nextTrack(false);
                } else {
                    mCurrentTimeMillis = currentTimeMillis;
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                showControls();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right move by 15 s, and down and up by 60 s. The message is shown even
                // when seekTo ignores the move.
                seekTo(-15000);
                showMessage(R.string.video_frwd, R.drawable.ic_action_fast_rewind, 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekTo(15000);
                showMessage(R.string.video_ffwd, 0, R.drawable.ic_action_fast_forward);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekTo(-60000);
                showMessage(R.string.video_frwd_min, R.drawable.ic_action_fast_rewind, 0);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                seekTo(60000);
                showMessage(R.string.video_ffwd_min, 0, R.drawable.ic_action_fast_forward);
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                mVideoView.setZoom(VideoView.ZOOM_STRETCH);
                showMessage(mScaling[0], R.drawable.ic_action_stretch, 0);
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                mVideoView.setZoom(VideoView.ZOOM_FIT);
                showMessage(mScaling[1], R.drawable.ic_action_center, 0);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onPrepared(File file, int code, int msg) {
        // code is the loader result, one of FileLoader.INFO_*
        switch (code) {
            case FileLoader.INFO_COMPLETE:
                // The loader returned a list. An empty mPlayList, set up for a plain data URL,
                // adopts that list and plays its first entry. A VIEW_SELECT list in an existing
                // play list plays its first entry.
                ArrayList<FileItem> items = file.getItems();
                if (items != null) {
                    if (mPlayList.size() == 0) {
                        mPlayURL = file.getListURL();
                        mPlayList = items;
                        RemotePlayer.setList(mPlayList);
                        mSelection = 0;
                        if (mPlayList.size() > 0) {
                            mFile = new File(mPlayList.get(0), mPlayURL);
                            requestControlsStates();
                            execute(mFile);
                            break;
                        }
                    } else if (items.size() > 0 && file.getView() == FileItemList.VIEW_SELECT) {
                        mFile = new File(items.get(0), mPlayURL);
                        execute(mFile);
                        break;
                    }
                }
                // A null or empty list, or any other list result, advances to the next track.
                nextTrack();
                break;
            // mPlayFile is left as it was, so parts and seekability still come from the last
            // INFO_PLAYBACK result.
            case FileLoader.INFO_VIDEO:
                mFile = file;
                // Passes false and null to the view, unlike the two-argument call used for
                // INFO_PLAYBACK.
                mVideoView.stop();
                requestControlsStates();
                mVideoView.playVideo(file.getTitle(), file.getURL(), false, null);
                break;
            case FileLoader.INFO_PLAYBACK:
                mFile = file;
                mPlayFile = file;
                mVideoView.stop();
                requestControlsStates();
                // A direct result is played at once. Otherwise its URL is loaded again, and
                // onPrepared is called once more with the new result.
                if (file.isDirect()) {
                    mVideoView.playVideo(file.getTitle(), file.getURL());
                } else {
                    execute(file.getURL(), file.getTitle());
                }
                break;
            case FileLoader.INFO_STREAM:
            case FileLoader.INFO_AUDIO:
            case FileLoader.INFO_REFRESH:
                // These results are not played here and lead straight to the next track.
                nextTrack();
                break;
            case FileLoader.INFO_ERROR:
                hideWait(0);
                // msg is a string resource id, which showError displays.
                showError(msg);
                break;
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Remote commands are accepted from here until onDestroy removes the listener.
        RemotePlayer.setListener(this);
        showWait();
        Intent intent = getIntent();
        // An extra File carries a play list; otherwise the intent's data URL is played alone.
        File file = FileUtils.getExtraFile(intent);
        if (file != null) {
            // Only streams and videos survive, so mSelection must come from the reduced list.
            file.reducePlayList(mOnItemAcceptedCallback);
            mPlayURL = file.getListURL();
            mPlayList = file.getPlayList();
            mSelection = file.getSelectedItemPosition();
            mDescription = file.getDescription();
            mQuality = file.getQuality();
            // An empty quality falls back to the "quality" setting, default "720P". "auto" is also
            // turned into "720P".
            if (TextUtils.isEmpty(mQuality))
                mQuality = mShared.getString("quality", "720P");
            if ("auto".equals(mQuality))
                mQuality = "720P";
            mInfoView.setVisibility(mDescription != null ? View.VISIBLE : View.GONE);
            RemotePlayer.setList(mPlayList);
            // A playback view goes down the INFO_PLAYBACK path, which also replaces mPlayFile.
            // Other views take the INFO_VIDEO path.
            if (file.getView() == FileItemList.VIEW_PLAYBACK) {
                onPrepared(file, FileLoader.INFO_PLAYBACK, 0);
            } else {
                onPrepared(file, FileLoader.INFO_VIDEO, 0);
            }
        } else {
            // A single URL has no list to step through, and no description to show.
            mPreviousView.setVisibility(View.GONE);
            mNextView.setVisibility(View.GONE);
            mInfoView.setVisibility(View.GONE);
            String url = intent.getDataString();
            if (url != null) {
                String title = url;
                for (int i = title.lastIndexOf('/'); i >= 0 && i < title.length() - 1; i = title.lastIndexOf('/')) {
                    title = url.substring(i + 1);
                    break;
                }
                mPlayURL = url;
                // The empty list lets an INFO_COMPLETE result replace it with the loaded list.
                mPlayList = new ArrayList<>();
                mSelection = 0;
                execute(url, title);
            } else {
                finish();
            }
        }
    }

    private void requestButtonStates() {
        // The audio button appears only with more than one track, since there is nothing to choose
        // from otherwise. The subtitles button is always hidden.
        if (mVideoView.getAudioTracks().size() > 1) {
            mAudioView.setVisibility(View.VISIBLE);
        } else {
            mAudioView.setVisibility(View.GONE);
        }
        mSubtitlesView.setVisibility(View.GONE);
    }

    /**
     * Called by the VideoView once a stream is ready. The duration is in ms; the shared state
     * receives seconds.
     */
    @Override
    public void onPrepared(String title, final String url) {
        LibIMC.setPlaying(mSelection, title);
        LibIMC.setPlayingState(2);
        LibIMC.setPlayingDuration(mVideoView.getDuration() / 1000);
        // The top bar stays for 2 s after playback starts, unless the controls are open.
        hideWait(MESSAGE_DELAY);
        mPlayFile.event("got", 0, mVideoView.getDuration());
        final int duration = mVideoView.getDuration();
        mTotalView.setText(Util.getDurationLong(duration));
        mSeekView.setMax(duration);
        onVideoPositionChanged(0, duration);
        mURL = url;
        // A set mResumePosition means the stream was reopened after onComplete/onError, so it seeks
        // back without asking.
        if (mResumePosition > 0) {
            seekTo(mResumePosition);
        } else {
            if (mPlayFile.isSeekable() && mShared.getBoolean("resumeplay", true)) {
                // The saved position is looked up by stream URL first, then by the item's time
                // URL, matching the two keys that saveTime writes.
                int pos = LibIMC.getTime(url);
                if (pos == 0 && mSelection >= 0 && mSelection < mPlayList.size()) {
                    FileItem item = mPlayList.get(mSelection);
                    pos = LibIMC.getTime(item.getTimeURL(mPlayURL));
                }
                final int savedPosition = pos;
                if (savedPosition > 0) {
                    new AlertDialogBuilder(this)
                            .setMessage(R.string.video_resume)
                            .setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // seekTo adds an offset to the current position, so the
                                    // difference is passed. Example: saved 600000 with current
                                    // 3000 gives 597000, and 3000 + 597000 lands on 600000.
                                    seekTo(savedPosition - mVideoView.getCurrentPosition());
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
        requestButtonStates();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The icon shows the zoom mode that the next press of the scaling button selects.
        mScalingView.setImageResource(mVideoView.getNextScallingId());
        requestButtonStates();
    }

    /**
     * Seek bar progress is in ms, like its max. Setting it here calls onProgressChanged with
     * changed false, so it does not seek again.
     */
    @Override
    public void onVideoPositionChanged(int current, int total) {
        LibIMC.setPlayingPosition(mVideoView.getCurrentPosition() / 1000);
        mTimeView.setText(Util.getDurationLong(current));
        mSeekView.setProgress(current);
        mPlayFile.event("update", current, total);
    }

    @Override
    public void onComplete(int current, int total) {
        saveTime(current, total);
        // A premature end on a seekable file reopens it and resumes there. Example: with total
        // 3600000, current 1200000 is below 3580000 and reopens, while 3590000 goes to the next
        // track. current 0 also goes to the next track.
        if (current > 0 && current < total - RIGHT_LONG_TIME && mPlayFile.isSeekable()) {
            mResumePosition = current;
            // A direct file is reopened from mPlayFile's URL. Otherwise mFile's URL is loaded
            // again through the loader.
            if (mPlayFile.isDirect()) {
                mVideoView.playVideo(mPlayFile.getTitle(), mPlayFile.getURL());
            } else {
                execute(mFile.getURL(), mFile.getTitle());
            }
        } else {
            nextTrack();
        }
    }

    @Override
    public void onError(int err, int current, int total) {
        saveTime(current, total);
        // Uses the 10 s margin, and does not check seekability before reopening. Example: with
        // total 600000, an error at 300000 reopens, and one at 595000 shows an error.
        if (current > 0 && current < total - RIGHT_TIME) {
            mResumePosition = current;
            if (mPlayFile.isDirect()) {
                mVideoView.playVideo(mPlayFile.getTitle(), mPlayFile.getURL());
            } else {
                execute(mFile.getURL(), mFile.getTitle());
            }
        } else {
            hideWait(0);
            switch (err) {
                case VideoView.ERROR_CONNECTION:
                    showError(R.string.error_connection);
                    break;
                default:
                    showError(R.string.error_loading);
                    break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int current, boolean changed) {
        // Only drags by the user seek; updates from onVideoPositionChanged pass changed false.
        // Dragging keeps the controls open.
        if (mPlayFile.isSeekable() && changed) {
            rewindControls();
            mVideoView.seekTo(current);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Runs on the UI thread before changing the view's visibility.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the hide animations have this listener, so other animations are ignored
                // here.
                if (mAnimationTopHide.equals(animation)) {
                    mTopView.setVisibility(View.INVISIBLE);
                } else if (mAnimationBottomHide.equals(animation)) {
                    mBottomView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }


    @Override
    public int onSendKey(int code, final int arg) {
        // Each command is posted to mHandler, so it runs on the main thread in order with the
        // other tasks. The result is 0 for a known code and 1 for any other.
        Log.v(TAG, "onSendKey " + code);
        // Remote codes: 0 play, 1 pause, 2 next, 3 previous, 4 seek, 5 stop, 6 jump to item
        switch (code) {
            case 0:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPrepared()) {
                            LibIMC.setPlayingState(2);
                            mVideoView.play();
                            mPauseView.setImageResource(R.drawable.ic_action_pause);
                        }
                    }
                });
                break;
            case 1:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPrepared()) {
                            LibIMC.setPlayingState(3);
                            mVideoView.pause();
                            mPauseView.setImageResource(R.drawable.ic_action_play);
                        }
                    }
                });
                break;
            case 2:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextTrack(false);
                    }
                });
                break;
            case 3:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        previousTrack();
                    }
                });
                break;
            case 4:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPrepared()) {
                            // arg is in seconds; the view seeks in ms.
                            mVideoView.seekTo(arg * 1000);
                        }
                    }
                });
                break;
            case 5:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                break;
            case 6:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An index outside the list is ignored. A valid one starts that item from
                        // the start, with its parts cleared.
                        if (arg >= 0 && arg < mPlayList.size()) {
                            mResumePosition = 0;
                            mPlayFile.clear();
                            mSelection = arg;
                            execute(mPlayList.get(mSelection));
                        }
                    }
                });
                break;
            default:
                return 1;
        }
        return 0;
    }
}
