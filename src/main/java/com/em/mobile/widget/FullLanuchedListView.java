/*
 * A ListView that measures itself tall enough for all its rows, so its height follows its content
 * instead of scrolling within a bounded height.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class FullLanuchedListView extends ListView {

    public FullLanuchedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullLanuchedListView(Context context) {
        super(context);
    }

    public FullLanuchedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, since its top two bits
     * hold the mode; AT_MOST lets ListView sum its row heights up to that bound.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with an unbounded height so every item is laid out
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
