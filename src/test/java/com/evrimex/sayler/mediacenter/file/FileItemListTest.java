/*
 * Checks that the seekable and direct flags given to FileItemList's long constructor take effect
 * only for VIEW_PLAYBACK: a list of another view is expected to report seekable and not direct,
 * whatever was passed.
 */
package com.evrimex.sayler.mediacenter.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileItemListTest {
	/**
	 * Every other argument is null or false, so only the view and the two flags differ between the
	 * cases.
	 */
	private static FileItemList list(int view, boolean seekable, boolean direct) {
		return new FileItemList(new FileItem(), view, null, false, null, null, null, null, null,
				null, null, seekable, direct, null, null, null, null, null);
	}

	@Test
	public void onlyAPlaybackListCanTurnSeekingOffOrBeDirect() {
		assertFalse(list(FileItemList.VIEW_PLAYBACK, false, true).isSeekable());
		assertTrue(list(FileItemList.VIEW_PLAYBACK, false, true).isDirect());
		assertTrue(list(FileItemList.VIEW_PLAYBACK, true, false).isSeekable());
		assertFalse(list(FileItemList.VIEW_PLAYBACK, true, false).isDirect());
		assertTrue(list(FileItemList.VIEW_LIST, false, true).isSeekable());
		assertFalse(list(FileItemList.VIEW_LIST, false, true).isDirect());
	}
}
