/*
 * Shows a searchable list of contacts read from the local database above an embedded call-editor
 * fragment, and passes the tapped contact to that editor. onCreateView builds the views, embeds
 * the editor, starts a background load and registers a broadcast receiver. The load fills two
 * lists: mArrayOriginal holds the full set, and mArrayContactInfo is the adapter's backing list;
 * each keystroke in the search box filters the first into the second. A layout listener hides the
 * editor frame while the soft keyboard is up for the search box and shows it again when the
 * keyboard closes. The receiver either reloads contacts or fills the editor from a broadcast
 * CallInfo, and it is unregistered in onDestroyView.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.ContactInfo;
import com.mivavan.enhancedcalls.sort.SortContactInfo;
import com.mivavan.enhancedcalls.utils.ContactImageLoader;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.Utils;
import com.mirivex.R;

import java.util.ArrayList;
import java.util.Collections;

public class RCDialFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Child editor that receives the tapped contact's photo, number and name, or a whole CallInfo
	 * from a broadcast.
	 */
	CallEditorFragment mFrag;
	private ListView mListContact;
	private EditText mSearchContact;
	/**
	 * Sorted list backing the adapter; refrestListContact clears and refills this same instance so
	 * the adapter sees the change without being rebuilt.
	 */
	ArrayList<ContactInfo> mArrayContactInfo;
	/**
	 * Unfiltered result of the last load; searches filter this list, and an empty query restores
	 * it.
	 */
	ArrayList<ContactInfo> mArrayOriginal;
	private Button mBtnInviteContacts;
	RCContactAdapter mAdapter;
	/**
	 * True while the editor frame is hidden; it makes show and hide act only on a real change
	 * instead of on every layout pass.
	 */
	private boolean mIsShowSofyKey;
	private FrameLayout mFrameContent;
	private BroadcastReceiver mBroadCastLoadContact;
	/**
	 * Key of the CallInfo parcelable carried by an ACTION_FILL_EDITOR broadcast.
	 */
	public static final String EXTRA_CALL_INFO = "_extra_call_info";
	public static final String ACTION_FILL_EDITOR = "_action_fill_editor";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_rcdial, null);
		mIsShowSofyKey = false;
		// The editor starts with no photo and empty number and name, tagged with the RCDial case
		// so it knows which screen hosts it.
		mFrag = CallEditorFragment.newInstance(null, "", "",
				CallEditorFragment.CASE_FROM_RCDIAL_TAB);
		mFrameContent = (FrameLayout) rootView
				.findViewById(R.id.content_rcdial_fragment);

		getFragmentManager().beginTransaction()
				.replace(R.id.content_rcdial_fragment, mFrag).commit();

		mListContact = (ListView) rootView
				.findViewById(R.id.listContact_rcdial_fragment);

		mListContact.setEmptyView(rootView
				.findViewById(R.id.emptyViewFragmentRCDial));

		mBtnInviteContacts = (Button) rootView
				.findViewById(R.id.btnInviteContacts);

		mBtnInviteContacts.setOnClickListener(this);

		mSearchContact = (EditText) rootView
				.findViewById(R.id.editSearchBox_rcdial_fragment);

		mListContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes mArrayContactInfo, the list the adapter shows, so a tap still
				// maps to the right contact while a filter is active.
				ContactInfo contactInfo = mArrayContactInfo.get(position);
				String name = contactInfo.getName();

				// The number is resolved through ContactUtils the same way the row displays it,
				// and that resolved number is used both to load the photo and to fill the editor.
				String number = ContactUtils.getNumberInContact(getActivity(),
						contactInfo.getNumber());
				Bitmap avatar = ContactUtils.loadPhoto(getActivity(), number);
				mFrag.changInformation(avatar, number, name);
			}
		});

		// Both lists must exist before the load's onPostExecute and before the first search
		// touches them.
		mArrayContactInfo = new ArrayList<ContactInfo>();
		mArrayOriginal = new ArrayList<ContactInfo>();

		new LoadContactUseEC(getActivity()).execute();
		mSearchContact.addTextChangedListener(new MyTextWatcher(getActivity()
				.getApplicationContext()));

		final View activityRootView = rootView
				.findViewById(R.id.linearContent_rcdial_fragment);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);

						// a large height difference means the soft keyboard is shown
						int heightDiff = activityRootView.getRootView()
								.getHeight()
								- (r.bottom - r.top);
						// The threshold is 100 pixels. For example, a 1920-pixel root with a
						// 1100-pixel visible frame gives a difference of 820, which counts as
						// keyboard shown. The editor is hidden only when the search box has focus,
						// so a keyboard opened for a field inside the editor leaves the editor
						// visible.
						if (heightDiff > 100) {
							if (mSearchContact.isFocused()) {
								hideContentEditor();
							}
						} else {
							showContentEditor();
						}
					}
				});
		mBroadCastLoadContact = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					// A reload request runs a fresh background load, which replaces both lists
					// when it returns data.
					if ("action_update_useec".equals(action)) {
						new LoadContactUseEC(getActivity()).execute();
					} else if (ACTION_FILL_EDITOR.equals(action)) {
						CallInfo calllInfo = (CallInfo) intent
								.getParcelableExtra(EXTRA_CALL_INFO);
						if (calllInfo != null)
							mFrag.fillData(calllInfo);
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_update_useec");
		filter.addAction(ACTION_FILL_EDITOR);
		// From API 33 a dynamically registered receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mBroadCastLoadContact, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mBroadCastLoadContact, filter);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		if (mBroadCastLoadContact != null) {
			// Pairs with the registration in onCreateView and runs before super, while
			// getActivity() is still attached.
			getActivity().unregisterReceiver(mBroadCastLoadContact);
		}
		super.onDestroyView();
	}

	/**
	 * Only onTextChanged does work: it passes the whole current text to callSearch on every edit.
	 */
	class MyTextWatcher implements TextWatcher {
		Context mContext;

		public MyTextWatcher(Context context) {
			mContext = context;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			callSearch(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Reads the database contacts off the main thread, then on the main thread replaces both lists
	 * and installs a new adapter.
	 */
	class LoadContactUseEC extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {
		Context mContext;

		public LoadContactUseEC(Context context) {
			mContext = context;
		}

		@Override
		protected ArrayList<ContactInfo> doInBackground(Void... params) {
			ArrayList<ContactInfo> array = null;
			// When the fragment is detached this returns null, and onPostExecute ignores a null
			// result.
			if (getActivity() != null) {
				Dbhelper dbhelper = Dbhelper.getInstance(getActivity());
				Cursor cursorContact = dbhelper.getCursorContactInfoUseEC();
				array = new ArrayList<ContactInfo>();
				if (cursorContact != null && cursorContact.moveToFirst()) {

					do {
						ContactInfo contactInfo = new ContactInfo();
						// Column 1 is the name and column 2 is the number. The name is also stored
						// lowercased and normalized so that search can compare it to a query
						// prepared the same way.
						String name = cursorContact.getString(1);
						String number = cursorContact.getString(2);
						contactInfo.setName(name);
						contactInfo.setNumber(number);
						contactInfo.setNormalizeName(Utils
								.normalizeName(name.toLowerCase()));
						array.add(contactInfo);

					} while (cursorContact.moveToNext());

				}
				// The cursor is closed even when it had no rows.
				if (cursorContact != null) {
					cursorContact.close();
				}
			}
			return array;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactInfo> result) {

			// A null or empty result leaves the current lists and adapter unchanged, so a reload
			// that finds nothing keeps the previous contacts on screen.
			if (result != null && !result.isEmpty()) {
				try {

					mArrayContactInfo.clear();
					mArrayOriginal.clear();
					mArrayContactInfo.addAll(result);
					// Only the displayed list is sorted here; mArrayOriginal keeps load order, and
					// refrestListContact sorts each filtered result again.
					Collections.sort(mArrayContactInfo, new SortContactInfo());
					mAdapter = new RCContactAdapter(mContext,
							mArrayContactInfo);
					mAdapter.notifyDataSetChanged();
					mListContact.setAdapter(mAdapter);

					mArrayOriginal.addAll(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnInviteContacts) {

			Utils.startTellFriend(getActivity());
		}
	}

	/**
	 * Keeps the exact list instance it was given, so refilling mArrayContactInfo and calling
	 * notifyDataSetChanged updates the rows.
	 */
	class RCContactAdapter extends ArrayAdapter<ContactInfo> {
		private Context mContext;
		private ContactImageLoader mContactImageLoader;
		private LayoutInflater mInflater;
		private ArrayList<ContactInfo> mArrayContact;

		public RCContactAdapter(Context context, ArrayList<ContactInfo> values) {
			super(context, 0, values);

			mContext = context;

			mInflater = LayoutInflater.from(context);
			mContactImageLoader = new ContactImageLoader(context);
			mArrayContact = values;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder h;
			// A recycled row already carries its ViewHolder in its tag, which the ViewHolder
			// constructor set.
			if (convertView == null) {
				View view = mInflater.inflate(R.layout.item_contact, null);
				h = new ViewHolder(view);
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			h.bind(position);
			return h.mView;
		}

		class ViewHolder {
			View mView;
			TextView mTxtName;
			TextView mTxtNumber;
			ImageButton mImgButton;
			ImageView mImgAvatar;

			public ViewHolder(View view) {
				mView = view;

				mTxtName = (TextView) view.findViewById(R.id.main);
				mTxtNumber = (TextView) view.findViewById(R.id.secondary);
				mImgButton = (ImageButton) view.findViewById(R.id.btn_recall);
				mImgAvatar = (ImageView) view.findViewById(R.id.img_avartar);

				mView.setTag(this);
			}

			public void bind(final int position) {

				ContactInfo contactInfo = mArrayContact.get(position);
				String name = contactInfo.getName();

				String number = ContactUtils.getNumberInContact(mContext,
						contactInfo.getNumber());
				// The recall button only shows the enhanced-call icon; it is made non-clickable so
				// it does not handle taps itself.
				mImgButton.setBackgroundResource(R.drawable.btn_enhanced_call_selector);
				mImgButton.setClickable(false);
				// ContactImageLoader puts the photo for the resolved number into the avatar view.
				mContactImageLoader.loadPhoto(mContext, number, mImgAvatar);

				mTxtName.setText(name);
				mTxtNumber.setText(number);
			}

		}

	}

	/**
	 * Does nothing until the first load has installed an adapter. Matching is a substring test on
	 * normalized names, and it ignores case because the query and the names are both lowercased
	 * before the same normalization.
	 */
	public void callSearch(String query) {
		if (mAdapter != null) {
			if (TextUtils.isEmpty(query)) {
				refrestListContact(mArrayOriginal);
			} else {
				ArrayList<ContactInfo> tempSearch = new ArrayList<ContactInfo>();
				String value2 = Utils.normalizeName(query.toLowerCase());
				for (ContactInfo contactInfo : mArrayOriginal) {
					String value1 = contactInfo.getNormalizeName();
					if (value1.contains(value2)) {
						tempSearch.add(contactInfo);
					}
				}

				refrestListContact(tempSearch);
			}
		}
	}

	/**
	 * showContentEditor and hideContentEditor change visibility only when mIsShowSofyKey flips, so
	 * repeated layout callbacks are cheap.
	 */
	public void showContentEditor() {
		if (mIsShowSofyKey) {
			mIsShowSofyKey = false;
			mFrameContent.setVisibility(View.VISIBLE);
		}
	}

	public void hideContentEditor() {
		if (!mIsShowSofyKey) {
			mIsShowSofyKey = true;
			mFrameContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies into mArrayContactInfo instead of swapping the reference, because the adapter holds
	 * that instance; the result is then sorted with the same comparator used at load time.
	 */
	public void refrestListContact(ArrayList<ContactInfo> arrayListContact) {
		mArrayContactInfo.clear();
		mArrayContactInfo.addAll(arrayListContact);

		Collections.sort(mArrayContactInfo, new SortContactInfo());

		mAdapter.notifyDataSetChanged();
	}

}
