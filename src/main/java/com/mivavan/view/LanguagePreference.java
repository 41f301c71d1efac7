/*
 * Builds a language picker from the codes in R.array.display_language_values. Each code is
 * labelled with its language name written in that language, plus the country name when one is
 * given, with a capitalised first letter. The labels are sorted alphabetically, ignoring case. The
 * summary shows the label of the stored language, or the default string when no language is
 * stored.
 */
package com.mivavan.view;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguagePreference extends ListPreference {

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LanguagePreference(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Read once during construction, so the summary set in init reflects the stored code at that
	 * moment only.
	 */
	private String mSelectedLang;

	private void init(Context context) {
		mSelectedLang = LocaleUtil.getLangCode(context);
		String selectedLangText = "";

		// A stored code that is absent from the array leaves the summary empty, because no label
		// below matches it.
		if (TextUtils.isEmpty(mSelectedLang)) {
			selectedLangText = context.getString(R.string.default_);
		}

		setTitle(R.string.language);
		setDialogTitle(R.string.language);

		String[] codes = context.getResources().getStringArray(R.array.display_language_values);

		ArrayList<Lang> lang = new ArrayList<Lang>();
		if (codes != null)
			for (String code : codes) {

				Locale loc = null;
				// "zh_TW" gives Locale("zh","TW"), and a trailing underscore as in "en_" splits to
				// just "en".
				if (code.contains("_")) {
					String[] v = code.split("_");
					if (v.length == 1)
						loc = new Locale(v[0]);
					else if (v.length > 1)
						loc = new Locale(v[0], v[1]);
				} else
					loc = new Locale(code);

				if (loc != null) {
					// Naming the language in itself turns "de" into "Deutsch". The country,
					// however, uses the default locale, so "pt_BR" under English becomes
					// "Português (Brazil)" after capitalisation.
					String display = loc.getDisplayLanguage(loc);
					if (TextUtils.isEmpty(display))
						display = context.getString(R.string.default_);
					String country = loc.getDisplayCountry();
					if (!TextUtils.isEmpty(country))
						display += " (" + country + ")";
					if (display.length() >= 1)
						display = display.substring(0, 1).toUpperCase() + display.substring(1);

					if (mSelectedLang != null && mSelectedLang.equals(code))
						selectedLangText = display;

					lang.add(new Lang(code, display));
				}
			}

		try {
			// Sorting the Lang objects before the arrays are filled keeps each label paired with
			// its own code.
			Collections.sort(lang, new Comparator<Lang>() {

				@Override
				public int compare(Lang lhs, Lang rhs) { 
					int i =0;
					try { 
						i = lhs.display.compareToIgnoreCase(rhs.display);
					} catch (Throwable e) { 
					} 
					return i;
				}
			});
		} catch (Throwable e) { 
		}

		// Entries and values are parallel arrays, so index i links a shown label to the code that
		// is stored when it is chosen.
		int langCount = lang.size();
		String[] entries = new String[langCount];
		String[] values = new String[langCount];
		
		setSummary(selectedLangText);

		for (int i = 0; i < langCount; i++) {
			Lang l = lang.get(i);
			entries[i] = l.display;
			values[i] = l.code;
		}
		setEntries(entries);
		setEntryValues(values);

	}

	private static class Lang implements Comparable<Object> {
		public Lang(String code, String display) {
			super();
			this.code = code;
			this.display = display;
		}

		String code;
		String display;
		
		@Override
		public String toString() {
			return display;
		}
		
		/**
		 * The natural ordering uses a Collator for the default locale at class load, and the sort
		 * in init uses its own case-insensitive comparator instead.
		 */
		static Collator sCollator = Collator.getInstance();
		@Override
		public int compareTo(Object o) {
			return sCollator.compare(display, ((Lang) o).display);
		}
	}

}
