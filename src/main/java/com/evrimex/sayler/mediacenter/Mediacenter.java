/*
 * Sets up process-wide state when the app starts and exposes it through static accessors, which
 * rely on onCreate having stored the instance. onCreate registers a preference listener, takes a
 * Wi-Fi multicast lock named "ssdp", initialises LibIMC, makes sure a web server password exists
 * and listens for media mount and unmount broadcasts. Preference changes and media events are
 * forwarded to LibIMC.sysevent as string maps whose "type" entry names the event kind. Callers can
 * read and write settings as strings, look up string resources by name, show toasts from any
 * thread and ask registered screens to refresh on one looper.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mediacenter extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected final static String TAG = Mediacenter.class.getSimpleName();
	private static Mediacenter sInstance;
	private static Handler sHandler;
	
	private WifiManager.MulticastLock mMulticastLock;
	private SharedPreferences mShared;
	private boolean mIsHighlighted;
	
	/**
	 * Tells LibIMC about the configuration change, then sends a "media" event. Any action other
	 * than MEDIA_MOUNTED is reported as "unmounted", which covers MEDIA_UNMOUNTED, the only other
	 * action the filter admits.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "onReceive");
			LibIMC.onConfigurationChanged(Mediacenter.this);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("type", "media");
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				map.put("action", "mounted");
			} else {
				map.put("action", "unmounted");
			}
			LibIMC.sysevent(map);
		}
	};
	
	/**
	 * Creates the handler lazily on the main looper. Locking on the class makes concurrent first
	 * callers share one instance, so work posted from any thread runs on the UI thread.
	 */
	private static Handler getHandler() {
		synchronized(Mediacenter.class) {
			if (sHandler == null) {
				sHandler = new Handler(Looper.getMainLooper());
			}
			return sHandler;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		
		mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mShared.registerOnSharedPreferenceChangeListener(this);
		
		final WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifi != null) {
			mMulticastLock = wifi.createMulticastLock("ssdp");
			mMulticastLock.acquire();
		}
		
		// The instance is stored before native init and the first preference pass, so code reached
		// from those calls can already use getInstance().
		sInstance = this;
		LibIMC.initNativeLibraries(this);
		// Passing a null key primes LibIMC and mIsHighlighted with the current settings, and sends
		// a "setting" event whose name is null.
		onSharedPreferenceChanged(mShared, null);
		
		String password = mShared.getString(Preferences.WEBSERVER_PASSWORD, null);
		// Only an absent password gets the default, so a value the user stored is never
		// overwritten. convprop is called afterwards, when the key is known to exist.
		if (password == null) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(Preferences.WEBSERVER_PASSWORD, Preferences.WEBSERVER_AUTH_DEFAULT);
			editor.apply();
		}
		
		LibIMC.convprop(Preferences.WEBSERVER_PASSWORD, true);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry file: URIs, and a filter without a data scheme would not
		// match them.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);

		ArrayList<String> list = Mediacenter.getExternalDirs();
		for (String item : list) {
			Log.v(TAG, "Storage " + item);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "onLowMemory");
		
		// Frees native resources and empties the bitmap cache; the same static release is
		// reachable from other code.
		Mediacenter.release();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "onTerminate");
		
		// Undoes the registrations made in onCreate. The lock is checked for null because it is
		// only created when the Wi-Fi service exists.
		unregisterReceiver(mReceiver);
		mShared.unregisterOnSharedPreferenceChangeListener(this);
		if (mMulticastLock != null) {
			mMulticastLock.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "onSharedPreferenceChanged");

		// The sharedPreferences argument is ignored, and the whole preference set is handed to
		// LibIMC on every change, whatever the key. "highlighted" defaults to true when it was
		// never stored.
		LibIMC.onSharedPreferenceChanged(mShared);
		mIsHighlighted = mShared.getBoolean(Preferences.HIGHLIGHTED, true);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "setting");
		map.put("name", key);
		LibIMC.sysevent(map);
	}
	
	public boolean isHighlighted() {
		return mIsHighlighted;
	}
	
	public static Mediacenter getInstance() {
		return sInstance;
	}
	
	public static Resources getAppResources() {
		return getInstance().getResources();
	}
	
	public static SharedPreferences getAppPreferences() {
		return getInstance().getPreferences();
	}
	
	/**
	 * Returns the external cache path when the platform reports one, otherwise the internal cache
	 * path, and null only if both directories are null.
	 */
	public static String getAppCacheDir() {
		File dir = null;
		try {
			dir = getInstance().getExternalCacheDir();
		} finally {
			if (dir != null && dir.getAbsolutePath() != null) {
				return dir.getAbsolutePath();
			}
		}
		
		// fall back to the internal cache
		try {
			dir = getInstance().getCacheDir();
		} finally {
			if (dir != null) {
			    return dir.getAbsolutePath();
			}
		}
		
		return null;
	}
	
	/**
	 * Prefers the shared external storage root and falls back to getAppCacheDir, so the result can
	 * still be null.
	 */
	public static String getAppStorageDir() {
		File dir = null;
	    try {
			dir = Environment.getExternalStorageDirectory();
		} finally {
			if (dir != null && dir.getAbsolutePath() != null) {
				return dir.getAbsolutePath();
			}
		}
		
		// fall back to the application cache
		return getAppCacheDir();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static ArrayList<String> getExternalDirs() {
		ArrayList<String> ret = new ArrayList<String>();
		if (Util.hasKitKat()) {
			File[] dirs = getInstance().getExternalFilesDirs(null);
			if (dirs != null) {
				for (File itr : dirs) {
					if (itr != null) {
						ret.add(itr.getAbsolutePath());
					}
		        }
			}
		}
		return ret;
	}
	
	public ArrayList<FileItem> getApplications() {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		final PackageManager pm = getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ri = pm.queryIntentActivities(i, 0);
		Collections.sort(ri, new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo it : ri) {
			final ActivityInfo act = it.activityInfo;
			FileItem tmp = new FileItem();
			tmp.setTitle(act.loadLabel(pm).toString());
			tmp.setPath("package://" + act.packageName + "/" + act.name);
			tmp.setAlbum(act.packageName);
			items.add(tmp);
		}
		return items;
	}
	
	/**
	 * Resolves a resource name such as "foo" to the field R.string.foo by reflection. Any failure,
	 * such as a missing field, is printed and gives null.
	 */
	public synchronized String getString(String name) {
		String sid = null;
		try {
			final int id = R.string.class.getField(name).getInt(null);
			sid = getString(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sid;
	}
	
	public synchronized String[] getArray(String name) {
		String[] sa = null;
		try {
			final int id = R.array.class.getField(name).getInt(null);
			sa = getResources().getStringArray(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sa;
	}
	
	/**
	 * A stored Boolean comes back as "true" or "false". Any other key is read with getString, so
	 * an unset key gives null.
	 */
	public synchronized String getSetting(String key) {
		final Map<String, ?> prefs = getPreferences().getAll();
		if (prefs.get(key) instanceof Boolean) {
			return (getPreferences().getBoolean(key, Preferences.getDefaultBooleanValue(key)) ? "true" : "false");
		} else {
			return getPreferences().getString(key, null);
		}
	}

	/**
	 * The reverse of getSetting: a boolean setting, or an unset one given "true" or "false", is
	 * stored as a Boolean, any other value as a String.
	 */
	public synchronized void setSetting(String key, String val) {
		SharedPreferences.Editor editor = getPreferences().edit();
		final Object old = getPreferences().getAll().get(key);
		// For example, setSetting("k", "true") with k unset stores Boolean true, but with k
		// already holding a String it stores the text "true".
		if (old instanceof Boolean || (old == null && ("true".equals(val) || "false".equals(val)))) {
			editor.putBoolean(key, Boolean.parseBoolean(val));
		} else {
			editor.putString(key, val);
		}
		editor.apply();
	}

	public synchronized void displayMessage(String msg, boolean error) {
		// The prefix "@string/" is 8 characters, so "@string/foo" is looked up as "foo". The text
		// can be null if that lookup fails.
		final String text = (msg.startsWith("@string/") ? getString(msg.substring(8)) : msg);
		// Toasts must be shown on the UI thread, so the work is posted to the main-looper handler.
		// Errors show red text with the error icon; other messages show white text with the
		// warning icon.
		getHandler().post(new Runnable() {
			public void run() {
				if (error) {
					Util.showToast(getInstance(), text, Color.RED, R.drawable.ic_action_error);
				} else {
					Util.showToast(getInstance(), text, Color.WHITE, R.drawable.ic_action_warning);
				}
			}
		});
	}
	
    /**
     * Refreshes the current list 
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Listeners are held through weak references, so registering does not keep them reachable. The
     * class lock guards _list together with refreshAll.
     */
    public void registerRefreshListener(OnRefreshListener listener) {
        if (listener != null) {
            synchronized(Mediacenter.class) {
                _list.add(new WeakReference<OnRefreshListener>(listener));
            }
        }
    }

    public void unregisterRefreshListener(OnRefreshListener listener) {
        if (listener != null) {
            synchronized(Mediacenter.class) {
                for (WeakReference<OnRefreshListener> ref : _list) {
                    if (ref.get() == listener) {
                        // Breaking right after the removal is required, because continuing the
                        // for-each over a modified ArrayList would throw
                        // ConcurrentModificationException.
                        _list.remove(ref);
                        break;
                    }
                }
            }
        }
    }
    
    public void refreshAll() {
    	// Listeners are called on _handler's thread while the class lock is held. Cleared
    	// references are skipped.
    	_handler.post(new Runnable() {
    		public void run() {
    			synchronized(Mediacenter.class) {
    				for (WeakReference<OnRefreshListener> ref : _list) {
    					final OnRefreshListener listener = ref.get();
    					if (listener != null) {
    						listener.onRefresh();
    					}
    				}
    			}
    		}
    	});
    }
	
    /**
     * Created when this object is constructed, so it is bound to the looper of the constructing
     * thread.
     */
    private Handler _handler = new Handler();
    private ArrayList<WeakReference<OnRefreshListener>> _list = new ArrayList<WeakReference<OnRefreshListener>>();
	
	/**
	 * Valid only after onCreate has assigned mShared.
	 */
	private SharedPreferences getPreferences() {
		return mShared;
	}
	
	public static void release() {
        Log.d(TAG, "release");

        LibIMC.release();
        BitmapCache.evictAll();
	}
}
