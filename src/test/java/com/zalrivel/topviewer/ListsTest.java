/*
 * Tests for the favourites and purchased lists and for the theme list reached from a notification.
 * They reuse MainScreenTest's start, launch and drawer helpers, then read the grid's comic names
 * once the progress layout has gone. Sorting goes through the bottom-sheet dialog the sort bar
 * opens: the helper finds the menu item by id and clicks its grid cell.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.zalrivel.topviewer.google.LaunchActivity;
import com.zalrivel.topviewer.model.ComicItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalrivel.topviewer.MainScreenTest.ADULT;
import static com.zalrivel.topviewer.MainScreenTest.ADULT_PW;
import static com.zalrivel.topviewer.MainScreenTest.launch;
import static com.zalrivel.topviewer.MainScreenTest.start;
import static com.zalrivel.topviewer.MainScreenTest.started;
import static com.zalrivel.topviewer.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Favourites (J28), purchased (J29) and the theme list from a notification (J30). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the device state Host prepares.
        Host.prepareDevice();
    }

    /**
     * Only ComicItem entries are collected, so any other object in the grid adapter is skipped.
     * The result is the comic names in grid order.
     */
    static List<String> titles(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.comic_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            if (grid.getItemAtPosition(i) instanceof ComicItem)
                titles.add(((ComicItem) grid.getItemAtPosition(i)).getComic_name());
        return titles;
    }

    /** Opens the sort sheet and picks the given menu item. */
    static void sort(Activity activity, int itemId) throws Exception {
        // The sheet is taken as the most recent dialog, so the click must open it before anything
        // else shows a dialog. Every grid entry is cast to MenuItem; if no entry has the given id,
        // this fails with an AssertionError.
        activity.findViewById(R.id.sort_by_layout).performClick();
        Host.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView items = (GridView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int pos = 0; pos < items.getCount(); pos++) {
            if (((MenuItem) items.getItemAtPosition(pos)).getItemId() == itemId) {
                // The cell view is built fresh from the adapter, because performItemClick needs a
                // view and the grid may not have laid out its children yet.
                items.performItemClick(items.getAdapter().getView(pos, null, items), pos, pos);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no sort item");
    }

    static Activity loaded(Intent intent) throws Exception {
        Activity list = launch(intent);
        // The list counts as loaded once the progress layout stops being VISIBLE; the test fails
        // if that never happens.
        assertTrue(Host.waitFor(() -> list.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE));
        return list;
    }

    @Test
    public void favouritesCheckTheSessionThenShowTabsAndSort() throws Exception {
        MainActivity main = start(ADULT, ADULT_PW);
        MainScreenTest.openDrawer(main);
        // Sessions are expired after the drawer opens and before the tap, so the favourites screen
        // has to get past the session check before it lists anything.
        Host.server().expireSessions();
        MainScreenTest.tapDrawerItem(main, 9);
        Activity favourites = loaded(started(FavoritesActivity.class));
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.main_tab).getVisibility());
        assertEquals(Arrays.asList("달빛 정원"), titles(favourites));
        favourites.findViewById(R.id.favorite_tab_subsription_btn).performClick();
        assertEquals(Arrays.asList("Blade Saga"), titles(favourites));
        // With one comic, the sort changes only the label; the list must stay the same.
        sort(favourites, R.id.sort_by_name_desc);
        assertEquals(favourites.getString(R.string.sort_by_name_desc), text(favourites, R.id.sort_by_title));
        assertEquals(Arrays.asList("Blade Saga"), titles(favourites));
    }

    @Test
    public void purchasedAsksAGuestToLogInThenShowsTheList() throws Exception {
        MainActivity main = start(null, null);
        MainScreenTest.openDrawer(main);
        // A guest tapping the purchased item gets the login dialog first; the purchased screen
        // starts only after login succeeds.
        MainScreenTest.tapDrawerItem(main, 10);
        MainScreenTest.login(main, ADULT, ADULT_PW);
        Activity purchased = loaded(started(PurchasedActivity.class));
        assertEquals(Arrays.asList("Iron Wolves"), titles(purchased));
        // The purchased screen hides the tab row and starts sorted by purchase, newest first, per
        // its label.
        assertEquals(View.GONE, purchased.findViewById(R.id.main_tab).getVisibility());
        assertEquals(purchased.getString(R.string.sort_by_purchase_desc), text(purchased, R.id.sort_by_title));
        sort(purchased, R.id.sort_by_name_asc);
        assertEquals(purchased.getString(R.string.sort_by_name_asc), text(purchased, R.id.sort_by_title));
        assertEquals(Arrays.asList("Iron Wolves"), titles(purchased));
    }

    @Test
    public void notificationActionFiveOpensTheThemeList() throws Exception {
        start(null, null);
        // The home themes must be loaded first, so the theme list opened below has an entry at the
        // position carried in the url.
        assertTrue(Host.waitFor(() -> !AppController.getInstance().getHomeThemeItems().isEmpty()));
        // The url extra "2" is the theme position. The launch screen starts the main screen, which
        // in turn starts the theme list, so both are taken off the queue in that order.
        Host.next(Host.launch(LaunchActivity.class, new Intent().putExtra("notification_action", 5).putExtra("url", "2")));
        launch(started(MainActivity.class));
        Activity theme = launch(started(ThemeListActivity.class));
        assertEquals("Finished series", text(theme, R.id.theme_title));
        assertEquals("Binge them", text(theme, R.id.theme_desc));
        assertEquals(2, ((RecyclerView) theme.findViewById(R.id.theme_list)).getAdapter().getItemCount());
    }
}
