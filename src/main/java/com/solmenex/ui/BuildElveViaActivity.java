/*
 * Uploads each chosen photo to the server, then posts an album form that names them, and on
 * success opens ShareActivity with the album's share link, cover and name. The work runs in
 * BuildTask, which copies the photo list, sends each file in order through uploadPhoto and reports
 * progress after every photo. The task's result then leads to success, to no-permission or to
 * failure. On mobile data a dialog asks before the first build. Each failure saves the build state
 * through SolmeNex and offers a retry, which starts a new task from the first photo.
 */
package com.solmenex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.ThumbBean;
import com.solmenex.bean.UploadInfo;
import com.solmenex.net.Download;
import com.solmenex.ui.share.ShareActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.NetworkUtil;
import com.solmenex.utils.ToastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 制作小相册: uploads the photos of the upload info one by one, then creates the album and opens
 * its share screen. A failed build is kept so StartActivity can offer to continue it.
 */
public class BuildElveViaActivity extends BaseActivity {
	private ProgressBar mProgressBar;
	private TextView mPercentText;
	private TextView mNumberText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_build_elvevia);

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.solmenex_building);
		TextView uploadingText = (TextView) findViewById(R.id.uploading_textview);
		uploadingText.setText(R.string.solmenex_elvevia_building);
		mProgressBar = (ProgressBar) findViewById(R.id.horizontal_progressbar);
		mPercentText = (TextView) findViewById(R.id.percent_progress);
		mNumberText = (TextView) findViewById(R.id.progress_number);

		// On mobile data the user agrees to the traffic first.
		if (NetworkUtil.getInstance(this).getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.solmenex_dialog_3gtips);
			builder.setPositiveButton(R.string.solmenex_start_build, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					build();
				}
			});
			builder.setNegativeButton(R.string.solmenex_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// The dialog cannot be dismissed, so the screen waits for a choice between building
			// and leaving.
			builder.setCancelable(false);
			builder.show();
		} else {
			build();
		}
	}

	private void build() {
		new BuildTask(SolmeNex.getInstance().getUploadInfo()).execute();
	}

	/**
	 * The bar's maximum is the photo count and its progress is the number of photos sent. The
	 * percent uses integer division: 3 of 8 gives 300 / 8 = 37, shown as "37%".
	 */
	private void showProgress(int done, int total) {
		mProgressBar.setMax(total);
		mProgressBar.setProgress(done);
		mPercentText.setText(done * 100 / total + "%");
		mNumberText.setText(done + "/" + total);
	}

	private void onSuccess(JSONObject data) throws JSONException {
		// A successful build removes the kept failed state.
		SolmeNex.getInstance().clearBuildFailedSharedPreference(this, false);
		ToastManager.makeToast(this, getResources().getString(R.string.solmenex_build_success_tips));
		Intent intent = new Intent(this, ShareActivity.class);
		// getJSONObject and getString throw if the reply lacks application.public; onPostExecute
		// catches that and treats the build as failed.
		intent.putExtra(Constants.EXTRA_SHARE_URL, data.getJSONObject("application").getString("public"));
		// Same form as the albums listed in StartActivity.
		intent.putExtra(Constants.EXTRA_SHARE_AVATAR_PATH, "http://app.photoalbum.example/" + data.optString("avatar"));
		intent.putExtra(Constants.EXTRA_SHARE_ALBUM_NAME, data.optString("name"));
		startActivity(intent);
		// RESULT_OK lets SetMusicActivity pass the result up and close as well.
		setResult(RESULT_OK);
		finish();
	}

	private void onFailure() {
		// Saved before the dialog, so the build is kept even if the user leaves without choosing.
		SolmeNex.getInstance().saveBuildFailedSharedPreference(this, false);
		// A screen already closing cannot show a dialog; the kept build waits for StartActivity.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.solmenex_dialog_message_upload_error);
		builder.setPositiveButton(R.string.solmenex_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A retry builds a new task from the upload info as it is now, so every photo is
				// uploaded again.
				build();
			}
		});
		builder.setNegativeButton(R.string.solmenex_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ToastManager.makeToast(BuildElveViaActivity.this,
						getResources().getString(R.string.solmenex_build_error_tips));
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 上传一张照片, the file's bytes as they are. Returns the path the server keeps it under, or
	 * null.
	 */
	private static String uploadPhoto(String filePath) {
		HttpURLConnection conn = null;
		try {
			// The whole file is read into memory so that its exact length can be set for
			// fixed-length streaming.
			byte[] bytes = readFile(new File(filePath));
			conn = (HttpURLConnection) new URL(Constants.HOST + "photo").openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/jpeg");
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// A non-200 status, a reply whose success flag is not true, or an empty path each give
			// null, and null makes BuildTask stop.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// A missing data object or path throws here, which lands in the JSONException handler
			// and also gives null.
			JSONObject result = new JSONObject(new String(readStream(conn.getInputStream()), "UTF-8"));
			if (!result.optBoolean(Constants.SUCCESS, false)) {
				return null;
			}
			String path = result.getJSONObject("data").getString("path");
			return TextUtils.isEmpty(path) ? null : path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	/**
	 * Reads to the end of the stream, and the finally block closes the stream even when a read
	 * throws.
	 */
	private static byte[] readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Uploads the photos, then posts the album. The result is the album reply, or null when a
	 * photo or the album could not be sent.
	 */
	private class BuildTask extends AsyncTask<Void, Integer, JSONObject> {
		private UploadInfo mInfo;
		private ArrayList<ThumbBean> mPhotos;

		public BuildTask(UploadInfo info) {
			mInfo = info;
			// A copy, so the list is read on one thread only.
			mPhotos = new ArrayList<ThumbBean>(info.getPhotosPath());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows 0/n before the first upload starts.
			showProgress(0, mPhotos.size());
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONArray paths = new JSONArray();
			String avatar = null;
			for (int i = 0; i < mPhotos.size(); i++) {
				String localPath = mPhotos.get(i).getLarge_image_path();
				// Photos are sent one at a time in list order, so paths keeps the order set on the
				// sort screen; the first failed upload ends the whole task with null.
				String path = uploadPhoto(localPath);
				if (path == null) {
					return null;
				}
				paths.put(path);
				// The cover is one of the photos; the first photo stands in otherwise.
				if (i == 0 || localPath.equals(mInfo.getAvatar())) {
					// With four photos and the cover as the third, avatar first holds the first
					// photo's server path and is then replaced by the third's. If the cover
					// matches none of the photos, the first photo's path stays.
					avatar = path;
				}
				publishProgress(i + 1);
			}
			SolmeNex solmeNex = SolmeNex.getInstance();
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("name", mInfo.getTitle());
			form.put("device", mInfo.getDeviceId());
			form.put("shop", solmeNex.getShopId());
			form.put("customer", solmeNex.getSourceCustomerId());
			// When no music was chosen, an empty id is sent.
			form.put("music", mInfo.getMusic() == null ? "" : mInfo.getMusic().getId());
			form.put("avatar", avatar);
			// The server paths are sent as one JSON array string, such as ["a","b"], in upload
			// order.
			form.put("photos", paths.toString());
			form.put("video", "false");
			String response = Download.getResponseForPost(Constants.HOST + "album", form);
			// An empty reply counts as a failure, the same as a failed upload.
			if (TextUtils.isEmpty(response)) {
				return null;
			}
			try {
				return new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			showProgress(values[0], mPhotos.size());
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Success needs both a true success flag and a readable data object; a data object
			// that cannot be read falls through to onFailure.
			if (result != null && result.optBoolean(Constants.SUCCESS, false)) {
				try {
					onSuccess(result.getJSONObject("data"));
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (result != null && !result.optBoolean("permission", true)) {
				// The shop may not build albums: nothing to keep, and the host hides the entry.
				SolmeNex.getInstance().clearBuildFailedSharedPreference(BuildElveViaActivity.this, false);
				// The listener may be unset, so it is called only when present.
				SolmeNex.OnBuildPermissionListener listener = SolmeNex.getInstance().getOnBuildPermissionListener();
				if (listener != null) {
					listener.onNoBuildPermission(false);
				}
				ToastManager.makeToast(BuildElveViaActivity.this,
						getResources().getString(R.string.solmenex_no_permission));
				// RESULT_OK closes the earlier screens, as on success.
				setResult(RESULT_OK);
				finish();
				return;
			}
			// Reached when there is no reply, when the success flag is false and permission is not
			// refused, or when a success reply's data could not be read.
			onFailure();
		}
	}
}
