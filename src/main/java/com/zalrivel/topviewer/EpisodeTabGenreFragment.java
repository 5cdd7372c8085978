/*
 * Genre tab: a header of genre tags above a list of comics. setData stores a genre bit mask and
 * copies the comic items. refreshComics then shows exactly the tags whose bits are set, passes the
 * items to the adapter and stops the spinner. The root view and header are built once and reused.
 * A row tap is shifted by the header count to find the comic, whose episode list then opens
 * through the current base activity.
 */
package com.zalrivel.topviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalrivel.topviewer.adapter.EpisodeGenreAdapter;
import com.zalrivel.topviewer.model.ComicItem;

import java.util.ArrayList;

public class EpisodeTabGenreFragment extends EpisodeBaseFragment {
    private ListView _list_view;
    private View _root_view;
    private View _header_view;
    private TextView _tag_rommance;
    private TextView _tag_drama;
    private TextView _tag_fantagy;
    private TextView _tag_omnibus;
    private TextView _tag_action;
    private TextView _tag_comic;
    private TextView _tag_horror;
    private TextView _tag_bl;

    private EpisodeGenreAdapter _list_adapter;
    /**
     * Bit mask of genres, one bit per tag; 0 hides every tag.
     */
    private int _genre;
    private ArrayList<ComicItem> _items = new ArrayList<>();


    public EpisodeTabGenreFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (_root_view == null) {
            _root_view = inflater.inflate(R.layout.fragment_listview, container, false);
            initRefreshLayout(_root_view);
            initCtrl();
        }
        return _root_view;
    }

    private void initCtrl() {

        _header_view = getActivity().getLayoutInflater().inflate(R.layout.header_episode_genre, null);
        _tag_rommance = (TextView) _header_view.findViewById(R.id.tag_rommance);
        _tag_drama = (TextView) _header_view.findViewById(R.id.tag_drama);
        _tag_fantagy = (TextView) _header_view.findViewById(R.id.tag_fantagy);
        _tag_omnibus = (TextView) _header_view.findViewById(R.id.tag_omnibus);
        _tag_action = (TextView) _header_view.findViewById(R.id.tag_action);
        _tag_comic = (TextView) _header_view.findViewById(R.id.tag_comic);
        _tag_horror = (TextView) _header_view.findViewById(R.id.tag_horror);
        _tag_bl = (TextView) _header_view.findViewById(R.id.tag_bl);
        // Uses whatever mask setData stored before the view was created, or 0 if none, so every
        // tag stays hidden until refreshComics.
        setHeaderViewGenre();

        _list_view = (ListView) _root_view.findViewById(R.id.list_view);
        _list_adapter = new EpisodeGenreAdapter(getActivity(), _items);
        _list_view.addHeaderView(_header_view);
        _list_view.setAdapter(_list_adapter);
        _list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ComicItem item;
                try {
                    // ListView positions count the header rows. With one header, tapping the first
                    // comic gives position 1 and index 0. An index that raises
                    // IndexOutOfBoundsException is logged to Crashlytics and ignored.
                    item = _list_adapter.getItem(position - _list_view.getHeaderViewsCount());
                } catch (IndexOutOfBoundsException e) {
                    Crashlytics.log("error : " + e.toString());
                    return;
                }

                if (item == null) {
                    return;
                }
                BaseActivity baseActivity = AppController.getInstance().getCurrentBaseActivity();
                if (baseActivity != null) {
                    baseActivity.showEpisodeListProc(baseActivity, item);
                }
            }
        });
    }

    // Each genre tag is one bit of _genre
    private void setHeaderViewGenre() {
        // The values are powers of two, so each tag tests its own bit independently.
        setHeaderViewGenre(_tag_rommance, 1);
        setHeaderViewGenre(_tag_drama, 2);
        setHeaderViewGenre(_tag_fantagy, 4);
        setHeaderViewGenre(_tag_omnibus, 8);
        setHeaderViewGenre(_tag_action, 16);
        setHeaderViewGenre(_tag_comic, 32);
        setHeaderViewGenre(_tag_horror, 64);
        setHeaderViewGenre(_tag_bl, 128);
    }

    private void setHeaderViewGenre(TextView textView, int type) {
        // The tag shows only when all bits of type are set in _genre. For example, with _genre 5
        // (1+4): 5&1=1 shows, 5&2=0 hides, 5&4=4 shows.
        if (type == (_genre & type)) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the mask and copies the items; a null list empties them. Nothing is displayed until
     * refreshComics.
     */
    public void setData(int genre, ArrayList<ComicItem> items) {
        _genre = genre;
        _items.clear();
        if (items != null) {
            _items.addAll(items);
        }
    }

    @Override
    protected void refreshComics() {
        // Tag visibility is updated before the list contents, and the spinner stops last in super.
        setHeaderViewGenre();
        _list_adapter.AddItems(_items);
        super.refreshComics();
    }

    @Override
    public void onResume() {
        if (_list_adapter != null || Globals.DATA_COUNT_NONE < _list_adapter.getCount()) {
            _list_adapter.notifyDataSetChanged();
        }
        super.onResume();
    }
}
