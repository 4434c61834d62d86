/*
 * Part of the engine stand-in (see ShadowLibIMC): one of the engine's tables (services://,
 * recently://, sources://), kept in memory.
 */
package com.evrimex.sayler.standin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of string values in their order, with ids from 1 up.
 */
class Table {
	static class Row {
		final long id;
		final HashMap<String, String> values;

		Row(long id, HashMap<String, String> values) {
			this.id = id;
			this.values = values;
		}
	}

	final ArrayList<Row> rows = new ArrayList<>();
	private long mNextId = 1;

	long insert(HashMap<String, String> values) {
		Row row = new Row(mNextId++, new HashMap<>(values));
		rows.add(row);
		return row.id;
	}

	Row find(long id) {
		for (Row row : rows) {
			if (row.id == id) return row;
		}
		return null;
	}

	Row findValue(String key, String value) {
		for (Row row : rows) {
			if (value != null && value.equals(row.values.get(key))) return row;
		}
		return null;
	}

	/**
	 * Id 0 inserts; any other id updates the keys given, and fails for an unknown id.
	 */
	boolean set(long id, HashMap<String, String> values) {
		if (id == 0) {
			insert(values);
			return true;
		}
		Row row = find(id);
		if (row == null) return false;
		row.values.putAll(values);
		return true;
	}

	HashMap<String, String> get(long id) {
		Row row = find(id);
		return row != null ? new HashMap<>(row.values) : null;
	}

	void remove(long id) {
		rows.remove(find(id));
	}

	/**
	 * Swaps the places of two rows.
	 */
	void exchange(long id1, long id2) {
		Row a = find(id1), b = find(id2);
		if (a != null && b != null) {
			int i = rows.indexOf(a), k = rows.indexOf(b);
			rows.set(i, b);
			rows.set(k, a);
		}
	}
}
