/*
 * Parses a release notice. versionCode is the only key read with getInt, so if it is absent or not
 * a number the factory returns null. The other keys fall back to empty strings or false.
 */
package com.elvevia.bin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest client release. The factory gives null for a null object or one without a
 * versionCode.
 */
public class AlbumNewVersion {
	private int versionCode;
	private String versionName;
	private boolean allowCancel;
	private String description;
	private String feature;
	private String faq;

	public static AlbumNewVersion getAlbumNewVersionFromJSONObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		try {
			AlbumNewVersion version = new AlbumNewVersion();
			// Reading this first means a failure returns null before any other field is read.
			version.versionCode = obj.getInt("versionCode");
			version.versionName = obj.optString("versionName");
			version.allowCancel = obj.optBoolean("allowCancel");
			version.description = obj.optString("description");
			version.feature = obj.optString("feature");
			version.faq = obj.optString("faq");
			return version;
		} catch (JSONException e) {
			return null;
		}
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public boolean isAllowCancel() {
		return allowCancel;
	}

	public String getDescription() {
		return description;
	}

	public String getFeature() {
		return feature;
	}

	public String getFaq() {
		return faq;
	}
}
