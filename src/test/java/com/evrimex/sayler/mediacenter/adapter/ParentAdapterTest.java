/*
 * Checks, under Robolectric, how a GridAdapter over five rows of different types narrows what
 * getItems returns as its type filter, checkable mode and search text change. Each row comes from
 * item, and titles joins the shown titles with spaces so that one assertion compares a whole
 * state.
 */
package com.evrimex.sayler.mediacenter.adapter;

import static org.junit.Assert.assertEquals;

import com.evrimex.sayler.mediacenter.file.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParentAdapterTest {
	private static FileItem item(String title, int type, boolean checked) {
		FileItem item = new FileItem(title, "/" + title, type);
		item.setChecked(checked);
		return item;
	}

	private static String titles(ParentAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (FileItem item : adapter.getItems()) sb.append(item.getTitle()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void typeFilterKeepsFoldersAndUncheckedRowsStayHiddenUntilManaged() {
		ArrayList<FileItem> items = new ArrayList<>();
		items.add(item("folder", FileItem.TYPE_FOLDER, true));
		items.add(item("film", FileItem.TYPE_VIDEO, true));
		items.add(item("song", FileItem.TYPE_AUDIO, true));
		items.add(item("hidden", FileItem.TYPE_VIDEO, false));
		items.add(item("app", FileItem.TYPE_APPLICATION, true));
		ParentAdapter adapter = new GridAdapter(RuntimeEnvironment.getApplication(), items, "device://");

		// Unfiltered, the unchecked video row is already left out, while the folder and the
		// application row stay.
		assertEquals("folder film song app", titles(adapter));
		adapter.setFilter(FileItem.TYPE_VIDEO);
		assertEquals("folder film", titles(adapter));
		// FILTER_MEDIA is expected to keep video and audio together, with the folder still shown.
		adapter.setFilter(FileItem.FILTER_MEDIA);
		assertEquals("folder film song", titles(adapter));
		// Checkable mode counts all five rows, the unchecked one included, whatever the filter; it
		// is switched off again before the search so that the hidden row stays out.
		adapter.setCheckable(true);
		assertEquals(5, adapter.getCount());
		adapter.setCheckable(false);
		adapter.setFilter(FileItem.FILTER_ALL);
		// The upper-case query still matches "song", so the search is expected to ignore case.
		adapter.setSearchText("SO");
		assertEquals("song", titles(adapter));
		adapter.release();
	}
}
