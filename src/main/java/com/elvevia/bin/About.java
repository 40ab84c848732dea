package com.elvevia.bin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "about" text and the service phone. The factories give null for input that is not such an
 * object, so a bad reply is never cached.
 */
public class About {
	private String about;
	private String phone;

	public static About getAboutFromJsonString(String json) {
		try {
			return getAboutFromJsonObjct(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public static About getAboutFromJsonObjct(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		try {
			About about = new About();
			about.about = obj.getString("about");
			about.phone = obj.optString("phone");
			return about;
		} catch (JSONException e) {
			return null;
		}
	}

	public String getAbout() {
		return about;
	}

	public String getPhone() {
		return phone;
	}
}
