/*
 * Character tab: a plain list of character entries. setData clears and refills _items, the same
 * list object the adapter was constructed with. refreshComics passes that list to the adapter's
 * AddItems and stops the spinner. The root view is inflated once and reused, so initCtrl runs a
 * single time.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrivel.topviewer.adapter.EpisodeCharacterAdapter;
import com.zalrivel.topviewer.model.CharacterItem;

import java.util.ArrayList;

public class EpisodeTabCharacterFragment extends EpisodeBaseFragment {
    private ListView _list_view;
    private View _root_view;
    private EpisodeCharacterAdapter _list_adapter;
    private ArrayList<CharacterItem> _items = new ArrayList<>();


    public EpisodeTabCharacterFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_listview, null, false);
            initRefreshLayout(_root_view);
            initCtrl();
        }
        return _root_view;
    }

    private void initCtrl() {
        _list_view = (ListView) _root_view.findViewById(R.id.list_view);
        // Built over _items, which setData refills in place rather than replacing.
        _list_adapter = new EpisodeCharacterAdapter(getActivity(), _items);
        _list_view.setAdapter(_list_adapter);
    }

    public void setData(ArrayList<CharacterItem> items) {
        // Clears first, so a null argument leaves the list empty. The display changes only when
        // refreshComics calls updateData.
        _items.clear();
        if (items != null) {
            _items.addAll(items);
        }
    }

    private void updateData() {
        _list_adapter.AddItems(_items);
    }

    @Override
    public void onResume() {
        // Asks the adapter to redraw its rows on resume, before super.onResume.
        if (_list_adapter != null || Globals.DATA_COUNT_NONE < _list_adapter.getCount()) {
            _list_adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    protected void refreshComics() {
        // Loads the items before super stops the refresh spinner.
        updateData();
        super.refreshComics();
    }

}
