/*
 * Shows the items of a File in one of several adapter views picked by mView (list, grid, large,
 * poster or detailed), above a row of buttons built from the File's menu items. onCreateView
 * inflates the layout and builds the buttons. It then calls onCreateAdapterView, which creates the
 * view and stores the matching adapter through setAdapter, and finally applies the filter, search
 * term and selection. Item clicks, long clicks and menu button clicks go to the host if it
 * implements OnItemClickListener. mSelection is shared by the selection callbacks and the public
 * accessors. onDestroyView drops the adapter, so most accessors check mAdapter for null.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.GridAdapter;
import com.evrimex.sayler.mediacenter.adapter.LargeAdapter;
import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.adapter.ParentAdapter;
import com.evrimex.sayler.mediacenter.adapter.PosterAdapter;
import com.evrimex.sayler.mediacenter.adapter.SimpleAdapter;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.loader.CompoundLoader;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
	
	protected static final String TAG = BaseFragment.class.getSimpleName();

	/**
	 * The data shown; while null, onCreateView returns the bare layout with no menu, list or
	 * summary.
	 */
	protected File mFile;
	/**
	 * Picks the adapter view in onCreateAdapterView: 0 list, 2 grid, 3 large, 4 poster, 5
	 * detailed, and any other value the ListAdapter list.
	 */
	protected int mView = 0;
	/**
	 * Index of the selected item, or -1 after onNothingSelected; onCreateView resets an
	 * out-of-range value to 0.
	 */
	protected int mSelection = 0;
	
	//-----------------------------------------------------------------------------

	protected ParentAdapter mAdapter;
	
	/**
	 * Null until onCreateView builds it and again after onDestroyView.
	 */
	protected AdapterView<?> mAdapterView;
	
	protected TextView mPositionView;
	protected TextView mSummaryView;
	
	/**
	 * Null means no search is active; a non-null term also shows the filter button labelled with
	 * it.
	 */
	protected String mSearchText;
	protected Button mFilterView;
	
	protected int mFilter = FileItem.FILTER_ALL;
	
	/**
	 * Selection saved when a search starts and restored when setSearchText(null) ends it.
	 */
	protected int mSearchSelected = 0;

	//-----------------------------------------------------------------------------

	public interface OnItemClickListener {
		public void onFileItemClick(FileItem item, int position);
		public void onFileItemLongClick(FileItem item, int position);
		public void onMenuItemClick(MenuItem item);
	}

	/**
	 * Set only when the attached host implements the interface and cleared in onDetach, so every
	 * callback checks it for null first.
	 */
	protected OnItemClickListener mOnItemClickListener;

	//-----------------------------------------------------------------------------------------------------

	public static BaseFragment newFragment(File file, int view) {
		BaseFragment fragment;
		switch (view) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				fragment = new BaseFragment();
				fragment.setFile(file).setViewId(view);
				break;
			case FileItemList.VIEW_SETUP:	// setup
				fragment = new SetupFragment();
				fragment.setFile(file);
				break;
			default:
				fragment = new BaseFragment();
				fragment.setFile(file).setViewId(1);
				break;
		}
		return fragment;
		
	}
	
	/**
	 * Copies the file, selection and filter from another fragment, but not its view id or search
	 * term; a live adapter is refilled with the new file's items.
	 */
	public void setData(BaseFragment fragment) {
		mFile = fragment.mFile;
		mSelection = fragment.mSelection;
		mFilter = fragment.mFilter;
		if (mFile != null && mAdapter != null) {
			mAdapter.setItems(mFile.getItems());
		}
	}
	
	//-----------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys match those written in onSaveInstanceState; the filter and search term are not
		// restored.
		if (savedInstanceState != null) {
			mView = savedInstanceState.getInt("VIEW");
			mSelection = savedInstanceState.getInt("POSITION");
			mFile = savedInstanceState.getParcelable("FILE");
		}
	}
	
	//-----------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment, container, false);
		if (mFile != null) {
			
			TextView message = (TextView) view.findViewById(R.id.message);
			message.setText(mFile.getMessage());
			message.setSelected(true);		// enable auto-scroll
			
			mFilterView = (Button) view.findViewById(R.id.filter);
			mFilterView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The filter button ends the search, which puts back the selection saved when
					// it began.
					setSearchText(null);
				}
			});
			// The button is visible only while a search term is set.
			mFilterView.setVisibility(mSearchText != null ? View.VISIBLE : View.GONE);
			mFilterView.setText(mSearchText);
			
			mPositionView = (TextView) view.findViewById(R.id.position);
			mSummaryView = (TextView) view.findViewById(R.id.summary);

			Context context = getActivity();
			Resources res = getResources();
			
			ArrayList<MenuItem> items = mFile.getMenuItems();
			if (items != null && items.size() > 0) {
				LinearLayout menu = (LinearLayout) view.findViewById(R.id.menu);
				int color = res.getColor(R.color.info);
				float size = res.getDimension(R.dimen.huge_text_size);
				int padding = res.getDimensionPixelSize(R.dimen.normal_padding);
				int width = res.getDimensionPixelSize(R.dimen.shortcut_icon_width);
				int height = res.getDimensionPixelSize(R.dimen.shortcut_icon_height);
				// One placeholder bitmap, decoded once, is shared by every button that has no
				// cached icon.
				Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.im_item);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				for (MenuItem item : items) {
					String path = item.getPath();
					// Menu items without a path get no button.
					if (path != null) {
						Button button = new Button(context);
						button.setBackgroundResource(R.drawable.focus_selector);
						button.setText(item.getTitle());
						button.setTextColor(color);
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						button.setTypeface(Typeface.MONOSPACE);
						button.setSingleLine();
						button.setOnClickListener(mOnClickListener);
						button.setPadding(padding, 0, padding, 0);
						// The tag carries the MenuItem so the shared mOnClickListener can report
						// which button was pressed.
						button.setTag(item);
						
						String icon = item.getIcon();
						if (icon != null) {
							// A cached icon is used at once; otherwise the placeholder is shown
							// and CompoundLoader fetches the icon for this button.
							Bitmap b = BitmapCache.get(icon, width, height);
							if (b != null) {
								button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, b), null, null, null);
								button.setCompoundDrawablePadding(8);
							} else {
								button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, bitmap), null, null, null);
								button.setCompoundDrawablePadding(8);
								new CompoundLoader(icon, button, width, height).execute();
							}
						} else {
							button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, bitmap), null, null, null);
							button.setCompoundDrawablePadding(8);
						}
						menu.addView(button, params);
					}
				}
			}

			// The summary line is shown only for grid, large and poster; onItemSelected writes to
			// it only while it is visible.
			switch (mView) {
				case 2:	// grid
				case 3:	// large
				case 4:	// poster
					mSummaryView.setVisibility(View.VISIBLE);
					break;
				default:
					mSummaryView.setVisibility(View.GONE);
					break;
			}

			ViewGroup parent = (ViewGroup) view.findViewById(R.id.content);
			// This call also stores the new adapter through setAdapter, which is why mAdapter is
			// checked only after it.
			mAdapterView = onCreateAdapterView(inflater, parent);
			if (mAdapterView != null) {
				if (mAdapter != null) {
					mAdapter.setFilter(mFilter);
					mAdapter.setSearchText(mSearchText);
					mAdapter.setView(mAdapterView);
					// Clamps a stale selection: a saved 12 with 5 items, or -1, becomes 0.
					if (mSelection < 0 || mSelection >= mAdapter.getCount()) {
						mSelection = 0;
					}
				}
				// The chosen position is held across setAdapter, so the value applied below is
				// this one even if a selection callback changes mSelection meanwhile.
				int position = mSelection;
				mAdapterView.setOnItemClickListener(this);
				mAdapterView.setOnItemLongClickListener(this);
				mAdapterView.setOnItemSelectedListener(this);
				// A wildcard AdapterView cannot take the adapter through its generic setAdapter,
				// hence the casts; a view of neither type gets no adapter.
				if (mAdapterView instanceof GridView) {
					((GridView) mAdapterView).setAdapter(mAdapter);
				} else if (mAdapterView instanceof ListView) {
					((ListView) mAdapterView).setAdapter(mAdapter);
				}
				mSelection = position;
				mAdapterView.setFocusable(true);
				mAdapterView.setSelection(mSelection);
				mAdapterView.requestFocus();
			}
		}
		return view;
	}
	
	//-----------------------------------------------------------------------------------------------------
	
	public AdapterView<?> onCreateAdapterView(LayoutInflater inflater, ViewGroup parent) {
		AdapterView<?> view;
		ParentAdapter adapter;
		switch (mView) {
			case 0:	// list
				view = (ListView) inflater.inflate(R.layout.listview, parent, false);
				parent.addView(view);
				adapter = new SimpleAdapter(getActivity(), mFile.getItems(), mFile.getURL(), true);
				setAdapter(adapter);
				break;

			case 3:	// large
				view = (GridView) inflater.inflate(R.layout.gridview, parent, false);
				parent.addView(view);
				((GridView) view).setNumColumns(getResources().getInteger(R.integer.large_num));
				adapter = new LargeAdapter(getActivity(), mFile.getItems(), mFile.getURL());
				setAdapter(adapter);
				break;

			case 2:	// grid
				view = (GridView) inflater.inflate(R.layout.gridview, parent, false);
				parent.addView(view);
				((GridView) view).setNumColumns(getResources().getInteger(R.integer.grid_num));
				adapter = new GridAdapter(getActivity(), mFile.getItems(), mFile.getURL());
				setAdapter(adapter);
				break;

			case 4:	// poster
				view = (GridView) inflater.inflate(R.layout.gridview, parent, false);
				parent.addView(view);
				((GridView) view).setNumColumns(getResources().getInteger(R.integer.poster_num));
				adapter = new PosterAdapter(getActivity(), mFile.getItems(), mFile.getURL());
				setAdapter(adapter);
				break;

			// The whole panel, with poster, title, annotation and descriptions, is added to
			// parent, but only its inner list is returned as the adapter view.
			case 5:	// detailed

				View detail = inflater.inflate(R.layout.fragment_detailed, parent, false);
				parent.addView(detail);
				
				PosterView posterView = (PosterView) detail.findViewById(R.id.detailed_fragment_poster);
				ListView listView = (ListView) detail.findViewById(R.id.detailed_fragment_listview);
				TextView titleView = (TextView) detail.findViewById(R.id.detailed_fragment_title);
				LinearLayout descriptionLayout = (LinearLayout) detail.findViewById(R.id.detailed_fragment_linear);
				TextView summaryView = (TextView) detail.findViewById(R.id.detailed_fragment_summary);

				Resources res = getResources();
				
				titleView.setText(mFile.getDetailedTitle());
				
				String poster = mFile.getDetailedPoster();
				if (poster != null) {
					int width = res.getDimensionPixelSize(R.dimen.detailed_poster_width);
					int height = res.getDimensionPixelSize(R.dimen.detailed_poster_height);
					// A cached poster is shown at once; otherwise ImageLoader loads it resized to
					// the poster dimensions.
					Bitmap b = BitmapCache.get(poster, width, height);
					if (b != null) {
						posterView.setImageBitmap(b);
					} else {
						new ImageLoader(poster, posterView)
							.resize(width, height)
							.execute();
					}
				}
				
				summaryView.setText(mFile.getDetailedAnnotation());
				
				ArrayList<String> descriptions = mFile.getDetailedDescriptions();
				if (descriptions != null) {
					float size = res.getDimension(R.dimen.huge_text_size);
					int colorLight = res.getColor(R.color.info);
					int colorDark = res.getColor(R.color.text);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int position = 0;
					for (String string : descriptions) {
						TextView v = new TextView(getActivity());
						v.setText(string.trim());
						v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						// Rows alternate colours by index: row 0 uses info, row 1 uses text, row 2
						// uses info again.
						v.setTextColor((position % 2) == 0 ? colorLight : colorDark);
						v.setMaxLines(3);
						descriptionLayout.addView(v, params);
						position++;
					}
				}
				view = listView;
				adapter = new SimpleAdapter(getActivity(), mFile.getItems(), mFile.getURL(), false);
				setAdapter(adapter);
				break;

			default:
				view = (ListView) inflater.inflate(R.layout.listview, parent, false);
				parent.addView(view);
				adapter = new ListAdapter(getActivity(), mFile.getItems(), mFile.getURL());
				setAdapter(adapter);
		}
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// The adapter is released and every view reference dropped; until the next onCreateView,
		// accessors that check mAdapter return their empty defaults.
		if (mAdapter != null) {
			mAdapter.release();
			mAdapter = null;
		}
		mAdapterView = null;
		mPositionView = null;
		mSummaryView = null;
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match those read in onCreate.
		outState.putInt("VIEW", mView);
		outState.putInt("POSITION", mSelection);
		outState.putParcelable("FILE", mFile);
	}
	
	//-----------------------------------------------------------------------------

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both onAttach overloads apply the same rule: the host becomes the listener only if it
		// implements OnItemClickListener.
		if (context instanceof OnItemClickListener) {
			mOnItemClickListener = (OnItemClickListener) context;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnItemClickListener) {
			mOnItemClickListener = (OnItemClickListener) activity;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mOnItemClickListener = null;
	}
	
	//-----------------------------------------------------------------------------

	protected void setAdapter(ParentAdapter adapter) {
		mAdapter = adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Records the clicked position before passing the adapter's item, cast to FileItem, to the
		// host.
		mSelection = position;
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onFileItemClick((FileItem) mAdapter.getItem(position), position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mSelection = position;
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onFileItemLongClick((FileItem) mAdapter.getItem(position), position);
		}
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mSelection = position;
		if (mPositionView != null) {
			// The range is one-based: selection 4 of 10 items shows "5 / 10".
			mPositionView.setText(getRange());
		}
		if (mSummaryView != null && mSummaryView.getVisibility() == View.VISIBLE) {
			if (mAdapter != null) {
				FileItem item = (FileItem) mAdapter.getItem(position);
				// Poster and detailed views fall back to the title when the annotation is empty,
				// while the other views show the annotation as is.
				switch (getViewId()) {
					case 4:	// poster
					case 5:	// detailed
		            	if (TextUtils.isEmpty(item.getAnnotation())) {
		            		mSummaryView.setText(item.getTitle());
		            	} else {
		            		mSummaryView.setText(item.getAnnotation());
		            	}

		            	break;
					default:
						mSummaryView.setText(item.getAnnotation());
				}
				mSummaryView.setSelected(true);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// -1 marks no selection, which also makes isFocused return false.
		mSelection = -1;
		if (mPositionView != null) {
			mPositionView.setText(null);
		}
		if (mSummaryView != null && mSummaryView.getVisibility() == View.VISIBLE) {
			mSummaryView.setText(null);
		}
	}
	
	//-----------------------------------------------------------------------------
	
	public int getMenuId() {
		// Returns 0 here, and ChangelogFragment returns its navigation id instead.
		return 0;
	}

	public int getViewId() {
		return mView;
	}

	public BaseFragment setViewId(int view) {
		mView = view;
		return this;
	}
	
	public String getViewType() {
		return mFile != null ? mFile.getViewType() : null;
	}
	
	public boolean isFilterable() {
		return mFile != null ? mFile.isFilterable() : false;
	}
	
	public String getTitle() {
		return mFile != null ? mFile.getTitle() : null;
	}

	/**
	 * These setters create an empty File on demand so they can run before setFile, and they return
	 * this for chaining.
	 */
	public BaseFragment setTitle(int title) {
		getExistingOrCreateFile().setTitle(title);
		return this;
	}

	public BaseFragment setTitle(String title) {
		getExistingOrCreateFile().setTitle(title);
		return this;
	}

	public String getURL() {
		return mFile != null ? mFile.getURL() : null;
	}

	public BaseFragment setURL(String url) {
		getExistingOrCreateFile().setURL(url);
		return this;
	}
	
	public int getIconId() {
		return mFile != null ? mFile.getIconId() : 0;
	}
	
	public BaseFragment setIcon(int icon) {
		getExistingOrCreateFile().setIcon(icon);
		return this;
	}

	public String getIcon() {
		return mFile != null ? mFile.getIcon() : null;
	}

	public BaseFragment setIcon(String icon) {
		getExistingOrCreateFile().setIcon(icon);
		return this;
	}

	public int getSelectedItemPosition() {
		return mSelection;
	}

	/**
	 * The position is stored even without a view, so a later onCreateView applies it.
	 */
	public void setSelection(int position) {
		if (mAdapterView != null) {
			mAdapterView.setFocusable(true);
			mAdapterView.requestFocus();
			mAdapterView.setSelection(position);
		}
		mSelection = position;
	}

	/**
	 * Scans the adapter for the first item whose path equals path and calls onItemSelected
	 * directly to update the position and summary text. With no match, a null path or no adapter,
	 * nothing changes.
	 */
	public void setSelection(String path) {
		if (path != null) {
			if (mAdapter != null) {
				for (int i = 0; i < mAdapter.getCount(); i++) {
					FileItem item = (FileItem) mAdapter.getItem(i);
					if (item != null && path.equals(item.getPath())) {
						if (mAdapterView != null) {
							mAdapterView.setFocusable(true);
							mAdapterView.requestFocus();
							mAdapterView.setSelection(i);
						}
						onItemSelected(mAdapterView, null, i, 0);
						break;
					}
				}
			}
		}
	}

	public File getExistingOrCreateFile() {
		if (mFile == null) {
			mFile = new File();
		}
		return mFile;
	}
	
	public File getFile() {
		return mFile;
	}
	
	public ArrayList<MenuItem> getMenuItems() {
		return mFile != null ? mFile.getMenuItems() : null;
	}

	/**
	 * A live adapter is refilled with the new file's items at once.
	 */
	public BaseFragment setFile(File file) {
		mFile = file;
		if (mFile != null && mAdapter != null) {
			mAdapter.setItems(mFile.getItems());
		}
		return this;
	}

	public boolean isFocused() {
		// True when an item is selected and either no view exists yet or the view has focus.
		return mSelection >= 0 && (mAdapterView == null || mAdapterView.isFocused());
	}

	public boolean isEmpty() {
		return mAdapter == null || mAdapter.getCount() == 0;
	}

	public void requestFocus() {
		if (mAdapterView != null) {
			mAdapterView.setFocusable(true);
			mAdapterView.requestFocus();
		}
	}
	
	public void setCheckable(boolean checked) {
		if (mAdapter != null) {
			mAdapter.setCheckable(checked);
		}
	}
	
	public boolean isCheckable() {
		return mAdapter != null && mAdapter.isCheckable();
	}
	
	public FileItem getItem(int position) {
		return mAdapter != null ? (FileItem) mAdapter.getItem(position) : null;
	}
	
	public int getCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}
	
	/**
	 * Works only in checkable mode. It swaps the item at position with the one before it, through
	 * LibIMC.exchange on their ids and in the adapter's full list, and the selection follows. For
	 * example, position 3 swaps items 2 and 3 and selects 2. Position 0 or beyond the list is
	 * ignored.
	 */
	public void moveUp(int position) {
		if (mAdapter != null && mAdapter.isCheckable()) {
			ArrayList<FileItem> items = mAdapter.getAllItems();
			if (position > 0 && position < items.size()) {
				FileItem item1 = items.get(position);
				FileItem item2 = items.get(position - 1);
				LibIMC.exchange(item1.getId(), item2.getId());
				items.set(position - 1, item1);
				items.set(position, item2);
				setSelection(position - 1);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void notifyDataSetChanged() {
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
	
	public void notifySummaryChanged() {
		if (mAdapter != null) mAdapter.notifySummaryChanged();
	}
	
	public String getRange() {
		return mAdapter != null ? String.valueOf(mSelection + 1) + " / " + mAdapter.getCount() : null;
	}
	
	public ArrayList<FileItem> getItems() {
		return mAdapter != null ? mAdapter.getItems() : null;
	}
	
	public void remove(int position) {
		if (mAdapter != null) mAdapter.remove(position);
	}
	
	/**
	 * The filter is stored even without an adapter so onCreateView applies it later.
	 */
	public void setFilter(int filter) {
		if (mAdapter != null) mAdapter.setFilter(filter);
		mFilter = filter;
	}

	/**
	 * A non-null term saves the current selection, unless a search is already on, and jumps to 0.
	 * Null restores the saved selection. Without an adapter, only the term is stored, and
	 * onCreateView applies it to the adapter and the button later.
	 */
	public void setSearchText(String term) {
		if (term != null && mSearchText == null) mSearchSelected = mSelection;	// save position
		mSearchText = term;
		if (mAdapter != null) {
			mAdapter.setSearchText(term);
			mAdapter.notifyDataSetChanged();
			if (term != null) {
				setSelection(0);
			} else {
				setSelection(mSearchSelected);	// restore position
			}
			// mFilterView is assigned in the same onCreateView branch that creates the adapter, so
			// it exists whenever mAdapter does.
			mFilterView.setVisibility(mSearchText != null ? View.VISIBLE : View.GONE);
			mFilterView.setText(mSearchText);
		}
	}
	
	public boolean isSearching() {
		return mSearchText != null;
	}

	//-----------------------------------------------------------------------------------------------------
	//	private stuff
	//-----------------------------------------------------------------------------------------------------
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		// Shared by all menu buttons; the button's tag holds the MenuItem that is reported.
		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onMenuItemClick((MenuItem) v.getTag());
			}
		}
		
	};


}
