/*
 * Keeps the latest sample array and, on each draw, scales it into line segments spanning the
 * view's width and height.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a captured waveform as a line across the view; null clears it.
 */
public class VisualizerView extends View {
	private byte[] mBytes;
	/**
	 * Reused between draws and grown only when a longer array arrives; it holds four floats, two
	 * endpoints, per segment.
	 */
	private float[] mPoints;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setStrokeWidth(2f);
		mPaint.setColor(Color.rgb(0, 128, 255));
	}

	public void update(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At least two samples are needed to form one segment.
		if (mBytes == null || mBytes.length < 2) {
			return;
		}
		if (mPoints == null || mPoints.length < mBytes.length * 4) {
			mPoints = new float[mBytes.length * 4];
		}
		int width = getWidth(), height = getHeight();
		// Unsigned 8-bit samples, 128 on the centre line.
		for (int i = 0; i < mBytes.length - 1; i++) {
			mPoints[i * 4] = width * i / (float) (mBytes.length - 1);
			// The byte cast recentres each sample: 128 maps to 0 at mid-height, 255 to 127 near
			// the bottom, and 0 to -128 at the top edge.
			mPoints[i * 4 + 1] = height / 2f + ((byte) (mBytes[i] + 128)) * (height / 2f) / 128;
			mPoints[i * 4 + 2] = width * (i + 1) / (float) (mBytes.length - 1);
			mPoints[i * 4 + 3] = height / 2f + ((byte) (mBytes[i + 1] + 128)) * (height / 2f) / 128;
		}
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
	}
}
