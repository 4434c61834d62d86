/*
 * Copies the tags out of a MediaMetadataRetriever that is open on a file, so the retriever can be
 * released once construction ends.
 */
package com.evrimex.sayler.mediacenter.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

/**
 * Tags of a media file as read by MediaMetadataRetriever; each is null when the file lacks it.
 */
public class Info {
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String date;
	public String codec;
	public Bitmap bitmap;

	public Info(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// codec holds the MIME type and is extended below when a bitrate is known.
		codec = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (codec != null && bitrate != null) {
			// The bitrate in bits per second is divided by 1000 with truncation, so "audio/mpeg"
			// at "128500" becomes "audio/mpeg 128 kbps".
			codec += " " + (Integer.parseInt(bitrate) / 1000) + " kbps";
		}
		byte[] picture = retriever.getEmbeddedPicture();
		if (picture != null) {
			// decodeByteArray returns null for bytes it cannot decode, which leaves bitmap null.
			bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		}
	}
}
