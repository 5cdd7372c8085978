/*
 * Handles incoming GCM intents on the IntentService worker thread. onHandleIntent reads the
 * message extras, drops messages that have no title or that arrive while the "push_enable"
 * preference is false, and passes the rest to sendNotification. sendNotification builds a
 * notification whose tap opens LaunchActivity with the action and URL extras, may download an icon
 * and a big picture, posts it under an id taken from the static NOTIFICATION_COUNT, then raises
 * the stored badge count and applies it to the launcher icon. For type-3 image messages,
 * showPushPopupWhenLocked also starts PushPopupActivity when the keyguard is up. Both early
 * returns and the normal end of onHandleIntent call GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.zalrivel.topviewer.google;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrivel.topviewer.AppController;
import com.zalrivel.topviewer.PushPopupActivity;
import com.zalrivel.topviewer.model.PushPopupItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GcmIntentService extends IntentService {
    public static final String TAG = GcmIntentService.class.getSimpleName();
    public static final int NOTIFICATION_ID = 1;
    /**
     * Shared by every instance in the process and starts at 0. Each post uses NOTIFICATION_COUNT +
     * 1 as its id and then increments the counter, so the first notification gets id 1 and the
     * second gets id 2.
     */
    public static int NOTIFICATION_COUNT;

    /**
     * Set at the start of each sendNotification call.
     */
    private NotificationManager _noti_manager = null;
    NotificationCompat.Builder _noti_builder;

    public GcmIntentService()
    {
        // The name given here is used for the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        int notiType;
        String title;
        String message;
        String msgLong;
        String iconUrl, imageUrl;
        int priority = NotificationCompat.PRIORITY_DEFAULT;
        int action;
        String url;
        String btn_txt;

        // An intent with an empty bundle skips all handling and goes straight to releasing the
        // wake lock.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "MESSAGE_TYPE_SEND_ERROR: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "MESSAGE_TYPE_DELETED: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // A missing type becomes 0, which matches neither 2 nor 3, so such a message gets
                // the plain notification.
                notiType = Integer.parseInt(extras.getString("type", "0"));
                title = extras.getString("title");
                message = extras.getString("contents");
                iconUrl = extras.getString("icon");
                imageUrl = extras.getString("img");
                msgLong = extras.getString("message");   // html tag
                // A missing action becomes 0, which selects the first intent branch in
                // sendNotification.
                action = Integer.parseInt(extras.getString("action", "0"));
                url = extras.getString("url");
                btn_txt = extras.getString("btn_text");

                try {
                    int notiPri = Integer.parseInt(extras.getString("priority", "0"));
                    // Only -2..2 map to NotificationCompat priorities. Any other value, such as
                    // "5" or the default "0", leaves PRIORITY_DEFAULT.
                    switch (notiPri) {
                        case -1:
                            priority = NotificationCompat.PRIORITY_LOW;
                            break;
                        case -2:
                            priority = NotificationCompat.PRIORITY_MIN;
                            break;
                        case 1:
                            priority = NotificationCompat.PRIORITY_HIGH;
                            break;
                        case 2:
                            priority = NotificationCompat.PRIORITY_MAX;
                            break;
                        default:
                            break;
                    }
                } catch (NullPointerException e) {
                    Log.d(TAG, "priority is null");
                }

                Log.i(TAG, "Received: " + extras.toString());
                // These returns release the receiver's wake lock first, as the end does.
                if(title == null) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                // push notification enable/disable 처리
                SharedPreferences pref = AppController.getInstance().getSharedPreferences();
                // Defaults to true, so notifications show until the preference is explicitly
                // stored as false.
                boolean push_enable = pref.getBoolean("push_enable", true);
                if(!push_enable) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                sendNotification(notiType, priority, title, message, msgLong, iconUrl, imageUrl, action, url, btn_txt);
            }
        }
        // Also reached for send-error, deleted and empty messages, which only log.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(int notificationType, int priority, String title, String message, String longText, String iconUrlString, String imageUrlString, int notiAction, String notiUrl, String btnTxt)
    {
        _noti_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap recvIcon;
        Bitmap bigPicture;

        boolean is_more_action_available;
        // The BigPicture and BigText styles below are applied only on API 16 (Jelly Bean) and
        // later.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT)
            is_more_action_available = true;
        else
            is_more_action_available = false;

        // notification & user interaction
        Intent noti_intent = null;

        // 설정해둔 값에 따른 시작 페이지 지정
        if(notiAction == 0){
            // With action 0, RESET_TASK_IF_NEEDED brings an existing task forward rather than
            // clearing it.
            noti_intent = new Intent(this, LaunchActivity.class);

            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }else{
            noti_intent = new Intent(this, LaunchActivity.class);

            noti_intent.addCategory(Intent.CATEGORY_LAUNCHER);
            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);	 // 기존에 액티비티 있으면 삭제
        }

        // LaunchActivity copies these two extras on to SplashActivity.
        noti_intent.putExtra("notification_action", notiAction);
        noti_intent.putExtra("url", notiUrl);

        // The request code is the id this notification is posted with, so each keeps its own extras
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_COUNT + 1,
                noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // builders
        NotificationCompat.Builder base_noti = new NotificationCompat.Builder(this);

        // setting base
        base_noti.setSmallIcon(R.drawable.ic_push_small);
        base_noti.setContentTitle(title);
        base_noti.setContentText(message);

        // load icon image
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_origin);
        // The bundled icon_origin is kept when the URL is null or empty, or when the download
        // returns null.
        if(null != iconUrlString && 0 < iconUrlString.length()){
            // This network call is allowed here only because onHandleIntent runs off the main
            // thread.
            recvIcon = getBitmapFromURL(iconUrlString);
            if(null != recvIcon) largeIcon = recvIcon;
        }
        base_noti.setLargeIcon(largeIcon);

        // Vibration comes from the defaults while the sound is set explicitly. Auto-cancel removes
        // the notification once it is tapped.
        base_noti.setDefaults(Notification.DEFAULT_VIBRATE);
        base_noti.setAutoCancel(true);
        base_noti.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        base_noti.setContentIntent(contentIntent);
        base_noti.setPriority(priority);
        
        // advanced
        if(is_more_action_available) {
            // An empty img string passes this check. The URL constructor then throws,
            // getBitmapFromURL returns null, and the notification is posted without a picture.
            if(3 == notificationType
                    && null != imageUrlString) {
                NotificationCompat.BigPictureStyle adv_noti = new NotificationCompat.BigPictureStyle(base_noti);

                adv_noti.setSummaryText(message);

                bigPicture = getBitmapFromURL(imageUrlString);
                if(null != bigPicture) adv_noti.bigPicture(bigPicture);

                // With NOTIFICATION_COUNT at 0, this posts id 1 and leaves the counter at 1. That
                // id matches the request code the PendingIntent was created with.
                _noti_manager.notify(NOTIFICATION_COUNT++ +1, adv_noti.build());

                // popup 띄우기(텍스트/이미지 정보)
                showPushPopupWhenLocked(notificationType, title, message, iconUrlString, imageUrlString, longText, notiAction, notiUrl, btnTxt, 0);

            }else if(2 == notificationType
                    && null != longText){
                // Type 2 expands to the full "message" text and keeps "contents" as the summary
                // line.
                NotificationCompat.BigTextStyle adv_noti = new NotificationCompat.BigTextStyle(base_noti);
                adv_noti.bigText(longText);
                adv_noti.setSummaryText(message);

                _noti_manager.notify(NOTIFICATION_COUNT++ +1, adv_noti.build());

            }else{
                // no advanced feature build on minimum version
                _noti_manager.notify(NOTIFICATION_COUNT++ +1, base_noti.build());
            }

        }else {
            // no advanced feature build on minimum version
            _noti_manager.notify(NOTIFICATION_COUNT++ +1, base_noti.build());
        }

        // 뱃지 카운트 처리
        int count = AppController.getInstance().getSharedPreferences().getInt("badge_count", 0);
        // The badge grows by one per posted notification. For example, a stored 4 becomes 5.
        count += 1;

        // store badge count
        SharedPreferences.Editor pref_edit = AppController.getInstance().getSharedPreferences().edit();
        pref_edit.putInt("badge_count", count);
        // apply writes asynchronously, and the in-memory value is visible at once.
        pref_edit.apply();

        // Shows the count on the launcher icon on launchers that ShortcutBadger supports.
        ShortcutBadger.applyCount(getApplicationContext(), count);
    }

    /**
     * The popup starts only when isDeviceWakeUp returns true. The sole caller passes id 0.
     */
    void showPushPopupWhenLocked(int notiType, String title, String message, String iconUrlString, String imageUrlString, String longText, int notiAction, String notiUrl, String btnTxt, int id) {
        if(isDeviceWakeUp()){
            Intent local_intent = new Intent(getBaseContext(), PushPopupActivity.class);
            // NEW_TASK is required to start an activity from a service context. NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the popup out of the back stack and the recents list.
            local_intent.addFlags(	Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


            // Passing the item as an extra requires PushPopupItem to be Parcelable or
            // Serializable.
            PushPopupItem item = new PushPopupItem(notiType, title, message, iconUrlString, imageUrlString, longText, notiAction, notiUrl, btnTxt, id);
            local_intent.putExtra("PushPopupItem", item);
            getApplication().startActivity(local_intent);
        }
    }

    @SuppressWarnings("deprecation")
    boolean isDeviceWakeUp() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        boolean isWokeUp = false;       // 기본 상태는 깨어나지 않았다.

        // isInteractive exists from API 20. Older releases use the deprecated isScreenOn, which is
        // why the warning is suppressed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            if (pm.isInteractive()) {
                //SCREEN ON
                Log.d("test", "alarm screen ON");
                isWokeUp = false;
            }
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            if (pm.isScreenOn()) {
                //SCREEN ON
                Log.d("test", "alarm screen ON");
                isWokeUp = false;
            }
        }


        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Phone lock
        boolean isPhoneLocked = km.inKeyguardRestrictedInputMode();
        // isWokeUp is still false here on every path, so the branch depends only on isPhoneLocked.
        if ( isPhoneLocked || isWokeUp) {
            //phone Locked
            Log.d("test", "alarm screen OFF");
            isWokeUp = true;

            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            // Acquiring with a timeout releases the lock automatically after 15 seconds, so no
            // release call is needed.
            wakeLock.acquire(15000);

        }

        return isWokeUp;
    }

    //외부 URL에서 이미지 가져오기
    public Bitmap getBitmapFromURL(String strURL){
        // Returns null when an IOException occurs, such as a malformed or empty URL or an HTTP
        // error status, or when BitmapFactory cannot decode the stream. Callers fall back on null.
        Bitmap myBitmap = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();


        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }
}
