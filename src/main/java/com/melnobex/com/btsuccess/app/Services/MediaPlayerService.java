/*
 * Bound Android service that streams audio from a URL through a StatefulMediaPlayer, keeps itself
 * in the foreground while playing, and reacts to audio focus changes. A client binds, gets the
 * service from MediaBinder.getService (which also publishes it as the static instance), calls
 * setClient, then calls initializePlayer. Preparation is asynchronous: onPrepared notifies the
 * client and starts playback, while onError resets the player and notifies the client.
 * startMediaPlayer posts a notification that reopens MainActivity with the title and parent
 * bundle, then starts playback only if audio focus is granted. The stream URL, the title and a
 * paused flag are saved to the "Prefs" shared preferences.
 */
package com.melnobex.com.btsuccess.app.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melnobex.com.btsuccess.app.Classes.StatefulMediaPlayer;
import com.melnobex.com.btsuccess.app.Interfaces.IMediaPlayerServiceClient;
import com.melnobex.com.btsuccess.app.MainActivity;
import com.melnobex.com.btsuccess.app.R;

public class MediaPlayerService extends Service implements
                MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
                MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
                MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Starts as a fresh player so calls made before initializePlayer have an object;
     * stopMediaPlayer sets it to null, so initializePlayer must run again before other player
     * calls.
     */
    private StatefulMediaPlayer mPlayer = new StatefulMediaPlayer();
    private String mTitle;
    private String mStreamUrl;
    private IMediaPlayerServiceClient mClient;
    /**
     * Set by MediaBinder.getService and cleared by MediaBinder.clear and onDestroy; it stays null
     * until a client has called getService.
     */
    private static MediaPlayerService instance = null;

    /**
     * True only when a transient focus loss interrupted audio that was playing; a later focus gain
     * resumes playback only while this is true.
     */
    private boolean isPausedInCall = false;
    private AudioManager mAudioManager;
    private static final String TAG = "MEDIA PLAYER SERVICE";
    private static final String PREFS_NAME = "Prefs";
    /**
     * Passed through unchanged as the "parent" extra of the notification intent.
     */
    private Bundle mParent;

    public MediaPlayerService() {

    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getStreamUrl() {
        return this.mStreamUrl;
    }

    public static MediaPlayerService getInstance() {
        return instance;
    }

    public StatefulMediaPlayer getMediaPlayer() {
        return this.mPlayer;
    }

    /**
     * Each call builds a new player. A data source failure marks it ERROR, so prepareAsync is
     * skipped.
     */
    public void initializePlayer(String streamUrl, String title, Bundle parent) {
        mTitle = title;
        mParent = parent;
        mStreamUrl = streamUrl;
        mPlayer = new StatefulMediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(mStreamUrl);
        } catch (Exception e) {
            Log.e(TAG, "error setting data source");
            mPlayer.setState(StatefulMediaPlayer.MediaStates.ERROR);
        }
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        // Prepares asynchronously. Playback starts later in onPrepared, so a client must already
        // be set. A source that could not be set goes to onError instead.
        if (mPlayer.getState() != StatefulMediaPlayer.MediaStates.ERROR) mPlayer.prepareAsync();
        else onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        // Runs even when the source failed, so the prefs hold the last requested stream, not the
        // last successful one.
        savePrefs();
    }

    public class MediaBinder extends Binder {
        public MediaPlayerService getService() {
            // Publishing here means getInstance returns null until some client has bound and
            // called getService.
            instance = MediaPlayerService.this;
            return instance;
        }

        public void clear() {
            instance = null;
        }
    }
    private final IBinder mBinder = new MediaBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    public void setPausedInCall(Boolean pausedInCall) {
        isPausedInCall = pausedInCall;
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so no completion callback follows;
     * mClient must be set before this can run.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPlayer.reset();
        mClient.onError();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPlayer.setState(StatefulMediaPlayer.MediaStates.PREPARED);
        mClient.onInitializePlayerSuccess();
        startMediaPlayer();
    }

    /**
     * Returns 0 unless the player reports it has started, which avoids asking for the duration
     * before preparation.
     */
    public long getDuration() {
        if (mPlayer.isStarted()) {
            return mPlayer.getDuration();
        }
        return 0;
    }


    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    public void abandonFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setPausedInCall(false);
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        // The null check covers a player that stopMediaPlayer has already released and cleared.
        if (mPlayer != null) mPlayer.release();
        instance = null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch(focusChange) {
            // A temporary loss, such as a call, pauses playing audio and flags it for automatic
            // resume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                setPausedInCall(mPlayer.isPlaying());
                if (mPlayer.isPlaying()) pauseMediaPlayer();
                break;
            // A permanent loss stops the service and clears the flag, so a later gain will not
            // restart playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mPlayer.isPlaying()) pauseMediaPlayer();
                stopSelf();
                setPausedInCall(false);
                break;
            // Playback paused by the user stays paused, because only a transient loss sets
            // isPausedInCall.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPlayer != null) {
                    if (!mPlayer.isPlaying() && isPausedInCall) {
                        startMediaPlayer();
                        setPausedInCall(false);
                    }
                }
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed; the intent, which
        // may then be null, is ignored.
        return START_STICKY;
    }

    /**
     * Does nothing unless playing; it records playerPaused=true and removes the foreground
     * notification.
     */
    public void pauseMediaPlayer() {
        if (mPlayer.isPlaying()) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("playerPaused", true);
            editor.commit();
            mPlayer.pause();
            stopForeground(true);
        }
    }

    public void setClient(IMediaPlayerServiceClient client) {
        mClient = client;
    }

    /**
     * Notification id 1 is shared by every call, so repeated starts replace one notification. The
     * service enters the foreground before asking for focus.
     */
    public void startMediaPlayer() {

        Context context = getApplicationContext();
        Notification noti = new Notification(R.drawable.ic_launcher, getString(R.string.app_name),
                System.currentTimeMillis());
        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.putExtra("notification", true);
        notIntent.putExtra("title", mTitle);
        notIntent.putExtra("parent", mParent);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // replace its extras with the current title and parent.
        PendingIntent pendingIntent = PendingIntent.
                getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence contentTitle = getResources().getString(R.string.app_name);
        CharSequence contentText = mTitle;
        noti.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
        startForeground(1, noti);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // If focus is denied, the player stays unstarted while the foreground notification
        // remains.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mPlayer.start();
        }
    }

    public void savePrefs() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AudioStream", mStreamUrl);
        editor.putString("AudioTitle", mTitle);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * After this, mPlayer is null until initializePlayer creates a new one.
     */
    public void stopMediaPlayer() {
        stopForeground(true);
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    public void resetMediaPlayer() {
        stopForeground(true);
        mPlayer.reset();
    }

    /**
     * A stopped service that clients are still bound to is destroyed only after they unbind.
     */
    public void destroyService() {
        stopSelf();
    }

}
