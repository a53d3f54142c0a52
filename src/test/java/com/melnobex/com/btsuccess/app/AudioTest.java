package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.melnobex.com.btsuccess.app.Classes.DigitalItem;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.Classes.StatefulMediaPlayer;
import com.melnobex.com.btsuccess.app.Interfaces.IMediaPlayerServiceClient;
import com.melnobex.com.btsuccess.app.Services.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    // The product's item lives on the old media host; the app plays it from its media bucket.
    static final String ITEM_URL = "http://bgs.site.example/audio/welcome.mp3";
    static final String STREAM = Library.AmazonS3Url("audio/welcome.mp3");

    private Application mApp;
    private MediaPlayerService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The host's part: media info for the stream, and the real service behind bindService.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(120000, 200));
        mService = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MediaPlayerService.class), mService.onBind(null));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void audioItemPlaysInThePanelThroughTheService() {
        DigitalItem item = new DigitalItem();
        item.setName("Welcome");
        item.setDownloadUrl(ITEM_URL);
        item.setIsLesson(false);
        ArrayList<DigitalItem> items = new ArrayList<>();
        items.add(item);
        Bundle product = new Bundle();
        product.putString("name", "Habits");
        product.putSerializable("items", items);
        DigitalProductActivity activity = Robolectric.buildActivity(DigitalProductActivity.class,
                new Intent(mApp, DigitalProductActivity.class).putExtra("product", product)).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.lvDigitalProducts);
        list.performItemClick(null, 1, 1); // position 0 is the header
        idle(300);

        StatefulMediaPlayer player = mService.getMediaPlayer();
        ToggleButton play = (ToggleButton) activity.findViewById(R.id.audioPlayerPlay);
        ToggleButton miniPlay = (ToggleButton) activity.findViewById(R.id.audioMiniPlay);
        assertEquals(STREAM, mService.getStreamUrl());
        assertTrue(player.isStarted());
        assertTrue(play.isChecked());
        assertTrue(miniPlay.isChecked());
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Welcome", tap.getStringExtra("title"));

        play.performClick();
        assertTrue(player.isPaused());
        assertFalse(miniPlay.isChecked());
        miniPlay.performClick();
        assertTrue(player.isStarted());
        assertTrue(play.isChecked());

        // +-30 s, clamped at both ends of the 120 s stream
        assertEquals(30000, seekThenClick(player, 0, activity.findViewById(R.id.audioPlayerFF)));
        assertEquals(120000, seekThenClick(player, 100000, activity.findViewById(R.id.audioPlayerFF)));
        assertEquals(0, seekThenClick(player, 20000, activity.findViewById(R.id.audioPlayerRR)));

        SeekBar seek = (SeekBar) activity.findViewById(R.id.audioPlayerProgress);
        seek.setProgress(25);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertEquals(30000, player.getCurrentPosition());
    }

    private static int seekThenClick(StatefulMediaPlayer player, int position, View button) {
        player.seekTo(position);
        idle(0);
        button.performClick();
        idle(0);
        return player.getCurrentPosition();
    }

    @Test
    public void audioScreenPlaysItsUrl() {
        Intent intent = new Intent(mApp, AudioPlayerActivity.class)
                .putExtra("url", STREAM).putExtra("name", "Welcome");
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        idle(300);

        assertTrue(mService.getMediaPlayer().isStarted());
        assertEquals("Welcome", mService.getTitle());
        assertTrue(((ToggleButton) activity.findViewById(R.id.audioPlayerPlay)).isChecked());
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() {
        mService.initializePlayer(STREAM, "Welcome", null);
        mService.setClient(new NoClient());
        idle(300);
        assertTrue(mService.getMediaPlayer().isStarted());

        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(mService.getMediaPlayer().isPaused());
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mService.getMediaPlayer().isStarted());

        // A pause the user made is not resumed by a later gain.
        mService.pauseMediaPlayer();
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mService.getMediaPlayer().isPaused());
    }

    @Test
    public void timeAndProgressRules() {
        assertEquals("1:05", Library.getTimeString(65000));
        assertEquals("1:02:03", Library.getTimeString(3723000));
        assertEquals(0, Library.getProgressPercentage(5000, 0));
        assertEquals(25, Library.getProgressPercentage(30000, 120000));
        assertEquals(60000, Library.progressToTimer(50, 120000));
    }

    private static class NoClient implements IMediaPlayerServiceClient {
        public void onInitializePlayerStart(String titleIn) {}
        public void onInitializePlayerSuccess() {}
        public void onError() {}
    }
}
