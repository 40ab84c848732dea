package com.solmenex.image;

/**
 * 小相册的图片缓存: the host's image cache as an instance of its own, so recyleAll here leaves the
 * host's gallery cache alone.
 */
public class ImageManager extends com.elvevia.imagecache.ImageManager {
	private static ImageManager INSTANCE;

	public static ImageManager getInstance() {
		synchronized (ImageManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new ImageManager();
			}
			return INSTANCE;
		}
	}
}
