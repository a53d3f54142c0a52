/*
 * Covers the library tab, the product screen and the parsing helpers behind them, with
 * StandInServer.start() run before each test. library() stores the signed-in flag and customer id
 * in the "Prefs" preferences and opens MainActivity on its library tab. It then waits for the
 * library spinner to go, after which tests tap rows and check the intents, views, toasts and
 * download requests that follow. Product tests take the intent from tapping customer 42's first
 * product, build DigitalProductActivity from it, then follow its results into PDFViewActivity and
 * VideoPlayerActivity. The last tests call the adapters, Library.mediaTypeFromUrl and the
 * LibraryFragment JSON readers directly.
 */
package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnobex.com.btsuccess.app.Adapters.DigitalProductListAdapter;
import com.melnobex.com.btsuccess.app.Adapters.DigitalProgramListAdapter;
import com.melnobex.com.btsuccess.app.Classes.DigitalItem;
import com.melnobex.com.btsuccess.app.Classes.DigitalProduct;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.Fragments.LibraryFragment;
import com.melnobex.com.btsuccess.app.Interfaces.OnFeedFinishedListener;
import com.melnobex.com.btsuccess.app.Services.MediaPlayerService;
import com.melnobex.com.btsuccess.app.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    /** The library tab for a customer (null: signed out), once the stand-in has answered. */
    private ActivityController<MainActivity> library(Integer customer) throws Exception {
        // commit stores the values before the activity is built, so it reads the new state; a null
        // customer is stored as signed out with id 0.
        mApp.getSharedPreferences("Prefs", 0).edit()
                .putBoolean("authenticated", customer != null).putInt("CustomerID", customer == null ? 0 : customer).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(mApp, MainActivity.class).putExtra("Tab", "library")).setup();
        View progress = main.get().findViewById(R.id.libraryProgress);
        // The spinner reaching GONE marks the answer handled, whether it listed items, found none
        // or failed.
        Wait.until(() -> progress.getVisibility() == View.GONE);
        return main;
    }

    /** Taps the library's first product, as customer 42, and returns the intent it starts. */
    private Intent firstProductOf42() throws Exception {
        // Customer 42's library is loaded first; position 0 of its list is then the first product.
        MainActivity main = library(42).get();
        ((ListView) main.findViewById(R.id.listDigitalProducts)).performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void signedOutLibraryOffersSignIn() throws Exception {
        MainActivity main = library(null).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.libraryNotLoggedIn).getVisibility());
        main.findViewById(R.id.btnLibraryLogin).performClick();
        // The sign-in button sends the user to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void libraryListsDownloadsThenCoursesAndOpensAProduct() throws Exception {
        ActivityController<MainActivity> full = library(42);
        ListView list = (ListView) full.get().findViewById(R.id.listDigitalProducts);
        // Download products are expected before e-learning courses, in exactly this order.
        String[] expected = {"Morning Habits Program", "Focused Goals Toolkit", "Confident Speaking Course"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.txtProgramTitle)).getText().toString());
        }
        assertEquals(View.GONE, full.get().findViewById(R.id.libraryNoItems).getVisibility());
        assertEquals(View.GONE, full.get().findViewById(R.id.libraryNotLoggedIn).getVisibility());

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(full.get()).getNextStartedActivity();
        assertEquals(DigitalProductActivity.class.getName(), open.getComponent().getClassName());
        Bundle product = open.getBundleExtra("product");
        assertEquals("Morning Habits Program", product.getString("name"));
        // The items travel as a Serializable ArrayList of DigitalItem, hence the unchecked cast.
        ArrayList<DigitalItem> items = (ArrayList<DigitalItem>) product.getSerializable("items");
        assertEquals(3, items.size());
        assertEquals("Welcome and Overview", items.get(0).getName());
        assertEquals("Habit Tracker Workbook", items.get(2).getName());

        // The first activity is paused and stopped before the second opens, as leaving it for a
        // new screen would.
        full.pause().stop();
        MainActivity empty = library(7).get();
        // Customer 7 has an empty library, so the no-items view shows and the adapter is empty.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.libraryNoItems).getVisibility());
        assertEquals(0, ((ListView) empty.findViewById(R.id.listDigitalProducts)).getAdapter().getCount());
    }

    @Test
    public void refreshEmptiesTheShownListAndBadAnswersEndTheSpinner() throws Exception {
        MainActivity main = library(42).get();
        ListView list = (ListView) main.findViewById(R.id.listDigitalProducts);
        FeedTest.pull(main.findViewById(R.id.ptr_layout));
        // The pull empties the list at once, before the refresh's answer comes back.
        assertEquals(0, list.getCount());

        // Answers without "d", or none at all, before the refresh's own answer arrives
        LibraryFragment fragment = (LibraryFragment) main.getSupportFragmentManager().findFragmentByTag("library");
        // APITask is an inner class, so its constructor takes the enclosing LibraryFragment as its
        // first argument; reflection reaches it by its binary name.
        Object task = ReflectionHelpers.callConstructor(Class.forName(LibraryFragment.class.getName() + "$APITask"),
                ClassParameter.from(LibraryFragment.class, fragment));
        ReflectionHelpers.callInstanceMethod(task, "setOnFeedFinishedListener", ClassParameter.from(OnFeedFinishedListener.class, fragment));
        for (JSONObject answer : new JSONObject[] {new JSONObject(), null}) {
            main.findViewById(R.id.libraryProgress).setVisibility(View.VISIBLE);
            // Calling onPostExecute directly hands over the answer with no background work; the
            // progress view is forced visible beforehand, so GONE proves this very call hid it.
            ReflectionHelpers.callInstanceMethod(task, "onPostExecute", ClassParameter.from(JSONObject.class, answer));
            assertEquals(View.GONE, main.findViewById(R.id.libraryProgress).getVisibility());
            assertEquals("Unable to load your library", ShadowToast.getTextOfLatestToast());
        }

        // Courses alone are listed
        fragment.onDataReady(new JSONObject("{ELearningCourses: [{Name: 'Course', ThumbnailURL: '', Lessons: []}]}"));
        // The answer given to onDataReady has one course and no downloads, so the single row is
        // that course.
        assertEquals(1, list.getCount());
    }

    @Test
    public void productScreenPlaysVideoAndOpensPdfAfterDownload() throws Exception {
        Intent open = firstProductOf42();
        ActivityController<DigitalProductActivity> screen = Robolectric.buildActivity(DigitalProductActivity.class, open).setup();
        DigitalProductActivity product = screen.get();
        Downloads.otherEnds(mApp);
        assertEquals("Morning Habits Program", ((TextView) product.findViewById(R.id.txtDPTitle)).getText().toString());
        ListView items = (ListView) product.findViewById(R.id.lvDigitalProducts); // header at 0

        // Position 2 is the video item, the header at 0 pushing items one down.
        items.performItemClick(null, 2, 2);
        Intent video = shadowOf(product).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://media.site.example/video/first-habit.mp4", video.getStringExtra("url"));
        assertEquals("Morning Habits Program", video.getStringExtra("name"));

        items.performItemClick(null, 3, 3);
        // This item's PDF URL is requested unchanged.
        assertEquals(Uri.parse("https://media.site.example/pdf/habit-tracker.pdf"), shadowOf(Downloads.onlyRequest(mApp)).getUri());
        assertNull(shadowOf(product).getNextStartedActivity());
        Downloads.complete(mApp);
        Intent pdf = shadowOf(product).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Habit Tracker Workbook", pdf.getStringExtra("title"));
        // The local copy lands in the app's external Downloads folder under the URL's last
        // segment, and its full path travels as the pdfName extra.
        File local = new File(mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "habit-tracker.pdf");
        assertEquals(local.getPath(), pdf.getStringExtra("pdfName"));
        Downloads.otherEnds(mApp);
        assertNull(shadowOf(product).getNextStartedActivity());
        // The product screen is stopped before the viewer is built from the captured intent.
        screen.pause().stop();

        PDFViewActivity viewer = Robolectric.buildActivity(PDFViewActivity.class, pdf).setup().get();
        assertEquals("Habit Tracker Workbook", viewer.getTitle().toString());
        LinearLayout pages = (LinearLayout) viewer.findViewById(R.id.pdfPages);
        // The served PDF is expected to render as two pages, each an ImageView.
        assertEquals(2, pages.getChildCount());
        for (int i = 0; i < pages.getChildCount(); i++) {
            assertTrue(pages.getChildAt(i) instanceof ImageView);
        }

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        assertEquals("Morning Habits Program", player.getTitle().toString());
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals("https://media.site.example/video/first-habit.mp4", videoView.getVideoURIString());
        // START shows the player was told to begin playing during setup.
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
    }

    @Test
    public void productScreenCopesWithAPlayerlessServiceAFailedPdfAndAudioTaps() throws Exception {
        Intent open = firstProductOf42();
        // The service runs, with its player released
        MediaPlayerService idle = Robolectric.setupService(MediaPlayerService.class);
        idle.stopMediaPlayer();
        ((MediaPlayerService.MediaBinder) idle.onBind(null)).getService();
        // Registering a running MediaPlayerService with the ActivityManager shadow makes a
        // running-services query report it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApp, MediaPlayerService.class);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // bindService then connects to the binder of a second, freshly set-up service.
        shadowOf(mApp).setComponentNameAndServiceForBindService(running.service,
                Robolectric.setupService(MediaPlayerService.class).onBind(null));
        // Registers 60000 ms of duration and no preparation delay for the welcome audio URL, so
        // ShadowMediaPlayer can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Library.AmazonS3Url("audio/welcome.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        DigitalProductActivity product = Robolectric.buildActivity(DigitalProductActivity.class, open).setup().get();
        ListView items = (ListView) product.findViewById(R.id.lvDigitalProducts);

        items.performItemClick(null, 2, 2);
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());

        items.performItemClick(null, 3, 3);
        // The failed status is set before the completion is sent, so the completion finds the
        // request failed.
        shadowOf(Downloads.onlyRequest(mApp)).setStatus(DownloadManager.STATUS_FAILED);
        Downloads.sendComplete(mApp);
        assertEquals(View.GONE, product.findViewById(R.id.pdfProgress).getVisibility());
        assertEquals("Unable to download this file", ShadowToast.getTextOfLatestToast());

        // Position 1 is the audio item; it is tapped twice, idling after each tap so posted work
        // runs.
        for (int tap = 0; tap < 2; tap++) {
            items.performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two taps must still leave exactly one child in the panel container.
        assertEquals(1, ((ViewGroup) product.findViewById(R.id.slidingPanelContainer)).getChildCount());
    }

    @Test
    public void reusedRowsDropTheOldImage() {
        ArrayList<DigitalProduct> products = new ArrayList<>();
        products.add(new DigitalProduct());
        DigitalItem item = new DigitalItem();
        item.setImageUrl("http://www.shop.example");
        ArrayList<DigitalItem> items = new ArrayList<>();
        items.add(item);
        // Both adapters go through the same check: build a row, then rebind it as convertView.
        for (BaseAdapter adapter : new BaseAdapter[] {new DigitalProgramListAdapter(mApp, products), new DigitalProductListAdapter(mApp, items)}) {
            View row = adapter.getView(0, null, null);
            ImageView image = (ImageView) ((ViewGroup) row).getChildAt(0);
            // The row's first child must be its ImageView, as the cast assumes.
            image.setImageDrawable(new ColorDrawable()); // the image of the row's earlier item
            adapter.getView(0, row, null);
            // Rebinding must clear the drawable, so a reused row does not keep the previous item's
            // image.
            assertNull(image.getDrawable());
        }
    }

    @Test
    public void unplayableLessonToasts() {
        DigitalItem pack = new DigitalItem();
        pack.setName("Lesson 4: Practice Pack");
        pack.setDownloadUrl("https://media.site.example/courses/speaking/lesson4-pack.zip");
        pack.setVideoUrl("https://media.site.example/courses/speaking/lesson4.mp4");
        pack.setIsLesson(true);
        pack.setIsDownload(true);
        ArrayList<DigitalItem> items = new ArrayList<>();
        items.add(pack);
        Bundle product = new Bundle();
        product.putString("name", "Confident Speaking Course");
        product.putSerializable("items", items);
        DigitalProductActivity screen = Robolectric.buildActivity(DigitalProductActivity.class,
                new Intent(mApp, DigitalProductActivity.class).putExtra("product", product)).setup().get();

        ((ListView) screen.findViewById(R.id.lvDigitalProducts)).performItemClick(null, 1, 1);
        // Position 1 is the pack, the header taking 0; with isDownload true its zip download URL
        // makes it unplayable despite the mp4 video URL.
        assertEquals("Unable to play this file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void mediaTypesAndLibraryJsonReading() throws Exception {
        assertEquals(1, Library.mediaTypeFromUrl("https://m.example/a.mp4"));
        // Matching ignores case, so A.MP3 counts as audio.
        assertEquals(2, Library.mediaTypeFromUrl("https://m.example/A.MP3"));
        assertEquals(3, Library.mediaTypeFromUrl("https://m.example/a.pdf"));
        assertEquals(4, Library.mediaTypeFromUrl("https://m.example/a.zip"));
        // A null URL falls into type 4 rather than throwing.
        assertEquals(4, Library.mediaTypeFromUrl(null));

        LibraryFragment fragment = new LibraryFragment();
        // Unquoted keys and single-quoted strings are accepted by org.json's lenient parser.
        ArrayList<DigitalItem> downloads = fragment.getDownloadItems(new JSONArray("["
                + "{Name:'Talk', DownloadPath:'https://m.example/talk.mp3', Ordinal:1},"
                + "{Name:'Bonus', DownloadPath:'https://m.example/bonus.zip', Ordinal:2},"
                + "{Name:'Broken', Ordinal:3},"
                + "{Name:'Guide', DownloadPath:'https://m.example/guide.pdf', Ordinal:4}]"));
        // Of the four entries only the mp3 is kept: the zip and the PDF are dropped, and Broken
        // has no DownloadPath.
        assertEquals(1, downloads.size());
        assertEquals("Talk", downloads.get(0).getName());

        // Template for one lesson; the three %s fill Name, DownloadURL and VideoURL in that order.
        String lesson = "{Name:'%s', DownloadURL:'%s', Ordinal:1, FirstFrameURL:'', IsDownload:true,"
                + " HDVideoURL:'', VideoURL:'%s', WatchedSeconds:0}";
        ArrayList<DigitalItem> lessons = fragment.getELearningItems(new JSONArray("["
                + String.format(lesson, "Pack", "https://m.example/pack.zip", "https://m.example/pack.mp4") + ","
                + String.format(lesson, "Nothing", "https://m.example/none.zip", "") + "]"));
        // Nothing has an empty VideoURL and a zip download, so it is dropped; Pack is kept through
        // its video URL and marked as a lesson.
        assertEquals(1, lessons.size());
        assertEquals("Pack", lessons.get(0).getName());
        assertTrue(lessons.get(0).isLesson());
    }
}
