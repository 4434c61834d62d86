package com.evrimex.sayler.mediacenter;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordSaveListener implements DialogInterface.OnClickListener {
	final PasswordPreferenceClickListener listener;
	final EditText keyword;

	PasswordSaveListener(PasswordPreferenceClickListener listener,
		EditText keyword) {
		this.listener = listener;
		this.keyword = keyword;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LibIMC.setprop("webserver_password",
			keyword.getText() != null
				? keyword.getText().toString() : null, true);
	}
}
