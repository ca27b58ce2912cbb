package com.lorlavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List as tall as all its rows, for a list inside a scrolling screen, where a plain ListView
 * gets the height of one row.
 */
public class ExpandedListView extends ListView {

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode. MAX_VALUE >> 2 (536870911) is a size
        // that fits, and AT_MOST with it lets every row be measured.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
