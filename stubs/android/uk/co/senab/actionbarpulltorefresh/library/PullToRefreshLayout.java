package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Small working replacement for ActionBar-PullToRefresh 0.9. A downward drag of more than four
 * touch slops, made while the first child is scrolled to its top, starts a refresh: the listener
 * is called once and no other refresh starts until setRefreshComplete(). No header is drawn.
 */
public class PullToRefreshLayout extends FrameLayout {

    private final int mThreshold;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mStartY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True only when this move starts a refresh; the rest of the gesture then comes here.
        return handlePull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached for gestures no child took, or after an intercept; keep the gesture either way.
        handlePull(ev);
        return true;
    }

    private boolean handlePull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mRefreshing && mListener != null && ev.getY() - mStartY > mThreshold
                        && !childCanScrollUp()) {
                    mRefreshing = true;
                    mListener.onRefreshStarted(this);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean childCanScrollUp() {
        View child = getChildAt(0);
        return child != null && child.canScrollVertically(-1);
    }
}
