/*
 * Pages through a replaceable set of guide fragments. Because getItemPosition always answers
 * POSITION_NONE, each notifyDataSetChanged from setGuides or clearGuides makes the pager drop its
 * current pages and fetch them again from the new Vector.
 */
package com.zalrivel.topviewer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrivel.topviewer.GuideFragment;

import java.util.Vector;

public class GuidePagerAdapter extends FragmentStatePagerAdapter
{
    private Vector<GuideFragment> _fragments = new Vector<>();

    public GuidePagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        return _fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return _fragments.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every page as gone forces the ViewPager to recreate all pages after a data
        // change, which lets the whole guide set be swapped.
        return POSITION_NONE;
    }

    public void setGuides(Vector<GuideFragment> frags)
    {
        // A null argument leaves the current guides and the pager untouched.
        if (frags != null) {
            _fragments.clear();
            _fragments.addAll(frags);
            notifyDataSetChanged();
        }
    }

    public void clearGuides()
    {
        // Each guide drops its image before the fragments are removed from the list.
        for (GuideFragment frag : _fragments) {
            frag.clearImage();
        }
        _fragments.clear();
        notifyDataSetChanged();
    }
}
