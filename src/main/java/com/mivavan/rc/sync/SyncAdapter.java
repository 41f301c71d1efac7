/*
 * Supplies a sync adapter whose sync step does nothing.
 */
package com.mivavan.rc.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Lets the system host the account's contact kinds. ContactsManager writes the rows itself, so a
 * sync has nothing to fetch.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * The empty body returns at once, touches neither the provider nor syncResult, so each
	 * requested sync ends immediately.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
	}
}
