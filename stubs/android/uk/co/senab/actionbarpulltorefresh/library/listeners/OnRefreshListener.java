package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Small working replacement for ActionBar-PullToRefresh 0.9: called once when a pull starts a
 * refresh; view is the PullToRefreshLayout that was pulled.
 */
public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
