/*
 * Builds the settings screen from an XML resource and keeps each preference's summary and enabled
 * state in line with the stored values. invalidateSummary does that work on creation and again on
 * every shared-preference change, and the listener stays registered until onDestroy. Three
 * preferences have their own click handling: the source opens a SourcesFragment on the back stack,
 * scaling opens a single-choice dialog whose last mode depends on the "surface" flag, and the
 * web-server password is read and written through LibIMC properties rather than shared
 * preferences.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both are taken from the app-wide accessors when the fragment is constructed, not from the
     * fragment's own context.
     */
    private Resources mResources = Mediacenter.getAppResources();
    private SharedPreferences mShared = Mediacenter.getAppPreferences();

    private Preference mServer;
    private Preference mPort;
    private Preference mSource;
    private ListPreference mTZ;
    private ListPreference mStore;
    private ListPreference mVideo;
    private ListPreference mStream;
    private Preference mScaling;
    private Preference mLimit;
    private ListPreference mQuality;
    private Preference mPhoto;
    private Preference mWebServerUsername;
    private Preference mWebServerPassword;
    private Preference mWebServerPort;
    private ListPreference mAuto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Paired with the unregister in onDestroy, so summaries refresh on changes made here or
        // elsewhere while the screen exists.
        mShared.registerOnSharedPreferenceChangeListener(this);

        mServer = findPreference("udpxy_server");
        mPort = findPreference("udpxy_port");

        mSource = findPreference("source");
        mSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The tag is the current back-stack depth, so each pushed screen gets its own tag,
                // for example "2" when two entries are already stacked.
                String tag = Integer.toString(getFragmentManager().getBackStackEntryCount());

                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide,
                                R.animator.fragment_show, R.animator.fragment_hide)
                        .replace(R.id.main_content, new SourcesFragment()
                                .setTitle(R.string.sources)
                                .setIcon(R.drawable.ic_action_archive), tag)
                        .addToBackStack(tag)
                        .commit();

                return false;
            }
        });

        mTZ = (ListPreference) findPreference("timezone");
        mStore = (ListPreference) findPreference("store");

        mVideo = (ListPreference) findPreference("videoplayer");
        mStream = (ListPreference) findPreference("streamplayer");

        mScaling = findPreference("scaling");
        mScaling.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] allEntries = mResources.getStringArray(R.array.scaling_entries);
                // The last scaling mode is only offered when surface output is enabled
                int len = mShared.getBoolean("surface", false) ? allEntries.length : allEntries.length - 1;
                // Example: with four scaling entries and surface off, only the first three are
                // copied and offered.
                String[] entries = new String[len];

                System.arraycopy(allEntries, 0, entries, 0, len);

                final String[] values = mResources.getStringArray(R.array.scaling_values);
                String value = mShared.getString("scaling", "stretch");
                // Starts at 0 when the stored value matches none of the values.
                int which = 0;

                for (int i = 0; i < values.length; i++) {
                    if (value.equals(values[i])) {
                        which = i;
                        break;
                    }
                }

                // A stored mode that is hidden because surface is off is shown as the last offered
                // entry. Example: stored index 3 with three offered becomes index 2.
                if (which >= entries.length)
                    which = entries.length - 1;

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.scaling)
                        .setSingleChoiceItems(entries, which, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                SharedPreferences.Editor edit = mShared.edit();
                                // The offered entries are a prefix of the values array, so the
                                // chosen index maps straight to its value. Storing it fires
                                // onSharedPreferenceChanged, which updates the summary.
                                edit.putString("scaling", values[which]);
                                edit.apply();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();

                return false;
            }
        });

        mLimit = findPreference("resume_limit");
        mQuality = (ListPreference) findPreference("quality");
        mPhoto = findPreference("photo_interval");

        mWebServerUsername = findPreference("webserver_username");
        mWebServerPassword = findPreference("webserver_password");
        mWebServerPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The password is kept through LibIMC properties, not shared preferences, so
                // saving it fires no change callback and the summary stays masked.
                final EditText keyword = new EditText(getActivity());
                keyword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                String kval = LibIMC.getprop("webserver_password", true);
                // An empty stored password is replaced by a fixed fallback before it is shown in
                // the field.
                if (TextUtils.isEmpty(kval)) kval = "admin";
                keyword.setText(kval);

                new AlertDialogBuilder(getActivity())
                        .addDimBehind()
                        .setTitle(preference.getTitle())
                        .setIcon(R.drawable.ic_action_keyboard)
                        .setView(keyword)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LibIMC.setprop("webserver_password", keyword.getText() != null ? keyword.getText().toString() : null, true);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                        .show();

                // Returns true so the click counts as handled here.
                return true;
            }
        });
        mWebServerPort = findPreference("webserver_port");

        mAuto = (ListPreference) findPreference("auto_app");

        invalidateSummary();
    }

    /**
     * Rebuilds every summary from the stored values; list preferences show the label of their
     * current entry. The udpxy flag enables the server and port, the tv flag enables the source
     * and time zone, and resumeplay enables the resume limit.
     */
    private void invalidateSummary() {
        mServer.setSummary(mShared.getString("udpxy_server", "192.168.0.1"));
        mPort.setSummary(mShared.getString("udpxy_port", "8080"));

        boolean enable = mShared.getBoolean("udpxy", false);

        mServer.setEnabled(enable);
        mPort.setEnabled(enable);

        enable = mShared.getBoolean("tv", true);

        mSource.setEnabled(enable);
        mSource.setSummary(mShared.getString("source", "http://www.teleguide.info/download/new3/xmltv.xml.gz"));
        mTZ.setEnabled(enable);
        mTZ.setSummary(mTZ.getEntry());
        mStore.setSummary(mStore.getEntry());
        mVideo.setSummary(mVideo.getEntry());
        mStream.setSummary(mStream.getEntry());

        String scaling = mShared.getString("scaling", "stretch");
        String[] scaling_entries = mResources.getStringArray(R.array.scaling_entries);
        String[] scaling_values = mResources.getStringArray(R.array.scaling_values);

        // If the stored value matches no scaling value, the scaling summary is left unchanged.
        for (int i = 0; i < scaling_values.length; i++) {
            if (scaling.equals(scaling_values[i])) {
                mScaling.setSummary(scaling_entries[i]);
                break;
            }
        }

        mQuality.setSummary(mQuality.getEntry());
        mLimit.setSummary(mShared.getString("resume_limit", "7"));
        mLimit.setEnabled(mShared.getBoolean("resumeplay", true));
        mPhoto.setSummary(mShared.getString("photo_interval", "3"));

        mWebServerUsername.setSummary(mShared.getString("webserver_username", "admin"));
        // The password is always shown masked, whatever is stored.
        mWebServerPassword.setSummary("**********");
        mWebServerPort.setSummary(mShared.getString("webserver_port", "8081"));

        mAuto.setSummary(mAuto.getEntry());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for every key. The "crop" mode is only kept while surface is on, and rewriting it
        // to "fit" fires this callback once more. That second call finds "fit" and stops, so there
        // is no loop.
        if (!mShared.getBoolean("surface", false)) {
            String value = mShared.getString("scaling", "stretch");

            if ("crop".equals(value)) {
                SharedPreferences.Editor edit = mShared.edit();
                edit.putString("scaling", "fit");
                edit.apply();
            }
        }

        invalidateSummary();
    }

    @Override
    public void onDestroy() {
        mShared.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }
}
