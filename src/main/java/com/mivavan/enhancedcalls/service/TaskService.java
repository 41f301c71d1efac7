/*
 * Takes an ACTION_CALL start intent and passes its call info, original number and call name extras
 * to ServerApi.setCallAndImage. Any other intent is ignored, and the service cannot be bound.
 */
package com.mivavan.enhancedcalls.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.receiver.ServerApi;

/**
 * Places a logged enhanced call: hands the call info to ServerApi on the main thread, where
 * ServerApi creates its Handlers and AsyncTasks.
 */
public class TaskService extends Service {

    public static final String ACTION_CALL = "com.mivavan.enhancedcalls.service.ACTION_CALL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_CALL.equals(intent.getAction())) {
            CallInfo info = intent.getParcelableExtra("extra_callinfo");
            ServerApi.getInstance(this).setCallAndImage(info,
                    intent.getStringExtra("extra_origtonumber"),
                    intent.getStringExtra("extra_call_name"));
        }
        // NOT_STICKY: once killed, the service is not restarted, so a call is never replayed from
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
