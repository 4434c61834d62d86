/*
 * Pairs a list type code with its file items; both fields are public and set by the constructor.
 */
package com.evrimex.sayler.mediacenter.util;

import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

/**
 * A demo list: type 3 for the media files of a folder, 5 for the entries of a playlist.
 */
public class Demo {
	public int type;
	public ArrayList<FileItem> items;

	public Demo(int type, ArrayList<FileItem> items) {
		this.type = type;
		this.items = items;
	}
}
