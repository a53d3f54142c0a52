/*
 * Reads an email and password, checks them, and sends them for authentication on a background
 * task. The task posts its JSON reply as a local "login" broadcast, and a receiver registered only
 * between onResume and onPause handles it. On success, the reply's user fields go into the shared
 * "Prefs" file and MainActivity starts; otherwise the reply's Status text is shown. onCreateView
 * fills the email field's suggestions from device accounts whose names look like email addresses.
 * The privacy and forgot links open web pages in an outside viewer.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.melnobex.com.btsuccess.app.Classes.API;
import com.melnobex.com.btsuccess.app.Classes.Library;
import com.melnobex.com.btsuccess.app.MainActivity;
import com.melnobex.com.btsuccess.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    /**
     * LogoutFragment uses the same file name and clears this file to log out.
     */
    public static final String PREFS_NAME = "Prefs";

    @InjectView(R.id.txtEmail) AutoCompleteTextView mTxtEmail;
    @InjectView(R.id.txtPassword) EditText mTxtPassword;
    @InjectView(R.id.btnLogin) Button btnLogin;
    @InjectView(R.id.tvLoginMessage) TextView mTvResult;
    @InjectView(R.id.tvLoginPrivacy) TextView txtPrivacy;
    @InjectView(R.id.tvForgot) TextView txtForgot;

    /**
     * Holds the "d" object of the latest reply. savePrefs reads from it, so onReceive sets it
     * before calling savePrefs.
     */
    private JSONObject mResult;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The reply must wrap its fields in a "d" object. Bad JSON or a missing "d",
                // "Authenticated" or "Status" key throws JSONException. That exception is only
                // printed, so the screen stays as it was.
                mResult = new JSONObject(intent.getStringExtra("result")).getJSONObject("d");
                if (mResult.getBoolean("Authenticated")) {
                    savePrefs();
                    showLoggedInView();
                    // toggleSoftInput flips the keyboard's current shown or hidden state; it does
                    // not force a hide.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    mTvResult.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),"Successfully Logged In",Toast.LENGTH_SHORT).show();

                } else {
                    mTvResult.setText("Error:  " + mResult.getString("Status"));
                    mTvResult.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(),"Authentication Error",Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public void showLoggedInView() {
        Intent i = new Intent(getActivity(),MainActivity.class);
        startActivity(i);
    }

    public void savePrefs() {
        // If any of the four reply fields is missing, the JSONException is thrown before commit,
        // so none of these edits is saved, including the authenticated flag. commit writes
        // synchronously, so the values are already stored when MainActivity starts.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putBoolean("authenticated", true);
            editor.putString("FirstName",mResult.getString("FirstName"));
            editor.putString("LastName",mResult.getString("LastName"));
            editor.putInt("CustomerID",mResult.getInt("CustomerID"));
            editor.putString("EmailAddress",mResult.getString("EmailAddress"));
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.inject(this, view);

        // Only account names that match Patterns.EMAIL_ADDRESS are offered. The HashSet drops
        // repeats: two accounts of different types with the same address give one suggestion. The
        // list follows the set's order, not the account order.
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        Set<String> emailSet = new HashSet<>();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        List<String> emails = new ArrayList<String>(emailSet);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                emails);

        mTxtEmail.setAdapter(adapter);



        return view;
    }

    @OnClick({R.id.btnLogin, R.id.tvLoginPrivacy, R.id.tvForgot})
    public void onClick(View v) {
        // Reached through both the annotation and the injector's listeners. Each of the two links
        // builds a VIEW intent, so whichever app handles the address opens it.
        switch (v.getId()) {
            case R.id.btnLogin:
                handleLogin();
                break;
            case R.id.tvLoginPrivacy:
                String url = "http://www.company.example/privacy.aspx?lid=androidapp";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
                break;
            case R.id.tvForgot:
                String urlf = "http://www.company.example/forgotpassword.aspx?lid=androidapp";
                Intent intf = new Intent(Intent.ACTION_VIEW);
                intf.setData(Uri.parse(urlf));
                getActivity().startActivity(intf);
                break;
        }
    }

    private void handleLogin() {
        // Only the email is trimmed; the password is sent exactly as typed. The checks run in this
        // order: empty email, empty password, invalid email. Only the first failing check sets an
        // error and takes focus. For example, an empty email together with an empty password
        // reports only the email.
        String strEmail = mTxtEmail.getText().toString().trim();
        String strPassword = mTxtPassword.getText().toString();

        if (strEmail.equalsIgnoreCase("")) {
            mTxtEmail.setError("Please enter your email address");
            mTxtEmail.requestFocus();
        } else if (strPassword.equalsIgnoreCase("")) {
            mTxtPassword.setError("Please enter your password");
            mTxtPassword.requestFocus();
        } else if (!Library.validEmail(strEmail)) {
            mTxtEmail.setError("Please enter a valid email address");
            mTxtEmail.requestFocus();
        } else {
            // The order matters: doInBackground reads index 0 as the email and index 1 as the
            // password.
            String[] params = {strEmail,strPassword};
            try {
                new APITask().execute(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only while the fragment is resumed, so a "login" broadcast
        // sent while it is paused never reaches mMessageReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("login"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * authenticate runs off the UI thread. onPostExecute runs on the UI thread and passes the
     * reply to mMessageReceiver through the local broadcast instead of touching the views itself.
     */
    class APITask extends AsyncTask<String,Void,JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            API api = new API();
            return api.authenticate(params[0], params[1]);
        }

        protected void onPostExecute(JSONObject result) {
            Intent intent = new Intent("login");
            intent.putExtra("result", result.toString());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

    }

}
