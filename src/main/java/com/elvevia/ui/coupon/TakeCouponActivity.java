/*
 * Claims a coupon for a phone number through one background task that signs the user in along the
 * way. A login click calls toGetCaptcha, which starts GetCaptchaTask. Its doInBackground requests
 * a code, then pauses on mCaptchas while onProgressUpdate shows a dialog on the UI thread. After
 * the user enters the code, it logs in, requests a membership card if the login data has no vip,
 * and posts the coupon take. onPostExecute reports the final JSON and returns the coupon and a
 * CouponRecord to the caller through setResult.
 */
package com.elvevia.ui.coupon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.CouponRecord;
import com.elvevia.net.Download;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeCouponActivity extends BaseActivity{

	/**
	 * Read from the "coupon" extra in onCreate, before any click can start a task; its id picks
	 * the coupon to take, and it is returned to the caller on success.
	 */
	private Coupon mCoupon;
	/**
	 * Passes the code from the UI thread to the worker thread: the dialog button offers the typed
	 * text, and doInBackground blocks in take() until a value arrives. The queue is unbounded, so
	 * offer never blocks the UI thread.
	 */
	private final LinkedBlockingQueue<String> mCaptchas = new LinkedBlockingQueue<String>(); // 用户输入的验证码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile);
		Button goback = (Button)findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.top_title)).setText(R.string.bind_mobile);
		final EditText phoneEdit = (EditText)findViewById(R.id.phone_edit);
		Button login = (Button)findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String phone = phoneEdit.getText().toString().trim();
				if(TextUtils.isEmpty(phone)){
					ToastManager.makeToast(TakeCouponActivity.this, getResources().getString(R.string.please_input_correct_phone));
				}else{
					toGetCaptcha(phone);
				}
			}
		});
		
		mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A task still waiting in take() after the screen closes would hold its worker thread with
		// no way to continue; this value releases that wait.
		mCaptchas.offer(""); // 不再等待用户输入验证码
	}
	
	/**
	 * 发送请求到服务器获取验证码，登录后领取优惠券
	 */
	private void toGetCaptcha(String phone) {
		// A network type of -1 is treated as offline, and no request is sent.
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this,
					getResources().getString(R.string.network_not_found));
		} else {
			String url = String.format("%suser/sendcode", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phone);
			// The phone goes to the task as well as in params, because the later login request and
			// the returned CouponRecord both need it.
			new GetCaptchaTask(url, phone).execute(params);
		}
	}

	/**
	 * One task runs the whole chain of requests in order, so the steps never overlap. The progress
	 * dialog stays up from the first request until onPostExecute.
	 */
	private class GetCaptchaTask extends AsyncTask<Map<String, String>, Void, JSONObject> {
		private ProgressDialog dialog;
		private String url;
		private String phone;
		
		public GetCaptchaTask(String url, String phone) {
			this.phone = phone;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog = new ProgressDialog(TakeCouponActivity.this);
			dialog.setMessage("正在领取优惠券，请稍候...");
			// Not cancelable, so the user cannot dismiss it while the worker may still be waiting
			// for the code.
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// 验证码已发到手机，由用户输入
			final EditText captchaEdit = new EditText(TakeCouponActivity.this);
			captchaEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			new AlertDialog.Builder(TakeCouponActivity.this).setTitle(R.string.input_captcha).setView(captchaEdit)
					.setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This offer wakes the take() in doInBackground.
							mCaptchas.offer(captchaEdit.getText().toString().trim());
						}
					}).show();
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			
			// The dismiss is skipped once the activity is finishing.
			if (dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}
			
			if (jsonObject == null) {
				ToastManager.makeToast(TakeCouponActivity.this,
						"优惠券领取失败！");
			} else {
				try {
					// The screen finishes on success and on a server-reported failure. A null
					// result or a JSONException only shows a toast and leaves the screen open for
					// another try.
					if (jsonObject.getBoolean("success")) {
						Intent data = new Intent();
						data.putExtra("coupon", mCoupon);
						CouponRecord couponRecord = new CouponRecord();
						couponRecord.setCouponId(mCoupon.getId());
						couponRecord.setMobile(phone);
						data.putExtra("coupon_record", couponRecord);
						setResult(RESULT_OK, data);
						ToastManager.makeToast(TakeCouponActivity.this,
								"优惠券领取成功！");
					} else {
						ToastManager.makeToast(TakeCouponActivity.this,
								jsonObject.getString("msg"));
					}
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					ToastManager.makeToast(TakeCouponActivity.this,
							"优惠券领取失败！");
				}
			}
		}
		
		@Override
		protected JSONObject doInBackground(Map<String, String>... params) {
			String jsonString = Download.getResponseForPost(this.url, params[0]);
			if (!TextUtils.isEmpty(jsonString)) {
				try {
					// 发送验证码
					JSONObject jsonObject = new JSONObject(jsonString);
					// The task pauses for the code only when sendcode reports success. Otherwise
					// the sendcode reply itself is returned, and onPostExecute shows its msg.
					if (jsonObject != null && jsonObject.optBoolean("success", false)) {
						publishProgress();
						// Blocks the worker thread until the dialog or onDestroy offers a value.
						String code = mCaptchas.take();
						// 使用验证码登录
						String url = String.format("%suser/login", Constants.APP_HOST);
						Map<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("passcode", code);
						requestParams.put("mobile", phone);
						jsonString = Download.getResponseForPost(url, requestParams);
						if (!TextUtils.isEmpty(jsonString)) {
							jsonObject = new JSONObject(jsonString);
							// If login fails, jsonObject still holds the login reply, so its
							// success flag and msg reach onPostExecute unchanged.
							if (jsonObject.optBoolean("success", false)) {
								// A login with no vip in data must obtain a membership card before
								// the coupon is taken. For example, "vip": null takes this branch,
								// and "vip": 3 goes straight to couponTake.
								if (jsonObject.getJSONObject("data").isNull("vip")) {
									// 获取会员卡
									url = String.format("%suser/vip", Constants.APP_HOST);
									requestParams = new HashMap<String, String>();
									// The shop JSON is built by hand. JSONObject.quote adds the
									// surrounding quotes and escapes the id and name.
									requestParams.put("shop", String.format("{\"_id\":%s, \"name\":%s}",
											JSONObject.quote(MyApplication.mAlbumApplication.getShop().getId()), JSONObject.quote(MyApplication.mAlbumApplication.getShop().getName())));
									jsonString = Download.getResponseForPost(url, requestParams);
									jsonObject = new JSONObject(jsonString);
									// A card reply without vip becomes null, which onPostExecute
									// reports as a failed take.
									if (jsonObject.isNull("vip")) {
										jsonObject = null;
									} else if (jsonObject != null && jsonObject.getBoolean("success")) {
										jsonObject = couponTake(mCoupon.getId());
									} else {
										jsonObject = null;
									}
								} else {
									jsonObject = couponTake(mCoupon.getId());
								}
							}
						}
					}
					return jsonObject;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		/**
		 * Posts the device value stored under "short" in the "bind_dev" preferences. With no
		 * stored value or an empty reply, it returns null, which the UI reports as failure. The
		 * URL uses mCoupon's id.
		 */
		private JSONObject couponTake(String couponId) throws JSONException {
			JSONObject jsonObject = null;
			String url = String.format("%suser/coupontake/%s", Constants.APP_HOST, mCoupon.getId());
			SharedPreferences preferences = getSharedPreferences("bind_dev", Context.MODE_PRIVATE);
			String deviceId = preferences.getString("short", null);
			if (deviceId != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("device", deviceId);
				String jsonString = Download.getResponseForPost(url,params);
				if (!TextUtils.isEmpty(jsonString)) {
					jsonObject = new JSONObject(jsonString);
				}
			}
			return jsonObject;
		}
	}
}
