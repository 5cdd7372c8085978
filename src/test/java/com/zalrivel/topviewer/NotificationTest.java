/*
 * Starts the app from a notification tap for each action number and checks the screen the main
 * activity opens. A guest start logs in through the login dialog first. Each call takes the next
 * intent queued on the main activity, and pending network requests are cancelled after every test.
 */
package com.zalrivel.topviewer;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the device state Host prepares.
        Host.prepareDevice();
    }

    /** Replies still on their way would reach the next test's app. */
    @After
    public void tearDown() {
        // The filter accepts every request, so the whole queue is cancelled.
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    /** Starts the app from a notification tap and returns what the main screen opened. */
    static Intent tapNotification(int action, String url) throws Exception {
        MainActivity main = StartTest.start(new Intent().putExtra("notification_action", action).putExtra("url", url));
        // A start without a stored login shows the dialog tagged LOGIN, and the helper fills it
        // with the adult account.
        if (!AppController.getLoginUser().isLogin()) {
            AccountTest.logIn(((LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LOGIN")).getView(),
                    "adult@comics.example", "adult1234");
        }
        // The wait's result is ignored; if nothing started, getNextStartedActivity returns null
        // and the caller's check throws.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void notificationActionsOpenTheirScreens() throws Exception {
        // Action 1 opens coin charge. Action 2 opens episodes with the url as comic key, 3 opens
        // the url in the in-app page and 4 in a browser.
        assertEquals(CoinChargeActivity.class.getName(), tapNotification(1, "").getComponent().getClassName());

        Intent episodes = tapNotification(2, "moon_garden");
        assertEquals(EpisodeLoadingActivity.class.getName(), episodes.getComponent().getClassName());
        assertEquals("moon_garden", episodes.getStringExtra("comic_key"));

        Intent page = tapNotification(3, "http://comics.example/web/notice");
        assertEquals(WebpageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://comics.example/web/notice", page.getStringExtra("url"));

        Intent browser = tapNotification(4, "http://comics.example/web/event");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://comics.example/web/event", browser.getDataString());

        // For action 5, the url "2" arrives in the theme list as the int extra theme_list_pos 2.
        Intent themes = tapNotification(5, "2");
        assertEquals(ThemeListActivity.class.getName(), themes.getComponent().getClassName());
        assertEquals(2, themes.getIntExtra("theme_list_pos", 0));
    }
}
