package com.elvevia.bin;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shop coupon. Two coupons are equal when their ids are, so a freshly parsed or deserialized
 * copy finds the listed one. begin and end are epoch milliseconds.
 */
public class Coupon implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String title;
	private String content;
	private int over;
	private long begin;
	private long end;
	private String phone;
	private ArrayList<Photo> photos;

	/**
	 * photos stays null when the object has none. Each photo takes the coupon id as its album
	 * id, as CouponDetailActivity does for the photos it loads.
	 */
	public static Coupon getCouponFromJsonObject(JSONObject obj) {
		Coupon coupon = new Coupon();
		coupon.id = obj.optString("_id");
		coupon.name = obj.optString("name");
		coupon.title = obj.optString("title");
		coupon.content = obj.optString("content");
		coupon.over = obj.optInt("over");
		coupon.begin = obj.optLong("begin");
		coupon.end = obj.optLong("end");
		coupon.phone = obj.optString("phone");
		JSONArray photos = obj.optJSONArray("photos");
		if (photos != null) {
			coupon.photos = new ArrayList<Photo>();
			for (int i = 0; i < photos.length(); i++) {
				JSONObject photoObj = photos.optJSONObject(i);
				if (photoObj != null) {
					Photo photo = Photo.getPhotoFromJsonObject(photoObj);
					photo.setAlbumId(coupon.id);
					coupon.photos.add(photo);
				}
			}
		}
		return coupon;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getOver() {
		return over;
	}

	public long getBegin() {
		return begin;
	}

	public long getEnd() {
		return end;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.photos = photos;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Coupon)) {
			return false;
		}
		String otherId = ((Coupon) o).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
