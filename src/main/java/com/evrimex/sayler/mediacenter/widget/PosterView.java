/*
 * Supplies a static helper that returns a rounded-corner copy of a bitmap, drawing from the source
 * without changing it.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for posters. ImageLoader gives it bitmaps with rounded corners.
 */
public class PosterView extends ImageView {

	public PosterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A copy of the bitmap with its corners rounded by a twentieth of the shorter side.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// ARGB_8888 keeps an alpha channel, so the four corners outside the rounded rectangle stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// A 400 x 600 poster gives min 400 / 20 = 20 px corners; float division keeps small sizes
		// exact, so 30 px gives 1.5.
		float radius = Math.min(width, height) / 20f;
		new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return output;
	}
}
