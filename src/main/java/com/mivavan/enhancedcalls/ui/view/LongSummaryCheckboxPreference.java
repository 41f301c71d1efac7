/*
 * Lifts the summary's line limit each time the preference's row view is bound, after the normal
 * binding has run.
 */
package com.mivavan.enhancedcalls.ui.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A check box preference whose summary wraps onto as many lines as it needs.
 */
public class LongSummaryCheckboxPreference extends CheckBoxPreference {

    public LongSummaryCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Looked up after super.onBindView has filled the row; a row layout without a summary view
        // gives null, which the check skips.
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setMaxLines(Integer.MAX_VALUE);
        }
    }
}
