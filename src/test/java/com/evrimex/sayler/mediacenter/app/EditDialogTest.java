/*
 * Drives an EditDialog through its positive button and reads what it stored back through LibIMC,
 * with ShadowLibIMC reset after each test so that stored entries do not leak into the next one.
 * The test checks that a rejected address or icon shows a toast and keeps the dialog open, and
 * that an accepted one closes the dialog and fills the title and image.
 */
package com.evrimex.sayler.mediacenter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.ShadowLibIMC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {
	@After
	public void tearDown() {
		ShadowLibIMC.resetState();
	}

	/**
	 * A null argument leaves that field as it is, so a later call can change only the icon;
	 * Host.idle lets the work the click posted finish before the test asserts.
	 */
	private static void save(AlertDialog dialog, String url, String icon) {
		if (url != null) ((EditText) dialog.findViewById(R.id.edit_path)).setText(url);
		if (icon != null) ((EditText) dialog.findViewById(R.id.edit_icon)).setText(icon);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void savingNeedsAKnownUrlAndASupportedIconAndFillsTheTitle() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AlertDialog dialog = new EditDialog(activity).show();
		save(dialog, "gopher://127.0.0.1/x", null);
		assertEquals("Unsupported address", ShadowToast.getTextOfLatestToast());
		// The address is accepted this time but "icon.png" is refused, so there are two toasts in
		// all, the dialog stays open and nothing is stored at HOME entry 5.
		save(dialog, "http://127.0.0.1/live/news.ts", "icon.png");
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(dialog.isShowing());
		assertNull(LibIMC.get(File.HOME, 5));

		// The address typed before stays in its field; an icon URL with an upper-case scheme is
		// accepted, and the title is taken from the address's last path segment.
		save(dialog, null, "HTTP://127.0.0.1/news.png");
		assertFalse(dialog.isShowing());
		assertEquals("news.ts", LibIMC.get(File.HOME, 5).get("title"));
		assertEquals("HTTP://127.0.0.1/news.png", LibIMC.get(File.HOME, 5).get("image"));

		// A link given with its icon hides both rows, and the icon is taken as it is.
		dialog = new EditDialog(activity).setData("http://127.0.0.1/tv/", null, "icon.png", null).show();
		assertEquals(View.GONE, dialog.findViewById(R.id.edit_row_url).getVisibility());
		save(dialog, null, null);
		// This address ends in "/", and the whole address becomes the title; the second dialog
		// stores its entry at 6, next to the first one.
		assertEquals("http://127.0.0.1/tv/", LibIMC.get(File.HOME, 6).get("title"));
		assertEquals("icon.png", LibIMC.get(File.HOME, 6).get("image"));
	}
}
