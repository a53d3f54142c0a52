/*
 * Shows the sign-out fragment when the stored "authenticated" flag is true, and the sign-in
 * fragment otherwise.
 */
package com.melnobex.com.btsuccess.app;

import android.os.Bundle;

import com.melnobex.com.btsuccess.app.Fragments.LoginFragment;
import com.melnobex.com.btsuccess.app.Fragments.LogoutFragment;

/**
 * Sign out when a session is stored in "Prefs", else sign in.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // On re-creation the fragment manager restores the fragment that was already added, so
        // adding one here as well would stack a second.
        if (savedInstanceState == null) {
            boolean signedIn = getSharedPreferences(LoginFragment.PREFS_NAME, MODE_PRIVATE)
                    .getBoolean("authenticated", false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsContainer, signedIn ? new LogoutFragment() : new LoginFragment())
                    .commit();
        }
    }
}
