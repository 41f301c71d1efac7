/*
 * Observer on the call log: start stores the callback, then registers for call log changes.
 */
package com.mivavan.enhancescalls.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.CallLog;

public class CallObserver extends BaseContentObserver {

	public CallObserver(Handler handler) {
		super(handler);
		
	}

	@Override
	public void start(Context context, Runnable callback) {
		super.start(context, callback);
		ContentResolver cr = context.getContentResolver();
	    // true also reports changes to URIs below the call log, such as single entries.
	    cr.registerContentObserver(CallLog.Calls.CONTENT_URI, true, this);
	}
	
}
