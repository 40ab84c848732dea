package com.elvevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvevia.net.Download;
import com.elvevia.service.FloatingService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/**
 * Shared by the tests: the app's statics outlive one test in Robolectric's sandbox, and its
 * network work runs on real background threads.
 */
public class TestUtil {

	/** Clears the statics the app keeps between screens, as a new process would. */
	public static void resetApp() {
		MyApplication.mAlbumApplication = null;
		MyApplication.mMembership = null;
		MyApplication.againScrollPosition = 0;
		Download.cookieStore = null;
		ElveViaPermission.setPermission(null);
		FloatingService.isAdded = false;
		FloatingService.onKeyHome = false;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.nanoTime() + 10000000000L;
		try {
			while (System.nanoTime() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in 10 s");
	}

	/** Serves the body at any path, with no Content-Length (chunked), on the stub server's address and a free port. */
	public static HttpServer serveChunked(final byte[] body) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StubServer.APP_HOST), 0), 0);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		s.start();
		return s;
	}
}
