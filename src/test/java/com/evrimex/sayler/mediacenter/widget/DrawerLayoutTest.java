/*
 * Checks DrawerLayout, with a content view and a drawer as its two children, driven on
 * Robolectric's main looper. The first test opens and closes the drawer and lets 400 ms pass each
 * time so that the slide ends, then checks the open state, how dimmed the content is and whether
 * the drawer is shown. The second test measures and lays out the layout away from its parent's
 * origin and checks where the children land.
 */
package com.evrimex.sayler.mediacenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutTest {
	@Test
	public void drawerOpensAndClosesAfterTheSlide() {
		DrawerLayout layout = new DrawerLayout(RuntimeEnvironment.getApplication());
		View content = new View(RuntimeEnvironment.getApplication());
		View drawer = new View(RuntimeEnvironment.getApplication());
		// The drawer starts hidden; the test expects it hidden again once closing ends.
		drawer.setVisibility(View.INVISIBLE);
		layout.addView(content);
		layout.addView(drawer);

		layout.openDrawer();
		assertTrue(layout.isDrawerOpen());
		// 400 ms is enough for the slide to end; the open drawer leaves the content at half alpha.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0.5f, content.getAlpha(), 0.01f);

		layout.closeDrawer();
		assertTrue("open until the slide ends", layout.isDrawerOpen());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(layout.isDrawerOpen());
		// When the slide ends, the drawer is hidden again and the content is back to full alpha.
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		assertEquals(1f, content.getAlpha(), 0.01f);
	}

	/**
	 * Placed away from its parent's origin, the content fills the layout and the drawer keeps its
	 * width, both from the layout's own corner.
	 */
	@Test
	public void childrenArePlacedInTheLayout() {
		DrawerLayout layout = new DrawerLayout(RuntimeEnvironment.getApplication());
		View content = new View(RuntimeEnvironment.getApplication());
		View drawer = new View(RuntimeEnvironment.getApplication());
		layout.addView(content);
		layout.addView(drawer);
		layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		// The layout's bounds, 800 by 600, match the exact measure specs, so the children have
		// exactly that space.
		layout.layout(100, 50, 900, 650);
		// Child bounds are relative to the layout, so the content starts at 0,0 and not at 100,50.
		assertEquals("0 0 800 600", content.getLeft() + " " + content.getTop() + " " + content.getRight() + " " + content.getBottom());
		assertEquals("0 0 " + drawer.getMeasuredWidth() + " 600", drawer.getLeft() + " " + drawer.getTop() + " " + drawer.getRight() + " " + drawer.getBottom());
	}
}
