package com.elvevia.imagecache;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A cached bitmap and the view it was loaded for (null when none), so ImageManager can clear the
 * view before recycling the bitmap.
 */
public class ImageCache {
	private ImageView imageView;
	private Bitmap bitmap;

	public ImageCache(ImageView imageView, Bitmap bitmap) {
		this.imageView = imageView;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ImageView getImageView() {
		return imageView;
	}
}
