/*
 * Tests WebpageActivity from outside, in two ways: by calling its JavaScript object "android"
 * through reflection, and by asking its WebViewClient whether it takes over a URL. The
 * PostedWebView shadow records what a page posts, so the tests can tell a POSTed FAQ page apart
 * from a page loaded by GET. bridge settles after each call, so every test can assert right after
 * it on the dialogs, results and activity starts. The tests cover closing pages, the numbered
 * bridge actions and their wvcall link form, and losing the bridge on an outside site. They also
 * cover the feedback and episode-comment dialog, including its re-enabled send button after a
 * failed request.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrivel.topviewer.taproad.TaploadAgentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;

import static com.zalrivel.topviewer.MainScreenTest.ADULT;
import static com.zalrivel.topviewer.MainScreenTest.ADULT_PW;
import static com.zalrivel.topviewer.MainScreenTest.alert;
import static com.zalrivel.topviewer.MainScreenTest.click;
import static com.zalrivel.topviewer.MainScreenTest.dialog;
import static com.zalrivel.topviewer.MainScreenTest.message;
import static com.zalrivel.topviewer.MainScreenTest.start;
import static com.zalrivel.topviewer.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages and their bridge (J33), feedback and episode comments (J34). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedWebView.class)
public class PagesTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    /**
     * All helpers reach the page's WebView through this one lookup by id.
     */
    static WebView webView(WebpageActivity page) {
        return (WebView) page.findViewById(R.id.webpage);
    }

    /** Calls the page's `android` object as the page's script would. */
    static void bridge(WebpageActivity page, String name, String... args) throws Exception {
        // This returns the object the activity registered under "android", or null when none is
        // registered. In that case the getClass call below throws a NullPointerException.
        Object android = shadowOf(webView(page)).getJavascriptInterface("android");
        // All parameter types are String, so a bridge method is found by name and argument count
        // alone. A method with any non-String parameter is not found.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = android.getClass().getMethod(name, types);
        // Lets the invocation go through even when the interface object's class is not public.
        method.setAccessible(true);
        // The cast passes the strings as the method's separate arguments, not as one array
        // argument.
        method.invoke(android, (Object[]) args);
        Host.settle();
    }

    /**
     * A true result means the client handled the URL itself, for example by starting an activity,
     * and the WebView does not load it. A false result means the WebView loads it as usual.
     */
    static boolean link(WebpageActivity page, String url) {
        return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
    }

    @Test
    public void webPagePostsOrGetsItsUrlAndClosesOnRequest() throws Exception {
        MainActivity main = start(ADULT, ADULT_PW);
        MainScreenTest.openDrawer(main);
        // Drawer item 5 opens the FAQ page.
        MainScreenTest.tapDrawerItem(main, 5);
        WebpageActivity faq = (WebpageActivity) MainScreenTest.launch(started(WebpageActivity.class));
        // Shadow.extract returns the PostedWebView instance because the class-level @Config
        // installs that shadow.
        PostedWebView web = Shadow.extract(webView(faq));
        assertEquals(Globals.sharedInstance().urlFaq(), web.postedUrl);
        // The FAQ is POSTed with the app version and store as a form body, not loaded by GET.
        assertEquals("version=" + AppController.getInstance().getVersionName() + "&store=google", web.postedData);
        bridge(faq, "setAndroidClose", "Thanks for reading.");
        AlertDialog bye = alert();
        assertEquals("Thanks for reading.", message(bye));
        // A close request with a message shows an alert first. The page only finishes once the
        // positive button is pressed.
        assertFalse(faq.isFinishing());
        click(bye, DialogInterface.BUTTON_POSITIVE);
        assertTrue(faq.isFinishing());

        String reply = "http://comics.example/web/comment/1/101";
        WebpageActivity comments = Host.launch(WebpageActivity.class, new Intent(main, WebpageActivity.class)
                .putExtra("url", reply).putExtra("is_url_load_type", true));
        assertEquals(reply, shadowOf(webView(comments)).getLastLoadedUrl());
        assertNull(((PostedWebView) Shadow.extract(webView(comments))).postedUrl);
        bridge(comments, "setAndroidAdultResult", "0");
        // An empty close message finishes the page at once, with no alert.
        bridge(comments, "setAndroidClose", "");
        assertTrue(comments.isFinishing());
        // After setAndroidAdultResult with "0", the close still reports RESULT_CANCELED.
        assertEquals(WebpageActivity.RESULT_CANCELED, shadowOf(comments).getResultCode());
    }

    @Test
    public void bridgeActionsAndLinksDoTheirActions() throws Exception {
        MainActivity main = start(ADULT, ADULT_PW);
        main.showWebview(Globals.sharedInstance().urlFaq());
        WebpageActivity page = (WebpageActivity) MainScreenTest.launch(started(WebpageActivity.class));

        // The arguments are type, ivalue, keyName and urlString. Type 1 opens the episode loader
        // for the comic named in keyName.
        bridge(page, "AndroidBridgeAction", "1", "1", "moon_garden", "");
        assertEquals("moon_garden", started(EpisodeLoadingActivity.class).getStringExtra("comic_key"));
        bridge(page, "AndroidBridgeAction", "2", "0", "", "");
        started(CoinChargeActivity.class);
        // Type 3 starts a plain intent whose data is the given URL. Type 4, on the next call,
        // opens that URL in another WebpageActivity instead.
        bridge(page, "AndroidBridgeAction", "3", "0", "", "http://comics.example/web/event");
        assertEquals("http://comics.example/web/event", started().getDataString());
        bridge(page, "AndroidBridgeAction", "4", "0", "", "http://comics.example/web/event");
        assertEquals("http://comics.example/web/event", started(WebpageActivity.class).getStringExtra("url"));
        bridge(page, "AndroidBridgeAction", "5", "0", "", "");
        assertEquals(Globals.sharedInstance().urlWebMyPage(), started(WebpageActivity.class).getStringExtra("url"));
        // Type 6 passes its own type number to the agent as the "KEY" extra.
        bridge(page, "AndroidBridgeAction", "6", "0", "", "");
        assertEquals("6", started(TaploadAgentActivity.class).getStringExtra("KEY"));
        bridge(page, "AndroidBridgeAction", "7", "0", "", "");
        // Type 8 opens search, with ivalue as action_type and keyName as the keyword extra.
        bridge(page, "AndroidBridgeAction", "8", "4", "Lee Ara", "");
        Intent search = started(SearchActivity.class);
        assertEquals(4, search.getIntExtra("action_type", 0));
        assertEquals("Lee Ara", search.getStringExtra("keywrod"));

        // A wvcall: link holds the same four fields as AndroidBridgeAction, as JSON, and runs the
        // same action. The true result means the WebView does not try to load it.
        assertTrue(link(page, "wvcall:{\"type\":4,\"ivalue\":0,\"keyName\":\"\",\"urlString\":\"http://comics.example/web/event\"}"));
        assertEquals("http://comics.example/web/event", started(WebpageActivity.class).getStringExtra("url"));
        assertTrue(link(page, "wvcall:{\"type\":1,\"ivalue\":1,\"keyName\":\"iron_wolves\",\"urlString\":\"\"}"));
        assertEquals("iron_wolves", started(EpisodeLoadingActivity.class).getStringExtra("comic_key"));
        // The tel:, mailto: and market: links are each handed to another app, through dial,
        // send-to and view intents.
        assertTrue(link(page, "tel:15880000"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(link(page, "mailto:help@comics.example"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertTrue(link(page, "market://details?id=com.example.rewardapp"));
        Intent market = started();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.rewardapp", market.getDataString());
    }

    @Test
    public void anOutsideSiteFollowedFromAPageHasNoBridge() throws Exception {
        MainActivity main = start(null, null);
        main.showWebview(Globals.sharedInstance().urlFaq());
        WebpageActivity page = (WebpageActivity) MainScreenTest.launch(started(WebpageActivity.class));
        // Following a link to an outside site removes the "android" object, so that site's scripts
        // cannot call the bridge.
        assertTrue(link(page, "http://outside.example/news"));
        assertNull(shadowOf(webView(page)).getJavascriptInterface("android"));
        // While the outside site is shown, a wvcall link is not taken over, and it starts nothing.
        assertFalse(link(page, "wvcall:{\"type\":4,\"ivalue\":0,\"keyName\":\"\",\"urlString\":\"http://comics.example/web/event\"}"));
        Host.settle();
        // This checks the application-wide queue, so a start from any component would be caught.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Following a link back to the app's own site puts the bridge back, as the working close
        // call shows.
        assertTrue(link(page, "http://comics.example/web/event"));
        bridge(page, "setAndroidClose", "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackNeedsTenCharactersAndAnEpisodeCommentIsPosted() throws Exception {
        MainActivity main = start(null, null);
        MainScreenTest.openDrawer(main);
        // Drawer item 4 needs a login, and the COMMENT dialog appears once the login succeeds.
        MainScreenTest.tapDrawerItem(main, 4);
        MainScreenTest.login(main, ADULT, ADULT_PW);
        View feedback = dialog(main, "COMMENT").getView();
        ((EditText) feedback.findViewById(R.id.comment)).setText("Too short");
        feedback.findViewById(R.id.ok_button).performClick();
        assertEquals(main.getString(R.string.msg_short_comment), message(alert()));
        click(alert(), DialogInterface.BUTTON_NEUTRAL);
        ((EditText) feedback.findViewById(R.id.comment)).setText("Please add more romance comics.");
        feedback.findViewById(R.id.ok_button).performClick();
        // The dialog is dismissed only after the server answers, so the test waits for the
        // fragment to go.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("COMMENT") == null));
        assertEquals("Thank you for your feedback.", message(alert()));
        click(alert(), DialogInterface.BUTTON_NEUTRAL);

        // The episode comment reuses the COMMENT dialog under another title, for the comic key and
        // episode number given.
        main.sendCommendts("moon_garden", 101);
        View comment = dialog(main, "COMMENT").getView();
        assertEquals(main.getString(R.string.episode_commendt), ((TextView) comment.findViewById(R.id.dialog_title)).getText().toString());
        ((EditText) comment.findViewById(R.id.comment)).setText("The garden scenes are lovely.");
        comment.findViewById(R.id.ok_button).performClick();
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("COMMENT") == null));
        assertEquals("Your comment was posted.", message(alert()));
        click(alert(), DialogInterface.BUTTON_NEUTRAL);

        // a request that fails lets the user send again
        Host.server().stop();
        main.sendCommendts("moon_garden", 101);
        final View retry = dialog(main, "COMMENT").getView();
        ((EditText) retry.findViewById(R.id.comment)).setText("The garden scenes are lovely.");
        retry.findViewById(R.id.ok_button).performClick();
        // The button is disabled as soon as the send starts, and it is enabled again only after
        // the failed request ends.
        assertFalse(retry.findViewById(R.id.ok_button).isEnabled());
        assertTrue(Host.waitFor(() -> retry.findViewById(R.id.ok_button).isEnabled()));
    }
}
