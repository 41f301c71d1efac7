/*
 * Reads a language code stored under the "language" key of the default shared preferences and
 * applies it to the process default locale and to the context's resource configuration. locale()
 * connects a settings screen to this store. It registers a change listener, held in a static
 * field, that passes the newly stored code to a callback whenever the language key changes.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtil {
	private static String TRANSLATE = "translate";
	public static String LANGUAGE = "language";
	private static SharedPreferences.OnSharedPreferenceChangeListener sLanguageListener;

	public static String getLangCode(Context context) {
		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no language has been stored, so setLocale leaves the current locale
		// untouched.
		return preferences.getString(LANGUAGE, null);
	}

	public static void setLocale(Context context) {
		String lang = getLangCode(context);
		if (!TextUtils.isEmpty(lang)) {
			Locale locale;
			// "pt_BR" splits into "pt" and "BR" to give Locale("pt","BR"), while a longer code
			// without exactly one underscore, such as "fil", is used whole as the language.
			if (lang.length() > 2) {
				String[] v = lang.split("_");
				if (v.length == 2) {
					locale = new Locale(v[0], v[1]);
				} else
					locale = new Locale(lang);
			} else
				locale = new Locale(lang);

			// Both the JVM default and this context's Resources configuration are set, so
			// Locale-based formatting and resource lookups both follow the stored language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
	}

	public static void locale(final PreferenceActivity pref, final Callback callback) {

		Preference prefItem = pref.findPreference(TRANSLATE);
		if (prefItem != null) {
			prefItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Returning false leaves the click unconsumed, so the preference's default
					// click handling still runs.
					return false;
				}
			});
		}
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(pref);

		// SharedPreferences holds its listeners weakly, so the static field keeps this one alive.
		sLanguageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Other keys are ignored, and the new value is read back through getLangCode
				// rather than from the listener arguments.
				if (LANGUAGE.equals(key)) {
					if (callback != null)
						callback.onLanguageSelected(getLangCode(pref));
				}
			}
		};
		userPrefs.registerOnSharedPreferenceChangeListener(sLanguageListener);
	}

	public static interface Callback {
		void onLanguageSelected(String langCode);
	}

}
