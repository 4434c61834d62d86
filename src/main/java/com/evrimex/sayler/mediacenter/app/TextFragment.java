/*
 * Shows a text asset in a scrolling monospace TextView built in code. newFragment stores the asset
 * path under "URL" in the arguments; onCreateView prefers the saved state over the arguments, and
 * onSaveInstanceState writes the path back so it survives recreation.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;

import java.io.InputStream;

public class TextFragment extends BaseFragment {
	public static TextFragment newFragment(String file) {
		Bundle b = new Bundle();
		b.putString("URL", file);
		TextFragment f = new TextFragment();
		f.setArguments(b);
		return f;
	}

	private String mFileName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setBackgroundResource(R.drawable.foreground);
		view.setMovementMethod(new ScrollingMovementMethod());
		// getDimension already returns pixels, so the size is given in PX to avoid scaling it a
		// second time.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
		view.setTypeface(Typeface.MONOSPACE);

		int padding = getResources().getDimensionPixelSize(R.dimen.long_padding);
		view.setPadding(padding, padding, padding, padding);

		if (savedInstanceState != null) {
			mFileName = savedInstanceState.getString("URL");
		} else if (getArguments() != null) {
			mFileName = getArguments().getString("URL");
		}

		if (mFileName != null) {
			AssetManager am = getActivity().getAssets();
			try {
				InputStream is = am.open(mFileName);
				// The buffer is sized from available() and filled by one read, and the bytes are
				// decoded with the platform default charset.
				byte[] b = new byte[is.available()];
				int len = is.read(b);
				is.close();
				view.setText(new String(b, 0, len));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("URL", mFileName);
	}
}
