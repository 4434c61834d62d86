/*
 * Draws a pie gauge: a faint full circle with a gradient-filled wedge covering mPercent percent of
 * it on top. The paints and paths are built lazily in onDraw and reused until setPercent or a size
 * change clears some of them. A rebuild happens whenever any one of them is null, so clearing only
 * some still refreshes all.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PacView extends View
{
	private static final int color0 = 0xEFFFFFFF, color1 = 0x10FFFFFF;
	private RectF mRect;
	/**
	 * Every constructor starts it at 60; 100 gives a full turn.
	 */
	private int mPercent;
	private Paint mPaint;
	private Paint mPaintB;
	private Path mPath;
	private Path mPathB;

	
	public PacView(Context context) {
		super(context);
		mRect = new RectF();
		mPercent = 60;
	}
	
	public PacView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRect = new RectF();
		mPercent = 60;
	}
	
	public PacView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRect = new RectF();
		mPercent = 60;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PacView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mRect = new RectF();
		mPercent = 60;
	}
	
	/**
	 * Clearing the cached paint and paths makes the next onDraw rebuild the wedge for the new
	 * value.
	 */
	public void setPercent(int percent) {
		mPercent = percent;
		mPaint = null;
		mPath = null;
		mPathB = null;
		invalidate();
	}
	
	public int getPercent() {
		return mPercent;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mPaint == null || mPath == null || mPathB == null) {
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int right = getWidth() - getPaddingRight() - 1;
			int bottom = getHeight() - getPaddingBottom() - 1;
			int center_x = left + (right - left) / 2;
			int center_y = top + (bottom - top) / 2;
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(new LinearGradient(left, top, right, bottom, color0, color1, Shader.TileMode.MIRROR));
	
			mPath = new Path();
			mPath.setFillType(Path.FillType.EVEN_ODD);
			mPath.moveTo(center_x, center_y);
			mPath.lineTo(right, center_y);
			mRect.set(left, top, right, bottom);
			// The sweep is proportional to the percent, starting at 0 degrees on the right and
			// turning clockwise; 60 gives 216 degrees.
			float angle = 360.0f * mPercent / 100.0f;
			mPath.arcTo(mRect, 0.0f, angle);
			mPath.lineTo(center_x, center_y);
			mPath.close();

			mPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintB.setColor(color1);
			mPathB = new Path();
			// The radius is half the padded width.
			mPathB.addCircle(center_x, center_y, (right - left) / 2.0f, Path.Direction.CW);
			mPathB.close();
		}
		
		// The circle is drawn first so the wedge covers it.
		canvas.drawPath(mPathB, mPaintB);
		canvas.drawPath(mPath, mPaint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPaint = null;
		mPath = null;
	}
}
