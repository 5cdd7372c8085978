/*
 * Drives the comic episode screens from MainActivity: a comic opens through
 * EpisodeLoadingActivity, which hands off to EpisodeActivity, to EpisodeTabMainActivity or to
 * nothing, and the tests check lists, tabs, sorting, display modes, favourites, recommendations
 * and the coin, adult and daily-limit checks on tapping an episode. go is the way screens are
 * started here: it takes the next started intent from an activity or the application and builds
 * that screen while the network queue is held. Helpers reach pager tabs by their
 * FragmentPagerAdapter tag, dialogs by fragment tag, and list rows by adapter position past the
 * headers. The login user and PostedWebView's static fields carry over between steps, so later
 * steps see an earlier log-in.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zalrivel.topviewer.google.LaunchActivity;
import com.zalrivel.topviewer.model.ComicItem;
import com.zalrivel.topviewer.model.EpisodeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class EpisodeTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        // PostedWebView.url is static and keeps the previous test's value unless cleared; clearing
        // it lets the review-tab assertion show this test set it.
        PostedWebView.url = null;
    }

    static MainActivity openMain() throws Exception {
        Activity launch = Host.launch(LaunchActivity.class, new Intent());
        // Two starts after the launcher screen; the second must be MainActivity or the cast fails.
        return (MainActivity) go(go(launch));
    }

    /** Waits for the activity the given one starts, then starts it. */
    static Activity go(final Activity from) throws Exception {
        // A screen may be started from the application context rather than from the screen, so
        // both are watched; the screen's own start is taken first.
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // on a device a screen is laid out before any network reply comes: hold the replies till then
        RequestQueue network = AppController.getInstance().getRequestQueue();
        // Volley's stop halts its dispatchers; requests added meanwhile stay queued and run after
        // start.
        network.stop();
        Activity activity;
        try {
            // setup runs create, start, resume and the first layout while no reply can arrive.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
        } finally {
            // In finally so the queue restarts even if building the screen throws, which would
            // otherwise stall every later request.
            network.start();
        }
        // Settles so replies held during setup are handled before the caller looks.
        Host.settle();
        return activity;
    }

    static Intent started(Activity from) throws Exception {
        // Unlike go, only the screen's own starts are watched, and the intent is consumed without
        // building anything.
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens a comic as a list tap does: the loading screen, then the episode screen it picks. */
    static Activity openComic(MainActivity main, String key) throws Exception {
        main.showEpisodeListProc(main, key);
        Activity loading = go(main);
        assertTrue(loading instanceof EpisodeLoadingActivity);
        Activity screen = go(loading);
        // The loading screen closes itself once it has started the episode screen.
        assertTrue(loading.isFinishing());
        return screen;
    }

    /** Lets the clock run (animations, delayed posts). */
    static void idle(long ms) throws Exception {
        // Advances the main looper's clock by ms, running tasks posted with a delay that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    static Fragment tab(FragmentActivity a, int pagerId, int position) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item id>",
        // the item id being the position by default; a page not yet created gives null.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    static DialogFragment dialog(FragmentActivity a, String tag) throws Exception {
        // DialogFragment.show commits its transaction asynchronously, so this settles first, or a
        // just-shown dialog would not be found by its tag.
        Host.settle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void logIn(FragmentActivity a, String id, String pw) throws Exception {
        // Expects a dialog tagged LOGIN to be showing; with none, getView is called on null and
        // the test fails.
        View login = dialog(a, "LOGIN").getView();
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(pw);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(Host.waitFor(() -> AppController.getLoginUser().isLogin()));
        // Settling lets what the screen does after log-in run before the caller looks.
        Host.settle();
    }

    /** A pull on the list: the spinner turns and the layout's listener is told, as a drag does. */
    static void pull(Fragment f) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) f.getView().findViewById(R.id.swipe_container);
        // setRefreshing(true) turns the spinner but does not call the listener, so the private
        // mListener is called by reflection, as a drag would call it.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Done once the spinner stops and the screen's progress layout is hidden.
        assertTrue(Host.waitFor(() -> !swipe.isRefreshing()
                && f.getActivity().findViewById(R.id.progress_layout).getVisibility() == View.GONE));
    }

    static int rows(ListView list) {
        // E.g. one header, three episodes and one footer give a count of 5 and 3 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static EpisodeItem row(ListView list, int i) {
        // i counts from the first row after the headers, so row(list, 0) is the first episode.
        return (EpisodeItem) list.getItemAtPosition(list.getHeaderViewsCount() + i);
    }

    static void tapRow(ListView list, int position) {
        // getChildAt indexes visible children only, so the adapter position, which counts headers,
        // is shifted by the first visible one: with one header and nothing scrolled, tapRow(list,
        // 1) clicks child 1, the first episode.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    static int drawable(ImageView v) {
        // The resource id the drawable was created from, so the favourite icon can be compared
        // with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingComicPicksScreenByListTypeAndInduceDialogSetsFavourite() throws Exception {
        MainActivity main = openMain();
        // a home theme's comic, as if the server had it to open soon (induce status 3)
        ComicItem comic = AppController.getInstance().getHomeThemeItems().get(0).getChildItems().get(0);
        // With induce status 3, opening shows the INDUCEOPEN dialog instead of starting a screen.
        comic.setInduce_status(3);
        main.showEpisodeListProc(main, comic);
        DialogFragment induce = dialog(main, "INDUCEOPEN");
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Favouriting from the dialog asks for a log-in; once logged in, the dialog goes away.
        induce.getView().findViewById(R.id.favorit_btn).performClick();
        logIn(main, "adult@comics.example", "adult1234");
        assertTrue(Host.waitFor(() -> !induce.isAdded()));

        // An unknown key: the loading screen closes and, 2 s of real time later, has started
        // nothing.
        main.showEpisodeListProc(main, "no_such_comic");
        Activity loading = go(main);
        assertTrue(Host.waitFor(loading::isFinishing));
        Thread.sleep(2000);
        Host.settle();
        assertNull(shadowOf(loading).peekNextStartedActivity());

        assertTrue(openComic(main, "iron_wolves") instanceof EpisodeActivity);
        assertTrue(openComic(main, "moon_garden") instanceof EpisodeTabMainActivity);

        // the user leaves the loading screen before the list is ready: no list opens after it
        main.showEpisodeListProc(main, "iron_wolves");
        Intent open = started(main);
        // The loading screen is run from setup straight through destroy, as a user leaving does,
        // before its list is ready.
        Activity left = Robolectric.buildActivity(EpisodeLoadingActivity.class, open).setup().pause().stop().destroy().get();
        Thread.sleep(2000);
        Host.settle();
        assertNull(shadowOf(left).peekNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void episodeScreensOpenOnSuccessfulReplyWithoutComicData() throws Exception {
        MainActivity main = openMain();
        // A reply with ret true but no comic data still opens each screen and hides its progress
        // layout.
        Host.server().setReply("episode_list/iron_wolves", "{\"ret\":true}");
        EpisodeActivity screen = (EpisodeActivity) openComic(main, "iron_wolves");
        assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());
        // list_view_type 1 in the v2 reply leads to the tab screen.
        Host.server().setReply("episode_list_v2/moon_garden", "{\"ret\":true,\"list_view_type\":1}");
        EpisodeTabMainActivity tabs = (EpisodeTabMainActivity) openComic(main, "moon_garden");
        assertEquals(View.GONE, tabs.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void episodeListScreenListsSortsRevealsAndRecommends() throws Exception {
        MainActivity main = openMain();
        EpisodeActivity screen = (EpisodeActivity) openComic(main, "iron_wolves");
        assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());

        Fragment listTab = tab(screen, R.id.episode_view_pager, 0);
        ListView list = (ListView) listTab.getView().findViewById(R.id.list_view);
        // The comic title sits in a list header, so findViewById on the list reaches it.
        assertEquals("Iron Wolves", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(3, rows(list));
        assertEquals("Ice", row(list, 0).Title);
        // Toggling the sort puts the other end of the list first and relabels the order as
        // ascending.
        list.findViewById(R.id.episode_sort_type_layout).performClick();
        assertEquals("North road", row(list, 0).Title);
        assertEquals(screen.getString(R.string.episode_sort_asc), ((TextView) list.findViewById(R.id.episode_sort_type)).getText().toString());

        assertTrue(((RadioButton) list.findViewById(R.id.episode_show_type_thumbnail)).isChecked());
        // getView with no recycled view inflates afresh, so the row's layout follows the current
        // mode: thumbnail_color in thumbnail mode, episode_title in list mode.
        assertNotNull(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.thumbnail_color));
        list.findViewById(R.id.episode_show_type_list).performClick();
        assertNotNull(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.episode_title));

        // A refresh replaces the rows rather than adding to them, so the count stays 3.
        pull(listTab);
        assertEquals(3, rows(list));

        View heart = list.findViewById(R.id.favor_set_layout);
        // The first tap, logged out, brings the login dialog; after log-in each tap flips the
        // icon.
        heart.performClick();
        logIn(screen, "adult@comics.example", "adult1234");
        heart.performClick();
        assertTrue(Host.waitFor(() -> drawable((ImageView) list.findViewById(R.id.favor_icon)) == R.drawable.ic_favor_on));
        heart.performClick();
        assertTrue(Host.waitFor(() -> drawable((ImageView) list.findViewById(R.id.favor_icon)) == R.drawable.ic_favor_off));

        screen.findViewById(R.id.button_recommend_comic).performClick();
        Fragment recommendTab = tab(screen, R.id.episode_view_pager, 1);
        ExpandableListView groups = (ExpandableListView) recommendTab.getView().findViewById(R.id.episode_recommend_list);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        // The first group's title is the author's name followed by the other-comics string.
        assertEquals("Kim Doyun " + screen.getString(R.string.other_comics_by_author), groups.getExpandableListAdapter().getGroup(0));
        pull(recommendTab);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());

        EpisodeActivity subscription = (EpisodeActivity) openComic(main, "blade_saga");
        ListView subscriptionList = (ListView) tab(subscription, R.id.episode_view_pager, 0).getView().findViewById(R.id.list_view);
        // One episode shows at first; confirming the next-episode alert adds a second and removes
        // the button, and a refresh keeps both.
        assertEquals(1, rows(subscriptionList));
        subscriptionList.findViewById(R.id.episodelist_next).performClick();
        // button1 is the alert's positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        Host.settle();
        assertEquals(2, rows(subscriptionList));
        assertNull(subscriptionList.findViewById(R.id.episodelist_next));
        pull(tab(subscription, R.id.episode_view_pager, 0));
        assertEquals(2, rows(subscriptionList));
    }

    @Test
    public void tabScreenFillsInfoCharactersReviewAuthorAndGenreTabs() throws Exception {
        MainActivity main = openMain();
        // a finished comic, with no weekly day: its genre tags still show
        EpisodeTabMainActivity finished = (EpisodeTabMainActivity) openComic(main, "last_summer");
        View finishedHeader = tab(finished, R.id.view_pager, 0).getView().findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, finishedHeader.findViewById(R.id.genre_drama).getVisibility());
        assertEquals(View.GONE, finishedHeader.findViewById(R.id.genre_rommance).getVisibility());

        EpisodeTabMainActivity screen = (EpisodeTabMainActivity) openComic(main, "moon_garden");
        assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());

        Fragment info = tab(screen, R.id.view_pager, 0);
        ListView list = (ListView) info.getView().findViewById(R.id.list_view);
        assertEquals("달빛 정원", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(3, rows(list));
        assertEquals("Frost", row(list, 0).Title);
        list.findViewById(R.id.btn_sort).performClick();
        assertEquals("The gate", row(list, 0).Title);
        // The default thumbnail is 96 dp wide; density is truncated to an int first, so at a
        // density of 1.5 this expects 96 pixels, not 144.
        assertEquals(96 * (int) screen.getResources().getDisplayMetrics().density,
                list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.thumbnail).getLayoutParams().width);
        list.findViewById(R.id.btn_show_type).performClick();
        // In the other display mode the thumbnail fills the row's width.
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT,
                list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.thumbnail).getLayoutParams().width);
        // Logged out, the heart opens the login dialog, which is dismissed to carry on.
        list.findViewById(R.id.favor_set_layout).performClick();
        assertNotNull(dialog(screen, "LOGIN"));
        dialog(screen, "LOGIN").dismiss();

        screen.findViewById(R.id.btn_member).performClick();
        ListView characters = (ListView) tab(screen, R.id.view_pager, 1).getView().findViewById(R.id.list_view);
        // Compared with getCount directly, headers and footers included.
        assertEquals(2, characters.getCount());

        // The review tab's web view is the last one posted, read through PostedWebView's static
        // fields.
        assertEquals("http://comics.example/web/review/1", PostedWebView.url);
        assertTrue(PostedWebView.body.startsWith("store=google&adult=0&adult_opt=0&version="));

        Fragment author = tab(screen, R.id.view_pager, 3);
        ExpandableListView groups = (ExpandableListView) author.getView().findViewById(R.id.episode_recommend_list);
        assertEquals(1, ((LinearLayout) author.getView().findViewById(R.id.linear_layout)).getChildCount());
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
        // One group holding two comics.
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        pull(author);
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());

        screen.findViewById(R.id.btn_genre).performClick();
        ListView genre = (ListView) tab(screen, R.id.view_pager, 4).getView().findViewById(R.id.list_view);
        // Only the comic's own genre tags show.
        assertEquals(View.VISIBLE, genre.findViewById(R.id.tag_drama).getVisibility());
        assertEquals(View.GONE, genre.findViewById(R.id.tag_action).getVisibility());
        assertEquals(2, rows(genre));
        genre.performItemClick(genre.getChildAt(0), 0, 0);
        tapRow(genre, 1);
        // go takes the next start from the screen or the application, which here is the loading
        // screen for the tapped comic.
        assertTrue(go(screen) instanceof EpisodeLoadingActivity);
    }

    @Test
    public void lockedPaidEpisodeLogsInConfirmsCoinsOpensViewerAndIsOfferedToContinue() throws Exception {
        MainActivity main = openMain();
        EpisodeTabMainActivity screen = (EpisodeTabMainActivity) openComic(main, "moon_garden");
        Fragment info = tab(screen, R.id.view_pager, 0);
        ListView list = (ListView) info.getView().findViewById(R.id.list_view);
        // Before any episode was read, the header offers to start from the first.
        assertEquals(screen.getString(R.string.show_first), ((TextView) list.findViewById(R.id.show_last_label)).getText().toString());
        assertEquals("Frost", row(list, 0).Title);
        // Tapping the first episode while logged out asks for a log-in; logging in continues to
        // the coin confirmation.
        tapRow(list, list.getHeaderViewsCount());
        logIn(screen, "adult@comics.example", "adult1234");

        View confirm = dialog(screen, "COIN_CONFIRM").getView();
        // The confirmation shows the episode's price of 2 coins.
        assertEquals("2", ((TextView) confirm.findViewById(R.id.require_coin)).getText().toString());
        // Ticking the box before confirming stores coin_confirm_hide, so isNeedCoinConfirm turns
        // false.
        confirm.findViewById(R.id.dont_show_check).performClick();
        confirm.findViewById(R.id.confirm_button).performClick();
        Intent viewer = started(screen);
        assertEquals(WebtoonViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("moon_garden", viewer.getStringExtra("comic_key"));
        // The first row in the default order, titled Frost, is opened as ep3 with index 103.
        assertEquals("ep3", viewer.getStringExtra("episode_key"));
        assertEquals(103, viewer.getIntExtra("episode_idx", 0));
        assertEquals(37, viewer.getIntExtra("view_status", 0));
        assertEquals(1, viewer.getIntExtra("episode_list_type", 0));
        assertFalse(viewer.getBooleanExtra("is_publication_comic", true));
        assertTrue(AppController.getInstance().getSharedPreferences().getBoolean("coin_confirm_hide", false));
        assertFalse(AppController.getInstance().isNeedCoinConfirm());
        // The opened episode is stored as the last one read for list type 1 and this user.
        assertEquals("ep3", screen.getLastEpisodeInfoInTheDB(1, AppController.getLoginUser().getIndex()));
        // HomeTabTest.openCursors reports 0 for this name right after the insert.
        assertEquals(0, HomeTabTest.openCursors("insertDataTypeLastEpisodeList"));

        // Back from the viewer, the header switches to continue and names the last episode read.
        shadowOf(screen).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.show_continue), ((TextView) list.findViewById(R.id.show_last_label)).getText().toString());
        assertEquals("Frost", ((TextView) list.findViewById(R.id.last_episode_label)).getText().toString());
    }

    @Test
    public void episodeAccessRefusesWithoutCoinsAdultCheckOrUnlimitedPass() throws Exception {
        MainActivity main = openMain();
        EpisodeActivity screen = (EpisodeActivity) openComic(main, "iron_wolves");
        ListView list = (ListView) tab(screen, R.id.episode_view_pager, 0).getView().findViewById(R.id.list_view);
        assertEquals("Ice", row(list, 0).Title);
        // The first episode needs coins the logged-in reader lacks, so the no-coin alert appears
        // and its positive button opens the charge screen.
        tapRow(list, list.getHeaderViewsCount());
        logIn(screen, "reader@comics.example", "reader1234");
        AlertDialog charge = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.msg_no_coin_confirm), shadowOf(charge).getMessage().toString());
        shadowOf(charge).clickOn(android.R.id.button1);
        assertEquals(CoinChargeActivity.class.getName(), started(screen).getComponent().getClassName());

        // The reader stays logged in, so the next two comics are checked for that user.
        EpisodeActivity adult = (EpisodeActivity) openComic(main, "night_shift");
        ListView adultList = (ListView) tab(adult, R.id.episode_view_pager, 0).getView().findViewById(R.id.list_view);
        // The second episode of this comic needs an adult check the reader lacks: the alert shows
        // and nothing starts.
        tapRow(adultList, adultList.getHeaderViewsCount() + 1);
        Host.settle();
        assertEquals(adult.getString(R.string.msg_need_adult), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(adult).peekNextStartedActivity());

        EpisodeActivity limited = (EpisodeActivity) openComic(main, "city_kick");
        ListView limitedList = (ListView) tab(limited, R.id.episode_view_pager, 0).getView().findViewById(R.id.list_view);
        assertEquals("Derby", row(limitedList, 0).Title);
        // For this comic the first episode hits the daily limit, and the alert's positive button
        // leads to the charge screen.
        tapRow(limitedList, limitedList.getHeaderViewsCount());
        Host.settle();
        AlertDialog pass = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(limited.getString(R.string.msg_limit_day), shadowOf(pass).getMessage().toString());
        shadowOf(pass).clickOn(android.R.id.button1);
        assertEquals(CoinChargeActivity.class.getName(), started(limited).getComponent().getClassName());
    }
}
