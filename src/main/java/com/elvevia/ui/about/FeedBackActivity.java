/*
 * Collects a feedback message and a phone number or email from the user, checks them, and posts
 * them with app, shop and device details to the server's feedback endpoint. The submit button's
 * click handler runs its checks in a fixed order: message, then at least one contact, then email
 * format. Only when all pass does it call submitFeedBack, which builds the form map and starts
 * SubmitFeedBackTask. The button is made unclickable while the request runs and is enabled again
 * in the task's onPostExecute. A text watcher keeps a character counter next to the message box.
 */
package com.elvevia.ui.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

	private Button mSubmit;
	private EditText mSuggestionEdit;
	private TextView mTextCount;
	private EditText mPhoneEditText;// 手机号
	private EditText mMailEditText; // 邮箱


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_feedback);
		
		MobclickAgent.onEvent(this, "elvevia_feedback");

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.about_elvevia_feedback);

		mSubmit = (Button) findViewById(R.id.btn_submit);
		// The listener reads mSuggestionEdit and the other edit fields, which are assigned further
		// down in onCreate; this works because clicks can only arrive after onCreate returns.
		mSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String etText=mSuggestionEdit.getText().toString();
				String phoneText=mPhoneEditText.getText().toString();
				String mailText=mMailEditText.getText().toString();
				// Checks stop at the first failure, so an empty message with a bad email reports
				// only the missing message. Contents are not trimmed, so a message of spaces
				// passes.
				if (etText.equals("")) {
					ToastManager.makeToast(FeedBackActivity.this, getResources().getString(R.string.please_input_feedback));
				}else if(phoneText.equals("")&&mailText.equals("")){
					ToastManager.makeToast(FeedBackActivity.this, getResources().getString(R.string.please_input_email_or_phone));
				}else if(!mailText.equals("")&&!checkEmail(mailText)){
					ToastManager.makeToast(FeedBackActivity.this, getResources().getString(R.string.please_input_email_format_error));
				}else {
					MobclickAgent.onEvent(FeedBackActivity.this, "elvevia_submit_feedback");
					 submitFeedBack(etText, phoneText, mailText); 
				}
			}
		});
		
		mSuggestionEdit = (EditText) findViewById(R.id.feedback_content);
		mTextCount=(TextView) findViewById(R.id.textedit_count);
		mPhoneEditText = (EditText) findViewById(R.id.feedback_phone);
		mMailEditText = (EditText) findViewById(R.id.feedback_mail);
		
		mSuggestionEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The counter shows the current length over 250; typing "hello" shows "5/250".
				// This code only displays the count.
				mTextCount.setText(new StringBuilder().append(s.length()).append("/250").toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	
		
		
		
	}
	
	public boolean checkEmail(String email)
	{
	
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * 提交反馈意见
	 */
	public void submitFeedBack(String content, String phone, String mail) {
		String url = new StringBuilder().append(Constants.APP_HOST).append("feedback/").toString();
		Map<String, String> params = new HashMap<String, String>();

		PackageInfo packInfo = null;
		try {
			// packInfo stays null if the lookup fails, which selects the second branch below.
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packInfo != null) {
			// Nested values such as app, shop and device are sent as JSON text inside single form
			// fields.
			params.put("app", String.format("{\"app_id\":\"%s\",\"app_name\":\"%s\"}", MyApplication.mAlbumApplication.getId(),
					MyApplication.mAlbumApplication.getName(), packInfo.versionCode, packInfo.versionName));
		} else {
			params.put("app", String.format("{\"app_id\":\"%s\",\"app_name\":\"%s\"}", MyApplication.mAlbumApplication.getId(), MyApplication.mAlbumApplication.getName()));
		}

		    // Phone is always sent, even when empty, while email is added only when non-empty.
		    params.put("phone", phone);
			if (mail.length() > 0) {
				params.put("email", mail);
			}
			params.put("content", content);
			// Reads the shop from MyApplication.mAlbumApplication, so that object and its shop
			// must already be set when feedback is submitted.
			params.put("shop", String.format("{\"shop_id\":\"%s\",\"shop_name\":\"%s\"}", MyApplication.mAlbumApplication.getShop().getId(), MyApplication.mAlbumApplication.getShop()
					.getName()));
			params.put("device", String.format("{\"model\":\"%s\",\"sdk\":\"%s\",\"release\":\"%s\"}", Build.MODEL, Build.VERSION.SDK, Build.VERSION.RELEASE));

			
			// A network type of -1 is treated as no connection; in that case nothing is sent and
			// the button stays enabled.
			if (ZoeUtils.getNetworkType(this) == -1) {
				ToastManager.makeToast(this, getResources().getString(R.string.network_error));
			} else {
				// Disabled here and enabled again in onPostExecute, so repeated taps cannot start
				// a second request while one runs.
				mSubmit.setClickable(false);
				new SubmitFeedBackTask(url).execute(params);
			}
	}

	private class SubmitFeedBackTask extends HttpPostAsyncTask {

		public SubmitFeedBackTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			mSubmit.setClickable(true);
			// A null result is reported as a service error.
			if (result == null) {
				ToastManager.makeToast(FeedBackActivity.this, getResources().getString(R.string.service_error));
			} else {
				// A reply with no "success" field counts as success, because optBoolean defaults
				// to true here. On success the screen closes and a confirmation toast is shown.
				if (result.optBoolean("success", true)) {
					FeedBackActivity.this.finish();
					ToastManager.makeToast(FeedBackActivity.this, "提交成功");
				} else {
					// On failure the server's "msg" text is shown. If that field is missing,
					// getString throws and no message appears.
					try {
						ToastManager.makeToast(FeedBackActivity.this, result.getString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
