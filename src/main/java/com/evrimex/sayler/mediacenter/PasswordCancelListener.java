/*
 * Negative-button handler for the password dialog; it cancels the dialog and leaves the stored
 * property unchanged.
 */
package com.evrimex.sayler.mediacenter;

import android.content.DialogInterface;

class PasswordCancelListener implements DialogInterface.OnClickListener {
	final PasswordPreferenceClickListener listener;

	PasswordCancelListener(PasswordPreferenceClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
