/*
 * Shows one YouTube video in a WebView that loads its embed page with autoplay on. The video id
 * travels in the fragment's arguments, from newInstance to onCreateView.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays one YouTube video on its embed page.
 */
public class YTPlayerFragment extends Fragment {

    public static YTPlayerFragment newInstance(String videoId) {
        YTPlayerFragment fragment = new YTPlayerFragment();
        Bundle args = new Bundle();
        // The id is kept in the arguments Bundle, which the framework restores when it re-creates
        // the fragment, so it is still there after a configuration change.
        args.putString("videoId", videoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView player = new WebView(getActivity());
        player.getSettings().setJavaScriptEnabled(true);
        player.setWebChromeClient(new WebChromeClient());
        player.loadUrl("https://www.youtube.com/embed/" + getArguments().getString("videoId") + "?autoplay=1");
        return player;
    }
}
