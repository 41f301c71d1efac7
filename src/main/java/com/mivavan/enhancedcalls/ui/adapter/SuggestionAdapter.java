/*
 * Adapter for suggested call targets. Each row shows a name or dialled number, the contact's
 * numbers, an avatar, and a flag when any number is a key in the database's EC map. The
 * constructor registers a receiver for "action_init_contact_complete". When that broadcast
 * arrives, every item's numbers are refilled by name from ContactUtils.mapContacts, the list is
 * redrawn and the optional callback runs. The owner must call unregisterEvent with the same
 * context to release the receiver.
 */
package com.mivavan.enhancedcalls.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.SuggestionCallInfo;
import com.mivavan.enhancedcalls.utils.ContactImageLoader;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mirivex.R;

import java.util.HashMap;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<SuggestionCallInfo>{
	Runnable mCallback;
	LayoutInflater mInflafter;
	boolean mIsSuggestionMode = false;
	private ContactImageLoader mContactImgLoader;
	HashMap<String, String> mHashUseEC;
	private Context mContext;
	
	public SuggestionAdapter(Context c, int resource, List<SuggestionCallInfo> objects) {
		super(c, resource, objects);
		mInflafter = LayoutInflater.from(c);
		mContactImgLoader = new ContactImageLoader(c);
		
		// mReceiver is a field initialiser, so it already exists here even though it is declared
		// below the constructor.
		registerEventInitComplete(c);
		mContext = c;
		// The map is read once, so database changes made later do not show until a new adapter is
		// built.
		mHashUseEC = Dbhelper.getInstance(c).getHashUseEC();
	}

	public void setInitCompleteCallback(Runnable callback){
		mCallback = callback;
	}

	private void registerEventInitComplete(Context c) {
		c.registerReceiver(mReceiver, new IntentFilter("action_init_contact_complete"));
	}
	
	public void unregisterEvent(Context c){
		if(mReceiver != null) c.unregisterReceiver(mReceiver);
	}

	/**
	 * Runs on the broadcast and updates items in place rather than replacing the list.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for(int i = 0; i < getCount(); i++){
				SuggestionCallInfo item = getItem(i);
				// Numbers are looked up by display name. A name missing from the map sets the
				// numbers to null, which getView and loadPhoto treat as having no numbers.
				item.setNumbers(ContactUtils.mapContacts.get(item.getName()));
			}
			notifyDataSetChanged();
			
			if(mCallback != null) mCallback.run();
		}
	};

	class ViewHolder{
		TextView main;
		TextView secondary;
		ImageView img;
		ImageView imgFlagUseEC;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflafter.inflate(R.layout.item_suggestion_list, null);

			viewHolder.main = (TextView) convertView.findViewById(R.id.main);
			viewHolder.secondary = (TextView) convertView.findViewById(R.id.secondary);
			viewHolder.img = (ImageView)convertView.findViewById(R.id.img_avartar);
			viewHolder.imgFlagUseEC = (ImageView)convertView.findViewById(R.id.iv_flagUseECSuggestionList);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SuggestionCallInfo item = getItem(position);
		
		boolean isNameNull = item.getName() == null;
		// Rows without a name show the dialled number as the main text and leave the secondary
		// text blank.
		viewHolder.main.setText(isNameNull ? item.getToNumber() : item.getName());
		
		if (!isNameNull) viewHolder.secondary.setText(getNumberText(item));
		else viewHolder.secondary.setText("");

		// The placeholder is reset first because a recycled row may still show the previous
		// contact's photo.
		viewHolder.img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_picture_150));
		loadPhoto(viewHolder.img, item);
		
		boolean flag_UseEC = false;
		// The flag is set when any number, after normalisation, is a key in mHashUseEC. The loop
		// checks all numbers without stopping early.
		if(item.getNumbers() != null){
			for(String temp: item.getNumbers()){
				if(mHashUseEC.containsKey(PhoneUtils.normalizePhoneNumber(mContext, temp))) flag_UseEC = true;
			}
		}
		
		// GONE also removes the flag's space from the row layout.
		if(flag_UseEC) viewHolder.imgFlagUseEC.setVisibility(View.VISIBLE);
		else viewHolder.imgFlagUseEC.setVisibility(View.GONE);

		return convertView;
	}
	
	private void loadPhoto(ImageView img, SuggestionCallInfo item){
		List<String> numbers = item.getNumbers();
		// Items with a null or empty number list keep the placeholder, and only the first number
		// is used for the photo.
		if(numbers == null || numbers.size() == 0) return;
		
		mContactImgLoader.loadPhoto(getContext(), numbers.get(0), img);
	}
	
	private String getNumberText(SuggestionCallInfo item) {
		String text = "";
		List<String> numbers = item.getNumbers();
		// Each number adds one line, so ["123", "456"] gives "Mobile (123)\nMobile (456)\n" with a
		// trailing newline. No numbers gives "".
		if(numbers == null || numbers.size() == 0) return text;
		for(String number : numbers){
			String type = "Mobile";
			text += String.format("%s (%s)\n", type, number);
		}
		return text;
	}
	
	/**
	 * Returns whatever the contact image loader holds for this number.
	 */
	public Bitmap getPhoto(String phoneNumber){
		return mContactImgLoader.getPhoto(phoneNumber);
	}
	
	public void enableSuggestionMode(){
		mIsSuggestionMode = true;
	}
	
	public void disableSuggestionMode(){
		mIsSuggestionMode = false;
	}
}
