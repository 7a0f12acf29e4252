// Stands in for the PinchImageView library (com.boycy815, not served by any registry; written from the
// app's use in EmDownLoadPicActivity and layout/downloadpic.xml). An ImageView that two fingers zoom
// around the point between them; a single-finger tap still reaches the click listener.
package com.boycy815.pinchimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PinchImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector detector;
	private float scale = MIN_SCALE;
	// true from the second finger until the gesture ends, so lifting after a pinch is no click
	private boolean pinched;

	public PinchImageView(Context context) {
		super(context);
		init(context);
	}

	public PinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				if (getDrawable() == null) {
					return false;
				}
				if (getScaleType() != ScaleType.MATRIX) {
					// zoom starts from the picture as the layout shows it
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
				float factor = next / scale;
				scale = next;
				matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pinched = false;
		}
		if (event.getPointerCount() > 1) {
			pinched = true;
		}
		if (!pinched) {
			return super.onTouchEvent(event);
		}
		// a pinch cancels the pending tap instead of ending in a click
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}
}
