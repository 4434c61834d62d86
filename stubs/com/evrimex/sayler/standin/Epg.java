/*
 * Part of the engine stand-in (see ShadowLibIMC): the TV guide and catch-up URLs. The guide is the
 * XMLTV file that preference "source" names when it is a local path or file:// URL (.xml or
 * .xml.gz); nothing is downloaded. It is read again when that file changes, and then the engine
 * asks the app to refresh what it shows. A channel's guide meta is "#epg?channel=" and its tvg-id
 * or title, matched against the channel ids and then the display names of the guide.
 */
package com.evrimex.sayler.standin;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.Preferences;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.MenuItem;

import org.robolectric.shadows.ShadowSystem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

final class Epg {
	private static class Channel {
		final ArrayList<String> names = new ArrayList<>();
		String icon;
		final ArrayList<FileItem> programmes = new ArrayList<>();
	}

	private static final LinkedHashMap<String, Channel> sChannels = new LinkedHashMap<>();
	private static String sPath;
	private static long sModified;

	static synchronized void reset() {
		sChannels.clear();
		sPath = null;
		sModified = 0;
	}

	/**
	 * The app's clock (Robolectric's), in seconds.
	 */
	static int now() {
		return (int) (ShadowSystem.currentTimeMillis() / 1000);
	}

	/**
	 * "&type=EPG": the channel's programmes by start; "&type=annotation": one item with the
	 * programme on air as its annotation ("HH:mm - HH:mm Name") and its times, and the channel's
	 * icon. Null for a channel the guide does not have.
	 */
	static synchronized Object meta(String meta) {
		HashMap<String, String> query = new HashMap<>();
		for (String pair : meta.substring(meta.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), Urls.decode(pair.substring(eq + 1)));
		}
		Channel channel = channel(query.get("channel"));
		if (channel == null) return null;
		if ("EPG".equals(query.get("type"))) return new ArrayList<>(channel.programmes);
		if (!"annotation".equals(query.get("type"))) return null;
		FileItem item = new FileItem(new MenuItem(null, null, channel.icon), 0, FileItem.TYPE_STREAM, null, null, 0, 0,
				null, null, null, 0, null, -1, false, false, true, null, null);
		int now = now();
		for (FileItem programme : channel.programmes) {
			if (now >= programme.getTimeStart() && now < programme.getTimeEnd()) {
				item.setAnnotation(programme.getTitle());
				item.setTimeStart(programme.getTimeStart());
				item.setTimeEnd(programme.getTimeEnd());
			}
		}
		return item;
	}

	private static Channel channel(String name) {
		load();
		if (name == null) return null;
		if (sChannels.containsKey(name)) return sChannels.get(name);
		for (Channel channel : sChannels.values()) {
			for (String title : channel.names) {
				if (title.equalsIgnoreCase(name)) return channel;
			}
		}
		return null;
	}

	/**
	 * Reads the guide when the source names another file or the file has changed.
	 */
	private static void load() {
		String source = Mediacenter.getAppPreferences().getString(Preferences.TV_SOURCE, Preferences.TV_SOURCE_DEFAULT);
		File file = Urls.local(source);
		if (file == null || !file.isFile()) {
			sChannels.clear();
			sPath = null;
			return;
		}
		if (file.getPath().equals(sPath) && file.lastModified() == sModified) return;
		sChannels.clear();
		sPath = file.getPath();
		sModified = file.lastModified();
		try (InputStream in = source.endsWith(".gz") ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(in);
			NodeList channels = doc.getElementsByTagName("channel");
			for (int i = 0; i < channels.getLength(); i++) {
				Element element = (Element) channels.item(i);
				Channel channel = new Channel();
				NodeList names = element.getElementsByTagName("display-name");
				for (int j = 0; j < names.getLength(); j++) channel.names.add(names.item(j).getTextContent().trim());
				NodeList icons = element.getElementsByTagName("icon");
				if (icons.getLength() > 0) channel.icon = ((Element) icons.item(0)).getAttribute("src");
				sChannels.put(element.getAttribute("id"), channel);
			}
			SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
			NodeList programmes = doc.getElementsByTagName("programme");
			for (int i = 0; i < programmes.getLength(); i++) {
				Element element = (Element) programmes.item(i);
				Channel channel = sChannels.get(element.getAttribute("channel"));
				if (channel == null) continue;
				int start = time(element.getAttribute("start")), stop = time(element.getAttribute("stop"));
				String title = hours.format(new Date(start * 1000L)) + " - " + hours.format(new Date(stop * 1000L))
						+ " " + text(element, "title");
				channel.programmes.add(new FileItem(new MenuItem(title, text(element, "url"), null), i, FileItem.TYPE_STREAM,
						text(element, "category"), text(element, "desc"), start, stop, null, null, null, 0, null, -1,
						false, false, true, null, null));
			}
		} catch (Exception e) {
			sChannels.clear();
		}
		for (Channel channel : sChannels.values()) {
			Collections.sort(channel.programmes, new Comparator<FileItem>() {
				public int compare(FileItem a, FileItem b) {
					return Integer.compare(a.getTimeStart(), b.getTimeStart());
				}
			});
		}
		Mediacenter.getInstance().refreshAll();
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	/**
	 * An XMLTV time, "yyyyMMddHHmmss" and an optional offset (UTC without one), in epoch seconds.
	 */
	private static int time(String text) throws ParseException {
		text = text.trim();
		SimpleDateFormat format = new SimpleDateFormat(text.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return (int) (format.parse(text).getTime() / 1000);
	}

	/**
	 * The catch-up URL of a programme from start to end (epoch seconds): the source with its
	 * placeholders filled ({utc} or ${start}, {utcend} or ${end}, {duration}, {lutc} or
	 * ${timestamp} for now, {Y}{m}{d}{H}{M}{S} of the start in UTC); a source that starts with "?"
	 * or "&" is appended to the channel's path. Null without a source.
	 */
	static String replace(String path, String source, int start, int end) {
		if (source == null || source.isEmpty()) return null;
		if (source.startsWith("?") || source.startsWith("&")) {
			source = path + (path.contains("?") ? "&" : "?") + source.substring(1);
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		c.setTimeInMillis(start * 1000L);
		return source.replace("{utcend}", String.valueOf(end)).replace("${end}", String.valueOf(end))
				.replace("{utc}", String.valueOf(start)).replace("${start}", String.valueOf(start))
				.replace("{duration}", String.valueOf(end - start))
				.replace("{lutc}", String.valueOf(now())).replace("${timestamp}", String.valueOf(now()))
				.replace("{Y}", String.format(Locale.US, "%04d", c.get(Calendar.YEAR)))
				.replace("{m}", String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1))
				.replace("{d}", String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH)))
				.replace("{H}", String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY)))
				.replace("{M}", String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)))
				.replace("{S}", String.format(Locale.US, "%02d", c.get(Calendar.SECOND)));
	}
}
