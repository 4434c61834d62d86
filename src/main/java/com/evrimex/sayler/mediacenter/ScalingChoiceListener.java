/*
 * Handles a pick in the scaling list: it closes the dialog and stores values[which] as the scaling
 * preference, so the shown labels must keep the same order as values.
 */
package com.evrimex.sayler.mediacenter;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ScalingChoiceListener implements DialogInterface.OnClickListener {
	final ScalingPreferenceClickListener listener;
	final String[] values;

	ScalingChoiceListener(ScalingPreferenceClickListener listener, String[] values) {
		this.listener = listener;
		this.values = values;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		SharedPreferences.Editor edit = listener.preferences.mShared.edit();
		edit.putString("scaling", values[which]);
		edit.apply();
	}
}
