/*
 * Fills a list of settings rows for one file's preferences, taking each row's label and summary
 * from a Preference and its current value from two places. Checkbox rows read app-wide shared
 * preferences, and "boot" checkboxes also need a LibIMC check. Every other row type reads its
 * value through LibIMC.getprop and falls back to the preference default. The file's URL is kept
 * only for that boot check.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.Preference;

import java.util.ArrayList;

public class PreferenceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Preference> mPreferences;
	private SharedPreferences mShared = Mediacenter.getAppPreferences();
	private String mURL;
	
	static class ItemHolder {
		TextView label;
		TextView summary;
		CheckBox checkbox;
	}
	
	public PreferenceAdapter(Context context, File file) {
		mInflater = LayoutInflater.from(context);
		// A file with no preferences gets an empty list, so getCount returns 0 instead of failing
		// on null.
		mPreferences = file.getPreferences() != null ? file.getPreferences() : new ArrayList<Preference>();
		mURL = file.getURL();
	}
	
	@Override
	public int getCount() {
		return mPreferences.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mPreferences.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_preference, parent, false);
			holder = new ItemHolder();
			holder.label = (TextView)convertView.findViewById(R.id.listview_item_preference_label);
			holder.summary = (TextView)convertView.findViewById(R.id.listview_item_preference_summary);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.listview_item_preference_checkbox);
			convertView.setTag(holder);
		}
		else holder = (ItemHolder)convertView.getTag();
		
		Preference pref = (Preference)getItem(position);
		holder.label.setText(pref.getLabel());
		holder.summary.setText(pref.getSummary());
		
		if (pref.getType() == Preference.TYPE_CHECKBOX) {
			holder.checkbox.setVisibility(View.VISIBLE);
			boolean runable = true;
			// This is a substring test on the text form of getUses, so any value containing "boot"
			// triggers the extra check.
			if (String.valueOf(pref.getUses()).contains("boot"))
				runable = LibIMC.isRunable(mURL, pref.getName());
			// The box is ticked only when both the stored flag and the LibIMC check are true. A
			// name with no saved flag counts as false.
			holder.checkbox.setChecked(mShared.getBoolean(pref.getName(), false) && runable);
		}
		else {
			holder.checkbox.setVisibility(View.GONE);
			String value = LibIMC.getprop(pref.getName(), pref.isEncrypted());
			// An empty or null property value gives way to the default. If both are null, the
			// summary set above stays as it is.
			if (TextUtils.isEmpty(value)) value = pref.getDefault();
			if (value != null) {
				switch (pref.getType()) {
					// password: value is masked
					case Preference.TYPE_PASSWORD:
						holder.summary.setText("********");
						break;
					// list: show the label of the selected entry
					case Preference.TYPE_LIST:
						ArrayList<Preference.Entry> entries = pref.getEntries();
						if (entries != null) {
							String summary = null;
							for (Preference.Entry entry : entries) {
								// The first entry whose value equals the current value wins. If
								// none matches, summary stays null and the row shows no summary
								// text.
								if (entry.value != null && value.equals(entry.value)) {
									summary = entry.label;
									break;
								}
							}
							holder.summary.setText(summary);
						}
						break;
					default:
						holder.summary.setText(value);
						break;
				}
			}
		}
		
		return convertView;
	}

}
