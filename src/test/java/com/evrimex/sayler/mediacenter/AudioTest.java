/*
 * Builds tagged MP3 files and a hand-assembled File, then drives AudioView through Host's clock to
 * check what the strip shows as playback runs, pauses, seeks and moves from item to item. song
 * writes an ID3 tag in front of a file that PlaybackTest.media makes, and frame supplies each tag
 * frame. Both tests read the strip's text views through PlaybackTest.text.
 */
package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.PlaybackTest.media;
import static com.evrimex.sayler.mediacenter.PlaybackTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.widget.AudioView;
import com.evrimex.sayler.standin.Host;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Audio playback in MainActivity's AudioView strip, and the item start offsets it rests on.
 */
public class AudioTest extends AppCase {
	/**
	 * Writes one frame header and body: four id characters, the body length as a plain big-endian
	 * 32-bit number, two zero flag bytes, then the data; ByteArrayOutputStream.write(int) keeps
	 * only the low 8 bits of each shift.
	 */
	private static void frame(ByteArrayOutputStream out, String id, byte[] data) {
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(data.length >> 24);
		out.write(data.length >> 16);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(0);
		out.write(0);
		out.write(data, 0, data.length);
	}

	/**
	 * An MP3 of the given seconds at 128 kbit/s that starts with an ID3v2.3 tag: UTF-8 text
	 * frames and a PNG cover.
	 */
	private static File song(File folder, String name, int seconds, String... frames) throws Exception {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// frames alternates ids and texts, so an odd count would throw on frames[i + 1].
		for (int i = 0; i < frames.length; i += 2) {
			frame(tag, frames[i], ("\3" + frames[i + 1]).getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// ISO-8859-1 maps each byte to one char and back, so the PNG bytes survive the trip
		// through a String unchanged.
		frame(tag, "APIC", ("\0image/png\0\3\0" + new String(png.toByteArray(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
		// media takes minutes here, hence seconds / 60.0; 5 seconds is about 0.083.
		File file = media(folder, name, seconds / 60.0, 128);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			int size = tag.size();
			// The tag size is split into four 7-bit groups, the form the ID3 header uses for its
			// size: a 300-byte tag gives 0, 0, 2, 44.
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
			out.write(tag.toByteArray());
		}
		return file;
	}

	@Test
	public void aClickedSongPlaysInTheStripThenTheNextOne() throws Exception {
		File music = mFolder.newFolder("Music");
		song(music, "01-intro.mp3", 5, "TIT2", "Intro", "TPE1", "The Band", "TALB", "First", "TCON", "Rock", "TYER", "1999");
		song(music, "02-song.mp3", 200, "TIT2", "Song", "TPE1", "The Band");
		System.setProperty("imc.storage", music.getPath());
		Activity main = mHost.start(Host.intent("FileManager"));
		BrowseTest.click(mHost, main, "Music");
		BrowseTest.click(mHost, main, "01-intro.mp3");

		assertEquals(View.VISIBLE, main.findViewById(R.id.main_audioview).getVisibility());
		assertEquals("01-intro.mp3", text(main, R.id.audioview_title));
		assertEquals("Artist: The Band - Intro\nAlbum: First\nGenre: Rock    Year: 1999\n", text(main, R.id.audioview_info));
		assertEquals("audio/mpeg 128 kbps", text(main, R.id.audioview_codec));
		assertEquals(View.VISIBLE, main.findViewById(R.id.audioview_bitmap).getVisibility());
		assertEquals("00:05", text(main, R.id.audioview_total));

		AudioView audio = (AudioView) main.findViewById(R.id.main_audioview);
		main.findViewById(R.id.audioview_pause).performClick();
		// settle lets the pause take effect before the position is read, so the three-second
		// advance that follows measures a stopped clock.
		mHost.settle();
		int paused = audio.getCurrentPosition();
		mHost.advance(3000);
		assertEquals(paused, audio.getCurrentPosition());
		main.findViewById(R.id.audioview_pause).performClick();
		// Six more seconds passes the end of the five-second intro, so the strip has moved to the
		// second file.
		mHost.advance(6000);
		assertEquals("02-song.mp3", text(main, R.id.audioview_title));
		assertEquals("Artist: The Band - Song\n", text(main, R.id.audioview_info));
		assertEquals("03:20", text(main, R.id.audioview_total));

		main.findViewById(R.id.audioview_stop).performClick();
		mHost.settle();
		assertEquals(View.GONE, main.findViewById(R.id.main_audioview).getVisibility());
	}

	/**
	 * Items that are parts of one stream start at their offsets: the strip shows the time within
	 * the current item, a seek is made within it, and the title moves on at the next start.
	 */
	@Test
	public void itemsPlayFromTheirStartOffsets() throws Exception {
		File album = media(mFolder.getRoot(), "album.mp3", 5, 128);
		String[] titles = {"One", "Two", "Three"};
		int[] starts = {0, 60000, 240000};
		// The writes must follow the order in which File.CREATOR reads them back; the three
		// FileItem entries each carry their own start, splitting one stream at 0, 1 and 4 minutes.
		Parcel parcel = Parcel.obtain();
		parcel.writeString("Two");
		parcel.writeString(album.getPath());
		parcel.writeString(null);
		parcel.writeInt(0);
		parcel.writeString(null);
		parcel.writeString(null);
		parcel.writeString(null);
		parcel.writeInt(titles.length);
		for (int i = 0; i < titles.length; i++) {
			FileItem item = new FileItem(titles[i], album.getPath(), FileItem.TYPE_AUDIO);
			item.setStart(starts[i]);
			item.writeToParcel(parcel, 0);
		}
		parcel.writeInt(1);
		parcel.writeByte((byte) 0);
		parcel.writeInt(FileItem.TYPE_AUDIO);
		parcel.writeByte((byte) 0);
		parcel.setDataPosition(0);
		com.evrimex.sayler.mediacenter.file.File file = com.evrimex.sayler.mediacenter.file.File.CREATOR.createFromParcel(parcel);

		Activity main = mHost.start(Host.intent("MainActivity"));
		AudioView audio = (AudioView) main.findViewById(R.id.main_audioview);
		audio.playAudio(file);
		mHost.advance(1000);
		assertEquals("Two", text(main, R.id.audioview_title));
		// Two spans 60000 to 240000 ms, so its total is 03:00, and after one second the stream
		// position is about 61000.
		assertEquals("03:00", text(main, R.id.audioview_total));
		assertEquals(61000, audio.getCurrentPosition(), 500);

		// A seek to 175000 within Two lands at stream position 235000; 6500 ms later the stream is
		// at 241500, 1.5 s into Three, whose length to the 5-minute end is 01:00.
		audio.onProgressChanged(null, 175000, true);
		mHost.advance(6500);
		assertEquals("Three", text(main, R.id.audioview_title));
		assertEquals("00:01", text(main, R.id.audioview_time));
		assertEquals("01:00", text(main, R.id.audioview_total));
	}
}
