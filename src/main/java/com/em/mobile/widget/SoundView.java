package com.em.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.em.mobile.media.AudioRecordMedia;

/**
 * Volume meter shown while a voice message is recorded: a column of bars, lit from the bottom in
 * proportion to the recorder's loudness. It redraws itself every 100 ms while playStatus is true.
 */
public class SoundView extends View {

	private static final int LEVELS = 7;
	private static final long REFRESH_DELAY = 100;

	public boolean playStatus = false;

	private AudioRecordMedia mRecorder;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecorder(AudioRecordMedia recorder) {
		mRecorder = recorder;
	}

	public void destory() {
		playStatus = false;
		mRecorder = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int level = 0;
		if (playStatus && mRecorder != null) {
			// Amplitude (0..32767) to decibels: about 40 dB (silence) shows no bar, 90 dB all of
			// them.
			int amplitude = mRecorder.getMaxAmplitude();
			if (amplitude > 1) {
				double db = 20 * Math.log10(amplitude);
				level = (int) Math.round((db - 40) * LEVELS / 50);
				level = Math.max(0, Math.min(LEVELS, level));
			}
		}
		float barHeight = getHeight() / (LEVELS * 2.0f - 1);
		for (int i = 0; i < LEVELS; i++) {
			// Bar 0 is the lowest and narrowest.
			float top = getHeight() - (i * 2 + 1) * barHeight;
			float inset = getWidth() * (LEVELS - 1 - i) / (LEVELS * 3.0f);
			mPaint.setColor(i < level ? Color.WHITE : 0x40ffffff);
			canvas.drawRect(inset, top, getWidth() - inset, top + barHeight, mPaint);
		}
		if (playStatus) {
			postInvalidateDelayed(REFRESH_DELAY);
		}
	}
}
