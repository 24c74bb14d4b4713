package com.taldatia;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taldatia.utils.ExternalAdJSON;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh copy of the shipped database, the ad server pointed at this machine, and
 * a small HTTP server on 127.0.0.1 serving fixed bodies by path.
 */
public class TestSupport {

	public static void resetDevice() {
		new File("data/data/com.renberia/library.sqlite").delete();
		ExternalAdJSON.URL = "http://127.0.0.1:9/appad.php";
		App.downloadActivityPaused();
	}

	/** Starts MainActivity as its launcher or the given intent does. */
	public static MainActivity startMain(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The query of the last request that the server took. */
	public static String lastQuery;

	/** Serves each path's body with status 200, any other path with 404. */
	public static HttpServer serve(final Map<String, byte[]> bodies) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().getQuery();
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if (head) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
