/*
 * Plays the intent's video URL in a VideoView, with an AudioController as its media controller.
 */
package com.melnobex.com.btsuccess.app;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.melnobex.com.btsuccess.app.Classes.AudioController;

/**
 * Plays the video at the "url" extra, titled by the "name" extra.
 */
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setTitle(getIntent().getStringExtra("name"));

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        AudioController controller = new AudioController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        // start may run before the stream is prepared. VideoView keeps the request and begins
        // playback once preparation finishes.
        videoView.start();
    }
}
