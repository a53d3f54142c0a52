package com.melnobex.com.btsuccess.app.Classes;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application, holding the one analytics tracker; screens reach it through their activity.
 */
public class AnalyticsApplication extends Application {
    private static Tracker sTracker;

    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = new Tracker();
        }
        return sTracker;
    }
}
