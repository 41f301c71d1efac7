// Stand-in for Google Cloud Messaging's client, which no package registry serves. register gives
// this install a registration id, made once and kept in the app's preferences; the push service
// itself is the host's part (see README: a delivered message starts GCMService with its fields).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_ID = "registration_id";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Ignores the sender ids and never contacts a server or throws, unlike GCM's register; the id
     * is a random UUID kept locally.
     */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
