package com.mivavan.rc.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.mirivex.R;

/**
 * Hosts the SyncAdapter; the system binds to this service to run syncs.
 */
public class SyncService extends Service {
	// Storage for an instance of the sync adapter
	private static SyncAdapter sSyncAdapter = null;
	// Object to use as a thread-safe lock
	private static final Object sSyncAdapterLock = new Object();

	/*
	 * Instantiate the sync adapter object.
	 */
	@Override
	public void onCreate() {
		/*
		 * Create the sync adapter as a singleton.
		 */
		synchronized (sSyncAdapterLock) {
			// Static and guarded so only one adapter exists per process, even if the service is
			// recreated.
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	/**
	 * These must match the account type and authority declared for the sync adapter.
	 */
	public static final String ACCOUNT_TYPE = "com.betterdiary";
	public static final String AUTHORITY = "com.betterdiary.provider";

	/**
	 * Return an object that allows the system to invoke the sync adapter.
	 * 
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// onCreate always runs before onBind, so the adapter is set here.
		return sSyncAdapter.getSyncAdapterBinder();
	}

	/**
	 * request auto sync
	 * 
	 * this must be called to activate the sync adapter to sync automatically
	 */
	public static void requestAutoSync(Context context) {
		// The account name is the app label; a different label yields a different account.
		Account account = new Account(context.getString(R.string.app_name),
				ACCOUNT_TYPE);
		AccountManager accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);

		// addAccountExplicitly returns false if the account already exists, so syncable and
		// auto-sync settings are applied only on first creation.
		if (accountManager.addAccountExplicitly(account, null, null)) {
			ContentResolver.setIsSyncable(account, AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
		}

		Bundle b = new Bundle();
		// "force" is the manual-sync extra: it asks for an immediate sync that ignores backoff and
		// auto-sync settings.
		b.putBoolean("force", true);
		ContentResolver.requestSync(account, AUTHORITY, b);
	}

}
