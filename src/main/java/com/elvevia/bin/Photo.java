/*
 * Parses a photo or video object into fields. Missing numbers become 0 and missing strings become
 * empty, except the album and gallery ids. localPath and recycled are never set by the factory;
 * callers keep them through the setters. isMp4 decides whether an item is a video from the
 * extension alone.
 */
package com.elvevia.bin;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One photo or video of an album. path is relative to the host; album and gallery ids come from
 * the nested "album" and "gallery" objects when the server sends them.
 */
public class Photo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String albumId;
	private String galleryId;
	private String name;
	private String text;
	private String extension;
	private int width;
	private int height;
	private int length;
	private String path;
	private int index;
	/**
	 * Not part of the server object; stays null until a caller sets it.
	 */
	private String localPath;
	/**
	 * Not part of the server object; false until a caller sets it.
	 */
	private boolean recycled;

	public static Photo getPhotoFromJsonObject(JSONObject obj) {
		Photo photo = new Photo();
		photo.id = obj.optString("_id");
		// Without the nested object the album id stays null. Coupon sets it afterwards for its own
		// photos.
		JSONObject album = obj.optJSONObject("album");
		if (album != null) {
			photo.albumId = album.optString("_id");
		}
		JSONObject gallery = obj.optJSONObject("gallery");
		if (gallery != null) {
			photo.galleryId = gallery.optString("_id");
		}
		photo.name = obj.optString("name");
		photo.text = obj.optString("text");
		photo.extension = obj.optString("extension");
		photo.width = obj.optInt("width");
		photo.height = obj.optInt("height");
		// length defaults to 0 when missing, as width and height do.
		photo.length = obj.optInt("length");
		photo.path = obj.optString("path");
		// Kept as sent; the factory does not order photos by it.
		photo.index = obj.optInt("index");
		return photo;
	}

	public boolean isMp4() {
		// An exact, case-sensitive match, so "MP4" or ".mp4" is not a video. The constant comes
		// first, so a null extension gives false.
		return "mp4".equals(extension);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public boolean isRecycled() {
		return recycled;
	}

	public void setRecycled(boolean recycled) {
		this.recycled = recycled;
	}
}
