package com.zalrivel.topviewer;

import android.app.Activity;
import android.content.Intent;

import com.zalrivel.topviewer.google.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    @Test
    public void launcherReachesMainScreenWithTabs() throws Exception {
        Activity launch = Host.launch(LaunchActivity.class, new Intent());
        Activity splash = Host.next(launch);
        assertTrue(splash instanceof SplashActivity);
        Activity main = Host.next(splash);
        assertTrue(main instanceof MainActivity);
    }
}
