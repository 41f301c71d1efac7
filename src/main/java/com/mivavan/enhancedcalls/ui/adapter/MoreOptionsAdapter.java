/*
 * Adapter that shows each Integer option as an icon in an item_options_simple row, reusing rows
 * through a view holder kept in the row tag. The holder of the last bound row stays in a field,
 * and the no-argument getView returns that row's image.
 */
package com.mivavan.enhancedcalls.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivavan.enhancedcalls.utils.Utils;
import com.mirivex.R;

import java.util.ArrayList;

public class MoreOptionsAdapter extends ArrayAdapter<Integer>{
	/**
	 * Overwritten by every initViewHolder call, so it always refers to the last row bound.
	 */
	ViewHolder viewHolder;
	LayoutInflater mInflater;

	public MoreOptionsAdapter(Context c, int resource, ArrayList<Integer> objects) {
		super(c, resource, objects);
		mInflater = LayoutInflater.from(c);
	}

	class ViewHolder{
		ImageView img;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return initViewHolder(convertView, position);
	}

	protected View initViewHolder(View convertView, int position) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_options_simple, null);

			viewHolder.img = (ImageView) convertView.findViewById(R.id.img_options_simple);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Utils maps the option value to a drawable resource, which is set as the image's
		// background.
		int drawableOption = Utils.getDrawableOptions(getItem(position));
		viewHolder.img.setBackgroundResource(drawableOption);

		return convertView;
	}
	
	/**
	 * Returns the image of the row bound most recently. At least one row must have been bound
	 * first, because viewHolder is null until then.
	 */
	public View getView() {
		return viewHolder.img;
	}
}
