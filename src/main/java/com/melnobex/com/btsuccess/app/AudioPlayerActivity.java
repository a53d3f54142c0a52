package com.melnobex.com.btsuccess.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.Classes.StatefulMediaPlayer;
import com.melnobex.com.btsuccess.app.Interfaces.IMediaPlayerServiceClient;
import com.melnobex.com.btsuccess.app.Services.MediaPlayerService;

/**
 * Playback lives in MediaPlayerService. This activity binds to it and controls the service's
 * StatefulMediaPlayer through it. The views are refreshed only while mBound is true.
 */
public class AudioPlayerActivity extends BaseActivity implements
					SeekBar.OnSeekBarChangeListener, IMediaPlayerServiceClient{
	
	private final static String TAG="AUDIO PLAYER ACTIVITY";
	
	
	private StatefulMediaPlayer mPlayer;
	private Intent mExtras;

	
	private Handler mHandler = new Handler();
	private SeekBar mSeek;
	private TextView mDuration;
	private TextView mCurrentPos;
	private ImageView mSeekForwardButton;
	private ImageView mSeekBackButton;
	private ToggleButton mPlayPauseButton;
	private Context mContext;
	
	
    private MediaPlayerService mService;
    private boolean mBound, misFromNotification;
    private long mTotalDuration;
    /**
     * Seek step in milliseconds: each forward or back press moves 30000 ms, which is 30 s.
     */
    private int mSeekForward = 30000, mSeekBackward = 30000;
    /**
     * Cleared the first time a player holding other media is released, so that release happens at
     * most once per activity instance.
     */
    private boolean mFirstLaunch = true;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.btblue)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_audio_player);
		
		
		
        mDuration = 		(TextView) 		findViewById(R.id.audioPlayerDuration);
        mCurrentPos = 		(TextView) 		findViewById(R.id.audioPlayerElapsed);
        mSeek =				(SeekBar) 		findViewById(R.id.audioPlayerProgress);
        mPlayPauseButton = 	(ToggleButton) 	findViewById(R.id.audioPlayerPlay);
        mSeekBackButton = 	(ImageView) 	findViewById(R.id.audioPlayerRR);
        mSeekForwardButton =(ImageView) 	findViewById(R.id.audioPlayerFF);
        TextView txtTitle =	(TextView)		findViewById(R.id.audioPlayerTitle);
        ProgressBar loader= (ProgressBar)	findViewById(R.id.audioPlayerLoading);
        mSeek.setOnSeekBarChangeListener(this);
 
		//if they clicked the notification, this boolean will be true.
		//otherwise it comes from a station on a fragment.
        mExtras = this.getIntent();
		// mMessageReceiver reads this flag. When it is true, a paused or playing player is kept
		// rather than released.
		misFromNotification = mExtras.getBooleanExtra("notification", false);
		txtTitle.setText(mExtras.getStringExtra("name"));
		txtTitle.setSelected(true);
		mContext = this;
		loader.setVisibility(View.VISIBLE);
		bindToService();
        initializeButtons();
        SeekBar seekBar = (SeekBar) findViewById(R.id.audioPlayerProgress);
        seekBar.setOnSeekBarChangeListener(this);
	}
	

	//Will bind to the media player service, starting it first if it is not running
	public void bindToService(){
		//create an intent to connect to the service
		Intent intent = new Intent(this, MediaPlayerService.class);
		
		// Starting the service before binding lets it keep running after this activity unbinds.
		// With binding alone under BIND_AUTO_CREATE, the service would stop once no client is
		// bound.
		if(MediaPlayerServiceRunning()){
			//bind to it
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

    private ServiceConnection mConnection = new ServiceConnection(){
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		Log.d(TAG, "service connected");

            // We've bound to MediaPlayerService, cast the IBinder and get the service instance
            MediaPlayerService.MediaBinder binder = (MediaPlayerService.MediaBinder) service;
            mService = binder.getService();
            // Registers this activity as the service's client, so it receives
            // onInitializePlayerSuccess.
            mService.setClient(AudioPlayerActivity.this);
            mBound = true;
            mPlayPauseButton.setChecked(mService.getMediaPlayer().isPlaying());

            // mMessageReceiver is registered only between onResume and onPause. A local broadcast
            // sent outside that window reaches no receiver here, so startMedia is not run for it.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("serviceConn"));
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
            mBound = false;
		}   	
    };
    
    public void startMedia(){
		if(mBound){
			//media player is already initialized and playing
			mPlayer = mService.getMediaPlayer();
			// setChecked does not fire the OnClickListener. A player that has already started is
			// only reflected in the button, and no play request is sent.
			if(!mPlayPauseButton.isChecked() && mPlayer.isStarted()){
				//prevent listener from starting the process over on initialization
				mPlayPauseButton.setChecked(true);
			} else {
				doMPStates();
			}
		}
    }
    
    private void doMPStates(){
		// Stopped, created or empty players are loaded fresh from the "url", "name" and "parent"
		// extras. Prepared or paused players simply resume. A started player only gets the
		// progress loop.
		if(mPlayer.isStopped() 
				|| mPlayer.isCreated()
				|| mPlayer.isEmpty()){
			//get fresh manager
			//make sure we have the StatefulMediaPlayer with the notification
			mService.initializePlayer(
					mExtras.getStringExtra("url"),
					mExtras.getStringExtra("name"),
					mExtras.getBundleExtra("parent")
					);
			
			mPlayer = mService.getMediaPlayer();
			mDuration.setText(Library.getTimeString(mService.getDuration()));
			mSeek.setProgress(0);
		} else if(mPlayer.isPrepared() || mPlayer.isPaused()){
			mService.startMediaPlayer();
		}
		
		// The seek bar works in percent, 0 to 100.
		mSeek.setMax(100);
		updateProgressBar();
    }
    
	
    private void initializeButtons(){
    	mPlayPauseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Play button clicked");
				if(mBound){
					mPlayer = mService.getMediaPlayer();
					// The toggle has already flipped when onClick runs, so unchecked means the
					// user asked to pause.
					if(!mPlayPauseButton.isChecked()){
						if(mPlayer.isStarted()){
							mService.pauseMediaPlayer();
						}
					} else {
						doMPStates();
					}
				}
			}
    	});
    	
    	mSeekForwardButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if (mPlayer == null || mPlayer.isPreparing()) return;
				//get current position
				int currentPos = mPlayer.getCurrentPosition();
				
				//check if seeking will put us off the end of the media
				if (currentPos + mSeekForward <= mPlayer.getDuration()) {
					//fast forward the specified amount
					mPlayer.seekTo(currentPos + mSeekForward);
				} else {
					//just skip to end of the track
					mPlayer.seekTo(mPlayer.getDuration());
				}
			}
    	});
    	
    	mSeekBackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mPlayer == null || mPlayer.isPreparing()) return;
				//get current position
				int currentPos = mPlayer.getCurrentPosition();
				// The jump is clamped to the start. Example: at 12000 ms the seek goes to 0
				// instead of -18000.
				if(currentPos - mSeekBackward >= 0){
					//rewind the specified amount
					mPlayer.seekTo(currentPos - mSeekBackward);
				} else {
					//reset to start of the track
					mPlayer.seekTo(0);
				}
			}
    	});
    }
	

    private boolean MediaPlayerServiceRunning(){
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // The service is matched by its fully qualified class name string, so moving or renaming
	    // MediaPlayerService means changing this literal. Integer.MAX_VALUE lists every running
	    // service.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.melnobex.com.btsuccess.app.Services.MediaPlayerService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
    }


    @Override
	public void onInitializePlayerSuccess() {
		mPlayPauseButton.setChecked(true);
	}
	@Override
	public void onInitializePlayerStart(String message) {
	}
	@Override
	public void onError() {
	}


	//update timer on seekbar every 100 ms
	public void updateProgressBar() {
		// Starts the polling loop. Each run posts itself again after 100 ms until the player is
		// paused, mBound is false or onDestroy removes it.
		mHandler.postDelayed(mUpdateTimeTask, 100);			
	}
	
	//update the progress and elapsed time bars when playing media
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if(mBound){
				mPlayer = mService.getMediaPlayer();
				long currentDuration = mPlayer.getCurrentPosition();
				
				//update timer display
				if(mPlayer.isStarted()){
					// The total is refreshed only while the player is started. Otherwise the last
					// mTotalDuration stays in use for the percentage, and it is 0 before the first
					// start.
					mTotalDuration = mService.getDuration();
					if (mTotalDuration > 0) {						
						mDuration.setText(Library.getTimeString(mTotalDuration));
					}
				}
				mCurrentPos.setText(Library.getTimeString(currentDuration));
				
				//update progress bar
				int progress = Library.getProgressPercentage(currentDuration, mTotalDuration);
				mSeek.setProgress(progress);
				
				// Once paused, the loop stops. doMPStates restarts it on resume, and
				// onStopTrackingTouch restarts it after a seek.
				if(!mPlayer.isPaused()){
					//run update again after 100 milliseconds
					mHandler.postDelayed(this, 100);
				}
				
			}
		}
	};

	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			initializeButtons();
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//stop the updater while the user is manipulating the seek bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removes any queued run before restarting, so that only one update loop remains after
		// seeking.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		if (mPlayer == null) return;
		// A player that is still preparing cannot seek yet, so only the update loop restarts.
		if (!mPlayer.isPreparing()) {
			int totalDuration = mPlayer.getDuration();
			//use Library to get relative current position of seekBar
			int currentPosition = Library.progressToTimer(seekBar.getProgress(), totalDuration);
			//pass new position to media player
			mPlayer.seekTo(currentPosition);
		}
			
		//update time
		updateProgressBar();
	}



	@Override
	protected void onStop() {
		super.onStop();
		// Focus is abandoned only when nothing is playing, so audio that keeps playing after the
		// activity stops keeps its focus.
		if(mService !=null && mPlayer != null && !mPlayer.isPlaying()){
			//release audio focus while nothing is playing
			mService.abandonFocus();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        IntentFilter filter = new IntentFilter("serviceConn");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	}

	@Override
	protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if(mPlayer != null && !mPlayer.isPlaying()){
			//activity is still around but not active
            //abandon focus so that other apps can consume
			mService.abandonFocus();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		unbindService(mConnection);
		super.onDestroy();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			    ProgressBar loader= (ProgressBar)	findViewById(R.id.audioPlayerLoading);
			    // Skipped for notification launches, which return to the media already loaded, and
			    // after the first release.
			    if(!misFromNotification && mFirstLaunch &&
                        (mService.getMediaPlayer().isPaused() ||
                        mService.getMediaPlayer().isPlaying())) {
                    //the current player belongs to other media, release it and bind again
                    mFirstLaunch = false;
                    mService.getMediaPlayer().stop();
                    mService.getMediaPlayer().release();
                    bindToService();
                }
                // Runs on every "serviceConn" broadcast that arrives while this activity is
                // resumed.
                startMedia();
			    loader.setVisibility(View.GONE);
		  }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens DigitalProductActivity with the "parent" bundle under "product", the key that
        // activity reads. CLEAR_TOP reuses an existing instance and removes the activities above
        // it.
        Intent i = new Intent(this, DigitalProductActivity.class);
        i.putExtra("product", mExtras.getBundleExtra("parent"));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
