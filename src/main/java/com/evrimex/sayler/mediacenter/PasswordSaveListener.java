/*
 * OK handler for the password dialog: writes the field's text to webserver_password with the
 * secure flag, or null when the field has no text.
 */
package com.evrimex.sayler.mediacenter;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordSaveListener implements DialogInterface.OnClickListener {
	final PasswordPreferenceClickListener listener;
	final EditText edit;

	PasswordSaveListener(PasswordPreferenceClickListener listener,
		EditText edit) {
		this.listener = listener;
		this.edit = edit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LibIMC.setprop("webserver_password",
			edit.getText() != null
				? edit.getText().toString() : null, true);
	}
}
