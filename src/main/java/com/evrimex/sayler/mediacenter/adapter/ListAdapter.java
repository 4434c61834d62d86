/*
 * Shows FileItems as list rows on top of ParentAdapter. Each row can show a running number, a
 * summary line, usage text and a progress bar for items that have a start and end time. Image,
 * summary loading and highlighting are left to ParentAdapter.addViews.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

public class ListAdapter extends ParentAdapter {

	static class ItemHolder {
		ImageView image;
		TextView label;
		TextView summary;
		TextView usage;
		TextView number;
		View line;
		CheckBox checkbox;
		ProgressBar progress;
	}

	/**
	 * When true, each row shows its 1-based position in the unfiltered item list.
	 */
	private boolean mIsNumberable = false;
	
	public ListAdapter(Context context, ArrayList<FileItem> items, String url) {
		super(context, items, url, R.dimen.list_width, R.dimen.list_height);
	}

	public ListAdapter(Context context, ArrayList<FileItem> items, String url, boolean numbers) {
		super(context, items, url, R.dimen.list_width, R.dimen.list_height);
		mIsNumberable = numbers;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;
		
		if (view == null) {
			view = inflate(R.layout.listview_item, parent);
			holder = new ItemHolder();
			holder.checkbox = (CheckBox) view.findViewById(R.id.listview_item_checkbox);
			holder.number = (TextView) view.findViewById(R.id.listview_item_number);
			holder.line = view.findViewById(R.id.listview_item_line);
			holder.image = (ImageView) view.findViewById(R.id.listview_item_icon);
			holder.label = (TextView) view.findViewById(R.id.listview_item_title);
			holder.summary = (TextView) view.findViewById(R.id.listview_item_summary);
			holder.usage = (TextView) view.findViewById(R.id.listview_item_usage);
			holder.progress = (ProgressBar) view.findViewById(R.id.listview_item_progress);
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}
		
		FileItem item = (FileItem) getItem(position);

		setCheckbox(holder.checkbox, item.isChecked());
		
		if (mIsNumberable) {
			holder.number.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.VISIBLE);
			// Uses the absolute position so numbers follow the full list: if the filter keeps
			// items 0, 4 and 9, the rows show 1, 5 and 10.
			holder.number.setText(String.valueOf(getAbsolutePosition(position) + 1));
		} else {
			holder.number.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
		}

		holder.label.setText(item.getTitle());

		// An annotation takes the place of the type-based summary text.
		if (item.getAnnotation() != null) {
			holder.summary.setText(item.getAnnotation());
		} else {
			setSummary(holder.summary, item.getType());
		}
		
		// Current time in whole seconds, the unit the item start and end times are compared in.
		int now = (int) (System.currentTimeMillis() / 1000);
		
		// Progress shows only when the end is after the start, which also keeps the divisor
		// nonzero, and the start has been reached. With start 1000, end 1600 and now 1300 this
		// gives 300 * 100 / 600 = 50. The multiplication is done in long so large spans do not
		// overflow int.
		if (item.getTimeEnd() > item.getTimeStart() && now >= item.getTimeStart()) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgress((int) ((now - item.getTimeStart()) * 100L / (item.getTimeEnd() - item.getTimeStart())));
		} else {
			holder.progress.setVisibility(View.GONE);
		}

		holder.usage.setText(item.getUsage());

		// Passes all four widgets so the summary loader can fill title, summary and usage.
		addViews(position, item, holder.image, holder.label, holder.summary, holder.usage);
		
		return view;
	}

}
