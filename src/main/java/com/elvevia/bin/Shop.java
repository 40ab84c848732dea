/*
 * Parses a shop's contact and description fields as strings that default to empty. Its music goes
 * through Music.getMusicFromJsonObject, but only when a music object is present.
 */
package com.elvevia.bin;

import com.solmenex.bean.Music;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The shop behind an application. The photos are not part of the shop object; callers set them
 * from the reply beside it, so they stay null until then.
 */
public class Shop {
	private String id;
	private String name;
	private String logo;
	private String phone;
	private String mobile;
	private String description;
	/**
	 * Null when the object has no music, so callers must check it before use.
	 */
	private Music music;
	private ArrayList<Photo> photos;

	public static Shop getShopFromJsonObject(JSONObject obj) {
		Shop shop = new Shop();
		shop.id = obj.optString("_id");
		shop.name = obj.optString("name");
		shop.logo = obj.optString("logo");
		shop.phone = obj.optString("phone");
		shop.mobile = obj.optString("mobile");
		shop.description = obj.optString("description");
		JSONObject music = obj.optJSONObject("music");
		// A missing or non-object music value skips the parse and leaves music null.
		if (music != null) {
			shop.music = Music.getMusicFromJsonObject(music);
		}
		return shop;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Music getMusic() {
		return music;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}
}
