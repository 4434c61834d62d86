/*
 * Drives the settings screens under Robolectric: the drawer's settings fragment inside
 * MainActivity, the Preferences activity and the DemoPreferences activity. Tests change shared
 * preferences directly or through dialogs, then settle the host so listeners run. They then read
 * summaries, enabled states, stored values and the web password returned by LibIMC.getprop.
 * Preference clicks go straight to the click listener. The dialog helpers always act on the latest
 * dialog Robolectric recorded, so a test must open a dialog before touching it.
 */
package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evrimex.sayler.standin.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen of the drawer, the Preferences and DemoPreferences activities.
 */
public class SettingsTest extends AppCase {
	/**
	 * Calls the click listener directly instead of clicking a view, so a preference without a
	 * click listener makes this throw a NullPointerException.
	 */
	private static void click(Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Settling after the click lets the dialog's handler and any preference listeners finish
	 * before the caller asserts.
	 */
	private void clickButton(int which) {
		dialog().getButton(which).performClick();
		mHost.settle();
	}

	/**
	 * Joins the list items with single spaces, so the items Stretch and Fit read "Stretch Fit".
	 * trim drops the trailing space, and an empty list gives an empty string.
	 */
	private static String items(AlertDialog dialog) {
		ListView list = dialog.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) sb.append(list.getItemAtPosition(i)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void drawerSettingsKeepSummariesCurrentAndTheWebPasswordSecure() {
		Activity activity = mHost.start(Host.intent("MainActivity"));
		activity.findViewById(R.id.nav_settings).performClick();
		mHost.settle();
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.nav_settings);
		Preference server = settings.findPreference("udpxy_server");
		assertEquals("GMT+3", settings.findPreference("timezone").getSummary());
		assertFalse(server.isEnabled());

		SharedPreferences shared = Mediacenter.getAppPreferences();
		// Committing synchronously and then settling lets the fragment react before the checks:
		// udpxy on enables the server field and shows its value, and resumeplay off disables
		// resume_limit.
		shared.edit().putBoolean("udpxy", true).putString("udpxy_server", "127.0.0.1").putBoolean("resumeplay", false).commit();
		mHost.settle();
		assertTrue(server.isEnabled());
		assertEquals("127.0.0.1", server.getSummary());
		assertFalse(settings.findPreference("resume_limit").isEnabled());

		click(settings.findPreference("webserver_password"));
		// The password dialog's custom view holds the focused EditText, prefilled with the current
		// password.
		EditText password = (EditText) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.custom).findFocus();
		assertEquals("admin", password.getText().toString());
		password.setText("secret");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("secret", LibIMC.getprop("webserver_password", true));
		// The summary masks the stored password instead of showing it.
		assertEquals("**********", settings.findPreference("webserver_password").getSummary());

		// The engine sets switches in the text getSetting gives them, set or not before.
		Mediacenter.getInstance().setSetting("resumeplay", "true");
		Mediacenter.getInstance().setSetting("highlighted", "false");
		mHost.settle();
		assertTrue(settings.findPreference("resume_limit").isEnabled());
		assertFalse(Mediacenter.getInstance().isHighlighted());
	}

	@Test
	public void drawerSettingsShowOneScreenWhenTheAppComesBack() {
		Activity activity = mHost.start(Host.intent("MainActivity"));
		activity.findViewById(R.id.nav_settings).performClick();
		mHost.settle();
		mHost.start(Host.intent("Preferences"));
		mHost.back();
		ViewGroup container = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.main_content).getView();
		// Exactly one child shows that coming back from Preferences leaves a single settings
		// screen in the main content.
		assertEquals(1, container.getChildCount());
	}

	@Test
	public void scalingOffersCropOnlyWithSurfaceOutput() {
		Activity activity = mHost.start(Host.intent("Preferences"));
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
		SharedPreferences shared = Mediacenter.getAppPreferences();
		shared.edit().putString("scaling", "crop").commit();
		mHost.settle();
		// With surface output off, the stored crop value is shown as Fit, the second entry, which
		// is also the item checked in the dialog.
		assertEquals("Fit", settings.findPreference("scaling").getSummary());

		click(settings.findPreference("scaling"));
		assertEquals("Stretch Fit", items(dialog()));
		assertEquals(1, dialog().getListView().getCheckedItemPosition());

		shared.edit().putBoolean("surface", true).commit();
		click(settings.findPreference("scaling"));
		assertEquals("Stretch Fit Crop", items(dialog()));
		// Position 2 exists only once surface is on, as the third choice, and picking it stores
		// crop and updates the summary.
		dialog().getListView().performItemClick(null, 2, 2);
		mHost.settle();
		assertEquals("crop", shared.getString("scaling", null));
		assertEquals("Crop", settings.findPreference("scaling").getSummary());
	}

	@Test
	public void demoPreferencesStoreScalingAndTheWebPassword() {
		PreferenceActivity activity = (PreferenceActivity) mHost.start(Host.intent("DemoPreferences"));
		click(activity.findPreference("scaling"));
		assertEquals("Stretch Fit", items(dialog()));
		dialog().getListView().performItemClick(null, 1, 1);
		mHost.settle();
		assertEquals("fit", Mediacenter.getAppPreferences().getString("scaling", null));

		click(activity.findPreference("webserver_password"));
		((EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("demo");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("demo", LibIMC.getprop("webserver_password", true));
	}

	@Test
	public void guideSourcesAreAddedPickedAndRemoved() {
		Activity activity = mHost.start(Host.intent("Preferences"));
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
		click(settings.findPreference("source"));
		mHost.settle();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		// The source picker uses its own R.id.list, not the platform's android.R.id.list.
		assertNull(activity.findViewById(android.R.id.list));

		activity.findViewById(R.id.add).performClick();
		((EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("/tmp/guide.xml");
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		assertEquals("/tmp/guide.xml", Mediacenter.getAppPreferences().getString("source", null));

		// Long-clicking the added entry removes it from the list, yet the chosen source stays
		// stored and becomes the summary after going back.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals(1, list.getCount());
		mHost.back();
		assertEquals("/tmp/guide.xml", settings.findPreference("source").getSummary());
	}
}
