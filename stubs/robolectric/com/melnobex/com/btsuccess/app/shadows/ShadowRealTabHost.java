package com.melnobex.com.btsuccess.app.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for a host gap of Robolectric (not app code): its default TabHost shadow keeps the tabs
 * specs in a list and shows none of them. These shadows replace it and let the real TabHost and
 * TabSpec run, so the tabs are views as on a device. Listed in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
