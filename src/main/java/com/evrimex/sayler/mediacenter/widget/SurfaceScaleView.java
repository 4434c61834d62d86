/*
 * Binds a SurfaceView found by R.id.surface to the ScaleView base. Its holder is handed to the
 * MediaPlayer as the display, and sizing goes only through the holder's fixed size, so any matrix
 * is ignored. Surface creation and clicks are relayed to the base listener.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evrimex.sayler.mediacenter.R;

public class SurfaceScaleView extends ScaleView implements View.OnClickListener, SurfaceHolder.Callback {
	protected final static String TAG = SurfaceScaleView.class.getSimpleName();
	private SurfaceHolder mSurfaceHolder;

	SurfaceScaleView(View view) {
		SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.surface);
		surfaceView.setOnClickListener(this);
		surfaceView.setClickable(true);

		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// The push-buffer type lets the media player post frames directly; newer Android versions
		// ignore this flag.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void setMediaPlayer(MediaPlayer mp) {
		mp.setDisplay(mSurfaceHolder);
	}

	@Override
	public void setScale(int width, int height, Matrix matrix) {
		mSurfaceHolder.setFixedSize(width, height);
	}

	@Override
	public void onClick(View v) {
		click(v);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
	}
}
