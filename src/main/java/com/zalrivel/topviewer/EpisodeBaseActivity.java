/*
 * Holds the per-comic state that the episode list screens share: the comic id and adult flag read
 * from the launching intent, the header item, the episode, recommend and author collections, and a
 * slot for an update listener. Subclasses call getIntentParam before they read the id or flag.
 * getRecommendItems filters comic items by content type, depending on whether the header is a
 * subscription.
 */
package com.zalrivel.topviewer;

import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;
import com.zalrivel.topviewer.model.EpisodeListHeaderItem;
import com.zalrivel.topviewer.model.EpisodeRecommendItem;

import java.util.ArrayList;
import java.util.Vector;

public class EpisodeBaseActivity extends BaseActivity {
    protected EpisodeListHeaderItem _header_item = new EpisodeListHeaderItem();
    protected Vector<EpisodeItem> _episode_items = new Vector<>();
    protected Vector<EpisodeRecommendItem> _episode_recommend_items = new Vector<>();
    protected Vector<String> _author_list = new Vector<>();
    protected String _comic_id;
    protected String _current_keyworld;
    protected boolean _isAdult;

    protected EpisodeListUpdateListener _update_listener = null;

    protected void getIntentParam() {
        _comic_id = getIntent().getStringExtra("comic_key");
        _isAdult = getIntent().getBooleanExtra("is_adult", false);
    }

    public String getComicID() {
        return _comic_id;
    }

    public boolean getAudultFlag() {
        return _isAdult;
    }

    /**
     * A null header counts as not a favourite rather than failing.
     */
    public boolean isFavorit() {
        return _header_item != null ? _header_item.isFavor() : false;
    }

    /**
     * Builds a new list and leaves the input as it was. With a subscription header, only items of
     * content type 4 are kept; otherwise only the rest are kept. For example, types [4, 1, 4] give
     * two items or one. _header_item must be non-null here.
     */
    protected ArrayList<ComicItem> getRecommendItems(ArrayList<ComicItem> items) {
        ArrayList<ComicItem> result = new ArrayList<>();
        for (ComicItem item : items) {
            if (_header_item.isSubscription()) {
                if (item.getContent_type() == 4) {
                    result.add(item);
                }
            } else {
                if (item.getContent_type() != 4) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public interface EpisodeListUpdateListener {
        void onEpisodeListUpdated();
    }
}
