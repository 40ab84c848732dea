package com.solmenex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elvevia.util.MD5Util;
import com.solmenex.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载图片. With a folder the url is an http address, downloaded once into
 * IMAGE_TEMP_PATH/folder and cached under the url. Without one it is a local file, cached under
 * path+"thumb" (grid size) or path (screen size).
 */
public class ImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView mImageView;
	private String mFolder;
	private boolean isThumb;
	private int mScreenWidth;
	private ImageManager mImageManager;
	private String url;

	public ImageAsyncTask(Context context, ImageView imageView, String folder) {
		mImageView = imageView;
		mFolder = folder;
		mImageManager = ImageManager.getInstance();
	}

	public ImageAsyncTask(Context context, ImageView imageView, boolean isThumb) {
		mImageView = imageView;
		this.isThumb = isThumb;
		mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		mImageManager = ImageManager.getInstance();
	}

	/**
	 * 下载图片的缓存文件
	 */
	public static File getCacheFile(String folder, String url) {
		return new File(FileManager.IMAGE_TEMP_PATH + folder, MD5Util.toMD5(url));
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (params == null || TextUtils.isEmpty(params[0])) {
			return null;
		}
		url = params[0];
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			if (mFolder != null) {
				File file = getCacheFile(mFolder, url);
				if (!file.exists() && !download(url, file)) {
					return null;
				}
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				if (bitmap == null) {
					// An undecodable file is deleted so the next request downloads it again.
					file.delete();
				} else {
					mImageManager.saveBitmapCache(url, bitmap, mImageView);
				}
			} else {
				// Thumbs fill a quarter of the screen width (4 per row), large ones the width.
				int width = isThumb ? mScreenWidth / 4 : mScreenWidth;
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url, opts);
				int sample = 1;
				while (opts.outWidth / (sample * 2) >= width) {
					sample *= 2;
				}
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sample;
				bitmap = BitmapFactory.decodeFile(url, opts);
				if (bitmap != null) {
					mImageManager.saveBitmapCache(isThumb ? url + "thumb" : url, bitmap, mImageView);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	private boolean download(String url, File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			out = null;
			// Renamed only when complete, so a broken download never counts as cached.
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// Views are recycled, so the bitmap is set only while the view still shows this url.
		if (result != null && mImageView != null && url.equals(mImageView.getTag())) {
			mImageView.setImageBitmap(result);
		}
	}
}
