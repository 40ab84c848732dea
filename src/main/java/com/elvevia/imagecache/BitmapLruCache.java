/*
 * Keeps ImageCache entries in a string-keyed LRU cache whose size limit is set at construction;
 * subclasses decide how entries are sized.
 */
package com.elvevia.imagecache;

import android.support.v4.util.LruCache;

public class BitmapLruCache  extends LruCache<String, ImageCache> {
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected void entryRemoved(boolean evicted, String key,
			ImageCache oldValue, ImageCache newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);
	}
	
	
}
