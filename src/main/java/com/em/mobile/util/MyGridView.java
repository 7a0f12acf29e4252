/*
 * GridView that measures to the height of all its rows using an AT_MOST spec of the largest
 * MeasureSpec size, and records which pass it is in. isOnMeasure is set true on every onMeasure
 * and false at the start of onLayout. Code running during either pass can call isOnMeasure() to
 * tell them apart.
 */
package com.em.mobile.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView
{

    //判断是不是在onMeasure中
    private boolean isOnMeasure = true;

    private int height = 0;

    public MyGridView(Context context)
    {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attribute)
    {
        super(context, attribute);

    }

    public MyGridView(Context context, AttributeSet attribute, int i)
    {
        super(context, attribute, i);

    }
    
    public void setHeight(int height)
    {
        this.height = height;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        isOnMeasure = true;

        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        isOnMeasure = false;
        super.onLayout(changed, l, t, r, b);
    }

    public boolean isOnMeasure()
    {
        return isOnMeasure;
    }
}
