/*
 * Creates the two kinds of episode pages, the episode list and the recommendation page, for a
 * pager whose tab names come from the constructor. Each name is matched, ignoring case, against a
 * string resource of the owning EpisodeActivity, and both fragments get episode list type 0. Page
 * titles and page count come from the same name list.
 */
package com.zalrivel.topviewer.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrivel.topviewer.EpisodeActivity;
import com.zalrivel.topviewer.EpisodeBaseFragment;
import com.zalrivel.topviewer.EpisodeListFragment;
import com.zalrivel.topviewer.EpisodeRecommendFragment;
import com.zalrivel.topviewer.R;

import java.util.Vector;

public class EpisodeTabPagerAdapter extends FragmentPagerAdapter
{

	/**
	 * Copied from the constructor argument; its order gives the page order and its size the page
	 * count.
	 */
	Vector<String> _tab_names = new Vector<String>();
	EpisodeActivity _activity;

	public EpisodeTabPagerAdapter(EpisodeActivity activity, FragmentManager fm, Vector<String> tab_names)
	{
		super(fm);

		_activity = activity;

		if (tab_names != null)
			_tab_names.addAll(tab_names);

	}

	@Override
	public Fragment getItem(int index)
	{

		EpisodeBaseFragment ret = null;
		String tab_name = _tab_names.get(index);

		if (tab_name.equalsIgnoreCase(_activity.getString(R.string.episode))) {

			EpisodeListFragment listFragment = new EpisodeListFragment();
			ret = listFragment;

			// set parameters
			listFragment.setParam(_activity.getComicID(), _activity.getAudultFlag());
			listFragment.setEpisodeListType(0);

		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.recommend_comic))) {

			EpisodeRecommendFragment reco = new EpisodeRecommendFragment();
			ret = reco;
			reco.setEpisodeListType(0);
		}
		

		return ret;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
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
