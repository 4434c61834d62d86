/*
 * Cancel-button handler for the scaling dialog; it closes the dialog without changing the stored
 * scaling preference.
 */
package com.evrimex.sayler.mediacenter;

import android.content.DialogInterface;

class ScalingCancelListener implements DialogInterface.OnClickListener {
	final ScalingPreferenceClickListener listener;

	ScalingCancelListener(ScalingPreferenceClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
