// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb): the account a platform holds, kept in its preferences.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

public class PlatformDb {

	private SharedPreferences prefs;

	PlatformDb(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public String getUserId() {
		return prefs.getString("userid", null);
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	void save(String token, String userId, String nickname) {
		prefs.edit().putString("token", token).putString("userid", userId)
				.putString("nickname", nickname).commit();
	}

	void clear() {
		prefs.edit().clear().commit();
	}
}
