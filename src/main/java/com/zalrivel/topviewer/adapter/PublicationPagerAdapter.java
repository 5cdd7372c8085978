/*
 * Supplies a ViewPager with one PublicationPageFragment per comic image, each built ahead of time
 * by setPageImages and handed out by position. getItemPosition reports a fragment's current index,
 * or POSITION_NONE once it has left the list, so notifyDataSetChanged after a clear or a reload
 * drops the old pages.
 */
package com.zalrivel.topviewer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrivel.topviewer.PublicationPageFragment;
import com.zalrivel.topviewer.model.ComicImageItem;

import java.util.Vector;

public class PublicationPagerAdapter extends FragmentStatePagerAdapter {

    Vector<PublicationPageFragment> _fragments = new Vector<PublicationPageFragment>();

    public PublicationPagerAdapter(FragmentManager fm) {
        super(fm);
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
        return _fragments.indexOf(object) < 0 ? POSITION_NONE : _fragments.indexOf(object);
    }

    public void clearPages() {
        _fragments.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces all pages, creating one fragment per item in the same order as items.
     */
    public void setPageImages(Vector<ComicImageItem> items) {
        _fragments.clear();

        for (int i = 0; i < items.size(); i++) {
            ComicImageItem item = items.get(i);

            PublicationPageFragment pageView = new PublicationPageFragment();
            pageView.setImageData(item);

            _fragments.add(pageView);
        }

        notifyDataSetChanged();
    }
}
