package com.elvevia.bin;

import org.json.JSONObject;

/**
 * The shop's background music; path is relative to the host.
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
