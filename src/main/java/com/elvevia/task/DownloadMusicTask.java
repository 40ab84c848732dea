/*
 * Downloads a file from a path on the app host into a temporary file in a given directory on an
 * AsyncTask background thread, renames it to the final name when the stream ends, and then
 * notifies the listener on the UI thread. start clears the stop flag and launches DownloadTask,
 * whose doInBackground runs Download. stopDownload sets the shared isFinish flag and closes the
 * shared input stream so that the read loop ends early.
 */
package com.elvevia.task;

import android.os.AsyncTask;

import com.elvevia.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMusicTask {
	private DownloadMusicTaskListerner listerner;
	/**
	 * hasRead counts the bytes written so far and size holds the content length, which is -1 when
	 * the server sends none; Download resets both.
	 */
	private int hasRead = 0;
	private int oneSecondAgoRead = 0;
	private int len = 0;
	private InputStream is;
	private Boolean isFinish = false;
	private int size = 0;
	private String url;
	
	public DownloadMusicTask(DownloadMusicTaskListerner l){
		this.listerner = l;
	}
	
	public interface DownloadMusicTaskListerner {
		void doFinishDownload();
	}
	
	private class DownloadTask extends AsyncTask<Void,Void,Void> {
		private String httpUrl;
		private String sDir;
		private String fileName;
		
		public DownloadTask(String httpUrl,String sDir,String fileName) {
			this.httpUrl = httpUrl;
			this.sDir = sDir;
			this.fileName = fileName;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Download(httpUrl, sDir, fileName);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Called after every return of Download, whether the file completed, was stopped or
			// failed with a caught exception.
			listerner.doFinishDownload();
			
		}
	}
	
	public void start(String httpUrl,String sDir,String fileName) {
		// Cleared here, not in Download, so a stop right after start still holds.
		isFinish = false;
		DownloadTask task = new DownloadTask(httpUrl, sDir, fileName);
		task.execute();
	}

	
	/**
	 * Resets the per-download state, so one instance can be used for another download; start
	 * clears the stop flag.
	 */
	public void Download(String httpUrl,String sDir,String fileName){
		is = null;
		size = 0;
		hasRead = 0;
		byte[] buf = new byte[256];
		RandomAccessFile fos = null;

		try {
			File destDir = new File(sDir);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			// httpUrl is a path appended directly to the app host. The file is first written as
			// fileName plus "tmp" (song.mp3 becomes song.mp3tmp), so a partial download never has
			// the final name.
			URL url = new URL(Constants.APP_HOST + httpUrl);         
			URLConnection conn = url.openConnection();
			File tmpFile = new File(sDir,fileName + "tmp");
			fos = new RandomAccessFile(tmpFile,"rw");
			conn.connect();		
			size = conn.getContentLength();
			is = conn.getInputStream();
			size = conn.getContentLength();
			while ((len = is.read(buf)) != -1) {

				hasRead += len;
				fos.write(buf, 0, len);

				// stopped: the temporary file is not renamed
				if (isFinish)
					return;
			}
		
			File file = new File(sDir, fileName);
			tmpFile.renameTo(file);
			is.close();
			fos.close();
			} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A stop or an error closes the file and the stream too.
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopDownload() {
		isFinish = true;
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
