/*
 * Exercises the app's TV features against a temporary storage folder holding an M3U playlist of
 * four channels, a logo file, a short generated video and an XMLTV guide whose times straddle the
 * epoch. setUp pins the default time zone to UTC so guide times and clock text are predictable,
 * and tearDown restores the saved zone. Each test starts an activity through the host, then sends
 * keys, clicks and list rows while advancing the fake clock. It then checks on-screen text, the
 * URL the VideoView was given (read by reflection), and the scheduler's rows and toasts.
 */
package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.BrowseTest.click;
import static com.evrimex.sayler.mediacenter.LinksTest.menu;
import static com.evrimex.sayler.mediacenter.PlaybackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.widget.VideoView;
import com.evrimex.sayler.standin.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.TimeZone;

/**
 * Watching TV, the guide and catch-up, recording and the scheduler, from a playlist and
 * an XMLTV guide, and the rules they rest on. The app's clock starts at the epoch (1970-01-01
 * 00:00 UTC), so the guide's past lies in 1969.
 */
public class TvTest extends AppCase {
	/**
	 * Stream URL of the first channel. utc cuts this prefix plus the five characters of "?utc=" to
	 * reach the number.
	 */
	private static final String ONE = "udp://@239.0.0.1:1234";
	/**
	 * Captured when the test instance is built, before setUp replaces the default zone, so
	 * tearDown can put it back.
	 */
	private final TimeZone mZone = TimeZone.getDefault();
	private File mTv;

	/**
	 * Builds one XMLTV programme element. The caller gives times to the minute, and the helper
	 * appends 00 seconds and a +0000 offset, so every programme time is in UTC.
	 */
	private static String programme(String channel, String start, String stop, String title, String more) {
		return "<programme start=\"" + start + "00 +0000\" stop=\"" + stop + "00 +0000\" channel=\"" + channel
				+ "\"><title>" + title + "</title>" + more + "</programme>\n";
	}

	@Before
	public void setUp() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		mTv = mFolder.newFolder("tv");
		// Points the app's storage at the test folder, which the recording dialog later lists as
		// its last root, tv.
		System.setProperty("imc.storage", mTv.getPath());
		File logo = new File(mTv, "one.png");
		Files.write(logo.toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
		// Only One carries a tvg-id, a logo and a catch-up template with one day. Two is the
		// channel whose audio dialog lists two tracks, and Broken is the one the tests expect to
		// fail to connect.
		write("tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"one.tv\" tvg-logo=\"" + logo + "\" group-title=\"News\" "
				+ "catchup-source=\"?utc={utc}\" catchup-days=\"1\",One\n" + ONE + "\n"
				+ "#EXTINF:-1 group-title=\"Films\",Two\nrtsp://127.0.0.1/two.eng.deu.sdp\n"
				+ "#EXTINF:-1 group-title=\"News\",Three\nudp://@239.0.0.3:1234\n"
				+ "#EXTINF:-1 group-title=\"Films\",Broken\nhttp://127.0.0.1:9/broken.ts\n");
		File late = PlaybackTest.media(mTv, "late.mp4", 30, 1000);
		// Only One is matched by tvg-id in the playlist, yet the guide tests expect Two and Three
		// to show the programmes of channels t and 3. Late film carries the generated video's path
		// as its url.
		write("guide.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n"
				+ "<channel id=\"one.tv\"><display-name>One</display-name></channel>\n"
				+ "<channel id=\"t\"><display-name>Two</display-name></channel>\n"
				+ "<channel id=\"3\"><display-name>Three</display-name></channel>\n"
				+ programme("one.tv", "196912312300", "196912312330", "Late film", "<url>" + late + "</url>")
				+ programme("one.tv", "196912312330", "197001010000", "Night news", "")
				+ programme("one.tv", "197001010000", "197001010100", "Morning", "<desc>The day begins.</desc><category>Magazine</category>")
				+ programme("one.tv", "197001010100", "197001010200", "Talk", "")
				+ programme("t", "196912312300", "196912312330", "Early", "")
				+ programme("t", "197001010100", "197001010200", "Matinee", "")
				+ programme("3", "196912312300", "196912312330", "Weather", "")
				+ programme("3", "196912312330", "196912312345", "Night", "") + "</tv>\n");
		// Setting the guide source here gives every test the same guide.
		Mediacenter.getAppPreferences().edit().putString("source", new File(mTv, "guide.xml").getPath()).commit();
	}

	@After
	@Override
	public void tearDown() {
		super.tearDown();
		TimeZone.setDefault(mZone);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(mTv, name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * TVPlayback with the playlist set as IPTV, its first channel playing.
	 */
	private Activity tv() {
		// Setting URL to the playlist makes TVPlayback load it. The 3 s advance lets the first
		// channel start and its top banner fill before any assertion.
		Mediacenter.getAppPreferences().edit().putString("URL", new File(mTv, "tv.m3u").getPath()).commit();
		Activity tv = mHost.start(Host.intent("TVPlayback"));
		mHost.advance(3000);
		return tv;
	}

	/**
	 * Joins number, title and summary with spaces, so a channel with nothing on air ends in a
	 * space, as in "2 Two ".
	 */
	private static String top(Activity tv) {
		return text(tv, R.id.tvplayback_top_number) + " " + text(tv, R.id.tvplayback_title) + " " + text(tv, R.id.tvplayback_summary);
	}

	/**
	 * What the player was given to play.
	 */
	private static String played(Activity tv) throws Exception {
		// Reads the private mURL field of the VideoView by reflection, so renaming that field
		// makes getDeclaredField throw NoSuchFieldException.
		Field url = VideoView.class.getDeclaredField("mURL");
		url.setAccessible(true);
		return (String) url.get(tv.findViewById(R.id.tvplayback_videoview));
	}

	/**
	 * The start (epoch second) of the catch-up stream played, and that it is one of the first
	 * channel.
	 */
	private static int utc(Activity tv) throws Exception {
		String url = played(tv);
		assertTrue(url, url.startsWith(ONE + "?utc="));
		// For ONE + "?utc=-1800" the substring starts right after "?utc=" and parses to -1800. A
		// suffix such as _0 would make parseInt throw, so this helper only suits the plain
		// template.
		return Integer.parseInt(url.substring(ONE.length() + 5));
	}

	/**
	 * Accepts the expected value or one more: near(-1738, -1738) and near(-1737, -1738) are true,
	 * while near(-1739, -1738) is false.
	 */
	private static boolean near(int value, int expected) {
		return value >= expected && value <= expected + 1;
	}

	private void key(int... codes) {
		// Codes are sent one after another without advancing the clock, so several presses land at
		// the same instant.
		for (int code : codes) mHost.key(code);
	}

	private void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		mHost.settle();
	}

	private static ArrayList<String> rows(Activity activity, int list, int id) {
		ListView view = (ListView) activity.findViewById(list);
		ArrayList<String> rows = new ArrayList<>();
		// Builds each row through the adapter rather than reading visible children, so rows off
		// screen count too. Each row's text is taken from the child with the given id.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(((TextView) view.getAdapter().getView(i, null, view).findViewById(id)).getText()));
		}
		return rows;
	}

	private void row(Activity activity, int list, int position, boolean longClick) {
		ListView view = (ListView) activity.findViewById(list);
		// Long clicks go straight to the listener, which throws if the list has none set.
		if (longClick) {
			view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
		} else {
			view.performItemClick(null, position, position);
		}
		mHost.settle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aClickedChannelPlaysLiveWithItsListAndKeys() throws Exception {
		Activity main = mHost.start(Host.intent("FileManager"));
		// Clicking through the folder and the playlist to One hands over to TVPlayback, which
		// becomes the host's current activity.
		click(mHost, main, "tv");
		click(mHost, main, "tv.m3u");
		click(mHost, main, "One");
		Activity tv = mHost.activity();
		assertTrue(tv instanceof TVPlayback);
		mHost.advance(1000);
		// Morning is on air because the clock starts at the epoch, and One plays its plain live
		// URL.
		assertEquals("1 One 00:00 - 01:00 Morning", top(tv));
		assertEquals(ONE, played(tv));

		// The second press within 500 ms is dropped; left goes back to the last channel.
		key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
		// Two's top line has an empty summary, since nothing from its guide is on air.
		assertEquals("2 Two ", top(tv));
		mHost.advance(1000);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("1 One 00:00 - 01:00 Morning", top(tv));

		mHost.advance(3000);
		key(KeyEvent.KEYCODE_ENTER);
		// All counts the four channels, and the right arrow steps to the first group, News.
		assertEquals("All (4)", text(tv, R.id.fragment_channels_label));
		press(tv, R.id.fragment_channels_right);
		assertEquals("News (2)", text(tv, R.id.fragment_channels_label));
		assertEquals("[One, Three]", rows(tv, R.id.fragment_channels_list, R.id.listview_item_title).toString());
		// Row 1 of News is Three, the third channel overall, so its number shows as 3.
		row(tv, R.id.fragment_channels_list, 1, false);
		assertEquals("udp://@239.0.0.3:1234", played(tv));
		assertEquals("3 Three ", top(tv));
	}

	/**
	 * The playlist set as IPTV starts TVPlayback; a typed number (1-based) switches 3 s after the
	 * last digit, unless it is 0, past the list or four digits long.
	 */
	@Test
	public void typedNumbersSwitchTheChannelOfTheIptvList() throws Exception {
		Activity main = mHost.start(Host.intent("FileManager"));
		click(mHost, main, "tv");
		menu(mHost, main, "tv.m3u", "Use as IPTV list");
		Activity tv = mHost.start(Host.intent("TVPlayback"));
		mHost.advance(3000);
		assertEquals("1 One 00:00 - 01:00 Morning", top(tv));
		key(KeyEvent.KEYCODE_3);
		// The typed digit shows at once, while the switch itself waits out the 3 s.
		assertEquals("3", text(tv, R.id.tvplayback_number));
		mHost.advance(3000);
		assertEquals("udp://@239.0.0.3:1234", played(tv));
		// Each entry leaves the number hidden and Three still playing: 0 is refused, 5 is past the
		// four channels, and 0001 has four digits.
		for (int[] digits : new int[][] {{KeyEvent.KEYCODE_0}, {KeyEvent.KEYCODE_5},
				{KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1}}) {
			key(digits);
			mHost.advance(3000);
			assertEquals(View.INVISIBLE, tv.findViewById(R.id.tvplayback_number).getVisibility());
			assertEquals("udp://@239.0.0.3:1234", played(tv));
		}
		// 0 and then, 2 s later, 2 make 02 within the 3 s window, which switches to the second
		// channel.
		key(KeyEvent.KEYCODE_0);
		mHost.advance(2000);
		key(KeyEvent.KEYCODE_2);
		mHost.advance(3000);
		assertEquals("rtsp://127.0.0.1/two.eng.deu.sdp", played(tv));
	}

	@Test
	public void aListWithoutGroupsHasNoGroupArrows() throws Exception {
		// One channel with no group-title, so there are no groups to step through.
		write("tv.m3u", "#EXTM3U\n#EXTINF:-1,One\n" + ONE + "\n");
		Activity tv = tv();
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals("All (1)", text(tv, R.id.fragment_channels_label));
		assertEquals(View.GONE, tv.findViewById(R.id.fragment_channels_left).getVisibility());
		assertEquals(View.GONE, tv.findViewById(R.id.fragment_channels_right).getVisibility());
	}

	/**
	 * With a group chosen in the channel list, up and down step to the next channel of that group
	 * and wrap around; without one they take every channel.
	 */
	@Test
	public void upAndDownStepWithinTheChosenGroup() throws Exception {
		Activity tv = tv();
		// Down from the first channel wraps around to the last, Broken.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("4 Broken ", top(tv));
		mHost.advance(1000);
		// Up wraps from Broken back to One before any group is chosen.
		key(KeyEvent.KEYCODE_DPAD_UP);
		mHost.advance(1000);
		key(KeyEvent.KEYCODE_ENTER);
		// Choosing News and going back limits the keys to One and Three.
		press(tv, R.id.fragment_channels_right);
		mHost.back();
		for (String expected : new String[] {"3 Three ", "1 One 00:00 - 01:00 Morning"}) {
			// Each step waits 1 s so the drop of a second press within 500 ms never swallows it.
			// From One, up reaches Three, up again wraps to One, and down wraps back to Three.
			mHost.advance(1000);
			key(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(expected, top(tv));
		}
		mHost.advance(1000);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("3 Three ", top(tv));
	}

	/**
	 * The channel list offers the audio tracks of a channel that has more than one, and its zoom
	 * button names the new scaling; a channel that cannot be reached says so.
	 */
	@Test
	public void audioTracksZoomAndAConnectionError() throws Exception {
		Activity tv = tv();
		// Up moves to Two, the channel with two audio tracks, so the audio button is shown.
		key(KeyEvent.KEYCODE_DPAD_UP);
		mHost.advance(3000);
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(View.VISIBLE, tv.findViewById(R.id.fragment_channels_audio).getVisibility());
		press(tv, R.id.fragment_channels_audio);
		assertEquals(2, dialog().getListView().getCount());
		dialog().dismiss();
		key(KeyEvent.KEYCODE_ENTER);
		// The scaling button's message names the next scaling, the second entry of
		// scaling_entries.
		press(tv, R.id.fragment_channels_scaling);
		assertEquals(tv.getResources().getStringArray(R.array.scaling_entries)[1], text(tv, R.id.tvplayback_message));
		mHost.back();
		mHost.advance(1000);
		// Typing 4 selects Broken; 10 s covers the 3 s switch delay and the failed connection,
		// after which the error text is shown.
		key(KeyEvent.KEYCODE_4);
		mHost.advance(10000);
		assertEquals(View.VISIBLE, tv.findViewById(R.id.tvplayback_error).getVisibility());
		assertEquals(tv.getString(R.string.error_connection), text(tv, R.id.tvplayback_error));
	}

	/**
	 * The guide of a channel picks the programme on air, else the first one still to come, else
	 * the last.
	 */
	@Test
	public void theGuideSelectsTheProgrammeOnAir() throws Exception {
		Activity tv = tv();
		// One has Morning on air. Two has nothing on air, so the first programme to come, Matinee,
		// is shown. Three's programmes all ended before the epoch, so its last one, Night, is
		// shown.
		for (String expected : new String[] {"00:00 - 01:00 Morning", "01:00 - 02:00 Matinee", "23:30 - 23:45 Night"}) {
			key(KeyEvent.KEYCODE_MENU);
			assertEquals(expected, text(tv, R.id.fragment_guide_summary));
			mHost.back();
			mHost.advance(1000);
			key(KeyEvent.KEYCODE_DPAD_UP);
			mHost.advance(3000);
		}
	}

	/**
	 * The guide (MENU) shows the channel and its programmes; a past one plays from the catch-up URL
	 * or its own file, with skips, the bar and pause; back returns to live.
	 */
	@Test
	public void theGuidePlaysThePastAndBackReturnsToLive() throws Exception {
		Activity tv = tv();
		key(KeyEvent.KEYCODE_MENU);
		assertEquals("One", text(tv, R.id.fragment_guide_title));
		assertNotNull(((ImageView) tv.findViewById(R.id.fragment_guide_logo)).getDrawable());
		// One has four programmes, and the selected row 2 is Morning, the one on air.
		assertEquals(4, rows(tv, R.id.fragment_guide_list, R.id.listview_item_epg_title).size());
		assertEquals(2, ((ListView) tv.findViewById(R.id.fragment_guide_list)).getSelectedItemPosition());
		assertEquals("Magazine The day begins.", text(tv, R.id.fragment_guide_category) + " " + text(tv, R.id.fragment_guide_desc));

		// Night news, 23:30 to 00:00, from the catch-up URL; skips and the bar ask for it anew.
		row(tv, R.id.fragment_guide_list, 1, false);
		// The start, 30 minutes before the epoch, fills {utc} as -1800, and the total shows the
		// programme's 30-minute length.
		assertEquals(ONE + "?utc=-1800", played(tv));
		assertEquals("00:30:00", text(tv, R.id.tvplayback_total));
		mHost.advance(2500);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// After 2.5 s of play and one right skip, the new request starts at -1800 + 2 + 60: whole
		// seconds played plus a 60 s skip, with near allowing one second more.
		assertTrue(near(utc(tv), -1800 + 2 + 60));
		((SeekBar.OnSeekBarChangeListener) tv).onProgressChanged((SeekBar) tv.findViewById(R.id.tvplayback_seekbar), 600000, true);
		mHost.settle();
		// Moving the bar to 600000 ms, ten minutes in, asks for -1800 + 600 = -1200.
		assertEquals(ONE + "?utc=-1200", played(tv));
		mHost.advance(5500);
		// 5.5 s later the clock reads just past ten minutes into the programme.
		assertTrue(text(tv, R.id.tvplayback_time).startsWith("00:10:0"));
		key(KeyEvent.KEYCODE_ENTER);
		// Pause stops the video. Pressing it again resumes with a new catch-up request about 5 s
		// past -1200.
		press(tv, R.id.tvplayback_pause);
		VideoView video = (VideoView) tv.findViewById(R.id.tvplayback_videoview);
		assertTrue(!video.isPlaying());
		press(tv, R.id.tvplayback_pause);
		assertTrue(near(utc(tv), -1200 + 5));
		mHost.advance(6000);
		// Back leaves catch-up, plays the live URL again and hides the bottom bar.
		mHost.back();
		assertEquals(ONE, played(tv));
		assertEquals(View.INVISIBLE, tv.findViewById(R.id.tvplayback_bottom).getVisibility());

		// Late film has a file of its own.
		mHost.advance(3000);
		key(KeyEvent.KEYCODE_MENU);
		// Late film, row 0, plays its own file. The right skip after 2.5 s lands the position
		// between 62 and 66 s.
		row(tv, R.id.fragment_guide_list, 0, false);
		assertEquals(new File(mTv, "late.mp4").getPath(), played(tv));
		mHost.advance(2500);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(video.getCurrentPosition() >= 62000 && video.getCurrentPosition() < 66000);
	}

	/**
	 * A catch-up request runs to the end of the programme it starts in, not of the one on air,
	 * after a skip or a pause too.
	 */
	@Test
	public void catchUpRunsToTheEndOfTheProgramme() throws Exception {
		// Rewrites the template to {utc}_{utcend} so each request also carries its end. Night news
		// ends at the epoch, which becomes 0.
		write("tv.m3u", new String(Files.readAllBytes(new File(mTv, "tv.m3u").toPath()), "UTF-8").replace("{utc}", "{utc}_{utcend}"));
		Activity tv = tv();
		key(KeyEvent.KEYCODE_MENU);
		row(tv, R.id.fragment_guide_list, 1, false);
		assertEquals(ONE + "?utc=-1800_0", played(tv));
		mHost.advance(2500);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		String skipped = played(tv);
		// After the skip the end is still 0, the end of Night news, not 3600, the end of Morning
		// on air.
		assertTrue(skipped, skipped.endsWith("_0"));
		mHost.advance(2500);
		key(KeyEvent.KEYCODE_ENTER);
		press(tv, R.id.tvplayback_pause);
		press(tv, R.id.tvplayback_pause);
		// Resuming from pause makes a new request with a different start but the same end.
		assertTrue(played(tv), !played(tv).equals(skipped) && played(tv).endsWith("_0"));
	}

	private void action(String entry) {
		// Clicks the view with the given text in the latest dialog, such as an entry in a
		// scheduler row's menu.
		mHost.click(dialog().getWindow().getDecorView(), entry);
	}

	/**
	 * Fills the open schedule form (null leaves a field as it is) and adds; the toast it shows.
	 */
	private String schedule(Activity activity, String begin, String end) {
		// Fields left null keep the text the form was prefilled with.
		if (begin != null) ((EditText) activity.findViewById(R.id.fragment_add_schedule_begin)).setText(begin);
		if (end != null) ((EditText) activity.findViewById(R.id.fragment_add_schedule_end)).setText(end);
		press(activity, R.id.fragment_add_schedule_add);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String form(Activity activity) {
		return text(activity, R.id.fragment_add_schedule_label) + " " + text(activity, R.id.fragment_add_schedule_begin)
				+ " - " + text(activity, R.id.fragment_add_schedule_end);
	}

	@Test
	public void recordingLiveAndSchedulingFromTheChannelsAndTheGuide() throws Exception {
		Activity tv = tv();
		// Right while live opens the recording dialog, with Automatic as the first root and the tv
		// folder as the last. OK starts recording and shows the recording mark.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("Automatic", dialog().getListView().getAdapter().getItem(0));
		int roots = dialog().getListView().getCount();
		assertTrue(String.valueOf(dialog().getListView().getAdapter().getItem(roots - 1)).startsWith("tv (free "));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertEquals(View.VISIBLE, tv.findViewById(R.id.recording).getVisibility());
		mHost.advance(3000);
		key(KeyEvent.KEYCODE_ENTER);
		press(tv, R.id.fragment_channels_scheduler);
		// The scheduler lists the live recording as running.
		assertEquals("[Recording]", rows(tv, R.id.fragment_scheduler_list, R.id.listview_item_schedule_state).toString());
		mHost.back();
		mHost.back();
		// After two backs the recording mark is hidden, and the scheduler later lists this
		// recording as Completed, titled by the stream's address.
		assertEquals(View.INVISIBLE, tv.findViewById(R.id.recording).getVisibility());

		mHost.advance(3000);
		key(KeyEvent.KEYCODE_ENTER);
		// A long click on row 1, Two, opens the schedule form prefilled from 00:00 to 01:00, which
		// the test narrows to ten minutes.
		row(tv, R.id.fragment_channels_list, 1, true);
		assertEquals("Two 1970-01-01 00:00 - 1970-01-01 01:00", form(tv));
		assertEquals(tv.getString(R.string.schedule_success), schedule(tv, "1970-01-01 00:10", "1970-01-01 00:20"));
		key(KeyEvent.KEYCODE_MENU);
		// A long click on guide row 3 prefills the form with Talk and its own times, which are
		// kept as they are.
		row(tv, R.id.fragment_guide_list, 3, true);
		assertEquals("Talk 1970-01-01 01:00 - 1970-01-01 02:00", form(tv));
		schedule(tv, null, null);
		key(KeyEvent.KEYCODE_ENTER);
		press(tv, R.id.fragment_channels_scheduler);
		assertEquals("[239.0.0.1, Two, Talk]", rows(tv, R.id.fragment_scheduler_list, R.id.listview_item_schedule_title).toString());
		// The live recording has finished, while the two added entries still wait.
		assertEquals("[Completed, Waiting, Waiting]", rows(tv, R.id.fragment_scheduler_list, R.id.listview_item_schedule_state).toString());
	}

	/**
	 * The item menu of a stream schedules it; the engine's answer to a wrong time or address is
	 * shown, and a weekly entry takes the ticked days.
	 */
	@Test
	public void theScheduleFormShowsTheEnginesAnswer() throws Exception {
		// A playlist whose only entry's URL has no scheme.
		write("odd.m3u", "#EXTINF:-1,Odd\nodd\n");
		Activity main = mHost.start(Host.intent("FileManager"));
		click(mHost, main, "tv");
		click(mHost, main, "odd.m3u");
		menu(mHost, main, "Odd", "Schedule recording");
		// The engine refuses this address, and the form shows url_unsupported as a toast.
		assertEquals(main.getString(R.string.url_unsupported), schedule(main, null, null));
		mHost.back();
		mHost.back();
		click(mHost, main, "tv.m3u");
		menu(mHost, main, "One", "Schedule recording");
		// An end of 00:00, and then a begin that is not a time, both give schedule_error.
		assertEquals(main.getString(R.string.schedule_error), schedule(main, null, "1970-01-01 00:00"));
		assertEquals(main.getString(R.string.schedule_error), schedule(main, "soon", "1970-01-01 02:00"));
		((Spinner) main.findViewById(R.id.fragment_add_schedule_type)).setSelection(1);
		mHost.settle();
		// Selection 1 makes the entry weekly, and ticking week5 shows up in the scheduler as
		// (Thu).
		press(main, R.id.fragment_add_schedule_week5);
		assertEquals(main.getString(R.string.schedule_success), schedule(main, "1970-01-01 00:00", null));
		// Once added, the form closes, so its add button is no longer found.
		assertEquals(null, main.findViewById(R.id.fragment_add_schedule_add));
		ListingTest.nav(mHost, R.id.nav_scheduler);
		assertEquals("[Recording (Thu)]", rows(main, R.id.fragment_scheduler_list, R.id.listview_item_schedule_state).toString());
	}

	/**
	 * The scheduler lists the records with the state the clock gives them, refreshed every 3 s;
	 * cancel is offered until a record is cancelled, then resume; remove always.
	 */
	@Test
	public void theSchedulerFollowsTheClock() throws Exception {
		// Soon runs from 00:01 to 00:02. Mondays repeats on Mondays and stays waiting because the
		// clock's day is a Thursday.
		LibIMC.addRecord(ONE, null, "Soon", "1970-01-01 00:01", 0, "1970-01-01 00:02");
		LibIMC.addRecord(ONE, null, "Mondays", "1970-01-01 00:00", Record.MONDAY, "1970-01-01 01:00");
		Activity main = mHost.start(Host.intent("MainActivity"));
		ListingTest.nav(mHost, R.id.nav_scheduler);
		// Each 63 s step passes a 3 s refresh: at 0 s Soon waits, after 63 s it is recording, and
		// after 126 s it has completed.
		for (String states : new String[] {"[Waiting, Waiting (Mon)]", "[Recording, Waiting (Mon)]", "[Completed, Waiting (Mon)]"}) {
			assertEquals(states, rows(main, R.id.fragment_scheduler_list, R.id.listview_item_schedule_state).toString());
			mHost.advance(63000);
		}
		row(main, R.id.fragment_scheduler_list, 0, false);
		// A completed record offers Cancel but not Resume, and a cancelled one offers Resume but
		// not Cancel.
		assertEquals(null, Host.find(dialog().getWindow().getDecorView(), "Resume"));
		action("Cancel");
		assertEquals("[Cancelled, Waiting (Mon)]", rows(main, R.id.fragment_scheduler_list, R.id.listview_item_schedule_state).toString());
		row(main, R.id.fragment_scheduler_list, 0, false);
		assertEquals(null, Host.find(dialog().getWindow().getDecorView(), "Cancel"));
		action("Resume");
		row(main, R.id.fragment_scheduler_list, 1, false);
		// Removing the weekly record leaves Soon, whose state is back to Completed after the
		// resume.
		action("Remove");
		assertEquals("[Completed]", rows(main, R.id.fragment_scheduler_list, R.id.listview_item_schedule_state).toString());
	}
}
