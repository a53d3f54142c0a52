/*
 * Drives the main screen's blog feed and the article screen under Robolectric, with
 * StandInServer.start() run before each test; the counts, titles and links asserted below are
 * those its answers yield. Feed tests build MainActivity and wait in loadedFeed until the list
 * adapter holds rows. They then click rows, pull to refresh, or pause and resume, and check the
 * intents and views that follow. The article test hands ArticleDetailActivity a hand-built bundle
 * with the keys a feed click sends. The last two tests call RssReader, API and DateUtils directly,
 * and pull is package-visible so LibraryTest can reuse the same drag.
 */
package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Classes.API;
import com.melnobex.com.btsuccess.app.Classes.DateUtils;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.RssReader.RssItem;
import com.melnobex.com.btsuccess.app.RssReader.RssReader;
import com.melnobex.com.btsuccess.app.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The application from RuntimeEnvironment serves as the Context for intents and asset reads.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    /**
     * Returns only once Wait.until sees an adapter that is set and non-empty, so callers can count
     * rows without racing the background load; the same ListView object is returned, so a reload
     * shows up as a new adapter on it.
     */
    private ListView loadedFeed(MainActivity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.lvBlogFeed);
        Wait.until(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        return list;
    }

    @Test
    public void feedListsArticlesUnderTheNewestVideoAndOpensOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loadedFeed(activity);
        // Once header and footer views are added, ListView wraps the feed adapter, so its count is
        // 1 header + 5 articles + 1 footer = 7, which is why the count below is written 5 + 2.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(5 + 2, list.getAdapter().getCount());
        assertEquals("How to Keep a Promise to Yourself",
                ((TextView) activity.findViewById(R.id.txtYoutubeTitle)).getText().toString());

        activity.findViewById(R.id.btnYTPlay).performClick();
        // Idling the main looper runs what the play button posted, so the player frame and its
        // WebView exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout player = (FrameLayout) activity.findViewById(R.id.youtubeFragment);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The WebView sits as the first child of the player frame's first child; its last loaded
        // URL must carry the newest video's id.
        WebView video = (WebView) ((ViewGroup) player.getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(video).getLastLoadedUrl().contains("stdIn0003cc"));

        list.performItemClick(null, 0, 0); // the video header holds no article
        assertNull(shadowOf(activity).getNextStartedActivity());
        RssItem first = (RssItem) list.getItemAtPosition(1);
        assertEquals("Small Wins Add Up", first.getTitle());
        // Position 1 is the first article because the video header takes position 0.
        list.performItemClick(null, 1, 1);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        Bundle item = article.getBundleExtra("item");
        assertEquals("Small Wins Add Up", item.getString("title"));
        // The pubdate extra is the relative age text, not the raw date, so it is compared with the
        // same DateUtils call on the item's date.
        assertEquals(DateUtils.getDateDifference(first.getPubDate()), item.getString("pubdate"));
        assertEquals("http://www.site.example/blog/small-wins-add-up", item.getString("link"));
        assertTrue(item.getString("content").startsWith("<p><img"));
    }

    @Test
    public void pullingTheFeedDownReloadsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loadedFeed(activity);
        // Kept to show below that the reload installs a new adapter rather than refilling the old
        // one.
        ListAdapter before = list.getAdapter();

        pull(activity.findViewById(R.id.ptr_layout_content));
        // The progress view is checked straight after the drag, before any wait, so the refresh
        // must already have started on the move.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentProgress).getVisibility());

        // Waits for the reloaded rows; the header count staying at 1 shows the reload adds no
        // second video header.
        loadedFeed(activity);
        assertNotSame(before, list.getAdapter());
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(5 + 2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.contentProgress).getVisibility());
    }

    /** A pull down from the top of a pull-to-refresh layout. */
    static void pull(View layout) {
        // Both events share one down time; the move goes from y=20 to y=400 at x=50, a 380 px
        // downward drag, and no up event is sent.
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
    }

    @Test
    public void aFailedFeedReadStopsTheSpinnerAndAPullLoadsIt() throws Exception {
        MainActivity activity;
        // While this property is set the first load is expected to fail, which the spinner
        // reaching GONE marks.
        System.setProperty("standin.feedDown", "true");
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final View progress = activity.findViewById(R.id.contentProgress);
            Wait.until(() -> progress.getVisibility() == View.GONE);
        } finally {
            // Cleared in finally so it cannot leak into the pull below or into later tests, even
            // when the wait throws.
            System.clearProperty("standin.feedDown");
        }
        pull(activity.findViewById(R.id.ptr_layout_content));
        // With the property cleared, the pull alone must bring the full 7-row list.
        assertEquals(5 + 2, loadedFeed(activity).getAdapter().getCount());
    }

    @Test
    public void aLoadCancelledByAPauseStartsAgainOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The feed is read, but its result is not yet handed to the main thread.
        CountDownLatch read = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its runnables one at a time in queue order, so this countDown runs
        // only after the tasks queued before it have finished; the 10 s bound turns a stuck
        // executor into a failed assert.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        assertTrue(read.await(10, TimeUnit.SECONDS));
        // The pause comes while a result is pending; the resume must start a load that loadedFeed
        // then sees, and the spinner must end GONE.
        controller.pause().resume();
        loadedFeed(controller.get());
        assertEquals(View.GONE, controller.get().findViewById(R.id.contentProgress).getVisibility());
    }

    @Test
    public void articleShowsItsContentSharesAndGoesUp() throws Exception {
        // Uses the same four keys, title, pubdate, content and link, that a feed row click puts in
        // the "item" bundle.
        Bundle item = new Bundle();
        item.putString("title", "Small Wins Add Up");
        item.putString("pubdate", "15 days ago");
        item.putString("content", "<p><img src=\"http://www.site.example/a.jpg\"></p><p>Pick a small step.</p>");
        item.putString("link", "http://www.site.example/blog/small-wins-add-up");
        ArticleDetailActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(mApp, ArticleDetailActivity.class).putExtra("item", item)).setup().get();

        assertEquals("Small Wins Add Up", ((TextView) activity.findViewById(R.id.tvArticleTitle)).getText().toString());
        assertEquals("15 days ago", ((TextView) activity.findViewById(R.id.tvArticlePubDate)).getText().toString());
        WebView content = (WebView) activity.findViewById(R.id.wvArticleDetail);
        // The article HTML goes through loadDataWithBaseURL, so the shadow's last call holds both
        // the markup and its base.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>Pick a small step.</p>"));
        // The style's font is found from the page's base, the assets folder.
        assertEquals("file:///android_asset/", shadowOf(content).getLastLoadDataWithBaseURL().baseUrl);
        // open throws IOException if the font is absent, so this line fails the test when the
        // asset the style needs is missing.
        mApp.getAssets().open("fonts/RobotoCondensed-Light.ttf").close();
        assertTrue(MainActivityTest.sharedText(activity).contains("http://www.site.example/blog/small-wins-add-up"));

        // Scrolling down past 400 px hides the action bar, scrolling back up shows it.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.articleView)).getChildAt(0);
        // A 5000 px tall child gives the page room to scroll to 600 px inside the 800 px window.
        page.addView(new View(activity), new ViewGroup.LayoutParams(10, 5000));
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 480 x 800 gives every view a real
        // size before the scrolls below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        activity.findViewById(R.id.articleView).scrollTo(0, 600);
        assertFalse(activity.getActionBar().isShowing());
        // 500 is still past 400, so the bar returns because the scroll went up, not because of
        // where it stopped.
        activity.findViewById(R.id.articleView).scrollTo(0, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar's animation
        assertTrue(activity.getActionBar().isShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_item_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.site.example/blog/small-wins-add-up"), browser.getData());

        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertEquals("content", up.getStringExtra("Tab"));
        // FLAG_ACTIVITY_CLEAR_TOP brings an already running MainActivity forward and closes the
        // activities above it, and the Tab extra names the content tab to show.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void rssReaderParsesDatesAndFallsBackToTheDescription() throws Exception {
        // Reads the same feed URL the app uses.
        ArrayList<RssItem> items = RssReader.read(new URL(Library.FEED_URL)).getRssItems();
        assertEquals(5, items.size());
        assertEquals(1796113800000L, items.get(0).getPubDate().getTime()); // Tue, 01 Dec 2026 08:30:00 +0000
        assertTrue(items.get(0).getContent().startsWith("<p><img"));
        assertEquals("http://www.site.example/blog/small-wins-add-up", items.get(0).getLink());
        // The fifth item is expected to fall back to its description text for its content.
        assertTrue(items.get(4).getContent().startsWith("<p>Rest is part of the work"));
        // A search path the server does not know must yield null rather than a video.
        assertNull(new API().getYouTubeVideo(Library.HOST + "/no-such-search"));
    }

    @Test
    public void agesAreTruncatedToTheirUnit() {
        // Each age is subtracted from the clock a few milliseconds before DateUtils reads the
        // clock again, so cases on exact unit boundaries, like 5 * minute, must still truncate to
        // that unit.
        long minute = 60 * 1000L, hour = 60 * minute, day = 24 * hour;
        assertEquals("1 minute ago", ago(90 * 1000L));
        assertEquals("5 minutes ago", ago(5 * minute));
        // 90 minutes truncates to 1 hour, just as 90 seconds truncates to 1 minute above.
        assertEquals("1 hour ago", ago(90 * minute));
        assertEquals("3 hours ago", ago(3 * hour));
        // One day and one hour reads "yesterday" rather than a day count.
        assertEquals("yesterday", ago(day + hour));
        assertEquals("5 days ago", ago(5 * day));
        // Both 30 and 45 days give 1 month and 100 days gives 3 months, so partial months are
        // dropped.
        assertEquals("1 month ago", ago(30 * day));
        assertEquals("1 month ago", ago(45 * day));
        assertEquals("3 months ago", ago(100 * day));
        // 400 days is past the month range and gets the fixed phrase.
        assertEquals("a long time ago...", ago(400 * day));
    }

    private static String ago(long millis) {
        // The Date lies millis before the moment of the call.
        return DateUtils.getDateDifference(new Date(System.currentTimeMillis() - millis));
    }
}
