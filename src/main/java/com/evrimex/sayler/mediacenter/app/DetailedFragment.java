/*
 * Shows one FileItem in detail: a title, a poster, a scrollable annotation and a column of
 * description lines built at run time. newFragment sets the item directly on the field, and
 * onSaveInstanceState and onCreate carry it through a bundle under "ITEM", so it survives when the
 * framework recreates the fragment without going through newFragment. The poster comes from
 * BitmapCache at the detailed-poster size when present, and otherwise from an ImageLoader that
 * resizes to the same size.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.util.ArrayList;

public class DetailedFragment extends Fragment {

	private FileItem mFileItem;

	/**
	 * The item is kept only in the field, not in fragment arguments, so it lasts across recreation
	 * only by way of onSaveInstanceState.
	 */
	public static DetailedFragment newFragment(FileItem item) {
		DetailedFragment f = new DetailedFragment();
		f.mFileItem = item;

		return f;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		if (bundle != null) {
			mFileItem = bundle.getParcelable("ITEM");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detailed_video, container, false);

		PosterView posterView = (PosterView) view.findViewById(R.id.fragment_detailed_video_poster);
		TextView titleView = (TextView) view.findViewById(R.id.fragment_detailed_video_title);
		LinearLayout linear = (LinearLayout) view.findViewById(R.id.fragment_detailed_video_linear);
		TextView summaryView = (TextView) view.findViewById(R.id.fragment_detailed_video_summary);

		// With no item, the layout is returned with none of its views filled.
		if (mFileItem != null) {
			final Resources res = getResources();
			final int width = res.getDimensionPixelSize(R.dimen.detailed_poster_width),
				height = res.getDimensionPixelSize(R.dimen.detailed_poster_height);

			titleView.setText(mFileItem.getTitle());

			String icon = mFileItem.getIcon();

			if (icon != null) {
				// The lookup uses the icon together with the target width and height, which match
				// the size the loader is asked to produce.
				Bitmap bitmap = BitmapCache.get(icon, width, height);

				if (bitmap != null) {
					posterView.setImageBitmap(bitmap);
				}
				else {
					new ImageLoader(icon, posterView).resize(width, height).execute();
				}
			}

			// The movement method lets a long annotation scroll inside its view, and requesting
			// focus directs key input there first.
			summaryView.setMovementMethod(new ScrollingMovementMethod());
			summaryView.setText(mFileItem.getAnnotation());
			summaryView.setFocusable(true);
			summaryView.requestFocus();

			ArrayList<String> descrItems = mFileItem.getDescriptions();

			if (descrItems != null) {
				final float textSize = res.getDimension(R.dimen.huge_text_size);
				final int infoColor = res.getColor(R.color.info), textColor = res.getColor(R.color.text);
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

				// pos counts the descriptions so that they alternate colours: entries 0 and 2 get
				// the info colour, and entries 1 and 3 get the text colour.
				int pos = 0;

				for (String descrItem : descrItems) {
					TextView textView = new TextView(getActivity());

					textView.setText(descrItem.trim());
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					textView.setTextColor(pos % 2 == 0 ? infoColor : textColor);

					// Each description is capped at three lines, so a long entry is cut off
					// instead of growing the column.
					textView.setMaxLines(3);

					linear.addView(textView, lp);

					pos++;
				}
			}
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("ITEM", mFileItem);
	}
}
