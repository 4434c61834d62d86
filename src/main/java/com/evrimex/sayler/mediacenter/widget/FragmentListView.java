/*
 * Shows a horizontal, scrollable row of buttons that mirrors a FragmentManager back stack, with
 * one button per entry and each button tagged with its BaseFragment. Callers run requestBackStack
 * after the stack changes. It looks up fragments by the string of their stack index, then appends
 * buttons for new entries, removes buttons for popped ones, or refreshes the last button's tag
 * when the counts match. A click reads the tag and passes the fragment to the registered
 * OnClickListener. getLast and setLastPosition act on the fragment behind the rightmost button.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.loader.CompoundLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

public class FragmentListView extends HorizontalScrollView implements View.OnClickListener
{
	public interface OnClickListener
	{
		void onClick(BaseFragment tag);
	}
	
	private OnClickListener mOnClickListener;
	private LinearLayout mLayout;
	/**
	 * The same instance is passed to every addView, so all buttons share the top_height height and
	 * the short left margin.
	 */
	private LinearLayout.LayoutParams mLayoutParams;
	private Context mContext;
	private Resources mResources;
	private int mIconWidth;
	private int mIconHeight;
	private int mNormalPadding;
	private int mShortPadding;
	private int mColor;

	
	public FragmentListView(Context context) {
		super(context);
		init(context);
	}
	
	public FragmentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FragmentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	} 
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FragmentListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	/**
	 * Every constructor ends here. The row becomes the scroll view's only child, and dimensions
	 * are read once, so buttons built later use the values from construction time.
	 */
	private void init(Context context) {
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mLayout, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mContext = getContext();
		mResources = getResources();
		
		mColor = mResources.getColor(R.color.text);
		mIconWidth = mResources.getDimensionPixelSize(R.dimen.top_icon_width);
		mIconHeight = mResources.getDimensionPixelSize(R.dimen.top_icon_height);
		mNormalPadding = mResources.getDimensionPixelSize(R.dimen.normal_padding);
		mShortPadding = mResources.getDimensionPixelSize(R.dimen.short_padding);
		mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mResources.getDimensionPixelSize(R.dimen.top_height));
		mLayoutParams.setMargins(mShortPadding, 0, 0, 0);
	}
	
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	public void clear() {
		mLayout.removeAllViews();
	}
	
	/**
	 * Keeps the child count equal to the back stack count and relies on the entry at stack index i
	 * having the tag "i". With 3 entries and 1 button, it adds buttons for tags "1" and "2". With
	 * 1 entry and 3 buttons, it removes children 2 and then 1.
	 */
	public void requestBackStack(final FragmentManager fm) {
		final int count = fm.getBackStackEntryCount();
		final int size = mLayout.getChildCount();
		if(count > size) {
			for(int i = size; i < count; i++) {
				// A missing fragment adds no child and ends the loop. The strip then stays shorter
				// than the stack, and the next call starts again from that index.
				BaseFragment fragment = (BaseFragment)fm.findFragmentByTag(Integer.toString(i));
				if(fragment != null) {
					// There are three button kinds. An icon resource with a title gives a text
					// button with that icon. An icon resource without a title gives an image-only
					// button. No icon resource gives a text button whose optional icon comes from
					// the string returned by getIcon.
					if(fragment.getIconId() != 0) {
						if(fragment.getTitle() != null) {
							Button b = new Button(mContext);
							b.setBackgroundResource(R.drawable.button_selector);
							b.setText(fragment.getTitle());
							b.setTextColor(mColor);
							b.setCompoundDrawablesWithIntrinsicBounds(fragment.getIconId(), 0, 0, 0);
							b.setCompoundDrawablePadding(8);
							// getDimension already returns pixels, so the size is set in px to
							// avoid a second scaling.
							b.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.normal_text_size));
							b.setSingleLine();
							b.setOnClickListener(this);
							b.setPadding(mNormalPadding, mShortPadding, mNormalPadding, mShortPadding);
							b.setTag(fragment);
							mLayout.addView(b, mLayoutParams);
						}
						else {
							ImageButton b = new ImageButton(mContext);
							b.setBackgroundResource(R.drawable.button_selector);
							Bitmap bitmap = BitmapFactory.decodeResource(mResources, fragment.getIconId());
							b.setImageBitmap(Util.scaleBitmap(bitmap, mIconWidth, mIconHeight));
							b.setOnClickListener(this);
							b.setPadding(mNormalPadding, mShortPadding, mNormalPadding, mShortPadding);
							b.setTag(fragment);
							mLayout.addView(b, mLayoutParams);
						}
					}
					else {
						Button b = new Button(mContext);
						b.setBackgroundResource(R.drawable.button_selector);
						b.setText(fragment.getTitle());
						b.setTextColor(mColor);
						String icon = fragment.getIcon();
						if(icon != null) {
							// A cached bitmap of this size is used at once. On a miss, the string,
							// the button and the size go to a CompoundLoader, and the text is
							// shown without an icon for now.
							Bitmap bitmap = BitmapCache.get(icon, mIconWidth, mIconHeight);
							if(bitmap != null) {
								b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mResources, bitmap), null, null, null);
								b.setCompoundDrawablePadding(8);
							} else {
								new CompoundLoader(icon, b, mIconWidth, mIconHeight).execute();
							}
						}
						b.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.normal_text_size));
						b.setSingleLine();
						b.setOnClickListener(this);
						b.setPadding(mNormalPadding, mShortPadding, mNormalPadding, mShortPadding);
						b.setTag(fragment);
						mLayout.addView(b, mLayoutParams);
					}
				}
				else break;
			}
			// Its position is read only inside the runnable 500 ms later, after layout has placed
			// the new button. If nothing was appended, this is the previous last button, and with
			// an empty strip nothing is posted.
			final View b = mLayout.getChildAt(mLayout.getChildCount() - 1);
			if(b != null) postDelayed(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(b.getLeft(), b.getTop());
				}
			}, 500);
		}
		else if(count < size) {
			for(int i = size - 1; i >= count; i--) {
				mLayout.removeViewAt(i);
			}
		}
		else {
			// With equal counts, only the last button's tag is refreshed, to the fragment now
			// found at tag count - 1. Its text and icon stay as they were.
			BaseFragment fragment = (BaseFragment)fm.findFragmentByTag(Integer.toString(count - 1));
			if(fragment != null) {
				mLayout.getChildAt(count - 1).setTag(fragment);
			}
		}
	}

	@Override
	public void onClick(View view) {
		BaseFragment fragment = (BaseFragment)view.getTag();
        if(mOnClickListener != null && fragment != null) {
        	mOnClickListener.onClick(fragment);
        }
	}
	
	public BaseFragment getLast() {
		int count = mLayout.getChildCount();
		BaseFragment tag = null;
		if(count > 0) {
			View view = mLayout.getChildAt(count - 1);
			tag = (BaseFragment)view.getTag();
		}
		return tag;
	}
	
	/**
	 * Stores the position on the rightmost button's fragment through setSelection. With no
	 * buttons, it does nothing.
	 */
	public void setLastPosition(int position) {
		int count = mLayout.getChildCount();
		if(count > 0) {
			View view = mLayout.getChildAt(count - 1);
			BaseFragment fragment = (BaseFragment)view.getTag();
			fragment.setSelection(position);
		}
	}
	
	public int size() {
		return mLayout.getChildCount();
	}
}
