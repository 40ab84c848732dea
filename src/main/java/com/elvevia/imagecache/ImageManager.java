/*
 * A process-wide singleton with three pieces of shared state. The first is an LRU memory cache of
 * decoded bitmaps, limited to 20% of the maximum heap and measured in bytes. The second is a map
 * from URL to the running ImageAsyncTask, so a duplicate request can wait on that task. The third
 * is a priority queue of URLs waiting to be downloaded. Bulk recycling is posted to a Handler, so
 * each bitmap is recycled and removed on that Handler's looper thread.
 */
package com.elvevia.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * 图片缓存管理器,将缓存bitmap管理中心放于该类下
 * 另外:该类还管理图片优先级,保证前台下载图片优先于后台下载图片的策略
 * 
 */
public class ImageManager {
	private static ImageManager INSTANCE;
	/**
	 * Equals 1073741823, the starting point that priority ids count down from.
	 */
	private static final int PRIORITYID = 1024 * 1024 * 1024 - 1;
	public HashMap<String, ImageAsyncTask> mTaskCache = new HashMap<String, ImageAsyncTask>();
	public HashSet<String> mImageUrlHashSet = new HashSet<String>();
	public PriorityQueue<ImageUrl> mImageUrlQueue = new PriorityQueue<ImageUrl>();
	private BitmapLruCache mBitmapLruCache = new BitmapLruCache(
			(int) (Runtime.getRuntime().maxMemory() * 0.2)) {
		@Override
		protected int sizeOf(String key, ImageCache value) {
			// Bytes per row times height gives the bitmap's size in bytes; for example, a 100x100
			// RGB_565 bitmap gives 200 * 100 = 20000.
			return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
		}
	};

	protected ImageManager() {
	}

	public static ImageManager getInstance() {
		synchronized (ImageManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new ImageManager();
			}
			return INSTANCE;
		}
	}
	
	/**
	 * Lowered by each priority add, so the newest priority URL always has the smallest id.
	 */
	private int mMinPriorityId = PRIORITYID;

	public synchronized void addNormalImageUrl(String url, String folder) {
		// Normal entries take the current minimum without lowering it, so they come after every
		// priority entry added before them.
		mImageUrlQueue.offer(new ImageUrl(mMinPriorityId, url, folder));
	}

	public synchronized void addPriorityImageUrl(String url, String folder) {
		mImageUrlQueue.offer(new ImageUrl(--mMinPriorityId, url, folder));
	}

	public synchronized ImageUrl getImageUrl() {
		return mImageUrlQueue.poll();
	}

	public synchronized void clear() {
		mImageUrlQueue.clear();
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// bitmap
	public Bitmap getCacheBitmap(String url) {
		return !TextUtils.isEmpty(url) && mBitmapLruCache.get(url) != null ? mBitmapLruCache
				.get(url).getBitmap() : null;
	}

	public boolean containsKey(String url) {
		// Calling get also marks the entry as most recently used.
		return mBitmapLruCache.get(url) != null;
	}

	public void saveBitmapCache(String url, Bitmap bitmap, ImageView imageView) {
		put(url, bitmap, imageView);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// task

	public ImageAsyncTask getCacheTask(String url) {
		return mTaskCache.get(url);
	}

	public void saveCacheTask(String url, ImageAsyncTask task) {
		mTaskCache.put(url, task);
	}

	public void removeCacheTask(String url) {
		mTaskCache.remove(url);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// 保存bitmap
	private void put(String url, Bitmap bitmap, ImageView imageView) {
		mBitmapLruCache.put(url, new ImageCache(imageView, bitmap));
	}

	public void recyleBitmap(String url) {
		ImageCache cache = mBitmapLruCache.get(url);
		Bitmap bitmap = cache != null ? cache.getBitmap() : null;
		// An entry whose bitmap is already recycled is left in the cache.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			mBitmapLruCache.remove(url);
		}
	}

	public void recyleAll() {
		recycle(null);
		mBitmapLruCache.evictAll();
	}

	public void recycle(HashSet<String> hashSet) {
		Map<String, ImageCache> snapshot = mBitmapLruCache.snapshot();
		Set<String> keySet = snapshot.keySet();
		for (String key : keySet) {
			// Keys in a non-empty hashSet are kept; a null or empty set recycles every entry.
			if (hashSet != null && !hashSet.isEmpty() && hashSet.contains(key)) {
				continue;
			}
			Message msg = new Message();
			msg.obj = key;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created with the default constructor, so it runs on the looper of the thread that first
	 * builds ImageManager.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String key = (String) msg.obj;
			// A key can disappear between posting and handling the message; such keys are skipped.
			if (mBitmapLruCache.get(key) == null) {
				return;
			}
			Bitmap bitmap = mBitmapLruCache.get(key).getBitmap();
			ImageView imageview = mBitmapLruCache.get(key).getImageView();
			if (imageview != null) {
				// The view is cleared before the recycle, so it never draws a recycled bitmap.
				imageview.setImageBitmap(null);
			}

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			mBitmapLruCache.remove(key);
			super.handleMessage(msg);
		}

	};

	

	public class ImageUrl implements Comparable<ImageUrl> {
		int priorityId;
		public String url;
		public String folder;

		public ImageUrl(int priorityId, String url, String folder) {
			this.priorityId = priorityId;
			this.url = url;
			this.folder = folder;
		}

		@Override
		public int hashCode() {
			// Hashing uses the URL only.
			return url.hashCode();
		}

		@Override
		public int compareTo(ImageUrl another) {
			// PriorityQueue polls the smallest element first, so a lower id comes out first. For
			// example, ids 1073741823, 1073741822 and 1073741821 come out in reverse order of how
			// they were added.
			return this.priorityId - another.priorityId;
		}
	}
}
