/*
 * Binds file items to large grid cells and reuses each recycled cell's child views through a
 * holder kept in the view tag; the cell size resources go to the parent adapter.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

/**
 * Large grid cells with icon and title, for view 3; the icon size comes from the large
 * dimensions, scaled by 3/2 in ParentAdapter.
 */
public class LargeAdapter extends ParentAdapter {

	/**
	 * Child views of one cell, looked up once when the cell is inflated.
	 */
	static class ItemHolder {
		ImageView image;
		TextView label;
		CheckBox checkbox;
	}

	public LargeAdapter(Context context, ArrayList<FileItem> items, String url) {
		super(context, items, url, R.dimen.large_width, R.dimen.large_height);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;

		// A new cell is inflated only when the grid offers none to reuse.
		if (view == null) {
			view = inflate(R.layout.gridview_item_large, parent);
			holder = new ItemHolder();
			holder.image = (ImageView) view.findViewById(R.id.gridview_item_large_icon);
			holder.label = (TextView) view.findViewById(R.id.gridview_item_large_title);
			holder.checkbox = (CheckBox) view.findViewById(R.id.gridview_item_large_checkbox);
			view.setTag(holder);
		} else {
			// A recycled cell keeps its old content, so the title and checkbox below are set again
			// for every position.
			holder = (ItemHolder) view.getTag();
		}

		FileItem item = (FileItem) getItem(position);
		holder.label.setText(item.getTitle());
		setCheckbox(holder.checkbox, item.isChecked());
		addViews(position, item, holder.image, holder.label, null, null);

		return view;
	}
}
