package com.elvevia.imagefilter;

import android.graphics.Bitmap;

/**
 * A mutable ARGB_8888 copy of a bitmap plus its pixel buffer. Filters change colorArray;
 * copyPixelsFromBuffer writes it to the copy that getImage returns.
 */
public class Image {
	private Bitmap image;
	int width;
	int height;
	int[] colorArray;

	public Image(Bitmap img) {
		image = img.copy(Bitmap.Config.ARGB_8888, true);
		width = image.getWidth();
		height = image.getHeight();
		colorArray = new int[width * height];
		image.getPixels(colorArray, 0, width, 0, 0, width, height);
	}

	public void copyPixelsFromBuffer() {
		image.setPixels(colorArray, 0, width, 0, 0, width, height);
	}

	public Bitmap getImage() {
		return image;
	}
}
