/*
 * Part of the engine stand-in (see ShadowLibIMC): the engine's web remote. While preference
 * "webserver" is on, a small HTTP server listens on the loopback at preference "webserver_port",
 * with basic authentication (preference "webserver_username", secure property
 * "webserver_password"). GET /key?code=N&arg=M hands the key to RemotePlayer and answers its
 * return code; GET / shows the playing state.
 */
package com.evrimex.sayler.standin;

import android.content.SharedPreferences;
import android.util.Base64;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Preferences;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class WebRemote {
	private static ServerSocket sServer;

	/**
	 * Starts, moves or stops the server as the preferences say.
	 */
	static synchronized void apply(SharedPreferences shared) {
		boolean on = shared.getBoolean(Preferences.WEBSERVER, false);
		int port = Integer.parseInt(shared.getString(Preferences.WEBSERVER_PORT, Preferences.WEBSERVER_PORT_DEFAULT));
		if (sServer != null && (!on || sServer.getLocalPort() != port)) stop();
		if (on && sServer == null) {
			try {
				final ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
				sServer = server;
				Thread thread = new Thread(() -> serve(server), "web remote");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static synchronized void stop() {
		if (sServer != null) {
			try {
				sServer.close();
			} catch (IOException ignored) {
			}
			sServer = null;
		}
	}

	private static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				// closed, or a client that went away
			}
		}
	}

	private static void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String request = in.readLine();
		String authorization = null;
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			if (line.toLowerCase().startsWith("authorization:")) authorization = line.substring(14).trim();
		}
		String[] parts = request != null ? request.split(" ") : new String[0];
		int status = 200;
		String body;
		if (!authorized(authorization)) {
			status = 401;
			body = "Unauthorized";
		} else if (parts.length < 2 || !"GET".equals(parts[0])) {
			status = 400;
			body = "Bad request";
		} else if (parts[1].startsWith("/key")) {
			String code = Urls.option("http://localhost" + parts[1], "code");
			String arg = Urls.option("http://localhost" + parts[1], "arg");
			try {
				body = String.valueOf(RemotePlayer.sendKey(Integer.parseInt(code), arg != null ? Integer.parseInt(arg) : 0));
			} catch (NumberFormatException e) {
				status = 400;
				body = "Bad request";
			}
		} else {
			body = ShadowLibIMC.playing();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
				+ (status == 401 ? "WWW-Authenticate: Basic realm=\"Mediacenter\"\r\n" : "")
				+ "Content-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	private static boolean authorized(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) return false;
		String user = LibIMC.getprop(Preferences.WEBSERVER_USERNAME, false);
		if (user == null) user = Preferences.WEBSERVER_AUTH_DEFAULT;
		String expected = user + ":" + LibIMC.getprop(Preferences.WEBSERVER_PASSWORD, true);
		return expected.equals(new String(Base64.decode(authorization.substring(6), Base64.DEFAULT), StandardCharsets.UTF_8));
	}
}
