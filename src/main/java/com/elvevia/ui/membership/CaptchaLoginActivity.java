/*
 * Completes a code-based login for a phone number passed in by the caller, optionally showing a
 * code already received. Resend posts to sendcode, and the login button posts the passcode and
 * mobile to user/login. On success, the member JSON is stored in preferences and in
 * MyApplication.mMembership. loginSuccess then chooses the next step from two things: whether a
 * coupon came with the intent, and which screen started this one. That step is opening account
 * security, requesting a membership card, taking the coupon, or handing off to
 * LoginSuccessActivity. The results of those steps are passed back to the caller through
 * setResult.
 */
package com.elvevia.ui.membership;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.Membership;
import com.elvevia.net.HttpPostAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.ui.about.AccountSecurityActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaLoginActivity extends BaseActivity {

	private String mPhone;
	private String mCaptcha;
	private Coupon mCoupon;
	/**
	 * Identifies the starting screen and defaults to LoginActivity.FROM_ACTIVITY_ACCOUNT.
	 * loginSuccess uses it only when no coupon was passed.
	 */
	private short mFromActivity;
	private TextView mPhoneText;
	private EditText mCaptchaEdit;
	private Button mCaptchaResendBtn;
	private Button mLoginBtn;
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captcha_login);
		
		MobclickAgent.onEvent(this, "elvevia_login_tap_captcha");
		
		if (getIntent().hasExtra("coupon")) {
			mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");
		}
		mFromActivity = getIntent().getShortExtra("from_activity", LoginActivity.FROM_ACTIVITY_ACCOUNT);
		mPhone = getIntent().getStringExtra("phone");
		// An optional code supplied by the caller. When present, it is shown next to the phone
		// number in initViews.
		mCaptcha = getIntent().getStringExtra("captcha");
		initViews();
	}

	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.top_title)).setText(R.string.captcha_login);
		
		mPhoneText = (TextView)findViewById(R.id.phone);
		if (TextUtils.isEmpty(mCaptcha)) {
			mPhoneText.setText(String.format("手机号码：%s", mPhone));
		} else {
			mPhoneText.setText(String.format("手机号码：%s, 验证码：%s", mPhone, mCaptcha));
		}
		mCaptchaEdit = (EditText)findViewById(R.id.captcha_edit);
		mLoginBtn = (Button)findViewById(R.id.login);
		
		mCaptchaResendBtn = (Button)findViewById(R.id.resend);
		mCaptchaResendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CaptchaLoginActivity.this, "elvevia_get_captcha");
				// Resend reuses the phone from the intent, so the number cannot be changed on this
				// screen.
				toGetCaptcha(mPhone);
			}
		});
		
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String captcha = mCaptchaEdit.getText().toString().trim();
				if (TextUtils.isEmpty(captcha)) {
					ToastManager.makeToast(CaptchaLoginActivity.this, "验证码不能为空!");
				} else {
					MobclickAgent.onEvent(CaptchaLoginActivity.this, "elvevia_login_captcha");
					login(captcha);
				}
			}
		});
	}
	
	/**
	 * 发送请求到服务器获取验证码
	 */
	private void toGetCaptcha(String phone) {
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this,
					getResources().getString(R.string.network_not_found));
		} else {
			String url = String.format("%suser/sendcode", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phone);
			new GetCaptchaTask(url).execute(params);
		}
	}
	
	private class GetCaptchaTask extends HttpPostAsyncTask {
		public GetCaptchaTask(String url) {
			super(url);
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			if (jsonObject != null) {
				try {
					if (jsonObject.getBoolean("success")) {
						// When the reply carries a code, it replaces the label text, so the user
						// can read it there.
						if (jsonObject.has("code")) {
							mPhoneText.setText(String.format("手机号码：%s, 验证码：%s", mPhone, jsonObject.getString("code")));
						}
					}
					// msg is read after success or failure. A reply without msg throws
					// JSONException, which is only logged, so no toast appears.
					ToastManager.makeToast(CaptchaLoginActivity.this, jsonObject.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 登录
	 */
	private void login(String captcha) {
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this,
					getResources().getString(R.string.network_not_found));
		} else {
			String url = String.format("%suser/login", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			params.put("passcode", captcha);
			params.put("mobile", mPhone);
			new LoginTask(url).execute(params);
		}
	}
	
	private class LoginTask extends HttpPostAsyncTask {
		public LoginTask(String url) {
			super(url);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is created once and reused across login attempts. The isShowing check
			// keeps repeated clicks from calling show again.
			if (mDialog == null) {
				mDialog = new ProgressDialog(CaptchaLoginActivity.this);
			}
			
			if (!mDialog.isShowing()) {
				mDialog.setMessage("正在登录，请稍候...");
				mDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
				mDialog.dismiss();
			}
			
			if (jsonObject == null) {
				return;
			} else {
				try {
					if (jsonObject.getBoolean("success")) {
						JSONObject data = jsonObject.getJSONObject("data");
						SharedPreferences preferences = getSharedPreferences(
								"ixdavex", MODE_PRIVATE);
						// The member JSON is written with commit before being parsed into
						// mMembership. A parse failure is caught, so loginSuccess is not reached
						// then.
						preferences.edit()
								.putString("membership", data.toString())
								.commit();
						MyApplication.mMembership = Membership
								.getMembershipFromJsonObject(data);
						setResult(RESULT_OK);
						loginSuccess();
					} else {
						ToastManager.makeToast(CaptchaLoginActivity.this, jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 登录成功后进行的操作
	 */
	private void loginSuccess() {
		setResult(RESULT_OK);
		// Decision table: with no coupon, an account-screen origin opens AccountSecurityActivity.
		// Other origins request a card for a non-member or simply finish. With a coupon, a
		// non-member goes to LoginSuccessActivity, and a member takes the coupon directly.
		if (mCoupon == null) { // 正常登录后的处理
			if (mFromActivity == LoginActivity.FROM_ACTIVITY_ACCOUNT) {
				Intent intent = new Intent(this, AccountSecurityActivity.class);
				startActivity(intent);
				finish();
			} else if (!MyApplication.mMembership.isMember()) {
				getMembershipCard();
			} else {
				finish();
			}
		} else {
			if (!MyApplication.mMembership.isMember()) {
				Intent intent = new Intent(this, LoginSuccessActivity.class);
				intent.putExtra("coupon", mCoupon);
				// The reply arrives in onActivityResult, which passes it on only when the result
				// is RESULT_OK.
				startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN_SUCCESS);
			} else {
				collectCoupon(mCoupon);
			}
		}
	}
	
	/**
	 * 获取会员卡
	 */
	private void getMembershipCard() {
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this,
					getResources().getString(R.string.network_not_found));
		} else {
			String url = String.format("%suser/vip", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			// The shop JSON is assembled by hand, with JSONObject.quote adding quotes and escaping
			// to the current shop's id and name.
			params.put("shop", String.format("{\"_id\":%s, \"name\":%s}",
					JSONObject.quote(MyApplication.mAlbumApplication.getShop().getId()), JSONObject.quote(MyApplication.mAlbumApplication.getShop().getName())));
			new GetMembershipCardTask(url).execute(params);
		}
	}
	
	private class GetMembershipCardTask extends HttpPostAsyncTask {
		public GetMembershipCardTask(String url) {
			super(url);
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			if (jsonObject != null) {
				try {
					if (jsonObject.getBoolean("success")) {
						ToastManager.makeToast(CaptchaLoginActivity.this, "领取会员卡成功~");
						// The membership is updated and saved only when the reply includes vip. A
						// success without vip shows the toast but changes nothing locally.
						if (!jsonObject.isNull("vip")) {
							int vip = jsonObject.optInt("vip");
							MyApplication.mMembership.setVip(vip);
							MyApplication.mMembership.saveMembership(CaptchaLoginActivity.this);
						}
					} else {
						ToastManager.makeToast(CaptchaLoginActivity.this, jsonObject.optString("msg", "领取会员卡失败！"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The screen finishes whatever the reply was, including a null result or a JSON error.
			finish();
		}
	}
	
	/**
	 * 领取优惠券
	 */
	private void collectCoupon(Coupon coupon) {
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this,
					getResources().getString(R.string.network_not_found));
		} else {
			String url = String.format("%suser/coupontake/%s", Constants.APP_HOST, coupon.getId());
			// No parameters are passed. The coupon id is carried in the URL path.
			new CollectCouponTask(url, coupon).execute();
		}
	}
	
	private class CollectCouponTask extends HttpPostAsyncTask {
		private Coupon coupon;
		public CollectCouponTask(String url, Coupon coupon) {
			super(url);
			this.coupon = coupon;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			if (jsonObject != null) {
				try {
					// A success result carries the coupon back to the caller. The RESULT_OK set
					// earlier in loginSuccess stays in place when the take fails.
					if (jsonObject.optBoolean("success", false)) {
						ToastManager.makeToast(CaptchaLoginActivity.this, "优惠券领取成功");
						Intent data = new Intent();
						data.putExtra("coupon", coupon);
						setResult(RESULT_OK, data);
					} else {
						ToastManager.makeToast(CaptchaLoginActivity.this, jsonObject.getString("msg"));
					}
					// The return keeps the generic failure toast for replies that could not be
					// read: a null result or a JSONException.
					finish();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ToastManager.makeToast(CaptchaLoginActivity.this, "优惠券领取失败!");
			finish();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On any result other than RESULT_OK, this screen stays open, and the RESULT_OK set in
		// loginSuccess remains its result.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
}
