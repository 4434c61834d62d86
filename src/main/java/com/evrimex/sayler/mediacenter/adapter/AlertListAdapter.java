/*
 * Builds the rows of a dialog list from AlertDialogBuilder.Item entries. Each row gets a group
 * background image, an optional icon and a colored title. The listener from
 * getOnItemSelectedListener records the selected row in mPosition and rebinds the affected
 * on-screen rows in place by calling getView on their existing child views, so the selected row
 * drops its group background. The listener casts its parent to ListView, so it has to be attached
 * to a ListView.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.loader.CompoundLoader;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.ArrayList;

public class AlertListAdapter extends BaseAdapter {

	private Resources mResources;

	private LayoutInflater mInflater;

	private ArrayList<AlertDialogBuilder.Item> mItems;

	private int mIconWidth;

	private int mIconHeight;

	private int mColor;

	/**
	 * Adapter position of the selected row, or -1 when no row is selected; getView compares
	 * against it to hide the selected row's background.
	 */
	private int mPosition = -1;

	static class ItemHolder {
		ImageView background;
		TextView title;
	}
	
	public AlertListAdapter(Context context, ArrayList<AlertDialogBuilder.Item> items) {
		mResources = context.getResources();
		mColor = mResources.getColor(R.color.text);
		
		mInflater = LayoutInflater.from(context);

		mItems = items;

		mIconWidth = mResources.getDimensionPixelSize(R.dimen.top_icon_width);
		mIconHeight = mResources.getDimensionPixelSize(R.dimen.top_icon_height);
	}
	
	/**
	 * Rebinds one row only if it is on screen. The child index is the adapter position minus the
	 * first visible position: position 7 with first visible 5 is child 2. Off-screen rows give
	 * null, are skipped, and pick up the new state when they are bound again.
	 */
	private void redrawItem(ListView listView, int position) {
		View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (view != null) {
			getView(position, view, listView);
		}
	}

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener () {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The old position is saved before it is overwritten, so the previously selected row
			// can get its background back.
			int previous = mPosition;
			mPosition = position;
			if (previous >= 0) {
				redrawItem((ListView) parent, previous);
			}
			// Rows with group 0 or below already show a hidden background whether selected or not,
			// so only grouped rows need a redraw on selection.
			if (mItems.get(mPosition).group > 0) {
				redrawItem((ListView) parent, mPosition);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Clearing the selection restores the group background of the row that was selected,
			// if there was one.
			int previous = mPosition;
			mPosition = -1;
			if (previous >= 0) {
				redrawItem((ListView) parent, previous);
			}
		}
	};
	
	public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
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
		View view = convertView;
		ItemHolder holder;

		// A new view is inflated only when none is recycled, and its child views are cached in an
		// ItemHolder tag so recycled rows skip the lookups.
		if (view == null) {
			view = mInflater.inflate(R.layout.dialog_listview_item, parent, false);
			holder = new ItemHolder();
			holder.background = (ImageView) view.findViewById(R.id.dialog_listview_item_background);
			holder.title = (TextView) view.findViewById(R.id.dialog_listview_item_title);
			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}

		AlertDialogBuilder.Item item = (AlertDialogBuilder.Item) getItem(position);
		
		// The selected row always hides its background. Otherwise groups 1 to 4 pick the begin,
		// middle, end and single images, and any other group hides the background.
		if (mPosition == position) {
			holder.background.setVisibility(View.INVISIBLE);
		} else {
			switch (item.group) {
				case 1:
					holder.background.setVisibility(View.VISIBLE);
					holder.background.setImageResource(R.drawable.group_background_begin);
					break;
				case 2:
					holder.background.setVisibility(View.VISIBLE);
					holder.background.setImageResource(R.drawable.group_background_middle);
					break;
				case 3:
					holder.background.setVisibility(View.VISIBLE);
					holder.background.setImageResource(R.drawable.group_background_end);
					break;
				case 4:
					holder.background.setVisibility(View.VISIBLE);
					holder.background.setImageResource(R.drawable.group_background_single);
					break;
				default:
					holder.background.setVisibility(View.INVISIBLE);
					break;
			}
		}
		
		// Clears any value left under the im_icon tag key on a recycled title view before the new
		// icon source is chosen.
		holder.title.setTag(R.drawable.im_icon, null);
		
		// Icon sources are checked in order. A resource id wins. A null or empty string clears the
		// icon. Strings starting with "#self", "file:" or "/" are loaded on this thread and scaled
		// to the top icon size. Anything else goes to a CompoundLoader.
		if (item.iconId != 0) {
			holder.title.setCompoundDrawablesWithIntrinsicBounds(mResources.getDrawable(item.iconId), null, null, null);
		} else if (item.icon == null || TextUtils.isEmpty(item.icon)) {
			holder.title.setCompoundDrawables(null, null, null, null);
		} else if (item.icon.startsWith("#self") || item.icon.startsWith("file:") || item.icon.startsWith("/")) {
			Bitmap bitmap = (Bitmap) LibIMC.loadBitmap(item.icon, true);
			if (bitmap != null) {
				bitmap = Util.scaleBitmap(bitmap, mIconWidth, mIconHeight);
				holder.title.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mResources, bitmap), null, null, null);
				holder.title.setCompoundDrawablePadding(8);
			} else {
				holder.title.setCompoundDrawables(null, null, null, null);
			}
		} else {
			// Clears the old icon first so a recycled row does not show the previous item's icon
			// while the loader runs.
			holder.title.setCompoundDrawables(null, null, null, null);
			(new CompoundLoader(item.icon, holder.title, mIconWidth, mIconHeight)).execute();
		}
		
		holder.title.setText(item.title);
		// An item color of -1 means use the theme text color read in the constructor.
		holder.title.setTextColor(item.color != -1 ? item.color : mColor);
		
		return view;
	}

}
