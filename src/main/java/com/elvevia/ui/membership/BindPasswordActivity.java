/*
 * Lets a signed-in member set a password. It requires MyApplication.mMembership and closes at once
 * without it. The inputs are checked locally: both fields non-empty, equal, and 6 to 12 characters
 * after trimming. Only then is newpass posted. On success, the local membership is marked as
 * having a password and saved before the screen closes.
 */
package com.elvevia.ui.membership;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.net.HttpPostAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPasswordActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_password);
		
		MobclickAgent.onEvent(this, "elvevia_mywxb_tap_bindpwd");
		
		// Checked before any view is wired, because the account text below reads the mobile number
		// from this object.
		if(MyApplication.mMembership == null) {
			finish();
			return;
		}
		
		Button goback = (Button)findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.top_title)).setText(R.string.bind_password);
		
		TextView accountText = (TextView)findViewById(R.id.current_account);
		accountText.setText(String.format("当前登录手机号：%s", MyApplication.mMembership.getMobile()));
		
		final EditText newPwdEdit = (EditText)findViewById(R.id.new_password_edit);
		final EditText newPwdAgainEdit = (EditText)findViewById(R.id.new_password_again_edit);
		
		Button bindPwd = (Button)findViewById(R.id.bind_password);
		bindPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newPwd = newPwdEdit.getText().toString().trim();
				String newPwdAgain = newPwdAgainEdit.getText().toString().trim();
				
				if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(newPwdAgain)) {
					ToastManager.makeToast(BindPasswordActivity.this, "密码不能为空！");
				} else if (!newPwd.equals(newPwdAgain)) {
					ToastManager.makeToast(BindPasswordActivity.this, "输入密码不一致！");
				} else if (newPwd.length() < 6 || newPwd.length() > 12) {
					ToastManager.makeToast(BindPasswordActivity.this, "请输入6到12位字符的密码！");
				} else {
					bindPassword(newPwd);
				}
			}
		});
	}

	private void bindPassword(String newPwd) {
		// A network type of -1 is treated as offline, and nothing is sent.
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this, getResources().getString(R.string.network_not_found));
		} else {
			MobclickAgent.onEvent(this, "elvevia_mywxb_submit_bindpwd");
			String url = String.format("%suser/password", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			params.put("newpass", newPwd);
			new BindPasswordTask(url).execute(params);
		}
	}
	

	private class BindPasswordTask extends HttpPostAsyncTask {

		public BindPasswordTask(String url) {
			super(url);
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			try {
				if (jsonObject != null) {
					if (jsonObject.getBoolean("success")) {
						// The local flag is updated and saved only after the server confirms, so
						// the local state follows the server.
						MyApplication.mMembership.setHasPassword(true);
						MyApplication.mMembership.saveMembership(BindPasswordActivity.this);
						ToastManager.makeToast(BindPasswordActivity.this, "绑定密码成功~");
					} else {
						ToastManager.makeToast(BindPasswordActivity.this,
								jsonObject.getString("msg"));
					}
					// The screen finishes after a success or a server-reported failure. A null
					// result or a JSON error leaves it open for another attempt.
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
