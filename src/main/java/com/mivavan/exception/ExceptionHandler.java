/*
 * Passes an uncaught exception and the launcher flag to ExceptionActivity.startActivity, then
 * kills the current process at once.
 */
package com.mivavan.exception;

import android.content.Context;

/**
 * Opens ExceptionActivity for an uncaught exception, then ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context mContext;
	private final boolean mLauncherDoubt;

	public ExceptionHandler(Context context, boolean launcherDoubt) {
		mContext = context;
		mLauncherDoubt = launcherDoubt;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ExceptionActivity.startActivity(mContext, ex, mLauncherDoubt);
		// Nothing in this process runs after the kill, on any thread.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
