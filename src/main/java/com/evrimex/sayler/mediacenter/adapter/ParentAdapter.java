package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.loader.SummaryLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ParentAdapter extends BaseAdapter
		implements Mediacenter.OnRefreshListener {

	private static final String TAG = ParentAdapter.class.getSimpleName();

	private String mUrl;

	private ArrayList<FileItem> mItems;
	/**
	 * Indexes into mItems of the items that pass the filter, in list order; null in checkable
	 * mode, where every item is shown.
	 */
	private ArrayList<Integer> mFilterItems;
	
	/**
	 * Distinct non-null album names in first-seen order. mGroup indexes this list, and -1 means
	 * all albums.
	 */
	private ArrayList<String> mGroups;
	
	private Resources mResources;
	
	private PackageManager mPackageManager;
	
	private int mImageWidth;
	private int mImageHeight;
	
	private LayoutInflater mInflater;
	
	/**
	 * FILTER_ALL means no type filter; FILTER_MEDIA means types 1 to 11.
	 */
	private int mFilter = FileItem.FILTER_ALL;
	private String mSearchText;
	
	private boolean mCheckable = false;
	private int mGroup = -1;
	
	private AdapterView<?> mAdapterView;

	ParentAdapter(Context context, ArrayList<FileItem> items, String url, int dimenWidth, int dimenHeight) {
		mResources = context.getResources();
		mPackageManager = context.getPackageManager();
		
		// Zero dimension ids leave the image size at 0. Otherwise the size is 3/2 of the resource,
		// so 100 px becomes 150.
		if (dimenWidth != 0 && dimenHeight != 0) {
			mImageWidth = mResources.getDimensionPixelSize(dimenWidth) * 3 / 2;
			mImageHeight = mResources.getDimensionPixelSize(dimenHeight) * 3 / 2;
			Log.i(TAG, "Icon " + mImageWidth + "x" + mImageHeight);
		}
		
		mInflater = LayoutInflater.from(context);
		
		mUrl = url;
		
		setItems(items);
		
		// Keeps this adapter registered until release is called.
		Mediacenter.getInstance().registerRefreshListener(this);
	}
	
	public void release() {
		Mediacenter.getInstance().unregisterRefreshListener(this);
	}
	
	public void setItems(ArrayList<FileItem> items) {
		// A null list becomes an empty one. A given list is kept, not copied, so remove also
		// changes the caller's list.
		mItems = items == null ? new ArrayList<FileItem>() : items;
		
		Log.i(TAG, "size " + mItems.size());
		
		mGroups = new ArrayList<String> ();
		
		for (FileItem item : mItems) {
			String album = item.getAlbum();
			
			if (album != null && !mGroups.contains(album)) {
				mGroups.add(album);
			}
			
			// Items with metadata get rewindExtract, as in notifySummaryChanged, before the rows
			// are bound.
			if (item.getMeta() != null) {
				item.rewindExtract();
			}
		}
		
		// The album list was just rebuilt, so an old index could point at a different album or
		// past the end.
		mGroup = -1;

		applyFilter();
	}
	
	public ArrayList<FileItem> getAllItems() {
		return mItems;
	}

	private void applyFilter() {
		String group = null;

		// Checkable mode turns filtering off. A null index list makes getCount and getItem use
		// mItems directly.
		if (mCheckable) {
			mFilterItems = null;
		} else {
			mFilterItems = new ArrayList<Integer>();

			if (mGroup >= 0) {
				group = mGroups.get(mGroup);
			}

			int index = 0;

			for (FileItem item : mItems) {
				// An item passes only if all of these hold. It reports isChecked. Its type matches
				// the filter, folders always pass, and FILTER_MEDIA accepts types 1 to 11. It
				// belongs to the selected album. Its lowercased title contains the search text.
				if ((mCheckable || item.isChecked())
						&& (mFilter == FileItem.FILTER_ALL || mFilter == item.getType() || FileItem.TYPE_FOLDER == item.getType() || (
							mFilter == FileItem.FILTER_MEDIA && item.getType() > 0 && item.getType() <= 11))
						&& (group == null || group.equals(item.getAlbum()))
						&& (mSearchText == null || String.valueOf(item.getTitle()).toLowerCase().contains(mSearchText))) {
					mFilterItems.add(index);
				}
				index++;
			}
		}
	}

	public void setFilter(int filter) {
		// Refilters only when the filter actually changes.
		if (mFilter != filter) {
			mFilter = filter;
			applyFilter();
		}
	}

	public void setSearchText(String text) {
		// Lowercased once here so matching against lowercased titles ignores case.
		mSearchText = text != null ? text.toLowerCase() : null;
		applyFilter();
	}

	public boolean isGroupable() {
		// Album paging only makes sense with at least two distinct albums.
		return mGroups.size() > 1;
	}

	/**
	 * Steps forward through -1, 0, ..., size-1 and back to -1. With two albums that is -1, 0, 1,
	 * -1. Returns the album name, or null for all albums.
	 */
	public String getNextGroup() {
		if (isGroupable()) {
	    	mGroup++;
	    	if (mGroup == mGroups.size()) {
	    		mGroup = -1;
	    	}
			applyFilter();
		}
		return mGroup < 0 ? null : mGroups.get(mGroup);
	}

	/**
	 * Steps backward; from -1 it wraps to the last album.
	 */
	public String getPreviousGroup() {
		if (isGroupable()) {
	    	mGroup--;
	    	if (mGroup < -1) {
	    		mGroup = mGroups.size() - 1;
	    	}
			applyFilter();
		}
		return mGroup < 0 ? null : mGroups.get(mGroup);
	}

	/**
	 * A name not in the list leaves the current album unchanged, but the filter is still rebuilt.
	 */
	public void setGroup(String group) {
		if (group != null) {
			int index = 0;
			for (String entry : mGroups) {
				if (group.equals(entry)) {
					mGroup = index;
					break;
				}
				++index;
			}
		} else {
			mGroup = -1;
		}
		applyFilter();
	}

	public void setCheckable(boolean visible) {
		mCheckable = visible;
		applyFilter();
	}

	public boolean isCheckable() {
		return mCheckable;
	}

	void setCheckbox(CheckBox widget, boolean state) {
		if (isCheckable()) {
			widget.setVisibility(View.VISIBLE);
			widget.setChecked(state);
		} else {
			widget.setVisibility(View.GONE);
		}
	}

	/**
	 * Required for redrawItem; without it, summary redraw callbacks have no effect.
	 */
	public void setView(AdapterView<?> view) {
		mAdapterView = view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns null here; each subclass supplies its own row layout.
		return null;
	}
	
	protected View inflate(int resId, ViewGroup parent) {
		return mInflater.inflate(resId, parent, false);
	}
	
	protected boolean isIconable() {
		return !"services://".equals(mUrl) && !"device://".equals(mUrl);
	}
	
	protected boolean isTypeIconable() {
		return true;
	}
	
	/**
	 * The child index is the adapter position minus the first visible position. Rows not on screen
	 * give null and are skipped.
	 */
	private void redrawItem(int position) {
		if (mAdapterView != null) {
			View view = mAdapterView.getChildAt(position - mAdapterView.getFirstVisiblePosition());
			if (view != null) {
				getView(position, view, mAdapterView);
			}
		}
	}

	private SummaryLoader.OnEventListener mSummaryListener = new SummaryLoader.OnEventListener() {
		@Override
		public void onRedraw(int position) {
			redrawItem(position);
		}
	};
	
	/**
	 * Rewinds items with metadata, then rebinds all rows. addViews starts a SummaryLoader for any
	 * item not yet extracted.
	 */
	public void notifySummaryChanged() {
		for (FileItem item : mItems) {
			if (item.getMeta() != null) {
				item.rewindExtract();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFilterItems != null ? mFilterItems.size() : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Maps a filtered position to its index in the full list.
		return mItems.get(mFilterItems != null ? mFilterItems.get(position) : position);
	}

	/**
	 * Builds a new list when filtering, but returns the internal list itself when not.
	 */
	public ArrayList<FileItem> getItems() {
		ArrayList<FileItem> items;
		
		if (mFilterItems != null) {
			items = new ArrayList<FileItem>();
			for (int i : mFilterItems) {
				items.add(mItems.get(i));
			}
		} else {
			items = mItems;
		}

		return items;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getAbsolutePosition(int position) {
		return mFilterItems != null ? mFilterItems.get(position) : position;
	}
	
	/**
	 * Returns -1 when the item at that absolute index is hidden by the filter.
	 */
	public int getRelativePosition(int position) {
		return mFilterItems != null ? mFilterItems.indexOf(position) : position;
	}
	
	/**
	 * Removes by absolute index, then rebuilds the index list because every later index shifts
	 * down by one.
	 */
	public void remove(int position) {
		mItems.remove(getAbsolutePosition(position));
		applyFilter();
	}
	
	/**
	 * Picks a drawable by type; videos with an ".iso" extension get their own icon. The cache key
	 * is the resource id as text, so each drawable at a given size is decoded and scaled only
	 * once.
	 */
	private Bitmap getIcon(String url, int type, int width, int height) {
		int resId;
		
		switch (type) {
			case FileItem.TYPE_FOLDER:
				resId = R.drawable.im_folder;
				break;
			case FileItem.TYPE_VIDEO:
				String ext = Util.getExtension(url);
				if (".iso".equalsIgnoreCase(ext)) {
					resId = R.drawable.im_type_iso;
				} else {
					resId = R.drawable.im_type_video;
				}
				break;
			case FileItem.TYPE_AUDIO:
				resId = R.drawable.im_type_audio;
				break;
			case FileItem.TYPE_PHOTO:
				resId = R.drawable.im_type_photo;
				break;
			case FileItem.TYPE_DOCUMENT:
				resId = R.drawable.im_type_document;
				break;
			default:
				resId = R.drawable.im_disable;
				break;
		}
		
		String key = String.valueOf(resId);
		Bitmap bitmap = BitmapCache.get(key, mImageWidth, mImageHeight);
		
		if (bitmap == null) {
			bitmap = Util.scaleBitmap(BitmapFactory.decodeResource(mResources, resId), mImageWidth, mImageHeight);
			if (bitmap != null) {
				BitmapCache.put(key, bitmap, mImageWidth, mImageHeight);
			}
		}

		return bitmap;
	}
	
	/**
	 * Maps each known type to its label string, and any other type to the none label.
	 */
	void setSummary(TextView widget, int type) {
		
		switch (type) {
			case FileItem.TYPE_FOLDER:
				widget.setText(R.string.type_folder);
				break;
			case FileItem.TYPE_PLAYLIST:
				widget.setText(R.string.type_playlist);
				break;
			case FileItem.TYPE_PLUGIN:
				widget.setText(R.string.type_plugin);
				break;
			case FileItem.TYPE_STREAM:
				widget.setText(R.string.type_stream);
				break;
			case FileItem.TYPE_VIDEO:
				widget.setText(R.string.type_video);
				break;
			case FileItem.TYPE_AUDIO:
				widget.setText(R.string.type_audio);
				break;
			case FileItem.TYPE_PHOTO:
				widget.setText(R.string.type_photo);
				break;
			case FileItem.TYPE_DOCUMENT:
				widget.setText(R.string.type_document);
				break;
			case FileItem.TYPE_APPLICATION:
				widget.setText(R.string.type_application);
				break;
			default:
				widget.setText(R.string.type_none);
				break;
		}
	}
	
	/**
	 * Any widget may be null and is then skipped, as grid and poster cells do with summary and
	 * usage.
	 */
	void addViews(int position, FileItem item, ImageView imageWidget, TextView titleWidget, TextView summaryWidget, TextView usageWidget) {

		if (imageWidget != null) {
			String url = item.getIcon();
			
			if (!TextUtils.isEmpty(url)) {
				String key = (String) imageWidget.getTag(R.drawable.im_icon);
	
				// The im_icon tag holds the url already bound to this view, so a recycled view
				// showing the same url is not reloaded.
				if (!url.equals(key)) {
					
					imageWidget.setTag(R.drawable.im_icon, url);
	
					Bitmap bitmap = BitmapCache.get(url, mImageWidth, mImageHeight);
	
					if (bitmap != null) {
						imageWidget.setImageBitmap(bitmap);
					} else {
						// Shows the type placeholder, or nothing if not iconable, until the
						// ImageLoader delivers the real image.
						imageWidget.setImageBitmap(isIconable() ? getIcon(item.getPath(), item.getType(), mImageWidth, mImageHeight) : null);
	
						(new ImageLoader(url, imageWidget))
								.setCache(item.isCached())
								.resize(mImageWidth, mImageHeight)
								.execute();
					}
				}
			} else {
				// Clears the bound url so a later item with an image url loads it again.
				imageWidget.setTag(R.drawable.im_icon, null);
				String path = item.getPath();
				
				if (path != null && path.startsWith("package://")) {
					int index = path.indexOf("/", 10);
					if (index > 0) {
						Intent intent = new Intent(Intent.ACTION_MAIN, null);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						
						intent.setClassName(path.substring(10, index), path.substring(index + 1));
	
						List<ResolveInfo> ri = mPackageManager.queryIntentActivities(intent, 0);
						if (ri != null && ri.size() > 0) {
							imageWidget.setImageDrawable(ri.get(0).loadIcon(mPackageManager));
						} else {
							imageWidget.setImageBitmap(null);
						}
					}
				} else if (isTypeIconable()) {
					imageWidget.setImageBitmap(getIcon(item.getPath(), item.getType(), mImageWidth, mImageHeight));
				} else {
					imageWidget.setImageBitmap(null);
				}
			}
		}

		// Items not yet extracted get a SummaryLoader that knows the row position and redraws it
		// through mSummaryListener. Otherwise the widget tags are cleared.
		if (!item.isExtracted()) {
			SummaryLoader loader = new SummaryLoader(item, position, titleWidget, summaryWidget, usageWidget);
			loader.setOnEventListener(mSummaryListener).execute();
		} else {
			if (titleWidget != null) {
				titleWidget.setTag(null);
			}
			if (summaryWidget != null) {
				summaryWidget.setTag(null);
			}
			if (usageWidget != null) {
				usageWidget.setTag(null);
			}
		}
		
		// In highlight mode, titles reflect the percent returned for the item's time url: 90 or
		// more is green, 10 to 89 is yellow, and anything lower uses the normal text color.
		if (titleWidget != null && Mediacenter.getInstance().isHighlighted()) {

			int color;
			
			int percent = LibIMC.getTimePercent(item.getTimeURL(mUrl));
			
			if (percent >= 90) {
				color = Color.GREEN;
			} else if (percent >= 10) {
				color = Color.YELLOW;
			} else {
				color = mResources.getColor(R.color.text);
			}
			
			titleWidget.setTextColor(color);
		}
	}

	@Override
	public void onRefresh() {
		notifySummaryChanged();
	}

}
