/*
 * Password change screen for the logged-in member, closed at once when there is no membership. The
 * three fields are checked locally first. Only then are the old and new passwords posted to the
 * server. Success shows a toast and closes the screen; a refusal shows the server's message and
 * keeps it open. A missing or unreadable reply gives a generic failure toast.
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

public class ModifyPasswordActivity extends BaseActivity {
	private TextView mAccountText;
	private EditText mOldPasswordEdit;
	private EditText mNewPasswordEdit;
	private EditText mPasswordAgainEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		// Logged before the membership check, so it counts even when the screen closes at once.
		MobclickAgent.onEvent(this, "elvevia_mywxb_updatepwd");
		// The mobile label below needs a membership, so none means nothing to show.
		if (MyApplication.mMembership == null) {
			finish();
			return;
		}
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText(R.string.modify_password);
		mAccountText = (TextView) findViewById(R.id.current_account);
		mAccountText.setText("当前登录手机号:" + MyApplication.mMembership.getMobile());
		mOldPasswordEdit = (EditText) findViewById(R.id.old_password_edit);
		mNewPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
		mPasswordAgainEdit = (EditText) findViewById(R.id.new_password_again_edit);
		Button modifyPassword = (Button) findViewById(R.id.modify_password);
		modifyPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three values are trimmed, so the checks and the request use text without
				// surrounding spaces.
				String oldPwd = mOldPasswordEdit.getText().toString().trim();
				String newPwd = mNewPasswordEdit.getText().toString().trim();
				String pwdAgain = mPasswordAgainEdit.getText().toString()
						.trim();
				if (checkInputPassword(oldPwd, newPwd, pwdAgain)) {
					modifyPassword(oldPwd, newPwd);
				}
			}
		});
	}
	
	/**
	 * Checks run in order and only the first failure is toasted; for example new and repeat "abc"
	 * pass the match check but fail length 3 < 6, while "abcdefg" (7) passes.
	 */
	private boolean checkInputPassword(String oldPwd, String newPwd, String pwdAgain) {
		boolean checkOk = false;
		if (TextUtils.isEmpty(oldPwd)) {
			ToastManager.makeToast(this, "原密码不能为空！");
		} else if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(pwdAgain)) {
			ToastManager.makeToast(this, "新密码不能为空！");
		} else if ( ! newPwd.equals(pwdAgain)) {
			ToastManager.makeToast(this, "输入密码不一致！");
		} else if (newPwd.length() < 6 || newPwd.length() > 12) {
			ToastManager.makeToast(this, "请输入6到12位字符的密码！");
		} else {
			checkOk = true;
		}
		return checkOk;
	}
	
	private void modifyPassword(String oldPwd, String newPwd) {
		// A network type of -1 gets the no-network toast and sends nothing.
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this, getResources().getString(R.string.network_not_found));
		} else {
			MobclickAgent.onEvent(this, "elvevia_mywxb_submit_updatepwd,");
			String postUrl = String.format("%suser/password", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			params.put("oldpass", oldPwd);
			params.put("newpass", newPwd);
			new ModifyPasswordTask(postUrl).execute(params);
		}
	}
	
	private class ModifyPasswordTask extends HttpPostAsyncTask {

		public ModifyPasswordTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			super.onPostExecute(jsonResult);
			if (jsonResult != null) {
				try {
					// getBoolean throws when success is absent; that falls through to the generic
					// failure toast.
					if (jsonResult.getBoolean("success")) {
						ToastManager.makeToast(ModifyPasswordActivity.this, "密码修改成功~");
						finish();
						return;
					} else {
						ToastManager.makeToast(ModifyPasswordActivity.this, jsonResult.getString("msg"));
						// Returns without finishing so the user can correct the fields and retry.
						return;
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached for a null result or a JSON error, including a refusal without msg.
			ToastManager.makeToast(ModifyPasswordActivity.this, "密码修改失败！");
		}
		
	}
}
