/*
 * Shows a scrollable monospace text view in place of the base layout, filled by TextLoader.
 * TextLoader converts the HTML from Util.getChanges with Html.fromHtml in the background and sets
 * it on the view when it finishes. getMenuId returns the changelog navigation id.
 */
package com.evrimex.sayler.mediacenter.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;

public class ChangelogFragment extends BaseFragment {
	
	
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No adapter is ever set here, so the inherited item accessors return their empty
        // defaults.
        TextView view = new TextView(getActivity());
        view.setBackgroundResource(R.drawable.foreground);
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
        view.setTypeface(Typeface.MONOSPACE);
    	int padding = getResources().getDimensionPixelSize(R.dimen.long_padding);
    	view.setPadding(padding, padding, padding, padding);
        new TextLoader(view).execute();
        return view;
    }
    
	@Override
	public int getMenuId() {
		return R.id.nav_changelog;
	}
	    
	//--------------------------------------------------------------------------------------------
	//	private stuff
	//--------------------------------------------------------------------------------------------

	static class TextLoader extends AsyncTask {

		/**
		 * A weak reference lets the view be collected if it goes away before loading ends, in
		 * which case onPostExecute skips the update.
		 */
		private WeakReference<TextView> _reference;
		private CharSequence _result;

		TextLoader(TextView view) {
			this._reference = new WeakReference<TextView>(view);
		}

		@Override
		protected boolean doInBackground() {
			_result = Html.fromHtml(Util.getChanges());
			// Reports whether the conversion produced a result.
			return (_result != null);
		}

		@Override
		protected void onPostExecute() {
			TextView view = _reference.get();
			if (view != null) {
				view.setText(_result);
			}
		}

	}
	
}
