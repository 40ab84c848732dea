/*
 * Checks a server for a newer app version on a background thread, caches the reply in shared
 * preferences and offers an upgrade dialog. doInBackground asks the server only when a network is
 * present. A successful reply stores the first "data" element under "upgrade", and an empty reply
 * falls back to that cached copy. onPostExecute parses the result into ElveViaUpdate.mNewVersion
 * and compares its version code with the installed one. It then shows a cancelable or a
 * non-cancelable dialog, and both open UpgradeWebActivity.
 */
package com.elvevia.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.R;
import com.elvevia.bin.AlbumNewVersion;
import com.elvevia.net.Download;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<HashMap<String, String>, Void, JSONObject>{
	private String url;
	/**
	 * When true, an up-to-date result is reported with a toast; silent background checks pass
	 * false.
	 */
	private boolean showMsg;
	private Context context;
	private OnUpdateListener mOnUpdateListener;
	private SharedPreferences mPreferences;
	public CheckVersionTask(String url, boolean showMsg, Context context,OnUpdateListener listener) {
		this.url = url;
		this.showMsg = showMsg;
		this.context = context;
		mOnUpdateListener = listener;
		// This preferences file holds the last successful version JSON under the key "upgrade",
		// used when the server gives no reply.
		mPreferences = context.getSharedPreferences("ixdavex", Context.MODE_PRIVATE);
	}

	@Override
	protected void onPostExecute(JSONObject jsonObj) {
		super.onPostExecute(jsonObj);
		if(jsonObj!=null) {
			AlbumNewVersion newVersion = AlbumNewVersion.getAlbumNewVersionFromJSONObject(jsonObj);
			// This is assigned even when parsing yields null, so it always reflects the latest
			// check.
			ElveViaUpdate.mNewVersion = newVersion;
			if(newVersion!=null) {
				int currVersion = ElveViaUpdate.getCurrVersionCode(context);
				// Only a strictly greater server code counts as an update, so equal version codes
				// are treated as current.
				if(newVersion.getVersionCode()>currVersion) {
					if(newVersion.isAllowCancel()) {
						showCheckVersionDialog(newVersion,context);
					}else {
						showCheckVersionDialogWithoutCancel(newVersion,context);
					}
				}else {
					if(showMsg)ToastManager.makeToast(context, "已经是最新版本了~");
				}
			}
		}
	}
	private void showCheckVersionDialog(final AlbumNewVersion newVersion,final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.soft_update, null);
		TextView textView = (TextView) view.findViewById(R.id.descriptionTV);
		textView.setText(newVersion.getDescription());
		// setCancelable(false) keeps back presses and outside taps from dismissing the dialog, so
		// the user must pick a button.
		Dialog alertDialog = new AlertDialog.Builder(context).setTitle("软件升级")
				.setView(view)
				.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(context, "elvevia_update_tap_ok");
						Intent intent = new Intent(context, UpgradeWebActivity.class);
						intent.putExtra("allowcancel", newVersion.isAllowCancel());
						// This flag lets the start succeed when context is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(context, "elvevia_update_tap_cancel");
					}
				})
				.setCancelable(false)
				.create();
		alertDialog.show();
	}
	/**
	 * Used when the update may not be declined: there is no negative button, and OK also notifies
	 * the listener.
	 */
	private void showCheckVersionDialogWithoutCancel(final AlbumNewVersion newVersion,final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.soft_update, null);
		TextView textView = (TextView) view.findViewById(R.id.descriptionTV);
		textView.setText(newVersion.getDescription());
		Dialog alertDialog = new AlertDialog.Builder(context).setTitle("软件升级")
				.setView(view)
				.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(context, "elvevia_update_tap_ok");
						Intent intent = new Intent(context, UpgradeWebActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("allowcancel", newVersion.isAllowCancel());
						context.startActivity(intent);
						// The listener is optional, and the two-argument checkVersion passes null.
						if(mOnUpdateListener!=null) {
							mOnUpdateListener.startDownloadListener();
						}
					}
				})
				.setCancelable(false)
				.create();
		alertDialog.show();
	}
	@Override
	protected JSONObject doInBackground(HashMap<String, String>... params) {
		String responseString = null;
		if(ZoeUtils.getNetworkType(context)!=-1) {
			// Only the first map, if any, is sent as query parameters.
			HashMap<String, String> internalParams = params==null||params.length==0?null:params[0];
			responseString = Download.getResponseForGet(url, internalParams);
		}
		if(!TextUtils.isEmpty(responseString)) {
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				// A reply without a true "success" returns null with no cache fallback; a missing
				// key throws JSONException, which is caught below.
				if(jsonObj.getBoolean("success")) {
					jsonObj = jsonObj.getJSONArray("data").getJSONObject(0);
					// commit writes synchronously, which is acceptable here because this runs on
					// the background thread.
					mPreferences.edit().putString("upgrade", jsonObj.toString()).commit();
					return jsonObj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			// Reached on no network or an empty reply; an empty cache makes the JSONObject
			// constructor throw, so the method returns null.
			responseString = mPreferences.getString("upgrade", "");
			try {
				return new JSONObject(responseString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public interface OnUpdateListener{
		public void startDownloadListener();
	}
}
