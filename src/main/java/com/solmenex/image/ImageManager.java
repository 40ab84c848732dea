package com.solmenex.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elvevia.imagecache.BitmapLruCache;
import com.elvevia.imagecache.ImageCache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 小相册的图片缓存. Same as com.elvevia.imagecache.ImageManager but with its own cache, so
 * recyleAll here leaves the host's gallery cache alone.
 */
public class ImageManager {
	private static ImageManager INSTANCE;
	private BitmapLruCache mBitmapLruCache = new BitmapLruCache(
			(int) (Runtime.getRuntime().maxMemory() * 0.2)) {
		@Override
		protected int sizeOf(String key, ImageCache value) {
			return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
		}
	};

	private ImageManager() {
	}

	public static ImageManager getInstance() {
		synchronized (ImageManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new ImageManager();
			}
			return INSTANCE;
		}
	}

	public Bitmap getCacheBitmap(String url) {
		return !TextUtils.isEmpty(url) && mBitmapLruCache.get(url) != null ? mBitmapLruCache
				.get(url).getBitmap() : null;
	}

	public void saveBitmapCache(String url, Bitmap bitmap, ImageView imageView) {
		mBitmapLruCache.put(url, new ImageCache(imageView, bitmap));
	}

	public void recyleAll() {
		recycle(null);
		mBitmapLruCache.evictAll();
	}

	/**
	 * Keys in hashSet are kept; a null or empty set recycles every cached bitmap. The work is
	 * posted to the handler so that it runs on the handler's thread.
	 */
	public void recycle(HashSet<String> hashSet) {
		Map<String, ImageCache> snapshot = mBitmapLruCache.snapshot();
		Set<String> keySet = snapshot.keySet();
		for (String key : keySet) {
			if (hashSet != null && !hashSet.isEmpty() && hashSet.contains(key)) {
				continue;
			}
			Message msg = new Message();
			msg.obj = key;
			handler.sendMessage(msg);
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String key = (String) msg.obj;
			if (mBitmapLruCache.get(key) == null) {
				return;
			}
			Bitmap bitmap = mBitmapLruCache.get(key).getBitmap();
			ImageView imageview = mBitmapLruCache.get(key).getImageView();
			if (imageview != null) {
				imageview.setImageBitmap(null);
			}

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			mBitmapLruCache.remove(key);
			super.handleMessage(msg);
		}

	};
}
