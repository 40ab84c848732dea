/*
 * Robolectric tests, run against a local stub server, of Download's GET and POST calls and of the
 * state MyApplication keeps in shared preferences. Each test begins with TestUtil.resetApp and a
 * freshly started server, and tearDown stops the server afterwards, so a test that stops it itself
 * starts it again before it ends. loggedIn asks the server's user/info for its success flag, which
 * is how the tests see whether Download's cookie reached the server.
 */
package com.elvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvevia.bin.Photo;
import com.elvevia.net.Download;
import com.elvevia.util.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Download's requests and login cookie, and MyApplication keeping the app's state. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private StubServer server;
	private MyApplication app;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		server = StubServer.start();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private boolean loggedIn() throws Exception {
		// The JSONObject constructor throws on an empty body, so this check needs the server
		// running.
		return new JSONObject(Download.getResponseForGet(Constants.APP_HOST + "user/info", null)).getBoolean("success");
	}

	@Test
	public void downloadEncodesItsParametersAsUtf8() throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		query.put("query", "{\"platform\":\"android\",\"project\":\"weixiangben\",\"type\":\"mobile\"}");
		JSONObject reply = new JSONObject(Download.getResponseForGet(Constants.APP_HOST + "client", query));
		// The reply parses and carries the client data, so the JSON held in the query value
		// reached the server intact.
		assertEquals(100, reply.getJSONArray("data").getJSONObject(0).getInt("versionCode"));

		Map<String, String> form = new HashMap<String, String>();
		form.put("content", "照片很好 & 谢谢");
		form.put("phone", "13800000000");
		Download.getResponseForPost(Constants.APP_HOST + "feedback/", form);
		// The Chinese text and the ampersand come back unchanged, so the form body is encoded
		// rather than joined raw, where the & would split the field in two.
		assertEquals("照片很好 & 谢谢", server.list("feedback").get(0).get("content"));
	}

	@Test
	public void theLoginCookieIsSentKeptAcrossARestartAndDroppedOnLogout() throws Exception {
		assertFalse(loggedIn());
		Map<String, String> login = new HashMap<String, String>();
		login.put("mobile", "13800000001");
		login.put("password", "123456");
		assertTrue(new JSONObject(Download.getResponseForPost(Constants.APP_HOST + "user/login", login)).getBoolean("success"));
		assertTrue(loggedIn());

		// After resetApp the cookie is read back from the preferences into Download.cookieStore,
		// and it still logs the user in.
		TestUtil.resetApp();
		app.getCookieFromSharedPreferences();
		assertNotNull(Download.cookieStore);
		assertTrue(loggedIn());

		// clearCookie empties the stored copy and cookieStore is nulled here, so neither the live
		// store nor the preferences can log the user in afterwards.
		app.clearCookie();
		Download.cookieStore = null;
		assertFalse(loggedIn());
		app.getCookieFromSharedPreferences();
		assertNull(Download.cookieStore);
	}

	@Test
	public void aFailedCallGivesAnEmptyBody() {
		// With no server the call returns an empty string rather than throwing; the server is
		// started again so tearDown has one to stop.
		server.stop();
		assertEquals("", Download.getResponseForGet(Constants.APP_HOST + "user/info", null));
		server = StubServer.start();
	}

	@Test
	public void theApplicationItsPhotosAndPermissionsAreKeptForTheNextStart() throws Exception {
		// One-element arrays let the anonymous listeners store what they heard where the test can
		// read it.
		final boolean[] permitted = new boolean[1];
		final List<?>[] heard = new List<?>[1];
		app.addOnPermissionListener(new MyApplication.OnPermissionListener() {
			@Override
			public void onPermission() {
				permitted[0] = true;
			}
		});
		app.setOnDownloadPhotoListener(new MyApplication.OnDownloadPhotoListener() {
			@Override
			public void onDownloadPhotoListener(List<Photo> photos) {
				heard[0] = photos;
			}
		});
		// First start: the seed, refused features, no photos yet.
		app.setAlbumApplicationFromSharedPreference();
		assertEquals("app1", MyApplication.mAlbumApplication.getId());
		assertFalse(ElveViaPermission.getPlayPermission());
		app.setPhotosFromSharedPreference();
		assertTrue(MyApplication.mAlbumApplication.getAlbum().getPhotos().isEmpty());
		// The photos and the permissions arrive from the server on other threads, so waitFor polls
		// until both listeners have fired.
		TestUtil.waitFor(() -> permitted[0] && heard[0] != null);
		assertEquals(12, heard[0].size());
		assertTrue(ElveViaPermission.getPlayPermission());
		assertFalse(ElveViaPermission.getQRCodePermission());
		// The membership JSON is written straight into the "ixdavex" preferences, where the next
		// start reads it.
		app.getSharedPreferences("ixdavex", 0).edit().putString("membership", "{\"mobile\":\"13800000001\",\"vip\":7}").commit();

		// Next start, offline: everything comes back from the preferences.
		server.stop();
		// With the server already stopped, everything the next lines read must come from the
		// preferences written during the first start.
		TestUtil.resetApp();
		app.setAlbumApplicationFromSharedPreference();
		app.setPhotosFromSharedPreference();
		app.setMembershipFromSharedPreferences();
		assertTrue(ElveViaPermission.getPlayPermission());
		assertEquals("album1", MyApplication.mAlbumApplication.getAlbum().getId());
		assertEquals(12, MyApplication.mAlbumApplication.getAlbum().getPhotos().size());
		assertTrue(MyApplication.mMembership.isMember());
		server = StubServer.start();
	}
}
