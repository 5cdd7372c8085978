/*
 * Tests the settings screen and the app lock. openSettings reaches SettingActivity through drawer
 * item 8. tap clicks a preference's row in the list the way a user would, so the preference's own
 * click handling runs. Each setting is then checked in the shared preferences the rest of the app
 * reads. The lock test uses the store build: it sets a passcode from settings, sends MainActivity
 * to the background and back, and expects the lock screen to ask for that passcode again.
 */
package com.zalrivel.topviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrivel.topviewer.google.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.zalrivel.topviewer.MainScreenTest.launch;
import static com.zalrivel.topviewer.MainScreenTest.started;
import static com.zalrivel.topviewer.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (J31) and the app lock (J32). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same preference store that the settings screen writes to.
     */
    private SharedPreferences _prefs;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        _prefs = AppController.getInstance().getSharedPreferences();
    }

    static SettingActivity openSettings(MainActivity main) throws Exception {
        MainScreenTest.openDrawer(main);
        MainScreenTest.tapDrawerItem(main, 8);
        return (SettingActivity) launch(started(SettingActivity.class));
    }

    static PreferenceFragment fragment(SettingActivity settings) {
        // The framework fragment manager is used because PreferenceFragment is a framework
        // fragment. The support fragment manager would not find it.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("setting_fragment");
    }

    /** Taps the preference's row in the settings list. */
    static void tap(SettingActivity settings, String key) throws Exception {
        // Rows are matched by identity with the Preference object, not by key or title. If the
        // preference is on no visible row, the AssertionError below is thrown.
        Preference pref = fragment(settings).findPreference(key);
        ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (list.getItemAtPosition(pos) == pref) {
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    static void typePasscode(LockscreenActivity lock, String passcode) throws Exception {
        ((EditText) lock.findViewById(R.id.lockscreen_password)).setText(passcode);
        lock.findViewById(R.id.lockscreen_ok).performClick();
        Host.settle();
    }

    @Test
    public void eachSettingStoresWhatTheAppReads() throws Exception {
        SettingActivity settings = openSettings(MainScreenTest.start(null, null));
        PreferenceFragment fragment = fragment(settings);
        // In this build, data_saving and adult_security_enable are left out. The lock test calls
        // tstoreBuild first and does find adult_security_enable.
        assertNull(fragment.findPreference("data_saving"));
        assertNull(fragment.findPreference("adult_security_enable"));
        assertEquals(AppController.getInstance().getVersionName(), fragment.findPreference("version").getSummary());

        tap(settings, "push_enable");
        // Each switch tap flips its stored value from the default true to false.
        assertFalse(_prefs.getBoolean("push_enable", true));
        tap(settings, "publication_vertical");
        // The publication_vertical preference stores its value under a different key:
        // publication_vertical_view.
        assertFalse(_prefs.getBoolean("publication_vertical_view", true));
        assertTrue(((SwitchPreference) fragment.findPreference("img_quality")).isChecked());
        tap(settings, "img_quality");
        assertFalse(_prefs.getBoolean("img_quality", true));
        // Turning img_quality off also stores img_quality_user_flag as true.
        assertTrue(_prefs.getBoolean("img_quality_user_flag", false));

        tap(settings, "episode_sort_type");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the sort choices stores "1" and sets the summary to the ascending-order text.
        shadowOf(choices).clickOnItem(1);
        Host.settle();
        assertEquals("1", _prefs.getString("episodelist_sort_type_last", "0"));
        assertEquals(settings.getString(R.string.episode_sort_asc), fragment.findPreference("episode_sort_type").getSummary());
    }

    @Test
    public void lockSetInSettingsIsAskedForOnReturn() throws Exception {
        // The lock preference only exists in the store build, so the build is switched before any
        // activity starts.
        MainScreenTest.tstoreBuild();
        Host.next(Host.launch(LaunchActivity.class, new Intent()));
        // An ActivityController keeps the main screen's lifecycle under the test's control, for
        // the pause, stop and restart below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        Host.settle();
        SettingActivity settings = openSettings(main.get());

        tap(settings, "adult_security_enable");
        Intent set = started(LockscreenActivity.class);
        // Mode 1 asks the lock screen to set a new passcode.
        assertEquals(1, set.getIntExtra("lockscreen_mode", 0));
        LockscreenActivity lock = (LockscreenActivity) launch(set);
        assertEquals(lock.getString(R.string.lockscreen_msg_set), text(lock, R.id.lockscreen_message));
        typePasscode(lock, "2580");
        assertTrue(lock.isFinishing());
        // Setting a passcode turns the lock flag on and stores the passcode as typed.
        assertTrue(_prefs.getBoolean("lockscreen_flag", false));
        assertEquals("2580", _prefs.getString("lockscreen_password", ""));

        main.pause().stop();
        // A real 2.5-second pause passes between stop and restart before the lock is expected.
        Thread.sleep(2500);
        main.restart().start().resume();
        Intent unlock = started(LockscreenActivity.class);
        // On return, the lock screen opens in mode 2, which checks the stored passcode.
        assertEquals(2, unlock.getIntExtra("lockscreen_mode", 0));
        lock = (LockscreenActivity) launch(unlock);
        typePasscode(lock, "1111");
        // A wrong passcode keeps the lock screen open and shows the wrong-passcode message. The
        // right one, below, closes it.
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.lockscreen_msg_wrong), text(lock, R.id.lockscreen_message));
        typePasscode(lock, "2580");
        assertTrue(lock.isFinishing());
    }
}
