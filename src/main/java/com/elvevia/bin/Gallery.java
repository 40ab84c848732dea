/*
 * Parses a gallery's id, name, text and time. The albums are not read from the object, and
 * getAlbums hands out the list itself, so adding to it changes the gallery.
 */
package com.elvevia.bin;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A gallery groups albums; the album list starts empty and is filled by ElveViaManager.
 */
public class Gallery {
	private String id;
	private String name;
	private String text;
	private long time;
	/**
	 * Never null, so callers can add without a check.
	 */
	private ArrayList<Album> albums = new ArrayList<Album>();

	public static Gallery getGalleryFromJsonObject(JSONObject obj) {
		Gallery gallery = new Gallery();
		gallery.id = obj.optString("_id");
		gallery.name = obj.optString("name");
		gallery.text = obj.optString("text");
		// optLong gives 0 when time is missing.
		gallery.time = obj.optLong("time");
		return gallery;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ArrayList<Album> getAlbums() {
		return albums;
	}
}
