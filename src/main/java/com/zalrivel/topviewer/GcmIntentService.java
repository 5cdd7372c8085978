/*
 * Turns incoming cloud messages into status-bar notifications. onHandleIntent runs for each
 * wakeful intent handed over by GcmBroadcastReceiver, reads the message fields from the extras,
 * checks the push_enable preference, and then passes the fields to sendNotification.
 * sendNotification chooses the activity to open, fetches the large icon and any big picture
 * through getBitmapFromURL, and posts the notification under an id taken from the static
 * NOTIFICATION_COUNT counter. Every path out of onHandleIntent ends with completeWakefulIntent,
 * which releases the wake lock the receiver took.
 */
package com.zalrivel.topviewer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Per-process counter, pre-incremented at each notify, so posts get ids 1, 2, 3 and never
	 * replace one another; it starts again at 0 when the process restarts.
	 */
	public static int NOTIFICATION_COUNT = 0;
	private NotificationManager _noti_manager;
	NotificationCompat.Builder _noti_builder;

	public static final String TAG = GcmIntentService.class.getSimpleName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// An empty bundle skips all handling but still falls through to completeWakefulIntent
		// below.
		if(!extras.isEmpty()){
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(TAG, "MESSAGE_TYPE_SEND_ERROR: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(TAG, "MESSAGE_TYPE_DELETED: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// A missing "type" key parses as "0", which gives the basic notification; "action"
				// at 55 defaults to 0 the same way.
				int notiType = Integer.parseInt(extras.getString("type", "0"));
				String title = extras.getString("title");
				String message = extras.getString("contents");
				String iconUrl = extras.getString("icon");
				String imageUrl = extras.getString("img");
				String longText = extras.getString("message");
				int notiAction = Integer.parseInt(extras.getString("action", "0"));
				String notiUrl = extras.getString("url");
				
				Log.i(TAG, "Received: " + extras.toString());
				
				// The preference defaults to true, so notifications are shown until the user turns
				// them off.
				boolean push_enable = AppController.getInstance().getSharedPreferences().getBoolean("push_enable", true);
				
				if(!push_enable) {
					// Released here because the early return skips the call at the end of the
					// method.
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				
				sendNotification(notiType, title, message, longText, iconUrl, imageUrl, notiAction, notiUrl);
			}
		}
		
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Notification Type
	// 2 : 긴 텍스트 알림
	// 3 : 큰 이미지 알림
	// 그 외 : 기본 알림

	// Notification Action
	// 0 : MainActivity 실행
	// 그 외 : SplashActivity 실행
	@SuppressWarnings("deprecation")
	private void sendNotification(int notificationType, String title, String message, String longText, String iconUrlString, String imageUrlString, int notiAction, String notiUrl) {
		_noti_manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		boolean is_more_action_available = false;
		// Expanded big-picture and big-text styles are used only on API 16 and above; older
		// devices always get the basic notification.
		if(Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT){
			is_more_action_available = true;
		}

		Intent noti_intent;
		
		// Action 0 opens MainActivity directly. Any other value starts SplashActivity as a
		// launcher MAIN intent. Both targets receive the action and url extras.
		if(notiAction == 0){
			noti_intent = new Intent(this, MainActivity.class);
			noti_intent.putExtra("notification_action", notiAction);
			noti_intent.putExtra("url", notiUrl);
		} else {
			noti_intent = new Intent(this, SplashActivity.class);
			noti_intent.addCategory(Intent.CATEGORY_LAUNCHER);
			noti_intent.setAction(Intent.ACTION_MAIN);
			noti_intent.putExtra("notification_action", notiAction);
			noti_intent.putExtra("url", notiUrl);
		}
		
		noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		// The request code is the id this notification is posted with, so each notification keeps
		// its own PendingIntent and extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_COUNT + 1, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder base_noti = new NotificationCompat.Builder(this);
		
		// 공통 : 작은 아이콘
		base_noti.setSmallIcon(R.drawable.icon_base);
		
		// 공통 : 타이틀
		base_noti.setContentTitle(title);
		
		// 공통 : 텍스트
		base_noti.setContentText(message);
		
		// 큰 아이콘 : 기본 아이콘, 받은 아이콘이 있으면 그것을 사용한다.
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_origin);
		
		// The bundled icon is kept when no URL is sent or the download returns null.
		if(iconUrlString != null && 0 < iconUrlString.length()){
			Bitmap rcv_icon = getBitmapFromURL(iconUrlString);
			if(rcv_icon != null){
				largeIcon = rcv_icon;
			}
		}
		
		base_noti.setLargeIcon(largeIcon);
		
		// 기본 진동
		base_noti.setDefaults(Notification.DEFAULT_VIBRATE);
		
		// 알림 상태바 제거 [ 알림을 눌렀을때 상태바에서 지우는 부분 ]
		base_noti.setAutoCancel(true);
		
		// 기본 알림 사운드
		base_noti.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		// 컨텐츠 인텐트 추가
		base_noti.setContentIntent(contentIntent);
		
		if(is_more_action_available){
			// 5-2. 큰 이미지 ( 이미지 + 텍스트 )
			if((3 == notificationType) && (imageUrlString != null)) {
				NotificationCompat.BigPictureStyle adv_noti = new NotificationCompat.BigPictureStyle(base_noti);
				
				Bitmap bigPictureRcv = getBitmapFromURL(imageUrlString);
				if(bigPictureRcv != null){
					adv_noti.bigPicture(bigPictureRcv);
				}
				
				_noti_manager.notify(++NOTIFICATION_COUNT, adv_noti.build());
			} 
			// 5-1. 긴 텍스트
			else if((2 == notificationType) && (longText != null)){
				NotificationCompat.BigTextStyle adv_noti = new NotificationCompat.BigTextStyle(base_noti);
				
				adv_noti.bigText(longText);
				
				_noti_manager.notify(++NOTIFICATION_COUNT, adv_noti.build());
			}
			// 5-0. 기본 메시지 ( 이미지 + 텍스트 )
			else {
				_noti_manager.notify(++NOTIFICATION_COUNT, base_noti.build());
			}
		} else {
			_noti_manager.notify(++NOTIFICATION_COUNT, base_noti.build());
		}
	}
	
	/**
	 * Blocking HTTP download. It runs on the IntentService worker thread, so network access is
	 * allowed here. An IOException yields null, and BitmapFactory.decodeStream also returns null
	 * for data it cannot decode.
	 */
	public Bitmap getBitmapFromURL(String strURL) {
		Bitmap bitmap;
		
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}
}
