/*
 * Lists scheduled recordings, showing begin, end, title, a coloured state label and the amount
 * written. The state index picks both a text string and a colour from two parallel tables. A
 * repeat mask adds a list of weekday names after the state.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Record;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Record> mRecords;
	private Context mContext;
	
	/**
	 * Index i here lines up with week_string_days[i], so Sunday maps to week1 and Saturday to
	 * week7.
	 */
	private static int[] week_days = {
		Record.SUNDAY, Record.MONDAY, Record.TUESDAY, Record.WEDNESDAY,
		Record.THURSDAY, Record.FRIDAY, Record.SATURDAY,
	};
	
	private static int[] week_string_days = {
		R.string.week1, R.string.week2, R.string.week3, R.string.week4,
		R.string.week5, R.string.week6, R.string.week7,
	};
	
	/**
	 * Indexed directly by Record.state, so entry order must match the state numbering. It must
	 * also keep the same length and order as colors.
	 */
	private static int[] states = {
		R.string.state_idle, R.string.state_prepare, R.string.state_record,
		R.string.state_complete, R.string.state_completed, R.string.state_cancel,
		R.string.state_canceled, R.string.state_error, R.string.state_error_reading,
		R.string.state_error_writing,
	};
	
	private static int[] colors = {
		R.color.text, R.color.text, R.color.red, R.color.yellow, R.color.green,
		R.color.text, R.color.text, R.color.yellow, R.color.yellow,
		R.color.yellow,
	};
	
	static class ItemHolder {
		TextView begin;
		TextView end;
		TextView label;
		TextView state;
		TextView written;
	}
	
	public RecordAdapter(Context context, ArrayList<Record> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRecords = data;
	}
	
	@Override
	public int getCount() {
		return mRecords.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mRecords.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_schedule, parent, false);
			holder = new ItemHolder();
			holder.begin = (TextView)convertView.findViewById(R.id.listview_item_schedule_begin);
			holder.end = (TextView)convertView.findViewById(R.id.listview_item_schedule_end);
			holder.label = (TextView)convertView.findViewById(R.id.listview_item_schedule_title);
			holder.state = (TextView)convertView.findViewById(R.id.listview_item_schedule_state);
			holder.written = (TextView)convertView.findViewById(R.id.listview_item_schedule_written);
			convertView.setTag(holder);
		}
		else holder = (ItemHolder)convertView.getTag();
		Record record = (Record)getItem(position);
		
		holder.begin.setText(record.begin);
		holder.end.setText(record.end);
		holder.label.setText(record.title);
		
		// The colour is set only for a known state. The range check prevents an out-of-bounds
		// index into colors.
		if (record.state >= 0 && record.state < colors.length)
			holder.state.setTextColor(mContext.getResources().getColor(colors[record.state]));
		String state = getState(record.state);
		// A zero or negative mask means a one-off recording, so no weekday list is added.
		if (record.weekdays > 0) state += " (" + getWeekdays(record.weekdays) + ")";
		holder.state.setText(state);
		
		holder.written.setText(record.written);
		// The count is hidden only for the exact string "0"; any other text, even an empty one,
		// stays visible.
		holder.written.setVisibility("0".equals(record.written) ? View.GONE : View.VISIBLE);
		
		return convertView;
	}
	
	/**
	 * Builds a comma-separated list of day names in Sunday-to-Saturday order. It includes a day
	 * only when all bits of its constant are set in the mask. For example, a mask holding just
	 * MONDAY and FRIDAY gives week2's text, ", ", then week6's text.
	 */
	private String getWeekdays(int weekdays) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < week_days.length; i++) {
			if ((week_days[i] & weekdays) != week_days[i]) continue;
			if (sb.length() > 0) sb.append(", ");
			sb.append(mContext.getString(week_string_days[i]));
		}
		return sb.toString();
	}
	
	private String getState(int state) {
		// Out-of-range states show "?" instead of throwing.
		if (state < 0 || state >= states.length) return "?";
		return mContext.getString(states[state]);
	}
	
}
