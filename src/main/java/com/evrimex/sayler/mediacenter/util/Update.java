/*
 * Compares a server version with the current one part by part, and installs a downloaded package
 * through a view intent.
 */
package com.evrimex.sayler.mediacenter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * An update offered by the update server: its version and the package URL. LibIMC.update
 * downloads the package and sets path.
 */
public class Update {
	public String version;
	public String url;
	public String path;

	public Update(String version, String url) {
		this.version = version;
		this.url = url;
	}

	/**
	 * True when this version is not newer than the given one. Versions compare by their dotted
	 * numbers, so "0.3.10" is newer than "0.3.9"; a missing number counts as 0.
	 */
	public boolean hasNothing(String current) {
		String[] a = String.valueOf(version).split("\\.");
		String[] b = String.valueOf(current).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Extra parts count as 0, so "1.2" and "1.2.0" are equal and hasNothing returns true.
			int x = i < a.length ? number(a[i]) : 0;
			int y = i < b.length ? number(b[i]) : 0;
			if (x != y) return x < y;
		}
		return true;
	}

	private static int number(String part) {
		try {
			// Non-digits are stripped first, so "2-beta" counts as 2; a part with no digits or too
			// many to fit an int counts as 0, as does a null version, which is read as "null".
			return Integer.parseInt(part.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void install(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// path must be set before this call, or new File fails.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
