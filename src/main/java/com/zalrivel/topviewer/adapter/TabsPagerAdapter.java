/*
 * Builds the main tab pages from a list of tab names. Each name is compared, ignoring case, with a
 * fixed set of string resources, and a new fragment of the matching kind is returned. The adapter
 * keeps its own copy of the names, and AddTabItems replaces that copy before notifying the pager.
 */
package com.zalrivel.topviewer.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrivel.topviewer.CompletionFragment;
import com.zalrivel.topviewer.FreeFragment;
import com.zalrivel.topviewer.HomeFragment;
import com.zalrivel.topviewer.PublicationCategoryFragment;
import com.zalrivel.topviewer.R;
import com.zalrivel.topviewer.RankingFragment;
import com.zalrivel.topviewer.SubscriptionFragment;
import com.zalrivel.topviewer.WeeklyFragment;

import java.util.Vector;

/**
 * Tabs Pager Adapter
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Filled by copying the caller's vector, so later changes the caller makes to that vector do
	 * not change the tabs.
	 */
	Vector<String>    _tab_names    = new Vector<String>();
	/**
	 * Needed in getItem to resolve the string resources the tab names are matched against.
	 */
	Activity          _activity     = null;
	
	public TabsPagerAdapter(Activity activity, FragmentManager fm, Vector<String> names) {
		super(fm);
        _activity = activity;
		_tab_names.clear();
		_tab_names.addAll(names);
	}
	
	/**
	 * Builds a new list instead of reusing the old one; a null argument leaves zero tabs.
	 */
	public void AddTabItems(Vector<String> names) {
		_tab_names = new Vector<String>();
		if (null!=names) {
			_tab_names.addAll(names);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int index) {
		// Throws if index is outside the current name list.
		String tab_name = _tab_names.get(index);
		
		
		// The branches are tried in order and the first match wins.
		if (tab_name.equalsIgnoreCase(_activity.getString(R.string.tab_home))) {
			return new HomeFragment();
		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.webtoon))) {
			return new WeeklyFragment();
		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.completion))) {
			return new CompletionFragment();
		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.publication))) {
			return new PublicationCategoryFragment();
		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.ranking))) {
			return new RankingFragment();
		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.free))) {
			return new FreeFragment();
		} else if (tab_name.equalsIgnoreCase(_activity.getString(R.string.subscription))) {
			return new SubscriptionFragment();
		}

		// A name that matches none of the resources yields no fragment.
		return null;
	}
	
	
	@Override
	public CharSequence getPageTitle(int position) {		
		// The tab title is the name exactly as given, without resolving it through resources.
		return _tab_names.get(position);
	}

	@Override
	public int getCount() {
		// get item count - equal to number of tabs
		return _tab_names.size();
	}
}
