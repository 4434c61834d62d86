/*
 * Turns on the app's web server on a free local port and drives it over HTTP with key requests,
 * first with no player open and then with a Playback activity showing a generated video. Each step
 * checks the answer text and the player's state. The helper get sends Basic authorization for a
 * fixed user and password. It settles the host after each successful read, so the assertions that
 * follow see the app's reaction.
 */
package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.evrimex.sayler.mediacenter.widget.VideoView;
import com.evrimex.sayler.standin.Host;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The web remote's keys reach the player in front.
 */
public class RemoteTest extends AppCase {
	private int mPort;

	private String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path).openConnection();
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		// Any status other than 200 comes back as its number in text, without reading a body or
		// settling the host.
		if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			mHost.settle();
			return body;
		}
	}

	@Test
	public void keysReachThePlayerInFront() throws Exception {
		// The probe socket is closed before the port is stored. The port is therefore only likely,
		// not certain, to still be free when the web server binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			mPort = free.getLocalPort();
		}
		Mediacenter.getAppPreferences().edit().putString("webserver_port", String.valueOf(mPort)).putBoolean("webserver", true).commit();
		assertEquals("3", get("/key?code=1"));

		File film = PlaybackTest.media(mFolder.getRoot(), "film.mp4", 5, 1000);
		Activity playback = mHost.start(Host.intent("Playback").setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(film)));
		mHost.advance(1000);
		VideoView video = (VideoView) playback.findViewById(R.id.playback_videoview);
		assertTrue(video.isPlaying());
		assertTrue(get("/").contains("playing 0 film.mp4"));

		assertEquals("0", get("/key?code=1"));
		assertFalse(video.isPlaying());
		assertEquals("0", get("/key?code=4&arg=120"));
		assertTrue(video.isPlaying());
		assertTrue(video.getCurrentPosition() >= 120000);
		assertEquals("0", get("/key?code=5"));
		assertTrue(playback.isFinishing());
		assertEquals("3", get("/key?code=2"));
	}
}
