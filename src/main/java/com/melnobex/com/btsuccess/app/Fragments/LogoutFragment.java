/*
 * Shows a logout button. A click replaces whatever is in settingsContainer with a new
 * LoginFragment and removes every entry from the "Prefs" file that LoginFragment fills on login.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnobex.com.btsuccess.app.R;

public class LogoutFragment extends Fragment {
    /**
     * Must match LoginFragment.PREFS_NAME, or the click would clear a different file from the one
     * login writes.
     */
    private static final String PREFS_NAME = "Prefs";

    private Button mBtnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_logout, container, false);

        mBtnLogout = (Button)v.findViewById(R.id.btnLogout);
        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                LoginFragment lf = new LoginFragment();
                ft.replace(R.id.settingsContainer, lf);
                ft.commit();
                // clear removes every key in the file, not only the ones login wrote. The fragment
                // transaction above is committed first but applied later, on the main thread, so
                // the prefs are already empty when the new LoginFragment appears.
                editor.clear().commit();
            }
        });
        return v;
    }
}
