/*
 * Fits video dimensions into a view and relays surface and click events to an OnSurfaceListener,
 * which must be set first because both relays dereference it. The five-argument setScale derives
 * either a centred transform matrix, when isScaleable is true, or a shrunk target size, and passes
 * it to the three-argument setScale that subclasses override to drive the real display.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

public class ScaleView {
	protected final static String TAG = ScaleView.class.getSimpleName();

	private OnSurfaceListener mOnSurfaceListener;

	ScaleView() {
	}

	void setOnSurfaceListener(OnSurfaceListener onSurfaceListener) {
		mOnSurfaceListener = onSurfaceListener;
	}

	void surfaceCreated() {
		mOnSurfaceListener.onSurfaceCreated();
	}

	protected void click(View v) {
		mOnSurfaceListener.onClick(v);
	}

	public void setMediaPlayer(MediaPlayer mp) {
	}

	void setScale(final int width, final int height, final int videoWidth, final int videoHeight, boolean crop) {
		float scaleX = 1.f;
		float scaleY = 1.f;

		// fit the video to the full width first
		int tempW = width;
		// Height at full view width; 640x480 into 1920 wide gives 1440.
		int tempH = width * videoHeight / videoWidth;

		if (isScaleable()) {
			if (tempH > height) {
				// For a 1920x1080 view this either crops by scaling Y by 1440/1080, about 1.33, or
				// narrows X to (1920 - 480)/1920 = 0.75 to keep the aspect ratio.
				if (crop)
					scaleY = (float) tempH / (float) height;
				else
					scaleX = (float) (tempW + (height - tempH) * videoWidth / videoHeight) / (float) width;
			} else if (tempH < height)
				scaleY = (float) tempH / (float) height;
			Log.i(TAG, "Scale " + videoWidth + "x" + videoHeight + " to " + width + "x" + height + " scaleX " + scaleX
					+ " scaleY " + scaleY);
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, width / 2, height / 2);
			setScale(width, height, matrix);
		} else {
			if (tempH > height) {
				// Shrinks the width by the same ratio, giving 1440x1080 for that example.
				tempW += videoWidth * (height - tempH) / videoHeight;
				tempH = height;
			}
			Log.i(TAG, "Scale " + videoWidth + "x" + videoHeight + " to " + tempW + "x" + tempH);
			setScale(tempW, tempH, null);
		}
	}

	public void setScale(int width, int height, Matrix matrix) {
	}

	public boolean isScaleable() {
		return false;
	}

	public interface OnSurfaceListener {

		public void onSurfaceCreated();

		public void onClick(View v);
	}
}
