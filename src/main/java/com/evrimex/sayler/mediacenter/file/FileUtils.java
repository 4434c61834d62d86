/*
 * Routes media files to players and other apps. setExtraFile and getExtraFile hand a File to
 * another activity through one static Parcel, and the Intent carries only a boolean flag; the
 * reader rewinds, decodes and recycles that parcel, so each hand-off can be read once. playVideo
 * gets the URL and headers from LibIMC, then starts the internal player activity or a view Intent,
 * depending on a stored preference. openWith, launch and openGooglePlay start other apps, and they
 * log failures, with some also showing an error toast.
 */
package com.evrimex.sayler.mediacenter.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.Playback;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.TVPlayback;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.HashMap;

public class FileUtils
{
	/**
	 * Extra key used when the File travels as a Parcelable extra; getExtraFile reads it whenever
	 * the parcel flag is absent.
	 */
	public static final String EXTRA_FILE = "FILE";
	/**
	 * Boolean flag key, set by setExtraFile, telling getExtraFile to decode the static parcel
	 * instead of an Intent extra.
	 */
	private static final String EXTRA_FILE_PARCEL = "FILE_PARCEL";
	public static final String EXTRA_LIST = "LIST";
	public static final String EXTRA_POSITION = "POSITION";
	public static final String EXTRA_ITEM = "ITEM";
	public static final String EXTRA_URL = "URL";
	public static final String EXTRA_VIEW = "VIEW";
	public static final String EXTRA_FILTER = "FILTER";

	/**
	 * Request code passed to startActivityForResult when the internal player is started.
	 */
	public static final int RESULT_CODE = 0;
	protected static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Holds at most one serialized File between setExtraFile and getExtraFile, guarded by the
	 * class lock; it is null before any write and after each read.
	 */
	private static Parcel sExtraParcel;
	/**
	 * Returns null when the flag is set but the parcel was already consumed, or when neither extra
	 * is present.
	 */
	public static File getExtraFile(Intent in)
	{
		File file = null;
		if (in.getBooleanExtra(EXTRA_FILE_PARCEL, false)) {
			synchronized (FileUtils.class) {
				if (sExtraParcel != null) {
					// writeToParcel left the position at the end of the data, so it must be
					// rewound before createFromParcel can read from the start.
					sExtraParcel.setDataPosition(0);
					file = File.CREATOR.createFromParcel(sExtraParcel);
					// Recycling and clearing means a second read of the same Intent, or of any
					// flagged Intent, returns null.
					sExtraParcel.recycle();
					sExtraParcel = null;
				}
			}
		} else {
			file = in.getParcelableExtra(EXTRA_FILE);
		}
		return file;
	}

	/**
	 * The file is written into the shared parcel, not into the Intent, so calling this again
	 * before the receiver reads replaces the earlier file; file must not be null.
	 */
	public static void setExtraFile(Intent i, File file)
	{
		synchronized (FileUtils.class) {
			if (sExtraParcel != null) {
				sExtraParcel.recycle();
			}
			sExtraParcel = Parcel.obtain();
			file.writeToParcel(sExtraParcel, 0);
		}
		i.putExtra(EXTRA_FILE_PARCEL, true);
	}

	/**
	 * The preference key is "streamplayer" when streaming and "videoplayer" otherwise, with
	 * "internal" as the default; values other than internal, mxplayer and system build the Intent
	 * but start nothing.
	 */
	public static void playVideo(final Activity activity, final boolean streaming, File file)
	{
		String name, player;

		// Passed to LibIMC.getURL, and only the mxplayer branch reads it afterwards.
		final HashMap<String, String> headers = new HashMap<>();
		final String url = LibIMC.getURL(file, headers);
		if (TextUtils.isEmpty(url)) {
			Log.e(TAG, "Couldn't open video because url is empty!");
			return;
		}

		name = streaming ? "streamplayer" : "videoplayer";
		player = Mediacenter.getAppPreferences().getString(name, "internal");

		if ("internal".equals(player)) {
			// The internal player gets the File through setExtraFile rather than the URL, using
			// TVPlayback for streams and Playback otherwise.
			Intent i = new Intent(activity, streaming ? TVPlayback.class : Playback.class);
			setExtraFile(i, file);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivityForResult(i, RESULT_CODE);
			return;
		}

		Uri data;
		try {
			data = Uri.parse(url);
		} catch (Exception e) {
			Log.e(TAG, "Couldn't parse " + url);
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The type is always "video/mpeg" whatever the real format, so external apps are matched
		// on that type.
		i.setDataAndType(data, "video/mpeg");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if ("mxplayer".equals(player)) {
			try {
				i.putExtra("decode_mode", (byte) 1);
				i.putExtra("fast_mode", true);
				i.putExtra("title", file.getTitle());
				i.putExtra("position", 0);
				i.putExtra("return_result", false);
				if (headers.size() > 0) {
					// Flattens the map into alternating name and value slots; for example two
					// headers A=1 and B=2 give length 4, ["A","1","B","2"], in HashMap iteration
					// order.
					String[] headers_array = new String[headers.size() * 2];
					int j = 0;
					for (String header : headers.keySet()) {
						headers_array[j++] = header;
						headers_array[j++] = headers.get(header);
					}
					i.putExtra("headers", headers_array);
				}
				// A first package is tried, then a second on ActivityNotFoundException; if neither
				// is installed the failure is only logged.
				i.setPackage("com.mxtech.videoplayer.pro");
				activity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Can't find MX Video Player Pro");
				try {
					i.setPackage("com.mxtech.videoplayer.ad");
					activity.startActivity(i);
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "Can't find MX Video Player");
				}
			}
		} else if ("system".equals(player)) {
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Can't find system video player");
				try {
					// setData clears the type set by setDataAndType, so the retry lets any
					// activity that handles the URI alone match.
					i.setData(data);
					activity.startActivity(i);
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "Can't find system video player");
					Util.showToast(activity, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
				}
			}
		}
	}

	/**
	 * Opens a path in whatever app handles it; a path type is kept only for video or audio,
	 * otherwise the type comes from the URL.
	 */
	public static void openWith(Context context, String path)
	{
		String type = LibIMC.getMimeType(path);
		// For example "image/jpeg" becomes null here, while "video/mp4" is kept.
		if (type != null && !type.startsWith("video/") && !type.startsWith("audio/")) {
			type = null;
		}
		String url = LibIMC.getURL(path, null);
		if (!TextUtils.isEmpty(url)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri data;
			try {
				data = Uri.parse(url);
			} catch (Exception e) {
				Log.e(TAG, "Couldn't parse " + url);
				Util.showToast(context, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
				return;
			}
			try {
				// If getMimeType also returns null for the URL, the Intent carries no type.
				if (type == null) type = LibIMC.getMimeType(url);
				i.setDataAndType(data, type);
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Execute fully " + url + " failed!");
				try {
					// Dropping the type widens matching to any handler of the URI; the toast
					// appears only if that also fails.
					i.setData(data);
					context.startActivity(i);
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "Execute " + url + " failed!");
					Util.showToast(context, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
				}
			}
		} else {
			Log.e(TAG, "Couldn't open with... because url is empty!");
			Util.showToast(context, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
		}
	}

	/**
	 * Returns false on any exception; a null launch Intent is turned into
	 * ActivityNotFoundException so it takes the same failure path.
	 */
	public static boolean launch(Context context, String packageName, String activityName)
	{
		boolean success = true;
		try {
			Intent i;
			if (activityName != null) {
				i = new Intent(Intent.ACTION_MAIN);
				i.setComponent(new ComponentName(packageName, activityName));
				i.addCategory(Intent.CATEGORY_LAUNCHER);
			} else {
				i = context.getPackageManager().getLaunchIntentForPackage(packageName);
			}
			if (i == null) throw new ActivityNotFoundException();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	public static void openGooglePlay(Context context, String packageName)
	{
		try {
			// Android 7 and later use the https store page, older versions use the market scheme;
			// either falls back to the https page, and other exceptions are only printed.
			if (Util.hasAndroid7()) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
			}
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
