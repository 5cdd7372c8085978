/*
 * Forwards every scroll change to one listener. While over-scroll events are switched on, it also
 * forwards each clamp at the bottom. With no listener set, both are dropped.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolls, and while enabled each pull past its bottom.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
        void onBottomOverScrolled();
    }

    private ScrollViewListener _listener = null;
    /**
     * Starts false, so bottom pulls are ignored until setEnableOverScrollEvent(true).
     */
    private boolean _enable_over_scroll_event = false;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        _listener = listener;
    }

    public void setEnableOverScrollEvent(boolean enable) {
        _enable_over_scroll_event = enable;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // super runs first so the view's state is updated before the listener sees the new and old
        // positions.
        super.onScrollChanged(x, y, oldx, oldy);
        if (_listener != null) {
            _listener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clamped at a non-zero offset: the pull went past the bottom
        if (clampedY && scrollY > 0 && _enable_over_scroll_event && _listener != null) {
            // No flag guards repeats: every clamped call while enabled fires the listener again.
            _listener.onBottomOverScrolled();
        }
    }
}
