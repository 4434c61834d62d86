package com.evrimex.sayler.mediacenter.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class EditDialog extends AlertDialogBuilder {

	private static final String TAG = EditDialog.class.getSimpleName();

	private View mView;
	/**
	 * mID stays 0 unless setId loads a record, and updateViews and the save treat 0 as a new
	 * entry.
	 */
	private long mID = 0;
	private Context mContext;
	private EditText mUrlView, mTitleView, mIconView;
	private String mDescr;
	private DialogInterface.OnClickListener mListener;

	public EditDialog(Context context) {
		super(context);

		mContext = context;

		clearDimBehind();

		setTitle(R.string.link_add);
		setIcon(R.drawable.ic_action_add);

		mView = inflate(R.layout.dialog_edit);
		mUrlView = (EditText) mView.findViewById(R.id.edit_path);
		mTitleView = (EditText) mView.findViewById(R.id.edit_title);
		mIconView = (EditText) mView.findViewById(R.id.edit_icon);

		setView(mView);

		// Every focus change on the title field, gain or loss, fills an empty title from the URL.
		mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean focus) {
				createTitle();
			}
		});

		// The positive button is given no handler here because the platform's default button
		// handling would dismiss the dialog even when validation fails; show() installs a click
		// listener on the button itself instead.
		setPositiveButton(R.string.edit_save, null);
		setNegativeButton(R.string.edit_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}

	public EditDialog setId(long id) {
		// An id of 0 is ignored, leaving the dialog in add mode.
		if (id != 0) {
			setIcon(R.drawable.ic_action_edit);

			mID = id;
			setTitle(R.string.link_edit);

			HashMap<String, String> hash = LibIMC.get("services://", mID);

			if (hash != null) {
				mUrlView.setText(hash.get("url"));
				mTitleView.setText(hash.get("title"));
				mIconView.setText(hash.get("image"));

				mDescr = hash.get("description");

				updateViews();
			}
		}

		return this;
	}

	public EditDialog setData(String url, String title, String icon, String descr) {
		mUrlView.setText(url);
		mTitleView.setText(title);
		mIconView.setText(icon);

		mDescr = descr;

		updateViews();

		return this;
	}

	public EditDialog setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
		return this;
	}

	private void updateViews() {
		String url = mUrlView.getText() != null ? mUrlView.getText().toString() : null;

		boolean inner = false;

		if (url != null) {
			inner = url.startsWith("#");

			if (url.contains("/IMC/") || inner || (mID == 0 && url.contains("://"))) {
				mView.findViewById(R.id.edit_summary).setVisibility(View.GONE);
				mView.findViewById(R.id.edit_row_url).setVisibility(View.GONE);
			}

			if (url.startsWith("package://")) {
				mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
			}
		}

		if (inner) {
			mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
		}
		else {
			String iconUrl = mIconView.getText() != null ? mIconView.getText().toString() : null;

			if (iconUrl != null) {
				// For a new entry, any non-empty icon hides the icon row; in edit mode, only
				// "/IMC/" or a leading "#" hides it.
				if (iconUrl.contains("/IMC/") || iconUrl.startsWith("#") || (mID == 0 && !TextUtils.isEmpty(iconUrl))) {
					mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
				}
			}
		}

	}

	private void createTitle() {
		if (mTitleView.length() == 0) {
			String url = mUrlView.getText() != null ? mUrlView.getText().toString() : null;

			if (!TextUtils.isEmpty(url)) {
				if (url.charAt(url.length() - 1) != '/') {
					for (int i = url.length() - 1; i >= 0; i--) {
						if (url.charAt(i) == '/') {
							mTitleView.setText(url.substring(i + 1, url.length()));
							return;
						}
					}
				}

				mTitleView.setText(url);
			}
		}
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();

		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String icon = mIconView.getText() != null ? mIconView.getText().toString() : null;

				if (icon != null) {
					// The lowercased copy is used only for the check; the hash later stores the
					// field's original text.
					icon = icon.toLowerCase(Locale.ENGLISH);

					// A visible, non-empty icon must use a supported scheme; otherwise it stays set and blocks saving
					if (!TextUtils.isEmpty(icon) && mView.findViewById(R.id.edit_row_icon).getVisibility() != View.GONE
						&& !icon.startsWith("#") && !icon.startsWith("/") && !icon.startsWith("file://")
						&& !icon.startsWith("http://") && !icon.startsWith("https://") && !icon.startsWith("ftp://")
						&& !icon.startsWith("ftps://") && !icon.startsWith("ftpes://") && !icon.startsWith("smb://")) {
						Log.e(TAG, "Icon " + icon + " not supported!");
					}
					else {
						// icon is null when the icon is empty, hidden or uses an accepted scheme;
						// a non-null icon blocks the save.
						icon = null;
					}
				}

				String url = mUrlView.getText() != null ? mUrlView.getText().toString() : null;

				if (LibIMC.getType(url) != 0 && icon == null) {
					// The title is derived from the URL before saving if the user left it blank.
					createTitle();

					final HashMap<String, String> hash = new HashMap<String, String>();

					hash.put("url", url);
					hash.put("title", mTitleView.getText() != null ? mTitleView.getText().toString() : null);
					hash.put("image", mIconView.getText() != null ? mIconView.getText().toString() : null);
					hash.put("description", mDescr);

					// For a new entry the record is written with mID equal to 0.
					LibIMC.set("services://", mID, hash);

					if (mListener != null)
						mListener.onClick(dialog, 0);

					dialog.cancel();
				}
				else {
					Util.showToast(mContext, R.string.url_unsupported, Color.RED, R.drawable.ic_action_error);
				}
			}
		});

		return dialog;
	}
}
