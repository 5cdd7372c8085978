// Stand-in for Google Play services' GoogleCloudMessaging: register gives a registration id; getMessageType reads a received GCM intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging _instance;
    private final String _registration_id = "gcm-" + UUID.randomUUID();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleCloudMessaging();
        }
        return _instance;
    }

    /**
     * No network call is made here: the id is random per process, and sender ids are ignored.
     */
    public String register(String... senderIds) throws IOException {
        return _registration_id;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return (messageType != null) ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
