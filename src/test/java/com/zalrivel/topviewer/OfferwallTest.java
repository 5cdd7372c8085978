/*
 * Tests that the web page's bridge action 6 opens the offerwall agent, and that the agent's two
 * bridge calls lead to the ad page and then to launching the reward app. The test passes through
 * several screens in order: main screen, web page, agent, entry screen, run screen. setUp swaps in
 * a recording ProxySelector that notes which thread opened each connection to the ad server host.
 * The test then checks that at least one such request was made, and that none came from the main
 * looper's thread. tearDown puts the original selector back.
 */
package com.zalrivel.topviewer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrivel.topviewer.taproad.TaploadAgentActivity;
import com.zalrivel.topviewer.taproad.TaploadRunActivity;
import com.zalrivel.topviewer.taproad.TaploadTrecvActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    /**
     * Package name used in three places: the fake installed package, its launcher entry, and the
     * package the run screen is expected to launch.
     */
    private static final String REWARD_APP = "com.example.rewardapp";
    /**
     * The field initializer runs before setUp replaces the default. So this holds the selector
     * that was in place before, which the wrapper delegates to and tearDown restores.
     */
    private final ProxySelector _proxies = ProxySelector.getDefault();
    /** The threads that asked the ad server (reward-ads.example) for something. */
    private final List<Thread> _ad_threads = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        // Java's URL connections ask the default ProxySelector for each URI they open. Wrapping it
        // therefore reveals the calling thread without changing the routing, because the
        // delegate's answer is returned.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to the ad server host are recorded; every other host passes
                // through unrecorded.
                if ("reward-ads.example".equals(uri.getHost())) _ad_threads.add(Thread.currentThread());
                return _proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                // Failure reports are forwarded so the wrapped selector sees them exactly as it
                // would without the wrapper.
                _proxies.connectFailed(uri, address, e);
            }
        });
    }

    @After
    public void tearDown() {
        // Without this restore, the next test's field would capture this wrapper, and the wrappers
        // would chain across tests.
        ProxySelector.setDefault(_proxies);
    }

    // J48
    @Test
    public void webActionSixOpensOfferwallWhoseAdsReachTheAdServer() throws Exception {
        MainActivity main = ChargeTest.startToMain("reader@comics.example", "reader1234");
        main.showWebview("http://comics.example/web/event");
        WebpageActivity page = (WebpageActivity) Host.next(main);
        // The arguments are action 6 with ivalue 0 and empty key and URL. This is the offerwall
        // action, which starts the agent for a result.
        ChargeTest.callBridge(page, R.id.webpage, "android", "AndroidBridgeAction", "6", "0", "", "");
        ShadowActivity.IntentForResult offerwall = shadowOf(page).getNextStartedActivityForResult();
        // The agent must be started for a result with request code 1010, not with a plain start.
        assertEquals(1010, offerwall.requestCode);
        TaploadAgentActivity agent = Host.launch(TaploadAgentActivity.class, offerwall.intent);
        // The agent page URL carries the offerwall's affiliate value 6 and id 2.
        assertEquals("http://agent.example/?affiliate=6&id=2&app=true", shadowOf((WebView) agent.findViewById(R.id.webView)).getLastLoadedUrl());

        // The go_app call takes supplier, campaign, affiliate and id, and opens the entry screen.
        ChargeTest.callBridge(agent, R.id.webView, "taproad", "go_app", "sup1", "camp1", "6", "2");
        TaploadTrecvActivity entry = (TaploadTrecvActivity) Host.next(agent);
        // The entry screen sets this status text only after the ad server answers, so the wait
        // spans the background request.
        assertTrue(Host.waitFor(() -> "광고에 참여합니다.".equals(((TextView) entry.findViewById(R.id.statusText)).getText().toString())));
        Intent ad = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("http://agent.example/ad/1", ad.getDataString());

        // The reward app must be known to the package manager before run_app, so its launcher
        // entry resolves.
        installRewardApp();
        ChargeTest.callBridge(agent, R.id.webView, "taproad", "run_app", "sup1", "camp1", "6", "2");
        TaploadRunActivity run = (TaploadRunActivity) Host.next(agent);
        assertTrue(Host.waitFor(() -> ((TextView) run.findViewById(R.id.textView)).getText().toString().startsWith("광고 참여가 확인되었습니다.")));
        // Posts delayed by up to one second run here. The app launch and the process kill are only
        // checked after this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(REWARD_APP, shadowOf(run).getNextStartedActivity().getPackage());
        // After launching the reward app, the run screen kills its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // both screens ask the ad server from a worker thread, so the screen keeps answering meanwhile
        assertFalse(_ad_threads.isEmpty());
        assertFalse(_ad_threads.contains(Looper.getMainLooper().getThread()));
    }

    /**
     * Registers a package plus a resolve entry for a MAIN/LAUNCHER intent restricted to that
     * package. A lookup of the package's launcher activity then finds REWARD_APP.MainActivity.
     */
    static void installRewardApp() {
        PackageInfo app = new PackageInfo();
        app.packageName = REWARD_APP;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = REWARD_APP;
        launcher.activityInfo.name = REWARD_APP + ".MainActivity";
        // installPackage makes the package show up as installed to package-info queries.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(REWARD_APP), launcher);
    }
}
