package com.melnobex.com.btsuccess.app;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's activities: a support FragmentActivity under the native action bar.
 */
public class BaseActivity extends FragmentActivity {
}
