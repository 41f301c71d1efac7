/*
 * Shows each Emojicon as a centred text cell, reusing cells the grid recycles.
 */
package com.mivavan.enhancedcalls.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivavan.enhancedcalls.model.Emojicon;

/**
 * Grid cells showing each emoji's text.
 */
public class EmojiAdapter extends ArrayAdapter<Emojicon> {

    public EmojiAdapter(Context context, Emojicon[] data) {
        // The resource id 0 is never inflated, because getView is overridden and builds its own
        // TextView.
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its gravity and size, so only new cells are configured before the
        // text is set.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            // The single-argument setTextSize takes sp units, so the size follows the user's font
            // scale.
            cell.setTextSize(28);
        }
        cell.setText(getItem(position).getEmoji());
        return cell;
    }
}
