/*
 * Marks the app as exited when its task is removed: onTaskRemoved writes true to "app_exit_flag"
 * in the app's shared preferences and stops the service. onBind returns null, so clients cannot
 * bind to it.
 */
package com.zalrivel.topviewer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ExtService extends Service {
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        appisBackground();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void appisBackground() {
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("app_exit_flag", true);
        // commit writes synchronously, so the flag is stored before stopSelf.
        editor.commit();
        this.stopSelf();
    }
}
