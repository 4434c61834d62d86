/*
 * A MenuItem extended with media data: an id, a type code, album, annotation, a time range, meta,
 * quality, catch-up source and days, usage, start, three flags, a submenu and description lines.
 * Two one-shot flags, cached and extracted, are checked and set under the object's lock so that
 * the first caller after a rewind gets false and later callers get true. Everything, including
 * those two flags, goes through Parcel after MenuItem's own part, in one fixed order that
 * writeToParcel and the Parcel constructor share.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class FileItem extends MenuItem implements Parcelable {

	/**
	 * Both filter values are negative, so they never equal one of the TYPE_ codes below.
	 */
	public static final int FILTER_ALL = -2;
	public static final int FILTER_MEDIA = -1;

	/**
	 * Type codes kept in mType and parcelled as a plain int.
	 */
	public static final int TYPE_UNKNOWN     = 0;
    public static final int TYPE_DEVICE      = 1;
    public static final int TYPE_SERVER      = 2;
    public static final int TYPE_FOLDER      = 3;
    public static final int TYPE_COLLECTION  = 4;
	public static final int TYPE_PLAYLIST    = 5;
	public static final int TYPE_PLUGIN      = 6;
	public static final int TYPE_STREAM      = 7;
	public static final int TYPE_VIDEO       = 8;
	public static final int TYPE_AUDIO       = 9;
	public static final int TYPE_PHOTO       = 10;
	public static final int TYPE_DOCUMENT    = 11;
	public static final int TYPE_APPLICATION = 12;

	protected long mID;

	protected String mAlbum;
	protected String mAnnotation;
	protected int mTimeStart;
	protected int mTimeEnd;
	protected String mMeta;
	protected String mQuality;
	protected String mCatchupSource;
	protected int mCatchupDays;
	protected String mUsage;
	protected int mStart;

	protected boolean mEditable;
	protected boolean mRemoveable;
	protected boolean mChecked;

	protected ArrayList<MenuItem> mMenuItems;
	protected ArrayList<String> mDescriptions;

	protected int mType = 0;

	/**
	 * One-shot state read and set by isCached and isExtracted, cleared by the rewind methods.
	 */
	protected boolean mCached;
	protected boolean mExtracted;

	public FileItem() {
		super();
	}

	public FileItem(String title, String path, int type) {
		super(title, path, null);
		mType = type;
	}

	public FileItem(MenuItem menuItem, long id, int type, String album, String annotation, int timeStart, int timeEnd, String meta, String quality, String catchupSource, int catchupDays, String usage, int start, boolean editable, boolean removeable, boolean checked, ArrayList<MenuItem> menuItems, ArrayList<String> descriptions) {
		super(menuItem);
		mID = id;
		mType = type;
		mAlbum = album;
		mAnnotation = annotation;
		mTimeStart = timeStart;
		mTimeEnd = timeEnd;
		mMeta = meta;
		mQuality = quality;
		mCatchupSource = catchupSource;
		mCatchupDays = catchupDays;
		mUsage = usage;
		mStart = start;
		mEditable = editable;
		mRemoveable = removeable;
		mChecked = checked;
		mMenuItems = menuItems;
		mDescriptions = descriptions;
	}

	/**
	 * Shallow copy: the menu and description lists are shared with the source, and the cached and
	 * extracted flags start false.
	 */
	public FileItem(FileItem fileItem) {
		super(fileItem);
		mID = fileItem.mID;
		mType = fileItem.mType;
		mAlbum = fileItem.mAlbum;
		mAnnotation = fileItem.mAnnotation;
		mTimeStart = fileItem.mTimeStart;
		mTimeEnd = fileItem.mTimeEnd;
		mMeta = fileItem.mMeta;
		mQuality = fileItem.mQuality;
		mCatchupSource = fileItem.mCatchupSource;
		mCatchupDays = fileItem.mCatchupDays;
		mUsage = fileItem.mUsage;
		mStart = fileItem.mStart;
		mEditable = fileItem.mEditable;
		mRemoveable = fileItem.mRemoveable;
		mChecked = fileItem.mChecked;
		mMenuItems = fileItem.mMenuItems;
		mDescriptions = fileItem.mDescriptions;
	}

	public void setId(long id) {
		mID = id;
	}
	public void setType(int type) {
		mType = type;
	}
	public void setAlbum(String album) {
		mAlbum = album;
	}
	public void setAnnotation(String annotation) {
		mAnnotation = annotation;
	}
	public void setDescriptions(ArrayList<String> descriptions) {
		mDescriptions = descriptions;
	}
	public void setTimeStart(int timeStart) {
		mTimeStart = timeStart;
	}
	public void setTimeEnd(int timeEnd) {
		mTimeEnd = timeEnd;
	}
	public void setMeta(String meta) {
		mMeta = meta;
	}
	public void setQuality(String quality) {
		mQuality = quality;
	}
	public void setCatchupSource(String catchupSource) {
		mCatchupSource = catchupSource;
	}
	public void setCatchupDays(int catchupDays) {
		mCatchupDays = catchupDays;
	}
	public void setUsage(String usage) {
		mUsage = usage;
	}
	public void setStart(int start) {
		mStart = start;
	}
	public void setEditable(boolean editable) {
		mEditable = editable;
	}
	public void setRemoveable(boolean removeable) {
		mRemoveable = removeable;
	}
	public void setChecked(boolean checked) {
		mChecked = checked;
	}
	public void setMenu(ArrayList<MenuItem> menuItems) {
		mMenuItems = menuItems;
	}

	public long getId() {
		return mID;
	}
	public int getType() {
		return mType;
	}
	public String getAlbum() {
		return mAlbum;
	}
	public String getAnnotation() {
		return mAnnotation;
	}
	public int getTimeStart() {
		return mTimeStart;
	}
	public int getTimeEnd() {
		return mTimeEnd;
	}
	public String getMeta() {
		return mMeta;
	}
	public String getQuality() {
		return mQuality;
	}
	public String getCatchupSource() {
		return mCatchupSource;
	}
	public int getCatchupDays() {
		return mCatchupDays;
	}
	public String getUsage() {
		return mUsage;
	}

	public int getStart() {
		return mStart;
	}

	public boolean isEditable() {
		return mEditable;
	}
	public boolean isRemoveable() {
		return mRemoveable;
	}
	public boolean isChecked() {
		return mChecked;
	}

	public ArrayList<MenuItem> getMenuItems() {
		return mMenuItems;
	}

	public ArrayList<String> getDescriptions() {
		return mDescriptions;
	}
	
	/**
	 * After this, the next isCached call returns false once.
	 */
	public synchronized void rewindCache() {
		mCached = false;
	}

	// returns false only on the first call after a rewind
	public synchronized boolean isCached() {

		// The check and set happen under one lock, so when two threads race exactly one of them
		// sees false.
		boolean cached = true;
		if(!mCached) {
			mCached = true;
			cached = false;
		}
		return cached;
	}

	public synchronized void rewindExtract() {
		mExtracted = false;
	}
	
	/**
	 * Only reads the flag, unlike isExtracted, which also sets it.
	 */
	public boolean isExtract() {
		return mExtracted;
	}
	
	// returns false only once for meta starting with "#" until rewound
	public synchronized boolean isExtracted() {

		boolean extracted = true;
		// Items whose meta is null or lacks the leading "#" always report true and never set the
		// flag.
		if( (mMeta != null) && mMeta.startsWith("#")) {
			if(!mExtracted) {
				mExtracted = true;
				extracted = false;
			}
		}
		return extracted;
	}
	
	/**
	 * Example: meta "m" and title "News" give "m_News"; a null meta or an empty title falls back
	 * to the path.
	 */
	public String getTimeURL(String meta) {
		return ( (meta != null) && !TextUtils.isEmpty(getTitle())) ? meta +"_"+ getTitle() : getPath();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// MenuItem's fields come first; the order that follows must match FileItem(Parcel), and
		// null lists are written as count 0.
		super.writeToParcel(dest, flags);

		dest.writeLong(mID);
		dest.writeInt(mType);
		dest.writeString(mAlbum);
		dest.writeString(mAnnotation);
		dest.writeInt(mTimeStart);
		dest.writeInt(mTimeEnd);
		dest.writeString(mMeta);
		dest.writeString(mQuality);
		dest.writeString(mCatchupSource);
		dest.writeInt(mCatchupDays);
		dest.writeString(mUsage);
		dest.writeInt(mStart);
		dest.writeByte((byte) (mEditable ? 1 : 0));
		dest.writeByte((byte) (mRemoveable ? 1 : 0));
		dest.writeByte((byte) (mChecked ? 1 : 0));

		if (mMenuItems != null) {
			dest.writeInt(mMenuItems.size());
			for (MenuItem menuItem : mMenuItems)
				menuItem.writeToParcel(dest, flags);
		} else
			dest.writeInt(0);

		if (mDescriptions != null) {

			dest.writeInt(mDescriptions.size());
			for (String description : mDescriptions)
				dest.writeString(description);
		} else
			dest.writeInt(0);

		// The one-shot flags are parcelled too, so a received copy keeps its cached and extracted
		// state.
		dest.writeByte((byte) (mCached ? 1 : 0));
		dest.writeByte((byte) (mExtracted ? 1 : 0));
	}

	public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {

		public FileItem createFromParcel(Parcel source) {
			return new FileItem(source);
		}

		public FileItem[] newArray(int size) {
			return new FileItem[size];
		}
	};

	/**
	 * Reads in writeToParcel's order; a count of 0 leaves a list null, so an empty list sent
	 * arrives as null.
	 */
	public FileItem(Parcel in) {
		super(in);

		mID = in.readLong();
		mType = in.readInt();
		mAlbum = in.readString();
		mAnnotation = in.readString();
		mTimeStart = in.readInt();
		mTimeEnd = in.readInt();
		mMeta = in.readString();
		mQuality = in.readString();
		mCatchupSource = in.readString();
		mCatchupDays = in.readInt();
		mUsage = in.readString();
		mStart = in.readInt();
		mEditable = (in.readByte() > 0);
		mRemoveable = (in.readByte() > 0);
		mChecked = (in.readByte() > 0);

		int size = in.readInt();
		if (size > 0) {

			mMenuItems = new ArrayList<MenuItem>();
			for (int i = 0; i < size; i++)
				mMenuItems.add(new MenuItem(in));
		}

		size = in.readInt();
		if (size > 0) {

			mDescriptions = new ArrayList<String>();
			for (int i = 0; i < size; i++)
				mDescriptions.add(in.readString());
		}

		mCached = (in.readByte() > 0);
		mExtracted = (in.readByte() > 0);
	}
}
