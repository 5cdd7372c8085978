/*
 * Makes the web view a nested scrolling child. Each touch stream starts a vertical nested scroll
 * on down and stops it on up or cancel, and each move is offered to the parent before and after
 * the web view scrolls. The parent's scrolling moves this view in the window, so a running offset
 * is kept and a copy of each event is shifted by it, giving the web view steady coordinates. All
 * NestedScrollingChild calls forward to one helper.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that passes its vertical drags to a nested scrolling parent (e.g. an app bar) first.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Y of the previous event in the view's own unshifted coordinates, used to compute each move's
     * delta.
     */
    private int _last_y;
    /**
     * Total distance this view has moved in the window since the last down. It is reset on down
     * and added to every event's y.
     */
    private int _nested_offset_y;
    private final int[] _scroll_offset = new int[2];
    /**
     * Filled by the helper: consumed[1] is the parent's share of dy, and offset[1] is how far this
     * view moved in the window.
     */
    private final int[] _scroll_consumed = new int[2];
    private NestedScrollingChildHelper _child_helper;

    public NestedWebView(Context context) {
        super(context);
        init();
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        _child_helper = new NestedScrollingChildHelper(this);
        // The override below ignores calls made before the helper exists; this call comes after,
        // so it takes effect.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        // A copy is shifted so the caller's event keeps its location; the copy is recycled before
        // returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            _nested_offset_y = 0;
        }
        int event_y = (int) event.getY();
        event.offsetLocation(0, _nested_offset_y);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, last 500 and now 480 give 20
                // pixels of upward content scroll.
                int delta_y = _last_y - event_y;
                if (dispatchNestedPreScroll(0, delta_y, _scroll_consumed, _scroll_offset)) {
                    // If the parent takes part of the move (say 15 of 20 as an app bar collapses),
                    // only 5 remain. The view's shift in the window is folded into last y, the
                    // event and the running offset.
                    delta_y -= _scroll_consumed[1];
                    _last_y = event_y - _scroll_offset[1];
                    event.offsetLocation(0, -_scroll_offset[1]);
                    _nested_offset_y += _scroll_offset[1];
                }
                result = super.onTouchEvent(event);
                // After the web view's own scroll, the remaining delta is offered to the parent as
                // unconsumed, and any further window move is folded in the same way.
                if (dispatchNestedScroll(0, _scroll_offset[1], 0, delta_y, _scroll_offset)) {
                    event.offsetLocation(0, _scroll_offset[1]);
                    _nested_offset_y += _scroll_offset[1];
                    _last_y -= _scroll_offset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(event);
                _last_y = event_y;
                // Asks ancestors to take part in this vertical gesture. Dispatches during the
                // gesture reach only a parent that accepted.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(event);
                // Ends the nested scroll so the parent can finish its own handling of the gesture.
                stopNestedScroll();
                break;
            default:
                result = super.onTouchEvent(event);
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        if (_child_helper != null) _child_helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() { return _child_helper.isNestedScrollingEnabled(); }

    @Override
    public boolean startNestedScroll(int axes) { return _child_helper.startNestedScroll(axes); }

    @Override
    public void stopNestedScroll() { _child_helper.stopNestedScroll(); }

    @Override
    public boolean hasNestedScrollingParent() { return _child_helper.hasNestedScrollingParent(); }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return _child_helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return _child_helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return _child_helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return _child_helper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
