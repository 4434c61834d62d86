/*
 * Opens a password dialog when the preference is clicked: a masked text field filled with the
 * stored webserver_password property, or a fixed default when that is empty. OK is handled by
 * PasswordSaveListener and Cancel by PasswordCancelListener. Returning true marks the click as
 * handled.
 */
package com.evrimex.sayler.mediacenter;

import android.preference.Preference;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;

class PasswordPreferenceClickListener
	implements Preference.OnPreferenceClickListener {
	final DemoPreferences preferences;

	PasswordPreferenceClickListener(DemoPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		EditText edit = new EditText(preferences);
		edit.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Read with the secure flag, matching the write in PasswordSaveListener.
		String value = LibIMC.getprop("webserver_password", true);
		if (TextUtils.isEmpty(value)) {
			value = "admin";
		}
		edit.setText(value);

		new AlertDialogBuilder(preferences)
			.addDimBehind()
			.setTitle(preference.getTitle())
			.setIcon(R.drawable.ic_action_keyboard)
			.setView(edit)
			.setPositiveButton(R.string.ok,
				new PasswordSaveListener(this, edit))
			.setNegativeButton(R.string.cancel,
				new PasswordCancelListener(this))
			.show();
		return true;
	}
}
