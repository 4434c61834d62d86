/*
 * A frameless progress dialog. mDisplayed records whether it is showing, so show(fm) and dismiss()
 * ignore repeated calls, and onDismiss clears it again. While cancelable, the back key dismisses
 * it and then notifies the OnCanceledListener.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

public class WaitingDialogFragment extends DialogFragment {
	/**
	 * Called only when the back key cancels the dialog, not when it is dismissed in code.
	 */
	public interface OnCanceledListener {
		void onCanceled();
	}

	protected final static String TAG = WaitingDialogFragment.class.getSimpleName();

	private boolean mDisplayed = false;
	private OnCanceledListener mOnCanceledListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppThemePanel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		View child = inflater.inflate(R.layout.progress, container, false);
		// The spinner is fixed at 144 by 144 pixels, centred in no particular way by the
		// FrameLayout defaults.
		view.addView(child, new FrameLayout.LayoutParams(144, 144));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The key listener is set in onResume, when getDialog already exists, and set again on
		// every resume.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Disable dialog back key if it is not cancelable
				if (isCancelable() && (keyCode == KeyEvent.KEYCODE_BACK)) {
					dismiss();
					if (mOnCanceledListener != null)
						mOnCanceledListener.onCanceled();
					return true;
				}
				// Returning false for other keys, or for back when not cancelable, leaves the
				// event to the dialog's own handling.
				return false;
			}
		});
	}

	public void setOnDialogCanceled(OnCanceledListener listener) {
		mOnCanceledListener = listener;
	}

	@Override
	public void dismiss() {
		// Guards against dismissing a dialog that was never shown or is already gone.
		if (mDisplayed)
			super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mDisplayed = false;
	}

	public void show(FragmentManager fm) {
		if (!mDisplayed) {
			// The flag is set before super.show, so a second call made before the dialog appears
			// is ignored.
			mDisplayed = true;
			super.show(fm, TAG);
		}
	}
}
