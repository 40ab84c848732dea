/*
 * Loads the bitmap for one URL off the UI thread and shows it in an ImageView. It checks
 * ImageManager's memory cache first. If another task for the same URL is still running, it waits
 * for that task's result; otherwise it registers itself, fetches the file through
 * HttpClient.getImageFile, and decodes it. Decoded bitmaps go into the memory cache. onPostExecute
 * sets the image unless the task was cancelled and then drops the task registration.
 */
package com.elvevia.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvevia.MyApplication;
import com.elvevia.os.PriorityAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpGet;

/**
 * <p>
 * 异步加载Image为非UI线程(重新安卓的AsyncTask)
 * </p>
 * 
 */
public class ImageAsyncTask extends PriorityAsyncTask<String, Integer, Bitmap> {
	public ImageView imageView;
	private String folder;
	public String url = null;
	private HttpClient mHttpClient;
	private Bitmap.Config mBitmapConfig;
	public ImageManager mImageManager;
	private ProgressBar progressBar;
	private int hasRead;
	/**
	 * Stays -1 unless the position constructor is used.
	 */
	private int position = -1;
	private boolean isCancel = false;

	public ImageAsyncTask(Context pContext, ImageView pImageView, String pFolder) {
		this.imageView = pImageView;
		this.folder = pFolder;
		mImageManager = ImageManager.getInstance();
		mHttpClient = ((MyApplication) pContext.getApplicationContext()).getHttpClient();
	}

	public ImageAsyncTask(Context pContext, ImageView pImageView, String pFolder, int position) {
		this.imageView = pImageView;
		this.folder = pFolder;
		mImageManager = ImageManager.getInstance();
		mHttpClient = ((MyApplication) pContext.getApplicationContext()).getHttpClient();
		this.position = position;
	}

	public ImageAsyncTask(Context pContext, ImageView pImageView, String pFolder, int position, Bitmap.Config config) {
		this.imageView = pImageView;
		this.folder = pFolder;
		mImageManager = ImageManager.getInstance();
		mHttpClient = ((MyApplication) pContext.getApplicationContext()).getHttpClient();
		mBitmapConfig = config;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Besides stopping setResult, this sets the cancel flag on the HttpClient obtained from the
	 * application.
	 */
	public void cancelTask() {
		isCancel = true;
		mHttpClient.setCancel(isCancel);
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.hasRead = 0;
		this.progressBar = progressBar;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		if (params == null || TextUtils.isEmpty(params[0])) {
			return bitmap;
		}
		// Clears any bar set through setProgressBar, so onProgressUpdate draws nothing during this
		// run.
		progressBar = null;
		url = params[0];
		bitmap = mImageManager.getCacheBitmap(url);
		// 判断该url,bitmap是否已经缓存，且未被回收
		if (bitmap == null || bitmap.isRecycled()) {

			// 获取该url对应的任务,如果正在执行,那么直接等待其结果
			ImageAsyncTask cacheTask = mImageManager.getCacheTask(url);
			// get() blocks this worker until the other task for the same URL finishes, so the URL
			// is downloaded only once.
			if(cacheTask != null && cacheTask.getStatus() != Status.FINISHED){
				try {
					bitmap = cacheTask.get();
					if (!TextUtils.isEmpty(url) && bitmap != null) {
						mImageManager.saveBitmapCache(url, bitmap, imageView);
					}
					return bitmap;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				// After an interrupt or a failure of the other task, this task returns null
				// without trying the download itself.
				bitmap = null;
			}else{
				// Registering before the download lets tasks started later for the same URL find
				// this one and wait on it.
				mImageManager.saveCacheTask(url,this);
				InputStream in = null;
				try {
					File file = mHttpClient.getImageFile(new HttpGet(url), folder);
					
					// 判断ImageView是否仍对应该url
					if (file != null && (imageView == null || (imageView.getTag() == null 
							|| (imageView.getTag() != null && url.equals(imageView.getTag()))))) {

						in = IO.createInputStream(file);
						// 根据缓存文件解析成Bitmap

						BitmapFactory.Options opts = new BitmapFactory.Options();
						if (mBitmapConfig == null) {
							// RGB_565 uses 2 bytes per pixel, half of ARGB_8888, unless a config
							// was given to the constructor.
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
						} else {
							opts.inPreferredConfig = mBitmapConfig;
						}
						bitmap = BitmapFactory.decodeStream(in, null, opts);
						if (bitmap == null) {
							// A file that fails to decode is deleted, so the next request
							// downloads it again instead of hitting the broken cache file.
							file.delete();
						} else {
							mImageManager.saveBitmapCache(url, bitmap, imageView);
							mImageManager.removeCacheTask(url);
						}
					} else {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					bitmap = null;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					bitmap = null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return bitmap;
	}

	public HashSet<String> getNotRecycleUrl() {
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (this.progressBar != null) {
			int len = values[0];
			hasRead += len;
			// The bar receives the running total divided by 100; for example, after 2500 it shows
			// 25.
			progressBar.setProgress(hasRead / 100);
		}

		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		this.hasRead = 0;
		setResult(result, this.imageView);
		super.onPostExecute(result);
		mImageManager.removeCacheTask(url);

	}

	public void setResult(Bitmap bmp, ImageView imageView) {
		// A null bitmap, a missing view, or a cancelled task leaves the view unchanged.
		if (bmp != null && imageView != null && !isCancel) {
			imageView.setImageBitmap(bmp);
		}
	}

}
