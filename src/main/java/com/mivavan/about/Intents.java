/*
 * Opens the URL held in a string resource in whatever activity handles viewing it.
 */
package com.mivavan.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {

	/**
	 * Views the URL held by the string resource.
	 */
	public static void openUrl(Context context, int resId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(resId)));
		// NEW_TASK is required when the context is not an activity, so callers may pass any
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
