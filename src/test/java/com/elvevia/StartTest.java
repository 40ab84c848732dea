/*
 * Checks three launches of MainActivity through the package's launcher intent, each against a
 * fresh stub server that records the requests it receives: a first start, a start with the stored
 * setup flags already set, and a start with no external storage. setUp clears the app's statics
 * and marks storage mounted before each test, and tearDown stops the server. Because the network
 * work runs on background threads, results are awaited with TestUtil.waitFor instead of being
 * checked at once.
 */
package com.elvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.elvevia.service.FloatingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The app's start as a phone's launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest's launcher entry is MainActivity, so the test opens what a
		// phone's launcher would.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void firstStartShowsTheGuideRegistersTheDeviceAndKeepsTheShareTexts() {
		MainActivity activity = launch();
		assertTrue(activity.findViewById(R.id.viewpager_layout).isShown());
		assertFalse(activity.isFinishing());

		final SharedPreferences prefs = app.getSharedPreferences("ixdavex", 0);
		final SharedPreferences bindDev = app.getSharedPreferences("bind_dev", 0);
		// The share texts, the device registration and the open record come from background work
		// in any order, so all three are awaited together.
		TestUtil.waitFor(() -> prefs.contains("shared_json") && bindDev.contains("short")
				&& !server.list("records").isEmpty());
		assertEquals(1, server.list("devices").size());
		assertEquals(server.list("devices").get(0).get("short"), bindDev.getString("short", null));
		assertEquals("open", server.list("records").get(0).get("type"));
		String shared = prefs.getString("shared_json", "");
		// No ${ may remain, which shows the placeholders in the saved share texts were filled in.
		assertFalse(shared, shared.contains("${"));
		assertTrue(shared, shared.contains("乐乐"));
	}

	@Test
	public void laterStartOpensTheAlbumAndTheCoverWithoutRegisteringAgain() {
		// Presets the values a finished earlier run leaves behind, so the app treats itself as
		// already guided and registered.
		app.getSharedPreferences("ixdavex", 0).edit().putBoolean("guide", true).commit();
		app.getSharedPreferences("bind_dev", 0).edit().putString("short", "known").commit();

		MainActivity activity = launch();
		assertTrue(activity.isFinishing());
		// Robolectric records started intents instead of running them, so the next queued activity
		// and service show where the launch went.
		assertEquals(GallayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(FloatingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		TestUtil.waitFor(() -> !server.list("records").isEmpty());
		assertEquals("known", server.list("records").get(0).get("device"));
		assertTrue(server.list("devices").isEmpty());
	}

	@Test
	public void withoutStorageItSaysSoAndFinishesWithNothingSent() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch();
		assertTrue(activity.isFinishing());
		assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());
		// A missing request cannot be awaited, so a fixed pause gives any stray background request
		// time to reach the server before the empty lists are checked.
		Thread.sleep(500);
		assertTrue(server.list("devices").isEmpty());
		assertTrue(server.list("records").isEmpty());
		assertFalse(app.getSharedPreferences("ixdavex", 0).contains("shared_json"));
	}
}
