/*
 * Shows one lesson by passing the "lesson" Bundle from the launching Intent to a LessonFragment as
 * its arguments. The Bundle is kept for the share action, whose text is built from its "link"
 * string when the options menu is created. Up navigation goes to the parent activity through
 * NavUtils.
 */
package com.melnobex.com.btsuccess.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.melnobex.com.btsuccess.app.Fragments.LessonFragment;

public class LessonActivity extends BaseActivity {

    private ShareActionProvider mShareActionProvider;
    /**
     * Set in onCreate; onCreateOptionsMenu runs later and reads "link" from it, so the Intent must
     * carry a "lesson" Bundle.
     */
    private Bundle mExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.btblue)));

		setContentView(R.layout.activity_lesson);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		mExtras = getIntent().getBundleExtra("lesson");
		LessonFragment fragment = new LessonFragment();
		fragment.setArguments(mExtras);
		ft.add(R.id.lessonContainer, fragment);
		ft.commit();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lesson, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        // The share text is taken from "link" once, at menu creation.
        mShareActionProvider.setShareIntent(getDefaultIntent());
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		int id = item.getItemId();
		switch(id){
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this); //pops back stack
			result = true;
			break;
		// Any other item goes to BaseActivity's handler, and its result is returned.
		default: 
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    // Builds the intent used by the share action
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A plain-text ACTION_SEND lets any app that accepts text receive the link.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                mExtras.getString("link")
                        +" Great article: '" + mExtras.getString("link") + "' on Alex Morgan's Blog!");
        return intent;
    }
}
