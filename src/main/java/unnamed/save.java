/*
 * m takes an activity and returns without doing anything with it.
 */
package unnamed;

import android.app.Activity;

/**
 * Called first thing in MainActivity.onCreate. Nothing in the app says what it does, so it does
 * nothing.
 */
public class save {
	public static void m(Activity activity) {
	}
}
