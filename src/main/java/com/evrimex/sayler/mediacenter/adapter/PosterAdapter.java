/*
 * Shows FileItems as poster cells in a PosterView, on top of ParentAdapter. getView inflates or
 * reuses a cell, sets its title and checkbox, then hands the image and title to addViews.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.util.ArrayList;

public class PosterAdapter extends ParentAdapter {

	static class ItemHolder {
		PosterView image;
		TextView label;
		CheckBox checkbox;
	}
	
	public PosterAdapter(Context context, ArrayList<FileItem> items, String url) {
		// The poster dimension resources set the image size; ParentAdapter scales them up by 3/2.
		super(context, items, url, R.dimen.poster_width, R.dimen.poster_height);
	}

	/**
	 * Posters show no type placeholder while a remote image loads. Items without an image url
	 * still get a type icon through isTypeIconable.
	 */
	@Override
	protected boolean isIconable() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder;
		
		if (view == null) {
			view = inflate(R.layout.gridview_item_poster, parent);
			holder = new ItemHolder();
			
			holder.image = (PosterView) view.findViewById(R.id.gridview_item_poster_icon);
			holder.label = (TextView) view.findViewById(R.id.gridview_item_poster_title);
			holder.checkbox = (CheckBox) view.findViewById(R.id.gridview_item_poster_checkbox);
			
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}
		
		FileItem item = (FileItem) getItem(position);
		
		holder.label.setText(item.getTitle());

		setCheckbox(holder.checkbox, item.isChecked());
		
		// Null summary and usage widgets are passed because a poster cell has only an image and a
		// title.
		addViews(position, item, holder.image, holder.label, null, null);
		
		return view;
	}
}
