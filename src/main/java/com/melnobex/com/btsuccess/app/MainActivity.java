/*
 * Main screen: three tab fragments under a FragmentTabHost, plus a share action for the current
 * quote. The launching intent can pick a tab by its tag. When the intent comes from the audio
 * notification, the screen also opens AudioPlayerActivity on the stored stream. Share text arrives
 * through onDataPass, and the menu may be built before or after it, so both paths call
 * updateShareIntent.
 */
package com.melnobex.com.btsuccess.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.melnobex.com.btsuccess.app.Fragments.ContentFragment;
import com.melnobex.com.btsuccess.app.Fragments.LibraryFragment;
import com.melnobex.com.btsuccess.app.Fragments.QuotesFragment;
import com.melnobex.com.btsuccess.app.Interfaces.DataPasser;

/**
 * The start: tabs "content", "library" and "quotes". The "Tab" extra picks one. An intent from the
 * audio notification is handed on to AudioPlayerActivity.
 */
public class MainActivity extends BaseActivity implements DataPasser {

    private ShareActionProvider mShareActionProvider;
    private String mShareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("content").setIndicator("Content"), ContentFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("library").setIndicator("Library"), LibraryFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("quotes").setIndicator("Quotes"), QuotesFragment.class, null);

        Intent intent = getIntent();
        // The tag must equal one of the three registered above, such as "library". With no extra,
        // the first tab, "content", stays selected.
        if (intent.getStringExtra("Tab") != null) {
            tabHost.setCurrentTabByTag(intent.getStringExtra("Tab"));
        }

        if (intent.getBooleanExtra("notification", false)) {
            // The service's notification names the stream by "title"; the player reads "name".
            Intent player = new Intent(this, AudioPlayerActivity.class);
            // All of the notification's extras are copied first, and "name" and "url" are set
            // afterwards, so those two override any extras with the same names.
            player.putExtras(intent);
            player.putExtra("name", intent.getStringExtra("title"));
            // The stream is the one saved under "AudioStream" in "Prefs". When none is saved,
            // "url" is null.
            player.putExtra("url", getSharedPreferences("Prefs", MODE_PRIVATE).getString("AudioStream", null));
            startActivity(player);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_item_share).getActionProvider();
        updateShareIntent();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the shown quote as "content - author" and shares it.
     */
    @Override
    public void onDataPass(String data) {
        mShareText = data;
        updateShareIntent();
    }

    private void updateShareIntent() {
        // Nothing changes until both the provider and a text exist. A quote passed before the menu
        // is built is therefore applied when onCreateOptionsMenu runs.
        if (mShareActionProvider != null && mShareText != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mShareText);
            mShareActionProvider.setShareIntent(intent);
        }
    }
}
