/*
 * Shows either a shop page or a given web page in a WebView, and downloads any APK link to
 * external storage before handing it to the package installer. onCreate builds the URL and appends
 * an sid query parameter, then openShopView either loads the page or starts an UpgradeTask.
 * UpgradeTask streams the response to a file while a Timer publishes progress once a second into a
 * ProgressDialog. The dialog's stop button sets the shared stop flag and clears mTimer, which ends
 * the read loop. isFromShop decides whether the top title shows the shop name or the current page
 * title.
 */
package com.elvevia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.net.Download;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.MD5Util;
import com.elvevia.util.ToastManager;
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
import org.apache.http.params.HttpParams;

public class ShopWebActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private TextView mTopTitle;
	private String mUrl;
	private WebView mWebView;
	/**
	 * True only when no "weburl" extra was passed and the URL was built for the bound shop; it
	 * fixes the title to the shop name and lets the session cookie be sent as sid.
	 */
	private boolean isFromShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		MobclickAgent.onEvent(this, "elvevia_shop");
		mUrl = this.getIntent().getStringExtra("weburl");
		// With no extra, the URL is built from the application's shop, customer, application and
		// album ids plus the device short id, which is an empty string when "bind_dev" has never
		// stored one.
		if (TextUtils.isEmpty(mUrl)) {
			isFromShop = true;
			SharedPreferences preferences = getSharedPreferences("bind_dev", 0);
			String shortId = preferences.getString("short", "");
			mUrl = String.format(
					"http://shop.example/%s?customer=%s&application=%s&album=%s&device=%s",
					MyApplication.mAlbumApplication.getShop().getId(),
					MyApplication.mAlbumApplication.getCustomer().getId(),
					MyApplication.mAlbumApplication.getApplication(),
					MyApplication.mAlbumApplication.getAlbum().getId(), shortId);
		}
		if (mUrl.contains("?")) {
			mUrl += "&sid=";
		} else {
			mUrl += "?sid=";
		}
		// The first stored cookie's value is sent only for shop URLs or URLs under
		// SHOP_SHARE_HOST, and only when the cookie store exists and is non-empty; every other
		// case gets the fixed literal.
		if ((isFromShop || mUrl.startsWith(Constants.SHOP_SHARE_HOST)) && Download.cookieStore != null && Download.cookieStore.getCookies() != null && !Download.cookieStore.getCookies().isEmpty()) {
			mUrl += Download.cookieStore.getCookies().get(0).getValue();
		} else {
			mUrl += "1234567890";
		}
		initViews();
		openShopView();
	}
	
	private void openShopView() {
		// A URL containing ".apk" anywhere is downloaded instead of displayed, and only when
		// external storage is mounted.
		if (mUrl.contains(".apk")) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				new UpgradeTask(mUrl).execute();
			} else {
				ToastManager.makeToast(this, "请插入SD卡");
			}
		} else {
			mWebView.loadUrl(mUrl);
		}
	}

	/**
	 * Turns on cookie acceptance in the WebView cookie manager, removes session cookies and
	 * flushes them through CookieSyncManager.
	 */
	public static void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	
	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTopTitle = (TextView) findViewById(R.id.top_title);
		// For pages not opened from the shop, the title is instead filled from the page by the
		// WebViewClient callbacks below.
		if (isFromShop) {
			mTopTitle.setText(MyApplication.mAlbumApplication.getShop()
					.getName());
		}
		
		findViewById(R.id.fallback).setOnClickListener(this);
		findViewById(R.id.forward).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.shop_webview);
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains(".apk") && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					ToastManager.makeToast(ShopWebActivity.this, "请插入SD卡");
				} else if (url.contains(".apk")) {
					new UpgradeTask(url).execute();
				} else if (url.contains("http") || url.contains("file:///")) {
					view.loadUrl(url);
				} else if (url.startsWith("tel")) {
					Uri uri = Uri.parse(url);
					Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
					// NEW_TASK is set on the dialer intent even though it starts from an Activity
					// context.
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(callIntent);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (!isFromShop) {
					String title = view.getTitle();
					if (!TextUtils.isEmpty(title)) {
						mTopTitle.setText(title);
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!isFromShop) {
					String title = view.getTitle();
					if (!TextUtils.isEmpty(title)) {
						mTopTitle.setText(title);
					}
				}
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fallback) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (id == R.id.forward) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
		} else if (id == R.id.refresh) {
			mWebView.reload();
		}
	}

	private ProgressDialog mUpgradeProgressDialog;

	/**
	 * Opens a non-cancelable download dialog whose formatter shows bytes as megabytes; for
	 * example, progress 3145728 of max 10485760 reads "3.00MB/10.00MB".
	 */
	private void setProgressDialog() {
		mUpgradeProgressDialog = new ProgressDialog(this);
		mUpgradeProgressDialog.setProgressStyle(1);
		mUpgradeProgressDialog.setIndeterminate(true);
		mUpgradeProgressDialog.setMessage("软件下载");
		mUpgradeProgressDialog.setCancelable(false);
		mUpgradeProgressDialog
				.setProgressNumberFormatter(new ProgressDialog.Formatter() {
					@Override
					public String format(int progress, int max) {
						return String.format("%.2fMB/%.2fMB",
								(double) progress / 1048576,
								(double) max / 1048576);
					}
				});
		// The stop button only sets the flag and cancels the timer; the dialog itself is dismissed
		// in onPostExecute once the task returns.
		mUpgradeProgressDialog.setButton("停止",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stop();
					}
				});
		mUpgradeProgressDialog.setCancelable(false);
		mUpgradeProgressDialog.show();
	}

	/**
	 * 显示更新进度
	 * 
	 * @param total
	 *            文件总字节数
	 * @param dloaded
	 *            已下载字节数
	 */
	private void showDownloadProgress(int total, int dloaded) {
		// Updates only while the dialog is showing. A total of -1 means the length is unknown, so
		// the bar stays indeterminate with max equal to the bytes read; the first known total
		// switches it to determinate once.
		if (mUpgradeProgressDialog != null
				&& mUpgradeProgressDialog.isShowing()) {
			if (total == -1) {
				mUpgradeProgressDialog.setIndeterminate(true);
				mUpgradeProgressDialog.setMax(dloaded);
			} else {
				if (mUpgradeProgressDialog.isIndeterminate()) {
					mUpgradeProgressDialog.setIndeterminate(false);
					mUpgradeProgressDialog.setMessage("软件下载");
					mUpgradeProgressDialog.setMax(total);
				}
			}
			mUpgradeProgressDialog.setProgress(dloaded);
		}
	}

	/**
	 * Written on the UI thread by stop() and onPreExecute, and read by the background read loop.
	 */
	private boolean stop;

	private void stop() {
		stop = true;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private Timer mTimer;

	/**
	 * Runs the download: onPreExecute opens the dialog and timer, doInBackground writes the file,
	 * and onPostExecute installs it when the download counts as complete.
	 */
	private class UpgradeTask extends AsyncTask<Integer, Integer, Boolean> {
		
		private String url;
		private String filePath;

		public UpgradeTask(String url) {
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				setProgressDialog();
			}
			// A fresh timer and a cleared stop flag are needed before every download, because a
			// finished or stopped task leaves mTimer null and stop may still be true.
			mTimer = new Timer();
			stop = false;
		}

		/**
		 * total holds the response Content-Length, which is -1 when the server sends none; hasRead
		 * is the running byte count that the timer reports.
		 */
		private long total;
		private int hasRead;

		@Override
		protected Boolean doInBackground(Integer... param) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			httpParameters.setParameter("http.socket.timeout", Integer.valueOf(20000));
			httpParameters.setParameter("http.connection.timeout", Integer.valueOf(10 * 1000));
			HttpGet httpGet = new HttpGet(url);
			try {
				return httpClient.execute(httpGet, new ResponseHandler<Boolean>() {
					public Boolean handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							return false;
						}
						total = response.getEntity().getContentLength();
						InputStream is = null;
						BufferedOutputStream os = null;
						try {
							is = response.getEntity().getContent();
							if (Environment.MEDIA_MOUNTED
									.equals(Environment.getExternalStorageState())) {
								// The file name comes from MD5Util.toMD5 of the URL inside
								// FileManager.APK_PATH.
								filePath = FileManager.APK_PATH
										+ MD5Util.toMD5(url) + ".apk";
								os = new BufferedOutputStream(
										new FileOutputStream(filePath));
							}
							byte[] data = new byte[8192];
							int len;
							if (mTimer == null) // stopped while connecting
								return false;
							// The timer thread calls publishProgress immediately and then every
							// 1000 ms; AsyncTask delivers each call to onProgressUpdate on the UI
							// thread.
							mTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									publishProgress(hasRead);
								}
							}, 0, 1000);
							// Ends on end of stream, on a stop request, or when the worker thread
							// is interrupted.
							while (!Thread.interrupted() && !stop) {
								if ((len = is.read(data)) == -1) {
									break;
								}
								os.write(data, 0, len);
								hasRead += len;
							}
						} finally {
							if (is != null)
								is.close();
							if (os != null)
								os.close();
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
						}
						// && binds tighter than ||, so this succeeds when every byte arrived, or
						// when the length is unknown and no stop was requested; for example, total
						// 5000000 with hasRead 5000000 returns true.
						if (hasRead == total || total == -1 && !stop) {
							return true;
						} else {
							return false;
						}
					}
				});
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mUpgradeProgressDialog.dismiss();
			if (result) {
				installApk(filePath);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The published value is ignored; the current total and hasRead fields are read
			// directly instead.
			showDownloadProgress((int) total, hasRead);
		}
	}

	/**
	 * Starts the system installer with the APK MIME type, but only if the downloaded file exists
	 * at that path.
	 */
	private void installApk(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

}
