/*
 * Supplies an oval mask to MaskedImage. createMask paints an opaque black, anti-aliased oval into
 * a new ARGB bitmap. The oval fills the view's current width and height, so a non-square view gets
 * an ellipse rather than a circle.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircularImage extends MaskedImage {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap createMask() {
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is zero, so
        // this needs a view that has already been laid out.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(0xff000000);
        float w = getWidth();
        float h = getHeight();
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        return mask;
    }

}
