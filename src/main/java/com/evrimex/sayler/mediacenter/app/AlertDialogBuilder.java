/*
 * Wraps AlertDialog.Builder in the app theme, forwarding the usual setters and collecting rows and
 * a dim-behind choice until show. show turns the collected rows into one list adapter and routes a
 * click by index to that row's own listener. It then creates the dialog, applies the dim flag to
 * its window and shows it. Rows and the dim choice are read only in show, so they must be set
 * before it.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.AlertListAdapter;

import java.util.ArrayList;

/**
 * Builds a real AlertDialog in the app's dialog theme. Rows added with addItem are shown through
 * AlertListAdapter; a click on a row runs that row's listener and closes the dialog. Every setter
 * returns the builder.
 */
public class AlertDialogBuilder {

	/**
	 * One row: an icon resource (iconId) or icon URL (icon), a title, the group (1 begin, 2
	 * middle, 3 end, 4 single, 0 none) and a text colour (-1 for the default).
	 */
	public static class Item {
		public int iconId;
		public String icon;
		public String title;
		public int group;
		public int color;
		/**
		 * Package-private, so only this builder's click routing calls it; when it is null, a click
		 * only closes the dialog.
		 */
		DialogInterface.OnClickListener listener;

		Item(int iconId, String icon, String title, int group, int color, DialogInterface.OnClickListener listener) {
			this.iconId = iconId;
			this.icon = icon;
			this.title = title;
			this.group = group;
			this.color = color;
			this.listener = listener;
		}
	}

	private final Context mContext;
	private final AlertDialog.Builder mBuilder;
	/**
	 * Rows are kept in add order, and the adapter position passed to the click listener indexes
	 * this list directly.
	 */
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	/**
	 * True by default, so dimming applies unless clearDimBehind is called.
	 */
	private boolean mDimBehind = true;

	public AlertDialogBuilder(Context context) {
		mContext = context;
		mBuilder = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);
	}

	protected View inflate(int layout) {
		// Inflating with the builder's context gives the view the dialog theme rather than the
		// theme of the plain context.
		return LayoutInflater.from(mBuilder.getContext()).inflate(layout, null, false);
	}

	public AlertDialogBuilder setTitle(int title) {
		mBuilder.setTitle(title);
		return this;
	}

	public AlertDialogBuilder setTitle(CharSequence title) {
		mBuilder.setTitle(title);
		return this;
	}

	public AlertDialogBuilder setIcon(int icon) {
		mBuilder.setIcon(icon);
		return this;
	}

	public AlertDialogBuilder setMessage(int message) {
		mBuilder.setMessage(message);
		return this;
	}

	public AlertDialogBuilder setMessage(CharSequence message) {
		mBuilder.setMessage(message);
		return this;
	}

	public AlertDialogBuilder setError(int message) {
		return setError(mContext.getString(message));
	}

	/**
	 * The message in the error colour.
	 */
	public AlertDialogBuilder setError(CharSequence message) {
		// A null message becomes empty text, so the span always has a valid range; it covers the
		// whole text from 0 to its length.
		SpannableString text = new SpannableString(message != null ? message : "");
		text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.error)), 0, text.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		mBuilder.setMessage(text);
		return this;
	}

	public AlertDialogBuilder setView(View view) {
		mBuilder.setView(view);
		return this;
	}

	public AlertDialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
		mBuilder.setPositiveButton(text, listener);
		return this;
	}

	public AlertDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
		mBuilder.setNegativeButton(text, listener);
		return this;
	}

	public AlertDialogBuilder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
		mBuilder.setNeutralButton(text, listener);
		return this;
	}

	public AlertDialogBuilder setSingleChoiceItems(int items, int checked, DialogInterface.OnClickListener listener) {
		mBuilder.setSingleChoiceItems(items, checked, listener);
		return this;
	}

	public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
		mBuilder.setSingleChoiceItems(items, checked, listener);
		return this;
	}

	public AlertDialogBuilder setMultiChoiceItems(int items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) {
		mBuilder.setMultiChoiceItems(items, checked, listener);
		return this;
	}

	public AlertDialogBuilder addDimBehind() {
		mDimBehind = true;
		return this;
	}

	public AlertDialogBuilder clearDimBehind() {
		mDimBehind = false;
		return this;
	}

	public AlertDialogBuilder addItem(int icon, int title, DialogInterface.OnClickListener listener) {
		// Without a group the row gets group 0, which means no grouping.
		return addItem(icon, title, 0, listener);
	}

	public AlertDialogBuilder addItem(int icon, int title, int group, DialogInterface.OnClickListener listener) {
		// The title resource is resolved now, using the plain context.
		return addItem(icon, mContext.getString(title), group, listener);
	}

	public AlertDialogBuilder addItem(int icon, String title, int group, DialogInterface.OnClickListener listener) {
		// Resource-icon rows have no URL and the default colour -1.
		mItems.add(new Item(icon, null, title, group, -1, listener));
		return this;
	}

	public AlertDialogBuilder addItem(String icon, String title, int group, int color, DialogInterface.OnClickListener listener) {
		// URL-icon rows have iconId 0 and take an explicit colour.
		mItems.add(new Item(0, icon, title, group, color, listener));
		return this;
	}

	public AlertDialog show() {
		// With no rows no adapter is set, so the dialog shows only what the other setters gave it.
		final AlertListAdapter adapter = mItems.isEmpty() ? null : new AlertListAdapter(mBuilder.getContext(), mItems);
		if (adapter != null) {
			mBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the row index, the same in mItems because the adapter was built
					// from that list; the row's listener receives the same index.
					Item item = mItems.get(which);
					if (item.listener != null) {
						item.listener.onClick(dialog, which);
					}
				}
			});
		}
		AlertDialog dialog = mBuilder.create();
		// The window flag is set or cleared after create and before show, so the chosen dimming is
		// in place when the dialog appears.
		if (mDimBehind) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		dialog.show();
		if (adapter != null) {
			// Selection changes in the shown list go to the adapter's own listener.
			dialog.getListView().setOnItemSelectedListener(adapter.getOnItemSelectedListener());
		}
		return dialog;
	}
}
