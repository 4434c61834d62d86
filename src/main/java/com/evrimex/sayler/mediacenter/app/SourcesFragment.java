package com.evrimex.sayler.mediacenter.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SourcesFragment extends BaseFragment {
	/**
	 * Read at construction; both the tap handler and requestList use it for the "source" key.
	 */
	private SharedPreferences mShared = Mediacenter.getAppPreferences();
	private ListAdapter mAdapter;

	/**
	 * The adapter keeps this same list instance, so requestList refills it in place instead of
	 * replacing it.
	 */
	private ArrayList<FileItem> mSources = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sources, container, false);

		view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText view = new EditText(getActivity());
				view.setInputType(InputType.TYPE_CLASS_TEXT);
				new AlertDialogBuilder(getActivity())
						.setTitle(R.string.source)
						.setView(view)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								HashMap<String, String> values = new HashMap<>();
								values.put("url", view.getText() != null ? view.getText().toString() : null);
								// The new source is passed with id 0L and a map holding only the
								// "url" key, then the list is reloaded so it appears.
								LibIMC.set("sources://", 0L, values);
								requestList();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
						.show();
			}
		});

		ListView list = (ListView)view.findViewById(R.id.list);
		mAdapter = new ListAdapter(getActivity(), mSources, null, false);
		mAdapter.setCheckable(true);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				FileItem source = mSources.get(position);
				// Tapping the row that is already checked does nothing; otherwise all rows are
				// unchecked first so exactly one stays checked.
				if (!source.isChecked()) {
					for (FileItem item : mSources) {
						item.setChecked(false);
					}
					source.setChecked(true);
					SharedPreferences.Editor editor = mShared.edit();
					editor.putString("source", source.getPath());
					editor.apply();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press removes the source by its id without asking, and returning true
				// consumes the press so no click follows.
				LibIMC.remove("sources://", mSources.get(position).getId());
				requestList();
				return true;
			}
		});
		// This runs after mAdapter is assigned, since requestList notifies it.
		requestList();

		list.setFocusable(true);
		list.requestFocus();
		list.setSelection(0);

		return view;
	}

	@Override
	public void onDestroyView() {
		// The items and adapter are released with the view; onCreateView builds both again.
		mSources.clear();
		mAdapter = null;
		super.onDestroyView();
	}

	private void requestList() {
		// A fresh File is made on each reload, and prepare runs before getItems so the items are
		// loaded.
		File file = new File("sources://");
		file.prepare();

		ArrayList<FileItem> sources = file.getItems();
		// When no items come back, the previous list stays on screen.
		if (sources != null) {
			mSources.clear();
			mSources.addAll(sources);
			// With no stored source, a fixed default URL is used; a source whose path equals it
			// shows checked, and if none matches, no row is checked.
			String url = mShared.getString("source", "http://www.teleguide.info/download/new3/xmltv.xml.gz");
			for (FileItem source : mSources) {
				source.setChecked(url.equals(source.getPath()));
			}
			mAdapter.notifyDataSetChanged();
		}
	}
}
