package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.BrowseTest.click;
import static com.evrimex.sayler.mediacenter.BrowseTest.list;
import static com.evrimex.sayler.mediacenter.BrowseTest.titles;
import static com.evrimex.sayler.mediacenter.LinksTest.link;
import static com.evrimex.sayler.mediacenter.LinksTest.menu;
import static com.evrimex.sayler.mediacenter.ListingTest.answer;
import static com.evrimex.sayler.mediacenter.ListingTest.item;
import static com.evrimex.sayler.mediacenter.ListingTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.SetupFragment;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.file.Preference;
import com.evrimex.sayler.mediacenter.widget.VideoView;
import com.evrimex.sayler.standin.Host;
import com.evrimex.sayler.standin.Served;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Network sign-in, plugin answers and plugin settings, through MainActivity; the
 * plugins' answers are served by the engine stand-in.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PluginTest extends AppCase {
	private static FileItemList ask(int view, String message, String keyword, String username, String error) {
		return new FileItemList(new FileItem(), view, null, false, message, keyword, username, null, error, null, null,
				false, false, null, null, null, null, null);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void type(AlertDialog dialog, int id, String text) {
		EditText edit = id != 0 ? (EditText) dialog.findViewById(id) : BrowseTest.find(dialog.getWindow().getDecorView(), EditText.class);
		edit.setText(text);
	}

	private void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
	}

	@Test
	public void serversAskForALoginAndOpenTheRebuiltUrl() {
		Mediacenter.getAppPreferences().edit().putString("net_username", "alice").putString("net_domain", "HOME").apply();
		link("smb://nas/share", "Share");
		link("ftp://127.0.0.1/pub", "Files");
		Served.serve("smb://WORK;alice:p%20w%3B@nas/share?type=logon", FileItem.TYPE_SERVER,
				answer(1, null, null, item("movie.mkv", "smb://nas/share/movie.mkv", FileItem.TYPE_VIDEO)));
		Activity activity = mHost.start(Host.intent("MainActivity"));

		click(mHost, activity, "Share");
		AlertDialog dialog = dialog();
		assertEquals("alice", text(dialog, R.id.username));
		assertEquals("HOME", text(dialog, R.id.domain));
		type(dialog, R.id.password, "p w;");
		type(dialog, R.id.domain, "WORK");
		((CheckBox) dialog.findViewById(R.id.logon)).setChecked(true);
		press(dialog);
		assertEquals("[movie.mkv]", titles(activity).toString());

		mHost.back();
		menu(mHost, activity, "Files", "Open with login...");
		dialog = dialog();
		assertEquals("", text(dialog, R.id.username));
		assertEquals(View.GONE, dialog.findViewById(R.id.domain_panel).getVisibility());
		type(dialog, R.id.username, "bob");
		press(dialog);
		assertEquals("Cannot reach the server 127.0.0.1", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void pluginDialogsAskAndOpenWhatTheAnswerNames() {
		Served.serve("#plugin", FileItem.TYPE_PLUGIN, answer(1, null, null, item("Search", "#search", 6),
				item("Account", "#login", 6), item("News", "#news", 6), item("Broken", "#broken", 6)));
		Served.serve("#search", FileItem.TYPE_PLUGIN, ask(FileItemList.VIEW_KEYWORD, "Search for", "dogs", null, null));
		Served.serve("#search?keyword=cats", FileItem.TYPE_PLUGIN, answer(1, null, null, item("Cats", "http://127.0.0.1/c.mp4", 8)));
		Served.serve("#login", FileItem.TYPE_PLUGIN, ask(FileItemList.VIEW_LOGIN, "Your account", null, "bob", "Wrong password"));
		Served.serve("#login?username=bob&password=secret", FileItem.TYPE_PLUGIN, answer(1, null, null, item("Mine", "http://127.0.0.1/m.mp4", 8)));
		Served.serve("#news", FileItem.TYPE_PLUGIN, ask(FileItemList.VIEW_MESSAGE, "Closed today", null, null, null));
		Served.serve("#broken", FileItem.TYPE_PLUGIN, ask(FileItemList.VIEW_ERROR, "Service down", null, null, null));
		Activity activity = open(mHost, "#plugin");

		click(mHost, activity, "Search");
		assertEquals("dogs", BrowseTest.find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		type(dialog(), 0, "cats");
		press(dialog());
		assertEquals("[Cats]", titles(activity).toString());
		mHost.back();

		click(mHost, activity, "Account");
		assertEquals("bob", text(dialog(), R.id.login_username));
		assertEquals("Wrong password", text(dialog(), R.id.login_error));
		type(dialog(), R.id.login_password, "secret");
		press(dialog());
		assertEquals("[Mine]", titles(activity).toString());
		mHost.back();

		click(mHost, activity, "News");
		assertEquals("Closed today", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		click(mHost, activity, "Broken");
		assertEquals("Service down", shadowOf(dialog()).getMessage().toString());
	}

	private static FileItemList playback(String stream, String next) {
		return new FileItemList(new FileItem(null, stream, 0), FileItemList.VIEW_PLAYBACK, null, false, null, null, null,
				null, null, next, null, true, true, null, null, null, null, null);
	}

	@Test
	public void qualityPlaybackRefreshAndBackAnswersAreFollowed() throws Exception {
		FileItem film = item("Film", "#film", 6);
		film.setQuality("700p");
		Served.serve("#plugin", FileItem.TYPE_PLUGIN, answer(1, null, null, film, item("Play all", "#play", 6),
				item("Reload", "#reload", 6), item("Leave", "#back", 6)));
		FileItem[] qualities = {item("480p", "http://127.0.0.1/480.mp4", 8), item("720p", "http://127.0.0.1/720.mp4", 8)};
		qualities[0].setQuality("480p");
		qualities[1].setQuality("720p");
		Served.serve("#film", FileItem.TYPE_PLUGIN, answer(FileItemList.VIEW_SELECT, null, null, qualities));
		Served.serve("#play", FileItem.TYPE_PLUGIN, playback(PlaybackTest.media(mFolder.getRoot(), "1.mp4", 1, 1000).getPath(), "#play2"));
		Served.serve("#play2", FileItem.TYPE_PLUGIN, playback(PlaybackTest.media(mFolder.getRoot(), "2.mp4", 2, 1000).getPath(), null));
		Served.serve("#reload", FileItem.TYPE_PLUGIN, ask(FileItemList.VIEW_REFRESH, null, null, null, null));
		Served.serve("#back", FileItem.TYPE_PLUGIN, ask(FileItemList.VIEW_BACK, null, null, null, null));
		link("#plugin", "Plugin");
		Activity activity = mHost.start(Host.intent("MainActivity"));
		click(mHost, activity, "Plugin");

		// The player is started, not played: the looper runs without the host starting it.
		int position = titles(activity).indexOf("Film");
		list(activity).performItemClick(null, position, position);
		Host.idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Playback.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1/720.mp4", FileUtils.getExtraFile(intent).getURL());

		// A playback answer plays the stream it names, then the next part's.
		click(mHost, activity, "Play all");
		mHost.advance(1000);
		VideoView video = (VideoView) mHost.activity().findViewById(R.id.playback_videoview);
		assertEquals(60000, video.getDuration());
		mHost.advance(61000);
		assertEquals(120000, video.getDuration());
		mHost.advance(121000);
		assertSame(activity, mHost.activity());

		Served.serve("#plugin", FileItem.TYPE_PLUGIN, answer(1, null, null, item("Reload", "#reload", 6), item("Leave", "#back", 6)));
		click(mHost, activity, "Reload");
		assertEquals("[Reload, Leave]", titles(activity).toString());
		click(mHost, activity, "Leave");
		assertEquals("[File manager, Network, FTP, Recently watched, Plugin]", titles(activity).toString());
	}

	@Test
	public void anAccountTokenIsAskedForAndAddedToTheUrl() {
		FileItemList token = new FileItemList(new FileItem(), FileItemList.VIEW_AUTH_TOKEN, null, false, null, null,
				"bob@example.com", null, null, null, null, false, false, null, null, "videos", "com.example", null);
		Served.serve("#account", FileItem.TYPE_PLUGIN, token);
		Served.serve("#account?scope=videos&type=com.example&username=bob%40example.com&token=T0KEN", FileItem.TYPE_PLUGIN,
				answer(1, null, null, item("My videos", "http://127.0.0.1/v.mp4", 8)));
		Account account = new Account("bob@example.com", "com.example");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, "oauth2:videos", "T0KEN");

		Activity activity = open(mHost, "#account");
		assertEquals("[My videos]", titles(activity).toString());

		// With no account the chooser is cancelled and the user stays where they were.
		shadowOf(accounts).removeAllAccounts();
		link("#account", "Account");
		activity = mHost.start(Host.intent("MainActivity"));
		click(mHost, activity, "Account");
		assertEquals("[File manager, Network, FTP, Recently watched, Account]", titles(activity).toString());
	}

	@Test
	public void pluginSettingsAreEditedAndSaved() {
		ArrayList<Preference> preferences = new ArrayList<>(Arrays.asList(
				new Preference("demo_server", "Server", Preference.TYPE_TEXT, null, "127.0.0.1", null, null, false, null),
				new Preference("demo_password", "Password", Preference.TYPE_PASSWORD, null, null, null, null, true, null),
				new Preference("demo_boot", "At start", Preference.TYPE_CHECKBOX, null, null, null, null, false, "boot"),
				new Preference("demo_hd", "HD", Preference.TYPE_CHECKBOX, null, null, null, null, false, null),
				new Preference("demo_region", "Region", Preference.TYPE_LIST, null, "eu", null, new ArrayList<>(Arrays.asList(
						new Preference.Entry("Europe", "eu"), new Preference.Entry("America", "us"))), false, null)));
		Served.serve("#plugins", FileItem.TYPE_PLUGIN, answer(1, null, null, item("Demo", "plugin.demo", 6)));
		Served.serve("#setup/package=plugin.demo", FileItem.TYPE_PLUGIN, new FileItemList(new FileItem(),
				FileItemList.VIEW_SETUP, null, false, null, null, null, null, null, null, null, false, false, null,
				preferences, null, null, null));
		Activity activity = open(mHost, "#plugins");
		menu(mHost, activity, "Demo", "Settings");
		assertTrue(activity.getFragmentManager().findFragmentByTag("1") instanceof SetupFragment);
		View screen = activity.findViewById(R.id.main_content);

		mHost.click(screen, "Server");
		assertEquals("127.0.0.1", BrowseTest.find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		type(dialog(), 0, "127.0.0.1");
		press(dialog());
		mHost.click(screen, "Password");
		type(dialog(), 0, "pw");
		press(dialog());
		assertEquals("127.0.0.1", LibIMC.getprop("demo_server", false));
		assertEquals("pw", LibIMC.getprop("demo_password", true));
		assertTrue(Host.find(screen, "********") != null);

		mHost.click(screen, "At start");
		press(dialog());
		assertTrue(LibIMC.isRunable("#setup/package=plugin.demo", "demo_boot"));
		mHost.click(screen, "At start");
		assertFalse(LibIMC.isRunable("#setup/package=plugin.demo", "demo_boot"));
		mHost.click(screen, "HD");
		assertTrue(Mediacenter.getAppPreferences().getBoolean("demo_hd", false));

		mHost.click(screen, "Region");
		mHost.click(dialog().getWindow().getDecorView(), "America");
		assertEquals("us", Mediacenter.getAppPreferences().getString("demo_region", null));
		assertTrue(Host.find(screen, "America") != null);
	}
}
