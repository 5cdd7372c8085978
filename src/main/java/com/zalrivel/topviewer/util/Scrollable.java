/*
 * Contract for views that report scroll callbacks and let callers read or set the vertical scroll
 * position.
 */
package com.zalrivel.topviewer.util;

import android.view.ViewGroup;

/**
 * 스크롤 인터페이스
 */
public interface Scrollable {
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);
    void scrollVerticallyTo(int y);
    int getCurrentScrollY();
}
