/*
 * Describes one setting: its name, label, input type, summary, default, current value, optional
 * list entries, an encrypted flag and a uses string, passed between components as a Parcelable.
 * The Parcel constructor reads the fields in the same order writeToParcel writes them, so any
 * change to one must be made to the other. Entries are written as a count followed by label and
 * value pairs.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Preference implements Parcelable
{
	/**
	 * Codes for mType, which defaults to TYPE_TEXT and is stored in the parcel as an int.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_PASSWORD = 2;
	public static final int TYPE_CHECKBOX = 3;
	public static final int TYPE_LIST = 4;

	private String mName;
	private String mLabel;
	private int mType = TYPE_TEXT;
	private String mSummary;
	private String mDefault;
	private String mValue;
	private ArrayList<Entry> mEntries;
	private boolean mEncrypted;
	private String mUses;

	public static final Parcelable.Creator<Preference> CREATOR = new Parcelable.Creator<Preference>()
	{
		@Override
		public Preference createFromParcel(Parcel source)
		{
			return new Preference(source);
		}

		@Override
		public Preference[] newArray(int size)
		{
			return new Preference[size];
		}
	};

	public Preference()
	{
	}

	public Preference(Parcel source)
	{
		mName = source.readString();
		mLabel = source.readString();
		mType = source.readInt();
		mSummary = source.readString();
		mDefault = source.readString();
		mValue = source.readString();
		int size = source.readInt();
		// A count of zero, written for both a null and an empty list, reads back as a null list.
		if (size > 0) {
			mEntries = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				// Java evaluates arguments left to right, so the first string read is the label
				// and the second the value, matching the write order.
				mEntries.add(new Entry(source.readString(), source.readString()));
			}
		}
		// The flag is written as byte 1 or 0.
		mEncrypted = source.readByte() > 0;
		mUses = source.readString();
	}

	/**
	 * Keeps the given entries list itself rather than a copy.
	 */
	public Preference(String name, String label, int type, String summary, String _default, String value, ArrayList<Entry> entries, boolean encrypted, String uses)
	{
		mName = name;
		mLabel = label;
		mType = type;
		mSummary = summary;
		mDefault = _default;
		mValue = value;
		mEntries = entries;
		mEncrypted = encrypted;
		mUses = uses;
	}

	public String getName()
	{
		return mName;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public int getType()
	{
		return mType;
	}

	public String getSummary()
	{
		return mSummary;
	}

	public String getDefault()
	{
		return mDefault;
	}

	public String getValue()
	{
		return mValue;
	}

	public ArrayList<Entry> getEntries()
	{
		return mEntries;
	}

	public boolean isEncrypted()
	{
		return mEncrypted;
	}

	public String getUses()
	{
		return mUses;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		dest.writeString(mLabel);
		dest.writeInt(mType);
		dest.writeString(mSummary);
		dest.writeString(mDefault);
		dest.writeString(mValue);
		// Writing 0 for a null list keeps the count slot present, so the reader stays aligned with
		// the following fields.
		if (mEntries != null) {
			dest.writeInt(mEntries.size());
			for (Entry o : mEntries) {
				dest.writeString(o.label);
				dest.writeString(o.value);
			}
		} else {
			dest.writeInt(0);
		}
		dest.writeByte((byte) (mEncrypted ? 1 : 0));
		dest.writeString(mUses);
	}

	/**
	 * A label and value pair, written inline by writeToParcel rather than being Parcelable itself.
	 */
	public static class Entry
	{
		public String label;
		public String value;

		public Entry(String _label, String _value)
		{
			label = _label;
			value = _value;
		}
	}
}
