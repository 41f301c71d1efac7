/*
 * Adapter that shows each Integer mood as an animated image in an item_mood_simple row. A view
 * holder is stored in each row's tag, so recycled rows skip inflation and view lookup.
 */
package com.mivavan.enhancedcalls.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivavan.enhancedcalls.utils.MoodUtil;
import com.mirivex.R;

import java.util.ArrayList;

public class MoodAdapter extends ArrayAdapter<Integer>{
	/**
	 * Holds the holder of the row bound most recently. It is overwritten on every getView call.
	 */
	ViewHolder viewHolder;
	LayoutInflater mInflater;

	public MoodAdapter(Context c, int resource, ArrayList<Integer> objects) {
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
			// The row is inflated with no parent, so the root layout's parameters from the XML are
			// not applied.
			convertView = mInflater.inflate(R.layout.item_mood_simple, null);

			viewHolder.img = (ImageView) convertView.findViewById(R.id.img_mood_simple);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// MoodUtil maps the item's value to a drawable. The drawable is set as the background, and
		// the animation starts again on every bind, including recycled rows.
		int drawableMood = MoodUtil.getDrawableMood(getItem(position));
		viewHolder.img.setBackgroundResource(drawableMood);
		MoodUtil.setAnimation(viewHolder.img);

		return convertView;
	}
}
