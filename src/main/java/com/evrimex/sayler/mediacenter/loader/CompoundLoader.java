/*
 * Loads a bitmap in the background and sets it as the left compound drawable of a TextView. The
 * constructor tags the view with the URL under key R.drawable.im_icon; onPostExecute applies the
 * drawable only if that tag still matches, so a view reused for another URL is left alone. The
 * view is held weakly, so the task does not keep it alive.
 */
package com.evrimex.sayler.mediacenter.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;

public class CompoundLoader extends AsyncTask
{
	protected static final String TAG = CompoundLoader.class.getSimpleName();

	private volatile String mURL;
	private BitmapDrawable mDrawable;
	private WeakReference<TextView> mButtonReference;
	private int mWidth, mHeight;

	public CompoundLoader(String url, TextView button, int width, int height)
	{
		mURL = url;
		button.setTag(R.drawable.im_icon, url);
		mButtonReference = new WeakReference<>(button);
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Scales to width by height, caches under the URL and size, and wraps the bitmap with app
	 * resources; returns false if loading or scaling gives null.
	 */
	public boolean doInBackground()
	{
		Bitmap bitmap = (Bitmap) LibIMC.loadBitmap(mURL, false);
		if (bitmap != null) {
			bitmap = Util.scaleBitmap(bitmap, mWidth, mHeight);
			if (bitmap != null) {
				BitmapCache.put(mURL, bitmap, mWidth, mHeight);
				mDrawable = new BitmapDrawable(Mediacenter.getAppResources(), bitmap);
				return true;
			}
		}
		return false;
	}

	public void onPostExecute()
	{
		TextView button = mButtonReference.get();
		if (button != null) {
			String tag = (String) button.getTag(R.drawable.im_icon);
			// A mismatched tag means a newer request owns this view, so only a warning is logged.
			if (mURL.equals(tag)) {
				button.setCompoundDrawablesWithIntrinsicBounds(mDrawable, null, null, null);
				// Sets 8 pixels of padding between the drawable and the text.
				button.setCompoundDrawablePadding(8);
			} else {
				Log.w(TAG, "Compound view tag " + tag + " <> " + mURL);
			}
		} else {
			Log.w(TAG, "Compound view destroyed for " + mURL);
		}
	}
}
