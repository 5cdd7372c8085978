package com.zalrivel.topviewer.util;

/**
 * Listener for scroll and touch events from a view that implements Scrollable.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * Called when the scrollable view is scrolled.
     *
     * @param scrollY          Current vertical scroll origin.
     * @param firstScroll      True if this is the first scroll event of the series of scrolls.
     * @param dragging         True if the scroll events are caused by dragging.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the down motion event of a touch is detected.
     */
    void onDownMotionEvent();

    /**
     * Called when the up or cancel motion event of a touch is detected.
     *
     * @param scrollState If the value is {@link ScrollState#UP},
     *                    the scrollable view is scrolling UP among
     *                    the dragging.
     *                    And if the value is {@link ScrollState#DOWN},
     *                    it is scrolling DOWN similarly.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
