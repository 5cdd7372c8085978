/*
 * Tests SearchActivity, opened from the main screen's search menu. search types a keyword and
 * fires the keyboard's search action. answered waits until the progress layout is hidden, so the
 * results are in. titles reads comic names from the result adapter, and history reads the saved
 * keywords straight from SQLite through DBAdapter. The test shows that typing, the toolbar button
 * and a tapped history entry each run a search. It also shows the ordering of saved keywords,
 * deleting one, and the toast for an empty result.
 */
package com.zalrivel.topviewer;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.util.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalrivel.topviewer.MainScreenTest.launch;
import static com.zalrivel.topviewer.MainScreenTest.start;
import static com.zalrivel.topviewer.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search (J27): keyword typed or picked from history, result tabs, history in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    static List<String> titles(ListView list) {
        // Reads whatever the result adapter holds now, so it reflects the tab that is currently
        // selected.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((ComicItem) list.getAdapter().getItem(i)).getComic_name());
        return titles;
    }

    static List<String> history(SearchActivity search) {
        // Opens its own connection to the database and reads column index 1 of each row, in cursor
        // order. This gives the oldest keyword first, the reverse of the on-screen list.
        List<String> keywords = new ArrayList<>();
        DBAdapter db = new DBAdapter(search).open();
        Cursor c = db.getSearchList();
        while (c.moveToNext())
            keywords.add(c.getString(1));
        db.close();
        return keywords;
    }

    static void search(SearchActivity search, String keyword) throws Exception {
        EditText box = (EditText) search.findViewById(R.id.search_src_text);
        box.setText(keyword);
        // Runs the box's editor action listener, as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        answered(search);
    }

    static void answered(SearchActivity search) throws Exception {
        // The progress layout is visible while a request runs. Once it is hidden, the results have
        // been applied.
        assertTrue(Host.waitFor(() -> search.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE));
        Host.settle();
    }

    @Test
    public void searchesByKeywordOrHistoryWithResultTabs() throws Exception {
        MainActivity main = start(null, null);
        main.findViewById(R.id.search_menu).performClick();
        SearchActivity search = (SearchActivity) launch(started(SearchActivity.class));
        ListView results = (ListView) search.findViewById(R.id.result_list);
        ListView keywords = (ListView) search.findViewById(R.id.keyworad_list);
        View tabs = search.findViewById(R.id.search_type_tag);

        search(search, "Lee Ara");
        // The first keyword matches one webtoon, and the result tabs are shown.
        assertEquals(Arrays.asList("Iron Wolves"), titles(results));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The subscription tab shows a different result set for the same keyword. The test then
        // switches back to the webtoon tab.
        search.findViewById(R.id.tab_subsription_btn).performClick();
        assertEquals(Arrays.asList("Blade Saga"), titles(results));
        search.findViewById(R.id.tab_webtoon_btn).performClick();

        ((EditText) search.findViewById(R.id.search_src_text)).setText("Han Seol");
        // Tapping the toolbar's search layout searches too, without the keyboard action.
        search.findViewById(R.id.toolbar_search_layout).performClick();
        answered(search);
        assertEquals(Arrays.asList("달빛 정원", "Last Summer"), titles(results));
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(Arrays.asList("Lee Ara", "Han Seol"), history(search));

        ((EditText) search.findViewById(R.id.search_src_text)).setText("");
        // Emptying the box swaps the results for the saved-keyword list.
        assertEquals(View.VISIBLE, keywords.getVisibility());
        // The on-screen list shows the newest keyword first.
        assertEquals("Han Seol", keywords.getAdapter().getItem(0));
        // Tapping row 1, the older keyword, fills the box and runs that search again.
        keywords.performItemClick(keywords.getAdapter().getView(1, null, keywords), 1, 1);
        answered(search);
        assertEquals("Lee Ara", ((EditText) search.findViewById(R.id.search_src_text)).getText().toString());
        assertEquals(Arrays.asList("Iron Wolves"), titles(results));

        // The delete button on row 0 removes the newest keyword from both the list and the
        // database.
        keywords.getAdapter().getView(0, null, keywords).findViewById(R.id.keyworditem_delete).performClick();
        assertEquals(1, keywords.getAdapter().getCount());
        assertEquals(Arrays.asList("Lee Ara"), history(search));

        search(search, "zzz");
        assertEquals(0, results.getAdapter().getCount());
        // The toast wraps the keyword in single quotes, followed by the no-data message.
        assertEquals("'zzz'" + search.getString(R.string.msg_search_result_no_data),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
