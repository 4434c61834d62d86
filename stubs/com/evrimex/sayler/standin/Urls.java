/*
 * Part of the engine stand-in (see ShadowLibIMC): the engine's URL helpers, worked out from the
 * URL text and the local file system.
 */
package com.evrimex.sayler.standin;

import android.content.SharedPreferences;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.Preferences;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Urls {
	static final String[] VIDEO = {".mp4", ".mkv", ".avi", ".mov", ".m4v", ".mpg", ".mpeg", ".ts", ".m2ts", ".wmv", ".webm", ".flv", ".3gp", ".vob", ".iso"};
	static final String[] AUDIO = {".mp3", ".ogg", ".oga", ".flac", ".wav", ".m4a", ".aac", ".wma", ".opus"};
	static final String[] PHOTO = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
	static final String[] PLAYLIST = {".m3u", ".m3u8"};

	private static final Pattern URL = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*)://(?:([^@/]*)@)?([^/:?#]*)(?::(\\d+))?([^?#]*)(?:\\?([^#]*))?.*$");

	static String extension(String path) {
		if (path == null) return "";
		int cut = path.indexOf('?');
		if (cut >= 0) path = path.substring(0, cut);
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') ? path.substring(dot).toLowerCase(Locale.ENGLISH) : "";
	}

	private static boolean in(String ext, String[] list) {
		for (String e : list) {
			if (e.equals(ext)) return true;
		}
		return false;
	}

	/**
	 * Type of a file by its extension: video 8, audio 9, photo 10, playlist 5, anything else 11.
	 */
	static int typeOfFile(String path) {
		String ext = extension(path);
		if (in(ext, VIDEO)) return FileItem.TYPE_VIDEO;
		if (in(ext, AUDIO)) return FileItem.TYPE_AUDIO;
		if (in(ext, PHOTO)) return FileItem.TYPE_PHOTO;
		if (in(ext, PLAYLIST)) return FileItem.TYPE_PLAYLIST;
		return FileItem.TYPE_DOCUMENT;
	}

	static String scheme(String url) {
		int i = url != null ? url.indexOf("://") : -1;
		return i > 0 ? url.substring(0, i).toLowerCase(Locale.ENGLISH) : null;
	}

	static boolean isStreamScheme(String scheme) {
		return "http".equals(scheme) || "https".equals(scheme) || "udp".equals(scheme)
				|| "rtp".equals(scheme) || "rtsp".equals(scheme);
	}

	static boolean isServerScheme(String scheme) {
		return "smb".equals(scheme) || "ftp".equals(scheme) || "ftps".equals(scheme) || "ftpes".equals(scheme);
	}

	/**
	 * The local file a path or file:// URL names, or null for anything else.
	 */
	static File local(String url) {
		if (url == null) return null;
		if (url.startsWith("file://")) return new File(decode(url.substring(7)));
		if (url.startsWith("/")) return new File(url);
		return null;
	}

	/**
	 * 0 for what cannot be opened, else the type prepare gives the URL.
	 */
	static int type(String url) {
		if (url == null) return 0;
		if (url.startsWith("#")) return FileItem.TYPE_PLUGIN;
		if (url.equals(com.evrimex.sayler.mediacenter.file.File.FILEMANAGER)) return FileItem.TYPE_DEVICE;
		if (url.equals(com.evrimex.sayler.mediacenter.file.File.HOME) || url.equals(com.evrimex.sayler.mediacenter.file.File.RECENTLY)
				|| url.equals(com.evrimex.sayler.mediacenter.file.File.SOURCES)) return FileItem.TYPE_COLLECTION;
		if (url.startsWith("bluray:")) return disc(url) != null ? FileItem.TYPE_VIDEO : 0;
		File local = local(url);
		if (local != null) {
			if (local.isDirectory()) return FileItem.TYPE_FOLDER;
			return local.isFile() ? typeOfFile(url) : 0;
		}
		String scheme = scheme(url);
		if (isServerScheme(scheme)) return FileItem.TYPE_SERVER;
		if (isStreamScheme(scheme)) {
			int type = typeOfFile(url);
			return type == FileItem.TYPE_DOCUMENT ? FileItem.TYPE_STREAM : type;
		}
		if ("package".equals(scheme)) return FileItem.TYPE_APPLICATION;
		return 0;
	}

	static String mimeType(String url) {
		String ext = extension(url);
		switch (ext) {
			case ".mp4": case ".m4v": return "video/mp4";
			case ".mkv": return "video/x-matroska";
			case ".avi": return "video/x-msvideo";
			case ".ts": case ".m2ts": return "video/mp2t";
			case ".webm": return "video/webm";
			case ".mpg": case ".mpeg": case ".vob": return "video/mpeg";
			case ".mov": return "video/quicktime";
			case ".wmv": return "video/x-ms-wmv";
			case ".flv": return "video/x-flv";
			case ".3gp": return "video/3gpp";
			case ".mp3": return "audio/mpeg";
			case ".ogg": case ".oga": case ".opus": return "audio/ogg";
			case ".flac": return "audio/flac";
			case ".wav": return "audio/x-wav";
			case ".m4a": case ".aac": return "audio/mp4";
			case ".wma": return "audio/x-ms-wma";
			case ".jpg": case ".jpeg": return "image/jpeg";
			case ".png": return "image/png";
			case ".gif": return "image/gif";
			case ".bmp": return "image/bmp";
			case ".webp": return "image/webp";
			case ".pdf": return "application/pdf";
			case ".txt": return "text/plain";
			case ".html": case ".htm": return "text/html";
			case ".m3u": case ".m3u8": return "audio/x-mpegurl";
			default: return null;
		}
	}

	/**
	 * The last path segment, else the host.
	 */
	static String label(String url) {
		if (url == null) return null;
		String path = url;
		Map<String, String> parts = split(url);
		if (parts != null) path = parts.get("path");
		if (path != null) {
			if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (!name.isEmpty()) return decode(name);
		}
		return parts != null ? parts.get("host") : url;
	}

	/**
	 * scheme, username, password, domain (smb "domain;user"), host, port, path and query of a
	 * URL; null when it is not one.
	 */
	static HashMap<String, String> split(String url) {
		if (url == null) return null;
		Matcher m = URL.matcher(url);
		if (!m.matches()) return null;
		HashMap<String, String> map = new HashMap<>();
		map.put("scheme", m.group(1).toLowerCase(Locale.ENGLISH));
		String user = m.group(2);
		if (user != null) {
			int colon = user.indexOf(':');
			if (colon >= 0) {
				map.put("password", decode(user.substring(colon + 1)));
				user = user.substring(0, colon);
			}
			int semicolon = user.indexOf(';');
			if (semicolon >= 0) {
				map.put("domain", decode(user.substring(0, semicolon)));
				user = user.substring(semicolon + 1);
			}
			map.put("username", decode(user));
		}
		map.put("host", m.group(3));
		if (m.group(4) != null) map.put("port", m.group(4));
		map.put("path", m.group(5));
		if (m.group(6) != null) map.put("query", m.group(6));
		return map;
	}

	/**
	 * The inverse of split; type=logon becomes the option "type=logon".
	 */
	static String join(Map<String, String> map) {
		if (map == null || map.get("scheme") == null || map.get("host") == null) return null;
		StringBuilder sb = new StringBuilder(map.get("scheme")).append("://");
		String user = map.get("username");
		if (user != null && !user.isEmpty()) {
			String domain = map.get("domain");
			if (domain != null && !domain.isEmpty()) sb.append(encode(domain)).append(';');
			sb.append(encode(user));
			String password = map.get("password");
			if (password != null && !password.isEmpty()) sb.append(':').append(encode(password));
			sb.append('@');
		}
		sb.append(map.get("host"));
		if (map.get("port") != null) sb.append(':').append(map.get("port"));
		if (map.get("path") != null) sb.append(map.get("path"));
		if (map.get("query") != null && !map.get("query").isEmpty()) sb.append('?').append(map.get("query"));
		String url = sb.toString();
		if ("logon".equals(map.get("type"))) {
			HashMap<String, String> option = new HashMap<>();
			option.put("type", "logon");
			url = addOptions(url, option);
		}
		return url;
	}

	/**
	 * Appends key=value query options, encoded; a key already in the query is replaced.
	 */
	static String addOptions(String url, Map<String, String> options) {
		if (url == null) return null;
		int q = url.indexOf('?');
		String base = q >= 0 ? url.substring(0, q) : url;
		LinkedHashMap<String, String> query = new LinkedHashMap<>();
		if (q >= 0) {
			for (String pair : url.substring(q + 1).split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				query.put(eq >= 0 ? pair.substring(0, eq) : pair, eq >= 0 ? pair.substring(eq + 1) : "");
			}
		}
		if (options != null) {
			for (Map.Entry<String, String> e : options.entrySet()) {
				query.put(encode(e.getKey()), e.getValue() != null ? encode(e.getValue()) : "");
			}
		}
		StringBuilder sb = new StringBuilder(base);
		char sep = '?';
		for (Map.Entry<String, String> e : query.entrySet()) {
			sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = '&';
		}
		return sb.toString();
	}

	/**
	 * The query option of that name, decoded, or null.
	 */
	static String option(String url, String key) {
		HashMap<String, String> parts = split(url);
		String query = parts != null ? parts.get("query") : (url != null && url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : null);
		if (query == null) return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) return decode(pair.substring(eq + 1));
		}
		return null;
	}

	/**
	 * A playable URL: a local path becomes file://, a "url|Header=Value&..." suffix goes into
	 * headers, and udp:// or rtp:// goes through the udpxy proxy when preference udpxy is on.
	 */
	static String playable(String path, HashMap<String, String> headers) {
		if (path == null || path.startsWith("#")) return null;
		int bar = path.indexOf('|');
		if (bar >= 0) {
			if (headers != null) {
				for (String pair : path.substring(bar + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) headers.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
				}
			}
			path = path.substring(0, bar);
		}
		if (path.startsWith("/")) return "file://" + path;
		if (path.startsWith("bluray:")) return disc(path) != null ? "file://" + disc(path).getPath() : null;
		String scheme = scheme(path);
		SharedPreferences shared = Mediacenter.getAppPreferences();
		if (("udp".equals(scheme) || "rtp".equals(scheme)) && shared.getBoolean(Preferences.UDPXY, false)) {
			String address = path.substring(path.indexOf("://") + 3).replaceFirst("^@", "");
			return "http://" + shared.getString(Preferences.UDPXY_SERVER, Preferences.UDPXY_SERVER_DEFAULT)
					+ ":" + shared.getString(Preferences.UDPXY_PORT, Preferences.UDPXY_PORT_DEFAULT)
					+ "/udp/" + address;
		}
		return path;
	}

	/**
	 * The main title of a Blu-ray link ("bluray:" and the disc's folder): the largest stream file
	 * in BDMV/STREAM, or null.
	 */
	static File disc(String url) {
		File[] streams = new File(url.substring(7), "BDMV/STREAM").listFiles();
		File title = null;
		for (int i = 0; streams != null && i < streams.length; i++) {
			if (title == null || streams[i].length() > title.length()) title = streams[i];
		}
		return title;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
