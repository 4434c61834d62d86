/*
 * Builds a navigation drawer: a header inflated from a layout on top and, below it, a scroll view
 * holding a column of rows built from the R.menu.main menu. Each menu item becomes a button whose
 * id is the item id. Each change of group id in the menu inserts a grey header whose id is the
 * group id, so the visibility and colour methods all find views by id. The outer setters only
 * forward to the inner ListView, whose clicks report the item id to the OnNavigationListener. The
 * background is a radial gradient rendered once into a bitmap and reused until the size changes.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.view.MenuBuilder;

public class NavigationView extends ViewGroup
{
	static class CustomScrollView extends ScrollView
	{
		public CustomScrollView(Context context) {
			super(context);
		}
		
		public CustomScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		} 
		
		/**
		 * Measures its single child, the list, with no width limit and copies the child's width,
		 * so the scroll view is exactly as wide as the widest row. The list must already be added
		 * before the first measure.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w_spec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
			int h_spec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);
			View child = getChildAt(0);
			child.measure(w_spec, h_spec);
			setMeasuredDimension(child.getMeasuredWidth(), h_spec);
		}
	}
	
	static class ListView extends ViewGroup implements OnFocusChangeListener, OnClickListener
	{
		private OnNavigationListener _listener;
		private Menu _menu;
		
		public ListView(Context context) {
			super(context);
		}
		
		public ListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public ListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		} 
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public ListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
		}
		
		public void setOnNavigationListener(OnNavigationListener listener) {
			_listener = listener;
		}

		/**
		 * Walks the menu in order and adds a header whenever the group id differs from the
		 * previous item's. groupId starts at 0, so leading items of group 0 get no header. A group
		 * split by another group gets its header added twice.
		 */
		private void setMenu(Menu menu) {
			_menu = menu;
			Resources res = getResources();
			int padding = res.getDimensionPixelSize(R.dimen.long_padding);
			float textSize = res.getDimension(R.dimen.normal_text_size);
			float groupTextSize = res.getDimension(R.dimen.small_text_size);
			int groupId = 0;
			MenuItem item;
			for(int i = 0; i < menu.size(); i++) {
				item = menu.getItem(i);
				if(groupId != item.getGroupId()) {
					groupId = item.getGroupId();
					addGroup(groupId, padding, groupTextSize);
				}
				add(item, padding, textSize);
			}
		}
		
		/**
		 * Only the three known groups get a header. Any other id returns without adding a view, so
		 * those items sit under the previous header.
		 */
		public void addGroup(int id, int padding, float textSize) {
			int resId;
			switch(id) {
			case R.id.nav_group_filter:
				resId = R.string.filter;
				break;
			case R.id.nav_group_main:
				resId = R.string.miscellaneous;
				break;
			case R.id.nav_group_view:
				resId = R.string.view_title;
				break;
			default:
				return;
			}
			TextView v = new TextView(getContext());
			v.setId(id);
			v.setPadding(padding / 2, 0, 0, 0);
			v.setText(resId);
			v.setTextColor(Color.GRAY);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			v.setTypeface(Typeface.MONOSPACE);
			v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			v.setSingleLine();
			addView(v);
		}
		
		public void add(MenuItem item, int padding, float textSize) {
			Button b = new Button(getContext());
			b.setId(item.getItemId());
			b.setOnFocusChangeListener(this);
			b.setOnClickListener(this);
			b.setBackgroundResource(R.drawable.navigation_selector);
			b.setPadding(padding, 0, padding, 0);
			b.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			b.setCompoundDrawablePadding(padding / 2);
			b.setText(item.getTitle());
			b.setTextColor(Color.WHITE);
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			b.setSingleLine();
			addView(b);
		}

		/**
		 * Focuses the first visible Button. Headers are plain TextViews and fail the instanceof
		 * test, so they are skipped.
		 */
		public void requestSelection() {
			int count = getChildCount();
			if(count > 0) {
				int index = -1;
				for(int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if(child instanceof Button && child.getVisibility() != View.GONE) {
						index = i;
						break;
					}
				}
				if(index >= 0) {
					View child = getChildAt(index);
					child.setFocusable(true);
					child.requestFocus();
				}
			}
		}
		
		/**
		 * Only the first child with this id changes. GONE also removes the row from measuring and
		 * layout, and an unknown id changes nothing.
		 */
		public void setVisible(final int id, final boolean visible) {
			int count = getChildCount();
			int visibility = visible ? View.VISIBLE : View.GONE;
			int i = 0;
			while(i < count) {
				View child = getChildAt(i);
				if(child.getId() == id) {
					if(child.getVisibility() != visibility) {
						child.setVisibility(visibility);
					}
					break;
				}
				i++;
			}
		}
		
		/**
		 * Needs setMenu to have run. Returns true when at least one menu item has id as its group
		 * id, which is what a header's id is.
		 */
		public boolean isGroup(final int id) {
			for(int i = 0; i < _menu.size(); i++) {
				MenuItem item = _menu.getItem(i);
				if(item.getGroupId() == id) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Shows or hides the group's header and all of its items, then recomputes the main header:
		 * it stays visible only while another group's header is visible. Hiding both the filter
		 * and view groups therefore also hides the main header, though the main items stay.
		 */
		public void setGroupVisible(final int id, boolean visible) {
			if(_menu != null) {
				setVisible(id, visible);

				for(int i = 0; i < _menu.size(); i++) {
					MenuItem item = _menu.getItem(i);
					if(item.getGroupId() == id) {
						setVisible(item.getItemId(), visible);
					}
				}
				
				boolean show = false;
				int count = getChildCount();
				for(int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if(child.getVisibility() != View.GONE && isGroup(child.getId()) && child.getId() != R.id.nav_group_main) {
						show = true;
						break;
					}
				}
				setVisible(R.id.nav_group_main, show);
			}
		}

		/**
		 * Only the buttons of this group are touched. The one whose id equals id turns yellow and
		 * the rest white.
		 */
		public void setGroupChecked(final int group, final int id) {
			if(_menu != null) {
				int count = getChildCount();
				for(int i = 0; i < _menu.size(); i++) {
					MenuItem item = _menu.getItem(i);
					if(item.getGroupId() == group) {
						for(int k = 0; k < count; k++) {
							View child = getChildAt(k);
							if(child instanceof Button && child.getId() == item.getItemId()) {
								Button b = (Button)child;
								b.setTextColor(child.getId() == id ? Color.YELLOW : Color.WHITE);
							}
						}
					}
				}
			}
		}
		
		/**
		 * The first pass measures visible rows only. Width is the widest row and height is the sum
		 * of row heights. The second pass makes that width every row's minimum, hidden rows
		 * included, so all rows span one column; rows 120, 200 and 150 wide all become 200.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w_spec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
			int h_spec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);
			int max_width = 0, max_height = 0;
			int i, count = getChildCount();
			for(i = 0; i < count; i++) {
				View child = getChildAt(i);
				if(child.getVisibility() != View.GONE) {
					child.measure(w_spec, h_spec);
					int width = child.getMeasuredWidth();
					if(width > max_width) {
						max_width = width;
					}
					max_height += child.getMeasuredHeight();
				}
			}
			for(i = 0; i < count; i++) {
				View child = getChildAt(i);
				child.setMinimumWidth(max_width);
				child.measure(max_width, child.getMeasuredHeight());
			}
			setMeasuredDimension(max_width, max_height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Stacks visible rows from y 0 at their measured sizes, so GONE rows leave no gap.
			int tt = 0;
			int count = getChildCount();
			for(int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if(child.getVisibility() != View.GONE) {
					int size = child.getMeasuredHeight();
					child.layout(0, tt, child.getMeasuredWidth() - 1, tt + size);
					tt += size;
				}
			}
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Id 0 means the view carries no menu id, so nothing is reported.
			if(id != 0 && _listener != null) {
				_listener.onNavigationSelected(id);
			}
		}
	}
	
	public interface OnNavigationListener
	{
		public void onNavigationSelected(int itemId);
	}
	
	private Bitmap mDrawingCache;
	private ListView mListView;
	
	
	public NavigationView(Context context) {
		super(context);
		init(context);
	}
	
	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	} 
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public NavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	private void init(Context context) {
		// A ViewGroup skips onDraw by default; this enables it so the gradient background is
		// painted.
		setWillNotDraw(false);
		setVisibility(View.INVISIBLE);
		// Child order matters to onLayout: the header must be first and the scroll view last.
		addView(LayoutInflater.from(context).inflate(R.layout.drawer_navigation_header, this, false));
		CustomScrollView scroll = new CustomScrollView(context);
		mListView = new ListView(context);
		scroll.addView(mListView);
		addView(scroll);
		// The menu is set during construction, so the forwarding setters and isGroup always have a
		// menu to read.
		Menu menu = new MenuBuilder();
		MenuInflater inflater = new MenuInflater(context);
		inflater.inflate(R.menu.main, menu);
		mListView.setMenu(menu);
	}
	
	public void setOnNavigationListener(OnNavigationListener listener) {
		mListView.setOnNavigationListener(listener);
	}

	public void setGroupVisible(final int id, boolean visible) {
		mListView.setGroupVisible(id, visible);
	}
	
	public void setVisible(final int id, boolean visible) {
		mListView.setVisible(id, visible);
	}
	
	public void setGroupChecked(final int group, final int id) {
		mListView.setGroupChecked(group, id);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth(), height = getHeight();
		if(width > 0 && height > 0) {
			// The gradient is centred on the left edge at three quarters of the height, with a
			// radius equal to the height; an 800 px tall view gives centre (0, 600) and radius
			// 800. It is rendered only while the cache is empty.
			if(mDrawingCache == null) {
				mDrawingCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mDrawingCache);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setShader(new RadialGradient(0, height * 3 / 4, height, 0xff2e2d2f, 0xff000000, Shader.TileMode.CLAMP));
				c.drawRect(0, 0, width - 1, height - 1, paint);
			}
			canvas.drawBitmap(mDrawingCache, 0, 0, null);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing the cache makes the next onDraw render the gradient at the new size.
		mDrawingCache = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w_spec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
		int h_spec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);
		int max_width = 0;
		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(w_spec, h_spec);
			if(child.getMeasuredWidth() > max_width) {
				max_width = child.getMeasuredWidth();
			}
		}
		setMeasuredDimension(max_width, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int tt = 0, rr = getWidth() - 1;
		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Every child but the last keeps its measured height. The last, the scroll view,
			// stretches to the bottom edge and fills what the header leaves.
			if(i < count - 1) {
				int size = child.getMeasuredHeight();
				child.layout(0, tt, rr, tt + size);
				tt += size;
			}
			else {
				child.layout(0, tt, rr, getHeight() - 1);
			}
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Passes focus on to the first visible button, so entering the drawer lands on a menu row.
		if(gainFocus) {
			mListView.requestSelection();
		}
	}
}
