/*
 * Shows a playlist in a list with a label for the current group and its item count, left and right
 * buttons that appear only when the adapter reports grouping, and scaling and audio buttons.
 * Playlist, selection, scaling icon, audio visibility and group are kept in fields, so setters
 * called before the view exists take effect in onCreateView, while later calls update the live
 * views directly. List rows and playlist indexes differ once a group filters the list, so the
 * adapter converts between them in both directions. Clicks are forwarded as playlist items to a
 * host that implements the nested listener, captured in onAttach.
 */
package com.evrimex.sayler.mediacenter.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

public class ChannelsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public interface OnItemClickListener {
		public void onItemClick(FileItem item, int pos);

		public boolean onItemLongClick(FileItem item);
	}

	private ArrayList<FileItem> mPlayList;
	private ListAdapter mListAdapter;
	private TextView mLabelView;
	private ImageButton mScallingView, mAudioView, mLeftView, mRightView;
	private ListView mListView;
	/**
	 * mSelection is an index into the full playlist, not a list row; mScallingId and
	 * mAudioVisibility hold the state applied to their buttons whenever the view is built.
	 */
	private int mSelection = 0, mScallingId = R.drawable.ic_action_stretch, mAudioVisibility = View.GONE;
	private OnItemClickListener mOnItemClickListener;
	private String mGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channels, container, false);

		mLabelView = (TextView) view.findViewById(R.id.fragment_channels_label);
		mLeftView = (ImageButton) view.findViewById(R.id.fragment_channels_left);
		mRightView = (ImageButton) view.findViewById(R.id.fragment_channels_right);
		mListView = (ListView) view.findViewById(R.id.fragment_channels_list);
		mScallingView = (ImageButton) view.findViewById(R.id.fragment_channels_scaling);
		mAudioView = (ImageButton) view.findViewById(R.id.fragment_channels_audio);

		mScallingView.setImageResource(mScallingId);
		mAudioView.setVisibility(mAudioVisibility);

		// mSelection is copied here and written back after the adapter is set up, so the value
		// stored by an earlier setSelection call is the one used for the first positioned row.
		int selection = mSelection;

		// mPlayList may still be null here if setPlayList has not been called yet.
		mListAdapter = new ListAdapter(getActivity(), mPlayList, null, true);

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mListAdapter.setView(mListView);
		mListAdapter.setGroup(mGroup);

		mLeftView.setVisibility(mListAdapter.isGroupable() ? View.VISIBLE : View.GONE);
		mRightView.setVisibility(mListAdapter.isGroupable() ? View.VISIBLE : View.GONE);

		mSelection = selection;

		mListView.setFocusable(true);
		mListView.requestFocus();
		// The stored playlist index is mapped to the row it occupies within the current group.
		mListView.setSelection(mListAdapter.getRelativePosition(mSelection));

		applyLabel();

		return view;
	}

	@Override
	public void onDestroyView() {
		// Nulling the views and adapter makes setters called after the view is gone only store
		// their values, because each one checks a view or the adapter first.
		mLabelView = null;
		mLeftView = null;
		mRightView = null;
		mListView = null;

		mScallingView = null;
		mAudioView = null;

		if (mListAdapter != null) {
			mListAdapter.release();
			mListAdapter = null;
		}

		super.onDestroyView();
	}

	/**
	 * Both attach overloads capture the host; whichever one the platform calls, the listener is
	 * set, and if both run the same object is assigned twice.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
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

	public void setPlayList(ArrayList<FileItem> item) {
		mPlayList = item;

		if (mListAdapter != null) {
			mListAdapter.setItems(mPlayList);

			mLeftView.setVisibility(mListAdapter.isGroupable() ? View.VISIBLE : View.GONE);
			mRightView.setVisibility(mListAdapter.isGroupable() ? View.VISIBLE : View.GONE);

			mListAdapter.notifySummaryChanged();
		}
	}

	public void setSelection(int selection) {
		mSelection = selection;

		if (mListView != null) {
			mListView.setFocusable(true);
			mListView.requestFocus();

			// mListAdapter is non-null whenever mListView is, since onCreateView sets both and
			// onDestroyView clears both.
			mListView.setSelection(mListAdapter.getRelativePosition(selection));

			mListAdapter.notifySummaryChanged();
		}
	}

	public void setScallingId(int id) {
		mScallingId = id;

		if (mScallingView != null)
			mScallingView.setImageResource(mScallingId);
	}

	public void setAudioVisibility(int visibility) {
		mAudioVisibility = visibility;

		if (mAudioView != null)
			mAudioView.setVisibility(mAudioVisibility);
	}

	@SuppressLint("SetTextI18n")
	private void applyLabel() {
		// With group "Movies" and an adapter count of 12, the label reads "Movies (12)"; a null
		// group uses the "all" string instead.
		String name = mGroup != null ? mGroup : Mediacenter.getInstance().getString(R.string.all);

		mLabelView.setText(name + " (" + mListAdapter.getCount() + ")");
	}

	/**
	 * After the adapter moves to the next group, the label and count are refreshed and the
	 * selection is remapped; if the adapter returns a negative row, the list falls back to row 0.
	 */
	public void setNextGroup() {
		if (mListAdapter != null) {
			mGroup = mListAdapter.getNextGroup();

			applyLabel();

			int pos = mListAdapter.getRelativePosition(mSelection);

			mListView.setSelection(pos >= 0 ? pos : 0);

			mListAdapter.notifySummaryChanged();
		}
	}

	public void setPreviousGroup() {
		if (mListAdapter != null) {
			mGroup = mListAdapter.getPreviousGroup();

			applyLabel();

			int pos = mListAdapter.getRelativePosition(mSelection);

			mListView.setSelection(pos >= 0 ? pos : 0);

			mListAdapter.notifySummaryChanged();
		}
	}

	public String getGroup() {
		return mGroup;
	}

	/**
	 * This only stores the group, and the adapter receives it at the next onCreateView.
	 */
	public void setGroup(String group) {
		mGroup = group;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOnItemClickListener != null && mListAdapter != null) {
			// position is a row in the filtered list; it is converted to an index into mPlayList
			// before the item is looked up.
			int absPosition = mListAdapter.getAbsolutePosition(position);
			mOnItemClickListener.onItemClick(mPlayList.get(absPosition), absPosition);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOnItemClickListener != null && mListAdapter != null) {
			int absPosition = mListAdapter.getAbsolutePosition(position);
			return mOnItemClickListener.onItemLongClick(mPlayList.get(absPosition));
		}

		return false;
	}
}
