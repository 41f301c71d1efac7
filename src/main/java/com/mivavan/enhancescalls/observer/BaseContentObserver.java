/*
 * Content observer base that forwards change notifications to a Runnable, dropping any that arrive
 * within one second of the last forwarded one. Subclasses register in start; stop unregisters only
 * after start has run.
 */
package com.mivavan.enhancescalls.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public abstract class BaseContentObserver extends ContentObserver {

	protected Runnable mCallback;

	protected boolean isObservering = false;
	
	protected static final int thresholdTime = 1000;

	protected long lastTimeUpdate;

	protected BaseContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		// throttle callbacks to at most one per threshold interval
		long now = System.currentTimeMillis();
		long delta = now - lastTimeUpdate;
		// lastTimeUpdate starts at 0, so the first change passes; after a pass at t, a change at
		// t+500 ms is dropped and one at t+1200 passes. Dropped changes are not replayed.
		if (delta > thresholdTime) {
			lastTimeUpdate = System.currentTimeMillis();
			mCallback.run();
		}
	}

	public void start(Context context, Runnable callback) {
		mCallback = callback;
		isObservering = true;
	}

	public void stop(Context context) {
		if (isObservering) {
			try {
				context.getContentResolver().unregisterContentObserver(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isObservering = false;
		}
	}

}
