/*
 * Shows a single-choice dialog for the scaling preference, with labels from scaling_entries and
 * stored values from scaling_values. The current choice comes from the stored value, which
 * defaults to "stretch". Returning false leaves the click unhandled.
 */
package com.evrimex.sayler.mediacenter;

import android.app.AlertDialog;
import android.preference.Preference;

import java.util.Arrays;

class ScalingPreferenceClickListener
	implements Preference.OnPreferenceClickListener {
	final DemoPreferences preferences;

	ScalingPreferenceClickListener(DemoPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String[] labels = preferences.mResources.getStringArray(R.array.scaling_entries);
		// the last entry is offered only with surface output
		if (!preferences.mShared.getBoolean("surface", false)) {
			labels = Arrays.copyOf(labels, labels.length - 1);
		}
		String[] values = preferences.mResources.getStringArray(R.array.scaling_values);
		String value = preferences.mShared.getString("scaling", "stretch");

		// Index of the stored value in values, or 0 when it matches none.
		int checkedItem = 0;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				checkedItem = i;
				break;
			}
		}
		// If surface output was switched off after the last option was chosen, its index is past
		// the shortened labels, so the last shown entry is checked instead.
		if (checkedItem >= labels.length)
			checkedItem = labels.length - 1;

		new AlertDialog.Builder(preferences)
			.setTitle(R.string.scaling)
			.setSingleChoiceItems(
				labels, checkedItem,
				new ScalingChoiceListener(this, values))
			.setNegativeButton(R.string.cancel,
				new ScalingCancelListener(this))
			.show();
		return false;
	}
}
