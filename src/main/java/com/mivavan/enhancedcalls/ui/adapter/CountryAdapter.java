/*
 * Adapter that lists countries in the platform's one-line list row, each shown as its name
 * followed by its international calling prefix. getView reuses ArrayAdapter's inflated row and
 * only replaces its text and colour.
 */
package com.mivavan.enhancedcalls.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivavan.enhancedcalls.model.CountryInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mirivex.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryInfo>{
	Context mContext;
	PhoneNumberUtil mPu;
	
	public CountryAdapter(Context context, List<CountryInfo> objects, String defaultCode) {
		super(context, android.R.layout.simple_list_item_1, objects);
		mContext = context;
		// The shared libphonenumber instance is kept so each row can look up its calling code.
		mPu = PhoneNumberUtil.getInstance();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryInfo item = getItem(position);
		View v = super.getView(position, convertView, parent);
		TextView titleItem = (TextView) v.findViewById(android.R.id.text1);
		// The region code is turned into a calling code, so "FR" with name "France" becomes
		// "France (+33)". An unknown region gives 0, which appears as "(+0)".
		titleItem.setText(String.format("%s (+%s)", item.getCountryName(), mPu.getCountryCodeForRegion(item.getCountryCode())));
		titleItem.setTextColor(mContext.getResources().getColor(R.color.text_color_item_spinner_selected));
		return v;
	}
}
