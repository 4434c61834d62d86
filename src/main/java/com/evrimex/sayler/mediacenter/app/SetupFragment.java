/*
 * Shows a settings screen built from mFile: its message above a list of preferences that
 * PreferenceAdapter draws. Tapping a row opens an editor chosen by the preference type. Text,
 * number and password values are read and written through LibIMC.getprop/setprop with the
 * preference's encryption flag. Checkboxes and lists are kept in the app's SharedPreferences
 * instead. A checkbox whose uses mention "boot" also registers with or unregisters from LibIMC as
 * it turns on or off. Every save ends with notifyDataSetChanged so the row redraws its new value.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.PreferenceAdapter;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.Preference;

import java.util.ArrayList;

public class SetupFragment extends BaseFragment {
	@Override
	public int getViewId() {
		return FileItemList.VIEW_SETUP;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		TextView message = (TextView)view.findViewById(R.id.message);
		ListView list = (ListView)view.findViewById(R.id.list);

		// The activity is captured once as a final local so the anonymous listeners and dialog
		// builders below can reach it.
		final Context context = getActivity();

		message.setText(mFile.getMessage());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The adapter comes from the clicked AdapterView at click time, so it is the one
				// set on the list at the end of onCreateView.
				final PreferenceAdapter adapter = (PreferenceAdapter)adapterView.getAdapter();
				final Preference preference = (Preference)adapter.getItem(position);
				final SharedPreferences shared = Mediacenter.getAppPreferences();

				switch (preference.getType()) {
					// text, number and password values are edited in a text field
					case Preference.TYPE_TEXT:
					case Preference.TYPE_NUMBER:
					case Preference.TYPE_PASSWORD: {
						final EditText keyword = new EditText(context);
						// The inner switch only picks the keyboard; the password case ORs the
						// password variation with TYPE_CLASS_TEXT because a variation has no
						// effect without a class.
						switch (preference.getType()) {
							case Preference.TYPE_TEXT:
								keyword.setInputType(InputType.TYPE_CLASS_TEXT);
								break;
							case Preference.TYPE_NUMBER:
								keyword.setInputType(InputType.TYPE_CLASS_NUMBER);
								break;
							case Preference.TYPE_PASSWORD:
								keyword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
								break;
						}
						// An empty or missing stored value falls back to the preference default,
						// so the field shows the default until the user saves something else.
						String kval = LibIMC.getprop(preference.getName(), preference.isEncrypted());
						if (TextUtils.isEmpty(kval)) {
							kval = preference.getDefault();
						}
						keyword.setText(kval);
						new AlertDialogBuilder(context)
								.addDimBehind()
								.setTitle(preference.getLabel())
								.setIcon(R.drawable.ic_action_keyboard)
								.setView(keyword)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// OK always writes the field text, even when unchanged or
										// empty, using the same encryption flag as the read so the
										// value round-trips.
										LibIMC.setprop(preference.getName(), keyword.getText() != null ? keyword.getText().toString() : null, preference.isEncrypted());
										adapter.notifyDataSetChanged();
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Cancel only closes the dialog; nothing is written.
										dialog.cancel();
									}
								})
								.show();
						break;
					}
					// boolean switch
					case Preference.TYPE_CHECKBOX: {
						// A switch that was never stored reads as false.
						final boolean val = shared.getBoolean(preference.getName(), false);
						// String.valueOf turns a null uses value into the text "null", so contains
						// never throws; any uses text containing "boot" counts.
						final boolean run = String.valueOf(preference.getUses()).contains("boot");
						// Only switching a boot-related preference on asks first, and the value is
						// written only on OK, so cancelling leaves it off.
						if (!val && run) {
							new AlertDialogBuilder(context)
									.addDimBehind()
									.setMessage(R.string.run_in_background)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The LibIMC registration with this file's URL and the
											// preference name happens before the switch is stored
											// as true.
											LibIMC.addRunable(mFile.getURL(), preference.getName());
											SharedPreferences.Editor editor = shared.edit();
											editor.putBoolean(preference.getName(), true);
											editor.apply();
											adapter.notifyDataSetChanged();
										}
									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									})
									.show();
						} else {
							// All other cases flip at once; for example val true and run true
							// writes false and then calls removeRunable.
							SharedPreferences.Editor editor = shared.edit();
							editor.putBoolean(preference.getName(), !val);
							editor.apply();
							adapter.notifyDataSetChanged();
							if (val && run) {
								LibIMC.removeRunable(mFile.getURL(), preference.getName());
							}
						}
						break;
					}
					// single choice from a list of entries
					case Preference.TYPE_LIST: {
						final ArrayList<Preference.Entry> entries = preference.getEntries();
						// A list preference without entries ignores the tap.
						if (entries != null) {
							// selected stays 0 when nothing matches, so the first entry is
							// highlighted; with entries a, b, c and a stored "b", selected becomes
							// 1.
							final String value = shared.getString(preference.getName(), preference.getDefault());
							int selected = 0;
							String items[] = new String[entries.size()];
							for (int i = 0; i < entries.size(); i++) {
								Preference.Entry entry = entries.get(i);
								items[i] = entry.label;
								if (value != null && value.equals(entry.value)) {
									selected = i;
								}
							}
							new AlertDialogBuilder(context)
									.addDimBehind()
									.setTitle(preference.getLabel())
									.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Picking an item closes the dialog and saves at once;
											// there is no OK button.
											dialog.cancel();
											SharedPreferences.Editor editor = shared.edit();
											editor.putString(preference.getName(), entries.get(which).value);
											editor.apply();
											adapter.notifyDataSetChanged();
										}
									})
									.show();
						}
						break;
					}
				}
			}
		});

		// The adapter is attached after the click listener, which reads it back from the
		// AdapterView on each click.
		list.setAdapter(new PreferenceAdapter(context, mFile));
		list.setSelection(getSelectedItemPosition());
		list.requestFocus();

		return view;
	}
}
