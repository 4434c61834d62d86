/*
 * Shows programme-guide entries, one row per FileItem. Each title gets a short weekday,
 * day-of-month and month prefix built from the entry's start time. A progress bar appears only
 * while the current time falls inside the entry's start and end. Times are treated as Unix
 * seconds, and one Calendar instance is reused for every row.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProgramAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<FileItem> mItems;
	private Calendar mCalendar;
	private Locale mLocale;
	
	static class ItemHolder {
		TextView title;
		ProgressBar progress;
	}
	
	public ProgramAdapter(Context context, ArrayList<FileItem> data) {
		mInflater = LayoutInflater.from(context);
		mItems = data;
		// Shared by every getView call, so the adapter must only be used from one thread, which is
		// the UI thread.
		mCalendar = Calendar.getInstance();
		mLocale = Locale.getDefault();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_epg, parent, false);
			holder = new ItemHolder();
			holder.title = (TextView)convertView.findViewById(R.id.listview_item_epg_title);
			holder.progress = (ProgressBar)convertView.findViewById(R.id.listview_item_epg_progress);
			convertView.setTag(holder);
		}
		else holder = (ItemHolder)convertView.getTag();
		FileItem item = mItems.get(position);
		
		String title = item.getTitle();
		if (title != null) {
			// Start times are in seconds and Calendar needs milliseconds, hence the multiply by
			// 1000L. The long literal keeps the product from overflowing int.
			mCalendar.setTimeInMillis(item.getTimeStart() * 1000L);
			// The result has the form "Tue, 5 Mar Title", with weekday and month names in the
			// device's default locale. "d" gives the day without a leading zero.
			title = mCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, mLocale) + ", "
					+ DateFormat.format("d", mCalendar).toString() + " "
					+ mCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, mLocale) + " " + title;
		}
		holder.title.setText(title);
		
		int current = (int)(System.currentTimeMillis() / 1000);
		// The end bound is exclusive, so an entry that has just ended shows no bar.
		if (current >= item.getTimeStart() && current < item.getTimeEnd()) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setMax(100);
			// Integer percentage of elapsed time. For example, with start 1000, end 4600 and now
			// 1900: 900 * 100 / 3600 = 25.
			holder.progress.setProgress((current - item.getTimeStart()) * 100 / (item.getTimeEnd() - item.getTimeStart()));
		}
		else holder.progress.setVisibility(View.INVISIBLE);
		
		return convertView;
	}
	
}
