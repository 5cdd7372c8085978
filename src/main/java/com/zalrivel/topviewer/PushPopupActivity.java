/*
 * Shows a push-notification popup that can appear over the lock screen. onCreate reads a
 * PushPopupItem from the launching intent, adds the show-when-locked window flag, then applies the
 * theme and asks for a title-less window. Both must happen before setContentView inflates the
 * layout. It then places a fragment, which gets the same item as its argument, into
 * attached_layout. The sound and vibration helpers only act when alarmEnable gets true, and
 * onCreate passes false, so this path neither rings nor vibrates.
 */
package com.zalrivel.topviewer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.zalrivel.topviewer.model.PushPopupItem;

public class PushPopupActivity extends FragmentActivity {

    public static final int _FRAGMENT_TYPE_DEFAULT = 0;
    public static final int _FRAGMENT_TYPE_1= 1;
    PushPopupItem _item;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // This may be null if the extra is missing; it is handed on unchanged to the fragment's
        // arguments.
        _item = intent.getParcelableExtra("PushPopupItem");

        int flags = getWindowFlag();
        getWindow().addFlags(flags);
        // Always passes the default type, so the PushPopup style is used; setTheme must run before
        // any view is inflated to take effect.
        setCustomTheme(_FRAGMENT_TYPE_DEFAULT);
        // True asks for FEATURE_NO_TITLE, which Android accepts only before setContentView on the
        // next line; false would make the window fullscreen instead.
        setStatusBar(true);
        setContentView(R.layout.activity_push_popup);
        // Passing false makes alarmEnable do nothing, so the popup appears silently.
        alarmEnable(false);
        fragmentReplace(_FRAGMENT_TYPE_DEFAULT);

    }

    int getWindowFlag() {
        return WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }
    /**
     * Replaces whatever is in attached_layout; for type 1 getFragment returns null, so no
     * transaction is started and the container stays as it was.
     */
    void fragmentReplace(int reqNewFragmentIndex) {
        Fragment newFragment = getFragment(reqNewFragmentIndex);
        if (newFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.attached_layout, newFragment);
            transaction.commit();
        }
    }

    /**
     * Any index except 1 gets a PushTypeDefaultFragment whose arguments hold _item under
     * "PushPopupItem", the same key the fragment reads back; index 1 yields null.
     */
    Fragment getFragment(int idx) {
        Fragment newFragment = null;
        switch (idx) {
            case _FRAGMENT_TYPE_1:
                break;
            default:
                newFragment = new PushTypeDefaultFragment();

                Bundle bundle = new Bundle();
                bundle.putParcelable("PushPopupItem", _item);
                newFragment.setArguments(bundle);
                break;
        }
        return newFragment;
    }

    void setCustomTheme(int type)
    {
        switch(type) {
            case _FRAGMENT_TYPE_DEFAULT:
                setTheme(R.style.PushPopup);
                break;
            default:
                setTheme(android.R.style.Theme_Dialog);
                break;
        }

    }
    /**
     * When enabled, vibrate ringer mode triggers vibeOn; normal, silent or unknown modes all play
     * the default notification ringtone instead.
     */
    void alarmEnable(boolean isEnable) {
        if (isEnable) {
            boolean isVibeOn = checkVibrationIsOn(this);
            if (!isVibeOn) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
                ringtone.play();
            }
            else {
                vibeOn();
            }
        }
    }

    void setStatusBar(boolean statusEnable) {
        if (statusEnable)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void vibeOn() {
        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Start without a delay
        // Each element then alternates between vibrate, sleep, vibrate, sleep...
        long[] pattern = {100, 200, 100, 200};

        // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
        vibe.vibrate(pattern, -1);
    }
    /**
     * Returns true only for RINGER_MODE_VIBRATE; silent, normal and any other mode give false.
     */
    boolean checkVibrationIsOn(final Context context) {
        AudioManager am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        boolean status;

        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                status = false;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                status = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                status = false;
                break;
            default:
                status = false;
                break;
        }
        return status;
    }
}
