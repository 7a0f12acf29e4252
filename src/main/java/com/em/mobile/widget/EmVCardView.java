/*
 * Draws a rounded grey box holding word-wrapped text. In VCARD mode the text is a signature with a
 * localized label in front; in GROUP mode it is the text as given. Dimensions come from custom XML
 * attributes. onDraw wraps the text to the box width, draws the box sized to the line count, then
 * sets its RelativeLayout height to match. Callers set the view type and the text before it draws.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.em.mobile.R;

public class EmVCardView extends View {
	private static float LINE_LENGTH = 396;
	private Paint paint = new Paint();
	private Paint paintText = new Paint();

	private float width = 434;
	private float distanceX = 19;
	private float textsize = 21;
	private float yOffset = 15;
	private float heightLine = 20; 
	private float round = 8;

	Context context;

	public enum VIEWTYPE {
		VCARD, GROUP,
	}

	VIEWTYPE type;
	private String sText;

	public EmVCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		final String NAMESPACE = "http://com.em.mobile.widget";
		// Each size is read as a float from the widget's custom namespace and falls back to the
		// field default when the attribute is absent.
		width = attrs.getAttributeFloatValue(NAMESPACE, "width", 434);
		distanceX = attrs.getAttributeFloatValue(NAMESPACE, "distanceX", 19);
		textsize = attrs.getAttributeFloatValue(NAMESPACE, "textsize", 21);
		yOffset = attrs.getAttributeFloatValue(NAMESPACE, "yOffset", 15);
		heightLine = attrs.getAttributeFloatValue(NAMESPACE, "heightLine", 20);
		round = attrs.getAttributeFloatValue(NAMESPACE, "round", 8);
		
		LINE_LENGTH = width - 2 * distanceX;
	}

	public void setViewType(VIEWTYPE type) {
		this.type = type;
	}

	public void setText(String text) {
		sText = text;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(0xffeeeeee);
		paint.setStyle(Paint.Style.FILL);

		paintText.setTextSize(textsize);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextAlign(Paint.Align.LEFT);
		paintText.setAntiAlias(true);
		
		// Without text nothing is drawn, not even the box.
		if (sText == null){
			return;
		}
		
		String mText = null;
		
		if (type == VIEWTYPE.VCARD) {
			mText = new StringBuffer().append(context.getString(R.string.ownsign).toString()).append(
					" : ").append(sText).toString();
		} else if (type == VIEWTYPE.GROUP) {
			mText = sText;
		} 

		float x = distanceX;
		// The first baseline sits heightLine below the top padding, and each further line is
		// textsize lower.
		float y = yOffset + heightLine;

		float[] widths = new float[1000];
		int count = paintText.getTextWidths(mText, widths);

		TEXTLINE[] lines = new TEXTLINE[100];

		TEXTLINE line = new TEXTLINE();
		line.start = 0;
		lines[0] = line;
		int widthLine = 0;
		int index = 0;

		// break the text into lines no wider than this view's width - 2 * distanceX
		for (int i = 0; i < count; i++) {
			widthLine += (int) widths[i];

			if (widthLine > width - 2 * distanceX){
				lines[index].end = i;

				index++;
				line = new TEXTLINE();
				line.start = i;
				lines[index] = line;
				widthLine = (int) widths[i];
			}
		}

		if (widthLine != 0){
			lines[index].end = count;
		}

		int line_num = index;

		// Box height is one textsize per line plus yOffset above and below; two lines with
		// defaults give 21*2 + 15 + 15 = 72.
		float height = textsize * (index + 1) + yOffset + yOffset;

		RectF rect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rect, round, round, paint);

		for (int i = 0; i <= line_num; i++) {
			canvas.drawText(mText.subSequence(lines[i].start, lines[i].end).toString(), x, y, paintText);
			y += textsize;
		}

		// The parent must be a RelativeLayout. The height is updated on draw when it no longer fits
		// the wrapped text.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		// The comparison matters because setLayoutParams requests a new layout and draw; without
		// it every draw would trigger another one.
		if (lp.height != (int) height) {
			lp.height = (int) height;
			setLayoutParams(lp);
		}
	}

	/**
	 * Character range of one wrapped line, start inclusive and end exclusive as passed to
	 * subSequence.
	 */
	class TEXTLINE {
		int start;
		int end;
	}
}
