/*
 * Part of the engine stand-in (see ShadowLibIMC): the update server and the news server cannot be
 * had, so local files named by system properties stand for them. -Dimc.update=DIR is the update
 * server: DIR/version holds the version it offers and the .apk in DIR is the package.
 * -Dimc.news=FILE is the news server: each line is one piece of news.
 */
package com.evrimex.sayler.standin;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.util.Update;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;

final class Updates {
	private static final HashSet<String> sShown = new HashSet<>();

	static synchronized void reset() {
		sShown.clear();
	}

	/**
	 * The update the server offers, or null when no server is set or it offers none.
	 */
	static Update get() {
		String dir = System.getProperty("imc.update");
		if (dir == null) return null;
		File version = new File(dir, "version");
		File[] packages = new File(dir).listFiles((d, name) -> name.endsWith(".apk"));
		try {
			return new Update(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim(),
					packages != null && packages.length > 0 ? packages[0].getPath() : null);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Downloads the package into the app's cache; false when it can't be had.
	 */
	static boolean download(Update update) {
		if (update == null || update.url == null) return false;
		File source = new File(update.url);
		File target = new File(Mediacenter.getAppCacheDir(), source.getName());
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return false;
		}
		update.path = target.getPath();
		return true;
	}

	/**
	 * Shows each piece of news not shown before; true when there was one.
	 */
	static synchronized boolean news() {
		String path = System.getProperty("imc.news");
		if (path == null) return false;
		boolean shown = false;
		try {
			for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && sShown.add(line)) {
					Mediacenter.getInstance().displayMessage(line, false);
					shown = true;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return shown;
	}
}
