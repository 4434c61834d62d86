/*
 * Stand-in for the device's media decoder (DESIGN.md "Stand-ins" 2): Robolectric's ShadowMediaPlayer
 * plays what this works out from each data source, and MediaMetadataRetriever reads the file's own
 * tags. A local file plays for the time its size lasts at a nominal bit rate (video 1000 kbit/s,
 * audio 128 kbit/s); a video has a 1280x720 picture and one audio track per language code among
 * the dot-separated words of its name ("film.eng.rus.mkv"), else one. An empty file cannot be
 * decoded and a missing one cannot be opened. A udp://, rtp:// or rtsp:// URL is a live stream:
 * a video like the above (languages from its last path segment) that never ends and has no
 * duration; any other network URL fails (there is no server here). Tags are read from the ID3v2
 * tag at the start of the file (text frames and the cover picture).
 * Host installs it (Robolectric resets it after each test).
 */
package com.evrimex.sayler.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.evrimex.sayler.mediacenter.file.FileItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Constructor;
import org.robolectric.util.reflector.ForType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class Media {
	static final int VIDEO_KBPS = 1000;
	static final int AUDIO_KBPS = 128;

	/**
	 * What the decoder finds in a source: MediaPlayer's error code (extra) when it cannot decode
	 * it, else 0.
	 */
	static class Decoded extends ShadowMediaPlayer.MediaInfo {
		final int error, width, height;
		final ArrayList<String> languages;

		Decoded(int duration, int error, int width, int height, ArrayList<String> languages) {
			super(duration, 0);
			this.error = error;
			this.width = width;
			this.height = height;
			this.languages = languages;
		}
	}

	@ForType(DataSource.class)
	interface DataSourceReflector {
		@Accessor("dataSource")
		String get();
	}

	@ForType(MediaPlayer.TrackInfo.class)
	interface TrackInfoReflector {
		@Constructor
		MediaPlayer.TrackInfo newTrackInfo(int type, MediaFormat format);
	}

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(Media::decode);
	}

	static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
		String url = reflector(DataSourceReflector.class, source).get();
		File file = Urls.local(url);
		String scheme = Urls.scheme(url);
		if ("udp".equals(scheme) || "rtp".equals(scheme) || "rtsp".equals(scheme)) {
			// The end of a live stream lies past any position, and it has no duration.
			Decoded stream = new Decoded(Integer.MAX_VALUE, 0, 1280, 720, languages(url.substring(url.lastIndexOf('/') + 1)));
			stream.duration = -1;
			return stream;
		}
		if (file == null) return new Decoded(0, MediaPlayer.MEDIA_ERROR_IO, 0, 0, null);
		if (!file.isFile()) return null;
		if (file.length() == 0) return new Decoded(0, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0, 0, null);
		if (Urls.typeOfFile(url) != FileItem.TYPE_VIDEO) {
			// Duration comes from the file's size at a fixed nominal bit rate, where a real
			// MediaPlayer reads it from the stream itself: a 1,000,000-byte audio file gives
			// 1,000,000 * 8 / 128 = 62,500 ms, and the same size as video gives 8,000 ms.
			return new Decoded((int) (file.length() * 8 / AUDIO_KBPS), 0, 0, 0, null);
		}
		return new Decoded((int) (file.length() * 8 / VIDEO_KBPS), 0, 1280, 720, languages(file.getName()));
	}

	/**
	 * The ISO 639-2 codes among the dot-separated words between a file's title and its extension.
	 */
	static ArrayList<String> languages(String name) {
		HashSet<String> codes = new HashSet<>();
		for (String language : Locale.getISOLanguages()) {
			codes.add(new Locale(language).getISO3Language());
		}
		String[] words = name.toLowerCase(Locale.ENGLISH).split("\\.");
		ArrayList<String> languages = new ArrayList<>();
		for (int i = 1; i < words.length - 1; i++) {
			if (codes.contains(words[i])) languages.add(words[i]);
		}
		return languages;
	}

	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		private Decoded decoded() {
			return getMediaInfo() instanceof Decoded ? (Decoded) getMediaInfo() : null;
		}

		/**
		 * A source the decoder cannot read reports its error where a real one would be prepared.
		 */
		@Implementation
		@Override
		protected void prepareAsync() {
			final Decoded decoded = decoded();
			if (decoded != null && decoded.error != 0) {
				setState(State.PREPARING);
				postEvent((mp, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, decoded.error));
			} else {
				super.prepareAsync();
			}
		}

		@Implementation
		@Override
		protected int getVideoWidth() {
			// Every video reports 1280x720 and any other file 0x0, whatever the file holds; a real
			// MediaPlayer reports the size of the decoded picture.
			return decoded() != null ? decoded().width : 0;
		}

		@Implementation
		@Override
		protected int getVideoHeight() {
			return decoded() != null ? decoded().height : 0;
		}

		/**
		 * The video track, then the audio tracks (48 kHz stereo), "und" when the name gives no
		 * language.
		 */
		@Implementation
		protected MediaPlayer.TrackInfo[] getTrackInfo() {
			// The tracks come from the file's name, not its content: one AVC video track and one
			// 48 kHz stereo AAC track per language word, while a real MediaPlayer lists the tracks
			// the container holds. An audio file (languages null) gets no track at all here, where
			// the real player would list its audio track.
			Decoded decoded = decoded();
			ArrayList<MediaPlayer.TrackInfo> tracks = new ArrayList<>();
			if (decoded != null && decoded.languages != null) {
				TrackInfoReflector reflector = reflector(TrackInfoReflector.class);
				tracks.add(reflector.newTrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO,
						MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, decoded.width, decoded.height)));
				ArrayList<String> languages = decoded.languages.isEmpty() ? new ArrayList<>(Arrays.asList("und")) : decoded.languages;
				for (String language : languages) {
					MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
					format.setString(MediaFormat.KEY_LANGUAGE, language);
					tracks.add(reflector.newTrackInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, format));
				}
			}
			return tracks.toArray(new MediaPlayer.TrackInfo[0]);
		}
	}

	@Implements(MediaMetadataRetriever.class)
	public static class Retriever extends ShadowMediaMetadataRetriever {
		private byte[] mPicture;

		/**
		 * Reads the file's tags before the source is set, with its type and nominal bit rate.
		 */
		@Implementation
		@Override
		protected void setDataSource(String path) {
			File file = Urls.local(path);
			if (file != null && file.isFile()) {
				// Only an ID3v2 tag at the very start of the file is read, and the bit rate is the
				// nominal 128 or 1000 kbit/s whatever the file's real rate; a real
				// MediaMetadataRetriever takes both from the container's own metadata.
				HashMap<String, Object> frames = id3(file);
				tag(path, MediaMetadataRetriever.METADATA_KEY_TITLE, frames.get("TIT2"));
				tag(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, frames.get("TPE1"));
				tag(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, frames.get("TALB"));
				tag(path, MediaMetadataRetriever.METADATA_KEY_GENRE, frames.get("TCON"));
				tag(path, MediaMetadataRetriever.METADATA_KEY_YEAR, frames.containsKey("TYER") ? frames.get("TYER") : frames.get("TDRC"));
				tag(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, Urls.mimeType(path));
				boolean video = Urls.typeOfFile(path) == FileItem.TYPE_VIDEO;
				tag(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf((video ? VIDEO_KBPS : AUDIO_KBPS) * 1000));
				mPicture = (byte[]) frames.get("APIC");
			}
			super.setDataSource(path);
		}

		@Implementation
		protected byte[] getEmbeddedPicture() {
			// Only an ID3v2 APIC frame yields a picture here, so cover art stored any other way
			// gives null, unlike a real MediaMetadataRetriever, which also finds embedded art in
			// other containers.
			return mPicture;
		}

		private static void tag(String path, int key, Object value) {
			if (value != null) addMetadata(path, key, (String) value);
		}
	}

	/**
	 * The frames of an ID3v2.3 or 2.4 tag at the start of a file: text frames (T...) as strings,
	 * the picture (APIC) as its bytes.
	 */
	static HashMap<String, Object> id3(File file) {
		HashMap<String, Object> frames = new HashMap<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] header = new byte[10];
			in.readFully(header);
			if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') return frames;
			byte[] tag = new byte[syncsafe(header, 6)];
			in.readFully(tag);
			int i = 0;
			while (i + 10 <= tag.length && tag[i] != 0) {
				String id = new String(tag, i, 4, StandardCharsets.ISO_8859_1);
				int size = header[3] >= 4 ? syncsafe(tag, i + 4) : ByteBuffer.wrap(tag, i + 4, 4).getInt();
				int start = i + 10;
				i = start + size;
				if (size <= 0 || i > tag.length) break;
				if (id.equals("APIC")) {
					// encoding, MIME type, picture type, description, then the picture
					int p = end(tag, start + 1, 0) + 2;
					p = end(tag, p, tag[start]) + (tag[start] == 1 || tag[start] == 2 ? 2 : 1);
					frames.put(id, Arrays.copyOfRange(tag, p, i));
				} else if (id.charAt(0) == 'T') {
					frames.put(id, text(tag, start, i));
				}
			}
		} catch (IOException e) {
			// no tag, or a short one
		}
		return frames;
	}

	private static int syncsafe(byte[] b, int at) {
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}

	private static Charset charset(int encoding) {
		switch (encoding) {
			case 1: return StandardCharsets.UTF_16;
			case 2: return StandardCharsets.UTF_16BE;
			case 3: return StandardCharsets.UTF_8;
			default: return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Where the string that starts at from ends (its terminator, one or two zero bytes).
	 */
	private static int end(byte[] b, int from, int encoding) {
		int step = encoding == 1 || encoding == 2 ? 2 : 1;
		int i = from;
		while (i + step <= b.length && (b[i] != 0 || step == 2 && b[i + 1] != 0)) i += step;
		return i;
	}

	private static String text(byte[] b, int start, int end) {
		String text = new String(b, start + 1, end - start - 1, charset(b[start]));
		int zero = text.indexOf('\0');
		return zero >= 0 ? text.substring(0, zero) : text;
	}
}
