/*
 * A ScrollView that passes every scroll-position change on to one optional listener, along with
 * the view itself.
 */
package com.melnobex.com.btsuccess.app.Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change to its OnScrollListener.
 */
public class ScrollingScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * l and t are the new horizontal and vertical scroll offsets in pixels; oldl and oldt are
         * the previous ones.
         */
        void onScrollChanged(ScrollingScrollView v, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener mOnScrollListener;

    public ScrollingScrollView(Context context) {
        super(context);
    }

    public ScrollingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Calling super keeps ScrollView's own handling of the change. With no listener set, the
        // change is simply not reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
