/*
 * Shows the app's preference screen from an XML resource and connects its entries to the screens
 * they open. onCreate applies the saved locale before inflating the preferences, looks up each
 * entry by its string-resource key, fills the registered-number summaries from Config, and sets
 * this activity as the change and click listener. Clicks go to the preset-message screen, the
 * force-ring contact chooser or registration. A successful registration, or choosing a language,
 * brings MainActivity back to the top of the stack.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.ui.view.LongSummaryCheckboxPreference;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
	/**
	 * Request code passed to startActivityForResult for registration and matched again in
	 * onActivityResult.
	 */
	private final static int REGISTER = 101;
	private PreferenceCategory mPreferenceCategory;
	private LongSummaryCheckboxPreference mPrefForceRing;
	CheckBoxPreference mPrefShowMsgEnhanCall;
	private Preference mPrefMsg, mPrefRegisterNumberSim1, mPrefRegisterNumberSim2;
	
	public static void startSettingActivity(Context c){
		c.startActivity(new Intent(c, SettingActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before addPreferencesFromResource so the inflated titles and
		// summaries use the chosen language.
		LocaleUtil.setLocale(this);
		addPreferencesFromResource(R.xml.app_settings);
		LocaleUtil.locale(this, new LocaleUtil.Callback() {
			@Override
			public void onLanguageSelected(String langcode) {
				// The application context is used here, which is why restartApp adds
				// FLAG_ACTIVITY_NEW_TASK.
				restartApp(getApplicationContext());
			}
		});
		mPreferenceCategory = (PreferenceCategory)findPreference(getString(R.string.pref_general_category));

		mPrefMsg = findPreference(getString(R.string.pref_preset_message));
		mPrefForceRing = (LongSummaryCheckboxPreference) findPreference(getString(R.string.pref_force_ring));
		mPrefShowMsgEnhanCall = (CheckBoxPreference) findPreference(getString(R.string.pref_show_msg_enhancall));
		mPrefRegisterNumberSim1 = findPreference(getString(R.string.pref_register_number_sim1));
		mPrefRegisterNumberSim2 = findPreference(getString(R.string.pref_register_number_sim2));

		// These titles are set in code and replace whatever titles the XML gives the two entries.
		mPrefRegisterNumberSim1.setTitle(getString(R.string.txt_pref_register_number));
		mPrefRegisterNumberSim2.setTitle(getString(R.string.txt_pref_register_number2));
		
		// The stored number is shown with a leading plus, so a stored "441234" appears as
		// "+441234".
		mPrefRegisterNumberSim1.setSummary("+" + Config.getMyNumber(this));
		mPrefRegisterNumberSim1.setOnPreferenceClickListener(this);
		// When the second line's number is empty, the second SIM entry is removed from the
		// category. It never gets a click listener, so onPreferenceClick has no branch for it.
		if(Config.getNumberLine2(this).equals(""))
			mPreferenceCategory.removePreference(mPrefRegisterNumberSim2);
		else
			mPrefRegisterNumberSim2.setSummary("+" + Config.getNumberLine2(this));

		mPrefForceRing.setOnPreferenceChangeListener(this);
		mPrefShowMsgEnhanCall.setOnPreferenceChangeListener(this);
		
		// The same helper that onPreferenceChange calls sets the starting state from the stored
		// values.
		toggleSummaryText(mPrefForceRing, Config.getForceRing(this));
		toggleSummaryText(mPrefShowMsgEnhanCall, Config.getIsShowMessageEnhancall(this));
		
		mPrefMsg.setOnPreferenceClickListener(this);
		mPrefForceRing.setOnPreferenceClickListener(this);
	}

	
	private void toggleSummaryText(Preference preference, boolean isCheck){
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the two checkbox preferences are registered for changes, so newValue is a Boolean.
		// Returning true lets the new value be saved.
		toggleSummaryText(preference, (Boolean)newValue);
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Preferences are matched by identity against the fields cached in onCreate.
		if(mPrefMsg == preference) MessageActivity.startActivity(this);
		else if(mPrefForceRing == preference) {
			// A force-ring click opens the contact chooser only when force ring is already on in
			// Config.
			if(Config.getForceRing(this)) ChooseContactForceRingActivity.startActivity(this);
		}
		else if(mPrefRegisterNumberSim1 == preference) startActivityForResult(new Intent(getApplicationContext(), RegisterActivity.class).putExtra(RegisterActivity.EXTRA_FROM_ACTIVITY, RegisterActivity.FROM_SETTING), REGISTER);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REGISTER:
			// Only RESULT_OK returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP finishes the
			// activities above an existing MainActivity. Any other result leaves the user on this
			// screen.
			if(resultCode == RESULT_OK) startActivity(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));	
			break;
		}
	}
	
	void restartApp(Context c){
		Intent i = new Intent(c, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is needed because an activity started from a non-Activity context must have it.
		i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}
}
