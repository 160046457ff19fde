/*
 * Runs VerCheckerTask and AuthRangeTask under Robolectric against a local HttpServer that answers
 * each registered path with a fixed status and body. Each test registers paths with serve and
 * passes the returned URL to a task through run. run waits for the background result and then
 * drains the main looper, so the task's main-thread effects can be asserted: broadcasts, toasts,
 * preferences and database rows. A fresh server is made before each test, after StartTest.reset,
 * and stopped after it.
 */
package com.ralnerix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.R;
import com.ralnerix.wrist.StartTest;
import com.ralnerix.wrist.dao.DataHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;

/** Update check and authorization against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndAuthTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		StartTest.reset();
		// Port 0 lets the system pick a free port; serve reads the real one back from getAddress,
		// so every URL points at this test's server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The URL where the server answers body with status. */
	private String serve(String path, int status, String body) {
		// HttpServer refuses a second context on a path it already has, so each serve call within
		// one test needs its own path.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// The length passed is the byte count of the UTF-8 body, not its character count, so a
			// non-ASCII body would still be sent whole.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void run(AsyncTask task, Object... params) throws Exception {
		// get() blocks only until the background result is ready; the task's main-thread
		// completion is posted to the main looper, which idle then runs before any assertion.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean checkVersion(String url, String type) throws Exception {
		run(new VerCheckerTask(app), url, type);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Earlier checks' broadcasts stay in the shadow's list, so only the newest one belongs to
		// this call.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.weband.android.ble.APP_UPDATE", last.getAction());
		// A missing extra reads as false, which counts as no newer version.
		return last.getBooleanExtra("isNewVer", false);
	}

	@Test
	public void updateCheckStoresTheServerVersionAndTellsIfNewer() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("com.weband.android_preferences.xml", 0);
		// The server's 1.1 is newer than the app's 1.0, and its version, URL and description are
		// all stored; the second argument is "1" for the JSON reply and "2" for the XML one.
		assertTrue(checkVersion(serve("/v.json", 200,
				"{\"version\":\"1.1\",\"url\":\"http://x/app.apk\",\"describe\":\"fixes\"}"), "1"));
		assertEquals("1.1", prefs.getString("service_version", null));
		assertEquals("http://x/app.apk", prefs.getString("download_path", null));
		assertEquals("fixes", prefs.getString("update_info", null));
		assertFalse(checkVersion(serve("/v.xml", 200,
				"<update><version>1.0</version><url>u</url><describe>d</describe></update>"), "2"));
		assertEquals("1.0", prefs.getString("service_version", null));
		// On a 500 the check reports nothing newer and the stored version stays 1.0, so a failed
		// reply's body is never stored.
		assertFalse(checkVersion(serve("/down", 500, "{\"version\":\"9.9\",\"url\":\"u\",\"describe\":\"d\"}"), "1"));
		assertEquals("1.0", prefs.getString("service_version", null));
	}

	@Test
	public void authorizationStoresABandInsideASegmentAndWarnsOutside() throws Exception {
		// One segment with prefix AABBCCDD, start EE00 and count 256 accepts EE:00 through EE:FF
		// in the last two bytes; EF:00 is one past the end and ED:FF one below the start.
		String url = serve("/macs.json", 200,
				"[{\"name\":\"WeBand\",\"addrSegment\":\"AABBCCDD\",\"count\":256,\"startSegment\":\"EE00\"}]");
		run(new AuthRangeTask(app, "AA:BB:CC:DD:EE:FF"), url);
		// An accepted band shows no toast.
		assertNull(ShadowToast.getLatestToast());
		run(new AuthRangeTask(app, "AA:BB:CC:DD:EF:00"), new String[] { url });
		assertEquals(app.getString(R.string.text_unauthorized), ShadowToast.getTextOfLatestToast());
		// below the segment's start, and the segment's prefix inside the address
		run(new AuthRangeTask(app, "AA:BB:CC:DD:ED:FF"), url);
		// The segment's bytes shifted one place along the address are still rejected, so the
		// prefix has to match from the address's first byte.
		run(new AuthRangeTask(app, "00:AA:BB:CC:DD:EE"), url);
		// Each of the three rejected addresses shows its own toast.
		assertEquals(3, ShadowToast.shownToastCount());
		DataHelper helper = OpenHelperManager.getHelper(app, DataHelper.class);
		// Only the accepted band gets a stored row, exactly one.
		assertEquals(1, helper.getAuthBleDao().queryForEq("mac", "AA:BB:CC:DD:EE:FF").size());
		assertEquals(0, helper.getAuthBleDao().queryForEq("mac", "AA:BB:CC:DD:EF:00").size());
	}
}
