/*
 * Loads a bitmap in the background into an ImageView, with optional cache-only loading, resizing,
 * and corner rounding when the view is a PosterView. setCache and resize return this for chaining
 * and must be called before the task runs, since doInBackground reads their fields. As with the
 * compound loader, the view is tagged with the URL and updated only if the tag still matches.
 */
package com.evrimex.sayler.mediacenter.loader;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.lang.ref.WeakReference;

public class ImageLoader extends AsyncTask
{
	protected static final String TAG = ImageLoader.class.getSimpleName();

	private Bitmap mBitmap;
	private volatile String mURL;
	private boolean mCacheOnly = false;
	/**
	 * Width and height stay 0 unless resize is called, and zero in either one skips scaling.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mRounded;
	private WeakReference<ImageView> mImageViewReference;

	public ImageLoader(String url, ImageView imageView)
	{
		mURL = url;
		imageView.setTag(R.drawable.im_icon, url);
		mImageViewReference = new WeakReference<>(imageView);
		// Rounding is decided once here, from the class of the view.
		mRounded = imageView instanceof PosterView;
	}

	public ImageLoader setCache(boolean cacheOnly)
	{
		mCacheOnly = cacheOnly;
		return this;
	}

	public ImageLoader resize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		return this;
	}

	protected boolean doInBackground()
	{
		mBitmap = (Bitmap) LibIMC.loadBitmap(mURL, mCacheOnly);
		// For example resize(200, 300) scales the bitmap, while resize(0, 300) leaves it at its
		// loaded size.
		if (mBitmap != null && mWidth > 0 && mHeight > 0) {
			mBitmap = Util.scaleBitmap(mBitmap, mWidth, mHeight);
		}
		if (mBitmap != null && mRounded) {
			// Rounding runs after scaling, so the corners apply to the final size.
			mBitmap = PosterView.getRoundedCornerBitmap(mBitmap);
		}
		boolean status = mBitmap != null;
		// The cache entry is keyed with the requested size, so an unscaled bitmap is stored with 0
		// and 0.
		if (status) BitmapCache.put(mURL, mBitmap, mWidth, mHeight);
		return status;
	}

	protected void onPostExecute()
	{
		ImageView imageView = mImageViewReference.get();
		if (imageView != null) {
			String tag = (String) imageView.getTag(R.drawable.im_icon);
			if (mURL.equals(tag)) {
				imageView.setImageBitmap(mBitmap);
			} else {
				Log.w(TAG, "ImageView tag " + tag + " <> " + mURL);
			}
		} else {
			Log.w(TAG, "ImageView destroyed for " + mURL);
		}
		// Drops the task's reference once the view holds the bitmap.
		mBitmap = null;
	}
}
