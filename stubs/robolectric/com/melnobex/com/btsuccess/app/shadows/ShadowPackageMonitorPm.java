package com.melnobex.com.btsuccess.app.shadows;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for a host gap of Robolectric (not app code).
 * Robolectric 4.18.1 / SDK 35 throws UnsupportedOperationException from
 * IPackageManager.registerPackageMonitorCallback, which ShareActionProvider.setShareIntent
 * reaches (ActivityChooserModel -> PackageMonitor.register). Make it a no-op.
 * Registered for every test in robolectric.properties (shadows=...).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorPm extends ShadowApplicationPackageManager {
    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {}

    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {}
}
