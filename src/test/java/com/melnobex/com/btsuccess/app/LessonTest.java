/*
 * Checks how LessonActivity and MediaDialog open each kind of media. Video links go out in a view
 * intent, audio goes to AudioPlayerActivity, PDFs become a DownloadManager request whose
 * completion opens a chooser, and anything else gives a toast. lesson() builds the "lesson" bundle
 * and keeps one activity controller in mShown, stopping the previous lesson before showing the
 * next, as moving to a new screen would. Download requests and completions are driven through the
 * Downloads helper, and showDialog hosts each MediaDialog on a plain BaseActivity.
 */
package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.Fragments.MediaDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Controller of the lesson shown last; null until the first lesson() call.
     */
    private ActivityController<LessonActivity> mShown;

    /** Shows the lesson, stopping the one shown before, as the next screen would. */
    private LessonActivity lesson(String name, String downloadUrl, String videoUrl, boolean isDownload) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("downloadUrl", downloadUrl);
        bundle.putString("videoUrl", videoUrl);
        // isLesson is true in every call; with isDownload true the download URL decides the media
        // kind, as the pack case shows even with a video URL present.
        bundle.putBoolean("isLesson", true);
        bundle.putBoolean("isDownload", isDownload);
        bundle.putString("link", "http://www.site.example/lessons/" + name);
        // Stopping the earlier lesson first keeps two lessons from being resumed at once.
        if (mShown != null) {
            mShown.pause().stop();
        }
        mShown = Robolectric.buildActivity(LessonActivity.class,
                new Intent(mApp, LessonActivity.class).putExtra("lesson", bundle)).setup();
        return mShown.get();
    }

    private static void assertButton(LessonActivity activity, int text, int icon) {
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.mediaText)).getText().toString());
        ImageView mediaIcon = (ImageView) activity.findViewById(R.id.mediaIcon);
        // getCreatedFromResId tells which drawable resource the icon came from, so the icon is
        // checked by resource id, not by pixels.
        assertEquals(icon, shadowOf(mediaIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachKindOfLessonOpensItsWay() throws Exception {
        LessonActivity video = lesson("Lesson 1", "", "https://media.site.example/lesson1.mp4", false);
        assertEquals("Lesson 1", ((TextView) video.findViewById(R.id.txtLessonTitle)).getText().toString());
        assertButton(video, R.string.btn_watch, R.drawable.ic_playicon);
        // The ShareActionProvider's default history model holds the share intent, whose text must
        // carry the lesson link built in lesson(), space included.
        assertTrue(ActivityChooserModel.get(video, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent()
                .getStringExtra(Intent.EXTRA_TEXT).contains("http://www.site.example/lessons/Lesson 1"));
        Downloads.otherEnds(mApp);
        video.findViewById(R.id.btnPlayMedia).performClick();
        Intent watch = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        // A lesson with only a video URL and isDownload false opens that URL in a plain
        // ACTION_VIEW intent.
        assertEquals(Uri.parse("https://media.site.example/lesson1.mp4"), watch.getData());

        LessonActivity audio = lesson("Lesson 2", "https://media.site.example/lesson2.mp3", "", true);
        assertButton(audio, R.string.btn_listen, R.drawable.ic_audioicon);
        audio.findViewById(R.id.btnPlayMedia).performClick();
        Intent listen = shadowOf(audio).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), listen.getComponent().getClassName());
        // An mp3 download URL goes to the app's own audio player with the URL and the lesson name.
        assertEquals("https://media.site.example/lesson2.mp3", listen.getStringExtra("url"));
        assertEquals("Lesson 2", listen.getStringExtra("name"));

        // A PDF on the learning host is fetched from the media bucket, then offered to a viewer.
        LessonActivity pdf = lesson("Outline", "https://media.learning-host.example/speaking/outline.pdf", "", true);
        assertButton(pdf, R.string.btn_read, R.drawable.ic_readicon);
        pdf.findViewById(R.id.btnPlayMedia).performClick();
        // The requested URI is Library.AmazonS3Url applied to the path after the learning host,
        // here speaking/outline.pdf.
        assertEquals(Uri.parse(Library.AmazonS3Url("speaking/outline.pdf")), shadowOf(Downloads.onlyRequest(mApp)).getUri());
        // Nothing opens until the download completes.
        assertNull(shadowOf(pdf).getNextStartedActivity());
        Downloads.complete(mApp);
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The chooser wraps a view intent typed application/pdf on the local copy, whose file name
        // matches the last URL segment.
        assertTrue(view.getData().getPath().endsWith("/outline.pdf"));
        Downloads.otherEnds(mApp);
        // After Downloads.otherEnds nothing more starts, so the finished download opens its
        // chooser only once.
        assertNull(shadowOf(pdf).getNextStartedActivity());
    }

    @Test
    public void unplayableLessonToastsAndIsNotClickable() {
        LessonActivity pack = lesson("Practice Pack", "https://media.site.example/pack.zip", "https://media.site.example/l4.mp4", true);
        // The toast comes at setup, before any click, and the button is left unclickable.
        assertEquals(mApp.getString(R.string.msg_file_unplayable), ShadowToast.getTextOfLatestToast());
        assertFalse(pack.findViewById(R.id.btnPlayMedia).isClickable());
    }

    private MediaDialog showDialog(BaseActivity host, String url, int fileType) {
        // The third argument is null and the last an empty bundle; the fileType argument chooses
        // the dialog's kind.
        MediaDialog dialog = MediaDialog.newInstance("Welcome", url, null, fileType, new Bundle());
        dialog.show(host.getFragmentManager(), "media");
        // Idling the main looper lets the fragment transaction and dialog creation run, so
        // getDialog() and its views exist on return.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void mediaDialogShowsItsTypeAndOpensIt() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Each row is {file type, expected cover drawable, expected button text} for types 1
        // video, 2 audio and 3 PDF.
        int[][] types = {
                {1, R.drawable.placeholder_video, R.string.btn_watch},
                {2, R.drawable.placeholder_music, R.string.btn_listen},
                {3, R.drawable.placeholder_pdf, R.string.btn_read}};
        for (int[] type : types) {
            MediaDialog dialog = showDialog(host, "https://media.site.example/welcome", type[0]);
            ImageView cover = (ImageView) dialog.getDialog().findViewById(R.id.dialogImage);
            assertEquals(type[1], shadowOf(cover.getDrawable()).getCreatedFromResId());
            assertEquals(host.getString(type[2]),
                    ((Button) dialog.getDialog().findViewById(R.id.dialogButton)).getText().toString());
            // Dismissed so the next show builds a fresh dialog in the same host.
            dialog.dismiss();
        }

        showDialog(host, "https://media.site.example/welcome.mp4", 1).getDialog().findViewById(R.id.dialogButton).performClick();
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://media.site.example/welcome.mp4", video.getStringExtra("url"));
        assertEquals("Welcome", video.getStringExtra("name"));

        // The audio dialog starts playback from dialogPlayButton rather than dialogButton.
        showDialog(host, "https://media.site.example/welcome.mp3", 2).getDialog().findViewById(R.id.dialogPlayButton).performClick();
        Intent audio = shadowOf(host).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("Welcome", audio.getStringExtra("name"));

        showDialog(host, "https://media.site.example/guide.pdf", 3).getDialog().findViewById(R.id.dialogButton).performClick();
        // The PDF type downloads first and offers the file through a chooser once
        // Downloads.complete reports it done.
        Downloads.complete(mApp);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());

        showDialog(host, "https://media.site.example/pack.zip", 4).getDialog().findViewById(R.id.dialogButton).performClick();
        assertEquals("Unable to play this file", ShadowToast.getTextOfLatestToast());
        // The PDF and the last dialog are still up: neither opens nor looks up another download.
        Downloads.otherEnds(mApp);
        assertNull(shadowOf(host).getNextStartedActivity());

        MediaDialog failing = showDialog(host, "https://media.site.example/other.pdf", 3);
        failing.getDialog().findViewById(R.id.dialogButton).performClick();
        // Request id 1 is marked failed through the DownloadManager shadow, and a completion
        // broadcast for id 1 is then sent by hand; idling delivers it to the registered receiver.
        shadowOf(shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        // A failed download must still hide the dialog's spinner.
        assertEquals(View.GONE, failing.getDialog().findViewById(R.id.dialogProgress).getVisibility());
    }
}
