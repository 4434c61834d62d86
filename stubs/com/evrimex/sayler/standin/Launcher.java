/*
 * The start. Robolectric is the Android host here; this does the host's part and no more (see
 * Host): it starts the Application and the activity named by -Dimc.activity (default MainActivity;
 * also FileManager, Playback, TVPlayback, DemoPlayback, Preferences, DemoPreferences) with
 * -Dimc.url as ACTION_VIEW data when given (or, with -Dimc.broadcast=ACTION, sends that system
 * broadcast and starts what it asks for), plays the user's -Dimc.input when given, prints what
 * the screen shows and saves target/screen.png.
 *
 *   mvn -q test -Dtest=Launcher [-Dimc.activity=...] [-Dimc.url=...] [-Dimc.storage=DIR] [-Dimc.input=...]
 *       [-Dimc.serve=FILE]
 *
 * -Dimc.prefs=key=value,... are settings as an earlier run left them (true/false are switches).
 * -Dimc.accounts=NAME/TYPE[/TOKENTYPE=TOKEN],... are the device's sign-in accounts and their tokens.
 * -Dimc.input is a comma-separated list of steps: the text of a view or list row to click, BACK,
 * a key name such as DPAD_RIGHT or MENU, or WAIT followed by milliseconds (WAIT5000); LONG: and a
 * text to hold OK on it (a long click); ID: and a view id to click a view without text; a label,
 * "=" and a text to type that text into the edit field under the label ("=text": the first edit
 * field); MOUNT: and a folder to mount it as a storage volume. Texts are looked for in the open
 * dialog, then around the focus.
 */
package com.evrimex.sayler.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Launcher {
	private static int sToasts;

	@Test
	public void launch() throws Exception {
		// A TV box's clock shows the time of day (Robolectric's starts in 1970).
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Host host = new Host();
		// Settings as an earlier run of the app left them.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String pair : System.getProperty("imc.prefs", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			String key = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
			if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
			else editor.putString(key, value);
		}
		editor.commit();
		// Sign-in accounts on the device, with their tokens: NAME/TYPE[/TOKENTYPE=TOKEN],...
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		for (String entry : System.getProperty("imc.accounts", "").split(",")) {
			String[] parts = entry.trim().split("/", 3);
			if (parts.length < 2) continue;
			Account account = new Account(parts[0], parts[1]);
			Shadows.shadowOf(accounts).addAccount(account);
			int eq = parts.length == 3 ? parts[2].lastIndexOf('=') : -1;
			if (eq > 0) accounts.setAuthToken(account, parts[2].substring(0, eq), parts[2].substring(eq + 1));
		}
		String broadcast = System.getProperty("imc.broadcast");
		if (broadcast != null && !broadcast.isEmpty()) {
			Intent intent = new Intent(broadcast);
			if (Intent.ACTION_MEDIA_MOUNTED.equals(broadcast)) intent.setData(Uri.parse("file:///mnt/usb"));
			host.broadcast(intent);
		} else {
			Intent intent = Host.intent(System.getProperty("imc.activity", "MainActivity"));
			String url = System.getProperty("imc.url");
			if (url != null && !url.isEmpty()) {
				intent.setAction(Intent.ACTION_VIEW).setData(url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url));
			}
			host.start(intent);
		}
		print(host, "start");
		String input = System.getProperty("imc.input", "");
		for (String step : input.split(",")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			if (step.equals("BACK")) {
				back(host);
			} else if (step.startsWith("WAIT")) {
				host.advance(Long.parseLong(step.substring(4)));
			} else if (KeyEvent.keyCodeFromString("KEYCODE_" + step) != KeyEvent.KEYCODE_UNKNOWN) {
				host.key(KeyEvent.keyCodeFromString("KEYCODE_" + step));
			} else if (step.startsWith("ID:")) {
				View view = host.activity().findViewById(host.activity().getResources().getIdentifier(step.substring(3), "id", Host.PACKAGE));
				view.performClick();
				host.settle();
			} else if (step.startsWith("MOUNT:")) {
				mount(host, new java.io.File(step.substring(6)).getAbsolutePath());
			} else if (step.startsWith("LONG:")) {
				View root = near(host, step.substring(5));
				if (root != null) host.longClick(root, step.substring(5));
				else System.out.println("(nothing shows \"" + step.substring(5) + "\")");
			} else if (step.indexOf('=') >= 0) {
				type(host, step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
			} else if (!click(host, step)) {
				System.out.println("(nothing shows \"" + step + "\")");
			}
			print(host, step);
		}
		save(host.activity());
		host.finish();
	}

	/**
	 * Back closes the open dialog, else it goes to the activity.
	 */
	private static void back(Host host) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// Calling onBackPressed() directly skips key dispatch, so a key listener set on the
			// dialog never sees BACK here, unlike a device, where Dialog.dispatchKeyEvent hands
			// the key to that listener first.
			dialog.onBackPressed();
			host.settle();
		} else if (host.activity() != null) {
			host.back();
		}
	}

	private static boolean click(Host host, String text) {
		View root = near(host, text);
		return root != null && host.click(root, text);
	}

	/**
	 * Where a view showing the text is: the open dialog, else the smallest part of the screen
	 * around the focus that shows it (an open drawer comes before the list behind it).
	 */
	private static View near(Host host, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && Host.find(dialog.getWindow().getDecorView(), text) != null) {
			return dialog.getWindow().getDecorView();
		}
		if (host.activity() == null) return null;
		View root = host.activity().getWindow().getDecorView();
		for (View view = root.findFocus(); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (Host.find(view, text) != null) return view;
		}
		return Host.find(root, text) != null ? root : null;
	}

	/**
	 * Types the text into the first edit field after the label (or the first one at all).
	 */
	private static void type(Host host, String label, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = !label.isEmpty() ? near(host, label) : dialog != null && dialog.isShowing()
				? dialog.getWindow().getDecorView() : host.activity().getWindow().getDecorView();
		EditText edit = root != null ? edit(root, label.isEmpty() ? root : Host.find(root, label), new boolean[1]) : null;
		if (edit == null) {
			System.out.println("(no edit field under \"" + label + "\")");
			return;
		}
		edit.requestFocus();
		edit.setText(text);
		host.settle();
	}

	private static EditText edit(View view, View label, boolean[] seen) {
		if (view.getVisibility() != View.VISIBLE) return null;
		seen[0] |= view == label;
		if (seen[0] && view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText edit = edit(((ViewGroup) view).getChildAt(i), label, seen);
				if (edit != null) return edit;
			}
		}
		return null;
	}

	/**
	 * A storage volume comes in: its folder becomes a storage root and the system says so.
	 */
	private static void mount(Host host, String dir) {
		String storage = System.getProperty("imc.storage", "");
		System.setProperty("imc.storage", storage.isEmpty() ? dir : storage + java.io.File.pathSeparator + dir);
		host.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new java.io.File(dir))));
	}

	private static void print(Host host, String step) {
		System.out.println("==== " + step);
		Activity activity = host.activity();
		if (activity == null) {
			System.out.println("(the app has ended)");
		} else {
			System.out.println("[" + activity.getClass().getSimpleName() + "]");
			dump(activity.getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("[dialog]");
				dump(dialog.getWindow().getDecorView(), "  ");
			}
		}
		if (ShadowToast.shownToastCount() > sToasts) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		sToasts = ShadowToast.shownToastCount();
		String playing = ShadowLibIMC.playing();
		if (!playing.startsWith("state 0")) System.out.println("[player] " + playing.trim().replace("\n", "; "));
		for (Intent intent : host.foreign) {
			System.out.println("[another app] " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
					+ " " + intent.getData() + " " + intent.getType());
		}
		host.foreign.clear();
	}

	/**
	 * The texts of the shown views, in screen order; list rows are laid out first.
	 */
	private static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof AbsListView && view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0 || view instanceof EditText || view instanceof CheckBox) {
				String kind = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ")
						: view instanceof EditText ? "edit: " : view instanceof Button ? "button: " : "";
				System.out.println(indent + kind + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), view instanceof AbsListView ? indent + "| " : indent);
			}
		}
	}

	private static void save(Activity activity) throws Exception {
		if (activity == null) return;
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 1280, height = root.getHeight() > 0 ? root.getHeight() : 720;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screen saved to target/screen.png)");
	}
}
