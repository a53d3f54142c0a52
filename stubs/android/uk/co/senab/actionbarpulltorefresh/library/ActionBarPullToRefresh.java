package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Small working replacement for ActionBar-PullToRefresh 0.9. from() starts a setup chain whose
 * setup() hands the listener to a PullToRefreshLayout; the layout's first child is what is pulled,
 * so allChildrenArePullable() has nothing to change.
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {

        private OnRefreshListener mListener;

        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setOnRefreshListener(mListener);
        }
    }
}
