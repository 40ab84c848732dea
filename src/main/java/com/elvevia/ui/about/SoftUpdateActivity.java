/*
 * Shows the app name with its current and latest known version, and lets the user check for an
 * update. The update button calls checkUpdated only when a network is present, which starts
 * CheckUpdateTask. The task fetches the client record with a GET request, saves it in shared
 * preferences under "upgrade" and returns it. onPostExecute stores the parsed record in the static
 * ElveViaUpdate.mNewVersion, which onCreate also reads. A higher version code opens
 * UpgradeWebActivity, while an equal or lower one shows a toast.
 */
package com.elvevia.ui.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.AlbumNewVersion;
import com.elvevia.net.Download;
import com.elvevia.net.HttpAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.update.UpgradeWebActivity;
import com.elvevia.update.ElveViaUpdate;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftUpdateActivity extends BaseActivity {
	
	private SharedPreferences mPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_soft_update);
		
		// The private preferences file where the task saves the raw upgrade record.
		mPreferences = getSharedPreferences("ixdavex",Context.MODE_PRIVATE);
		
		Button goback=(Button) findViewById(R.id.goback);
		goback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView top_title=(TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.about_update);
		
		TextView name_tv=(TextView)findViewById(R.id.name_tv);
		TextView currVersion_tv=(TextView)findViewById(R.id.currVersion_tv);
		TextView newestVersion_tv=(TextView)findViewById(R.id.newestVersion_tv);
		Button btn_update=(Button)findViewById(R.id.btn_update);
		
		btn_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ZoeUtils.getNetworkType(SoftUpdateActivity.this)==-1) {
					ToastManager.makeToast(SoftUpdateActivity.this,getResources().getString(R.string.network_not_found));
				}else {
					MobclickAgent.onEvent(SoftUpdateActivity.this, "elvevia_mywxb_tap_update");
					checkUpdated();
				}
			}
		});
		
		name_tv.setText(MyApplication.mAlbumApplication.getName());
		currVersion_tv.setText("当前版本："+ElveViaUpdate.getCurrVersionName(this));
		
		// The newest version shows only if ElveViaUpdate.mNewVersion is already set with a
		// non-empty name.
		if(ElveViaUpdate.mNewVersion!=null&&!TextUtils.isEmpty(ElveViaUpdate.mNewVersion.getVersionName())){
			newestVersion_tv.setText("最新版本："+ElveViaUpdate.mNewVersion.getVersionName());
		}
	}
	
	/**
	 * 检查更新
	 */
	private void checkUpdated() {
		// The query parameter is a fixed JSON filter sent with the request.
		String url = new StringBuilder().append(Constants.APP_HOST).append("client").toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", "{\"platform\":\"android\",\"project\":\"weixiangben\",\"type\":\"mobile\"}");
		new CheckUpdateTask(url).execute(params);
	}

	/**
	 * Overrides doInBackground itself and keeps the URL in its own field, since the constructor
	 * passes nothing to the superclass.
	 */
	private class CheckUpdateTask extends HttpAsyncTask {

		private String url;

		public CheckUpdateTask(String url) {
			this.url = url;
		}

		@Override
		protected JSONObject doInBackground(Map<String, String>... params) {
			// 返回的数据类型：data - > array
			String result = Download.getResponseForGet(url, params[0]);
			// params[0] is the single map given to execute. An empty or null response gives a null
			// result.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result);
					// getBoolean throws if "success" is missing, and the catch turns that into a
					// null result. Only the first element of the "data" array is used; an empty
					// array also throws and gives null.
					if (object.getBoolean("success")) {
						JSONObject jsonObject = object.getJSONArray("data").getJSONObject(0);
						// 本地保存升级信息
						mPreferences.edit().putString("upgrade", jsonObject.toString()).commit();
						return jsonObject;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A null result, from a network or parse failure, ends here with no message to the
			// user.
			if (result != null) {
				AlbumNewVersion version = AlbumNewVersion.getAlbumNewVersionFromJSONObject(result);
				// Overwrites the shared version, even with null when the record cannot be parsed.
				ElveViaUpdate.mNewVersion = version;
				if (version != null) {
					int currVersionCode = ElveViaUpdate.getCurrVersionCode(SoftUpdateActivity.this);
					// Codes are compared as integers: a server code of 12 against an installed 11
					// opens the upgrade screen, while 11 against 11 shows the already-latest
					// toast. The record's allow-cancel flag is passed on to that screen.
					if (version.getVersionCode() > currVersionCode) {
						Intent intent = new Intent(SoftUpdateActivity.this,UpgradeWebActivity.class);
						intent.putExtra("allowcancel", version.isAllowCancel());
						startActivity(intent);
					} else {
						ToastManager.makeToast(SoftUpdateActivity.this, "已经是最新版本了~");
					}
				}
			}
		};
	}
}
