/*
 * Part of the engine stand-in (see ShadowLibIMC): reads an M3U playlist file (#EXTINF lines) into
 * the engine's channel items.
 */
package com.evrimex.sayler.standin;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.MenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Playlist {
	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z-]+)=\"([^\"]*)\"");

	/**
	 * One type-7 item per entry: the title after the comma of #EXTINF, the path on the next line,
	 * tvg-logo as icon, group-title as album, catchup-source and catchup-days, and the guide meta
	 * "#epg?channel=" with the tvg-id or else the title.
	 */
	static ArrayList<FileItem> read(File file) throws IOException {
		ArrayList<FileItem> items = new ArrayList<>();
		String info = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.startsWith("#EXTINF")) {
				info = line;
			} else if (!line.isEmpty() && !line.startsWith("#")) {
				String title = line;
				String logo = null, group = null, source = null, id = null;
				int days = 0;
				if (info != null) {
					int comma = info.lastIndexOf(',');
					if (comma >= 0 && comma < info.length() - 1) title = info.substring(comma + 1).trim();
					Matcher m = ATTRIBUTE.matcher(comma >= 0 ? info.substring(0, comma) : info);
					while (m.find()) {
						switch (m.group(1)) {
							case "tvg-logo": logo = m.group(2); break;
							case "group-title": group = m.group(2); break;
							case "catchup-source": source = m.group(2); break;
							case "catchup-days": days = parse(m.group(2)); break;
							case "tvg-id": id = m.group(2); break;
						}
					}
				}
				String meta = "#epg?channel=" + Urls.encode(id != null && !id.isEmpty() ? id : title);
				items.add(new FileItem(new MenuItem(title, line, logo), items.size() + 1, FileItem.TYPE_STREAM, group,
						null, 0, 0, meta, null, source, days, null, -1, false, false, true, null, null));
				info = null;
			}
		}
		return items;
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
