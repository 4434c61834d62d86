/*
 * Part of the engine stand-in (see ShadowLibIMC): what prepare(File) finds at a URL. Like the
 * native engine it writes File's private fields (reflection stands for JNI).
 */
package com.evrimex.sayler.standin;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.util.Demo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;

final class Listing {
	static FileItem item(long id, int type, String title, String path, String icon, String annotation,
			boolean editable, boolean checked) {
		// Start -1: the item plays from the beginning of its stream.
		return new FileItem(new MenuItem(title, path, icon), id, type, null, annotation, 0, 0, null, null, null, 0,
				null, -1, editable, editable, checked, null, null);
	}

	static FileItemList list(int view, String viewType, boolean filterable, String actions, ArrayList<FileItem> items) {
		return new FileItemList(new FileItem(), view, viewType, filterable, null, null, null, null, null, null, null,
				false, false, items, null, null, null, actions);
	}

	static void set(File file, FileItemList list, int type) {
		write(file, "mItemList", list);
		write(file, "mType", type);
	}

	static void write(File file, String name, Object value) {
		try {
			Field field = File.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(file, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void error(File file, String message) {
		set(file, new FileItemList(FileItemList.VIEW_ERROR, message, null), 0);
	}

	static String string(String name) {
		return Mediacenter.getInstance().getString(name);
	}

	static void prepare(File file) {
		String url = file.getURL();
		if (Served.prepare(file)) {
			return;
		} else if (url == null) {
			error(file, string("error_loading"));
		} else if (url.equals(File.HOME)) {
			set(file, list(FileItemList.VIEW_GRID, null, false, null, ShadowLibIMC.services()), FileItem.TYPE_COLLECTION);
		} else if (url.equals(File.FILEMANAGER)) {
			set(file, list(FileItemList.VIEW_LIST, FileItemList.VIEWTYPE_FOLDER, true, "media", roots()), FileItem.TYPE_DEVICE);
		} else if (url.equals(File.RECENTLY) || url.equals(File.SOURCES)) {
			set(file, list(FileItemList.VIEW_LIST, null, false, null, rows(ShadowLibIMC.table(url))), FileItem.TYPE_COLLECTION);
		} else if (Urls.local(url) != null) {
			java.io.File local = Urls.local(url);
			if (local.isDirectory()) {
				set(file, list(FileItemList.VIEW_LIST, FileItemList.VIEWTYPE_FOLDER, true, "media", folder(local)), FileItem.TYPE_FOLDER);
			} else if (local.isFile() && Urls.typeOfFile(url) == FileItem.TYPE_PLAYLIST) {
				try {
					set(file, list(FileItemList.VIEW_LIST, null, false, null, Playlist.read(local)), FileItem.TYPE_PLAYLIST);
				} catch (java.io.IOException e) {
					error(file, string("error_loading"));
				}
			} else if (local.isFile()) {
				set(file, null, Urls.typeOfFile(url));
			} else {
				error(file, string("error_loading"));
			}
		} else {
			int type = Urls.type(url);
			if (Urls.isStreamScheme(Urls.scheme(url)) || type == FileItem.TYPE_APPLICATION || type == FileItem.TYPE_VIDEO) {
				set(file, null, type);
			} else if (type == FileItem.TYPE_SERVER) {
				server(file, url);
			} else {
				error(file, string("error_loading"));
			}
		}
	}

	/**
	 * A network server, and there is none here: without a user name the engine asks for one (view
	 * 14), with one it cannot reach the server.
	 */
	static void server(File file, String url) {
		HashMap<String, String> parts = Urls.split(url);
		if (parts == null || parts.get("username") == null || parts.get("username").isEmpty()) {
			set(file, new FileItemList(FileItemList.VIEW_AUTHENTICATION, "Log in to " + url, null), FileItem.TYPE_SERVER);
		} else {
			set(file, new FileItemList(FileItemList.VIEW_ERROR, ("Cannot reach the server " + parts.get("host")).trim(), null), FileItem.TYPE_SERVER);
		}
	}

	/**
	 * One type-1 item per storage root: the app's external dirs, the external storage and each
	 * folder in -Dimc.storage (separated by the path separator).
	 */
	static ArrayList<FileItem> roots() {
		LinkedHashSet<String> paths = new LinkedHashSet<>(Mediacenter.getExternalDirs());
		paths.add(Mediacenter.getAppStorageDir());
		String storage = System.getProperty("imc.storage");
		if (storage != null && !storage.isEmpty()) {
			for (String path : storage.split(java.io.File.pathSeparator)) {
				paths.add(new java.io.File(path).getAbsolutePath());
			}
		}
		ArrayList<FileItem> items = new ArrayList<>();
		for (String path : paths) {
			if (path != null) {
				items.add(item(0, FileItem.TYPE_DEVICE, new java.io.File(path).getName(), path, null, path, false, true));
			}
		}
		return items;
	}

	/**
	 * Folders (type 3), then files typed by extension, each by name; hidden files are left out.
	 */
	static ArrayList<FileItem> folder(java.io.File dir) {
		java.io.File[] files = dir.listFiles();
		ArrayList<FileItem> items = new ArrayList<>();
		if (files == null) return items;
		Arrays.sort(files, new Comparator<java.io.File>() {
			public int compare(java.io.File a, java.io.File b) {
				if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (java.io.File f : files) {
			if (f.getName().startsWith(".")) continue;
			int type = f.isDirectory() ? FileItem.TYPE_FOLDER : Urls.typeOfFile(f.getName());
			items.add(item(0, type, f.getName(), f.getAbsolutePath(), null, null, false, true));
		}
		return items;
	}

	/**
	 * The rows of a table; a row marked hidden is listed unchecked.
	 */
	static ArrayList<FileItem> rows(Table table) {
		ArrayList<FileItem> items = new ArrayList<>();
		for (Table.Row row : table.rows) {
			HashMap<String, String> v = row.values;
			String url = v.get("url");
			String title = v.get("title") != null && !v.get("title").isEmpty() ? v.get("title") : url;
			int type = v.get("type") != null ? Integer.parseInt(v.get("type")) : Urls.type(url);
			items.add(item(row.id, type, title, url, v.get("image"), v.get("description"),
					!"false".equals(v.get("editable")), !"true".equals(v.get("hidden"))));
		}
		return items;
	}

	/**
	 * The demo list: the media files of a folder named "play" in a storage root (type 3), or the
	 * entries of the one playlist in it (type 5); null when there is none.
	 */
	static Demo demos() {
		for (FileItem root : roots()) {
			java.io.File play = new java.io.File(root.getPath(), "play");
			if (!play.isDirectory()) continue;
			ArrayList<FileItem> media = new ArrayList<>();
			java.io.File playlist = null;
			int playlists = 0;
			for (FileItem item : folder(play)) {
				if (item.getType() == FileItem.TYPE_PLAYLIST) {
					playlist = new java.io.File(item.getPath());
					playlists++;
				} else if (item.getType() >= FileItem.TYPE_VIDEO && item.getType() <= FileItem.TYPE_PHOTO) {
					// As URLs: DemoPlayback opens photos with java.net.URL.
					item.setPath("file://" + item.getPath());
					media.add(item);
				}
			}
			if (playlists == 1) {
				try {
					return new Demo(FileItem.TYPE_PLAYLIST, Playlist.read(playlist));
				} catch (java.io.IOException e) {
					return null;
				}
			}
			if (!media.isEmpty()) return new Demo(FileItem.TYPE_FOLDER, media);
		}
		return null;
	}
}
