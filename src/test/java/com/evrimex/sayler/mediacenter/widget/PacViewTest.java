/*
 * Draws a PacView with 10 px of padding on each side into a 100 by 100 bitmap and checks that the
 * disc reaches the edge of the padded space. The NATIVE graphics mode makes Robolectric really
 * paint, so the pixel read back shows what was drawn.
 */
package com.evrimex.sayler.mediacenter.widget;

import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacViewTest {
	/**
	 * With padding, the disc fills the space inside it: a point just inside its right edge is
	 * painted.
	 */
	@Test
	public void theDiscFillsThePaddedSpace() {
		PacView view = new PacView(RuntimeEnvironment.getApplication());
		view.setPadding(10, 10, 10, 10);
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The padded space runs from 10 to 90, so x 85 on the middle row is 5 px inside the disc's
		// right edge; 0 would be an untouched, transparent pixel.
		assertNotEquals(0, bitmap.getPixel(85, 50));
	}
}
