/*
 * Builds one text tab per pager page, with titles from the pager's adapter, and keeps the selected
 * tab in step with the pager through a page listener it adds. On each page selection it marks that
 * tab selected, unmarks the rest and smooth-scrolls the strip to centre the tab. The caller's
 * listener is stored separately and receives every callback, with onPageSelected arriving after
 * the tab is updated. The adapter's count at setViewPager time fixes the number of tabs.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable row of tab titles for a ViewPager: child 0 is a LinearLayout of one TextView per page;
 * tapping a tab selects its page and the current tab is marked selected.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Selected tabs draw black and all others gray. The state with no requirements comes last
     * because the first matching state wins.
     */
    private static final ColorStateList TAB_TEXT_COLORS = new ColorStateList(
            new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
            new int[] { Color.BLACK, Color.GRAY });

    private LinearLayout _tabs_container;
    private ViewPager _pager;
    private ViewPager.OnPageChangeListener _delegate_page_listener;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        _tabs_container = new LinearLayout(context);
        _tabs_container.setOrientation(LinearLayout.HORIZONTAL);
        addView(_tabs_container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        _pager = pager;
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (_delegate_page_listener != null)
                    _delegate_page_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (_delegate_page_listener != null)
                    _delegate_page_listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (_delegate_page_listener != null)
                    _delegate_page_listener.onPageScrollStateChanged(state);
            }
        });

        // Clears earlier tabs so another setViewPager call rebuilds the row instead of appending
        // to it.
        _tabs_container.removeAllViews();
        // 12 dp of side padding in pixels, for example 36 px at density 3.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Copied into a final variable for the click listener, so a tap selects that tab's
            // page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(TAB_TEXT_COLORS);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _pager.setCurrentItem(position);
                }
            });
            _tabs_container.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page at build time, since no onPageSelected arrives for it.
        selectTab(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _delegate_page_listener = listener;
    }

    private void selectTab(int position) {
        for (int i = 0; i < _tabs_container.getChildCount(); i++) {
            _tabs_container.getChildAt(i).setSelected(i == position);
        }
        View tab = _tabs_container.getChildAt(position);
        if (tab != null) {
            // Scroll x that centres the tab. For example, a 400 px strip with a tab at left 500
            // and width 100 gives 500 - 150 = 350; HorizontalScrollView clamps the value to its
            // range. A position with no tab scrolls nothing.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }
}
