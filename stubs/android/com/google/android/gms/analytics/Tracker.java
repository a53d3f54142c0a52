package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics; keeps hits, sends nothing. Every hit given to send() is kept,
 * in order, and tests can read them with getHits().
 */
public class Tracker {

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public Tracker() {
    }

    public void send(Map<String, String> hit) {
        mHits.add(hit);
    }

    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
