/*
 * Restores the state that screens read through static fields and keeps it in step with the server.
 * onCreate must run first, because every restore method reads mPreferences.
 * setAlbumApplicationFromSharedPreference must come before setPhotosFromSharedPreference, which
 * reads mAlbumApplication's album. The application restore, and the photo restore when no photos
 * were stored, each fill the fields from preferences, then start an HttpGetAsyncTask whose
 * onPostExecute stores the reply and tells the registered listeners. The login cookie goes out
 * through the static saveCookie and comes back into Download.cookieStore.
 */
package com.elvevia;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvevia.bin.AlbumApplication;
import com.elvevia.bin.Membership;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.FileCacher;
import com.elvevia.imagecache.HttpClient;
import com.elvevia.net.Download;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the application's data (shop, customer, album and its photos), the member and the login
 * cookie. Each is kept in the "ixdavex" preferences. On a first start the application comes from
 * R.raw.application, the seed naming which application this build is for; the server's copy
 * then replaces it and brings the permissions.
 */
public class MyApplication extends Application {

	public static AlbumApplication mAlbumApplication;
	public static Membership mMembership;
	public static int againScrollPosition;
	public static String UMENG_KEY = "YOUR_UMENG_KEY";
	public static String UMENG_CHANNELID = "1";
	public static String SHARESDK_APPKEY = "YOUR_SHARESDK_APPKEY";

	/**
	 * Set in onCreate. The static saveCookie reaches mPreferences through it.
	 */
	private static MyApplication instance;
	private HttpClient mHttpClient;
	private SharedPreferences mPreferences;
	/**
	 * Photo listeners are cleared after one successful download; permission listeners stay and
	 * hear every change.
	 */
	private List<OnDownloadPhotoListener> mDownloadPhotoListeners = new ArrayList<OnDownloadPhotoListener>();
	private List<OnPermissionListener> mPermissionListeners = new ArrayList<OnPermissionListener>();

	/**
	 * Each listener overrides the form it needs; both are called once the photos arrive.
	 */
	public static abstract class OnDownloadPhotoListener {
		public void onDownloadPhotoSuccess() {
		}

		public void onDownloadPhotoListener(List<Photo> photos) {
		}
	}

	public interface OnPermissionListener {
		void onPermission();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// This is the same file Membership.saveMembership writes, so
		// setMembershipFromSharedPreferences reads what it stored.
		mPreferences = getSharedPreferences(Constants.SHARED_PREFERENCE_ELVEVIA, MODE_PRIVATE);
	}

	/**
	 * Built on first use rather than in onCreate; its file cache lives under
	 * FileManager.ROOT_PATH.
	 */
	public HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = new HttpClient(new FileCacher(new File(FileManager.ROOT_PATH)));
		}
		return mHttpClient;
	}

	/**
	 * Loads the stored application (or the seed) at once, then asks the server for its current
	 * data and permissions.
	 */
	public void setAlbumApplicationFromSharedPreference() {
		// Null means nothing is stored yet, and that selects the seed resource.
		String application = mPreferences.getString(Constants.PREFERENCE_APPLICATION, null);
		try {
			if (application == null) {
				application = readRaw(R.raw.application);
			}
			mAlbumApplication = AlbumApplication.getAlbumApplicationFromJsonObject(new JSONObject(application));
			// With no stored permission the default "{}" applies, so every feature reads false
			// until a reply brings a different permission object.
			ElveViaPermission.setPermission(new JSONObject(mPreferences.getString(Constants.PREFERENCE_PERMISSION, "{}")));
		} catch (JSONException e) {
			// Malformed seed or stored text stops start-up with an unchecked exception, since the
			// request below needs mAlbumApplication.
			throw new IllegalStateException("bad application data", e);
		}
		// The URL takes the id just loaded, so on a first start it asks for the application the
		// seed names.
		new HttpGetAsyncTask(Constants.APP_HOST + "application/" + mAlbumApplication.getId()) {
			@Override
			protected void onPostExecute(JSONObject result) {
				// A missing reply, success false, or no data object leaves the loaded application
				// and permissions untouched.
				if (result == null || !result.optBoolean("success") || result.optJSONObject("data") == null) {
					return;
				}
				JSONObject data = result.optJSONObject("data");
				try {
					AlbumApplication albumApplication = AlbumApplication.getAlbumApplicationFromJsonObject(data);
					// The parsed album never has a photo list, so the current one is carried over.
					// Without this, the album's photos would become null.
					albumApplication.getAlbum().setPhotos(mAlbumApplication.getAlbum().getPhotos());
					mAlbumApplication = albumApplication;
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				JSONObject permission = data.optJSONObject("permission");
				String stored = mPreferences.getString(Constants.PREFERENCE_PERMISSION, null);
				// The whole data object, permission included, is stored and becomes the next
				// start's application.
				mPreferences.edit().putString(Constants.PREFERENCE_APPLICATION, data.toString()).commit();
				// Listeners run only when the permission text differs from the stored text.
				// Example: stored {"play":true} against a reply of {"play":true,"shop":true}
				// differs, so the new object is stored, set and announced. An identical reply
				// stores nothing new.
				if (permission != null && !permission.toString().equals(stored)) {
					mPreferences.edit().putString(Constants.PREFERENCE_PERMISSION, permission.toString()).commit();
					ElveViaPermission.setPermission(permission);
					for (OnPermissionListener listener : mPermissionListeners) {
						listener.onPermission();
					}
				}
			}
		}.execute();
	}

	/**
	 * Gives the album its stored photos; with none stored the list stays empty until the server's
	 * photos arrive and the listeners hear of them.
	 */
	public void setPhotosFromSharedPreference() {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		try {
			// Defaults to "[]", so with nothing stored the loop adds nothing and the request below
			// is made.
			JSONArray array = new JSONArray(mPreferences.getString(Constants.PREFERENCE_PHOTOS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				photos.add(Photo.getPhotoFromJsonObject(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// A bad entry ends the loop, but the photos parsed before it are still set.
			e.printStackTrace();
		}
		mAlbumApplication.getAlbum().setPhotos(photos);
		// Stored photos are used as they are; the server is asked only when the list is empty.
		if (!photos.isEmpty()) {
			return;
		}
		new HttpGetAsyncTask(Constants.APP_HOST + "album/" + mAlbumApplication.getAlbum().getId() + "/photos") {
			@Override
			protected void onPostExecute(JSONObject result) {
				// result is checked before optJSONArray is called on it, and a reply with success
				// false is dropped as well.
				JSONArray array = result == null ? null : result.optJSONArray("data");
				if (array == null || !result.optBoolean("success")) {
					return;
				}
				ArrayList<Photo> photos = new ArrayList<Photo>();
				try {
					for (int i = 0; i < array.length(); i++) {
						photos.add(Photo.getPhotoFromJsonObject(array.getJSONObject(i)));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// On a bad entry nothing is stored or announced, and the listeners stay
					// registered for a later download.
					return;
				}
				// Once stored, the next start finds these photos and makes no request.
				mPreferences.edit().putString(Constants.PREFERENCE_PHOTOS, array.toString()).commit();
				// A new list, so screens that hold the old empty one can tell the photos arrived.
				mAlbumApplication.getAlbum().setPhotos(photos);
				// Each listener gets both calls, the no-argument one first.
				for (OnDownloadPhotoListener listener : mDownloadPhotoListeners) {
					listener.onDownloadPhotoSuccess();
					listener.onDownloadPhotoListener(photos);
				}
				// Listeners hear one download only; a screen that wants another must register
				// again.
				mDownloadPhotoListeners.clear();
			}
		}.execute();
	}

	public void setMembershipFromSharedPreferences() {
		String membership = mPreferences.getString(Constants.PREFERENCE_MEMBERSHIP, null);
		// With no stored member, mMembership keeps whatever value it already has.
		if (membership == null) {
			return;
		}
		try {
			mMembership = Membership.getMembershipFromJsonObject(new JSONObject(membership));
		} catch (JSONException e) {
			// A parse failure also leaves mMembership unchanged.
			e.printStackTrace();
		}
	}

	public void getCookieFromSharedPreferences() {
		// The stored name marks that a cookie exists. The other parts are read only then, with ""
		// for the value and 0 for the version as defaults.
		String name = mPreferences.getString(Constants.PREFERENCE_COOKIE_NAME, null);
		if (name == null) {
			return;
		}
		BasicClientCookie cookie = new BasicClientCookie(name, mPreferences.getString(Constants.PREFERENCE_COOKIE_VALUE, ""));
		cookie.setVersion(mPreferences.getInt(Constants.PREFERENCE_COOKIE_VERSION, 0));
		cookie.setDomain(mPreferences.getString(Constants.PREFERENCE_COOKIE_DOMAIN, null));
		cookie.setPath(mPreferences.getString(Constants.PREFERENCE_COOKIE_PATH, null));
		BasicCookieStore store = new BasicCookieStore();
		store.addCookie(cookie);
		// Replaces Download's store with a new one that holds only this cookie.
		Download.cookieStore = store;
	}

	/**
	 * Keeps the login cookie Download received, for getCookieFromSharedPreferences.
	 */
	public static void saveCookie(Cookie cookie) {
		// Before onCreate there are no preferences, so the cookie is not kept.
		if (instance == null) {
			return;
		}
		instance.mPreferences.edit()
				.putString(Constants.PREFERENCE_COOKIE_NAME, cookie.getName())
				.putString(Constants.PREFERENCE_COOKIE_VALUE, cookie.getValue())
				.putInt(Constants.PREFERENCE_COOKIE_VERSION, cookie.getVersion())
				.putString(Constants.PREFERENCE_COOKIE_DOMAIN, cookie.getDomain())
				.putString(Constants.PREFERENCE_COOKIE_PATH, cookie.getPath()).commit();
	}

	/**
	 * Removes the same five keys saveCookie writes; Download.cookieStore is left as it is.
	 */
	public void clearCookie() {
		mPreferences.edit().remove(Constants.PREFERENCE_COOKIE_NAME).remove(Constants.PREFERENCE_COOKIE_VALUE)
				.remove(Constants.PREFERENCE_COOKIE_VERSION).remove(Constants.PREFERENCE_COOKIE_DOMAIN)
				.remove(Constants.PREFERENCE_COOKIE_PATH).commit();
	}

	/**
	 * Adds rather than replaces, so a listener added twice is called twice.
	 */
	public void setOnDownloadPhotoListener(OnDownloadPhotoListener listener) {
		mDownloadPhotoListeners.add(listener);
	}

	public void addOnPermissionListener(OnPermissionListener listener) {
		mPermissionListeners.add(listener);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		mDownloadPhotoListeners.clear();
		mPermissionListeners.clear();
	}

	/**
	 * Reads the whole resource into memory and decodes it as UTF-8. A read failure becomes an
	 * unchecked exception, as bad seed data does.
	 */
	private String readRaw(int id) {
		InputStream in = getResources().openRawResource(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			// read gives -1 only at end of stream, and each pass copies just the len bytes it
			// read.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
