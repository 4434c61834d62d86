/*
 * Hosts the settings screen and defines the SharedPreferences keys and default values that the
 * rest of the app reads and writes. The string values, not the constant names, are what gets
 * stored, so changing one detaches settings that were saved earlier. Several groups are allowed
 * values of another key: the AUTO_ constants for AUTOSTART, and the SCALING_, PLAYER_ and
 * QUALITY_AUTO constants for the matching settings.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.os.Bundle;

import com.evrimex.sayler.mediacenter.app.PreferencesFragment;

public class Preferences extends Activity {
	
	public static final String TV = "tv";
	public static final String TV_STORE = "store";
	/**
	 * Numeric defaults are kept as strings, matching setSetting, which stores String values for
	 * all but boolean settings.
	 */
	public static final String TV_STORE_DEFAULT = "7";
	public static final String TV_SOURCE = "source";
	public static final String TV_SOURCE_DEFAULT = "http://www.teleguide.info/download/new3/xmltv.xml.gz";
	public static final String TV_TIMEZONE = "timezone";
	public static final String TV_TIMEZONE_DEFAULT = "GMT+3";
	public static final String NEWS = "news";
	public static final String UDPXY = "udpxy";
	public static final String UDPXY_SERVER = "udpxy_server";
	public static final String UDPXY_SERVER_DEFAULT = "192.168.0.1";
	public static final String UDPXY_PORT = "udpxy_port";
	public static final String UDPXY_PORT_DEFAULT = "8080";
	public static final String WEBSERVER = "webserver";
	public static final String WEBSERVER_PASSWORD = "webserver_password";
	public static final String WEBSERVER_USERNAME = "webserver_username";
	public static final String WEBSERVER_AUTH_DEFAULT = "admin";
	public static final String WEBSERVER_PORT = "webserver_port";
	public static final String WEBSERVER_PORT_DEFAULT = "8081";
	public static final String ADVANCED = "advanced";
	public static final String UPDATE = "update";
	public static final String HIGHLIGHTED = "highlighted";
	/**
	 * The stored key is "auto_app". MediacenterBroadcastReceiver reads it with AUTO_DISABLE as its
	 * default.
	 */
	public static final String AUTOSTART = "auto_app";
	public static final String AUTO_DISABLE = "disable";
	public static final String AUTO_IPTV = "iptv";
	public static final String AUTO_FILEMANAGER = "filemanager";
	public static final String AUTO_APPLICATION = "application";
	public static final String VIDEOPLAYER = "videoplayer";
	public static final String STREAMPLAYER = "streamplayer";
	public static final String SCALING = "scaling";
	public static final String SCALING_DEFAULT = "stretch";
	public static final String SCALING_STRETCH = "stretch";
	public static final String SCALING_FIT = "fit";
	public static final String SCALING_CROP = "crop";
	public static final String RESUME = "resumeplay";
	public static final String RESUME_LIMIT = "resume_limit";
	public static final String RESUME_LIMIT_DEFAULT = "7";
	/**
	 * Values for the video player and stream player choices.
	 */
	public static final String PLAYER_SYSTEM = "system";
	public static final String PLAYER_INTERNAL = "internal";
	public static final String PLAYER_MX = "mxplayer";
	public static final String SURFACE = "surface";
	/**
	 * A boolean default, unlike the string defaults elsewhere in this class.
	 */
	public static final boolean SURFACE_DEFAULT = false;
	public static final String QUALITY = "quality";
	public static final String QUALITY_DEFAULT = "720P";
	public static final String QUALITY_AUTO = "auto";
	public static final String NET_DOMAIN = "net_domain";
	public static final String NET_USERNAME = "net_username";
	public static final String NET_PASSWORD = "net_password";
	public static final String SERVICES = "services";
	
	/**
	 * Every branch returns true, so the result is true for any name, listed or not.
	 */
	public static boolean getDefaultBooleanValue(String name)
	{
		if (RESUME.equals(name) ||
				HIGHLIGHTED.equals(name) ||
				ADVANCED.equals(name) ||
				"demo".equals(name)) {
			return true;
		}
		if (SERVICES.equals(name)) {
			return true;
		}
		if (UPDATE.equals(name)) {
			return true;
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself. That is why it is only
		// added when savedInstanceState is null; adding it again would stack a second copy.
		setContentView(R.layout.preferences);
		// Added in code, so that the sources screen can take its place in main_content.
		if (savedInstanceState == null) getFragmentManager().beginTransaction().add(R.id.main_content, new PreferencesFragment()).commit();
	}
}
