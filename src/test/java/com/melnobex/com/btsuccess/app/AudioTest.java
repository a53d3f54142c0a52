/*
 * Robolectric tests of audio playback. The product screen and AudioPlayerActivity drive
 * MediaPlayerService, whose StatefulMediaPlayer is backed by a ShadowMediaPlayer fed with fixed
 * media info. setUp connects every bindService call to one real service, and the idle helper
 * advances the main looper's clock so that preparation, seeks, errors and completion actually
 * happen. The tests cover the toggles, seek limits, the notification intent, audio focus, resets
 * after errors and at the end of the stream, unbinding on close, and Library's time helpers.
 */
package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    // The product's item lives on the old media host; the app plays it from its media bucket.
    static final String ITEM_URL = "http://bgs.site.example/audio/welcome.mp3";
    /**
     * This is the bucket address for the item's path. The first test expects the service to stream
     * this URL, not ITEM_URL.
     */
    static final String STREAM = Library.AmazonS3Url("audio/welcome.mp3");

    private Application mApp;
    private MediaPlayerService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The host's part: a player that fails wrong calls as a device's does, media info for the
        // stream, and the real service behind bindService, which is not told of an unbind.
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // The stream lasts 120000 ms and takes 200 ms to prepare, which is why the tests idle 300
        // ms before expecting playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(120000, 200));
        mService = Robolectric.setupService(MediaPlayerService.class);
        // Every bindService call for MediaPlayerService receives this already-created service's
        // binder, so the tests can inspect mService directly.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MediaPlayerService.class), mService.onBind(null));
    }

    private static void idle(long millis) {
        // Runs the main looper's tasks that fall due within the given time, moving its clock
        // forward. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<DigitalProductActivity> openPanel() {
        DigitalItem item = new DigitalItem();
        item.setName("Welcome");
        item.setDownloadUrl(ITEM_URL);
        item.setIsLesson(false);
        ArrayList<DigitalItem> items = new ArrayList<>();
        items.add(item);
        Bundle product = new Bundle();
        product.putString("name", "Habits");
        product.putSerializable("items", items);
        // setup() takes the activity through create, start and resume, so its list and controls
        // exist before the click.
        ActivityController<DigitalProductActivity> screen = Robolectric.buildActivity(DigitalProductActivity.class,
                new Intent(mApp, DigitalProductActivity.class).putExtra("product", product)).setup();

        ListView list = (ListView) screen.get().findViewById(R.id.lvDigitalProducts);
        list.performItemClick(null, 1, 1); // position 0 is the header
        return screen;
    }

    @Test
    public void audioItemPlaysInThePanelThroughTheService() {
        ActivityController<DigitalProductActivity> screen = openPanel();
        DigitalProductActivity activity = screen.get();
        idle(300);

        StatefulMediaPlayer player = mService.getMediaPlayer();
        ToggleButton play = (ToggleButton) activity.findViewById(R.id.audioPlayerPlay);
        ToggleButton miniPlay = (ToggleButton) activity.findViewById(R.id.audioMiniPlay);
        assertEquals(STREAM, mService.getStreamUrl());
        assertTrue(player.isStarted());
        assertTrue(play.isChecked());
        assertTrue(miniPlay.isChecked());
        // Tapping the foreground notification opens MainActivity with the item name as "title",
        // which MainActivity passes on to AudioPlayerActivity as "name".
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Welcome", tap.getStringExtra("title"));

        // Either toggle pauses or resumes the same player, and the other toggle follows its state.
        play.performClick();
        assertTrue(player.isPaused());
        assertFalse(miniPlay.isChecked());
        miniPlay.performClick();
        assertTrue(player.isStarted());
        assertTrue(play.isChecked());

        // +-30 s, clamped at both ends of the 120 s stream
        assertEquals(30000, seekThenClick(player, 0, activity.findViewById(R.id.audioPlayerFF)));
        // 100000 plus 30000 would be 130000, which is past the 120000 end, so the position stops
        // at 120000. Rewinding from 20000 likewise stops at 0 rather than going to -10000.
        assertEquals(120000, seekThenClick(player, 100000, activity.findViewById(R.id.audioPlayerFF)));
        assertEquals(0, seekThenClick(player, 20000, activity.findViewById(R.id.audioPlayerRR)));

        SeekBar seek = (SeekBar) activity.findViewById(R.id.audioPlayerProgress);
        // 25 percent of the 120000 ms stream is 30000 ms, matching Library.progressToTimer(25,
        // 120000). It is the drop, not the progress change, that triggers the seek.
        seek.setProgress(25);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertEquals(30000, player.getCurrentPosition());
        assertClosesCleanly(screen);
    }

    // Closing the screen unbinds it from the service and stops its progress updates.
    private void assertClosesCleanly(ActivityController<?> screen) {
        TextView elapsed = (TextView) screen.get().findViewById(R.id.audioPlayerElapsed);
        screen.pause().stop().destroy();
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        // The elapsed label is read before waiting. If it is still the same after 2000 ms of
        // looper time, no progress update remains scheduled.
        String shown = elapsed.getText().toString();
        idle(2000);
        assertEquals(shown, elapsed.getText().toString());
    }

    private static int seekThenClick(StatefulMediaPlayer player, int position, View button) {
        // The seek completes on the looper, so each step idles before the next click or read.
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
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity activity = screen.get();
        ToggleButton play = (ToggleButton) activity.findViewById(R.id.audioPlayerPlay);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.audioPlayerProgress);

        // While the stream prepares, play, a seek and a seek-bar drop wait for it.
        assertFalse(mService.getMediaPlayer().isPrepared());
        play.performClick();
        activity.findViewById(R.id.audioPlayerFF).performClick();
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // 300 ms covers the 200 ms preparation, after which the play that was queued should have
        // started the stream.
        idle(300);

        assertTrue(mService.getMediaPlayer().isStarted());
        assertEquals("Welcome", mService.getTitle());
        assertTrue(play.isChecked());
        assertClosesCleanly(screen);
    }

    @Test
    public void seekControlsBeforeTheServiceConnectsDoNothing() {
        // bindService for the service now fails, so neither screen ever connects. The seek buttons
        // and the seek-bar drop must then return without throwing, which is all this test checks.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, MediaPlayerService.class));
        ActivityController<?>[] screens = {openPanel(), Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(mApp, AudioPlayerActivity.class).putExtra("url", STREAM)).setup()};
        for (ActivityController<?> screen : screens) {
            Activity activity = (Activity) screen.get();
            activity.findViewById(R.id.audioPlayerFF).performClick();
            activity.findViewById(R.id.audioPlayerRR).performClick();
            SeekBar seek = (SeekBar) activity.findViewById(R.id.audioPlayerProgress);
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() {
        // The player is started directly, without any screen; the client only absorbs the
        // service's callbacks.
        mService.initializePlayer(STREAM, "Welcome", null);
        mService.setClient(new NoClient());
        idle(300);
        assertTrue(mService.getMediaPlayer().isStarted());

        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(mService.getMediaPlayer().isPaused());
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mService.getMediaPlayer().isStarted());

        // A pause the user made is not resumed by a later call's loss and gain.
        mService.pauseMediaPlayer();
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mService.getMediaPlayer().isPaused());
    }

    @Test
    public void playerStateFollowsTheStream() {
        // A one-element array lets the anonymous client count errors.
        int[] errors = {0};
        mService.setClient(new NoClient() { public void onError() { errors[0]++; } });
        // A source that cannot be set is reported and the player reset, not prepared.
        mService.initializePlayer("http://bgs.site.example/audio/none.mp3", "None", null);
        assertTrue(mService.getMediaPlayer().isEmpty());
        assertEquals(1, errors[0]);

        // Playing to the end leaves nothing playing.
        mService.initializePlayer(STREAM, "Welcome", null);
        idle(300);
        assertTrue(mService.getMediaPlayer().isPlaying());
        // 121000 ms more takes the clock past the stream's end, which comes after 200 ms of
        // preparation plus 120000 ms of play.
        idle(121000);
        assertFalse(mService.getMediaPlayer().isPlaying());

        // A stream that fails while playing is reported and the player reset.
        String broken = Library.AmazonS3Url("audio/broken.mp3");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 200);
        // The error fires 5000 ms into playback, so idling 6000 ms covers it along with the 200 ms
        // preparation.
        info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        mService.initializePlayer(broken, "Broken", null);
        idle(6000);
        assertTrue(mService.getMediaPlayer().isEmpty());
        // The count is cumulative: one error from the failed source above, plus this one.
        assertEquals(2, errors[0]);
    }

    @Test
    public void timeAndProgressRules() {
        // 65000 ms is 65 s, one minute and five seconds. 3723000 ms is 3723 s, one hour, two
        // minutes and three seconds, so the hour form is used.
        assertEquals("1:05", Library.getTimeString(65000));
        assertEquals("1:02:03", Library.getTimeString(3723000));
        // A zero total gives 0 instead of dividing by zero. 30000 out of 120000 is 25 percent, and
        // 50 percent of 120000 is 60000 ms.
        assertEquals(0, Library.getProgressPercentage(5000, 0));
        assertEquals(25, Library.getProgressPercentage(30000, 120000));
        assertEquals(60000, Library.progressToTimer(50, 120000));
    }

    /**
     * Callbacks that do nothing, for tests that do not watch the service's progress; the error
     * test overrides onError.
     */
    private static class NoClient implements IMediaPlayerServiceClient {
        public void onInitializePlayerStart(String titleIn) {}
        public void onInitializePlayerSuccess() {}
        public void onError() {}
    }
}
