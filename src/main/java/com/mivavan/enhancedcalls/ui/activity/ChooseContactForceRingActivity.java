/*
 * Shows a searchable, alphabetically indexed contact list with a checkbox per row, letting the
 * user mark which phone numbers get the force-ring setting. onCreate reads the existing force-ring
 * numbers from Dbhelper and starts a background task that fetches the contact cursor and installs
 * the adapter. Typing in the search view swaps the adapter's cursor for a name-filtered one.
 * Checkbox clicks edit three shared maps keyed by normalized number: the set that drives the check
 * marks, plus pending additions and removals. Only the OK button writes the pending maps to the
 * database; Cancel finishes without writing them.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.ui.view.IndexableListView;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mirivex.R;

import java.text.Normalizer;
import java.util.HashMap;

public class ChooseContactForceRingActivity extends Activity implements OnClickListener {

	private IndexableListView mList;
	private ContactAdapter mAdapter;
	private Cursor mCursorContact;
	private SearchView mSearchView;
	private Button mBtn_Cancel, mBtn_Ok;
	/**
	 * Normalized numbers drawn as checked; edited in place by checkbox clicks so a row redrawn
	 * while scrolling or after a search keeps the user's choice.
	 */
	private HashMap<String, Boolean> hashContactForceRing;
	/**
	 * Pending removals; a number is put here and taken out of hashContactAdd in the same click, so
	 * the two maps never share a key, e.g. check then uncheck leaves it only here.
	 */
	private HashMap<String, Boolean> hashContactRemove;
	private HashMap<String, Boolean> hashContactAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_force_ring_list_contact);
		mList = (IndexableListView) findViewById(R.id.lv_List_Contact_OptionForceRing);
		mBtn_Cancel = (Button) findViewById(R.id.btn_Cancel_OptionForceRing);
		mBtn_Ok = (Button) findViewById(R.id.btn_Ok_OptionForceRing);
		mSearchView = (SearchView) findViewById(R.id.search_OptionContactForceRing);
		mSearchView.setOnQueryTextListener(new MyOnQueryTextListener(this));
		mBtn_Cancel.setOnClickListener(this);
		mBtn_Ok.setOnClickListener(this);

		mList.setFastScrollEnabled(true);

		hashContactForceRing = Dbhelper.getInstance(this).getHashContactForceRing();
		hashContactRemove = new HashMap<String, Boolean>();
		hashContactAdd = new HashMap<String, Boolean>();
		// mAdapter stays null until this task's onPostExecute runs, which is why callSearch and
		// onDestroy test it for null.
		new LoadContactTask(getApplicationContext()).execute();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter's current cursor, the first one or the last search's.
		if (mAdapter != null)
			mAdapter.changeCursor(null);
		super.onDestroy();
	}

	public static void startActivity(Context context) {
		context.startActivity(new Intent(context, ChooseContactForceRingActivity.class));
	}

	/**
	 * class cursor adapter for listview contact
	 */
	class ContactAdapter extends CursorAdapter implements SectionIndexer, Filterable {
		private LayoutInflater mInflater;
		private String mSelectedNumber = null;
		private AlphabetIndexer mIndexer;

		public ContactAdapter(Context context, Cursor c) {
			super(context, c);
			// Column 1 is the name column that bindView also reads; the sections are a space
			// followed by A to Z.
			mIndexer = new AlphabetIndexer(c, 1, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public String getSelectedNumber() {
			return mSelectedNumber;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rebuilding the indexer from the cursor being bound makes section lookups follow the
			// current cursor after a search has replaced the original one.
			mIndexer = new AlphabetIndexer(cursor, 1, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			final ViewHolder holder = (ViewHolder) view.getTag();
			final String name = cursor.getString(1);
			// The raw value in column 2 is turned into the displayed number by ContactUtils.
			final String number = ContactUtils.getNumberInContact(mContext, cursor.getString(2));
			holder.mTxtName.setText(name);
			holder.mTxtNumber.setText(number);
			// Matching uses the normalized number, so two contacts whose numbers normalize the
			// same show and share one check state.
			if (hashContactForceRing.containsKey(PhoneUtils.normalizePhoneNumber(mContext, number))) {
				holder.mCheck.setChecked(true);
			} else
				holder.mCheck.setChecked(false);
			final String numberAftartStandard = PhoneUtils.normalizePhoneNumber(mContext, number);
			// A new listener is set on every bind because recycled rows show other contacts; it
			// captures this row's normalized number.
			holder.mCheck.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The box has already toggled when onClick runs, so checked means the user
					// just ticked it.
					if (holder.mCheck.isChecked()) {
						hashContactForceRing.put(numberAftartStandard, true);
						hashContactAdd.put(numberAftartStandard, true);
						hashContactRemove.remove(numberAftartStandard);
					} else if (!holder.mCheck.isChecked()) {
						hashContactForceRing.remove(numberAftartStandard);
						hashContactAdd.remove(numberAftartStandard);
						hashContactRemove.put(numberAftartStandard, true);
					}
				}
			});

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.item_list_contact_option_forcering, null);
			ViewHolder holder = new ViewHolder();
			holder.mTxtName = (TextView) v.findViewById(R.id.main_item_list_contact_option_forcering);
			holder.mTxtNumber = (TextView) v.findViewById(R.id.secondary_item_list_contact_option_forcering);
			holder.mCheck = (CheckBox) v.findViewById(R.id.cb_Contact_Selected);
			v.setTag(holder);
			return v;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// If the indexer throws, fast scroll falls back to position 0 instead of crashing the
			// list.
			int output;
			try {
				output = mIndexer.getPositionForSection(sectionIndex);
			} catch (Throwable ex) {
				ex.printStackTrace();
				output = 0;
			}
			return output;

		}

		@Override
		public int getSectionForPosition(int position) {
			int output;
			try {
				output = mIndexer.getSectionForPosition(position);
			} catch (Throwable ex) {
				ex.printStackTrace();
				output = 0;
			}
			return output;
		}

		@Override
		public Object[] getSections() {
			return mIndexer.getSections();
		}

		public class ViewHolder {
			TextView mTxtName, mTxtNumber;
			CheckBox mCheck;
		}
	}

	private class LoadContactTask extends AsyncTask<Void, Void, Void> {

		Context mContext;
		Dbhelper mDbHelper;

		public LoadContactTask(Context context) {
			mContext = context;
			mDbHelper = Dbhelper.getInstance(mContext);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and hands the cursor to onPostExecute through the activity
			// field.
			mCursorContact = mDbHelper.getCursorContactInfoUseEC();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Built on the UI thread because setting the list adapter must happen there.
				mAdapter = new ContactAdapter(mContext, mCursorContact);
				mList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

	}

	class MyOnQueryTextListener implements OnQueryTextListener {
		Context mContext;

		public MyOnQueryTextListener(Context context) {
			mContext = context;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			callSearch(query);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			callSearch(newText);
			return true;
		}

		/**
		 * Called on each keystroke and on submit; changeCursor closes the previous cursor, and an
		 * empty query is still sent to the database.
		 */
		public void callSearch(String query) {
			try {
				if (query != null && mAdapter != null) {
					mAdapter.changeCursor(queryFilter(mContext, query));
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * NFD splits accented letters into a base letter plus combining marks, then every non-ASCII
	 * character is dropped, e.g. "é" becomes "e".
	 */
	public String unaccent(String src) {
		return Normalizer.normalize(src, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}

	public Cursor queryFilter(Context context, CharSequence constraint) {
		return Dbhelper.getInstance(context).getCursorContactByName(constraint);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_Cancel_OptionForceRing:
			finish();
			break;
		case R.id.btn_Ok_OptionForceRing:
			// Additions and removals hold disjoint keys, so writing them in this order cannot undo
			// each other.
			Dbhelper.getInstance(ChooseContactForceRingActivity.this).addContactsForceRing(hashContactAdd);
			Dbhelper.getInstance(ChooseContactForceRingActivity.this).deleteContactsForceRing(hashContactRemove);
			finish();
			break;
		default:
			break;

		}
	}
}
