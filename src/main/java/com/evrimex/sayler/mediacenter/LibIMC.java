/*
 * A static bridge to native code, where nearly every method is declared native and runs in the
 * libraries that initNativeLibraries loads. The only Java bodies are initNativeLibraries and two
 * getURL overloads that pass a File's URL or a FileItem's path to the native String form.
 * DemoPlayback uses the player group to report the playlist, the current index and title, a
 * numeric state, and the position and duration in seconds, and uses isPrepareable to choose
 * between its loader and direct playback.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Demo;
import com.evrimex.sayler.mediacenter.util.Update;

import java.util.ArrayList;
import java.util.HashMap;

public class LibIMC {
	protected static final String TAG = LibIMC.class.getSimpleName();

	public static final int RECORD_ERR_URL   = -1;
	public static final int RECORD_ERR_BEGIN = -2;
	public static final int RECORD_ERR_END   = -3;

	/**
	 * Guarded by the class lock and set only after init returns, so if a library load or init
	 * throws, a later call tries again.
	 */
	private static boolean hasNativeLoaded = false;
	/**
	 * Must run before any native method here is called; until the libraries are loaded those calls
	 * fail with UnsatisfiedLinkError.
	 */
	static void initNativeLibraries(Context context) {
		// The logged time includes waiting for the lock and is logged even when everything was
		// already loaded.
		long start = System.currentTimeMillis();
		synchronized (LibIMC.class) {
			if (!hasNativeLoaded) {
				System.loadLibrary("c++_shared");
				System.loadLibrary("uchardet_evrimex");
				System.loadLibrary("iconv_evrimex");
				System.loadLibrary("bluray_evrimex");
				System.loadLibrary("avutil_evrimex");
				System.loadLibrary("avcodec_evrimex");
				System.loadLibrary("avformat_evrimex");
				System.loadLibrary("swresample_evrimex");
				System.loadLibrary("microhttpd_evrimex");
				System.loadLibrary("mediacenter_evrimex");
				// The native init runs once, inside the lock, after every library is loaded.
				init(context);
				hasNativeLoaded = true;
			}
		}
		long finish = System.currentTimeMillis();
		Log.i(TAG, "Initialized per " + (finish - start) + " ms");
	}

	public static native ArrayList<Device> getDevices();

	public static native Update getUpdate();

	public static native boolean update(Update info);

	public static native Demo getDemos();

	public static native String getLabel(String info);

	public static native String getBDLink(String path);

	public static native String addOptions(String path, HashMap<String, String> option);

	public static native String join(HashMap<String, String> option);

	public static native String replace(String pattern, String text, int gflags, int flags);

	public static native HashMap<String, String> split(String text);

	public static native void sysevent(HashMap<String, String> option);

	public static native void event(String props);

	public static native int getType(String path);

	public static native int getView(String path, int type);

	public static native int getTrack(String path);

	public static native void setTrack(String path, int track);

	public static native int getTime(String path);

	public static native int getTimePercent(String path);

	public static native void putTime(String path, int mseconds, int duration);

	public static native Object meta(String path);

	public static native void putView(String path, int view);

	public static native String getMimeType(String url);

	public static native Object loadBitmap(String path, boolean background);

	public static native String getNativeURL(String path, boolean strict,
		String name, HashMap<String, String> option);

	public static native HashMap<String, String> get(String path, long track);

	public static native boolean set(String path, long track, HashMap<String, String> params);

	public static native void remove(String path, long track);

	public static native void exchange(long track1, long track2);

	public static native String getURL(String path, HashMap<String, String> option);
	/**
	 * Uses the File's URL as the path argument.
	 */
	public static String getURL(File file, HashMap<String, String> option) {
		return getURL(file.getURL(), option);
	}
	/**
	 * Uses the FileItem's path as the path argument.
	 */
	public static String getURL(FileItem fi, HashMap<String, String> option) {
		return getURL(fi.getPath(), option);
	}

	public static native void prepare(File file);

	public static native boolean isFolder(String path);

	public static native void convprop(String text, boolean secure);

	public static native boolean rooted();

	public static native void reset();

	public static native void interrupt();

	public static native void release();

	public static native void cancelRecord(long value);

	public static native void resumeRecord(long value);

	public static native void removeRecord(long value);

	public static native ArrayList<Record> getRecords();

	public static native int addRecord(String url, String cookie,
		String title, String subtitle, int start, String description);

	public static native HashMap<String, String> getRunables();

	public static native boolean isRunable(String library, String package_name);

	public static native void addRunable(String library,
		String packageName);

	public static native void removeRunable(String library,
		String packageName);

	public static native void onSharedPreferenceChanged(
		SharedPreferences shared);

	public static native void onConfigurationChanged(Context context);

	/* properties */
	public static native void setprop(String key, String value, boolean secure);

	public static native String getprop(String key, boolean secure);

	/* Player */
	public static native boolean isPrepareable(String path);

	/**
	 * DemoPlayback passes null when playback ends.
	 */
	public static native void setPlayingList(ArrayList<String> playlist);

	/**
	 * DemoPlayback passes the track index and a display title, and 0 with null when playback ends.
	 */
	public static native void setPlaying(int index, String library);

	/**
	 * DemoPlayback passes 1 when a track starts loading, 2 on prepare or play, 3 on pause and 4 on
	 * error.
	 */
	public static native void setPlayingState(int state);

	/**
	 * DemoPlayback passes seconds.
	 */
	public static native void setPlayingPosition(int progress);

	/**
	 * DemoPlayback passes seconds.
	 */
	public static native void setPlayingDuration(int duration);

	public static native boolean info();

	public static native void init(Context context);

	public static native void clear(int what);
}
