/*
 * Holds two children: child 0 fills the whole area as content, and child 1 is a drawer at the left
 * edge with its own width and full height. openDrawer slides the drawer in from the left and dims
 * the content to half alpha. closeDrawer slides it back out and makes it INVISIBLE when the slide
 * ends, and a touch released to the right of the drawer closes it. The drawer counts as open
 * whenever child 1 is VISIBLE, and focus search is then limited to it. With fewer than two
 * children, no child is measured, laid out or animated.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DrawerLayout extends ViewGroup {
	/**
	 * The last close slide started, kept so openDrawer can cancel it.
	 */
	private Animator mClosing;
	
	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if(getChildCount() > 1) {
			View content = getChildAt(0);
			View drawer = getChildAt(1);
			content.measure(widthMeasureSpec, heightMeasureSpec);
			// The drawer takes its wrapped width within the parent's width spec and the full
			// height spec.
			drawer.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT), heightMeasureSpec);
    	}
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if(getChildCount() > 1) {
			View content = getChildAt(0);
			content.layout(0, 0, r - l, b - t);

			View drawer = getChildAt(1);
			drawer.layout(0, 0, drawer.getMeasuredWidth(), b - t);
    	}
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		// A release to the right of the drawer closes it. closeDrawer does nothing while the
		// drawer is not visible, so with the drawer closed such taps go on as usual. A release
		// over the drawer falls through to default.
		case MotionEvent.ACTION_UP: if(getChildCount() > 1) {
									    View drawer = getChildAt(1);
									    if(ev.getX() > drawer.getWidth()) {
									    	closeDrawer();
									    	return false;
									    }
								    }
			default: return super.onInterceptTouchEvent(ev);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP: if(getChildCount() > 1) {
										View drawer = getChildAt(1);
										if(event.getX() > drawer.getWidth()) {
											closeDrawer();
											return false;
										}
								    }
		default: return super.onTouchEvent(event);
		}
	}
	
	@Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		// isDrawerOpen implies a second child exists. While the drawer is open, only its
		// focusables are offered, so focus cannot move into the dimmed content.
		if(isDrawerOpen()) {
			View drawer = getChildAt(1);
			drawer.addFocusables(views, direction, focusableMode);
		}
		else {
			super.addFocusables(views, direction, focusableMode);
		}
    }

	public void openDrawer() {
		if(getChildCount() > 1) {
			// Dims the content from full to half opacity over 300 ms while the drawer slides in
			// from x = -width to 0.
			ObjectAnimator animator = ObjectAnimator.ofFloat(getChildAt(0), "alpha", 1f, 0.5f);
			animator.setDuration(300L);
			animator.start();

			View drawer = getChildAt(1);
			// A close still sliding ends here, so it cannot hide the drawer later.
			if(mClosing != null) mClosing.cancel();
			// This must follow the cancel: Animator.cancel also runs onAnimationEnd, which makes
			// the drawer INVISIBLE.
			drawer.setVisibility(View.VISIBLE);
			drawer.setFocusable(true);
			drawer.requestFocus();

			animator = ObjectAnimator.ofFloat(drawer, "x", -drawer.getWidth(), 0f);
			animator.setDuration(300L);
			animator.start();
		}
	}

	public void closeDrawer() {
		if(getChildCount() > 1) {
			final View drawer = getChildAt(1);
			// The drawer stays VISIBLE for the whole 300 ms slide, so isDrawerOpen stays true
			// until onAnimationEnd hides it.
			if(drawer.getVisibility() == View.VISIBLE) {
				ObjectAnimator animator = ObjectAnimator.ofFloat(getChildAt(0), "alpha", 0.5f, 1f);
				animator.setDuration(100L);
				animator.start();

				animator = ObjectAnimator.ofFloat(drawer, "x", 0f, -drawer.getWidth());
				animator.setDuration(300L);
				animator.addListener(new Animator.AnimatorListener() {
					public void onAnimationStart(Animator animation) {
					}

					public void onAnimationEnd(Animator a) {
						drawer.setVisibility(View.INVISIBLE);
					}
					public void onAnimationCancel(Animator animation) {
					}
					public void onAnimationRepeat(Animator animation) {
					}
				});
				// Stored before start so a later openDrawer can cancel this slide.
				mClosing = animator;
				animator.start();
			}
		}
	}

	public boolean isDrawerOpen() {
		return getChildCount() > 1 && getChildAt(1).getVisibility() == View.VISIBLE;
	}    
}
