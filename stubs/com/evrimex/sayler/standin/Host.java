/*
 * Part of the start (see Launcher): the Android host's share of the work under Robolectric, which
 * the Launcher and the tests use alike. It starts the app's activities, fires the surface
 * callbacks a display would, runs the main looper and background work until both are idle,
 * delivers activity results and broadcasts, answers the account chooser as the system's would,
 * and presses keys and clicks for a user.
 */
package com.evrimex.sayler.standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.media.RemotePlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public class Host {
	public static final String PACKAGE = "com.evrimex.sayler.mediacenter";
	private static final String CHOOSER = "android.accounts.ChooseTypeAndAccountActivity";

	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final ArrayList<Entry> mStack = new ArrayList<>();
	private final HashSet<Object> mSurfaces = new HashSet<>();
	/**
	 * Intents for other apps that the host was asked to start, oldest first.
	 */
	public final ArrayList<Intent> foreign = new ArrayList<>();

	/**
	 * A TV box is driven by a remote control, so its windows are not in touch mode (lists then
	 * keep a selected row). Its media decoder is Media.
	 */
	public Host() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		Media.install();
		// Robolectric registers an object of each manifest receiver by its actions alone; the
		// host delivers to the manifest's receivers itself (broadcast).
		Application app = RuntimeEnvironment.getApplication();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (!app.getPackageManager().queryBroadcastReceivers(new Intent().setClass(app, wrapper.broadcastReceiver.getClass()), 0).isEmpty()) {
				app.unregisterReceiver(wrapper.broadcastReceiver);
			}
		}
	}

	/**
	 * Starts an activity of the app, as a launcher or another activity would. The activity-alias
	 * FileManager starts MainActivity under its own component name.
	 */
	public Activity start(Intent intent) {
		return start(intent, -1);
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent, int requestCode) {
		String name = intent.getComponent().getClassName();
		String target = name.equals(PACKAGE + ".FileManager") ? PACKAGE + ".MainActivity" : name;
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(target);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		// A new task that clears its task ends the activities below it (without NEW_TASK,
		// CLEAR_TASK does nothing).
		int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		if ((intent.getFlags() & clear) == clear) end();
		Entry previous = top();
		if (previous != null) previous.controller.pause();
		// Of the launch flags, only NEW_TASK with CLEAR_TASK is acted on here; other flags, such
		// as FLAG_ACTIVITY_CLEAR_TOP, and manifest launch modes always push a new activity, unlike
		// Android.
		mStack.add(new Entry(controller, intent, requestCode));
		controller.setup();
		if (previous != null) previous.controller.stop();
		settle();
		return controller.get();
	}

	public static Intent intent(String activity) {
		return new Intent().setComponent(new ComponentName(PACKAGE, PACKAGE + "." + activity));
	}

	private Entry top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	public Activity activity() {
		Entry top = top();
		return top != null ? top.controller.get() : null;
	}

	/**
	 * Runs the main looper and background work until nothing is left to do now; then starts what
	 * the top activity asked to start, ends a finished one and hands its result down, and fires
	 * the callbacks of new surfaces.
	 */
	public void settle() {
		boolean changed = true;
		while (changed) {
			idle();
			changed = false;
			Entry top = top();
			// Robolectric logs each start twice, with and without its request code, newest first;
			// both logs are taken whole, so they stay in step, and the starts are made in the order
			// they were asked for.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				ShadowActivity log = shadowOf(top != null ? top.controller.get() : new Activity());
				ArrayList<Intent> intents = new ArrayList<>();
				ArrayList<Integer> codes = new ArrayList<>();
				for (; next != null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
					intents.add(0, next);
					codes.add(0, log.getNextStartedActivityForResult().requestCode);
				}
				for (int i = 0; i < intents.size(); i++) {
					next = intents.get(i);
					if (next.getComponent() != null && PACKAGE.equals(next.getComponent().getPackageName())) {
						start(next, codes.get(i));
					} else {
						foreign.add(next);
						if (next.getComponent() != null && CHOOSER.equals(next.getComponent().getClassName()) && top != null) {
							Intent chosen = chooseAccount(next);
							shadowOf(top.controller.get()).receiveResult(next, chosen != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, chosen);
						}
					}
				}
				changed = true;
				continue;
			}
			if (top == null) return;
			Activity activity = top.controller.get();
			ShadowActivity shadow = shadowOf(activity);
			if (activity.isFinishing()) {
				mStack.remove(top);
				top.controller.pause().stop().destroy();
				Entry below = top();
				if (below != null) {
					if (top.requestCode >= 0) {
						shadowOf(below.controller.get()).receiveResult(top.intent, shadow.getResultCode(), shadow.getResultIntent());
					}
					below.controller.restart().resume();
				}
				changed = true;
			} else if (surfaces(activity.getWindow().getDecorView())) {
				changed = true;
			}
		}
	}

	/**
	 * What the system's account chooser answers with no one to ask: the preselected account, else
	 * the only account of the asked types; null (cancelled) when there is none.
	 */
	private static Intent chooseAccount(Intent chooser) {
		Account account = chooser.getParcelableExtra("selectedAccount");
		String[] types = chooser.getStringArrayExtra("allowableAccountTypes");
		ArrayList<Account> found = new ArrayList<>();
		for (Account each : AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts()) {
			if (types == null || Arrays.asList(types).contains(each.type)) found.add(each);
		}
		if (account == null && found.size() == 1) account = found.get(0);
		return account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
	}

	/**
	 * Runs the main looper, a display frame at a time, and waits for the app's background tasks,
	 * until both stay idle.
	 */
	public static void idle() {
		int quiet = 0;
		long end = System.nanoTime() + 10000000000L;
		while (quiet < 5 && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			if (shadowOf(Looper.getMainLooper()).isIdle() && backgroundIdle()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean backgroundIdle() {
		try {
			Field field = Class.forName(PACKAGE + ".util.AsyncTask").getDeclaredField("sExecutor");
			field.setAccessible(true);
			ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
			return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets time pass on the main looper, in steps of a twentieth (a tenth of a second at least),
	 * with background work settled between them (settling lets display frames pass too, which
	 * count).
	 */
	public void advance(long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		long step = Math.max(100, millis / 20);
		while (SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, end - SystemClock.uptimeMillis())));
			settle();
		}
	}

	/**
	 * Fires surfaceCreated / onSurfaceTextureAvailable once for each surface shown; true when one
	 * was new.
	 */
	private boolean surfaces(View view) {
		boolean fired = false;
		if (view.getVisibility() == View.GONE) return false;
		if (view instanceof SurfaceView && mSurfaces.add(view)) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			// Only surfaceCreated is fired here; surfaceChanged, which Android always calls at
			// least once after it, is never called.
			for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
			fired = true;
		} else if (view instanceof TextureView && mSurfaces.add(view)) {
			TextureView texture = (TextureView) view;
			if (texture.getSurfaceTextureListener() != null) {
				// The texture is always given 1280 by 720 here, whatever the view's size, unlike
				// Android, which passes the texture's own width and height.
				texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
			}
			fired = true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				fired |= surfaces(group.getChildAt(i));
			}
		}
		return fired;
	}

	/**
	 * Sends a broadcast as the system would, and starts what its receivers ask for: a new object
	 * of each manifest receiver whose filter matches it (action and data) takes it, then the
	 * receivers the app registered.
	 */
	public void broadcast(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(info.activityInfo.name, e);
			}
		}
		app.sendBroadcast(intent);
		settle();
	}

	public void back() {
		// onBackPressed is called directly, so no BACK key event reaches dispatchKeyEvent or
		// onKeyDown, unlike a press of the back key on a device.
		activity().onBackPressed();
		settle();
	}

	public void key(int keyCode) {
		Activity activity = activity();
		if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
			navigate(activity.getWindow().getDecorView().findFocus(), keyCode);
		}
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
	}

	/**
	 * What the window does with an arrow key that nothing took: the focus moves that way.
	 */
	private static void navigate(View focused, int keyCode) {
		int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
				: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
				: keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
				: keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
		View next = direction != 0 && focused != null ? focused.focusSearch(direction) : null;
		if (next != null) next.requestFocus(direction);
	}

	/**
	 * Clicks the first shown view whose text is the given one; a row of a list is clicked as an
	 * item of that list. False when there is none.
	 */
	public boolean click(View root, String text) {
		View view = find(root, text);
		if (view == null) return false;
		View row = view;
		ViewParent parent = view.getParent();
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) parent;
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		settle();
		return true;
	}

	public void longClick(View root, String text) {
		View view = find(root, text);
		View row = view;
		ViewParent parent = view.getParent();
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) parent;
		int position = list.getPositionForView(row);
		AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		settle();
	}

	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void end() {
		while (!mStack.isEmpty()) {
			Entry top = mStack.remove(mStack.size() - 1);
			top.controller.pause().stop().destroy();
		}
	}

	/**
	 * Ends every activity that is still running, and the engine stand-in, the remote and the
	 * autostart forget what they kept, as on a device switched off (Robolectric runs no @Resetter
	 * of a shadow that robolectric.properties names, nor resets the app's static fields, so the next
	 * test would see it).
	 */
	public void finish() {
		end();
		ShadowLibIMC.resetState();
		RemotePlayer.setListener(null);
		try {
			Field launched = Class.forName(PACKAGE + ".MediacenterBroadcastReceiver").getDeclaredField("launched");
			launched.setAccessible(true);
			launched.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
