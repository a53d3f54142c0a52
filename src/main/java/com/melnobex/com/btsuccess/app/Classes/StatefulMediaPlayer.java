/*
 * Extends MediaPlayer with a recorded state, so callers can ask what phase the player is in before
 * calling a method that is only valid in certain states. Each overridden lifecycle method calls
 * the platform method first and records the new state only if that call returns normally. A
 * throwing call therefore leaves the previous state in place. The is... checks compare against
 * that recorded state.
 */
package com.melnobex.com.btsuccess.app.Classes;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class StatefulMediaPlayer extends MediaPlayer {
    public enum MediaStates {
        EMPTY, CREATED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, ERROR
    }

    /**
     * Left null by the URL constructor when setDataSource succeeds, so every is... check returns
     * false until a later call sets a state.
     */
    private MediaStates mState;
    private static final String TAG = "STATEFUL MEDIA PLAYER";

    public void setState(MediaStates state) {
        mState = state;
    }

    public MediaStates getState() {
        return mState;
    }

    public StatefulMediaPlayer() {
        super();
        setState(MediaStates.CREATED);
    }

    public StatefulMediaPlayer(String url) {
        super();

        // The stream type is set before the data source is given.
        setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            this.setDataSource(url);
        } catch (Exception e) {
            Log.e(TAG, "setDataSource failed");
            // Only a failed setDataSource sets a state in this constructor.
            setState(MediaStates.ERROR);
        }
    }

    public void prepare() throws IOException, IllegalStateException
    {
        super.prepare();
        // Recorded only after super.prepare() returns, since it blocks until preparation ends or
        // throws.
        setState(MediaStates.PREPARED);
    }

    public void prepareAsync() throws IllegalStateException
    {
        // PREPARED is recorded by the OnPreparedListener once asynchronous preparation finishes.
        super.prepareAsync();
        setState(MediaStates.PREPARING);
    }

    public void start() throws IllegalStateException
    {
        super.start();
        // If super.start() throws, the state stays as it was rather than becoming STARTED.
        setState(MediaStates.STARTED);
    }

    public void stop() throws IllegalStateException
    {
        super.stop();
        setState(MediaStates.STOPPED);
    }

    public void pause() throws IllegalStateException
    {
        super.pause();
        setState(MediaStates.PAUSED);
    }

    public void release()
    {
        super.release();
        // Release and reset both record EMPTY, so isEmpty cannot tell a released player from a
        // reset one.
        setState(MediaStates.EMPTY);
    }

    public void reset()
    {
        super.reset();
        setState(MediaStates.EMPTY);
    }

    public boolean isCreated() {
        return this.mState == MediaStates.CREATED;
    }

    public boolean isEmpty() {
        return this.mState == MediaStates.EMPTY;
    }

    public boolean isStopped() {
        return this.mState == MediaStates.STOPPED;
    }

    public boolean isStarted() {
        return this.mState == MediaStates.STARTED;
    }

    public boolean isPaused() {
        return this.mState == MediaStates.PAUSED;
    }

    public boolean isPreparing() {
        return this.mState == MediaStates.PREPARING;
    }

    public boolean isPrepared() {
        return this.mState == MediaStates.PREPARED;
    }

    /**
     * STARTED stays recorded after playback reaches the end, since completion calls none of these
     * methods, so the player is asked as well.
     */
    public boolean isPlaying() {
        return this.mState == MediaStates.STARTED && super.isPlaying();
    }
}
