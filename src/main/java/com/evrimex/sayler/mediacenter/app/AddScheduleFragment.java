/*
 * Builds the schedule form from values that the chained setters store before the view exists. It
 * fills begin and end with the given period or the next hour, and lists the engine's devices in a
 * spinner. On the add button it packs the ticked weekdays into a bitmask, resolves the device name
 * and passes everything to LibIMC.addRecord. The return code picks the toast, and only a
 * non-negative id closes the form by popping the back stack.
 */
package com.evrimex.sayler.mediacenter.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrimex.sayler.mediacenter.Device;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Form that schedules a recording of one source: title, mode (once or weekly on the ticked days),
 * begin and end ("yyyy-MM-dd HH:mm") and the device. The engine checks the entry; its answer is
 * shown as a toast, and a scheduled recording closes the form.
 */
public class AddScheduleFragment extends BaseFragment {
	/**
	 * The click handler walks these by index together with WEEK_DAYS, so both arrays must keep the
	 * same length and order.
	 */
	private static final int[] WEEK_IDS = {
		R.id.fragment_add_schedule_week1, R.id.fragment_add_schedule_week2, R.id.fragment_add_schedule_week3,
		R.id.fragment_add_schedule_week4, R.id.fragment_add_schedule_week5, R.id.fragment_add_schedule_week6,
		R.id.fragment_add_schedule_week7,
	};
	/**
	 * Parallel to WEEK_IDS, Sunday first.
	 */
	private static final int[] WEEK_DAYS = {
		Record.SUNDAY, Record.MONDAY, Record.TUESDAY, Record.WEDNESDAY,
		Record.THURSDAY, Record.FRIDAY, Record.SATURDAY,
	};

	/**
	 * These fields are read only in onCreateView, so setCaption and the other setters take effect
	 * only when called before the view is created.
	 */
	private boolean mCaption = false;
	private String mSourceTitle;
	private String mSourceURL;
	private String mBegin;
	private String mEnd;

	public AddScheduleFragment setCaption() {
		mCaption = true;
		return this;
	}

	public AddScheduleFragment setSource(String title, String url) {
		mSourceTitle = title;
		mSourceURL = url;
		return this;
	}

	public AddScheduleFragment setPeriod(String begin, String end) {
		mBegin = begin;
		mEnd = end;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_add_schedule, container, false);

		// The caption variant also sets a background colour and makes the caption view visible.
		if (mCaption) {
			view.setBackgroundColor(0x9F000000);
			view.findViewById(R.id.fragment_add_schedule_caption).setVisibility(View.VISIBLE);
		}

		final EditText label = (EditText) view.findViewById(R.id.fragment_add_schedule_label);
		final EditText begin = (EditText) view.findViewById(R.id.fragment_add_schedule_begin);
		final EditText end = (EditText) view.findViewById(R.id.fragment_add_schedule_end);
		final Spinner type = (Spinner) view.findViewById(R.id.fragment_add_schedule_type);
		final Spinner device = (Spinner) view.findViewById(R.id.fragment_add_schedule_device);
		final View week = view.findViewById(R.id.fragment_add_schedule_week);

		label.setText(mSourceTitle);

		// Without a period the form offers the next hour from now.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		long now = System.currentTimeMillis();
		// The hour is added to the millisecond time before formatting, so at 23:30 on the 5th with
		// no period the end is 00:30 on the 6th; a given begin or end is used as passed, unchecked
		// here.
		begin.setText(mBegin != null ? mBegin : format.format(new Date(now)));
		end.setText(mEnd != null ? mEnd : format.format(new Date(now + 3600000L)));

		ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(getActivity(),
				R.array.schedule_types, android.R.layout.simple_spinner_item);
		types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(types);
		// Mode 1 repeats weekly on the ticked days, so only it shows the days.
		type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				week.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The days start hidden, and the listener shows them once mode 1 is selected.
		week.setVisibility(View.GONE);

		final ArrayList<Device> devices = LibIMC.getDevices();
		ArrayList<String> names = new ArrayList<String>();
		if (devices != null) {
			String available = getString(R.string.available);
			for (Device d : devices) {
				// names stays parallel to devices, so one spinner position indexes both; a device
				// with known free space shows its label followed by the available text and the
				// free space in brackets, and a null device list leaves the spinner empty.
				names.add(d.label + (d.free != null ? " (" + available + " " + d.free + ")" : ""));
			}
		}
		ArrayAdapter<String> deviceAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, names);
		deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		device.setAdapter(deviceAdapter);

		view.findViewById(R.id.fragment_add_schedule_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Weekdays stay 0 for any mode other than 1, so ticks left over from an earlier
				// switch to weekly are ignored.
				int weekdays = 0;
				if (type.getSelectedItemPosition() == 1) {
					for (int i = 0; i < WEEK_IDS.length; i++) {
						// Each ticked day ORs in its flag; with Monday and Friday ticked the mask
						// is Record.MONDAY | Record.FRIDAY.
						if (((CheckBox) view.findViewById(WEEK_IDS[i])).isChecked()) weekdays |= WEEK_DAYS[i];
					}
				}
				// As for live recording, a device without a path (the automatic one) is passed as
				// null, any other by its label.
				String name = null;
				int selected = device.getSelectedItemPosition();
				// The bounds check covers an empty spinner, whose selected position is negative,
				// and a null device list; both pass a null device.
				if (devices != null && selected >= 0 && selected < devices.size() && devices.get(selected).path != null) {
					name = devices.get(selected).label;
				}
				int id = LibIMC.addRecord(mSourceURL, name, label.getText().toString(),
						begin.getText().toString(), weekdays, end.getText().toString());
				// Known error codes get their own messages, and any other negative value falls to
				// the database message; the form stays open on every error so the entry can be
				// corrected.
				switch (id) {
					case LibIMC.RECORD_ERR_URL:
						Util.showToast(getActivity(), R.string.url_unsupported, Color.RED, R.drawable.ic_action_error);
						break;
					case LibIMC.RECORD_ERR_BEGIN:
					case LibIMC.RECORD_ERR_END:
						Util.showToast(getActivity(), R.string.schedule_error, Color.RED, R.drawable.ic_action_error);
						break;
					default:
						if (id < 0) {
							Util.showToast(getActivity(), R.string.schedule_db_error, Color.RED, R.drawable.ic_action_error);
						} else {
							Util.showToast(getActivity(), R.string.schedule_success, Color.WHITE, R.drawable.ic_action_schedule);
							getFragmentManager().popBackStack();
						}
						break;
				}
			}
		});
		view.findViewById(R.id.fragment_add_schedule_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		// Focus starts in the title field, which holds the source title.
		label.requestFocus();
		return view;
	}
}
