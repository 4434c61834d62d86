/*
 * A static cache shared by the whole process; entries are sized in bytes, and the least recently
 * used ones are evicted when the total goes over the limit.
 */
package com.evrimex.sayler.mediacenter.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide LRU cache of bitmaps, keyed by source key and target size, limited to an eighth of
 * the heap.
 */
public class BitmapCache {
	private static final LruCache<String, Bitmap> sCache =
		new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};

	private static String key(String key, int width, int height) {
		// Key "cover" at 96 by 64 becomes "cover#96x64", so each size of one source is a separate
		// entry.
		return key + "#" + width + "x" + height;
	}

	public static Bitmap get(String key, int width, int height) {
		return key == null ? null : sCache.get(key(key, width, height));
	}

	public static void put(String key, Bitmap bitmap, int width, int height) {
		if (key != null && bitmap != null) {
			sCache.put(key(key, width, height), bitmap);
		}
	}

	public static void evictAll() {
		sCache.evictAll();
	}
}
