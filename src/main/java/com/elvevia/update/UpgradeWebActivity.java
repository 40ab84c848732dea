/*
 * Shows the server's upgrade page in a JavaScript-enabled WebView and intercepts any link
 * containing ".apk". UpgradeTask downloads the APK to external storage or to internal files, while
 * a Timer updates a progress dialog once a second, and then hands the file to the package
 * installer. The stop flag and mTimer are shared between the UI thread, which sets them through
 * the stop button, and the download loop, which checks them. A null timer before reading begins
 * means the download was stopped. The "allowcancel" extra decides whether the dialog offers a stop
 * button.
 */
package com.elvevia.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.view.ProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class UpgradeWebActivity extends BaseActivity {
	private WebView mWebView;
	/**
	 * Set by stop() on the UI thread, read by the download loop, and reset in onPreExecute.
	 */
	private boolean stop;
	private ProgressDialog mUpgradeProgressDialog;
	/**
	 * Created in onPreExecute, then cancelled and cleared either by stop() or by the download's
	 * finally block.
	 */
	private Timer mTimer;
	private boolean allowCancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.about_update);
		
		mWebView = (WebView) findViewById(R.id.upgrade_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,final String url) {
				// The check matches ".apk" anywhere in the URL, including the query; returning
				// true keeps the WebView from navigating there.
				if(url.contains(".apk")){
					new UpgradeTask(url).execute();
					return true;
				}else{
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		mWebView.loadUrl(String.format("%sapplication/%s/upgrade", Constants.APP_HOST, MyApplication.mAlbumApplication.getApplication()));
		// A missing extra defaults to true, which means the stop button is shown.
		allowCancel = getIntent().getBooleanExtra("allowcancel", true);
	}
	private void setProgressDialog(){
		mUpgradeProgressDialog = new ProgressDialog(this);
		mUpgradeProgressDialog.setProgressStyle(1);
		mUpgradeProgressDialog.setIndeterminate(true);
		mUpgradeProgressDialog.setMessage("升级标题");
		mUpgradeProgressDialog.setCancelable(false);
		mUpgradeProgressDialog.setProgressNumberFormatter(new ProgressDialog.Formatter() {
			@Override
			public String format(int progress, int max) {
				// Converts bytes to megabytes; for example, 5242880 of 10485760 shows
				// 5.00MB/10.00MB.
				return String.format("%.2fMB/%.2fMB", progress/1048576.0,max/1048576.0);
			}
		});
		// Only updates that allow cancelling get a stop button; otherwise the dialog cannot be
		// closed until the download ends.
		if(allowCancel) {
			mUpgradeProgressDialog.setButton("停止", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stop();
				}
			});
			mUpgradeProgressDialog.setCancelable(false);
		}
		 mUpgradeProgressDialog.show();
	}
	private void stop(){
		this.stop = true;
		if(mTimer!=null) {
			this.mTimer.cancel();
			mTimer = null;
		}
	}
	private void showDownloadProgress(int total,int hasRead){
		if(mUpgradeProgressDialog!=null&&mUpgradeProgressDialog.isShowing()){
			// A total of -1 means the length is unknown, so the bar stays indeterminate and its
			// max follows the bytes read so far.
			if(total==-1){
				mUpgradeProgressDialog.setIndeterminate(true);
				mUpgradeProgressDialog.setMax(hasRead);
			}else{
				// The first update with a known size switches to determinate mode once and sets
				// the max.
				if(mUpgradeProgressDialog.isIndeterminate()){
					mUpgradeProgressDialog.setIndeterminate(false);
					mUpgradeProgressDialog.setMessage("升级标题");
					mUpgradeProgressDialog.setMax(total);
				}
			}
			mUpgradeProgressDialog.setProgress(hasRead);
		}
	}
	private void installApk(String filePath){
		File file= new File(filePath);  
		// A missing file is silently ignored.
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);  
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setDataAndType(uri, "application/vnd.android.package-archive");  
			// ACTION_VIEW with the package-archive MIME type opens the system installer.
			startActivity(intent);
		}
	}
	private class UpgradeTask extends AsyncTask<Integer, Integer, Boolean>{
		private String url;
		/**
		 * Taken from getContentLength, which is -1 when the server sends no length.
		 */
		private long total;
		/**
		 * Incremented by the download loop and read by the timer thread when it publishes
		 * progress.
		 */
		private int hasRead;
		private String filePath;
		public UpgradeTask(String url) {
			this.url = url;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isFinishing()){
				setProgressDialog();
			}
			// A fresh timer is created and the stop flag cleared on every run, so a previous stop
			// does not carry over.
			mTimer = new Timer();
			stop = false;
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			HttpClient httpclient = new DefaultHttpClient();  
			HttpParams httpParams = httpclient.getParams();  
			// The read timeout is 20 seconds and the connect timeout is 10 seconds.
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT,20*1000);
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10*1000);
			HttpGet get = new HttpGet(url);  
			try {
				return httpclient.execute(get, new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response)throws ClientProtocolException, IOException {
						boolean isSuccess = false;
						// A non-200 status returns false before any file is opened.
						if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK) {
							return isSuccess;
						}
						InputStream in = null;
						BufferedOutputStream fOut = null;
						total = response.getEntity().getContentLength();
						try{
							in = response.getEntity().getContent();
							// The file goes to the APK directory when external storage is mounted,
							// otherwise to the app's files directory.
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								
								filePath = FileManager.APK_PATH+MyApplication.mAlbumApplication.getName();
								fOut = new BufferedOutputStream(new FileOutputStream(filePath));
							}else{
								filePath = getFilesDir()+"/"+MyApplication.mAlbumApplication.getName();
								fOut = new BufferedOutputStream(openFileOutput(MyApplication.mAlbumApplication.getName(), Context.MODE_WORLD_READABLE));
							}
							byte[] buffer = new byte[8192];
							int n=0;
							// stop() clears mTimer, so pressing stop while connecting ends here
							// before any bytes are read.
							if(mTimer==null)return isSuccess;// stopped while connecting
							// Publishes hasRead immediately and then every 1000 ms until the timer
							// is cancelled.
							mTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									publishProgress(hasRead);
								}
							}, 0, 1000);
							// The loop ends at end of stream (-1), on a thread interrupt, or when
							// the stop flag is set.
							while(!Thread.interrupted()&&!stop) {
								n = in.read(buffer);
								if(n==-1)break;
								fOut.write(buffer,0,n);
								hasRead+=n;
							}
							// For example, total 1000 with 1000 bytes read gives true, but
							// stopping at 600 gives false; an unknown length succeeds only if end
							// of stream was reached.
							isSuccess = hasRead==total||total==-1&&n==-1;
						}finally{
							if (in != null) {
								in.close();
							}
							if (fOut != null) {
								fOut.close();
							}
							// Cancelling here stops further progress callbacks once the transfer
							// ends, whatever the outcome.
							if(mTimer!=null) {
								mTimer.cancel();
								mTimer = null;
							}
						}
						return isSuccess;
					}
				});
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Network and protocol errors are logged and reported as failure.
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed on both success and failure, and only success starts the
			// install.
			mUpgradeProgressDialog.dismiss();
			if(result){
				installApk(filePath);
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Uses the task's fields rather than the published values, narrowing the long total to
			// int.
			showDownloadProgress((int)total, hasRead);
		}
	}
}
