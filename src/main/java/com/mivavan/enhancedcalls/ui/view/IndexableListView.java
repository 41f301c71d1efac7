/*
 * A ListView subclass with only the inflation constructor; it adds no behaviour to ListView.
 */
package com.mivavan.enhancedcalls.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Contact list whose fast scroller shows the sections of the adapter's SectionIndexer.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
