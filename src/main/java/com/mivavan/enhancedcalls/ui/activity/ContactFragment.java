/*
 * Shows the device's contacts in a fast-scrolling list with a letter index, a name search and a
 * toggle that limits the list to the contacts Dbhelper returns for EC use. onActivityCreated
 * starts LoadContactTask, which reads contacts off the UI thread, drops repeated numbers and
 * installs ContactAdapter over mArrayContactInfo. ReLoadContact later refills the same lists in
 * place when the toggle is pressed or an ACTION_UPDATE_USEEC broadcast arrives. mArrayOriginal
 * keeps the full loaded set, and searches copy matches from it into the shown list through
 * refrestListContact. mHashUseEC decides each row's call icon and whether the toggle is enabled.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.ContactInfo;
import com.mivavan.enhancedcalls.sort.SortContactInfo;
import com.mivavan.enhancedcalls.ui.view.IndexableListView;
import com.mivavan.enhancedcalls.utils.ContactImageLoader;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mivavan.enhancedcalls.utils.Utils;
import com.mirivex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ContactFragment extends BaseFragment implements View.OnClickListener{
	ContactAdapter mAdapter;
	/**
	 * The list the adapter shows. It is the same object handed to ContactAdapter, so updates clear
	 * and refill it; replacing the reference would leave the adapter showing the old list.
	 */
	ArrayList<ContactInfo> mArrayContactInfo;
	/**
	 * Full unfiltered set from the last load; search always filters this list, never the shown
	 * one.
	 */
	ArrayList<ContactInfo> mArrayOriginal;
	ContactFragment mFragment;
	IndexableListView mList;
	/**
	 * Keyed by normalized phone number; an empty map disables the toggle and shows the invite
	 * header.
	 */
	HashMap<String, String> mHashUseEC;
	private BroadcastReceiver mBroadCastLoadContact;
	public static final String ACTION_UPDATE_USEEC = "action_update_useec";
	private LinearLayout mHeaderInvite;
	private Button mBtnInvite;
	private ImageButton mImgBtnShowOnlyRC;
	/**
	 * When true, ReLoadContact reads Dbhelper's EC cursor instead of all contacts, and bind
	 * resolves each number through ContactUtils before showing it.
	 */
	private boolean mFlagIsShowOnlyRC;
	SearchView mSearchContact;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_contact, null);
		mList = (IndexableListView) view.findViewById(R.id.listview);
		mList.setFastScrollEnabled(true);
		mHashUseEC = Dbhelper.getInstance(getActivity()).getHashUseEC();
		// Rereads mHashUseEC, refreshes the toggle and header, then reloads so icons and the
		// filtered set follow the new data.
		mBroadCastLoadContact = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) return;
				String action = intent.getAction();
				if(ACTION_UPDATE_USEEC.equals(action)){
					mHashUseEC = Dbhelper.getInstance(getActivity()).getHashUseEC();
					isActivedRCButton();
					new ReLoadContact(getActivity().getApplicationContext()).execute();
				}
			}
		};
		// Registered here and unregistered in onDestroyView, so the pair follows the view's
		// lifetime.
		getActivity().registerReceiver(mBroadCastLoadContact, new IntentFilter(ACTION_UPDATE_USEEC));
		mHeaderInvite  = (LinearLayout) view.findViewById(R.id.headerFragmentContact);
		mBtnInvite = (Button) view.findViewById(R.id.btnInviteContacts);
		mBtnInvite.setOnClickListener(this);
		
		mSearchContact = (SearchView) view.findViewById(R.id.searchContact_ContactFragment);
		mSearchContact.setOnQueryTextListener(new MyOnQueryTextListener(getActivity().getApplicationContext()));
		mFlagIsShowOnlyRC = false;
		mImgBtnShowOnlyRC = (ImageButton) view.findViewById(R.id.imgBtn_ShowOnlyRC_ContactFragment);
		mImgBtnShowOnlyRC.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// The query is cleared before reloading because the reload replaces
				// mArrayOriginal, so a leftover query would no longer describe the shown list.
				hideSoftKeyBoard();
				mSearchContact.setQuery("", false);
				mSearchContact.clearFocus();
				// Flip the filter and swap the button background to show which mode a further
				// press will switch to.
				if(mFlagIsShowOnlyRC){
					mFlagIsShowOnlyRC = false;
					mImgBtnShowOnlyRC.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_enhanced_call_selector));
				}else{
					mFlagIsShowOnlyRC = true;
					mImgBtnShowOnlyRC.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_call_selector));
				}
				new ReLoadContact(getActivity().getApplicationContext()).execute();
			}
		});
		
		isActivedRCButton();
		final View activityRootView = view.findViewById(R.id.linearParent_ContactFragment);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				// hide the button while the soft keyboard takes up the screen
				int heightView = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
				// Example: root height 1920 and visible frame from 0 to 1100 give 820, above 100,
				// so the button is hidden.
				if (heightView > 100)
				{
					mImgBtnShowOnlyRC.setVisibility(View.GONE);
				}
				else
				{
					mImgBtnShowOnlyRC.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		return view;
	}
	
	/**
	 * Called at creation and on each broadcast, since mHashUseEC can change between them.
	 */
	private void isActivedRCButton(){
		if(mHashUseEC.isEmpty()){
			mImgBtnShowOnlyRC.setEnabled(false);
			mHeaderInvite.setVisibility(View.VISIBLE);
		}else{
			mImgBtnShowOnlyRC.setEnabled(true);
			mHeaderInvite.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnInviteContacts) {
			Utils.startTellFriend(getActivity());
		}
		
	}

	
	/**
	 * Sorting must come before createHashIndexAlpla, because the index stores positions in the
	 * sorted list.
	 */
	public  void refrestListContact(ArrayList<ContactInfo> arrayListContact) {
		mArrayContactInfo.clear();
		mArrayContactInfo.addAll(arrayListContact);
		Collections.sort(mArrayContactInfo,new SortContactInfo());
		mAdapter.notifyDataSetChanged();
		mAdapter.createHashIndexAlpla();
	}
	
	class ReLoadContact extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {
		Context mContext;
		public ReLoadContact(Context context) {
			mContext = context;
		}
		@Override
		protected ArrayList<ContactInfo> doInBackground(Void... params) {
			FragmentActivity activity = getActivity();
			if (activity == null)
				return null;
			// All contacts are opened first; in filter mode that cursor is closed and replaced by
			// the EC cursor.
			Cursor cursorContact = ContactUtils.loadAllContact(mContext);
			if(mFlagIsShowOnlyRC){
				tryCloseCursor(cursorContact);
				cursorContact = Dbhelper.getInstance(getActivity()).getCursorContactInfoUseEC();
			}
			ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

			// Column 1 holds the name and column 2 the number; only the first row with a given
			// number is kept.
			if (cursorContact != null && cursorContact.moveToFirst()) {
				do {
					String numberTam = cursorContact.getString(2);
					if (checkContainNumber(result, numberTam) == false) {
						ContactInfo info = new ContactInfo();
						String nametmp = cursorContact.getString(1);
						String phonetmp = cursorContact.getString(2);
						info.setName(nametmp);
						info.setNumber(phonetmp);
						String normalizeName = Utils
								.normalizeName(nametmp.toLowerCase());
						info.setNormalizeName(normalizeName);
						result.add(info);
					}
				} while (cursorContact.moveToNext());
			}
			tryCloseCursor(cursorContact);

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactInfo> result) {
			// A null result means the activity was gone when the background work started, so
			// nothing is touched.
			if (result != null) {
				try {
					mArrayContactInfo.clear();
					mArrayOriginal.clear();
					mArrayContactInfo.addAll(result);
					Collections.sort(mArrayContactInfo,new SortContactInfo());
					mAdapter.notifyDataSetChanged();
					mAdapter.createHashIndexAlpla();
					// mArrayOriginal gets the unsorted result; search output is sorted later by
					// refrestListContact.
					mArrayOriginal.addAll(result);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragment = this;
		new LoadContactTask(getActivity().getApplicationContext()).execute();

	}
	class LoadContactTask extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {
		Context mContext;
		public LoadContactTask(Context context) {
			mContext = context;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the lists exist before any
			// reload or search touches them.
			mArrayContactInfo = new ArrayList<ContactInfo>();
			mArrayContactInfo.clear();
			mArrayOriginal = new ArrayList<ContactInfo>();
			mArrayOriginal.clear();
		}

		@Override
		protected ArrayList<ContactInfo> doInBackground(Void... params) {
			FragmentActivity activity = getActivity();
			if (activity == null)
				return null;
			ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
			Cursor cursorContact = ContactUtils.loadAllContact(mContext);

			if (cursorContact != null && cursorContact.moveToFirst()) {
				do {
					String numberTam = cursorContact.getString(2);
					if (checkContainNumber(result, numberTam) == false) {
						ContactInfo info = new ContactInfo();
						String nametmp = cursorContact.getString(1);
						String phonetmp = cursorContact.getString(2);
						info.setName(nametmp);
						info.setNumber(phonetmp);
						String normalizeName = Utils.normalizeName(nametmp.toLowerCase());
						info.setNormalizeName(normalizeName);
						result.add(info);
					}
				} while (cursorContact.moveToNext());
			}
			tryCloseCursor(cursorContact);
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactInfo> result) {
			// An empty first load still creates the adapter, so a later reload can fill it.
			if (result != null) {
				// The result list itself becomes the shared backing list passed to the adapter
				// below.
				mArrayContactInfo = result;
				mArrayOriginal.addAll(result);
				Collections.sort(mArrayContactInfo,new SortContactInfo());
				mAdapter = new ContactAdapter(mContext, mArrayContactInfo);
				mList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	class ContactAdapter extends ArrayAdapter<ContactInfo> implements SectionIndexer{
		private ContactImageLoader mContactImageLoader;
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<ContactInfo> mArrayContact;
		private String[] sections;
		private HashMap<String, Integer> alphaIndexer; // store the first index
		public ContactAdapter(Context context, ArrayList<ContactInfo> values) {
			super(context, 0, values);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mContactImageLoader = new ContactImageLoader(context);
			mArrayContact = values;
			createHashIndexAlpla();
		}
		
		
		/**
		 * Maps each first letter to the position of its first contact. Example: positions 0
		 * "anna", 1 "bob", 2 "ben" give {A:0, B:1} and sections ["A","B"], so
		 * getPositionForSection(1) returns 1. Empty normalized names are skipped.
		 */
		public void createHashIndexAlpla() {
			alphaIndexer = new HashMap<String, Integer>();
			for (int i = 0; i < mArrayContact.size(); i++) {
				if(mArrayContact.get(i).getNormalizeName().length() > 0){
				String s = String.valueOf(mArrayContact.get(i).getNormalizeName().charAt(0)).toUpperCase();
				// Letters outside A to Z, such as digits, get no section, and the first position
				// seen for a letter wins.
				if (!alphaIndexer.containsKey(s) && 'A' <= s.charAt(0) && s.charAt(0) <= 'Z')
				  {
					alphaIndexer.put(s, i);
				  }
				}
			}
			
			Set<String> sectionLetters = alphaIndexer.keySet();
			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			
			for (int i = 0; i < sectionList.size(); i++) {
				sections[i] = sectionList.get(i);
			}
		
		}

		@Override
		public int getPositionForSection(int section) {
			// position of the first contact starting with the selected letter
			return alphaIndexer.get(sections[section]);
		}
		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}
		@Override
		public Object[] getSections() {
			return sections;
		}
		
		
		/**
		 * Reuses the ViewHolder stored as the recycled view's tag, so findViewById runs only when
		 * a row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			if (convertView == null) {
				View view = mInflater
						.inflate(R.layout.item_contact, null);
				holder = new ViewHolder(view);				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.bind(position);

			return holder.mView;
		}
		
		class ViewHolder {
			TextView mTxtName;
			TextView mTxtNumber;
			View mView;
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

			/**
			 * Any failure while binding is swallowed, leaving the row with whatever it showed
			 * before.
			 */
			public void bind(int position) {
				try {
					ContactInfo info = mArrayContact.get(position);
					final String name = info.getName();
					String number = "";
					if (mFlagIsShowOnlyRC) {
						number = ContactUtils.getNumberInContact(mContext, info.getNumber());
					}else{
						number = info.getNumber();
					}
					// The number is normalized before lookup so it matches the keys of mHashUseEC;
					// a match gets the enhanced-call icon.
					if(mHashUseEC.containsKey(PhoneUtils.normalizePhoneNumber(mContext, number))){
						mImgButton
						.setBackgroundResource(R.drawable.btn_enhanced_call_selector);
					}else {
						mImgButton
						.setBackgroundResource(R.drawable.btn_call_selector);
					}
					mContactImageLoader.loadPhoto(mContext, number, mImgAvatar);
					
					final String s = number;
					// A new listener is set on every bind because recycled rows would otherwise
					// call the previous contact's number.
					mImgButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							handleCallNumber(s,name,mContactImageLoader.getPhoto(s));
						}
					});
					mTxtName.setText(name);
					mTxtNumber.setText(number);
				} catch (Throwable th) {

				}
			}
		}

	}
	class MyOnQueryTextListener implements SearchView.OnQueryTextListener {
		Context mContext;
		public MyOnQueryTextListener(Context context) {
			mContext= context;
		}
		@Override
		public boolean onQueryTextSubmit(String text) {
			callSearch(text);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String text) {
			callSearch(text);
			return true;
		}

		/**
		 * Does nothing until the first load has created mAdapter. Both query and stored names are
		 * lowercased and normalized, so "An" becomes "an" and matches "joanna" as a substring.
		 */
		public void callSearch(String query) {
			if (mAdapter != null){
				if (TextUtils.isEmpty(query)) {
					refrestListContact(mArrayOriginal);
				} else {
					ArrayList<ContactInfo> tempSearch = new ArrayList<ContactInfo>();
					query = Utils.normalizeName(query.toLowerCase());
					for (ContactInfo contact : mArrayOriginal) {
						String checkString = contact.getNormalizeName();
						if (checkString.contains(query)) {
							tempSearch.add(contact);
						}
					}
					refrestListContact(tempSearch);
				}
			}
		}
	}
	/**
	 * Linear scan of the rows kept so far, so loading n contacts costs up to n squared
	 * comparisons.
	 */
	private boolean checkContainNumber(ArrayList<ContactInfo> result,String number) {
		for (ContactInfo info : result) {
			if (info.getNumber().equals(number)) return true;
		}
		return false;
	}
	/**
	 * Accepts null or already closed cursors, so callers can close on every path without checks.
	 */
	private void tryCloseCursor(Cursor cursor) {
		if (cursor != null && cursor.isClosed() == false){
			cursor.close();
		}
	}
	/**
	 * Uses the search field's window token; failures such as a missing activity are caught and
	 * ignored.
	 */
	public void hideSoftKeyBoard() {
		if(!isDetached()){
			try {
				InputMethodManager imm = (InputMethodManager) 
						getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchContact.getWindowToken(), 0);

			} catch (Throwable ex) {
				ex.toString();
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		hideSoftKeyBoard();
	}
	@Override
	public void onDestroyView() {
		// Matches the registration in onCreateView, so the receiver does not outlive the view.
		if (mBroadCastLoadContact != null) {
			getActivity().unregisterReceiver(mBroadCastLoadContact);
		}
		super.onDestroyView();
	}
}
