/*
 * Holds a title, path and icon as strings, copied field by field or written to and read from a
 * parcel in one fixed order.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;

/**
 * A titled link with an optional icon; the base of FileItem, whose parcel starts with these fields.
 */
public class MenuItem {

	protected String mTitle;
	protected String mPath;
	protected String mIcon;

	public MenuItem() {
	}

	public MenuItem(String title, String path, String icon) {
		mTitle = title;
		mPath = path;
		mIcon = icon;
	}

	/**
	 * Strings are immutable, so sharing the references gives an independent copy.
	 */
	public MenuItem(MenuItem item) {
		mTitle = item.mTitle;
		mPath = item.mPath;
		mIcon = item.mIcon;
	}

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}

	public String getPath() {
		return mPath;
	}
	public void setPath(String path) {
		mPath = path;
	}

	public String getIcon() {
		return mIcon;
	}
	public void setIcon(String icon) {
		mIcon = icon;
	}

	/**
	 * The write order must match the read order in MenuItem(Parcel); null strings round-trip as
	 * null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mPath);
		dest.writeString(mIcon);
	}

	public MenuItem(Parcel in) {
		mTitle = in.readString();
		mPath = in.readString();
		mIcon = in.readString();
	}
}
