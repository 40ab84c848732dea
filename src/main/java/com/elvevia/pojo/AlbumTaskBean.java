package com.elvevia.pojo;

import android.widget.ImageView;

/**
 * An image to load: the view it goes into and the URL it comes from.
 */
public class AlbumTaskBean {
	private ImageView imageView;
	private String url;

	public AlbumTaskBean(ImageView imageView, String url) {
		this.imageView = imageView;
		this.url = url;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public String getUrl() {
		return url;
	}
}
