/*
 * An EditText subclass with only the XML-inflation constructor, so it is created from layouts.
 */
package com.mivavan.enhancedcalls.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message field of the call editor; emoji are inserted into it as plain text.
 */
public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
