/*
 * Exercises the two comic viewers in Robolectric: the vertical strip viewer
 * (WebtoonViewerActivity) and the paged, right-to-left PublicationViewerActivity. Each test
 * reaches a viewer from the main screen through EpisodeTest's navigation helpers, then checks
 * loading, the toolbar toggle, rating, comments, favourites, moving between episodes for coins,
 * and switching viewer type. The local helpers wait for alert messages, read text and bitmap
 * heights, replay finger drags, and post a comment after logging in as ADULT. Coin checks compare
 * the server's count for ADULT before and after a paid episode. Switching viewer finishes the
 * viewer with a result, which the test hands to the list screen itself and then checks through the
 * publication_vertical_view preference.
 */
package com.zalrivel.topviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrivel.topviewer.model.ComicImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * The account used by comment to log in; its coin balance is read from Host.server() when
     * checking paid episodes.
     */
    private static final String ADULT = "adult@comics.example";

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /**
     * Waits until the newest alert dialog's message equals text. An older dialog with another
     * message keeps the wait going, and the waitFor result is returned so callers can assert it.
     */
    static boolean message(String text) throws Exception {
        return Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the pixel height of the bitmap in the toon_image view of child i, not the view's
     * height. The cast fails if that image does not hold a BitmapDrawable.
     */
    static int stripHeight(LinearLayout images, int i) {
        ImageView strip = (ImageView) images.getChildAt(i).findViewById(R.id.toon_image);
        return ((BitmapDrawable) strip.getDrawable()).getBitmap().getHeight();
    }

    /** A drag on the view from one height to another, as a finger does. */
    static void drag(View v, int fromY, int toY) throws Exception {
        // All events share one down time so they form a single gesture. The five moves are 10 ms
        // apart at evenly spaced heights; for 300 to 100 they land at 260, 220, 180, 140 and 100
        // (integer division). The up event follows at t + 60.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, toY, 0));
        Host.settle();
    }

    /**
     * Tapping the idea button while logged out leads to a login through EpisodeTest.logIn. After
     * that the dialog tagged COMMENT accepts the text, and its ok button must produce the posted
     * message.
     */
    static void comment(BaseActivity viewer) throws Exception {
        viewer.findViewById(R.id.toolbar_idea_layout).performClick();
        EpisodeTest.logIn(viewer, ADULT, "adult1234");
        View dialog = EpisodeTest.dialog(viewer, "COMMENT").getView();
        ((EditText) dialog.findViewById(R.id.comment)).setText("The snow scenes are great.");
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(message("Your comment was posted."));
    }

    /**
     * Taps confirm on the coin dialog tagged COIN_CONFIRM; the caller then waits for the paid
     * episode to load.
     */
    static void confirmCoins(BaseActivity viewer) throws Exception {
        DialogFragment confirm = EpisodeTest.dialog(viewer, "COIN_CONFIRM");
        confirm.getView().findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void webtoonViewerShowsStripsAndRunsItsControls() throws Exception {
        MainActivity main = EpisodeTest.openMain();

        // This comic opens the tabbed list screen, whose pager is view_pager, unlike the
        // EpisodeActivity opened for iron_wolves below.
        EpisodeTabMainActivity tabScreen = (EpisodeTabMainActivity) EpisodeTest.openComic(main, "moon_garden");
        ListView tabList = (ListView) EpisodeTest.tab(tabScreen, R.id.view_pager, 0).getView().findViewById(R.id.list_view);
        // getHeaderViewsCount() + 1 is the second row after the headers.
        EpisodeTest.tapRow(tabList, tabList.getHeaderViewsCount() + 1);
        WebtoonViewerActivity withExtras = (WebtoonViewerActivity) EpisodeTest.go(tabScreen);
        LinearLayout images = (LinearLayout) withExtras.findViewById(R.id.images_layout);
        // Four children are expected here: two picture rows, the connect page of episode 102 in a
        // WebView, and its comment page last.
        assertTrue(Host.waitFor(() -> images.getChildCount() == 4));
        assertEquals("http://comics.example/web/connect/102", shadowOf((WebView) images.getChildAt(2)).getLastLoadedUrl());
        assertEquals("http://comics.example/web/comment/1/102", shadowOf((WebView) images.getChildAt(3)).getLastLoadedUrl());
        View left = images.getChildAt(0).findViewById(R.id.sticker_icon_left);
        // The sticker sits on one side only, so the left icon is used when it is visible and the
        // right one otherwise.
        View sticker = left.getVisibility() == View.VISIBLE ? left : images.getChildAt(0).findViewById(R.id.sticker_icon_right);
        assertEquals(View.VISIBLE, sticker.getVisibility());
        sticker.performClick();
        assertTrue(message("Please log in."));
        // A tap while logged out shows the login message and also hides the sticker.
        assertEquals(View.GONE, sticker.getVisibility());
        // the previous episode has no banner, and its first picture does not come: the rest still loads
        Host.server().setReply("episode_images/moon_garden/ep1", "{\"return\":true,\"episode_data\":{\"comic_idx\":1,\"idx\":101,"
                + "\"episode_title\":\"The gate\",\"comment_url\":\"http://comics.example/web/comment/1/101\"},\"result\":["
                + "{\"idx\":10101,\"comic_idx\":1,\"episode_idx\":101,\"num\":1,\"ep_content_path\":\"https://comics.example/img/page/\",\"ep_content_lo_path\":\"https://comics.example/img/page_lo/\"},"
                + "{\"idx\":10102,\"comic_idx\":1,\"episode_idx\":101,\"num\":2,\"ep_content_path\":\"/img/page/\",\"ep_content_lo_path\":\"/img/page_lo/\"}]}");
        withExtras.findViewById(R.id.prev_layout).performClick();
        // Two children mean one picture row plus the comment page, with no connect page in
        // between.
        assertTrue(Host.waitFor(() -> "The gate".equals(text(withExtras, R.id.toolbar_title)) && images.getChildCount() == 2));
        assertEquals("http://comics.example/web/comment/1/101", shadowOf((WebView) images.getChildAt(1)).getLastLoadedUrl());
        withExtras.findViewById(R.id.toolbar_back_button).performClick();

        EpisodeActivity screen = (EpisodeActivity) EpisodeTest.openComic(main, "iron_wolves");
        ListView list = (ListView) EpisodeTest.tab(screen, R.id.episode_view_pager, 0).getView().findViewById(R.id.list_view);
        // getHeaderViewsCount() + 2 is the third row after the headers.
        EpisodeTest.tapRow(list, list.getHeaderViewsCount() + 2);
        WebtoonViewerActivity viewer = (WebtoonViewerActivity) EpisodeTest.go(screen);
        LinearLayout strips = (LinearLayout) viewer.findViewById(R.id.images_layout);
        assertTrue(Host.waitFor(() -> strips.getChildCount() == 3));
        // The three strips keep their own decoded heights, in the order served: 1000, 3000 and 200
        // pixels.
        assertEquals(1000, stripHeight(strips, 0));
        assertEquals(3000, stripHeight(strips, 1));
        assertEquals(200, stripHeight(strips, 2));
        assertEquals("North road", text(viewer, R.id.toolbar_title));
        assertEquals(View.GONE, viewer.findViewById(R.id.progress_layout).getVisibility());

        View toolbar = viewer.findViewById(R.id.toolbar_layout);
        // Each tap on the strips flips the toolbar, first hiding it and then showing it again.
        strips.performClick();
        EpisodeTest.idle(1000);
        assertEquals(View.GONE, toolbar.getVisibility());
        strips.performClick();
        EpisodeTest.idle(1000);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        viewer.findViewById(R.id.prev_layout).performClick();
        // There is no earlier episode here, so prev only shows a toast and nothing is loaded.
        assertEquals(viewer.getString(R.string.msg_prev_episode_not_exist), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.show_rating_layout).performClick();
        EpisodeTest.idle(1000);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.rating_layout).getVisibility());
        // A single tap on the down button leaves the bar at 4.5, and the set button sends that
        // value.
        viewer.findViewById(R.id.rating_down_button).performClick();
        assertEquals(4.5f, ((RatingBar) viewer.findViewById(R.id.rating_set)).getRating(), 0f);
        viewer.findViewById(R.id.rating_set_button).performClick();
        assertTrue(message(viewer.getString(R.string.msg_rating_success)));

        // This also logs in ADULT, so the paid moves below are charged to that account.
        comment(viewer);
        ImageView heart = (ImageView) viewer.findViewById(R.id.toolbar_favor_img);
        viewer.findViewById(R.id.toolbar_favor_layout).performClick();
        // Each tap on the heart waits for the reply before the drawable flips, from red fill to
        // red stroke.
        assertTrue(Host.waitFor(() -> EpisodeTest.drawable(heart) == R.drawable.ic_heart_red_fill));
        viewer.findViewById(R.id.toolbar_favor_layout).performClick();
        assertTrue(Host.waitFor(() -> EpisodeTest.drawable(heart) == R.drawable.ic_heart_red_stroke));

        // read down to the end, then pull past it twice
        View scroll = viewer.findViewById(R.id.scroll_view);
        // This is the largest scroll offset, the content height minus the viewport height; for
        // example, 4200 of content in an 800-pixel view gives 3400.
        int end = ((ViewGroup) scroll).getChildAt(0).getHeight() - scroll.getHeight();
        scroll.scrollTo(0, 10);
        scroll.scrollTo(0, end);
        drag(scroll, 300, 100);
        // The toast has a custom layout, so its text is read from toast_text rather than with
        // getTextOfLatestToast.
        assertEquals(viewer.getString(R.string.msg_scroll_move),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        EpisodeTest.idle(500);
        // A second pull past the end, after the pause, moves to the next episode, and that move
        // needs the coin confirmation.
        drag(scroll, 300, 100);
        confirmCoins(viewer);
        assertTrue(Host.waitFor(() -> "The pact".equals(text(viewer, R.id.toolbar_title)) && strips.getChildCount() == 1));

        EpisodeTest.idle(1000);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        viewer.findViewById(R.id.show_list_layout).performClick();
        EpisodeTest.idle(1000);
        ListView episodes = (ListView) viewer.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, episodes.getVisibility());
        // The list opened from the viewer has no header rows, so position 2 below is its third
        // episode.
        assertEquals(3, episodes.getCount());
        int coins = Host.server().coin(ADULT);
        EpisodeTest.tapRow(episodes, 2);
        confirmCoins(viewer);
        assertTrue(Host.waitFor(() -> "Ice".equals(text(viewer, R.id.toolbar_title)) && strips.getChildCount() == 1));
        // The move to "Ice" costs ADULT three coins on the server.
        assertEquals(coins - 3, Host.server().coin(ADULT));

        EpisodeTest.idle(1000);
        // After a pick from the list the toolbar ends hidden, unlike after the pull, so the strips
        // are tapped to bring back next.
        assertEquals(View.GONE, toolbar.getVisibility());
        strips.performClick();
        EpisodeTest.idle(1000);
        viewer.findViewById(R.id.next_layout).performClick();
        // The next episode is not out yet, and the toast starts with its release notice instead of
        // loading it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next episode on "));
    }

    @Test
    public void pageViewerPagesRightToLeftAndSwitchesViewers() throws Exception {
        MainActivity main = EpisodeTest.openMain();
        EpisodeActivity screen = (EpisodeActivity) EpisodeTest.openComic(main, "blade_saga");
        ListView list = (ListView) EpisodeTest.tab(screen, R.id.episode_view_pager, 0).getView().findViewById(R.id.list_view);
        list.findViewById(R.id.episodelist_next).performClick();
        // button1 is the positive button of the dialog opened by the list's next control; the rows
        // are tapped only after it settles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        Host.settle();
        EpisodeTest.tapRow(list, list.getHeaderViewsCount() + 1);
        // The strip viewer opens first because publication_vertical_view is not yet false.
        WebtoonViewerActivity strip = (WebtoonViewerActivity) EpisodeTest.go(screen);
        strip.findViewById(R.id.toolbar_show_publication_viewer).performClick();
        assertTrue(strip.isFinishing());
        // The finishing viewer's result is handed to the list screen by hand, and the screen then
        // stores the new viewer choice.
        shadowOf(screen).receiveResult(strip.getIntent(), Activity.RESULT_OK, shadowOf(strip).getResultIntent());
        assertFalse(AppController.getInstance().getSharedPreferences().getBoolean("publication_vertical_view", true));

        PublicationViewerActivity viewer = (PublicationViewerActivity) EpisodeTest.go(screen);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.publication_pager);
        assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 2));
        // Pages run right to left, so the first page sits at the last index: position 1 holds
        // image 50101 and position 0 holds 50102.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(50101, page(pager, 1).getImage_idx());
        assertEquals(50102, page(pager, 0).getImage_idx());
        assertEquals("1/2" + viewer.getString(R.string.page_count), text(viewer, R.id.page_count_text));
        SeekBar seek = (SeekBar) viewer.findViewById(R.id.page_seekbar);
        // The seek bar mirrors the pager position, so it starts at 1 on the first page.
        assertEquals(1, seek.getProgress());
        // the thumb dragged to the seek bar's start
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
        // A touch at x = 0 sets progress 0, which turns to pager position 0, the second page,
        // shown as 2/2.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 0, 5, 0));
        Host.settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("2/2" + viewer.getString(R.string.page_count), text(viewer, R.id.page_count_text));

        View toolbar = viewer.findViewById(R.id.toolbar_layout);
        View image = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.publication_page_image);
        image.performClick();
        EpisodeTest.idle(1000);
        // Tapping the page image toggles the toolbar just as tapping the strips does in the other
        // viewer.
        assertEquals(View.GONE, toolbar.getVisibility());
        image.performClick();
        EpisodeTest.idle(1000);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        viewer.findViewById(R.id.show_rating_layout).performClick();
        EpisodeTest.idle(1000);
        viewer.findViewById(R.id.rating_set_button).performClick();
        assertTrue(message(viewer.getString(R.string.msg_rating_success)));
        comment(viewer);
        ImageView heart = (ImageView) viewer.findViewById(R.id.toolbar_favor_img);
        viewer.findViewById(R.id.toolbar_favor_layout).performClick();
        assertTrue(Host.waitFor(() -> EpisodeTest.drawable(heart) == R.drawable.ic_heart_red_fill));
        // once the list screen is let go (as the main screen does when a screen returns to it), the heart still turns
        AppController.getInstance().setEpisodeActivity(null);
        viewer.findViewById(R.id.toolbar_favor_layout).performClick();
        assertTrue(Host.waitFor(() -> EpisodeTest.drawable(heart) == R.drawable.ic_heart_red_stroke));
        // Restores the list screen, since the switch back to the strip viewer below goes through
        // it.
        AppController.getInstance().setEpisodeActivity(screen);

        viewer.findViewById(R.id.prev_layout).performClick();
        // This is the comic's first episode, so prev only shows the toast.
        assertEquals(viewer.getString(R.string.msg_prev_episode_not_exist), ShadowToast.getTextOfLatestToast());
        int coins = Host.server().coin(ADULT);
        viewer.findViewById(R.id.next_layout).performClick();
        confirmCoins(viewer);
        assertTrue(Host.waitFor(() -> "Duel".equals(text(viewer, R.id.toolbar_title)) && pager.getAdapter().getCount() == 1));
        assertEquals("1/1" + viewer.getString(R.string.page_count), text(viewer, R.id.page_count_text));
        // The move to "Duel" costs ADULT two coins, and the pager then holds its single page.
        assertEquals(coins - 2, Host.server().coin(ADULT));

        viewer.findViewById(R.id.toolbar_show_webtoon_viewer).performClick();
        assertTrue(viewer.isFinishing());
        shadowOf(screen).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        // Switching back stores true, and the screen then restarts the strip viewer on the episode
        // the viewer had reached.
        assertTrue(AppController.getInstance().getSharedPreferences().getBoolean("publication_vertical_view", false));
        Intent reopened = EpisodeTest.started(screen);
        assertEquals(WebtoonViewerActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("ep2", reopened.getStringExtra("episode_key"));
    }

    /**
     * Reads the private _image_data field of the page fragment that the adapter returns for that
     * position.
     */
    static ComicImageItem page(ViewPager pager, int position) {
        return ReflectionHelpers.getField(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position), "_image_data");
    }
}
