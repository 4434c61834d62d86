/*
 * Stand-in for Mediacenter's native engine (the libraries LibIMC loads cannot be had): a
 * Robolectric shadow of LibIMC, registered in robolectric.properties. It computes every answer
 * from its input, the local file system, the app's own preferences and its in-memory tables.
 * Settings of the stand-in are Java system properties named imc.*. See ENGINE.md.
 */
package com.evrimex.sayler.standin;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrimex.sayler.mediacenter.Device;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Demo;
import com.evrimex.sayler.mediacenter.util.Update;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;

@Implements(LibIMC.class)
public class ShadowLibIMC {
	private static final HashMap<String, Table> sTables = new HashMap<>();
	private static final HashMap<String, String> sProps = new HashMap<>();
	private static final HashMap<String, String> sSecureProps = new HashMap<>();
	private static final HashMap<String, int[]> sTimes = new HashMap<>();
	private static final HashMap<String, Integer> sViews = new HashMap<>();
	private static final HashMap<String, Integer> sTracks = new HashMap<>();
	private static final HashMap<String, String> sRunables = new HashMap<>();

	/**
	 * The player mirror: what the player in front reports, as the web remote shows it.
	 */
	static ArrayList<String> sPlayingList;
	static int sPlayingIndex;
	static String sPlayingTitle;
	static int sPlayingState, sPlayingPosition, sPlayingDuration;
	/**
	 * The last playback event (what the plugin of the playing item is told).
	 */
	static String sEvent;

	/**
	 * Forgets all the engine kept (Host.finish calls it after each test; Robolectric runs no
	 * @Resetter of a shadow that robolectric.properties names).
	 */
	public static synchronized void resetState() {
		sTables.clear();
		sProps.clear();
		sSecureProps.clear();
		sTimes.clear();
		sViews.clear();
		sTracks.clear();
		sRunables.clear();
		sEvent = null;
		sPlayingList = null;
		sPlayingIndex = sPlayingState = sPlayingPosition = sPlayingDuration = 0;
		sPlayingTitle = null;
		Updates.reset();
		WebRemote.stop();
		Served.clear();
		Epg.reset();
		Records.reset();
	}

	/**
	 * The tables, made on first use; services:// starts with the built-in rows and sources://
	 * with the default guide source.
	 */
	static synchronized Table table(String name) {
		Table table = sTables.get(name);
		if (table == null) {
			table = new Table();
			sTables.put(name, table);
			if (File.HOME.equals(name)) {
				builtIn(table, File.FILEMANAGER, "filemanager", FileItem.TYPE_DEVICE);
				builtIn(table, File.NET, "net", FileItem.TYPE_SERVER);
				builtIn(table, File.FTP, "ftp", FileItem.TYPE_SERVER);
				builtIn(table, File.RECENTLY, "recently", FileItem.TYPE_COLLECTION);
			} else if (File.SOURCES.equals(name)) {
				HashMap<String, String> row = new HashMap<>();
				row.put("url", com.evrimex.sayler.mediacenter.Preferences.TV_SOURCE_DEFAULT);
				table.insert(row);
			}
		}
		return table;
	}

	private static void builtIn(Table table, String url, String title, int type) {
		HashMap<String, String> row = new HashMap<>();
		row.put("url", url);
		row.put("title", Mediacenter.getInstance().getString(title));
		row.put("type", String.valueOf(type));
		row.put("editable", "false");
		table.insert(row);
	}

	static synchronized ArrayList<FileItem> services() {
		return Listing.rows(table(File.HOME));
	}

	/**
	 * The player mirror as the web remote shows it.
	 */
	static synchronized String playing() {
		StringBuilder sb = new StringBuilder();
		sb.append("state ").append(sPlayingState).append('\n');
		sb.append("playing ").append(sPlayingIndex).append(' ').append(sPlayingTitle).append('\n');
		sb.append("position ").append(sPlayingPosition).append(" / ").append(sPlayingDuration).append('\n');
		sb.append("event ").append(sEvent).append('\n');
		if (sPlayingList != null) {
			for (int i = 0; i < sPlayingList.size(); i++) sb.append(i).append(' ').append(sPlayingList.get(i)).append('\n');
		}
		return sb.toString();
	}

	@Implementation
	protected static void init(Context context) {
	}

	@Implementation
	protected static void release() {
	}

	@Implementation
	protected static void interrupt() {
		Records.interrupt();
	}

	@Implementation
	protected static void reset() {
	}

	@Implementation
	protected static void onConfigurationChanged(Context context) {
	}

	/**
	 * Re-reads the preferences: the web remote starts or stops.
	 */
	@Implementation
	protected static void onSharedPreferenceChanged(SharedPreferences shared) {
		WebRemote.apply(shared);
	}

	@Implementation
	protected static synchronized void prepare(File file) {
		Listing.prepare(file);
	}

	/* tables */

	@Implementation
	protected static synchronized HashMap<String, String> get(String path, long track) {
		return table(path).get(track);
	}

	@Implementation
	protected static synchronized boolean set(String path, long track, HashMap<String, String> params) {
		Table table = table(path);
		// recently:// keeps one row per URL, the newest first.
		if (File.RECENTLY.equals(path) && track == 0) {
			Table.Row old = table.findValue("url", params.get("url"));
			if (old != null) table.remove(old.id);
			table.insert(params);
			table.rows.add(0, table.rows.remove(table.rows.size() - 1));
			return true;
		}
		return table.set(track, params);
	}

	@Implementation
	protected static synchronized void remove(String path, long track) {
		table(path).remove(track);
	}

	@Implementation
	protected static synchronized void exchange(long track1, long track2) {
		table(File.HOME).exchange(track1, track2);
	}

	/* memory */

	@Implementation
	protected static synchronized void putTime(String path, int mseconds, int duration) {
		sTimes.put(path, new int[] {mseconds, duration});
	}

	@Implementation
	protected static synchronized int getTime(String path) {
		int[] time = sTimes.get(path);
		return time != null ? time[0] : 0;
	}

	@Implementation
	protected static synchronized int getTimePercent(String path) {
		int[] time = sTimes.get(path);
		return time != null && time[1] > 0 ? (int) (time[0] * 100L / time[1]) : 0;
	}

	@Implementation
	protected static synchronized void putView(String path, int view) {
		sViews.put(path, view);
	}

	@Implementation
	protected static synchronized int getView(String path, int type) {
		Integer view = sViews.get(path);
		return view != null ? view : type;
	}

	@Implementation
	protected static synchronized void setTrack(String path, int track) {
		sTracks.put(path, track);
	}

	@Implementation
	protected static synchronized int getTrack(String path) {
		Integer track = sTracks.get(path);
		return track != null ? track : -1;
	}

	/* properties: secure values are kept apart; an unset one falls back to the preference */

	@Implementation
	protected static synchronized void setprop(String key, String value, boolean secure) {
		(secure ? sSecureProps : sProps).put(key, value);
	}

	@Implementation
	protected static synchronized String getprop(String key, boolean secure) {
		HashMap<String, String> props = secure ? sSecureProps : sProps;
		return props.containsKey(key) ? props.get(key) : Mediacenter.getInstance().getSetting(key);
	}

	/**
	 * Takes the preference of that name as the property, unless the property is set already.
	 */
	@Implementation
	protected static synchronized void convprop(String key, boolean secure) {
		HashMap<String, String> props = secure ? sSecureProps : sProps;
		String value = Mediacenter.getInstance().getSetting(key);
		if (!props.containsKey(key) && value != null) props.put(key, value);
	}

	@Implementation
	protected static synchronized void addRunable(String library, String packageName) {
		sRunables.put(packageName, library);
	}

	@Implementation
	protected static synchronized void removeRunable(String library, String packageName) {
		sRunables.remove(packageName);
	}

	@Implementation
	protected static synchronized boolean isRunable(String library, String packageName) {
		return library != null && library.equals(sRunables.get(packageName));
	}

	/* URLs */

	@Implementation
	protected static String addOptions(String path, HashMap<String, String> option) {
		return Urls.addOptions(path, option);
	}

	@Implementation
	protected static HashMap<String, String> split(String text) {
		return Urls.split(text);
	}

	@Implementation
	protected static String join(HashMap<String, String> option) {
		return Urls.join(option);
	}

	@Implementation
	protected static String getLabel(String info) {
		return Urls.label(info);
	}

	@Implementation
	protected static int getType(String path) {
		return Urls.type(path);
	}

	@Implementation
	protected static String getMimeType(String url) {
		return Urls.mimeType(url);
	}

	/**
	 * Direct media (types 7 to 10) plays as it is; anything else goes through prepare.
	 */
	@Implementation
	protected static boolean isPrepareable(String path) {
		int type = Urls.type(path);
		return type < FileItem.TYPE_STREAM || type > FileItem.TYPE_PHOTO;
	}

	/**
	 * A folder holding BDMV/index.bdmv is a Blu-ray: "bluray:" and its path.
	 */
	@Implementation
	protected static String getBDLink(String path) {
		java.io.File local = Urls.local(path);
		return local != null && new java.io.File(local, "BDMV/index.bdmv").isFile()
				? "bluray:" + local.getAbsolutePath() : null;
	}

	@Implementation
	protected static String getURL(String path, HashMap<String, String> option) {
		return Urls.playable(path, option);
	}

	@Implementation
	protected static String getNativeURL(String path, boolean strict, String name, HashMap<String, String> option) {
		Records.live(path, strict);
		return Urls.playable(path, option);
	}

	/* the player mirror and events */

	@Implementation
	protected static synchronized void setPlayingList(ArrayList<String> playlist) {
		sPlayingList = playlist;
	}

	@Implementation
	protected static synchronized void setPlaying(int index, String library) {
		sPlayingIndex = index;
		sPlayingTitle = library;
	}

	@Implementation
	protected static synchronized void setPlayingState(int state) {
		sPlayingState = state;
	}

	@Implementation
	protected static synchronized void setPlayingPosition(int progress) {
		sPlayingPosition = progress;
	}

	@Implementation
	protected static synchronized void setPlayingDuration(int duration) {
		sPlayingDuration = duration;
	}

	@Implementation
	protected static synchronized void event(String props) {
		sEvent = props;
	}

	/**
	 * System events (media, settings, network) make the engine refresh what it caches; the
	 * stand-in caches nothing.
	 */
	@Implementation
	protected static void sysevent(HashMap<String, String> option) {
	}

	/* updates and news (Updates) */

	@Implementation
	protected static Update getUpdate() {
		return Updates.get();
	}

	@Implementation
	protected static boolean update(Update info) {
		return Updates.download(info);
	}

	@Implementation
	protected static boolean info() {
		return Updates.news();
	}

	@Implementation
	protected static Demo getDemos() {
		return Listing.demos();
	}

	/* caches */

	/**
	 * Empties the what-th entry of R.array.clear_items (picture cache, TV guide, recently
	 * watched, playback positions, playlists, logs); of these the stand-in keeps only the TV
	 * guide, recently watched and the playback positions.
	 */
	@Implementation
	protected static synchronized void clear(int what) {
		if (what == 1) {
			Epg.reset();
		} else if (what == 2) {
			table(File.RECENTLY).rows.clear();
		} else if (what == 3) {
			sTimes.clear();
		}
	}

	/* TV: the guide, pictures, catch-up, records and devices (Epg, Records) */

	@Implementation
	protected static Object meta(String path) {
		return Epg.meta(path);
	}

	/**
	 * A local picture, decoded; the engine's cache is the file itself.
	 */
	@Implementation
	protected static Object loadBitmap(String path, boolean background) {
		java.io.File file = Urls.local(path);
		if (file == null || !file.isFile()) return null;
		try {
			byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
			return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (java.io.IOException e) {
			return null;
		}
	}

	@Implementation
	protected static String replace(String pattern, String text, int gflags, int flags) {
		return Epg.replace(pattern, text, gflags, flags);
	}

	@Implementation
	protected static ArrayList<Device> getDevices() {
		return Records.devices();
	}

	@Implementation
	protected static int addRecord(String url, String cookie, String title, String subtitle, int start, String description) {
		return Records.add(url, title, subtitle, start, description);
	}

	@Implementation
	protected static ArrayList<Record> getRecords() {
		return Records.list();
	}

	@Implementation
	protected static void cancelRecord(long value) {
		Records.cancel(value, true);
	}

	@Implementation
	protected static void resumeRecord(long value) {
		Records.cancel(value, false);
	}

	@Implementation
	protected static void removeRecord(long value) {
		Records.remove(value);
	}
}
