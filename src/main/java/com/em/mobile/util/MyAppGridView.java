/*
 * GridView that measures to the full height of all its rows and draws divider lines between cells
 * after its children are drawn. onMeasure passes an AT_MOST spec with a very large size, so the
 * grid reports its content height instead of a parent-bounded one. dispatchDraw uses child 0's
 * bounds as the cell size when the children fill every row, and each child's own right edge
 * otherwise.
 */
package com.em.mobile.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.em.mobile.R;

public class MyAppGridView extends GridView {

    public MyAppGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public MyAppGridView(Context context)
    {
        super(context);
    }
    
    public MyAppGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec, whose top two bits hold
        // the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // mCount is the column count and mCountt the number of child views.
        int mCount = this.getNumColumns();
        int mCountt = this.getChildCount();
        // 没有子项时不画分割线
        if (mCountt == 0)
        {
            return;
        }
        // In a full grid, such as 6 children in 3 columns, there are 2 vertical lines at the right
        // edges of columns 1 and 2 and 2 horizontal lines at the bottoms of rows 1 and 2. All are
        // placed from child 0's size, so cells are taken to be equal.
        final Paint mDividerPaint = new Paint();
        mDividerPaint.setStyle(Paint.Style.STROKE);
        // 获取画分割线的颜色
        int color = getContext().getResources()
                .getColor(R.color.common_line_color);
        mDividerPaint.setColor(color);
        // 当是满格（子项数能被列数整除）时，画完整的网格线
        if (mCountt % mCount == 0)
        {
            // 获得第一位
            View view = getChildAt(0);
            // 画纵向
            for (int i = 0; i < mCount - 1; i++)
            {
                // （view.getRight() + view.getWidth() * i）线的开始的X轴
                // view.getTop线开始的Y轴
                // （view.getRight() + view.getWidth() * i）线的结束X轴
                // （view.getHeight() * (mCountt / mCount)）Item总长
                // mDividerPaint画笔
                canvas.drawLine(view.getRight() + view.getWidth() * i,
                        view.getTop(),
                        view.getRight() + view.getWidth() * i,
                        view.getHeight() * (mCountt / mCount), mDividerPaint);
            }
            // 画横向
            for (int i = 0; i < mCountt / mCount; i++)
            {
                // Horizontal lines run from x = 0 to column count × child width.
                canvas.drawLine(0,
                        view.getBottom() + view.getHeight() * i,
                        view.getWidth() * mCount,
                        view.getBottom() + view.getHeight() * i, mDividerPaint);
            }
        }
        else
        {
            // With a partial last row, such as 7 children in 3 columns, only vertical lines are
            // drawn. Each goes at the right edge of a child whose 1-based position is not a
            // multiple of the column count: children 1, 2, 4, 5 and 7.
            for (int j = 1; j < mCountt + 1; j++)
            {
                View view = getChildAt(j - 1);
                if (j % mCount != 0)
                {
                    canvas.drawLine(view.getRight(), view.getTop(),
                            view.getRight(), view.getBottom(), mDividerPaint);
                }
            }
        }
        
    }
    
}
