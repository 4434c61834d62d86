/*
 * A Parcelable value carrying a title, a URL, begin, end and written strings, a weekday bit mask,
 * a state code and a percent between components. writeToParcel and the private Parcel constructor
 * must use the same field order, and CREATOR is the entry point the platform uses to rebuild the
 * value.
 */
package com.evrimex.sayler.mediacenter;

import android.os.Parcel;
import android.os.Parcelable;

public class Record implements Parcelable
{
	public long id = 0;
	
	public String title;
	public String url;
	public String begin;
	public String end;
	public String written;
	
	public int state = STATE_IDLE;
	public int weekdays = 0;
	public int percent = 0;
	
	/**
	 * Day flags combine with OR into weekdays, e.g. MONDAY | FRIDAY = 2 | 32 = 34. Bit 0 is
	 * Sunday.
	 */
	public static int SUNDAY    = (1 << 0);
	public static int MONDAY    = (1 << 1);
	public static int TUESDAY   = (1 << 2);
	public static int WEDNESDAY = (1 << 3);
	public static int THURSDAY  = (1 << 4);
	public static int FRIDAY    = (1 << 5);
	public static int SATURDAY  = (1 << 6);
	
	public static int STATE_IDLE     = 0;
	public static int STATE_CANCEL   = 5;
	public static int STATE_CANCELED = 6;
	public static int STATE_ERROR    = 7;
	
	public Record(long id, int state, String title, String url, String begin, String end,
			int weekdays, String written, int percent)
	{
		this.id = id;
		this.state = state;
		this.title = title;
		this.url = url;
		this.begin = begin;
		this.end = end;
		this.weekdays = weekdays;
		this.written = written;
		this.percent = percent;
	}
	
	/**
	 * Leaves id 0, state STATE_IDLE, weekdays 0, percent 0 and written null.
	 */
	public Record(String title, String url, String begin, String end)
	{
		this.title = title;
		this.url = url;
		this.begin = begin;
		this.end = end;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Reading happens in exactly this order; adding or reordering a field on one side without
		// the other corrupts every later value.
		dest.writeLong(id);
		dest.writeInt(state);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(begin);
		dest.writeString(end);
		dest.writeInt(weekdays);
		dest.writeString(written);
		dest.writeInt(percent);
	}
	
	private Record(Parcel in)
	{
		id = in.readLong();
		state = in.readInt();
		title = in.readString();
		url = in.readString();
		begin = in.readString();
		end = in.readString();
		weekdays = in.readInt();
		written = in.readString();
		percent = in.readInt();
	}
	
	/**
	 * The platform finds this field by its name CREATOR when it unmarshals a Record.
	 */
	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public Record createFromParcel(Parcel in) {
			return new Record(in);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
}
