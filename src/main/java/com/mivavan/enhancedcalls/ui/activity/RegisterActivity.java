/*
 * Registers the device's phone numbers, one per SIM, with a country chosen from a spinner, and
 * obtains a Google Cloud Messaging registration id that registration waits for. onCreate prefills
 * SIM numbers from PhoneUtils and shows the second-SIM fields only when a second SIM number is
 * found. It also builds a sorted country list with the device's country preselected. Pressing
 * register normalizes the numbers with the selected country and sends them through ServerApi, but
 * only once a GCM id is stored in preferences; on success it saves the registration state and
 * closes. When no id is stored, one is fetched in the background and saved by
 * sendRegistrationIdToBackend.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.customcontact.AccountGeneral;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CountryInfo;
import com.mivavan.enhancedcalls.model.SimInfo;
import com.mivavan.enhancedcalls.receiver.ServerApi;
import com.mivavan.enhancedcalls.sort.SortCountryInfo;
import com.mivavan.enhancedcalls.ui.adapter.CountryAdapter;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.MyLocalteUtil;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mivavan.enhancedcalls.utils.PrefUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;
import com.mivavan.util.LocaleUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirivex.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Values of EXTRA_FROM_ACTIVITY. FROM_SETTING shows a cancel button and wipes local database
	 * data after a successful registration.
	 */
	public static final int FROM_MAIN_ACITIVTY = 1;
	public static final int FROM_SETTING = 2;
	public static final String EXTRA_FROM_ACTIVITY = "_EXTRA_FROM_ACTIVITY";
	private Button mBtnCancel;
	/**
	 * Set by initCountryCode and by the spinner; it supplies the "+code" prefix and the country
	 * used for normalizing numbers.
	 */
	CountryInfo mCountrySelected;

	EditText mEditCountryCodeSim1;
	EditText mEditCountryCodeSim2;
	EditText mEdtNumberSim1;
	EditText mEditNumberSim2;
	Spinner mCountries;
	List<CountryInfo> mCountriesList = new ArrayList<CountryInfo>();

	ProgressDialog mProgress;
	private int mValueExtra = FROM_MAIN_ACITIVTY;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set; when Play services are missing and the error can't be
		// recovered, this finishes the activity.
		initGCM();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LocaleUtil.setLocale(RegisterActivity.this);
		setContentView(R.layout.activity_register);

		mEdtNumberSim1 = (EditText) findViewById(R.id.edt_number_sim1);
		mEditNumberSim2 = (EditText) findViewById(R.id.edt_number_sim2);
		mEditCountryCodeSim1 = (EditText) findViewById(R.id.edt_country_code_register_activity_sim1);
		mEditCountryCodeSim2 = (EditText) findViewById(R.id.edt_country_code_register_activity_sim2);
		final Button btnRegister = (Button) findViewById(R.id.btn_register);
		mCountries = (Spinner) findViewById(R.id.list_countries);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel_register_acctivity);

		// Expects the launching intent to carry an extras bundle; a bundle without the key falls
		// back to FROM_MAIN_ACITIVTY.
		mValueExtra = getIntent().getExtras().getInt(EXTRA_FROM_ACTIVITY,
				FROM_MAIN_ACITIVTY);
		if (mValueExtra == FROM_SETTING) {
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RegisterActivity.this.finish();
				}
			});
		} else {
			mBtnCancel.setVisibility(View.GONE);
		}

		// Register stays disabled until a SIM 1 number is prefilled below or typed in.
		btnRegister.setEnabled(false);

		mCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Spinner positions match mCountriesList indices because the adapter is built
					// from that same list in initCountryCode.
					mCountrySelected = mCountriesList.get(position);

					mEditCountryCodeSim1.setText("+"
							+ mCountrySelected.getCodeRegion());

					// The second code field is updated only when visible, which happens only when
					// a second SIM number was found.
					if (mEditCountryCodeSim2.getVisibility() == View.VISIBLE) {
						mEditCountryCodeSim2.setText("+"
								+ mCountrySelected.getCodeRegion());
					}


				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		btnRegister.setOnClickListener(this);

		String numberSim1 = PhoneUtils.getPhoneNumber(RegisterActivity.this);

		if (!TextUtils.isEmpty(numberSim1)) {
			mEdtNumberSim1.setText(PhoneUtils.toNationalPhoneNumber(
					getApplicationContext(), numberSim1));
			btnRegister.setEnabled(true);
		}

		SimInfo sim2Info = PhoneUtils.getSIM2(this);

		// Second-SIM fields are revealed when its number is non-null, but prefilled only when the
		// SIM 1 number was also available.
		if (sim2Info.number != null) {
			mEditNumberSim2.setVisibility(View.VISIBLE);
			mEditCountryCodeSim2.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(numberSim1)) {
				mEditNumberSim2.setText(PhoneUtils.toNationalPhoneNumber(
						getApplicationContext(), sim2Info.number));
			}

		}

		initCountryCode(RegisterActivity.this);

		// Keeps the register button in step with whether the SIM 1 field has any text.
		mEdtNumberSim1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					btnRegister.setEnabled(false);
				} else {
					btnRegister.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}


	/**
	 * Fetches an id only when none is stored under "pref_key_gcm_id"; that stored value is what
	 * onClick checks before registering.
	 */
	private void initGCM() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			String regid = PrefUtils.getStringPreference(
					getApplicationContext(),
					"pref_key_gcm_id", null);
			if (TextUtils.isEmpty(regid)) {
				registerGcmInBackground();
			}
		}
	}

	private GoogleCloudMessaging gcm;

	private void registerGcmInBackground() {

		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			// gcm.register blocks on the network, so it runs on a background thread.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {

					String msg = "";
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging
									.getInstance(getApplicationContext());
						}
						String regid = gcm.register("YOUR_GCM_SENDER_ID");
						// The id is sent only when none was stored or the new one differs, so
						// repeating the same id makes no server call.
						String oldid = PrefUtils
								.getStringPreference(
										getApplicationContext(),
										"pref_key_gcm_id", null);
						if (oldid == null) {
							sendRegistrationIdToBackend(regid);
						} else if (!oldid.equals(regid)) {
							sendRegistrationIdToBackend(regid);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					return msg;
				}
			}.execute(null, null, null);
		}
	}

	/**
	 * The id is saved locally before the server call, and both callbacks are empty, so the saved
	 * id stays even if the update fails.
	 */
	protected void sendRegistrationIdToBackend(String gcmid) {
		PrefUtils.setStringPreference(getApplicationContext(),
				"pref_key_gcm_id", gcmid);
		ServerApi.getInstance(this).updateGcm(gcmid,
				new TaskCallBack.SimpleTaskCallback<String>() {
					public void onSuccess(String result) {
					}
					public void onFail(Throwable exception) {
					}
				});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Checks again on every resume, so the error dialog or toast reappears while Play services
		// remain unavailable.
		checkPlayServices();
	}

	/**
	 * Request code handed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only when Play services are available. A recoverable error shows the resolution
	 * dialog; any other error shows a toast and finishes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Toast toast = Toast
						.makeText(
								this,
								getString(R.string.error_google_play_service_required),
								Toast.LENGTH_SHORT);
				toast.show();
				Log.i("RedCall", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}




	/**
	 * The device country is found with a case-insensitive match after sorting, so "us" matches
	 * "US". If the code is null or unmatched, position 0, the first country after sorting, is
	 * preselected.
	 */
	private void initCountryCode(Context context) {

		int posOfDevCountryC = 0;
		String defaultCode = PhoneUtils.getCountryCode(context);
		final CountryAdapter adapter;
		mCountries.setVisibility(View.VISIBLE);

		mCountriesList = MyLocalteUtil.getInitCountryCode();
		Collections.sort(mCountriesList, new SortCountryInfo());

		for (int i = 0; i < mCountriesList.size(); i++) {
			if (defaultCode != null) {
				if (defaultCode.equalsIgnoreCase(mCountriesList.get(i)
						.getCountryCode())) {
					posOfDevCountryC = i;
				}
			}

		}
		adapter = new CountryAdapter(context, mCountriesList, defaultCode);
		mCountries.setAdapter(adapter);
		mCountries.setSelection(posOfDevCountryC);
		// The selection and code fields are set directly so they are filled without waiting for
		// the spinner's selection callback.
		mCountrySelected = mCountriesList.get(posOfDevCountryC);
		mEditCountryCodeSim1.setText("+" + mCountrySelected.getCodeRegion());
		if (mEditCountryCodeSim2.getVisibility() == View.VISIBLE) {
			mEditCountryCodeSim2.setText("+" + mCountrySelected.getCodeRegion());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows a progress dialog until the server answers. On success the numbers are read again from
	 * the fields and saved with the current time, along with the SIM serial and a pending
	 * contact-upload flag.
	 */
	private void registerNumber(final Context context) {
		mProgress = ProgressDialog.show(context, "",
				context.getString(R.string.loading));
		ServerApi.getInstance(this).registerAsync(getFilledNumber(context),
				getFilledNumberLine2(context), new TaskCallBack.SimpleTaskCallback<String>() {
					public void onSuccess(String result) {
						Config.toggleRegisteredState(context, true);
						mProgress.dismiss();
						setResult(RESULT_OK);
						if (mValueExtra == FROM_SETTING) {
							// Registering again from settings clears all locally stored database
							// data.
							Dbhelper.getInstance(context).deleteAllData();
						}
						String number = getFilledNumber(context);
						String numberLine2 = getFilledNumberLine2(context);
						Config.saveRegisterInfo(context, number, numberLine2,
								System.currentTimeMillis());
						Config.setSerialSim(context,
								PhoneUtils.getSerialSim(context));
						Config.setIsNeedUpLoadContact(context,
								CONST.NEED_UPLOAD_CONTACT);

						Toast.makeText(context, R.string.register_successful,
								Toast.LENGTH_SHORT).show();
						AccountGeneral.setAccountName(number);
						RegisterActivity.this.finish();
					};

					public void onFail(Throwable exception) {
						mProgress.dismiss();
						Log.e("RegisterActivity", "exception "
								+ exception.getMessage());
						Toast.makeText(context, R.string.register_failed,
								Toast.LENGTH_SHORT).show();
					};
				});
	}

	/**
	 * initCountryCode makes the spinner visible, so the branch that normalizes with the selected
	 * country's code is the one taken here.
	 */
	private String getFilledNumber(Context context) {
		return (isGetManualCountryCode()) ? PhoneUtils.normalizePhoneNumber(
				mEdtNumberSim1.getText().toString(), getSelectedCountryCode())
				: PhoneUtils.normalizePhoneNumber(context,
						mEdtNumberSim1.getText().toString());
	}

	private String getFilledNumberLine2(Context context) {

		// An empty SIM 2 field yields "", otherwise that number is normalized the same way as SIM
		// 1.
		return (!TextUtils.isEmpty(mEditNumberSim2.getText())) ? ((isGetManualCountryCode()) ? PhoneUtils
				.normalizePhoneNumber(mEditNumberSim2.getText().toString(),
						getSelectedCountryCode()) : PhoneUtils
				.normalizePhoneNumber(context, mEditNumberSim2.getText()
						.toString())) : "";

	}

	private String getSelectedCountryCode() {
		return mCountrySelected.getCountryCode();
	}

	private boolean isGetManualCountryCode() {

		return mCountries.getVisibility() == View.VISIBLE;

	}

	/**
	 * isEmpty reports true when the SIM 1 field is blank or, with the spinner shown, when no
	 * country position is selected.
	 */
	private boolean isEmpty() {
		// A spinner with no country selected counts as empty, as does an empty SIM 1 number.
		return (isGetManualCountryCode()) ? (mCountries.getSelectedItemPosition() == AdapterView.INVALID_POSITION || TextUtils
				.isEmpty(mEdtNumberSim1.getText().toString()))
				: TextUtils.isEmpty(mEdtNumberSim1.getText().toString());
	}

	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		// When no GCM id is stored yet, a press only starts the fetch and registers nothing; a
		// later press registers once the background task has saved the id.
		switch (v.getId()) {
		case R.id.btn_register:
			if (!isEmpty()) {
				initGCM();
				String regid = PrefUtils.getStringPreference(
						getApplicationContext(), "pref_key_gcm_id",
						null);
				if (!TextUtils.isEmpty(regid)) {
					Log.e("Registet onClick", "Reg Id available");
					registerNumber(RegisterActivity.this);
				}

			} else {
				Toast.makeText(RegisterActivity.this,
						R.string.please_fill_empty_field, Toast.LENGTH_LONG)
						.show();
			}
			break;
		}
	}
}
