package com.em.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
	Paint paint;// 画圆们家的画笔
	Path path;// 族裁剪位置的path

	public PaintFlagsDrawFilter mPaintFlagsDrawFilter;// 设置Paint，抗锯齿,不钝化图片

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public void init() {
		// Flag 3 is Paint.ANTI_ALIAS_FLAG (1) plus FILTER_BITMAP_FLAG (2), added to everything
		// drawn through this filter; no flag is cleared.
		mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 3);// 设置Paint，抗锯齿

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The 3 px inset leaves room for the white ring, which reaches 1.5 px past the clip
		// radius. For a 100x100 view the centre and radius are both 48.5 and the ring radius is
		// 50.
		float h = getMeasuredHeight() - 3;
		float w;
		{// 当imageview设置长和款不一样时，计算最大的圆形
			w = getMeasuredWidth() - 3;
		}
		// The path object is created once and its circle is rebuilt from the current size on every draw.
		if (path == null) {
			path = new Path();
		}
		path.reset();
		path.addCircle(w / 2, h / 2, (float)Math.min(w / 2, h / 2), Path.Direction.CCW);// 画圆，作为截取图形的path
		path.close();

		canvas.drawCircle(w / 2, h / 2, Math.min(w / 2, h / 2) + 1.5f, paint);// 画出白色圆

		int sc = canvas.getSaveCount();
		canvas.save();
		canvas.setDrawFilter(mPaintFlagsDrawFilter);// 设置Paint，抗锯齿
		// The circle is intersected with the current clip;
		// restoreToCount below drops it again.
		canvas.clipPath(path);// 裁切为圆形

		canvas.setDrawFilter(mPaintFlagsDrawFilter);
		canvas.drawColor(Color.WHITE);
		super.onDraw(canvas);// 显示图像
		canvas.restoreToCount(sc);
	}

}
