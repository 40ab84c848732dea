package com.elvevia.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.elvevia.pojo.AlbumTaskBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads each bean's image in turn and puts it into the bean's ImageView on the UI thread; the
 * listener gets every bitmap that loaded. An image that fails to load is skipped.
 */
public class GetImageTask extends AsyncTask<Void, Integer, Void> {
	private ArrayList<AlbumTaskBean> beans;
	private GetImageAsyncListerner listerner;
	private Bitmap[] bitmaps;

	public GetImageTask(ArrayList<AlbumTaskBean> beans, Context context, GetImageAsyncListerner l) {
		this.beans = beans;
		this.listerner = l;
		this.bitmaps = new Bitmap[beans.size()];
	}

	public interface GetImageAsyncListerner {
		void doOnGetBitmap(Bitmap bitmap);
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (int i = 0; i < beans.size(); i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(beans.get(i).getUrl()).openConnection();
				InputStream is = conn.getInputStream();
				bitmaps[i] = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmaps[i] != null) {
				publishProgress(i);
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// UI thread: bitmap i is ready
		int i = values[0];
		beans.get(i).getImageView().setImageBitmap(bitmaps[i]);
		listerner.doOnGetBitmap(bitmaps[i]);
	}
}
