/*
 * Supplies the pages of a tabbed episode screen, one for each tab name given to the constructor,
 * in that order. getItem compares the tab name, ignoring case, with localized strings fetched
 * through the AppController singleton and creates the matching fragment, setting episode list type
 * 1 on each. Only the info tab also receives the comic id from the owning activity. getPageTitle
 * returns the same names, so the tab labels are the very strings that select the fragments.
 */
package com.zalrivel.topviewer.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.EpisodeBaseFragment;
import com.zalrivel.topviewer.EpisodeTabAuthorFragment;
import com.zalrivel.topviewer.EpisodeTabCharacterFragment;
import com.zalrivel.topviewer.EpisodeTabGenreFragment;
import com.zalrivel.topviewer.EpisodeTabInfoFragment;
import com.zalrivel.topviewer.EpisodeTabMainActivity;
import com.zalrivel.topviewer.EpisodeTabWebViewFragment;
import com.zalrivel.topviewer.R;

import java.util.ArrayList;

public class EpisodeRenewalTabPagerAdapter extends FragmentPagerAdapter
{
    private EpisodeTabMainActivity _activity;
    /**
     * Copy of the tab names; its order fixes the page order and its size is the page count.
     */
    private ArrayList<String> _tab_names = new ArrayList<String>();


    public EpisodeRenewalTabPagerAdapter(FragmentManager fm, EpisodeTabMainActivity activity, ArrayList<String> tab_names)
    {
        super(fm);

        _activity = activity;
        if (tab_names != null) {
            _tab_names.addAll(tab_names);
        }
    }

    /**
     * FragmentPagerAdapter calls this only when the FragmentManager does not already hold the
     * fragment for a position, so the comic id is read from the activity when the page is first
     * created.
     */
    @Override
    public Fragment getItem(int index)
    {
        EpisodeBaseFragment ret = null;
        String tab_name = _tab_names.get(index);

        // A tab name must equal one of these string resources, in any letter case, to select a
        // fragment.
        if (tab_name.equalsIgnoreCase(AppController.getInstance().getString(R.string.episode_info))) {
            /* 작품정보 */
            EpisodeTabInfoFragment frag = new EpisodeTabInfoFragment();
            ret = frag;
            frag.setEpisodeListType(1);
            frag.setParam(_activity.getComicID());
        }
        else if (tab_name.equalsIgnoreCase(AppController.getInstance().getString(R.string.episode_member))) {
            /* 登場人物 */
            EpisodeTabCharacterFragment frag = new EpisodeTabCharacterFragment();
            ret = frag;
            frag.setEpisodeListType(1);
        }
        else if (tab_name.equalsIgnoreCase(AppController.getInstance().getString(R.string.episode_review))) {
            /* 章 レビュー */
            EpisodeTabWebViewFragment frag = new EpisodeTabWebViewFragment();
            ret = frag;
            frag.setEpisodeListType(1);
        }
        else if (tab_name.equalsIgnoreCase(AppController.getInstance().getString(R.string.episode_author))) {
            /* 作家の別作品 */
            EpisodeTabAuthorFragment frag = new EpisodeTabAuthorFragment();
            ret = frag;
            frag.setEpisodeListType(1);
        }
        else if (tab_name.equalsIgnoreCase(AppController.getInstance().getString(R.string.episode_recommend))) {
            /* 類作品リコメンド */
            EpisodeTabGenreFragment frag = new EpisodeTabGenreFragment();
            ret = frag;
            frag.setEpisodeListType(1);
        }

        return ret;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Overridden only to delegate, so observer handling stays unchanged.
        super.registerDataSetObserver(observer);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return _tab_names.get(position);
    }

    @Override
    public int getCount()
    {
        return _tab_names.size();
    }
}
