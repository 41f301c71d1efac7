/*
 * Builds and shows one dialog with the app name and version text. OK only dismisses it, and the
 * neutral button hands the user-guide URL resource to Intents.openUrl.
 */
package com.mivavan.about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mivavan.exception.ExceptionActivity;
import com.mirivex.R;

/**
 * The About box: the app's name and version, and a button to the user guide.
 */
public class About {

	/**
	 * cancelable decides whether back or a touch outside closes the dialog; the version string
	 * fills the format argument of the version resource.
	 */
	public static void show(final Context context, boolean cancelable) {
		String version = ExceptionActivity.getAppVersionCode(context.getPackageName(), context);
		new AlertDialog.Builder(context)
				.setTitle(R.string.about)
				.setMessage(context.getString(R.string.app_name) + "\n"
						+ context.getString(R.string.version, version))
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.user_guide, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intents.openUrl(context, R.string.user_guide_url);
					}
				})
				.show();
	}
}
