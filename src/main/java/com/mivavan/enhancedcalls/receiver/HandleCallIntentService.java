/*
 * An IntentService whose handler has an empty body; the no-argument constructor names the worker
 * thread "HandleCallIntentService".
 */
package com.mivavan.enhancedcalls.receiver;

import android.app.IntentService;
import android.content.Intent;

public class HandleCallIntentService  extends IntentService{


    public HandleCallIntentService() {
        super("HandleCallIntentService");
    }

    public HandleCallIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {


    }
}
