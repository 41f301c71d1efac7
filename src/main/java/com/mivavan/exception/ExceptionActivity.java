/*
 * Error screen fed by a static launcher: startActivity turns a throwable into its class name and
 * printed stack trace and passes both as intent extras, and onCreate reads them back. From there
 * the user can send them as an email report, with device and app details added, or open the user
 * guide.
 */
package com.mivavan.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.mivavan.about.Intents;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionActivity extends Activity implements View.OnClickListener {

	public final static String EXCEPTION = "EXCEPTION";
	public final static String STACKTRACE = "STACKTRACE";

	public static void startActivity(Context caller, Throwable ex) {
		startActivity(caller, ex, false);
	}
	
	public static void startActivity(Context caller, Throwable ex, boolean launcherDoubt) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Prints the full trace, causes included, into the StringWriter so it travels as one
		// string extra.
		ex.printStackTrace(pw);

		Intent intent = new Intent(caller, ExceptionActivity.class);
		// Required when the caller is a non-activity context such as a service or the application,
		// which cannot start activities outside a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXCEPTION, ex.getClass().getSimpleName());
		intent.putExtra(STACKTRACE, sw.toString());
		caller.startActivity(intent);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private String mExceptionName;

	private String mStackTrace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exception);

		mExceptionName = getIntent().getStringExtra(EXCEPTION);
		mStackTrace = getIntent().getStringExtra(STACKTRACE);

		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_guide).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_report) {
			startEmailIntent(this, getString(R.string.feedback_email),
					buildTitle(mExceptionName), buildReport(mStackTrace));
			// Runs whether or not an email app took the intent, since startEmailIntent swallows
			// its errors.
			finish();
		} else if (v.getId() == R.id.btn_guide) {
			Intents.openUrl(this, R.string.user_guide_url);
		}
	}

	private String buildReport(String stackStrace) {
		// Three blocks: device lines, then app name, version and package, then the raw trace after
		// blank lines.
		return String.format("INFORMATION:\n%s\n%s\n\n\nEXCEPTION DETAILS:\n%s",
				getDeviceInfo(), getAppInfo(this), stackStrace);
	}

	private String buildTitle(String title) {
		String app = getString(R.string.app_name);
		// E.g. app "Calls", version "1.2" and title "NullPointerException" give "[Calls 1.2]
		// Report - NullPointerException".
		String version = getAppVersionCode(getPackageName(), this);

		return String.format("[%s %s] Report - %s", app, version, title);
	}

	private String getDeviceInfo() {
		StringBuilder b = new StringBuilder();
		b.append("Manufactor: " + Build.MANUFACTURER).append("\n");
		b.append("Model: " + Build.MODEL).append("\n");
		b.append("Android version: " + Build.VERSION.RELEASE).append(
				"\n");
		b.append("Langcode: " + LocaleUtil.getLangCode(getApplicationContext()))
				.append("\n");

		return b.toString();
	}

	private String getAppInfo(Context context) {

		String app = "Application: " + context.getString(R.string.app_name);
		String version = getAppVersionCode(context.getPackageName(), context);
		String licensed = "Package: " + context.getPackageName();

		return app + " " + version + "\n" + licensed;
	}

	public static String getAppVersionCode(String pname, Context c) {
		// Reads versionName for the context's own package; any lookup failure leaves the empty
		// string.
		String res = "";
		try {
			PackageInfo pinfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			res = pinfo.versionName;
		} catch (Exception e) {
		}
		return res;
	}

	public static void startEmailIntent(Context context, String mailAddress,
			String title, String content) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { mailAddress });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			// Lets a non-activity context start the intent; if no app handles it, the thrown
			// exception is printed and otherwise ignored.
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(emailIntent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
