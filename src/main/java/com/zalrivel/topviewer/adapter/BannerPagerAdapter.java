/*
 * Pages through one BannerFragment per home swipe banner taken from BannerManager. The fragments
 * are built in the constructor and rebuilt by refreshBanners; returning POSITION_NONE from
 * getItemPosition makes the pager drop and recreate every page on notifyDataSetChanged, so the new
 * fragments are shown.
 */
package com.zalrivel.topviewer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrivel.topviewer.BannerFragment;
import com.zalrivel.topviewer.model.BannerItem;
import com.zalrivel.topviewer.util.BannerManager;

import java.util.ArrayList;
import java.util.Vector;

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

    Vector<BannerFragment> _fragments = new Vector<BannerFragment>();

    public BannerPagerAdapter(FragmentManager fm) {
        super(fm);
        updateBanners();
    }

    @Override
    public Fragment getItem(int position) {
        return _fragments.get(position);
    }

    @Override
    public int getCount() {
        return _fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private void updateBanners() {
        // Clearing first means the pages hold only the current banners; a null banner list yields
        // zero pages.
        _fragments.clear();

        ArrayList<BannerItem> items = BannerManager.sharedInstance().getHomeSwipeBanner();

        if (items != null) {
            for (BannerItem bannerItem : items) {
                BannerFragment banner_view = new BannerFragment();
                banner_view.setBannerItem(bannerItem);
                _fragments.add(banner_view);
            }
        }
    }

    public void refreshBanners() {
        updateBanners();
        notifyDataSetChanged();
    }
}
