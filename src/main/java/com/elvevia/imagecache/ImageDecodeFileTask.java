/*
 * Shows an image using only local data, never the network. It tries ImageManager's memory cache
 * first, then the file HttpClient's cacher names for the URL path and folder. When neither yields
 * a bitmap, it queues the URL in ImageManager as a priority download and returns null, so
 * onPostExecute leaves the view unchanged.
 */
package com.elvevia.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elvevia.MyApplication;

import java.io.File;

import org.apache.http.client.methods.HttpGet;

/**
 * 解析Image本地文件为非UI线程
 * 
 * 
 */
public class ImageDecodeFileTask extends AsyncTask<Void, Void, Bitmap> {

	public ImageView imageView;
	public String folder;
	public HttpClient mHttpClient;
	public ImageManager mImageManager;
	public String url;

	public ImageDecodeFileTask(Context pContext, ImageView pImageView, String pUrl, String pFolder) {
		this.imageView = pImageView;
		this.folder = pFolder;
		mImageManager = ImageManager.getInstance();
		mHttpClient = ((MyApplication) pContext.getApplicationContext()).getHttpClient();
		this.url = pUrl;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = mImageManager.getCacheBitmap(url);
		// 判断该url,bitmap是否已经缓存，且未被回收
		if (bitmap == null || bitmap.isRecycled()) {
			// Always uses the folder form of getFile, which HttpClient itself uses only when the
			// folder is not empty.
			File file = mHttpClient.getCacher().getFile(new HttpGet(url).getURI().getPath(), folder);
			if (file.exists()) {
				// Decoded with default options, so the bitmap is not reduced to RGB_565 as it is
				// in ImageAsyncTask.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					mImageManager.saveBitmapCache(url, bitmap, imageView);
					return bitmap;
				}
			}
			// A priority entry is polled before every entry queued earlier.
			mImageManager.addPriorityImageUrl(url, folder);
			return null;
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (imageView != null && result != null) {
			imageView.setImageBitmap(result);
		}
	}

}
