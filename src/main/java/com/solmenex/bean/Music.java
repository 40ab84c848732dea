package com.solmenex.bean;

import org.json.JSONObject;

/**
 * A background music: the shop's, or one the micro-album server offers. The audio is the host
 * plus path.
 */
public class Music {
	private String id;
	private String name;
	private String path;

	public static Music getMusicFromJsonObject(JSONObject obj) {
		Music music = new Music();
		music.id = obj.optString("_id");
		music.name = obj.optString("name");
		music.path = obj.optString("path");
		return music;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
