/*
 * Shows FileItems as compact rows with a checkbox, a title and an optional image. Inflating,
 * checkbox state and further view setup are handed to ParentAdapter helpers, using the simple row
 * dimensions. The icons flag chooses whether the image view is passed on or hidden.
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

public class SimpleAdapter extends ParentAdapter {
	static class ItemHolder {
		TextView label;
		CheckBox checkbox;
		ImageView image;
	}
	
	private boolean _icons;
	
	public SimpleAdapter(Context context, ArrayList<FileItem> data, String url, boolean icons) {
		super(context, data, url, R.dimen.simple_width, R.dimen.simple_height);
		_icons = icons;
	}
	
	/**
	 * Both hooks answer false to ParentAdapter whatever the icons flag is.
	 */
	@Override
	protected boolean isIconable() {
		return false;
	}
	
	@Override
	protected boolean isTypeIconable() {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = inflate(R.layout.listview_item_simple, parent);
			holder = new ItemHolder();
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.listview_item_simple_checkbox);
			holder.image = (ImageView)convertView.findViewById(R.id.listview_item_simple_image);
			holder.label = (TextView)convertView.findViewById(R.id.listview_item_simple_title);
			convertView.setTag(holder);
		}
		else holder = (ItemHolder)convertView.getTag();
		FileItem item = (FileItem)getItem(position);
		
		setCheckbox(holder.checkbox, item.isChecked());
		holder.label.setText(item.getTitle());
		// With icons off, the image is hidden and null is passed instead of the image view, so
		// addViews gets nothing to draw into.
		if (!_icons) holder.image.setVisibility(View.GONE);
		addViews(position, item, _icons ? holder.image : null, holder.label, null, null);
		
		return convertView;
	}
	
}
