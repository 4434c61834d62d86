/*
 * Shows the program guide for one channel item: a title, an aspect label from the host, a logo and
 * a list of guide entries. The logo and the entry list are each fetched by their own loader task,
 * which reports back through a weak reference. Picking a row fills the summary, category and
 * description views, and clicks are passed to the host with the shared list and the row's
 * position. The item, the list and the selection are saved in the instance state, and setFileItem
 * and setNow must be called before the view is created.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.ProgramAdapter;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GuideFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private TextView mSummaryView;
    private TextView mCategoryView;
    private TextView mDescView;
    private ListView mListView;

    /**
     * The item whose guide is shown; everything in onCreateView depends on it being set first.
     */
    private FileItem mItem;
    private ArrayList<FileItem> mList = new ArrayList<>();
    private ProgramAdapter mListAdapter;
    private OnItemClickListener mOnItemClickListener;
    /**
     * -1 means no row has been chosen yet, so setList picks one from the entry times; a restored
     * value is kept as is.
     */
    private int mSelection = -1;
    /**
     * A reference time in seconds, matching currentTimeMillis() / 1000 in setList; 0 means use the
     * device clock.
     */
    private int mNow = 0;

    /**
     * Implemented by the host activity, which is picked up in onAttach; with no host, clicks are
     * ignored and no aspect label is shown.
     */
    public interface OnItemClickListener {
        String getVideoAspect();
        void onItemClick(ArrayList<FileItem> list, int position);
        boolean onItemLongClick(ArrayList<FileItem> list, int position);
    }

    public GuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mItem = savedInstanceState.getParcelable("ITEM");
            mList = savedInstanceState.getParcelableArrayList("LIST");
            mSelection = savedInstanceState.getInt("POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        ImageView logoView = (ImageView) view.findViewById(R.id.fragment_guide_logo);
        TextView titleView = (TextView) view.findViewById(R.id.fragment_guide_title);

        mSummaryView = (TextView) view.findViewById(R.id.fragment_guide_summary);
        TextView aspectView = (TextView) view.findViewById(R.id.fragment_guide_aspect);
        mCategoryView = (TextView) view.findViewById(R.id.fragment_guide_category);
        mDescView = (TextView) view.findViewById(R.id.fragment_guide_desc);
        mListView = (ListView) view.findViewById(R.id.fragment_guide_list);

        if (mItem != null) {
            titleView.setText(mItem.getTitle());

            // The aspect text is read from the host once, each time the view is built, and the
            // label is hidden when it is null.
            String aspect = mOnItemClickListener != null ? mOnItemClickListener.getVideoAspect() : null;

            aspectView.setText(aspect);
            aspectView.setVisibility(aspect != null ? View.VISIBLE : View.GONE);

            // A restored list is dropped here, and the list stays hidden until ListLoader sends a
            // fresh one to setList.
            mList.clear();
            mListView.setVisibility(View.INVISIBLE);
            mSummaryView.setText(mItem.getAnnotation() != null ? mItem.getAnnotation() : getString(R.string.type_none));

            // LogoLoader can work from the meta string alone, because it looks up the icon URL
            // from it when there is no direct icon.
            if (mItem.getIcon() != null || mItem.getMeta() != null) {
                Resources res = getResources();
                int width = res.getDimensionPixelSize(R.dimen.guide_logo_width);
                int height = res.getDimensionPixelSize(R.dimen.guide_logo_height);

                new LogoLoader(logoView, mItem.getIcon(), mItem.getMeta(), width, height).execute();
            }

            if (mItem.getMeta() != null) {
                new ListLoader(this, mItem.getMeta()).execute();
            }
        }

        int selection = mSelection;

        mListAdapter = new ProgramAdapter(getActivity(), mList);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSelection = selection;

        // Only true when entries are already held as the view is built; otherwise setList handles
        // focus and selection once the data arrives.
        if (mList.size() > 0) {
            mListView.setFocusable(true);
            mListView.requestFocus();
            mListView.setSelection(mSelection);
            setPosition(mSelection);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        mSummaryView = null;
        mCategoryView = null;
        mDescView = null;
        mListView = null;
        // Emptying the list, together with the null adapter and list view, makes setList drop a
        // result that arrives after the view is gone.
        mList.clear();
        mListAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("ITEM", mItem);
        outState.putParcelableArrayList("LIST", mList);
        outState.putInt("POSITION", mSelection);
    }

    /**
     * On newer platform levels the base Context variant also calls onAttach(Activity), so the
     * listener may be assigned twice to the same object. Older levels call only the Activity
     * variant.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnItemClickListener) {
            mOnItemClickListener = (OnItemClickListener) context;
        }
    }

    @SuppressWarnings("deprecation")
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

    public GuideFragment setFileItem(FileItem item) {
        mItem = item;
        return this;
    }

    /**
     * now is in seconds since the epoch. It only affects which row setList picks when no selection
     * exists yet.
     */
    public GuideFragment setNow(int now) {
        mNow = now;
        return this;
    }

    /**
     * Logs every path, even when the view is gone, then copies the entries into the list the
     * adapter shows.
     */
    private void setList(ArrayList<FileItem> items) {
        for (FileItem item : items) {
            Log.d("Guide", "SetItem " + item.getPath());
        }

        if (mListAdapter == null || mListView == null)
            return;

        mList.clear();
        mList.addAll(items);

        if (mList.size() > 0) {
            // Picks the first entry that is airing at now or starts after it. Example: with
            // now=1000 and entries [0,500), [500,1200), [1200,1800), the loop stops at index 1. If
            // every entry has ended, the loop runs out with the last index chosen.
            if (mSelection < 0) {
                int now = mNow > 0 ? mNow : (int) (System.currentTimeMillis() / 1000);

                mSelection = 0;

                for (int i = 0; i < mList.size(); i++) {
                    FileItem item = mList.get(i);

                    mSelection = i;

                    if ((now >= item.getTimeStart() && now < item.getTimeEnd()) || item.getTimeStart() > now)
                        break;
                }
            }

            // Undoes the INVISIBLE set in onCreateView.
            mListView.setVisibility(View.VISIBLE);
            mListView.setFocusable(true);
            mListView.requestFocus();
            mListView.setSelection(mSelection);

            mListAdapter.notifyDataSetChanged();
        }
    }

    private void setPosition(int position) {
        // The bounds check skips -1, the unselected value, and any position beyond a list that has
        // been cleared.
        if (position >= 0 && position < mList.size()) {
            FileItem item = mList.get(position);

            mSummaryView.setText(item.getTitle());
            mCategoryView.setText(item.getAlbum());

            if (item.getAnnotation() != null)
                mDescView.setText(item.getAnnotation());
            else
                mDescView.setText(R.string.type_none);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemClickListener != null) {
            // Passes the fragment's own list object, not a copy.
            mOnItemClickListener.onItemClick(mList, position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false when there is no host, so the long press is not consumed.
        return mOnItemClickListener != null && mOnItemClickListener.onItemLongClick(mList, position);
    }

    /**
     * Holds the fragment weakly so a pending fetch does not keep it alive. The fetched entries are
     * handed over only if the fragment is still reachable and the result was an ArrayList.
     */
    static class ListLoader extends AsyncTask {
        private WeakReference<GuideFragment> _reference;
        private volatile String _meta;
        private ArrayList<FileItem> _items;

        ListLoader(GuideFragment fragment, String meta) {
            this._reference = new WeakReference<>(fragment);

            this._meta = meta;
        }

        @Override
        public boolean doInBackground() {
            Object result = LibIMC.meta(_meta + "&type=EPG");

            if (result != null && result instanceof ArrayList)
                this._items = (ArrayList<FileItem>) result;

            // Returns true even when nothing usable came back; onPostExecute then sees null _items
            // and does nothing.
            return true;
        }

        @Override
        public void onPostExecute() {
            GuideFragment fragment = _reference.get();

            if (fragment != null && _items != null) {
                fragment.setList(_items);
            }
        }
    }

    /**
     * Holds the image view weakly. The bitmap is always scaled to the width and height given, and
     * that size is also part of the cache key.
     */
    static class LogoLoader extends AsyncTask {
        private WeakReference<ImageView> _reference;
        private volatile String _url;
        private volatile String _meta;
        private Bitmap _bitmap;
        private int _width;
        private int _height;

        LogoLoader(ImageView imageView, String url, String meta, int width, int height) {
            this._reference = new WeakReference<>(imageView);

            this._url = url;
            this._meta = meta;
            this._width = width;
            this._height = height;
        }

        @Override
        public boolean doInBackground() {
            // Without a direct icon URL, looks up the item's annotation through the meta string
            // and uses its icon when one is present.
            if (_url == null && _meta != null) {
                Object result = LibIMC.meta(_meta + "&type=annotation");

                if (result != null && result instanceof FileItem) {
                    FileItem item = (FileItem) result;

                    if (item.getIcon() != null)
                        _url = item.getIcon();
                }
            }

            if (_url != null) {
                // A cache hit at this exact size returns early and skips the load.
                _bitmap = BitmapCache.get(_url, _width, _height);

                if (_bitmap != null)
                    return true;

                // On a miss the image is loaded, scaled to the target size and then cached under
                // the same URL and size, so the next request at that size gets a hit.
                _bitmap = (Bitmap) LibIMC.loadBitmap(_url, false);

                if (_bitmap != null)
                    _bitmap = Util.scaleBitmap(_bitmap, _width, _height);

                if (_bitmap != null) {
                    BitmapCache.put(_url, _bitmap, _width, _height);

                    return true;
                }
            }

            // Reached when there is no URL or the load or scale gave null, leaving _bitmap null.
            return false;
        }

        @Override
        public void onPostExecute() {
            ImageView imageView = _reference.get();

            if (imageView != null)
                imageView.setImageBitmap(_bitmap);
        }
    }
}
