/*
 * Shows one article by giving the "item" Bundle from the launching Intent to an
 * ArticleDetailFragment as its arguments, and keeps that Bundle for the action bar. Its "link"
 * string feeds both the share intent, built when the options menu is created, and the
 * open-in-browser action, so onCreate must set mExtras before either runs. Up navigation goes back
 * to MainActivity rather than popping the back stack.
 */
package com.melnobex.com.btsuccess.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.melnobex.com.btsuccess.app.Fragments.ArticleDetailFragment;

public class ArticleDetailActivity extends BaseActivity {

    public final static String EXTRA_URL ="url";
    private ShareActionProvider mShareActionProvider;
    /**
     * Holds the "item" Bundle set in onCreate; the share and browser actions read its "link"
     * string and run only after it is set.
     */
    private Bundle mExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.btblue)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_article_detail);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The launching Intent must carry an "item" Bundle with a "link" string, because the menu
		// code reads it without a null check.
		mExtras = getIntent().getBundleExtra("item");
		ArticleDetailFragment fragment = new ArticleDetailFragment();
		fragment.setArguments(mExtras);
		ft.add(R.id.article_detail_container, fragment);
		ft.commit();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.article_detail, menu);

        MenuItem item = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        // The share text is fixed from "link" when the menu is created and is not rebuilt later.
        mShareActionProvider.setShareIntent(getDefaultIntent());

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		int id = item.getItemId();
		switch(id){
		case android.R.id.home:
			Intent i = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
			// instead of pushing a new copy, and the "Tab" extra passes it "content".
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("Tab", "content");
			startActivity(i);
			result = true;
			break;
        case R.id.menu_item_browser:        
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the article's "link" in whichever app handles ACTION_VIEW for that URI.
            intent.setData(Uri.parse(mExtras.getString("link")));
            startActivity(intent);
        default: 
            result = super.onOptionsItemSelected(item);
            break;
		}
		
		return result;
	}

    // Builds the intent used by the share action
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A text/plain ACTION_SEND lets any app that accepts shared text appear as a share target.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                mExtras.getString("link")
                        +" Great article: '" + mExtras.getString("link") + "' on Alex Morgan's Blog!");
        return intent;
    }
}
