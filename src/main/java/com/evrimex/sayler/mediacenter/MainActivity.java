/*
 * Serves as the main screen of the media center. It turns each navigation target into a File and
 * passes it to a FileLoader through execute, then handles the loader's onPrepared outcome: it
 * pushes or refreshes a back-stack fragment, plays media, opens another app or asks for an account
 * token. Back-stack fragments are tagged with their stack position as a string, and
 * onBackStackChanged points mFragment at the top one and rebuilds the breadcrumb view and the
 * drawer menu. Breadcrumb clicks and completed loads pop down to a lower fragment with
 * mBackStackInvalidate cleared, so that listener runs once at the end. Broadcast receivers and
 * background threads for updates, cache clearing and news report back to the UI thread, and some
 * of them re-run the current file.
 */
package com.evrimex.sayler.mediacenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evrimex.sayler.mediacenter.app.AboutFragment;
import com.evrimex.sayler.mediacenter.app.AddScheduleFragment;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.app.ChangelogFragment;
import com.evrimex.sayler.mediacenter.app.EditDialog;
import com.evrimex.sayler.mediacenter.app.ScheduleFragment;
import com.evrimex.sayler.mediacenter.app.SettingsFragment;
import com.evrimex.sayler.mediacenter.app.WaitingDialogFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Update;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.AudioView;
import com.evrimex.sayler.mediacenter.widget.DrawerLayout;
import com.evrimex.sayler.mediacenter.widget.FragmentListView;
import com.evrimex.sayler.mediacenter.widget.NavigationView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.save;

/**
 * Serves as the listener for preference changes, loader outcomes, breadcrumb clicks, drawer
 * choices, back-stack changes and list item clicks, so all of these flows meet in this one
 * activity and share its fields.
 */
public class MainActivity extends Activity
	implements SharedPreferences.OnSharedPreferenceChangeListener,
		FileLoader.OnPreparedListener,
		FragmentListView.OnClickListener,
		NavigationView.OnNavigationListener,
		FragmentManager.OnBackStackChangedListener,
		BaseFragment.OnItemClickListener {
	/**
	 * Request code sent with the account chooser intent started for INFO_AUTH_TOKEN.
	 * onActivityResult uses it to store the chosen account name and then fetch a token.
	 */
	private static final int ACCOUNT_CODE = 1601;
	/**
	 * Request code for the approval intent that AccountManager returns when the user must grant
	 * access. An OK result retries requestToken.
	 */
	private static final int AUTHORIZATION_CODE = 1993;
	/**
	 * Read during construction, before onCreate runs. It holds the filter, view, update, news and
	 * IPTV settings.
	 */
	private SharedPreferences mShared = Mediacenter.getAppPreferences();
	private FragmentListView mFragmentListView;
	private FragmentManager mFragmentManager;
	/**
	 * Top fragment of the back stack. It is a blank BaseFragment until onBackStackChanged finds a
	 * tagged fragment, so callers use it without null checks.
	 */
	private BaseFragment mFragment;
	/**
	 * Holds only the latest loader. execute cancels the previous one before starting another, and
	 * the waiting dialog's cancel, onSaveInstanceState and onDestroy cancel it too.
	 */
	private FileLoader mFileLoader = null;
	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private AudioView mAudioView;
	private ProgressBar mWaitView;
	private AccountManager mAccountManager;
	/**
	 * One dialog instance shared by loads, updates, cache clearing and VIEW-intent label lookup.
	 * The background tasks make it non-cancelable while they run and restore that when they
	 * finish.
	 */
	private WaitingDialogFragment mWaitingDialog = new WaitingDialogFragment();
	/**
	 * Built by onPrepared for INFO_AUTH_TOKEN, then read and filled by onActivityResult,
	 * requestToken, invalidateToken and OnTokenAcquired. It is null until the first token request.
	 */
	private HashMap<String, String> mAccountData;
	protected static final String FILEMANAGER = "com.evrimex.sayler.mediacenter.FileManager";

	/**
	 * Stays null if the package info can't be read. update(boolean) compares it with the server
	 * release.
	 */
	private String mVersion;
	/**
	 * Home URL loaded on a fresh start. Manage mode also uses it as the key when it stores hidden
	 * flags.
	 */
	private String mHome = "services://";
	private int mHomeImRes = R.drawable.im_icon;
	/**
	 * Records whether the fragment had focus at onPause, so that onResume can give it back.
	 */
	private boolean mFocused;
	/**
	 * Created with the activity on the main thread, so posted runnables run there. It carries the
	 * delayed update check and the repeating news refresh, and onDestroy clears both.
	 */
	private Handler mHandler = new Handler();
	/**
	 * notifyNews posts this same instance every five minutes. Because the instance is shared,
	 * onSharedPreferenceChanged and notifyNews can remove a pending run.
	 */
	private Runnable mNotification = new Runnable() {
		public void run() {
			notifyNews();
		}
	};

	/**
	 * Type filter for filterable fragments. onCreate replaces it with the stored or saved value.
	 */
	private int mFilter = FileItem.FILTER_ALL;
	/**
	 * Cleared while several entries are popped in one go, so onBackStackChanged doesn't rebuild
	 * the menu for each pop. The caller then invokes it once.
	 */
	private boolean mBackStackInvalidate = true;
	protected static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Fires on mount and unmount of storage with file URIs, and passes "media".
	 */
	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		actionHandler("media");
    	}
    };
    
    /**
     * Fires when a package is added or removed, and passes "package".
     */
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		actionHandler("package");
    	}
    };
    
    /**
     * Wi-Fi state and connectivity broadcasts both arrive here, so one network change may call
     * actionHandler more than once. The current connection state picks "connect" or "disconnect".
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (Util.isNetworkConnected(context))
    			actionHandler("connect");
    		else
    			actionHandler("disconnect");
    	}
    };
    
    /**
     * Re-runs the current fragment's file when its action list names the event, so a listing can
     * reload itself on mount, package or network changes. Example: actions "media, connect" split
     * into media and connect, so "media" reloads the listing and "package" is ignored. Nothing
     * happens when the fragment has no file or the file has no action list.
     */
    private void actionHandler(String action) {
    	if (mFragment != null) {
    		File file = mFragment.getFile();
    		if (file != null) {
    			String actions = file.getActions();
    			// The file's action list is matched word by word, so a list naming
    			// "disconnect" does not match "connect".
    			if (actions != null && Arrays.asList(actions.split("\\W+")).contains(action)) {
					// Closes any open waiting dialog before the reload starts.
					mWaitingDialog.dismiss();
					execute(file);
    			}
    		}
    	}
    }

	/**
	 * Sets up views, listeners and receivers, then picks the first screen in this order: saved
	 * state, then a VIEW intent, then the home URL. The two calls before super.onCreate run ahead
	 * of all view setup. The asset restore therefore copies its files into the data directory
	 * before anything else here reads from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		save.m(this);
		SmartDataRestoreForYou();
		super.onCreate(savedInstanceState);

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.drawer_main);

		// Widgets
		mFragmentListView = (FragmentListView)findViewById(R.id.main_top);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView)findViewById(R.id.navigation);
		mAudioView = (AudioView)findViewById(R.id.main_audioview);
		mWaitView = (ProgressBar)findViewById(R.id.main_wait);

		// Settings
		mShared.registerOnSharedPreferenceChangeListener(this);
		// The filter is FILTER_ALL until here. The stored value defaults to FILTER_MEDIA and is
		// replaced again by the saved instance state if there is one.
		mFilter = mShared.getInt("FILTER", FileItem.FILTER_MEDIA);

		// Setup fragment manager
		mFragmentManager = getFragmentManager();
		// Registered before any fragment is pushed, so the first push already updates mFragment,
		// the breadcrumb and the menu.
		mFragmentManager.addOnBackStackChangedListener(this);
		// Placeholder so that calls on mFragment work before the first load completes.
		mFragment = new BaseFragment();

		mFragmentListView.setOnClickListener(this);
		mNavigationView.setOnNavigationListener(this);
		
		ImageButton menuButton = (ImageButton)findViewById(R.id.main_button_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mDrawerLayout.openDrawer();
			}
		});

		// Setup version
    	try {
    		// versionName is later compared with the server release in update(boolean).
    		mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}

		// If launch component is the file manager
    	if (FILEMANAGER.equals(getComponentName().getClassName())) {
    		// The same activity, started through the other component, browses the device instead
    		// of the services list.
    		mHome = "device://";
    		mHomeImRes = R.drawable.im_filemanager;
    	}

    	// Setup audio view
    	mAudioView.setOnCallback(new AudioView.OnCallback() {
			// AudioView callbacks may arrive off the UI thread, so each one is posted back with
			// runOnUiThread. A connection or loading error shows its own message, and anything
			// else a generic error.
			public void onError(final int code) {
				runOnUiThread(new Runnable() {
					public void run() {
						// On error the spinner becomes invisible rather than gone, so it keeps its
						// layout space.
						mWaitView.setVisibility(View.INVISIBLE);
						switch (code) {
						case AudioView.ERROR_CONNECTION:
							Util.showToast(MainActivity.this,
									R.string.error_connection, Color.RED, R.drawable.ic_action_error);
							break;
						case AudioView.ERROR_LOADING:
							Util.showToast(MainActivity.this,
									R.string.error_loading, Color.RED, R.drawable.ic_action_error);
							break;
						default:
							Util.showToast(MainActivity.this,
									R.string.error, Color.RED, R.drawable.ic_action_error);
							break;
						}
					}
				});
			}

			public void onComplete() {
				runOnUiThread(new Runnable() {
					public void run() {
						// Finished playback hides both the spinner and the player bar.
						mWaitView.setVisibility(View.GONE);
						mAudioView.setVisibility(View.GONE);
					}
				});
			}

			public void onPrepared() {
				runOnUiThread(new Runnable() {
					public void run() {
						mWaitView.setVisibility(View.GONE);
						// The player bar appears only once the audio is ready.
						mAudioView.setVisibility(View.VISIBLE);
					}
				});
			}

			public void onPrepare() {
				runOnUiThread(new Runnable() {
					public void run() {
						// While audio prepares only the spinner shows, and the bar keeps its
						// current state.
						mWaitView.setVisibility(View.VISIBLE);
					}
				});
			}
        });

    	// Setup dialog
    	mWaitingDialog.setOnDialogCanceled(new WaitingDialogFragment.OnCanceledListener() {
    		public void onCanceled() {
    			// Cancelling the waiting dialog stops the running load. The other background tasks
    			// here make the dialog non-cancelable while they run.
    			Log.i(TAG, "Waiting dialog canceled by user!");
    			if (mFileLoader != null)
    				mFileLoader.cancel();
    		}
    	});

    	// Setup account
    	mAccountManager = AccountManager.get(this);

    	// Register broadcast receivers
        IntentFilter filterMedia = new IntentFilter();
        // Mount broadcasts carry file: URIs, so the filter needs the "file" scheme below for them
        // to match.
        filterMedia.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filterMedia.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filterMedia.addDataScheme("file");
        registerReceiver(mMediaReceiver, filterMedia);

        IntentFilter filterPackage = new IntentFilter();
        filterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterPackage.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: URIs, hence the "package" scheme.
        filterPackage.addDataScheme("package");
        registerReceiver(mPackageReceiver, filterPackage);

        IntentFilter filterNetwork = new IntentFilter();
		// These network broadcasts carry no data URI, so this filter has no scheme.
		filterNetwork.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, filterNetwork);

		// Setup first fragment
		if (savedInstanceState != null) {
			// Saved state overrides the stored preference read earlier.
			mFilter = savedInstanceState.getInt("FILTER");
			// The FragmentManager restores the fragments itself. This call only points mFragment
			// at the restored top one and rebuilds the breadcrumb and menu.
			onBackStackChanged();
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// A VIEW intent opens its data URL directly as the first screen.
			final String url = getIntent().getData().toString();

			// The dialog can't be cancelled while the label is resolved, because no loader exists
			// yet that could be cancelled.
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.show(mFragmentManager);
			new Thread(new Runnable() {
				public void run() {
					// The label lookup runs on the worker thread, and execute then runs back on
					// the UI thread with the resolved title.
					final String label = LibIMC.getLabel(url);
					runOnUiThread(new Runnable() {
						public void run() {
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);
							execute(new File().setTitle(label).setURL(url));
						}
					});
				}
			}).start();
		} else {
			// A fresh start loads the home listing with the home icon.
			execute(new File().setURL(mHome).setIcon(mHomeImRes));
		}

		// News polling starts at launch only when the preference is on. Otherwise a later
		// preference change starts it.
		if (mShared.getBoolean("news", false))
			notifyNews();

		// The automatic update check is on by default and runs 5000 ms (5 s) after startup.
		// onDestroy removes it if the activity ends first.
		if (mShared.getBoolean("update", true)) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Log.i(TAG, "Check update!");
					update(false);
				}
			}, 5000);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Committing a fragment transaction after state is saved throws, so a running load is
		// cancelled here before it can push a fragment.
		if (mFileLoader != null)
			mFileLoader.cancel();
		// onCreate reads this back as the filter when the activity is recreated.
		outState.putInt("FILTER", mFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The summary may have changed while another activity, such as Playback, was in front.
		mFragment.notifySummaryChanged();
		if (mFocused)
			mFragment.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Recorded here, because focus is gone once the activity is paused.
		mFocused = mFragment.isFocused();
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer at a time, in this order: drawer, manage mode, search, then the
		// back stack.
		if (mDrawerLayout.isDrawerOpen())
			mDrawerLayout.closeDrawer();
		else if (mFragment.isCheckable()) {
			// Leaving manage mode redraws the list and the menu, so the undo, add and manage
			// entries switch back.
			mFragment.setCheckable(false);
			mFragment.notifyDataSetChanged();
			requestNavigationMenu();
		} else if (mFragment.isSearching()) {
			// Clearing the search text ends the search without leaving the screen.
			mFragment.setSearchText(null);
		} else {
			// Tags equal stack positions, so tag count - 2 is the fragment just below the top.
			int count = mFragmentManager.getBackStackEntryCount();
			if (count >= 2) {
				BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(
						Integer.toString(count - 2));
				File file = fragment.getFile();
				// With exactly two entries and a URL below, the lower listing is reloaded instead
				// of popped. Example: with "0" home and "1" folder, Back re-executes home's file.
				// If the loader reports that same File object, onPrepared finds it at index 0 and
				// pops the entry above.
				if (count == 2 && file != null && file.getURL() != null)
					execute(file);
				else
					super.onBackPressed();
			} else {
				// With one entry or none, Back leaves the app, and Mediacenter.release runs first.
				Mediacenter.release();
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops a running load so its callbacks can't reach the destroyed activity.
		if (mFileLoader != null)
			mFileLoader.cancel();

		// Everything registered in onCreate is removed here, the three receivers and the pending
		// news and update checks included.
		mHandler.removeCallbacksAndMessages(null);
		mFragmentManager.removeOnBackStackChangedListener(this);

		unregisterReceiver(mMediaReceiver);
		unregisterReceiver(mPackageReceiver);
		unregisterReceiver(mNetworkReceiver);

		mAudioView.release();
		mShared.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult() " + requestCode + " " + resultCode +
			" " + (data != null ? data.getAction() : ""));

		// Request code RESULT_CODE is the Playback activity. Its result carries the item to select
		// in the action field.
		if (requestCode == FileUtils.RESULT_CODE) {
			// Only an OK result that carries data moves the selection.
			if (resultCode == RESULT_OK && data != null)
				mFragment.setSelection(data.getAction());
		} else {
			if (resultCode == RESULT_OK) {
				// The user approved access on the authorization screen, so the token is requested
				// again.
				if (requestCode == MainActivity.AUTHORIZATION_CODE) {
					requestToken();
					return;
				} else if (requestCode == MainActivity.ACCOUNT_CODE && data != null) {
					// The account chooser returns the chosen account name in this extra.
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

					mAccountData.put("username", accountName);

					// Dropping the cached token first makes AccountManager issue a fresh one for
					// the chosen account.
					invalidateToken();
					requestToken();
					return;
				}
			}
			// Other request codes, and cancelled results, go to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Finds the account that matches the stored type and username, then asks for an OAuth2 token
	 * for the stored scope. Example: scope "x" gives token type "oauth2:x". userAccount stays null
	 * when no account of that type has the stored name. The result, or an approval intent, arrives
	 * in OnTokenAcquired.
	 */
	private void requestToken() {
		Account userAccount = null;
		String type = mAccountData.get("type");
		String user = mAccountData.get("username");
		for (Account account : mAccountManager.getAccountsByType(type)) {
			if (account.name.equals(user)) {
				userAccount = account;
				break;
			}
		}

		String scope = mAccountData.get("scope");

		// Passing the activity lets AccountManager show its own prompts. With a null handler, the
		// callback runs on the main thread.
		mAccountManager.getAuthToken(userAccount, "oauth2:" + scope, null, MainActivity.this,
				new OnTokenAcquired(), null);
	}

	/**
	 * Marks the stored token stale in AccountManager and removes it from the map, so the next
	 * OnTokenAcquired stores a new one.
	 */
	private void invalidateToken() {
		mAccountManager.invalidateAuthToken(mAccountData.get("type"), mAccountData.get("token"));
		mAccountData.remove("token");
	}

	/**
	 * Tags the new fragment with the current entry count, so tags stay equal to stack positions.
	 * Example: a push onto two entries is tagged "2". The same string names the back-stack entry,
	 * and every lookup by Integer.toString(i) relies on this.
	 */
	private void pushBackStack(BaseFragment fragment) {
		String tag = Integer.toString(mFragmentManager.getBackStackEntryCount());

		mFragmentManager
			.beginTransaction()
			.setCustomAnimations(
				R.animator.fragment_show, R.animator.fragment_hide,
				R.animator.fragment_show, R.animator.fragment_hide)
			.replace(R.id.main_content, fragment, tag)
			.addToBackStack(tag).commit();
	}

	/**
	 * Handles a breadcrumb click. It walks the stack bottom-up to find the clicked fragment,
	 * keeping the fragment below it in prev. The clicked file records prev's selected row, or -1
	 * for the bottom entry.
	 */
	public void onClick(BaseFragment fragment) {
		BaseFragment prev = null;
		int count = mFragmentManager.getBackStackEntryCount();
		for (int i = 0;i < count;i++) {
			BaseFragment f = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
			if (f == fragment) {
				File file = f.getFile();
				if (file != null)
					file.setSelection(prev != null ? prev.getSelectedItemPosition() : -1);

				// if link != null and index == 0 or last index
				if (file != null && file.getURL() != null && (i == 0 || i == count - 1))
					execute(file);
				else if (i < count - 1) {
					// Clear orphaned file
					int k;
					// Files of the entries above are cleared before those entries are popped.
					for (k = i + 1;k < count;k++)
						((BaseFragment)mFragmentManager.findFragmentByTag(
								Integer.toString(k))).setFile(null);

					// Down to clicked fragment
					mBackStackInvalidate = false;

					for (k = i + 1;k < count;k++)
						mFragmentManager.popBackStackImmediate();

					mBackStackInvalidate = true;

					// A single refresh makes the new top mFragment and updates the breadcrumb and
					// menu.
					onBackStackChanged();
				}
				break;
			}
			prev = f;
		}
	}

	/**
	 * Points mFragment at the fragment tagged count - 1, applies the filter, then refreshes the
	 * breadcrumb and menu. The whole method is skipped while mBackStackInvalidate is false. With
	 * an empty stack or a missing tag, mFragment keeps its old value.
	 */
	public void onBackStackChanged() {
		if (mBackStackInvalidate) {
			int count = mFragmentManager.getBackStackEntryCount();
			if (count > 0) {
				BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(
						Integer.toString(count - 1));
				if (fragment != null) {
					mFragment = fragment;
					// Non-filterable fragments always get FILTER_ALL. Only filterable ones
					// follow the user's filter.
					if (fragment.isFilterable())
						mFragment.setFilter(mFilter);
					else
						mFragment.setFilter(FileItem.FILTER_ALL);
				}
			}
			mFragmentListView.requestBackStack(mFragmentManager);
			requestNavigationMenu();
		}
	}

	public void execute(File file) {
		final String url = String.valueOf(file.getURL());
		Log.i(TAG, "Execute " + url);

		if ("package://".equals(url)) {
			// NOP
		} else if (url.startsWith("package://")) {
			final int idx = url.indexOf("/", 10);
			if (idx > 0) {
				final String packageName = url.substring(10, idx);
				final String activityName = url.substring(idx + 1);
				// launch returns false when the app or activity can't be started. The dialog then
				// offers the app's Google Play page.
				if (!FileUtils.launch(MainActivity.this, packageName, activityName)) {
					new AlertDialogBuilder(MainActivity.this)
						.setMessage(R.string.application_not_found)
						.setPositiveButton(R.string.find_google_play,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FileUtils.openGooglePlay(MainActivity.this, packageName);
							}
						}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
				}
			}
		} else {
			// A new request replaces the running one.
			if (mFileLoader != null)
				mFileLoader.cancel();
			mFileLoader = new FileLoader(this);
			mFileLoader.setOnPrepareListener(this);
			mFileLoader.execute(file);
		}
	}

	/**
	 * Stores the filter in memory and in preferences, and applies it to the current fragment only.
	 * Lower fragments get it from onBackStackChanged when they come back to the top. The
	 * preference write also fires onSharedPreferenceChanged, which restarts news polling if it is
	 * on.
	 */
	public void switchFilter(int filter) {
		mFilter = filter;

		SharedPreferences.Editor editor = mShared.edit();
		editor.putInt("FILTER", filter);
		editor.apply();

		mFragment.setFilter(filter);
		mFragment.notifyDataSetChanged();
	}

	public void onMenuItemClick(MenuItem item) {
		// A menu entry is resolved relative to the current fragment's URL.
		execute(new File(item, mFragment.getURL()));
	}

	/**
	 * In manage mode a tap toggles the item's visibility. Otherwise the item opens, with a choice
	 * dialog first when LibIMC.getBDLink returns a path for it.
	 */
	public void onFileItemClick(final FileItem item, int position) {
		if (mFragment.isCheckable()) {
			item.setChecked(!item.isChecked());
			mFragment.notifyDataSetChanged();

			HashMap<String, String> values = new HashMap<String, String>();
			// Checked means shown, so the stored hidden value is the inverse. It is stored under
			// mHome by item id.
			values.put("hidden", item.isChecked() ? "false" : "true");
			LibIMC.set(mHome, item.getId(), values);
		} else {
			final String path = LibIMC.getBDLink(item.getPath());
			if (path != null) {
				new AlertDialogBuilder(this)
					.addDimBehind()
					.setMessage(item.getTitle())
					.setPositiveButton(R.string.path_play,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Play opens the resolved path under the item's title and icon.
							MainActivity.this.execute(new File()
								.setTitle(item.getTitle())
								.setURL(path)
								.setIcon(item.getIcon()));
						}
					}).setNeutralButton(R.string.open_with,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							FileUtils.openWith(MainActivity.this, item.getPath());
						}
					}).setNegativeButton(R.string.path_open,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Open browses the item itself, relative to the current listing.
							MainActivity.this.execute(
									new File(item, mFragment.getURL()));
						}
					}).show();
			} else {
				// A plain item carries the current list as its playlist, plus its own position.
				execute(new File(item, mFragment.getURL()).setPlayList(mFragment)
					.setSelection(position));
			}
		}
	}

	/**
	 * A long press moves the item up in manage mode, and otherwise shows the action menu.
	 */
	public void onFileItemLongClick(FileItem item, int position) {
		if (mFragment.isCheckable())
			mFragment.moveUp(position);
		else
			showItemMenu(item);
	}

	/**
	 * Applies a view mode to the current fragment. For folder listings it also applies it to every
	 * other folder fragment on the stack, so deeper and shallower folders share one layout. The
	 * detach/attach pair rebuilds the fragment's view in the new mode. Nothing is persisted here.
	 */
	@SuppressLint("RtlHardcoded")
	private void switchView(int view) {
		mFragment.setViewId(view);

		if ("FOLDER".equals(mFragment.getViewType())) {
			int count = mFragmentManager.getBackStackEntryCount();
			for (int i = 0;i < count;i++) {
				BaseFragment f = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
				if (f != mFragment && "FOLDER".equals(f.getViewType()))
					f.setViewId(view);
			}
		}

		mFragmentManager
			.beginTransaction()
			.setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide)
			.detach(mFragment)
			.attach(mFragment).commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// On the annotation, simple and list views, Right jumps to the last item, but only with
			// more than one item and when the selection is not already there. Otherwise the key
			// passes on.
			if ((mFragment.getViewId() == FileItemList.VIEW_ANNOTATION ||
					mFragment.getViewId() == FileItemList.VIEW_SIMPLE  ||
					mFragment.getViewId() == FileItemList.VIEW_LIST) &&
						mFragment.isFocused()) {
				int count = mFragment.getCount();
				if (count > 1 && count - 1 != mFragment.getSelectedItemPosition())
					mFragment.setSelection(count - 1);
				else
					return super.onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
			break;
		// In manage mode Home is left to the system. Otherwise it falls through and acts like
		// Menu.
		case KeyEvent.KEYCODE_HOME:
			if (mFragment.isCheckable())
				return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MOVE_HOME:
			// In manage mode, Menu moves the selected item up instead of opening the drawer.
			if (mFragment.isCheckable())
				mFragment.moveUp(mFragment.getSelectedItemPosition());
			else
				mDrawerLayout.openDrawer();
			break;
		// Digit keys pick menu entries starting at 1 = index 0. Example: KEYCODE_5 gives index 4
		// and opens the fifth entry when the menu has at least five. Keys past the list size are
		// consumed without effect.
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			ArrayList<MenuItem> menuList = mFragment.getMenuItems();
			if (menuList != null) {
				int idx = keyCode - KeyEvent.KEYCODE_1;
				if (idx < menuList.size())
					execute(new File(menuList.get(idx), mFragment.getURL()));
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		// Every key handled above is consumed.
		return true;
	}

	/**
	 * Rebuilds drawer visibility and check marks from mFragment, mFilter and the stack. The final
	 * loop can hide entries that were made visible earlier, so it must stay last.
	 */
	public void requestNavigationMenu() {
		// The view group shows only for fragments with a view type. Only list and grid views get a
		// checked entry.
		mNavigationView.setGroupVisible(R.id.nav_group_view, mFragment.getViewType() != null);

		switch (mFragment.getViewId()) {
		case FileItemList.VIEW_LIST:
			mNavigationView.setGroupChecked(R.id.nav_group_view, R.id.nav_view_list);
			break;
		case FileItemList.VIEW_GRID:
			mNavigationView.setGroupChecked(R.id.nav_group_view, R.id.nav_view_grid);
			break;
		default:
			break;
		}

		mNavigationView.setGroupVisible(R.id.nav_group_filter, mFragment.isFilterable());

		// Filter check marks follow mFilter even while the group is hidden.
		switch (mFilter) {
		case FileItem.FILTER_ALL:
			mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_all);
			break;
		case FileItem.FILTER_MEDIA:
			mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_media);
			break;
		case FileItem.TYPE_VIDEO:
			mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_video);
			break;
		case FileItem.TYPE_AUDIO:
			mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_audio);
			break;
		case FileItem.TYPE_PHOTO:
			mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_photo);
			break;
		case FileItem.TYPE_DOCUMENT:
			mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_document);
			break;
		default:
			break;
		}

		mNavigationView.setVisible(R.id.nav_view, false);

		boolean isHome = "services://".equals(mFragment.getURL());

		// Undo shows only in manage mode on home. Add and manage show only outside manage mode.
		mNavigationView.setVisible(R.id.nav_undo, isHome && mFragment.isCheckable());
		mNavigationView.setVisible(R.id.nav_add, isHome && !mFragment.isCheckable());
		mNavigationView.setVisible(R.id.nav_manage, isHome && !mFragment.isCheckable());
		// Add-link needs more than two breadcrumb entries and a fragment without its own menu id.
		mNavigationView.setVisible(R.id.nav_addlink, mFragmentListView.size() > 2 &&
				mFragment.getMenuId() == 0);
		mNavigationView.setVisible(R.id.nav_search, !isHome);

		mNavigationView.setVisible(R.id.nav_scheduler, true);
		mNavigationView.setVisible(R.id.nav_settings, true);
		mNavigationView.setVisible(R.id.nav_changelog, true);
		mNavigationView.setVisible(R.id.nav_about, true);

		// Any entry whose id a fragment on the stack reports as its menu id is hidden, overriding
		// the true values set above.
		int count = mFragmentManager.getBackStackEntryCount();
		for (int i = 0;i < count;i++) {
			BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
			if (fragment != null && fragment.getMenuId() != 0)
				mNavigationView.setVisible(fragment.getMenuId(), false);
		}

		mNavigationView.requestLayout();
	}

	/**
	 * Persists the view choice, then applies it. Folder listings share the "VIEW" preference, and
	 * other view types are stored through LibIMC under the type. Without a file or a view type
	 * nothing is stored, but the view still switches.
	 */
	private void setView(int view) {
		File file = mFragment.getFile();
		String type;
		if (file != null && (type = file.getViewType()) != null) {
			if ("FOLDER".equals(type)) {
				SharedPreferences.Editor editor = mShared.edit();
				editor.putInt("VIEW", view);
				editor.apply();
			} else
				LibIMC.putView(type, view);
		}
		switchView(view);
	}

	/**
	 * Handles a drawer choice, then refreshes the drawer menu whatever the choice. The current
	 * fragment's file, created if missing, is captured for callbacks that reload it.
	 */
	@SuppressLint("SetTextI18n")
	public void onNavigationSelected(int id) {
		mDrawerLayout.closeDrawer();
		final File file = mFragment.getExistingOrCreateFile();
		switch (id) {
		case R.id.nav_about:
			pushBackStack(new AboutFragment().setTitle(R.string.about)
				.setIcon(R.drawable.ic_action_about));
			break;
		case R.id.nav_settings:
			pushBackStack(new SettingsFragment().setTitle(R.string.settings)
				.setIcon(R.drawable.ic_action_settings));
			break;
		case R.id.nav_changelog:
			pushBackStack(new ChangelogFragment().setTitle(R.string.changelog)
				.setIcon(R.drawable.ic_action_changelog));
			break;
		case R.id.nav_scheduler:
			pushBackStack(new ScheduleFragment().setTitle(R.string.scheduler)
				.setIcon(R.drawable.ic_action_schedule));
			break;
		case R.id.nav_quit:
			Mediacenter.release();
			finish();
			break;
		case R.id.nav_clear:
			showCacheDialog();
			break;
		case R.id.nav_update:
			update(true);
			break;
		case R.id.nav_manage:
			// Manage mode turns taps into visibility toggles and long presses into moves up.
			mFragment.setCheckable(true);
			mFragment.notifyDataSetChanged();
			break;
		case R.id.nav_undo:
			mFragment.setCheckable(false);
			mFragment.notifyDataSetChanged();
			// Undo discards the changes through LibIMC.reset and reloads the listing.
			LibIMC.reset();
			execute(file);
			break;
		case R.id.nav_addlink:
			// Pre-filled with the current listing so it can be saved as a link.
			new EditDialog(this)
				.setData(file.getURL(), file.getTitle(), file.getIcon(), null)
				.show();
			break;
		case R.id.nav_add:
			new EditDialog(this)
				.setOnClickListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reloads the listing after the dialog's button, so the new link appears.
						execute(file);
					}
				}).show();
			break;
		case R.id.nav_search:
			final EditText keyword = new EditText(this);
			keyword.setInputType(InputType.TYPE_CLASS_TEXT);

			new AlertDialogBuilder(this)
				.setTitle(R.string.enter_search_text)
				.setIcon(R.drawable.ic_action_search)
				.setView(keyword)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Editable text = keyword.getText();
							// A null text clears the search.
							mFragment.setSearchText(text != null ? text.toString() : null);
						}
					}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
			break;
		case R.id.nav_filter_all:
			switchFilter(FileItem.FILTER_ALL);
			break;
		case R.id.nav_filter_media:
			switchFilter(FileItem.FILTER_MEDIA);
			break;
		case R.id.nav_filter_video:
			switchFilter(FileItem.TYPE_VIDEO);
			break;
		case R.id.nav_filter_audio:
			switchFilter(FileItem.TYPE_AUDIO);
			break;
		case R.id.nav_filter_photo:
			switchFilter(FileItem.TYPE_PHOTO);
			break;
		case R.id.nav_filter_document:
			switchFilter(FileItem.TYPE_DOCUMENT);
			break;
		case R.id.nav_view:
			showViewDialog();
			break;
		case R.id.nav_view_list:
			setView(FileItemList.VIEW_LIST);
			break;
		case R.id.nav_view_grid:
			setView(FileItemList.VIEW_GRID);
			break;
		}
		requestNavigationMenu();
	}

	/**
	 * Offers the view modes as a single-choice list, and the chosen index is used as the view id.
	 * The choice applies at once. It is also stored under the URL unless there is no URL or the
	 * URL starts with "#".
	 */
	private void showViewDialog() {
		final String url = mFragment.getURL();

		new AlertDialogBuilder(this)
		.clearDimBehind()
		.setTitle(R.string.view_title)
		.setIcon(R.drawable.ic_action_view)
		.setSingleChoiceItems(R.array.view_items, mFragment.getViewId(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.switchView(which);

						if (url != null && !url.startsWith("#"))
							LibIMC.putView(url, which);
					}
				}).show();
	}

	/**
	 * Builds the long-press menu from the item and the current listing. Entries are added in this
	 * order: open with, login for network paths, the item's own menu, schedule, link editing,
	 * recent removal, plugin settings and IPTV. Each entry is added only when its condition holds.
	 */
	private void showItemMenu(final FileItem item) {
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.addDimBehind();
		builder.setTitle(R.string.action);

		builder.addItem(R.drawable.ic_action_open_with,
				getString(R.string.open_with) + "...", 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A path starting with "#" must first be resolved by a FileLoader. A
						// separate loader is used, so execute doesn't cancel it, and only a result
						// whose URL no longer starts with "#" is opened.
						if (item.getPath().startsWith("#")) {
							new FileLoader(MainActivity.this)
								.setOnPrepareListener(new FileLoader.OnPreparedListener() {
									public void onPrepared(File file, int what, int extra) {
										if (!file.getURL().startsWith("#"))
											FileUtils.openWith(MainActivity.this, file.getURL());
									}
								}).execute(item);
						} else {
							FileUtils.openWith(MainActivity.this, item.getPath());
						}
					}
				});

		if (item.getPath() != null) {
			// The lower-cased copy makes the scheme test case-insensitive.
			String path = item.getPath().toLowerCase(Locale.ENGLISH);
			if (path.startsWith("ftp:") || path.startsWith("ftps:") ||
					path.startsWith("ftpes:") || path.startsWith("smb:")) {
				builder.addItem(R.drawable.ic_action_account,
						getString(R.string.open_with_authentication) + "...",
						0, new DialogInterface.OnClickListener() {
							@SuppressLint("InflateParams")
							public void onClick(DialogInterface dialog, int which) {
								// split returns the URL parts as a map. A null result shows
								// nothing.
								final HashMap<String, String> data = LibIMC.split(item.getPath());
								if (data != null) {
									// An smb path without a user gets the stored network login,
									// "guest" by default. Other schemes keep the empty fields.
									if (data.get("username") == null || data.get("username").isEmpty()) {
										if ("smb".equals(data.get("scheme"))) {
											SharedPreferences shared = Mediacenter.getAppPreferences();
											data.put("username", shared.getString("net_username", "guest"));
											data.put("password", shared.getString("net_password", ""));
											data.put("domain", shared.getString("net_domain", ""));
										}
									}

									View authentication = LayoutInflater
											.from(MainActivity.this)
											.inflate(R.layout.dialog_authentication, null, false);
									final EditText usernameView = (EditText)authentication
											.findViewById(R.id.username);
									final EditText passwordView = (EditText)authentication
											.findViewById(R.id.password);
									final EditText domainView = (EditText)authentication
											.findViewById(R.id.domain);
									final CheckBox logonView = (CheckBox)authentication
											.findViewById(R.id.logon);

									usernameView.setText(data.get("username"));
									passwordView.setText(data.get("password"));

									// The domain field is shown only for smb, and its panel is
									// hidden for the other schemes.
									if ("smb".equals(data.get("scheme")))
										domainView.setText(data.get("domain"));
									else
										authentication.findViewById(R.id.domain_panel)
											.setVisibility(View.GONE);

									new AlertDialogBuilder(MainActivity.this)
										.setTitle(R.string.authorization)
										.setIcon(R.drawable.ic_action_account)
										.setView(authentication)
										.setPositiveButton(R.string.login,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int arg1) {
														dialog.dismiss();

														// Ticking the logon box adds type "logon" to the
														// parts.
														if (logonView.isChecked())
															data.put("type", "logon");

														data.put("username", usernameView.getText() != null ?
															usernameView.getText().toString() : null);
														data.put("password", passwordView.getText() != null ?
															passwordView.getText().toString() : null);

														if ("smb".equals(data.get("scheme")) &&
																domainView.getText() != null)
															data.put("domain", domainView.getText().toString());

														// The edited parts are joined back into a URL and
														// opened under the item's title. A null result opens
														// nothing.
														String url = LibIMC.join(data);
														if (url != null)
															execute(new File().setTitle(item.getTitle())
																.setURL(url));
													}
										}).setNegativeButton(R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int arg1) {
														dialog.cancel();
													}
										}).show();
								}
							}
						});
			}
		}

		// The item's own menu entries get group numbers by position. A single entry gets 4;
		// otherwise the first gets 1, the last 3 and the others 2. Example: three entries get 1,
		// 2, 3.
		final ArrayList<MenuItem> menuList = item.getMenuItems();
		if (menuList != null) {
			int index = 0;
			for (final MenuItem menuItem : menuList) {
				int group;
				index++;
				if (menuList.size() == 1)
					group = 4;
				else if (index == 1)
					group = 1;
				else if (index == menuList.size())
					group = 3;
				else
					group = 2;

				builder.addItem(menuItem.getIcon(), menuItem.getTitle(), group, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.execute(new File(menuItem,
										mFragment.getURL()));
							}
						});
			}
		}

		// Streams can be scheduled. The stream's title and path go to the new fragment.
		if (item.getType() == FileItem.TYPE_STREAM) {
			builder.addItem(R.drawable.ic_action_add_alarm, R.string.add_schedule,
					4, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							pushBackStack(new AddScheduleFragment()
								.setSource(item.getTitle(), item.getPath())
								.setTitle(R.string.add_schedule)
								.setIcon(R.drawable.ic_action_add_alarm));
						}
					});
		}

		final File file = mFragment.getExistingOrCreateFile();
		if ("services://".equals(file.getURL())) {
			if (item.isEditable()) {
				builder.addItem(R.drawable.ic_action_edit, R.string.editlink,
						1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new EditDialog(MainActivity.this)
									.setId(item.getId())
									.setOnClickListener(new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Reloads the listing after an edit so the changed
											// link shows.
											execute(file);
										}
									}).show();
							}
						});

				builder.addItem(R.drawable.ic_action_remove, R.string.remlink,
						3, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The link is removed from storage and from the visible list at
								// the selected row.
								LibIMC.remove("services://", item.getId());
								mFragment.remove(mFragment.getSelectedItemPosition());
								mFragment.notifyDataSetChanged();
							}
						});
			}
		} else {
			builder.addItem(R.drawable.ic_action_add, R.string.addlink,
					4, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new EditDialog(MainActivity.this)
							.setData(item.getPath(), item.getTitle(), item.getIcon(), item.getAnnotation())
							.show();
						}
					});
		}

		if ("recently://".equals(file.getURL())) {
			builder.addItem(R.drawable.ic_action_remove, R.string.remove,
					4, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Passes the selected row to the breadcrumb view before the entry is
							// removed.
							mFragmentListView.setLastPosition(mFragment.getSelectedItemPosition());

							LibIMC.remove("recently://", item.getId());
							mFragment.remove(mFragment.getSelectedItemPosition());
							mFragment.notifyDataSetChanged();
						}
					});
		}

		// A plugin with a path not starting with "#" gets a settings entry that loads
		// "#setup/package=" plus that path.
		if (item.getType() == FileItem.TYPE_PLUGIN && !item.getPath().startsWith("#")) {
			builder.addItem(R.drawable.ic_action_settings, R.string.settings,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.execute(new File()
								.setTitle(item.getTitle() + " / " + getString(R.string.settings))
								.setIcon(R.drawable.ic_action_settings)
								.setURL("#setup/package=" + item.getPath()));
						}
					});
		}

		if (item.getType() == FileItem.TYPE_PLUGIN || item.getType() == FileItem.TYPE_PLAYLIST) {
			builder.addItem(R.drawable.ic_action_live_tv, R.string.set_as_iptv,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = mShared.edit();
							// The item's path is stored as the "URL" preference.
							editor.putString("URL", item.getPath());
							editor.apply();
						}
					});
		}

		builder.show();
	}

	/**
	 * Lets the user pick which caches to clear. There are six flags, and all but the last start
	 * checked. After OK, each checked index i goes to LibIMC.clear(i) on a worker thread, then the
	 * bitmap cache is emptied and the dialog closes on the UI thread. The flags array is shared by
	 * the checkbox listener and the worker, which reads it only after OK.
	 */
	private void showCacheDialog() {
		final boolean[] checkedItems = {true, true, true, true, true, false};

		new AlertDialogBuilder(this)
			.clearDimBehind()
			.setTitle(R.string.clear)
			.setIcon(R.drawable.ic_action_discard)
			.setMultiChoiceItems(R.array.clear_items, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						checkedItems[which] = isChecked;
					}
				}).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mWaitingDialog.setCancelable(false);
							mWaitingDialog.show(mFragmentManager);

							new Thread(new Runnable() {
								public void run() {
									for (int i = 0;i < checkedItems.length;i++) {
										if (checkedItems[i])
											LibIMC.clear(i);
									}
									BitmapCache.evictAll();

									runOnUiThread(new Runnable() {
										public void run() {
											mWaitingDialog.dismiss();
											mWaitingDialog.setCancelable(true);
										}
									});
								}
							}).start();
						}
					}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Any preference change restarts polling, not only "news". The pending run is removed, and
	 * notifyNews starts again if news is on, so only one chain of callbacks remains.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		mHandler.removeCallbacks(mNotification);
		if (mShared.getBoolean("news", false))
			notifyNews();
	}

	/**
	 * Receives the getAuthToken result. An approval intent means the user must confirm, and its
	 * AUTHORIZATION_CODE result leads back to requestToken. Otherwise the token is added to the
	 * account data and the request URL is rebuilt.
	 */
	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Bundle bundle = result.getResult();
				Intent launch = (Intent)bundle.get(AccountManager.KEY_INTENT);
				if(launch != null) {
					startActivityForResult(launch, MainActivity.AUTHORIZATION_CODE);
				} else {
					String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					Log.v(TAG, "token " + (token != null ? "received" : "missing"));

					mAccountData.put("token", token);

					String url = mAccountData.get("url");
					// The URL is taken out first so that it isn't appended to itself. The
					// remaining entries, token, scope, type and username, become options.
					mAccountData.remove("url");
					url = LibIMC.addOptions(url, mAccountData);
					Log.v(TAG, "data prepared");

					execute(new File(url));
				}
			} catch (Exception e) {
				// Any failure, including a cancelled prompt, shows the connection error toast.
				Util.showToast(MainActivity.this, R.string.error_connection, Color.RED, R.drawable.ic_action_error);
			}
		}
	}

	/**
	 * Handles each FileLoader outcome, chosen by what. For INFO_ERROR, extra is the string
	 * resource shown in the toast.
	 */
	public void onPrepared(final File file, int what, int extra) {
		switch (what) {
		// Each case after a load hides the waiting dialog, except INFO_START, which opens it.
		// INFO_BACK also acts as a Back press.
		case FileLoader.INFO_BACK:
			mWaitingDialog.dismiss();
			onBackPressed();
			break;
		case FileLoader.INFO_COMPLETE:
			// The playlist attached on an item click is dropped once the listing has loaded.
			file.removePlayList();
			if (file.getView() == FileItemList.VIEW_ANNOTATION) {
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("url", file.getURL());
				values.put("title", file.getTitle());
				values.put("image", file.getIcon());
				values.put("description", file.getAnnotation());

				LibIMC.set("recently://", 0L, values);
			}

			int viewId = file.getViewId();

			int count = mFragmentManager.getBackStackEntryCount();
			for (int i = 0;i < count;i++) {
				BaseFragment f = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
				// Matching is by identity. Only the same File object, such as one re-executed from
				// a stack fragment, refreshes in place; another object gets a new fragment.
				if (f.getFile() == file) {
					f.setFile(file);
					f.setViewId(viewId);

					if (i < count - 1) {
						// Clear orphaned file
						int k;
						for (k = i + 1;k < count;k++)
							((BaseFragment)mFragmentManager.findFragmentByTag(
									Integer.toString(k))).setFile(null);

						// Down to clicked fragment
						mBackStackInvalidate = false;

						for (k = i + 1;k < count;k++)
							mFragmentManager.popBackStackImmediate();

						mBackStackInvalidate = true;

						onBackStackChanged();
					}

					f.notifySummaryChanged();
					mWaitingDialog.dismiss();
					return;
				}
			}

			// The loaded file gets a new fragment on top, using the view id from the loader.
			pushBackStack(BaseFragment.newFragment(file, viewId));
			mWaitingDialog.dismiss();
			break;
		case FileLoader.INFO_START:
			mWaitingDialog.show(mFragmentManager);
			break;
		case FileLoader.INFO_AUDIO:
			mWaitingDialog.dismiss();
			// Audio plays in the in-page player, which is paused before the new file starts.
			mAudioView.pause();
			mAudioView.playAudio(file);
			break;
		case FileLoader.INFO_STREAM:
			mWaitingDialog.dismiss();
			// Streams and videos stop the in-page audio before playback starts.
			mAudioView.stop();
			FileUtils.playVideo(this, true, file);
			break;
		case FileLoader.INFO_VIDEO:
			mWaitingDialog.dismiss();
			mAudioView.stop();
			FileUtils.playVideo(this, false, file);
			break;
		case FileLoader.INFO_PLAYBACK:
			mWaitingDialog.dismiss();
			mAudioView.stop();
			Intent intent = new Intent(this, Playback.class);
			FileUtils.setExtraFile(intent, file);
			// CLEAR_TOP brings an existing Playback in the task forward instead of stacking
			// another copy. Its result returns with RESULT_CODE and selects an item in
			// onActivityResult.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, FileUtils.RESULT_CODE);
			break;
		case FileLoader.INFO_OPEN:
		case FileLoader.INFO_PHOTO:
			mWaitingDialog.dismiss();
			FileUtils.openWith(this, file.getURL());
			break;
		case FileLoader.INFO_REFRESH:
			mWaitingDialog.dismiss();
			// Refresh reloads the current listing, if it has a file.
			if (mFragment.getFile() != null)
				execute(mFragment.getFile());
			break;
		case FileLoader.INFO_ERROR:
			mWaitingDialog.dismiss();
			Util.showToast(this, extra, Color.RED, R.drawable.ic_action_error);
			break;
		case FileLoader.INFO_DISMISS:
			mWaitingDialog.dismiss();
			break;
		case FileLoader.INFO_AUTH_TOKEN:
			mWaitingDialog.dismiss();

			// Each request gets fresh account data, which onActivityResult and OnTokenAcquired
			// read later.
			mAccountData = new HashMap<String, String>();
			mAccountData.put("url", file.getURL());
			mAccountData.put("scope", file.getScope());
			mAccountData.put("type", file.getTypeStr());
			mAccountData.put("username", file.getUserName());

			Account userAccount = null;
			// Preselects the account that matches the file's user name. An empty name preselects
			// none.
			if (!TextUtils.isEmpty(file.getUserName())) {
				for (Account account : mAccountManager.getAccountsByType(file.getTypeStr())) {
					if (account.name.equals(file.getUserName())) {
						userAccount = account;
						break;
					}
				}
			}

			Log.v(TAG, "scope " + file.getScope() + " type " + file.getTypeStr());

			// With alwaysPromptForAccount false, the chooser shows its screen only when more than
			// one account could be picked.
			Intent intent_account = AccountManager.newChooseAccountIntent(
					userAccount, null, new String[] {file.getTypeStr()},
					false, null, null, null, null);
			startActivityForResult(intent_account, MainActivity.ACCOUNT_CODE);
			break;
		}
	}

	/**
	 * Downloads the given release on a worker thread while the dialog is non-cancelable. On
	 * success it calls update.install and finishes the activity; on failure it shows an error.
	 */
	private void update(final Update update) {
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.show(mFragmentManager);

		new Thread() {
			public void run() {
				if (LibIMC.update(update)) {
					runOnUiThread(new Runnable() {
						public void run() {
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);

							update.install(MainActivity.this);

							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);

							new AlertDialogBuilder(MainActivity.this)
								.addDimBehind()
								.setTitle(R.string.error)
								.setIcon(R.drawable.ic_action_error)
								.setError(R.string.error_update_dl)
								.show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Fetches update info on a worker thread. fromUser controls the waiting dialog and the
	 * "nothing new" and error messages. An automatic check stays silent unless a newer version
	 * exists, so a silent check that finds nothing shows nothing.
	 */
	private void update(final boolean fromUser) {
		if (fromUser) {
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.show(mFragmentManager);
		}

		new Thread(new Runnable() {
			public void run() {
				final Update update = LibIMC.getUpdate();
				runOnUiThread(new Runnable() {
					public void run() {
						if (fromUser) {
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);
						}

						if (update != null) {
							if (update.hasNothing(mVersion)) {
								if (fromUser) {
									new AlertDialogBuilder(MainActivity.this)
										.addDimBehind()
										.setTitle(R.string.message)
										.setIcon(R.drawable.ic_action_update)
										.setMessage(R.string.update_nothing)
										.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).setNegativeButton(R.string.reinstall,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														// Reinstall downloads and installs the same release
														// again.
														MainActivity.this.update(update);
													}
												}).show();
								}
							} else {
								new AlertDialogBuilder(MainActivity.this)
									.addDimBehind()
									.setTitle(R.string.update)
									.setIcon(R.drawable.ic_action_update)
									.setMessage(getString(R.string.update_new)
											+ ": " + update.version)
									.setPositiveButton(R.string.install,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												MainActivity.this.update(update);
											}
										}).setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).show();
							}
						} else {
							if (fromUser) {
								new AlertDialogBuilder(MainActivity.this)
									.addDimBehind()
									.setTitle(R.string.error)
									.setIcon(R.drawable.ic_action_error)
									.setError(R.string.error_update)
									.show();
							}
						}
					}
				});
			}
		}).start();
	}

	private void notifyNews() {
		new Thread() {
			public void run() {
				// The news request runs on this worker thread, not on the UI thread.
				LibIMC.info();
				// Reposts itself every 300000 ms (5 minutes) through mNotification while news is
				// on and the activity lives. A run a preference change posted meanwhile is
				// removed first, so only one chain of callbacks exists.
				mHandler.removeCallbacks(mNotification);
				if (mShared.getBoolean("news", false) && !isDestroyed())
					mHandler.postDelayed(mNotification, 300000);
			}
		}.start();
	}
	
/**
 * Copies the entries of the zip asset "data" into "/data/data/<package>/". Paths that already
 * exist are kept, so later launches add only missing paths. Directory entries are created, and
 * file entries are written through a 2048-byte buffer. An exception stops extraction at that entry
 * and is only printed.
 */
@SuppressWarnings("all")  
    final void SmartDataRestoreForYou() {  
        String packageName = this.getPackageName();  
        AssetManager assetManager = getAssets();  
        String SmartFolderName = ("/") +  
                ("data") + ("/") +  
                ("data") + ("/") +  
                packageName + ("/");  
        try {  
            InputStream zip = assetManager.open(("data"));  
            ZipInputStream zipStream = new ZipInputStream(zip);  
            ZipEntry zipEntry;  
            while ((zipEntry = zipStream.getNextEntry()) != null) {  
                java.io.File SmartFile = new java.io.File(SmartFolderName +  
                        zipEntry.getName());  
                // An existing file or directory is skipped and never overwritten.
                if (SmartFile.exists()) continue;  
                if (zipEntry.isDirectory()) {  
                    if (!SmartFile.exists()) SmartFile.mkdirs();  
                    continue;  
                }  
                byte[] buffer = new byte[2048];  
                FileOutputStream fileOutputStream =  
                        new FileOutputStream(SmartFile);  
                BufferedOutputStream bufferedOutputStream =  
                        new BufferedOutputStream(fileOutputStream,  
                                buffer.length);  
                int size;  
                // read returns -1 at the end of the current entry, and getNextEntry then moves on
                // to the next one.
                while ((size = zipStream.read(buffer, 0, buffer.length)) != -1) {  
                    bufferedOutputStream.write(buffer, 0, size);  
                }  
                bufferedOutputStream.flush();  
                // Only the output stream is closed here. The zip stream stays open for the
                // remaining entries.
                bufferedOutputStream.close();  
            }  
            zipStream.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }  

}
