/*
 * An ImageView subclass with only the inflation constructor; it adds no behaviour to ImageView.
 */
package com.mivavan.enhancedcalls.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen image of the photo viewer.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
