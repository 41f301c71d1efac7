/*
 * Dial pad screen: digit, star and hash buttons append to one text field, and each change to that
 * field re-filters a suggestion list by substring match on phone numbers with spaces and hyphens
 * removed. The fragment is its own click, long-click and list-item listener, and the handlers read
 * and rewrite that field as shared state. initListView seeds the suggestions from the hosting
 * MainActivity's saved list or from ContactUtils, and filter results are memoised per input. The
 * call button and the multi-number picker dialog pass the chosen number to handleCallNumber, while
 * an overflow popup opens settings, an invite share or the about screen.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mivavan.about.About;
import com.mivavan.enhancedcalls.model.SuggestionCallInfo;
import com.mivavan.enhancedcalls.ui.adapter.SuggestionAdapter;
import com.mivavan.enhancedcalls.utils.AbsTextChangeListener;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.MyDialog;
import com.mirivex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class DialFragment extends BaseFragment implements OnClickListener,
		OnLongClickListener, OnItemClickListener {
	/**
	 * Column order matters: ContactListAdapter reads cursors from queryFilter by position, where
	 * index 3 is the number and index 5 the display name.
	 */
	private static String[] PEOPLE_PROJECTION = new String[] {
		Phone._ID,
		Phone.PHOTO_ID,
		Phone.TYPE,
		Phone.NUMBER,
		Phone.LABEL,
		Phone.DISPLAY_NAME
	};
	boolean mInit = false;
	Button mBtnDigit0;
	Button mBtnDigit1;
	Button mBtnDigit2;
	Button mBtnDigit3;
	Button mBtnDigit4;
	Button mBtnDigit5;
	Button mBtnDigit6;
	Button mBtnDigit7;
	Button mBtnDigit8;
	Button mBtnDigit9;
	Button mBtnMsg;
	ImageButton mBtnDel;
	ImageButton mBtnCall;
	TextView mText;
	Button mBtnStar;
	Button mBtnHash;
	ImageButton mBtnMore;

	private SoundPool mSoundPoolHelper;
	private int mSoundId;
	private boolean mCanPlay = false;

	ListView mSuggestionLv;
	/**
	 * List handed to the adapter; it is cleared and refilled in place, with notifyDataSetChanged
	 * after each change, so it must stay the same instance once the adapter exists.
	 */
	List<SuggestionCallInfo> mSuggestList;
	/**
	 * Unfiltered copy of the initial suggestions; handleCall takes its first entry to prefill an
	 * empty dial field.
	 */
	List<SuggestionCallInfo> mOrginalSuggestList;
	SuggestionAdapter mAdapter;
	HashMap<String, Integer> mHashUseEC;

	/**
	 * Memo of filter results keyed by the input with spaces and hyphens removed, so "12-3" and "12
	 * 3" both use key "123"; a new map replaces it each time initListView runs.
	 */
	private HashMap<String, List<SuggestionCallInfo>> mMapSavedKeySearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dial, null);

		mBtnDigit0 = (Button) rootView.findViewById(R.id.digit0);
		mBtnDigit1 = (Button) rootView.findViewById(R.id.digit1);
		mBtnDigit2 = (Button) rootView.findViewById(R.id.digit2);
		mBtnDigit3 = (Button) rootView.findViewById(R.id.digit3);
		mBtnDigit4 = (Button) rootView.findViewById(R.id.digit4);
		mBtnDigit5 = (Button) rootView.findViewById(R.id.digit5);
		mBtnDigit6 = (Button) rootView.findViewById(R.id.digit6);
		mBtnDigit7 = (Button) rootView.findViewById(R.id.digit7);
		mBtnDigit8 = (Button) rootView.findViewById(R.id.digit8);
		mBtnDigit9 = (Button) rootView.findViewById(R.id.digit9);

		mBtnDel = (ImageButton) rootView.findViewById(R.id.del);
		mBtnCall = (ImageButton) rootView.findViewById(R.id.call);

		mBtnStar = (Button) rootView.findViewById(R.id.star);
		mBtnHash = (Button) rootView.findViewById(R.id.hash);

		mBtnMore = (ImageButton) rootView.findViewById(R.id.btn_more);

		mText = (TextView) rootView.findViewById(R.id.text);

		mSuggestionLv = (ListView) rootView
				.findViewById(R.id.suggestion_list);

		mInit = false;

		return rootView;
	}

	/**
	 * Opens the overflow popup anchored on the more button; showOverflowMenu returns without doing
	 * anything if the fragment has no activity or the button has not been looked up yet.
	 */
	public void showSetting() {
		showOverflowMenu(getActivity(), mBtnMore);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mBtnDigit0.setOnClickListener(this);
		mBtnDigit1.setOnClickListener(this);
		mBtnDigit2.setOnClickListener(this);
		mBtnDigit3.setOnClickListener(this);
		mBtnDigit4.setOnClickListener(this);
		mBtnDigit5.setOnClickListener(this);
		mBtnDigit6.setOnClickListener(this);
		mBtnDigit7.setOnClickListener(this);
		mBtnDigit8.setOnClickListener(this);
		mBtnDigit9.setOnClickListener(this);
		mBtnDel.setOnClickListener(this);
		mBtnCall.setOnClickListener(this);

		mBtnStar.setOnClickListener(this);
		mBtnHash.setOnClickListener(this);
		mBtnMore.setOnClickListener(this);

		mBtnDel.setOnLongClickListener(this);

		mSuggestionLv.setOnItemClickListener(this);

		// initListView must run before the text watcher is attached, because it creates mAdapter
		// and mMapSavedKeySearch, which the watcher uses on the first change.
		initListView();

		mSuggestionLv.setOnItemClickListener(this);

		mText.addTextChangedListener(new AbsTextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires on every setText as well as on typing, so button handlers and list taps
				// re-filter the suggestions too; an empty field clears the list rather than
				// showing every entry.
				if (!TextUtils.isEmpty(s)) {
					mAdapter.enableSuggestionMode();
					showSuggestionList(s.toString());
				} else {
					mAdapter.disableSuggestionMode();
					resetSuggestionList();
				}
			}
		});

		initSound(getActivity());

	}

	private void initSound(Context context) {
	}

	private void resetSuggestionList() {
		mSuggestList.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Serves a memoised result when the normalised input was seen before; otherwise scans
	 * ContactUtils.listContacts with isMatching. If that list is null or empty, the shown
	 * suggestions stay as they were and nothing is memoised.
	 */
	private void showSuggestionList(String numberInput) {
		numberInput = numberInput.replaceAll(" ", "").replaceAll("-", "");
		if (mMapSavedKeySearch.containsKey(numberInput)) {
			mSuggestList.clear();
			mSuggestList.addAll(mMapSavedKeySearch.get(numberInput));
			mAdapter.notifyDataSetChanged();
			return;
		}

		List<SuggestionCallInfo> listContact = ContactUtils.listContacts;
		if (listContact != null && listContact.size() != 0) {
			mSuggestList.clear();
			for (SuggestionCallInfo info : listContact) {
				if (isMatching(info, numberInput)) {
					mSuggestList.add(info);
				}
			}
			// A copy is stored because mSuggestList is cleared and reused by the next search,
			// which would otherwise empty the memoised entry.
			mMapSavedKeySearch.put(numberInput, new ArrayList<SuggestionCallInfo>(
					mSuggestList));
			mAdapter.notifyDataSetChanged();
		}
	}

	// Checks the contact's numbers first, then falls back to its target number.
	private boolean isMatching(SuggestionCallInfo info, String numberInput) {

		List<String> mlst = info.getNumbers();
		if (mlst != null) {
			for (String number : mlst) {
				number = number.replaceAll(" ", "").replaceAll("-", "");
				// Plain substring match after normalising: input "123" matches "0-912 345" because
				// "0912345" contains "123".
				if (number.contains(numberInput)) {
					return true;
				}
			}
		}
		// Reached when the numbers list is null or none of its entries matched; the target number
		// gets the same normalisation.
		String info_number = info.getToNumber().replaceAll(" ", "")
				.replaceAll("-", "");
		if (info_number.contains(numberInput)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the hosting MainActivity's saved list when it has entries, otherwise builds one with
	 * ContactUtils.getCombinationList; mOrginalSuggestList gets its own copy in both cases. The
	 * host activity must be a MainActivity.
	 */
	private void initListView() {
		final MainActivity act = (MainActivity) getActivity();
		List<SuggestionCallInfo> listSuggest = act
				.getOrginalSuggestionList();
		mOrginalSuggestList = new ArrayList<SuggestionCallInfo>();
		if (listSuggest == null || listSuggest.size() == 0) {
			mSuggestList = ContactUtils.getCombinationList(getActivity());
			mOrginalSuggestList.addAll(mSuggestList);
		} else {
			mSuggestList = new ArrayList<SuggestionCallInfo>(listSuggest);
			mOrginalSuggestList.addAll(listSuggest);
		}

		mAdapter = new SuggestionAdapter(getActivity(), 0, mSuggestList);

		// Once the adapter reports its setup complete, mSuggestList is saved back on the activity,
		// so a recreated fragment takes the saved-list branch instead of rebuilding.
		mAdapter.setInitCompleteCallback(new Runnable() {

			@Override
			public void run() {
				act.setOrginalSuggestionList(mSuggestList);
			}
		});

		mSuggestionLv.setAdapter(mAdapter);

		mAdapter.notifyDataSetChanged();

		// The visible list starts empty; suggestions appear only once the dial field has text.
		resetSuggestionList();
		mMapSavedKeySearch = new HashMap<String, List<SuggestionCallInfo>>();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		final SuggestionCallInfo info = mAdapter.getItem(arg2);
		if (info.getName() != null) {
			List<String> listNumber = info.getNumbers();
			if (listNumber == null || listNumber.size() == 0) {
				return;
			}

			if (listNumber.size() == 1) {
				mText.setText(listNumber.get(0));
			} else {
				showDialoglistNumber(info);
			}

		} else {
			mText.setText(info.getToNumber());
		}
	}

	private void showDialoglistNumber(final SuggestionCallInfo info) {

		final MyDialog dialog = new MyDialog(getActivity());
		dialog.showListNumberDialog(info.getName(), info.getNumbers(),
				new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						// setText runs the text watcher synchronously, so when getName() is read,
						// mSuggestList has already been re-filtered by the chosen number and its
						// first entry supplies the name.
						String number = info.getNumbers().get(position);
						mText.setText(number);
						handleCallNumber(number, DialFragment.this.getName(),
								mAdapter.getPhoto(number));
						dialog.dismiss();
					}

				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAdapter.unregisterEvent(getActivity());
	}

	@Override
	public void onClick(View v) {
		// Works on a local copy of the text and writes it back once at the end, so each branch
		// only edits currText; branches that leave it unchanged still rewrite the same text.
		String currText = mText.getText().toString();
		if (v.getId() == R.id.digit0) {
			currText += getActivity().getString(R.string.digit0);
		} else if (v.getId() == R.id.digit1) {
			currText += getActivity().getString(R.string.digit1);
		} else if (v.getId() == R.id.digit2) {
			currText += getActivity().getString(R.string.digit2);
		} else if (v.getId() == R.id.digit3) {
			currText += getActivity().getString(R.string.digit3);
		} else if (v.getId() == R.id.digit4) {
			currText += getActivity().getString(R.string.digit4);
		} else if (v.getId() == R.id.digit5) {
			currText += getActivity().getString(R.string.digit5);
		} else if (v.getId() == R.id.digit6) {
			currText += getActivity().getString(R.string.digit6);
		} else if (v.getId() == R.id.digit7) {
			currText += getActivity().getString(R.string.digit7);
		} else if (v.getId() == R.id.digit8) {
			currText += getActivity().getString(R.string.digit8);
		} else if (v.getId() == R.id.digit9) {
			currText += getActivity().getString(R.string.digit9);
		} else if (v.getId() == R.id.del) {
			// Delete on an empty field does nothing here; a long press on delete clears the whole
			// field instead.
			if (currText.length() != 0) {
				currText = currText.substring(0, currText.length() - 1);
			}
		} else if (v.getId() == R.id.hash) {
			currText += getActivity().getString(R.string.special_char2);
		} else if (v.getId() == R.id.star) {
			currText += getActivity().getString(R.string.special_char);
		} else if (v.getId() == R.id.call) {
			handleCall();
			// Re-read because handleCall may prefill the field; without this the final setText
			// would put back the text from before the call button was pressed.
			currText = mText.getText().toString();
		} else if (v.getId() == R.id.msg) {
			sendMessage(getNumber());
		} else if (v.getId() == R.id.btn_more) {
			showOverflowMenu(getActivity(), v);
		}
		playSound(getActivity());
		mText.setText(currText);
	}

	/**
	 * With text present, calls the typed number and names it after the first current suggestion
	 * (null if there is none). With an empty field it places no call: it prefills the first
	 * original suggestion's target number, so a second press makes the call.
	 */
	private void handleCall() {
		if (!isEmpty()) {
			handleCallNumber(getNumber(), getName(),
					mAdapter.getPhoto(getNumber()));
		} else {
			if (mOrginalSuggestList.size() != 0) {
				SuggestionCallInfo info = mOrginalSuggestList.get(0);
				String currText = info.getToNumber();
				mText.setText(currText);
			}
		}
	}

	private void playSound(Context context) {
		if (mSoundPoolHelper == null) {
			initSound(context);
			return;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.del) {
			resetText();
		}
		// Returning true consumes the long press, so the delete button does not also get a click.
		return true;
	}

	/**
	 * Builds a three-item popup whose item ids 0, 1 and 2 select settings, a plain-text share of
	 * the invite message, and the about screen.
	 */
	private void showOverflowMenu(final Context context, final View anchor) {
		if (context == null || anchor == null) {
			return;
		}

		PopupMenu popup = new PopupMenu(context, anchor);
		popup.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.setting);
		popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.tell_your_friend);
		popup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.about);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == 0) {
					SettingActivity.startSettingActivity(context);
				} else if (itemId == 1) {
					String packageName = getActivity().getPackageName();
					// The app's package name is formatted into the invite string resource.
					String messageInvite = getString(
							R.string.content_message_invite, packageName);
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, messageInvite);
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				} else if (itemId == 2) {
					About.show(context, false);
				}
				return true;
			}
		});

		popup.show();
	}

	void sendMessage(String number) {
		// The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to the given
		// number.
		Uri smsUri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		startActivity(intent);
	}

	String getNumber() {
		return mText.getText().toString();
	}

	String getName() {
		// First entry of the current filtered list, so the name follows whatever the field text
		// last matched; null when nothing matched.
		return mSuggestList.size() >= 1 ? mSuggestList.get(0).getName() : null;
	}

	void resetText() {
		mText.setText("");
	}

	boolean isEmpty() {
		return TextUtils.isEmpty(mText.getText().toString());
	}

	public class ContactListAdapter extends CursorAdapter implements Filterable {

		Activity ctx;

		public ContactListAdapter(Activity context, Cursor c) {
			super(context, c);
			ctx = context;
		}

		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(context);
			TextView res = (TextView) li.inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);

			String str = cur.getString(5) + //
					"[" + cur.getString(3) + "]";
			res.setText(str);
			return res;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view;
			tv.setText(cursor.getString(5) + "(" + cursor.getString(3) + ")");
		}

		public String convertToString(Cursor cursor) {
			final String str = cursor.getString(5);
			return str;
		}

		/**
		 * A FilterQueryProvider set on the adapter takes precedence; otherwise queryFilter runs
		 * against the activity stored at construction.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}

			return queryFilter(ctx, constraint);
		}

		@SuppressLint("DefaultLocale")
		public Cursor queryFilter(Context context, CharSequence constraint) {
			Cursor result = null;
			StringBuilder buffer = null;
			String[] args = null;
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append("UPPER(");
				buffer.append("display_name");
				buffer.append(") GLOB ?");
				args = new String[] { constraint.toString().toUpperCase() + "*" };
			}

			result = context.getContentResolver().query(Phone.CONTENT_URI,
					PEOPLE_PROJECTION, buffer == null ? null : buffer.toString(),
					args, "display_name asc");
			return result;
		}
	}

	/**
	 * Returns every phone data row whose data1 column, the number for phone rows, is set, sorted
	 * by display name; the caller must close the returned cursor.
	 */
	public Cursor getContactCursor(Context context, String projections[]) {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(Phone.CONTENT_URI,
				projections,
				"data1 IS NOT NULL",
				null,
				"display_name asc"
				);
		return cur;
	}

}
