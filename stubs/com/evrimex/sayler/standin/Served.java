/*
 * Part of the engine stand-in (see ShadowLibIMC): the answers of plugins. The engine runs plugins
 * and the stand-in has none, so a test (serve) or the Launcher's caller (-Dimc.serve=FILE, a JSON
 * array of answers) puts the answers in; prepare looks a URL up here first. The options of a URL
 * (what addOptions appended) match in any order.
 *
 * An answer in the file: {"url": "#search", "type": 6, "view": 6, "message": "Search for", ...}
 * with the FileItemList fields title, icon, viewtype, filterable, message, keyword, username,
 * password, error, next, previous, seekable, direct, scope, typestr, actions, items [{title, path,
 * type, icon, quality, annotation}] and preferences [{name, label, type, summary, default,
 * encrypted, uses, entries [[label, value], ...]}]; type (the File's type) is by the URL when left
 * out. An answer's own path is the URL it resolves the file to (a playback answer's stream).
 */
package com.evrimex.sayler.standin;

import android.os.Parcel;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.file.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class Served {
	private static final HashMap<String, Parcel> sAnswers = new HashMap<>();
	private static boolean sLoaded;

	private Served() {
	}

	/**
	 * Puts in the answer to a URL: the File's type and its item list.
	 */
	public static synchronized void serve(String url, int type, FileItemList list) {
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(type);
		list.writeToParcel(parcel, 0);
		Parcel old = sAnswers.put(key(url), parcel);
		if (old != null) old.recycle();
	}

	static synchronized void clear() {
		for (Parcel parcel : sAnswers.values()) parcel.recycle();
		sAnswers.clear();
		sLoaded = false;
	}

	/**
	 * Gives the file a fresh copy of the answer to its URL; false when there is none.
	 */
	static synchronized boolean prepare(File file) {
		if (!sLoaded) load(System.getProperty("imc.serve"));
		Parcel parcel = sAnswers.get(key(file.getURL()));
		if (parcel == null) return false;
		parcel.setDataPosition(0);
		int type = parcel.readInt();
		FileItemList list = new FileItemList(parcel);
		Listing.set(file, list, type);
		// An answer with a path (a playback answer) resolves the file's URL to it.
		if (list.getPath() != null) Listing.write(file, "mURL", list.getPath());
		return true;
	}

	/**
	 * The URL with its options in one order.
	 */
	static String key(String url) {
		int q = url != null ? url.indexOf('?') : -1;
		if (q < 0) return url;
		String[] options = url.substring(q + 1).split("&");
		Arrays.sort(options);
		return url.substring(0, q + 1) + String.join("&", options);
	}

	private static void load(String path) {
		sLoaded = true;
		if (path == null || path.isEmpty()) return;
		try {
			JSONArray answers = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			for (int i = 0; i < answers.length(); i++) {
				JSONObject a = answers.getJSONObject(i);
				String url = a.getString("url");
				serve(url, a.optInt("type", Urls.type(url)), list(a));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalArgumentException("imc.serve " + path, e);
		}
	}

	private static String text(JSONObject o, String name) {
		return o.isNull(name) ? null : o.optString(name);
	}

	private static FileItemList list(JSONObject a) throws JSONException {
		ArrayList<FileItem> items = null;
		JSONArray array = a.optJSONArray("items");
		if (array != null) {
			items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String path = text(o, "path");
				items.add(new FileItem(new MenuItem(text(o, "title"), path, text(o, "icon")), i + 1,
						o.optInt("type", Urls.type(path)), null, text(o, "annotation"), 0, 0, null, text(o, "quality"),
						null, 0, null, -1, false, false, true, null, null));
			}
		}
		ArrayList<Preference> preferences = null;
		array = a.optJSONArray("preferences");
		if (array != null) {
			preferences = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				ArrayList<Preference.Entry> entries = null;
				JSONArray e = o.optJSONArray("entries");
				if (e != null) {
					entries = new ArrayList<>();
					for (int k = 0; k < e.length(); k++) {
						entries.add(new Preference.Entry(e.getJSONArray(k).getString(0), e.getJSONArray(k).getString(1)));
					}
				}
				preferences.add(new Preference(text(o, "name"), text(o, "label"), o.optInt("type"), text(o, "summary"),
						text(o, "default"), null, entries, o.optBoolean("encrypted"), text(o, "uses")));
			}
		}
		return new FileItemList(new FileItem(new MenuItem(text(a, "title"), text(a, "path"), text(a, "icon")), 0, 0, null, null,
				0, 0, null, null, null, 0, null, 0, false, false, true, null, null),
				a.optInt("view"), text(a, "viewtype"), a.optBoolean("filterable"), text(a, "message"), text(a, "keyword"),
				text(a, "username"), text(a, "password"), text(a, "error"), text(a, "next"), text(a, "previous"),
				a.optBoolean("seekable"), a.optBoolean("direct"), items, preferences,
				text(a, "scope"), text(a, "typestr"), text(a, "actions"));
	}
}
