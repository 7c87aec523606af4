/*
 * A WebView that acts as a nested scrolling child, so vertical drags are shared with a scrolling
 * parent. Each NestedScrollingChild method forwards to childHelper. onTouchEvent works on a copy
 * of each event: before the WebView scrolls, it offers the drag distance to the parent, then
 * passes on what the WebView did not use. nestedOffsetY tracks how far the parent has moved this
 * view during the gesture, so the copy's coordinates are shifted to match.
 */
package com.brinodex.polarh10ecganalysis;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {

    private NestedScrollingChildHelper    childHelper;
    /**
     * Reused out-parameters for the helper calls; index 1 holds the vertical value.
     */
    private int[]                         scrollOffset;
    private int[]                         scrollConsumed;
    private int lastMotionY;
    /**
     * Total window shift applied by the parent since ACTION_DOWN; reset at the start of each
     * gesture.
     */
    private int nestedOffsetY;

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);

    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }
    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }
    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;
        // The copy is changed and then recycled at the end, so the caller's event is left
        // untouched.
        MotionEvent trans = MotionEvent.obtain(e);
        int action = MotionEventCompat.getActionMasked(trans);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // Read before the offset below, so lastMotionY tracks raw finger positions.
        int y = (int) trans.getY();
        trans.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // First finger down, listen for vertical scrolling.
                // Request that our parent does not intercept touch events.
                getParent().requestDisallowInterceptTouchEvent(true);
                result = super.onTouchEvent(trans);
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: moving from 500 to 480 gives 20 pixels of
                // upward scroll.
                int deltaY = lastMotionY - y;
                lastMotionY = y;
                // Always offer nested scrolling to our parent before
                // dispatching to our child (the WebView).
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed,
                        scrollOffset)) {
                    // If the parent takes 12 of 20 pixels, 8 are left; the view's own window shift
                    // is removed so the next delta is not inflated.
                    deltaY -= scrollConsumed[1];
                    lastMotionY = y - scrollOffset[1];
                    trans.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(trans);
                // What the WebView actually scrolled, so the rest can go to the parent.
                int scrolledY = getScrollY() - oldScrollY;
                // With 8 pixels left and 5 scrolled by the WebView, 3 pixels are passed on as
                // unconsumed.
                if (dispatchNestedScroll(0, scrolledY, 0,
                        deltaY - scrolledY, scrollOffset)) {
                    trans.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(trans);
                stopNestedScroll();
                break;
        }
        trans.recycle();
        return result;
    }

    public NestedWebView(Context context) {
        super(context);
        // The helper must exist before setNestedScrollingEnabled runs, since the override forwards
        // to it.
        childHelper = new NestedScrollingChildHelper(this);
        scrollOffset = new int[2];
        scrollConsumed = new int[2];
        setNestedScrollingEnabled(true);
    }

}
