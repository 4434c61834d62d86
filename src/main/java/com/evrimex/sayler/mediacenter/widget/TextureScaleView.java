/*
 * Binds a TextureView found by R.id.surface to the ScaleView base and reports isScaleable, so
 * video is fitted with a transform matrix and centred layout params. A Surface wrapping the view's
 * SurfaceTexture is kept in mSurface. It is created when the texture becomes available, or lazily
 * in setMediaPlayer, and released when the texture is destroyed. Availability and clicks are
 * relayed to the base listener.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

public class TextureScaleView extends ScaleView implements TextureView.SurfaceTextureListener, View.OnClickListener {
	protected final static String TAG = TextureScaleView.class.getSimpleName();
	private TextureView mTextureView;
	private Surface mSurface;

	TextureScaleView(View view) {
		mTextureView = (TextureView) view.findViewById(R.id.surface);
		mTextureView.setSurfaceTextureListener(this);
		mTextureView.setOnClickListener(this);
	}

	@Override
	public void setMediaPlayer(MediaPlayer mp) {
		// Covers a texture that is already available but has no wrapped Surface yet; otherwise
		// mSurface, possibly null, is passed as is.
		if (mSurface == null && mTextureView.isAvailable())
			mSurface = new Surface(mTextureView.getSurfaceTexture());
		mp.setSurface(mSurface);
	}

	@Override
	public void setScale(int width, int height, Matrix matrix) {
		// The matrix scales about the view centre, and the layout params size the view and centre
		// it in its FrameLayout parent.
		mTextureView.setTransform(matrix);
		mTextureView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
	}

	@Override
	public boolean isScaleable() {
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.i(TAG, "onSurfaceTextureAvailable(" + String.valueOf(surface != null) + ")");
		mSurface = new Surface(surface);
		Log.i(TAG, "onSurfaceTextureisValid(" + String.valueOf(mSurface.isValid()) + ")");
		surfaceCreated();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i(TAG, "onSurfaceTextureDestroyed");
		if (mSurface != null)
			mSurface.release();
		mSurface = null;
		// Returning true tells TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.i(TAG, "onSurfaceTextureSizeChanged(" + String.valueOf(surface != null) + ")");
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onClick(View v) {
		click(v);
	}
}
