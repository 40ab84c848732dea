/*
 * Maps a server album object to fields through opt calls, so missing keys become empty strings,
 * zero or false rather than errors. The gallery id comes from the nested gallery object and stays
 * null without it.
 */
package com.elvevia.bin;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An album of a gallery. photos stays null until a photo list is set.
 */
public class Album {
	private String id;
	private String galleryId;
	private String name;
	private String avatar;
	private long time;
	private int total;
	private boolean fromApp;
	/**
	 * The factory never reads this. MyApplication carries it over from the old album when a server
	 * reply replaces the application.
	 */
	private ArrayList<Photo> photos;

	public static Album getAlbumFromJsonObject(JSONObject obj) {
		Album album = new Album();
		album.id = obj.optString("_id");
		JSONObject gallery = obj.optJSONObject("gallery");
		// A gallery given as a plain id string rather than an object leaves galleryId null.
		if (gallery != null) {
			album.galleryId = gallery.optString("_id");
		}
		album.name = obj.optString("name");
		album.avatar = obj.optString("avatar");
		album.time = obj.optLong("time");
		album.total = obj.optInt("total");
		album.fromApp = obj.optBoolean("fromApp");
		return album;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGalleryId() {
		return galleryId;
	}

	public void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean isFromApp() {
		return fromApp;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}
}
