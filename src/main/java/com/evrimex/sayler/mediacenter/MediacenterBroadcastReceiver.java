/*
 * Handles boot, connectivity-change and media-mount broadcasts. It starts at most one autostart
 * screen per process, chosen by the AUTOSTART setting, reports network connect or disconnect to
 * LibIMC, and may start demo playback from the demo list that LibIMC provides. At boot, a file
 * manager autostart launches immediately and a disabled one only marks the work as done. The IPTV
 * and application choices wait for the first broadcast that reports a connected network.
 */
package com.evrimex.sayler.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Demo;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class MediacenterBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Kept for the process, since each broadcast reaches a new receiver object.
	 */
	private static boolean launched = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences shared = Mediacenter.getAppPreferences();
		String auto_app = shared.getString(Preferences.AUTOSTART, Preferences.AUTO_DISABLE);
		final String action = intent.getAction(); // ACTION: BOOT_COMPLETED | CONNECTIVITY_CHANGE | MEDIA_MOUNTED
		// Autostart values other than filemanager and disable leave launched false at boot, so
		// they are handled later by the network branch.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (Preferences.AUTO_FILEMANAGER.equals(auto_app)) {
				final Intent filemanager = new Intent();
				filemanager.setClassName(context.getPackageName(), "com.evrimex.sayler.mediacenter.FileManager");
				filemanager.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(filemanager);
				launched = true;
			} else if (Preferences.AUTO_DISABLE.equals(auto_app)) {
				launched = true;
			}
		}
		
		// This is only true for a connectivity broadcast while the network is up, so boot and
		// mount broadcasts never count as connected.
		final boolean isNetworkConnected = ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && Util.isNetworkConnected(context);
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (isNetworkConnected) {
				map.put("type", "connect");
			} else {
				map.put("type", "disconnect");
			}
			LibIMC.sysevent(map);
		}
		
		// For example, with auto_app "iptv": boot leaves launched false, the first connected
		// CONNECTIVITY_CHANGE starts TVPlayback, and later broadcasts skip this block.
		if (launched == false && isNetworkConnected) {
			Intent start = null;
            if (Preferences.AUTO_IPTV.equals(auto_app)) {
            	start = new Intent(context, TVPlayback.class);
            } else if (Preferences.AUTO_APPLICATION.equals(auto_app)) {
            	start = new Intent(context, MainActivity.class);
            }
            if (start != null) {
            	start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	context.startActivity(start);
            }
            // Marked as done even when no target matched, so the check runs once per process.
            launched = true;
		}
		
		// Demo is on by default. A folder plays on boot or media mount, a playlist on network
		// connect.
		if (shared.getBoolean("demo", true) == true) {
			final Demo demo = LibIMC.getDemos();
			if (demo == null || demo.items == null) {
				// Returning here is safe because demo handling is the last step of onReceive.
				return;
			}
			if (shared.getBoolean("random", false) == true) {
				// The list is shuffled in place with a time-based seed, so each broadcast can play
				// in a different order.
				Collections.shuffle(demo.items, new Random(System.nanoTime()));
			}
			if ((demo.type == FileItem.TYPE_FOLDER && (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action))) ||
					(demo.type == FileItem.TYPE_PLAYLIST && isNetworkConnected)) {
				// CLEAR_TASK together with NEW_TASK wipes any existing task of the app before the
				// demo starts, so playback is the only screen left.
				Intent start = new Intent(context, DemoPlayback.class);
				start.putParcelableArrayListExtra("LIST", demo.items);
				start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(start);
			}
		}
	}
}
