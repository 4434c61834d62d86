/*
 * Shows FileItems as grid cells on top of ParentAdapter, which handles filtering, icons and
 * summary loading. getView inflates or reuses a cell, sets its title and checkbox, then hands the
 * image and title to addViews.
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

public class GridAdapter extends ParentAdapter {

	static class ItemHolder {
		ImageView image;
		TextView label;
		CheckBox checkbox;
	}
	
	public GridAdapter(Context context, ArrayList<FileItem> items, String url) {
		// The grid dimension resources set the icon size; ParentAdapter scales them up by 3/2.
		super(context, items, url, R.dimen.grid_width, R.dimen.grid_height);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;
		
		if (view == null) {
			view = inflate(R.layout.gridview_item, parent);
			holder = new ItemHolder();
			holder.image = (ImageView) view.findViewById(R.id.gridview_item_icon);
			holder.label = (TextView) view.findViewById(R.id.gridview_item_title);
			holder.checkbox = (CheckBox) view.findViewById(R.id.gridview_item_checkbox);
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}
		
		FileItem item = (FileItem) getItem(position);
		
		holder.label.setText(item.getTitle());
		
		// The checkbox is shown only while the adapter is in checkable mode.
		setCheckbox(holder.checkbox, item.isChecked());

		// Null summary and usage widgets are passed because a grid cell has only an image and a
		// title.
		addViews(position, item, holder.image, holder.label, null, null);
		
		return view;
		
	}

}
