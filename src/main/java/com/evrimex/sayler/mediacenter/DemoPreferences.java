/*
 * Shows the demo preference screen and attaches click listeners, each given this activity, to the
 * scaling and web password entries.
 */
package com.evrimex.sayler.mediacenter;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The demo settings screen (R.xml.demo). Scaling and the web password open the dialogs of their
 * click listeners.
 */
public class DemoPreferences extends PreferenceActivity {
	Resources mResources;
	SharedPreferences mShared;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResources = getResources();
		mShared = Mediacenter.getAppPreferences();
		// The screen must be inflated first, because before that findPreference finds nothing and
		// the next two lines would fail on null.
		addPreferencesFromResource(R.xml.demo);
		findPreference(Preferences.SCALING).setOnPreferenceClickListener(new ScalingPreferenceClickListener(this));
		findPreference(Preferences.WEBSERVER_PASSWORD).setOnPreferenceClickListener(new PasswordPreferenceClickListener(this));
	}
}
