/*
 * Provides the full and mini audio controls inside a sliding-up panel and drives a
 * MediaPlayerService that it starts if needed and binds to. When binding completes, the connection
 * syncs both play toggles and sends a local "serviceConn" broadcast. The receiver registered in
 * onResume handles that broadcast by calling startMedia, which either initializes the player with
 * the url and title from the arguments (or saved prefs) or starts a prepared or paused one. A
 * Runnable, reposted every 100 ms through a Handler, polls the player to refresh the elapsed and
 * total time and the seek bar, and stops reposting once the player is paused. Sliding the panel
 * shifts the action bar's sibling views by the panel's parallax offset.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.Classes.StatefulMediaPlayer;
import com.melnobex.com.btsuccess.app.Interfaces.IMediaPlayerServiceClient;
import com.melnobex.com.btsuccess.app.R;
import com.melnobex.com.btsuccess.app.Services.MediaPlayerService;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class AudioPlayerFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener, IMediaPlayerServiceClient {

// TAG
private static final String TAG = "AUDIO PLAYER FRAGMENT";
// Context
private Context mContext;
//  end Context
// Service / Player
private MediaPlayerService mService;
/**
 * True from onServiceConnected until onServiceDisconnected. It guards service use in the progress
 * task, startMedia and both toggle clicks.
 */
private boolean mBound;
/**
 * Re-read from the service before most uses. The seek buttons and seek bar work on the last value
 * read and return early while it is still null.
 */
private StatefulMediaPlayer mPlayer;
private MediaPlayerService.MediaBinder mBinder;
// end service / player
// Handler / Runnable
private Handler mHandler = new Handler();
/**
 * Each tick refreshes the total only while the player is started and shows it only when positive.
 * Progress is then computed against the last known total, which stays 0 until the player has
 * reported a length.
 */
private Runnable mUpdateTimeTask = new Runnable() {
    @Override
    public void run() {
        if (mBound) {
            mPlayer = mService.getMediaPlayer();
            if (mPlayer != null) {
                long currentDuration = mPlayer.getCurrentPosition();
                // Displaying Total Duration time
                if (mPlayer.isStarted()) {
                    mTotalDuration = mService.getDuration();

                    if (mTotalDuration > 0L) {
                        String totalDur = Library.getTimeString(mTotalDuration);
                        mDuration.setText(totalDur);
                    }
                }

                String currentDur = Library.getTimeString(currentDuration);
                // Update timer display
                mCurrentPos.setText(currentDur);
                // Update the seek bar
                int progress = Library.getProgressPercentage(currentDuration,
                        mTotalDuration);
                // doMPStates sets the maximum to 100, so the progress here is read on a 0 to 100
                // scale.
                mSeek.setProgress(progress);
                // Run this thread after 100 milliseconds
                if (!mPlayer.isPaused())
                    mHandler.postDelayed(this, 100);
            }
        }
    }
};
// end handler/runnable
// other
private Bundle mExtras;
private SharedPreferences mPrefs;
/**
 * Jump size in the same units as getCurrentPosition, used by the forward button.
 */
private int mSeekForward = 30000;
/**
 * Jump size for the back button, in the same units as the forward step.
 */
private int mSeekBackward = 30000;
private long mTotalDuration;
/**
 * Comes from the "notification" argument; when true, the receiver skips its first-launch restart
 * of the current stream.
 */
private boolean misFromNotification;
/**
 * Cleared the first time the receiver restarts a paused or playing stream, so that restart happens
 * at most once per fragment instance.
 */
private boolean mFirstLaunch = true;
/**
 * While true, doMPStates leaves a prepared or paused player alone instead of starting it. It is
 * set from the "paused" argument and by the toggles.
 */
private boolean isPausedFromUser = false;
// view
private View mView;
private TextView mCurrentPos;
private TextView mDuration;
private SeekBar mSeek;
private ToggleButton mPlayPauseButton, mMiniPlayPauseButton;
private ImageView mSeekForwardButton, mSeekBackButton;

private ImageButton mButtonMinimize;
// end view

// Service connection
private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName,
                                   IBinder service) {
        Log.d(TAG, "service connected");
        // The cast works only because the service returns its own MediaBinder and the binding is
        // in-process.
        mBinder = (MediaPlayerService.MediaBinder) service;
        mService = mBinder.getService();
        mService.setClient(AudioPlayerFragment.this);
        mBound = true;
        // Both toggles start out showing the player's real state before the user does anything.
        mPlayPauseButton.setChecked(mService.getMediaPlayer().isPlaying());
        mMiniPlayPauseButton.setChecked(mService.getMediaPlayer().isPlaying());

        // This broadcast is what triggers startMedia through mMessageReceiver. If the connection
        // completes while the receiver is unregistered (outside onResume to onPause), nothing
        // starts.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                new Intent("serviceConn"));

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mBound = false;
        // Android calls this only when the service is lost unexpectedly, not on unbindService, so
        // a normal teardown never reaches here.
        mBinder.clear();
    }
};
// end service connection

/*
 * Lifecycle
 */

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Prefs must be ready before onCreateView, which reads them when the fragment has no
    // arguments.
    setPrefs();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
    // Inflate the layout for this fragment

    mView = inflater.inflate(R.layout.fragment_audio_player, container,
            false);

    mDuration = (TextView) mView.findViewById(R.id.audioPlayerDuration);
    mCurrentPos = (TextView) mView.findViewById(R.id.audioPlayerElapsed);
    mSeek = (SeekBar) mView.findViewById(R.id.audioPlayerProgress);
    mPlayPauseButton = (ToggleButton) mView.findViewById(R.id.audioPlayerPlay);
    mMiniPlayPauseButton = (ToggleButton) mView.findViewById(R.id.audioMiniPlay);
    mSeekBackButton = (ImageView) mView.findViewById(R.id.audioPlayerRR);
    mSeekForwardButton = (ImageView) mView.findViewById(R.id.audioPlayerFF);
    mButtonMinimize = (ImageButton) mView.findViewById(R.id.audioMinimize);
    TextView audioTitle = (TextView) mView.findViewById(R.id.audioMiniTitle);

    ProgressBar loader = (ProgressBar) mView
            .findViewById(R.id.audioPlayerLoading);

    // Arguments carry "url", "title", "notification" and "paused".
    mExtras = getArguments();
    // If extras are null, rebuild them from the saved preferences of the
    // stream that is still playing
    if (mExtras == null) {
        // The rebuilt bundle sets "paused" to true, so a prepared or paused stream is shown but
        // not auto-started, and "notification" to false.
        mExtras = new Bundle();
        mExtras.putString("url", mPrefs.getString("PlayingStream", null));
        mExtras.putString("title", mPrefs.getString("StreamTitle", null));
        mExtras.putBoolean("notification", false);
        mExtras.putBoolean("paused", true);
    }

    Log.d("AUDIOPLAYER", "onCreateView");

    // Defaults to false when the key is absent, so arguments that omit it let doMPStates start
    // playback.
    isPausedFromUser = mExtras.getBoolean("paused", false);

    mSeek.setOnSeekBarChangeListener(this);

    misFromNotification = mExtras.getBoolean("notification", false);

    // Must be set before the service connects, because onServiceConnected uses it to send the
    // broadcast.
    mContext = getActivity();

    audioTitle.setText(mExtras.getString("title"));
    audioTitle.setSelected(true);

    /**
     * If the bottom of the collapsed panel is reached, fade out the miniplay pause button and show the
     * main control.
     */
    final SlidingUpPanelLayout layout = (SlidingUpPanelLayout) getActivity()
            .findViewById(R.id.sliding_layout);

    // The panel can be dragged only by the mini title.
    layout.setDragView(mView.findViewById(R.id.audioMiniTitle));

    layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // The panel's parallax offset is passed on as the vertical shift for the action bar's
            // sibling views.
            final float trans = layout.getCurrentParalaxOffset();
            setActionBarTranslation(trans);

        }

        @Override
        public void onPanelExpanded(View panel) {
            // setListener(null) clears the GONE listener left on this view by the last collapse;
            // otherwise the end of this fade-in would hide the button again.
            mButtonMinimize.setAlpha(0.0f);
            mButtonMinimize.setVisibility(View.VISIBLE);
            mButtonMinimize.animate().alpha(1.0f).setDuration(500).setListener(null);

            // The mini toggle is set to GONE only after its 500 ms fade ends, so it stays laid out
            // while fading.
            mMiniPlayPauseButton.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mMiniPlayPauseButton.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPanelCollapsed(View panel) {
            // Mirrors onPanelExpanded; clearing the listener stops the earlier fade-out's GONE
            // from firing at the end of this fade-in.
            mMiniPlayPauseButton.setAlpha(0.0f);
            mMiniPlayPauseButton.setVisibility(View.VISIBLE);
            mMiniPlayPauseButton.animate().alpha(1.0f).setDuration(500).setListener(null);

            mButtonMinimize.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mButtonMinimize.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onPanelAnchored(View panel) {
        }
    });

    // The spinner stays up until the receiver hides it after the first "serviceConn" broadcast.
    loader.setVisibility(View.VISIBLE);

    bindToService();

    initializeButtons();

    // This is the same view as mSeek, so the listener is set a second time on it.
    SeekBar seekBar = (SeekBar) mView.findViewById(R.id.audioPlayerProgress);
    seekBar.setOnSeekBarChangeListener(this);

    return mView;
}

/**
 * Get {@link SharedPreferences} for later use.
 */
public void setPrefs() {
    mPrefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
}

/**
 * Start the service if it is not running, then bind to it.
 */
public void bindToService() {
    Context c = getActivity();
    // A service that is only bound stops when the last client unbinds. Starting it first keeps it
    // alive after onDestroyView unbinds.
    if (Library.isMediaPlayerServiceRunning(c)) {
        Intent i = new Intent(c, MediaPlayerService.class);
        c.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    } else {
        Intent intent = new Intent(c, MediaPlayerService.class);
        c.startService(intent);
        c.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

}

/**
 * Once bound, either syncs the play buttons with a started player or runs the player state handling.
 */
public void startMedia() {
    if (mBound) {
        mPlayer = mService.getMediaPlayer();
        if (mPlayer != null) {

            // Checked, or a player that has not started, goes through the state handling. A
            // started player with unchecked buttons only has its buttons checked.
            if (mPlayPauseButton.isChecked()
                    || !mPlayer.isStarted()) {
                doMPStates();
            } else {
                mPlayPauseButton.setChecked(true);
                mMiniPlayPauseButton.setChecked(true);
            }

        }
    }
}

private void doMPStates() {
    // Stopped, created or empty players are initialized with the argument url and title, and the
    // display is reset. Prepared or paused players start unless the user paused them. Any other
    // state only gets the seek bar setup and polling below.
    if (mPlayer.isStopped() || mPlayer.isCreated()
            || mPlayer.isEmpty()) {
        mService.initializePlayer(
                mExtras.getString("url"),
                mExtras.getString("title"), null);

        mPlayer = mService.getMediaPlayer();
        mDuration.setText(Library.getTimeString(mService.getDuration()));
        mSeek.setProgress(0);

    } else if (mPlayer.isPrepared() || mPlayer.isPaused()) {
        // start file here
        if (!isPausedFromUser)
            mService.startMediaPlayer();

    }
    mSeek.setMax(100);
    // Starts the polling again, because the task stops reposting itself while the player is
    // paused.
    updateProgressBar();

}

/**
 * Initialize buttons, including play/pause and seek forward and back.
 */
private void initializeButtons() {
    mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mBound) {
                mPlayer = mService.getMediaPlayer();
                // A ToggleButton flips its checked state before onClick runs, so unchecked here
                // means the user asked to pause. Pausing applies only to a started player.
                if (!mPlayPauseButton.isChecked()) {
                    // pause
                    if (mPlayer.isStarted()) {
                        mService.pauseMediaPlayer();
                        isPausedFromUser = true;

                    }
                } else // play
                {
                    isPausedFromUser = false;
                    doMPStates();

                }
                // The mini toggle copies the main one only when bound; the mini handler below
                // copies its state back in every case.
                mMiniPlayPauseButton.setChecked(mPlayPauseButton.isChecked());
            }
        }
    });

    mMiniPlayPauseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mBound) {
                mPlayer = mService.getMediaPlayer();
                if (!mMiniPlayPauseButton.isChecked()) {
                    // pause
                    if (mPlayer.isStarted()) {
                        mService.pauseMediaPlayer();
                        isPausedFromUser = true;

                    }
                } else // play
                {
                    isPausedFromUser = false;
                    doMPStates();

                }
            }

            mPlayPauseButton.setChecked(mMiniPlayPauseButton.isChecked());
        }
    });

    mSeekForwardButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Seeking is ignored before a player has been read and while it is still preparing.
            if (mPlayer == null || mPlayer.isPreparing()) return;
            // get the current position
            int currentPos = mPlayer.getCurrentPosition();
            // Clamped at the end: at 170000 with a duration of 180000, adding 30000 gives 200000,
            // which is past the end, so it seeks to 180000.
            if (currentPos + mSeekForward <= mPlayer.getDuration()) {
                mPlayer.seekTo(currentPos + mSeekForward);
            } else {
                mPlayer.seekTo(mPlayer.getDuration());
            }
        }
    });

    mSeekBackButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mPlayer == null || mPlayer.isPreparing()) return;
            // get the current position
            int currentPos = mPlayer.getCurrentPosition();
            // Clamped at the start: at 20000, subtracting 30000 gives -10000, so it seeks to 0.
            if (currentPos - mSeekBackward >= 0) {
                mPlayer.seekTo(currentPos - mSeekBackward);
            } else {
                mPlayer.seekTo(0);
            }
        }
    });
}

@Override
public void onInitializePlayerSuccess() {
    // Both toggles show playing once the service reports a successful initialization.
    mPlayPauseButton.setChecked(true);
    mMiniPlayPauseButton.setChecked(true);
}

public void updateProgressBar() {
    // The first tick runs 100 ms from now; later ticks come from the task reposting itself.
    mHandler.postDelayed(mUpdateTimeTask, 100);
}

@Override
public void onError() {
}



private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        ProgressBar loader = (ProgressBar) mView
                .findViewById(R.id.audioPlayerLoading);

        // On the first "serviceConn" broadcast of a launch that did not come from the
        // notification, a paused or playing player is stopped and released and the service is
        // bound again, so the arguments' stream replaces the old one. startMedia then runs in
        // every case and the spinner is hidden.
        if (!misFromNotification && mFirstLaunch) {
            if (mService.getMediaPlayer().isPaused()
                    || mService.getMediaPlayer().isPlaying()) {
                mFirstLaunch = false;
                mService.getMediaPlayer().stop();
                mService.getMediaPlayer().release();

                bindToService();
            }

        }

        startMedia();

        loader.setVisibility(View.GONE);

    }
};

/**
 * Seek to the chosen position and resume progress updates
 */
@Override
public void onStopTrackingTouch(SeekBar seekBar) {
    // Polling stops before the seek so a pending tick cannot move the bar back to the old
    // position.
    mHandler.removeCallbacks(mUpdateTimeTask);
    if (mPlayer == null) return;
    // A player that is still preparing cannot seek yet, so only the polling resumes.
    if (!mPlayer.isPreparing()) {
        int totalDuration = mPlayer.getDuration();
        // The bar's 0 to 100 progress is turned back into a position using the player's own
        // duration.
        int currentPosition = Library.progressToTimer(seekBar.getProgress(),
                totalDuration);

        // forward or backward to certain seconds
        mPlayer.seekTo(currentPosition);
    }

    // update timer progress again
    updateProgressBar();
}

/**
 * Pause progress updates while the user drags
 */
@Override
public void onStartTrackingTouch(SeekBar seekBar) {
    mHandler.removeCallbacks(mUpdateTimeTask);
}

/**
 * Re-initialize the buttons when the user moves the seek bar
 */
@Override
public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only drags by the user re-register the button listeners; the task's own setProgress calls
    // pass fromUser as false.
    if (fromUser)
        initializeButtons();
}

@Override
public void onInitializePlayerStart(String message) {
}

@Override
public void onStop() {
    super.onStop();
    // Audio focus is given up only when nothing is playing; onPause does the same check.
    if (mPlayer != null && !mPlayer.isPlaying())
    {
        mService.abandonFocus();
    }
    Log.d("AUDIOPLAYER", "On Stop");
}

@Override
public void onResume() {
    super.onResume();

    // The receiver is live only between onResume and onPause, matching the unregister in onPause.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            mMessageReceiver, new IntentFilter("serviceConn"));
}

@Override
public void onPause() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
            mMessageReceiver);
    if (mPlayer != null && !mPlayer.isPlaying())
    {
        mService.abandonFocus();
    }
    super.onPause();
}

@Override
public void onDestroyView() {
    // Polling stops before the views go away, and the unbind matches the bind made in
    // onCreateView.
    mHandler.removeCallbacks(mUpdateTimeTask);
    getActivity().unbindService(mConnection);
    super.onDestroyView();
}

/**
 * Scrolling action bar
 *
 * @param transY
 */
@SuppressLint("NewApi")
public void setActionBarTranslation(float transY) {
    // Figure out the actionbar height
    int actionBarHeight = 0;
    // The action bar height comes from the theme's actionBarSize in pixels and stays 0 if the
    // attribute cannot be resolved.
    TypedValue tv = new TypedValue();
    if (getActivity().getTheme().resolveAttribute(
            android.R.attr.actionBarSize, tv, true))
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                getResources().getDisplayMetrics());

    int children = 0;
    View child;

    // The loop works on the siblings of the content view inside its parent and shifts each one
    // that is not the content view itself.
    ViewGroup content = (ViewGroup) getActivity()
            .findViewById(android.R.id.content).getParent();

    children = content.getChildCount();
    for (int i = 0; i < children; i++) {
        child = content.getChildAt(i);
        if (child.getId() != android.R.id.content) {
            // With a height of 168 px, a shift of -170 hides the view entirely, while -80 shows it
            // moved up 80 px.
            if (transY <= -actionBarHeight) {
                child.setVisibility(View.GONE);
            } else {
                child.setVisibility(View.VISIBLE);
                // Before Honeycomb, View has no setTranslationY, so the NineOldAndroids
                // AnimatorProxy applies the shift instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    child.setTranslationY(transY);
                else
                    AnimatorProxy.wrap(child).setTranslationY(transY);
            }

        }
    }

}

}
