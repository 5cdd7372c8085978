/*
 * Gives AppBarLayout's setExpanded two named calls, one to expand and one to collapse, each
 * passing its animate flag through unchanged.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * AppBarLayout that the code can expand or collapse.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context) {
        super(context);
    }

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandToolbar(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapseToolbar(boolean animate) {
        setExpanded(false, animate);
    }
}
