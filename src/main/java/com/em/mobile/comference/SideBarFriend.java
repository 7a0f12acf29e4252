/*
 * Draws a narrow vertical index of 29 slots and turns touches on it into ListView jumps.
 * setListView binds the list and takes its adapter as the SectionIndexer, and setTextView supplies
 * the overlay label, which must be set before touches arrive once a list is bound. onTouchEvent
 * maps the touch height to a slot, shows that slot's label, asks the indexer for a row and selects
 * it. onDraw paints each slot at an equal share of the view's height, with the first two slots
 * drawn as an icon and a special character.
 */
package com.em.mobile.comference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.em.mobile.R;

public class SideBarFriend extends View
{
    /** 右边本地索引ListView触发的触摸事件 */
    private ListView list;
    private TextView mDialogText;

    /**
     * Filled by setListView, or lazily from the list's adapter on the first touch.
     */
    private SectionIndexer sectionIndexter = null;
    /**
     * 29 slots: '!', '*', A to Z and '#'; the same index drives both drawing order and touch
     * mapping.
     */
    private char[] sectionLetters;
    /**
     * Any value other than 2 draws slot 0 as the search bitmap and slot 1 as a special character
     * instead of their letters.
     */
    private int type = 1;
    private int color = 0xFF858C94;
    Bitmap mbitmap;


    public SideBarFriend(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }


    public SideBarFriend(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }


    public SideBarFriend(Context context)
    {
        super(context);
        init();
    }


    private void init()
    {
        sectionLetters = new char[] { '!', '*', 'A', 'B', 'C', 'D', 'E', 'F',
                'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
                'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#' };

        // Decoded once here and reused by every onDraw.
        mbitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.scroll_bar_search_icon);
    }


    /**
     * 设置SectionIndexter所要绑定的List
     * */
    public void setListView(ListView list)
    {
        this.list = list;
        // Throws ClassCastException if the adapter does not implement SectionIndexer, so the
        // adapter must already be set on the list.
        sectionIndexter = (SectionIndexer) ((BaseAdapter) list.getAdapter());
    }


    public void setTextView(TextView mDialogText)
    {
        this.mDialogText = mDialogText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without a bound list every touch is consumed and ignored.
        if (list == null)
        {
            return true;
        }
        super.onTouchEvent(event);
        int i = (int) event.getY();
        // Integer slot size: with a measured height of 580 each slot is 20 px, so y = 45 maps to
        // index 2, 'A'; touches past either end are clamped to the end slots, and a height under
        // 29 px makes the slot size 0 and the division throws ArithmeticException.
        int idx = i / (getMeasuredHeight() / sectionLetters.length);
        if (idx >= sectionLetters.length)
        {
            idx = sectionLetters.length - 1;
        }
        else if (idx < 0)
        {
            idx = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // 设置背景
            setBackgroundResource(R.drawable.scrollbar_bg);
            mDialogText.setVisibility(View.VISIBLE);
            if (idx == 0)
            {
                mDialogText.setText("Search");
                mDialogText.setTextSize(16);
            }
            else if (idx == 1)
            {
                mDialogText.setText("\u023A");
                mDialogText.setTextSize(34);
            }
            else
            {
                mDialogText.setText(String.valueOf(sectionLetters[idx]));
                mDialogText.setTextSize(34);
            }
            if (sectionIndexter == null)
            {
                sectionIndexter = (SectionIndexer) list.getAdapter();
            }

            // The char widens to its character code, so the adapter receives 65 for 'A' and must
            // read section numbers that way; -1 means no matching row and leaves the selection
            // unchanged.
            int position = sectionIndexter.getPositionForSection(sectionLetters[idx]);

            if (position == -1)
            {
                return true;
            }
            list.setSelection(position);

        }
        else
        {
            mDialogText.setVisibility(View.INVISIBLE);
        }

        // On release the background goes transparent; the label was already hidden by the branch
        // above.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // 设置背景为透明
            setBackgroundDrawable(new ColorDrawable(0));

        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(13);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setTextAlign(Paint.Align.CENTER);

        float widthCenter = getMeasuredWidth() / 2;
        if (sectionLetters.length > 0)
        {
            // Each letter's baseline sits at the bottom of its slot, (i + 1) * height, while the
            // bitmap's top edge sits at the slot's middle, 7 px left of centre.
            float height = getMeasuredHeight() / sectionLetters.length; //每个条目的高度

            for (int i = 0; i < sectionLetters.length; i++)
            {

                // 绘制图片
                if (i == 0 && type != 2)
                {
                    canvas.drawBitmap(mbitmap, widthCenter - 7, (i + 1) * height
                            - height / 2, paint);
                }
                else if (i == 1 && type != 2)
                {

                    canvas.drawText("\u023A", widthCenter, (i + 1) * height, paint);
                }
                else
                {

                    canvas.drawText(String.valueOf(sectionLetters[i]),
                            widthCenter, (i + 1) * height, paint);
                }

            }
        }
        // Requests another draw from inside onDraw, so the view keeps redrawing for as long as it
        // is shown.
        invalidate();
        super.onDraw(canvas);
    }
}
