package com.zalrivel.topviewer.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the repeating (three copies) teaser and still lists.
 */
public class ExtViewPager extends ViewPager {

    public ExtViewPager(Context context) {
        super(context);
    }

    public ExtViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // position: the list size, i.e. the first item of the middle copy
    public void setDefaultPosition(int position) {
        // Without animation, the start jump to the middle copy isn't shown as a page slide.
        setCurrentItem(position, false);
    }

    /**
     * Removes every listener on the pager, including one added by a tab strip.
     */
    public void clearAllPageChangeListener() {
        clearOnPageChangeListeners();
    }
}
