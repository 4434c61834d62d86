/*
 * Fetches annotation metadata for a list item and merges it into the FileItem and its row views.
 * The URL is the item's meta string; the background step appends "&type=annotation" and accepts
 * only a FileItem result. On completion each non-empty field overwrites the item, and each text
 * view is updated only if its tag still equals the URL. Icon or time-range changes ask the
 * listener to redraw the row at the given position.
 */
package com.evrimex.sayler.mediacenter.loader;

import android.text.TextUtils;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.AsyncTask;

import java.lang.ref.WeakReference;

public class SummaryLoader extends AsyncTask
{
	private FileItem mResult;
	/**
	 * The item, views and listener are held weakly so a finished or scrolled-away row is not kept
	 * alive.
	 */
	private WeakReference<FileItem> mItemReference;
	private volatile String mURL;
	private int mPosition;
	private WeakReference<TextView> mTitleViewReference;
	private WeakReference<TextView> mSummaryViewReference;
	private WeakReference<TextView> mUsageViewReference;
	private WeakReference<OnEventListener> mListener;

	public SummaryLoader(FileItem item, int position, TextView titleView, TextView summaryView, TextView usageView)
	{
		mItemReference = new WeakReference<>(item);
		mURL = item.getMeta();
		mPosition = position;
		mTitleViewReference = new WeakReference<>(titleView);
		mSummaryViewReference = new WeakReference<>(summaryView);
		mUsageViewReference = new WeakReference<>(usageView);
		// Plain setTag replaces any other tag the view had; views may be null and are then
		// skipped.
		if (titleView != null) titleView.setTag(mURL);
		if (summaryView != null) summaryView.setTag(mURL);
		if (usageView != null) usageView.setTag(mURL);
	}

	public SummaryLoader setOnEventListener(OnEventListener listener)
	{
		// Held weakly, so the caller must keep its own reference or onRedraw will not fire.
		mListener = new WeakReference<>(listener);
		return this;
	}

	@Override
	public boolean doInBackground()
	{
		// For example a meta value of "x?id=5" requests "x?id=5&type=annotation".
		Object ob = LibIMC.meta(mURL + "&type=annotation");
		// Any non-FileItem result, including null, leaves mResult null and the task reports
		// failure.
		if (ob != null && ob instanceof FileItem) {
			mResult = (FileItem) ob;
		}
		return mResult != null;
	}

	@Override
	public void onPostExecute()
	{
		FileItem item = mItemReference.get();
		if (item != null) {
			boolean redraw = false;
			if (!TextUtils.isEmpty(mResult.getTitle())) {
				item.setTitle(mResult.getTitle());
				TextView titleView = mTitleViewReference.get();
				if (titleView != null && mURL.equals(titleView.getTag())) {
					titleView.setText(mResult.getTitle());
				}
			}
			if (!TextUtils.isEmpty(mResult.getPath())) {
				item.setPath(mResult.getPath());
			}
			if (!TextUtils.isEmpty(mResult.getIcon())) {
				// A fetched icon replaces the item's icon only when the item has none or its icon
				// starts with "#".
				if (TextUtils.isEmpty(item.getIcon()) || item.getIcon().startsWith("#")) {
					item.setIcon(mResult.getIcon());
					item.rewindCache();
					redraw = true;
				}
			}
			if (!TextUtils.isEmpty(mResult.getAnnotation())) {
				item.setAnnotation(mResult.getAnnotation());
				TextView summaryView = mSummaryViewReference.get();
				if (summaryView != null && mURL.equals(summaryView.getTag())) {
					summaryView.setText(mResult.getAnnotation());
				}
			}
			if (!TextUtils.isEmpty(mResult.getAlbum())) {
				item.setAlbum(mResult.getAlbum());
			}
			if (!TextUtils.isEmpty(mResult.getUsage())) {
				item.setUsage(mResult.getUsage());
				TextView usageView = mUsageViewReference.get();
				if (usageView != null && mURL.equals(usageView.getTag())) {
					usageView.setText(mResult.getUsage());
				}
			}
			// The range is copied only when end is strictly after start; start 100 and end 100 are
			// skipped.
			if (mResult.getTimeEnd() > mResult.getTimeStart()) {
				item.setTimeStart(mResult.getTimeStart());
				item.setTimeEnd(mResult.getTimeEnd());
				redraw = true;
			}
			// Title, summary and usage changes are written straight to the views, so only icon or
			// time changes need a redraw.
			if (redraw && mListener != null) {
				OnEventListener listener = mListener.get();
				if (listener != null) listener.onRedraw(mPosition);
			}
		}
	}

	public interface OnEventListener
	{
		void onRedraw(int position);
	}
}
