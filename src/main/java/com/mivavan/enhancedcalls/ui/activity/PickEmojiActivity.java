/*
 * Shows the emoji in People.DATA as a grid, returns the one tapped to the calling activity and
 * closes. The result carries the chosen Emojicon with RESULT_OK under the key
 * _EXTRA_EMOJICON_SELECTED, so a caller using startActivityForResult reads it with that same key.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mivavan.enhancedcalls.model.Emojicon;
import com.mivavan.enhancedcalls.model.People;
import com.mivavan.enhancedcalls.ui.view.EmojiAdapter;
import com.mirivex.R;

public class PickEmojiActivity extends Activity {

    private GridView mGridEmoji;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.acitivty_pick_emoji);

        mGridEmoji = (GridView) findViewById(R.id.Emoji_GridView);
        final Emojicon[] mData = People.DATA;
        mGridEmoji.setAdapter(new EmojiAdapter(this, mData));
        mGridEmoji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // The grid's adapter supplies the Emojicon at the tapped position.
                Emojicon itemSelected = (Emojicon) parent.getItemAtPosition(position);
                Intent intent = new Intent().putExtra(
                        "_EXTRA_EMOJICON_SELECTED", itemSelected);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
