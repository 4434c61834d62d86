/*
 * Static helpers for platform level checks, time and extension formatting, bitmap fitting, network
 * state, immersive mode, styled toasts and the bundled changelog. They share no state, and only
 * the toast and changelog helpers read app resources or assets.
 */
package com.evrimex.sayler.mediacenter.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Util {

	/**
	 * Each check compares the running SDK level with the code of the named release, so it is true
	 * on that release and later.
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasAndroid7() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * "mm:ss", e.g. 75000 ms gives "01:15".
	 */
	public static String getDuration(int msec) {
		// Negative times count as 0, and minutes do not wrap, so 3675000 ms gives "61:15".
		int sec = Math.max(msec, 0) / 1000;
		return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
	}

	/**
	 * "HH:mm:ss", e.g. 3675000 ms gives "01:01:15".
	 */
	public static String getDurationLong(int msec) {
		int sec = Math.max(msec, 0) / 1000;
		// Hours do not wrap at 24 and widen past two digits, so 360000000 ms gives "100:00:00".
		return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	/**
	 * The extension of the last path segment with its dot, e.g. ".iso", or null when it has none.
	 */
	public static String getExtension(String url) {
		if (url == null) return null;
		int dot = url.lastIndexOf('.');
		// The dot must come after the last slash: "/a.b/c" has none there and gives null, "movie."
		// gives ".", and ".config" gives ".config".
		return dot > url.lastIndexOf('/') ? url.substring(dot) : null;
	}

	/**
	 * Scales to fit inside width x height, keeping the aspect ratio. A non-positive size keeps the
	 * bitmap as it is.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return bitmap;
		}
		// The smaller ratio wins: 1920x1080 into 320x240 uses 1/6 and gives 320x180, and a small
		// bitmap is enlarged the same way.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Each side keeps at least one pixel, so 2000x1 into 100x100 gives 100x1 rather than a
		// zero height.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the result is false.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static void hideSystemUiBar(Activity activity) {
		// In sticky immersive mode a swipe shows the bars only briefly.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void showToast(Context context, int text, int color, int icon) {
		showToast(context, context.getString(text), color, icon);
	}

	/**
	 * A long toast with the text in the given colour after the icon.
	 */
	public static void showToast(Context context, String text, int color, int icon) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		TextView view = new TextView(context);
		// One padding value serves both as the inner padding and as the gap between icon and text.
		int padding = context.getResources().getDimensionPixelSize(R.dimen.normal_padding);
		view.setPadding(padding, padding, padding, padding);
		view.setBackgroundResource(R.drawable.dialog_background);
		view.setGravity(Gravity.CENTER_VERTICAL);
		// An icon of 0 leaves the text without an image.
		view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		view.setCompoundDrawablePadding(padding);
		view.setTextColor(color);
		view.setText(text);
		toast.setView(view);
		toast.show();
	}

	/**
	 * The changelog the app ships (the plain text asset "changelog") as HTML, a line each; empty
	 * when it cannot be read.
	 */
	public static String getChanges() {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				Mediacenter.getInstance().getAssets().open("changelog"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is HTML-escaped before the break tag, so characters such as < in the
				// changelog display as text.
				sb.append(TextUtils.htmlEncode(line)).append("<br>");
			}
		} catch (IOException e) {
			// On a read error the lines read so far are returned, possibly none.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
