/*
 * Tests the sign-in screen of SettingsActivity against StandInServer. Before each test, setUp
 * starts the server and empties the "Prefs" preferences, because the activity picks LoginFragment
 * or LogoutFragment from the stored session. signIn fills the form and clicks the button, and the
 * tests then poll with Wait.until until the background request has answered.
 */
package com.melnobex.com.btsuccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melnobex.com.btsuccess.app.Fragments.LoginFragment;
import com.melnobex.com.btsuccess.app.Fragments.LogoutFragment;
import com.melnobex.com.btsuccess.app.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        // start() returns at once after the first call, so calling it for every test costs
        // nothing.
        StandInServer.start();
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0);
        // Without clearing, an authenticated flag left by another test would make the screen open
        // on LogoutFragment.
        mPrefs.edit().clear().commit();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Object shownFragment(SettingsActivity activity) {
        // The fragment that currently fills settingsContainer; tests check its type to tell login
        // from logout.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Types the credentials, clicks sign-in and returns the screen. */
    private static SettingsActivity signIn(String email, String password) {
        SettingsActivity activity = settings();
        ((TextView) activity.findViewById(R.id.txtEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void loginFormChecksItsInputAndOpensItsLinks() {
        SettingsActivity activity = settings();
        assertTrue(shownFragment(activity) instanceof LoginFragment);
        TextView email = (TextView) activity.findViewById(R.id.txtEmail);
        TextView password = (TextView) activity.findViewById(R.id.txtPassword);
        View login = activity.findViewById(R.id.btnLogin);

        // With both fields empty only the email error is expected, so the checks run in order:
        // email present, password present, then email format.
        login.performClick();
        assertEquals("Please enter your email address", String.valueOf(email.getError()));

        // Errors are cleared by hand so each assertion sees only what the next click sets; the
        // null checks show that a field which passes is left without an error.
        email.setError(null);
        email.setText("jamie.rivera@mail.example");
        login.performClick();
        assertEquals("Please enter your password", String.valueOf(password.getError()));
        assertNull(email.getError());

        password.setError(null);
        email.setText("jamie.rivera");
        password.setText("Sunrise42!");
        login.performClick();
        assertEquals("Please enter a valid email address", String.valueOf(email.getError()));
        assertNull(password.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.tvLoginPrivacy).performClick();
        assertView(activity, "http://www.company.example/privacy.aspx?lid=androidapp");
        activity.findViewById(R.id.tvForgot).performClick();
        assertView(activity, "http://www.company.example/forgotpassword.aspx?lid=androidapp");
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each assertView call
     * checks the next link opened.
     */
    private static void assertView(SettingsActivity activity, String url) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenMain() throws Exception {
        // These credentials match an entry in the server's accounts.json, whose CustomerID, names
        // and address are then expected in the preferences.
        SettingsActivity activity = signIn("jamie.rivera@mail.example", "Sunrise42!");
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls, since
        // getNextStartedActivity consumes it and a local captured by a lambda must be effectively
        // final.
        Wait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(mPrefs.getBoolean("authenticated", false));
        assertEquals(42, mPrefs.getInt("CustomerID", 0));
        assertEquals("Jamie", mPrefs.getString("FirstName", null));
        assertEquals("Rivera", mPrefs.getString("LastName", null));
        assertEquals("jamie.rivera@mail.example", mPrefs.getString("EmailAddress", null));
    }

    @Test
    public void badCredentialsShowTheServerStatus() throws Exception {
        // Only the password differs, so the server answers Authenticated false with its Status
        // text.
        SettingsActivity activity = signIn("jamie.rivera@mail.example", "Sunset42!");
        TextView message = (TextView) activity.findViewById(R.id.tvLoginMessage);
        Wait.until(() -> message.getVisibility() == View.VISIBLE);

        assertEquals("Error:  Invalid email address or password", message.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed sign-in must write no session key at all, not even a false flag.
        assertFalse(mPrefs.contains("authenticated"));
    }

    @Test
    public void signOutClearsTheSessionAndShowsLogin() {
        // A stored authenticated flag makes the settings screen open on LogoutFragment.
        mPrefs.edit().putBoolean("authenticated", true).putInt("CustomerID", 42).commit();
        SettingsActivity activity = settings();
        assertTrue(shownFragment(activity) instanceof LogoutFragment);

        activity.findViewById(R.id.btnLogout).performClick();
        // Idling the main looper runs the work queued by the click, such as the fragment swap.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mPrefs.getAll().isEmpty());
        assertTrue(shownFragment(activity) instanceof LoginFragment);
    }
}
