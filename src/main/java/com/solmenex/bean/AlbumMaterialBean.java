package com.solmenex.bean;

/**
 * An album built on this device: its name, its share URL (application.public) and its cover
 * path relative to the host.
 */
public class AlbumMaterialBean {
	private String albumName;
	private String applicationUrl;
	private String coverPath;

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public void setApplication(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
}
