package com.em.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that writes its word (android:text in the layout) over its image, for the buttons
 * whose image is a plain placeholder shape. The word is dark with a light halo, so it reads on
 * light and dark shapes alike, and shrinks to fit narrow buttons.
 */
public class WordImageButton extends ImageButton {

	private String word;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence text = a.getText(0);
		a.recycle();
		word = text == null ? "" : text.toString();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFF222222);
		paint.setShadowLayer(3, 0, 0, Color.WHITE);
	}

	/** Another word over the image, for a toggle that switches what it does. */
	public void setWord(String word) {
		this.word = word;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (word.length() == 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float fit = (getWidth() - 4 * density) / word.length();
		paint.setTextSize(Math.min(14 * getResources().getDisplayMetrics().scaledDensity, fit));
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
		canvas.drawText(word, getWidth() / 2f, y, paint);
	}
}
