package com.solmenex.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 制作小相册要上传的内容: photos in their order, the cover, the name and the music. Kept by
 * SolmeNex and saved as JSON while a failed build waits to be continued.
 */
public class UploadInfo {
	/**
	 * One list for the whole flow: screens refill it in place, never replace it.
	 */
	private ArrayList<ThumbBean> mPhotosPath = new ArrayList<ThumbBean>();
	private String mAvatar;
	private String mTitle;
	private Music mMusic;
	private String mDeviceId;

	public ArrayList<ThumbBean> getPhotosPath() {
		return mPhotosPath;
	}

	/**
	 * 封面, a local file path
	 */
	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * null when no music was chosen.
	 */
	public Music getMusic() {
		return mMusic;
	}

	public void setMusic(Music music) {
		mMusic = music;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	/**
	 * Empties what was chosen for the album. The device id stays: it is the host's, not the
	 * album's.
	 */
	public void clearAll() {
		mPhotosPath.clear();
		mAvatar = null;
		mTitle = null;
		mMusic = null;
	}

	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();
		JSONArray photos = new JSONArray();
		for (ThumbBean thumb : mPhotosPath) {
			JSONObject photo = new JSONObject();
			photo.put("image_path", thumb.getImage_path());
			photo.put("large_image_path", thumb.getLarge_image_path());
			photos.put(photo);
		}
		object.put("photos", photos);
		object.put("avatar", mAvatar);
		object.put("title", mTitle);
		if (mMusic != null) {
			JSONObject music = new JSONObject();
			music.put("_id", mMusic.getId());
			music.put("name", mMusic.getName());
			music.put("path", mMusic.getPath());
			object.put("music", music);
		}
		return object;
	}

	public static UploadInfo getUploadInfoFromJsonObject(JSONObject object) throws JSONException {
		UploadInfo info = new UploadInfo();
		JSONArray photos = object.getJSONArray("photos");
		for (int i = 0; i < photos.length(); i++) {
			JSONObject photo = photos.getJSONObject(i);
			info.mPhotosPath.add(new ThumbBean(0, photo.getString("image_path"), photo
					.getString("large_image_path")));
		}
		info.mAvatar = object.optString("avatar", null);
		info.mTitle = object.optString("title", null);
		JSONObject music = object.optJSONObject("music");
		if (music != null) {
			info.mMusic = Music.getMusicFromJsonObject(music);
		}
		return info;
	}
}
