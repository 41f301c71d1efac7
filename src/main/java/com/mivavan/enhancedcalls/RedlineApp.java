/*
 * Sets up the process at application start in a fixed order. It applies the locale, installs a
 * crash handler as the default uncaught-exception handler, starts GCM registration in a background
 * task when Google Play Services is available, and then opens and rebuilds the disk cache. The
 * registration id is saved to preferences and sent to the server through ServerApi, and the
 * server's result is ignored.
 */
package com.mivavan.enhancedcalls;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.receiver.ServerApi;
import com.mivavan.enhancedcalls.utils.PrefUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;
import com.mivavan.exception.ExceptionHandler;
import com.mivavan.util.LocaleUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RedlineApp extends Application {

	public static final boolean SUPPORT_LOCATION = false;
	private ExceptionHandler mHandler;

	public void onCreate() {

		// The locale is applied before super.onCreate, ahead of every other step.
		LocaleUtil.setLocale(this);
		super.onCreate();

		// Installed before GCM and cache setup, so exceptions left uncaught in those later steps
		// reach this handler.
		mHandler = new ExceptionHandler(this, true);
		Thread.setDefaultUncaughtExceptionHandler(mHandler);
		registerGcmInBackground();

		init();
	}

	private void init() {

		// init must run before rebuldCache because CacheManager creates its disk cache there; the
		// size argument is 1 gigabyte.
		CacheManager.getInstance().init(getApplicationContext(), 1);
		CacheManager.getInstance().rebuldCache();
	}

	private void registerGcmInBackground() {

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		// Without Play Services, no registration is attempted and nothing is logged.
		if (resultCode == ConnectionResult.SUCCESS) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());

						String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

						String regid = gcm.register(PROJECT_NUMBER);

						String previoudId = null;

						// The stored id is read but not compared, so the id is sent on every start
						PrefUtils.getStringPreference(
								getApplicationContext(), "pref_key_gcm_id",
								null);

						if (TextUtils.isEmpty(previoudId)
								|| !previoudId.equals(regid)) {
							sendRegistrationIdToBackend(regid);
						}
					} catch (IOException ex) {
						// A failed register only prints the stack trace; no id is stored or sent,
						// and the empty msg is returned.
						ex.printStackTrace();
					}
					return msg;
				}
			}.execute(null, null, null);
		}
	}

	protected void sendRegistrationIdToBackend(String id) {

		// The id is stored before the server call, so it is kept even if the update fails.
		PrefUtils.setStringPreference(getApplicationContext(),
				"pref_key_gcm_id", id);

		ServerApi.getInstance(RedlineApp.this).updateGcm(id,
				new TaskCallBack.SimpleTaskCallback<String>() {

					@Override
					public void onSuccess(String t) {
					}

					@Override
					public void onFail(Throwable e) {

					}
				});
	}
}
