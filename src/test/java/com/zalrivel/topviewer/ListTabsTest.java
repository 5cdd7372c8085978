/*
 * Robolectric tests that drive the main screen's tabs 1 to 6 and the floating sort sheet. Each
 * test starts the main activity, selects a tab's fragment, taps filter buttons and waits until the
 * row titles match the expected list. It then taps a row and checks the comic_key of the started
 * intent. Most tests end with a pull-to-refresh that must swap the AppController cache for fresh
 * objects. The static helpers below wrap a click or a wait so each assertion runs after the main
 * looper has done the posted work.
 */
package com.zalrivel.topviewer;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrivel.topviewer.model.ComicItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static com.zalrivel.topviewer.HomeTabTest.pull;
import static com.zalrivel.topviewer.HomeTabTest.started;
import static com.zalrivel.topviewer.HomeTabTest.startMain;
import static com.zalrivel.topviewer.HomeTabTest.tab;
import static com.zalrivel.topviewer.HomeTabTest.tapRow;
import static com.zalrivel.topviewer.HomeTabTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the device state Host prepares.
        Host.prepareDevice();
    }

    /**
     * The fragment's view must already exist, or getView returns null and this throws. Every tab
     * shown here keeps its rows in the same recycler_view id.
     */
    static RecyclerView list(android.support.v4.app.Fragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.recycler_view);
    }

    /**
     * The result of waitFor is ignored and the texts are read again. If the expected text never
     * appears, the caller's assertEquals reports what is actually shown instead of a bare timeout.
     */
    static String shown(final RecyclerView list, final int id, String expected) throws Exception {
        Host.waitFor(() -> expected.equals(texts(list, id).toString()));
        return texts(list, id).toString();
    }

    static void tap(MainActivity main, int id) throws Exception {
        // Host.settle after the click lets the main looper run what the click posted, so the next
        // read sees the new rows.
        main.findViewById(id).performClick();
        Host.settle();
    }

    /** A pull sends the tab's request again: the cached comics come back as new objects. */
    static void pullReloads(android.support.v4.app.Fragment f, final Callable<ArrayList<ComicItem>> cache) throws Exception {
        // The cache must hold at least one comic here, or get(0) throws. The first item is kept to
        // compare by reference afterwards.
        final ComicItem old = cache.call().get(0);
        pull(f.getView());
        // The size check comes first, so an empty cache during the reload doesn't make get(0)
        // throw. The != test passes only for a new object, even if its content is equal.
        assertTrue(Host.waitFor(() -> cache.call().size() > 0 && cache.call().get(0) != old));
    }

    // ---- J13 ----

    @Test
    public void webtoonTabFiltersByWeekdayAndReloads() throws Exception {
        MainActivity main = startMain();
        WeeklyFragment f = tab(main, 1, WeeklyFragment.class);
        // The weekday button bar appears only on this tab.
        assertEquals(View.VISIBLE, main.findViewById(R.id.weekday_button_layout).getVisibility());
        RecyclerView list = list(f);
        tap(main, R.id.button_mon);
        assertEquals("[달빛 정원]", shown(list, R.id.title_comic, "[달빛 정원]"));
        tap(main, R.id.button_thu);
        assertEquals("[Iron Wolves]", shown(list, R.id.title_comic, "[Iron Wolves]"));
        // With both comics listed, the Latin title is row 0 and the Korean title is row 1. So
        // tapRow(list, 1) below must start the episode screen with key moon_garden.
        tap(main, R.id.button_up);
        assertEquals("[Iron Wolves, 달빛 정원]", shown(list, R.id.title_comic, "[Iron Wolves, 달빛 정원]"));
        tapRow(list, 1);
        assertEquals("moon_garden", started(main).getStringExtra("comic_key"));
        // The cache checked is Monday's, which the Monday tap has already filled.
        pullReloads(f, () -> AppController.getInstance().getWeekdayItems(Globals.WEEKDAY_MONDAY));
    }

    // ---- J14 ----

    @Test
    public void completionTabListsAndReloads() throws Exception {
        MainActivity main = startMain();
        CompletionFragment f = tab(main, 2, CompletionFragment.class);
        RecyclerView list = list(f);
        // The completion tab has no filter, so a single comic is listed and row 0 is it.
        assertEquals("[Last Summer]", shown(list, R.id.title_comic, "[Last Summer]"));
        tapRow(list, 0);
        assertEquals("last_summer", started(main).getStringExtra("comic_key"));
        pullReloads(f, () -> AppController.getInstance().getCompletionItems());
    }

    // ---- J15 ----

    @Test
    public void publicationTabFiltersByGenreAndReloads() throws Exception {
        MainActivity main = startMain();
        PublicationCategoryFragment f = tab(main, 3, PublicationCategoryFragment.class);
        RecyclerView list = list(f);
        // Before any genre tap, both comics are listed; each genre button then narrows the list to
        // one title.
        assertEquals("[Night Shift, Old Letters]", shown(list, R.id.title, "[Night Shift, Old Letters]"));
        tap(main, R.id.publication_button_drama);
        assertEquals("[Old Letters]", shown(list, R.id.title, "[Old Letters]"));
        tap(main, R.id.publication_button_horror);
        assertEquals("[Night Shift]", shown(list, R.id.title, "[Night Shift]"));
        tapRow(list, 0);
        assertEquals("night_shift", started(main).getStringExtra("comic_key"));
        pullReloads(f, () -> AppController.getInstance().getPublicationCategoryItems(0));
    }

    // ---- J16 ----

    @Test
    public void rankingTabShowsRankOneBannerFiltersByGenreAndReloads() throws Exception {
        MainActivity main = startMain();
        RankingFragment f = tab(main, 4, RankingFragment.class);
        RecyclerView list = list(f);
        // Row 0 of the list is the header that holds the rank-one banner. Its title is the first
        // comic of the list under it.
        assertEquals("[달빛 정원, Iron Wolves, Last Summer]", shown(list, R.id.title_recommend, "[달빛 정원, Iron Wolves, Last Summer]"));
        View header = list.getChildAt(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.ranking_banner_layout).getVisibility());
        assertEquals("달빛 정원", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_rommance).getVisibility());
        tap(main, R.id.button_action);
        // After the action filter, the banner follows the filtered list: its title becomes Iron
        // Wolves, the only comic left.
        assertEquals("[Iron Wolves]", shown(list, R.id.title_recommend, "[Iron Wolves]"));
        assertEquals("Iron Wolves", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        tapRow(list, 0);
        assertEquals("iron_wolves", started(main).getStringExtra("comic_key"));
        pullReloads(f, () -> AppController.getInstance().getRankingCategoryItems(0));
    }

    // ---- J17 ----

    @Test
    @Config(shadows = PostedWebView.class)
    public void freeTabShowsTodayPageAndWaitAndCompletionLists() throws Exception {
        MainActivity main = startMain();
        FreeFragment f = tab(main, 5, FreeFragment.class);
        View page = f.getView().findViewById(R.id.web_view);
        RecyclerView list = list(f);
        // The free tab opens on the today page: the web view is shown and the list is hidden until
        // a list button is tapped.
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(Globals.sharedInstance().urlWebViewFree(), PostedWebView.url);

        tap(main, R.id.button_wait_free);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[달빛 정원, Iron Wolves]", shown(list, R.id.title, "[달빛 정원, Iron Wolves]"));
        tap(main, R.id.button_completion_free);
        assertEquals("[Last Summer]", shown(list, R.id.title, "[Last Summer]"));
        tapRow(list, 0);
        assertEquals("last_summer", started(main).getStringExtra("comic_key"));

        // Clearing the recorded url means the check below can only pass if tapping today loads the
        // page again.
        PostedWebView.url = null;
        tap(main, R.id.button_today_free);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(Globals.sharedInstance().urlWebViewFree(), PostedWebView.url);
        // The body is passed as the failure message, so a wrong prefix shows the whole body that
        // was sent.
        assertTrue(PostedWebView.body, PostedWebView.body.startsWith("store=google&adult=0&adult_opt="));
    }

    // ---- J18 ----

    @Test
    public void subscriptionTabFiltersByCategoryAndReloads() throws Exception {
        MainActivity main = startMain();
        SubscriptionFragment f = tab(main, 6, SubscriptionFragment.class);
        RecyclerView list = list(f);
        // Both categories are listed first; the webtoon and martial-arts buttons each narrow the
        // list to one comic.
        assertEquals("[Blade Saga, City Kick]", shown(list, R.id.title, "[Blade Saga, City Kick]"));
        tap(main, R.id.subscription_button_webtoon);
        assertEquals("[City Kick]", shown(list, R.id.title, "[City Kick]"));
        tap(main, R.id.subscription_button_martial_arts);
        assertEquals("[Blade Saga]", shown(list, R.id.title, "[Blade Saga]"));
        tapRow(list, 0);
        assertEquals("blade_saga", started(main).getStringExtra("comic_key"));
        pullReloads(f, () -> AppController.getInstance().getSubscriptionItems(0));
    }

    // ---- J19 ----

    @Test
    public void sortSheetSortsTheTabShownFreeTabIncluded() throws Exception {
        MainActivity main = startMain();
        RecyclerView ranking = list(tab(main, 4, RankingFragment.class));
        View fab = main.findViewById(R.id.fab_sort_btn);
        assertEquals("[달빛 정원, Iron Wolves, Last Summer]", shown(ranking, R.id.title_recommend, "[달빛 정원, Iron Wolves, Last Summer]"));
        assertEquals(View.VISIBLE, fab.getVisibility());
        int[] items = { R.id.sort_by_item_name, R.id.sort_by_item_update, R.id.sort_by_item_popular, R.id.sort_by_item_weekly_sales };
        // Each order belongs to the sheet item at the same index. For example, sorting by name
        // puts the two Latin titles ahead of the Korean one, which matches plain string order.
        String[] orders = { "[Iron Wolves, Last Summer, 달빛 정원]", "[Iron Wolves, 달빛 정원, Last Summer]",
                "[달빛 정원, Iron Wolves, Last Summer]", "[Iron Wolves, Last Summer, 달빛 정원]" };
        for (int i = 0; i < items.length; i++) {
            // The sheet closes after each pick, so every round reopens it. The one-second idle
            // lets the reveal animation finish before the sheet's visibility is checked.
            fab.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sheet's reveal animation
            assertEquals(View.VISIBLE, main.findViewById(R.id.fab_sheet).getVisibility());
            tap(main, items[i]);
            assertEquals(orders[i], shown(ranking, R.id.title_recommend, orders[i]));
        }

        FreeFragment free = tab(main, 5, FreeFragment.class);
        // On the free tab, the sort button stays hidden while the today page shows. It appears
        // only once the wait-free list is shown, and there the weekly-sales item is hidden.
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        tap(main, R.id.button_wait_free);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sort_by_item_weekly_sales).getVisibility());
        RecyclerView list = list(free);
        assertEquals("[달빛 정원, Iron Wolves]", shown(list, R.id.title, "[달빛 정원, Iron Wolves]"));
        fab.performClick();
        // Settling here is enough for the sheet items to be clickable before the name item is
        // tapped.
        Host.settle();
        tap(main, R.id.sort_by_item_name);
        assertEquals("[Iron Wolves, 달빛 정원]", shown(list, R.id.title, "[Iron Wolves, 달빛 정원]"));
    }

    @Test
    public void viewCountOrderPutsTheMostViewedFirst() throws Exception {
        MainActivity main = startMain();
        RankingFragment ranking = tab(main, 4, RankingFragment.class);
        RecyclerView list = list(ranking);
        assertEquals("[달빛 정원, Iron Wolves, Last Summer]", shown(list, R.id.title_recommend, "[달빛 정원, Iron Wolves, Last Summer]"));
        // Calls the fragment's sort directly with index 3, bypassing the sheet. The expected order
        // puts Last Summer first, the most-viewed comic according to this test.
        ranking.updateBySort(3);
        assertEquals("[Last Summer, 달빛 정원, Iron Wolves]", shown(list, R.id.title_recommend, "[Last Summer, 달빛 정원, Iron Wolves]"));
    }
}
