/*
 * Account security screen that shows the logged-in mobile number and lets the user log out, bind a
 * password or change it. MyApplication.mMembership is the shared login state. When it is null,
 * onResume sends the user to BindMobileActivity and closes this screen; otherwise it shows the
 * number and labels the password button from isHasPassword. Logout clears the stored membership,
 * the cookies, Download.cookieStore and mMembership, then finishes and starts GetUserInfoTask.
 * That task refreshes or clears the membership from the "user/info" endpoint, and then repeats
 * onResume's redirect-or-display step unless the activity is finishing.
 */
package com.elvevia.ui.about;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Membership;
import com.elvevia.net.Download;
import com.elvevia.ui.BaseActivity;
import com.elvevia.ui.membership.BindMobileActivity;
import com.elvevia.ui.membership.BindPasswordActivity;
import com.elvevia.ui.membership.LoginActivity;
import com.elvevia.ui.membership.ModifyPasswordActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ZoeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSecurityActivity extends BaseActivity {
	private SharedPreferences mPreferences;
	private TextView accountTextView;
	private Button mBindPasswordBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_security);
		mPreferences = getSharedPreferences("ixdavex", 0);
		
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView goback_title = (TextView) findViewById(R.id.top_title);
		goback_title.setText(R.string.account_security);
		
		accountTextView = (TextView) findViewById(R.id.current_account);
		
		Button logoutBtn = (Button) findViewById(R.id.logout);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(AccountSecurityActivity.this, "elvevia_mywxb_exit");
				// 清空缓存和cookie
				mPreferences.edit().remove("membership").commit();
				((MyApplication) getApplication()).clearCookie();
				Download.cookieStore = null;
				MyApplication.mMembership = null;
				finish();
				getUserInfo();
			}
		});
		mBindPasswordBtn = (Button) findViewById(R.id.bind_password);
		mBindPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes mMembership is non-null, which onResume ensures by leaving this screen
				// whenever it is null.
				if(MyApplication.mMembership.isHasPassword()){
					//修改密码
					Intent intent = new Intent(AccountSecurityActivity.this, ModifyPasswordActivity.class);
					startActivity(intent);
				}else{
					//绑定密码
					Intent intent = new Intent(AccountSecurityActivity.this, BindPasswordActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();		
		// Checked on every resume, so returning here after a logout elsewhere also redirects to
		// mobile binding.
		if (null == MyApplication.mMembership) {
			Intent intent = new Intent(this, BindMobileActivity.class);
			intent.putExtra("from_activity", LoginActivity.FROM_ACTIVITY_ACCOUNT);
			startActivity(intent);
			finish();
		} else {
			accountTextView.setText("当前登录手机号：" + MyApplication.mMembership.getMobile());
			if(!MyApplication.mMembership.isHasPassword()){
				mBindPasswordBtn.setText(getResources().getString(R.string.bind_password));
			}else{
				mBindPasswordBtn.setText(getResources().getString(R.string.modify_password));
			}
		}
	}
	private void getUserInfo() {
		new GetUserInfoTask().execute();
	}
	
	private class GetUserInfoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... param) {
			// With no network (type -1), the task stops early and leaves the stored membership
			// unchanged.
			if (ZoeUtils.getNetworkType(AccountSecurityActivity.this) == -1) {
				return null;
			}
			String path = Constants.APP_HOST + "user/info";
			String response = Download.getResponseForGet(path, null);
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject object = new JSONObject(response);
					SharedPreferences preferences = getSharedPreferences("ixdavex", 0);
					// On success, both the preferences copy and the in-memory membership are
					// replaced from "data". On a "success" of false, the membership is cleared,
					// but only if one was loaded. A malformed response is only printed.
					if (object.getBoolean("success")) {
						JSONObject dataObj = object.getJSONObject("data");
						preferences.edit().putString("membership", dataObj.toString()).commit();
						MyApplication.mMembership = Membership.getMembershipFromJsonObject(dataObj);
					} else {
						if (null != MyApplication.mMembership) {
							preferences.edit().remove("membership").commit();
							MyApplication.mMembership = null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				if (null == MyApplication.mMembership) {
					Intent intent = new Intent(AccountSecurityActivity.this, BindMobileActivity.class);
					intent.putExtra("from_activity", LoginActivity.FROM_ACTIVITY_ACCOUNT);
					startActivity(intent);
					finish();
				} else {
					accountTextView.setText("当前登录手机号：" + MyApplication.mMembership.getMobile());
					if(!MyApplication.mMembership.isHasPassword()){
						mBindPasswordBtn.setText(getResources().getString(R.string.bind_password));
					}else{
						mBindPasswordBtn.setText(getResources().getString(R.string.modify_password));
					}
				}
			}
		}
	}
	
	
}
