/*
 * Part of the engine stand-in (see ShadowLibIMC): the recorder. Scheduled records take their state
 * from the app's clock (Robolectric's): idle before begin, recording with its percent until end,
 * then completed; a weekly one records on its days from begin's time for as long as begin to end,
 * and waits in between. A live recording (getNativeURL with strict) records until interrupt() or
 * the next getNativeURL call. Nothing is written here, so the device a record names is not kept.
 * The devices are an automatic one and the storage roots with their free space.
 */
package com.evrimex.sayler.standin;

import android.text.format.Formatter;

import com.evrimex.sayler.mediacenter.Device;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.file.FileItem;

import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class Records {
	private static final int STATE_RECORD = 2, STATE_COMPLETED = 4;

	/**
	 * The records as added; a cancelled one is kept in state STATE_CANCELED, any other in
	 * STATE_IDLE.
	 */
	private static final ArrayList<Record> sEntries = new ArrayList<>();
	private static long sLastId;
	/**
	 * The live recording running now, or null.
	 */
	private static Record sLive;

	static synchronized void reset() {
		sEntries.clear();
		sLastId = 0;
		sLive = null;
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		format.setLenient(false);
		return format;
	}

	private static long parse(String text) {
		try {
			return text != null ? format().parse(text).getTime() : -1;
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * A new record's id, or RECORD_ERR_URL for what is neither a stream, a video nor audio,
	 * RECORD_ERR_BEGIN for a begin that is no "yyyy-MM-dd HH:mm", RECORD_ERR_END for an end that is
	 * none or not after begin.
	 */
	static synchronized int add(String url, String title, String begin, int weekdays, String end) {
		int type = Urls.type(url);
		if (type < FileItem.TYPE_STREAM || type > FileItem.TYPE_AUDIO) return LibIMC.RECORD_ERR_URL;
		long from = parse(begin), to = parse(end);
		if (from < 0) return LibIMC.RECORD_ERR_BEGIN;
		if (to <= from) return LibIMC.RECORD_ERR_END;
		return (int) insert(new Record(0, Record.STATE_IDLE, title, url, begin, end, weekdays, "0", 0));
	}

	private static long insert(Record record) {
		record.id = ++sLastId;
		sEntries.add(record);
		return record.id;
	}

	/**
	 * The player asks for a URL: a running live recording ends, and with strict a new one starts.
	 */
	static synchronized void live(String path, boolean strict) {
		interrupt();
		if (strict) {
			String now = format().format(new Date(ShadowSystem.currentTimeMillis()));
			sLive = new Record(0, Record.STATE_IDLE, Urls.label(path), path, now, "", 0, "0", 0);
			insert(sLive);
		}
	}

	static synchronized void interrupt() {
		if (sLive != null) sLive.end = format().format(new Date(ShadowSystem.currentTimeMillis()));
		sLive = null;
	}

	static synchronized ArrayList<Record> list() {
		ArrayList<Record> records = new ArrayList<>();
		long now = ShadowSystem.currentTimeMillis();
		for (Record entry : sEntries) {
			int state = Record.STATE_IDLE, percent = 0;
			long from = parse(entry.begin), to = parse(entry.end);
			if (entry.state == Record.STATE_CANCELED) {
				state = Record.STATE_CANCELED;
			} else if (entry == sLive) {
				state = STATE_RECORD;
			} else if (entry.weekdays == 0) {
				state = now < from ? Record.STATE_IDLE : now < to ? STATE_RECORD : STATE_COMPLETED;
				if (state == STATE_RECORD) percent = (int) ((now - from) * 100 / (to - from));
			} else {
				// Today's window, or yesterday's when it reaches past midnight.
				Calendar day = Calendar.getInstance();
				day.setTimeInMillis(now);
				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(from);
				start.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
				for (int i = 0; i < 2; i++, start.add(Calendar.DAY_OF_MONTH, -1)) {
					long begin = start.getTimeInMillis();
					int weekday = 1 << (start.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
					if ((entry.weekdays & weekday) != 0 && begin >= from && now >= begin && now < begin + to - from) {
						state = STATE_RECORD;
						percent = (int) ((now - begin) * 100 / (to - from));
					}
				}
			}
			records.add(new Record(entry.id, state, entry.title, entry.url, entry.begin, entry.end, entry.weekdays, "0", percent));
		}
		return records;
	}

	private static synchronized Record find(long id) {
		for (Record entry : sEntries) {
			if (entry.id == id) return entry;
		}
		return null;
	}

	static synchronized void cancel(long id, boolean canceled) {
		Record entry = find(id);
		if (entry != null) entry.state = canceled ? Record.STATE_CANCELED : Record.STATE_IDLE;
	}

	static synchronized void remove(long id) {
		Record entry = find(id);
		if (entry == sLive) sLive = null;
		sEntries.remove(entry);
	}

	/**
	 * An automatic entry (no path), then each storage root with its free space.
	 */
	static ArrayList<Device> devices() {
		ArrayList<Device> devices = new ArrayList<>();
		devices.add(new Device(Listing.string("deviceauto"), null, null));
		for (FileItem root : Listing.roots()) {
			File dir = new File(root.getPath());
			devices.add(new Device(dir.getName(), Formatter.formatFileSize(Mediacenter.getInstance(), dir.getUsableSpace()), dir.getPath()));
		}
		return devices;
	}
}
