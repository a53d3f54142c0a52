/*
 * Launches MainActivity under Robolectric with different intents and checks the tabs, fragments
 * and follow-on activities that result. Each test builds a fresh activity through start(), which
 * runs the lifecycle up to a visible screen. The tests then read views, the fragment manager and
 * the shadow's queue of started intents, and sharedText reads the text handed to the share action.
 */
package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Fragments.ContentFragment;
import com.melnobex.com.btsuccess.app.Fragments.QuotesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * setup() drives create, start, resume and visible, so views and tabs exist once the activity
     * is returned.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * ShareActionProvider keeps its share intent in the ActivityChooserModel for the default
     * history file, so looking that model up by name gives the last intent set.
     */
    static String sharedText(android.content.Context activity) {
        return ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
                .getIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launcherShowsTheThreeTabsAndTheMenuOpensSettings() {
        MainActivity activity = start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        FragmentTabHost tabs = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals("content", tabs.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("content") instanceof ContentFragment);

        tabs.setCurrentTabByTag("library");
        assertEquals("library", tabs.getCurrentTabTag());

        // clickMenuItem goes through onOptionsItemSelected, and the resulting intent is read from
        // the shadow's queue.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quotesTabShowsAQuoteAndSharesIt() throws Exception {
        final MainActivity activity = start(new Intent(mApp, MainActivity.class).putExtra("Tab", "quotes"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("quotes") instanceof QuotesFragment);
        final TextView quote = (TextView) activity.findViewById(R.id.tvQuote);
        // The quote is filled in by background work, so the test polls, idling the main looper,
        // until text appears.
        Wait.until(() -> quote.getText().length() > 0);
        String author = ((TextView) activity.findViewById(R.id.tvAuthor)).getText().toString();

        String file = read(mApp.getResources().openRawResource(R.raw.quotes));
        assertTrue(file.contains("<content>" + quote.getText() + "</content>"));
        assertTrue(file.contains("<author>" + author + "</author>"));
        assertEquals(quote.getText() + " - " + author, sharedText(activity));

        // every <quote> of the file is kept
        List<?> quotes = ReflectionHelpers.getStaticField(QuotesFragment.class, "mQuotes");
        // split yields one more piece than there are <quote> tags: "x<quote>a<quote>b" gives three
        // pieces, so two quotes.
        assertEquals(file.split("<quote>").length - 1, quotes.size());
    }

    @Test
    public void notificationTapIsHandedOnToTheAudioScreen() {
        // The URL is stored before launch so the handed-on intent can carry it as "url"; commit()
        // writes synchronously.
        mApp.getSharedPreferences("Prefs", 0).edit().putString("AudioStream", "https://media.site.example/a.mp3").commit();
        Bundle parent = new Bundle();
        parent.putString("name", "Habits");
        MainActivity activity = start(new Intent(mApp, MainActivity.class)
                .putExtra("notification", true).putExtra("title", "Welcome").putExtra("parent", parent));

        // The notification extras make the activity start the audio screen during launch, so its
        // intent comes first.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("notification", false));
        assertEquals("Welcome", player.getStringExtra("name"));
        assertEquals("https://media.site.example/a.mp3", player.getStringExtra("url"));
        assertEquals("Habits", player.getBundleExtra("parent").getString("name"));
    }

    private static String read(InputStream in) {
        // \\A matches only at the start of input, so next() returns the whole stream as one token;
        // an empty file would throw NoSuchElementException.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.next();
    }
}
