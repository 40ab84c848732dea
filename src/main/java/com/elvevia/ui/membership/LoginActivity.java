/*
 * Password login screen for a phone number handed in by the caller, with a second path that logs
 * in with a texted code instead. A successful password login saves the returned member data to
 * private preferences and to MyApplication.mMembership. It then branches on mFromActivity and
 * mCoupon. The account flow opens account security. The coupon flow collects the coupon for
 * members, sends non-members with a coupon to LoginSuccessActivity, and asks for a membership card
 * for non-members without one. The captcha button asks the server to send a code, then opens
 * CaptchaLoginActivity with the same phone, origin and coupon. Any RESULT_OK from a child screen
 * is passed back to the caller and this screen closes.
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

public class LoginActivity extends BaseActivity {
	public final static short FROM_ACTIVITY_ACCOUNT = 0; //判断逻辑从设置跳转至登录
	public final static short FROM_ACTIVITY_COUPON = 1; //判断逻辑从优惠券（优惠券列表和优惠券详细页）跳转至登录
	
	private EditText mPasswordEdit;
	private TextView mLoginErrorTips;
	private TextView mPhoneText;
	private Button mLoginBtn;
	private Button mCaptchaLoginBtn;
	private String mPhone;
	/**
	 * Chooses the branch taken after login; a value other than the two constants matches no case,
	 * so the screen stays open after setResult(RESULT_OK).
	 */
	private short mFromActivity;
	/**
	 * Created on the first login attempt and reused by later attempts.
	 */
	private ProgressDialog mDialog;
	
	/**
	 * Null when the caller passed no coupon; that decides between collecting a coupon and
	 * requesting a membership card.
	 */
	private Coupon mCoupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_password);
		// Callers that send no origin get the account flow.
		mFromActivity = getIntent().getShortExtra("from_activity", FROM_ACTIVITY_ACCOUNT);
		mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");
		// String.format renders a missing phone as the text null in the label below, and the same
		// value is posted as the mobile.
		mPhone = getIntent().getStringExtra("phone");
		initViews();
	}
	
	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
		
		TextView topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText(R.string.login);
		mLoginErrorTips = (TextView) findViewById(R.id.login_error_tips);
		mPhoneText = (TextView) findViewById(R.id.phone);
		mPhoneText.setText(String.format("手机号码：%s", mPhone));
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		mLoginBtn = (Button) findViewById(R.id.login);
		mCaptchaLoginBtn = (Button) findViewById(R.id.captcha_login);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming makes a whitespace-only entry count as empty, and the trimmed text is
				// what gets posted.
				String password = mPasswordEdit.getText().toString().trim();
				if (TextUtils.isEmpty(password)) {
					ToastManager.makeToast(LoginActivity.this, "密码不能为空！");
				} else {
					// The analytics event fires only for non-empty passwords, just before the
					// request.
					MobclickAgent.onEvent(LoginActivity.this, "elvevia_login_tap_login");
					login(mPhone, password);
				}
			}
		});
		mCaptchaLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toGetCaptcha(mPhone);
			}
		});
	}
	
	private void login(String phone, String pwd) {
		// A network type of -1 gets the no-network toast and sends no request.
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this, getResources().getString(R.string.network_not_found));
			return;
		}
		String postUrl = String.format("%suser/login", Constants.APP_HOST);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		params.put("password", pwd);
		// The map goes as the task's single execute argument.
		new LoginTask(postUrl).execute(params);
	}
	
	private class LoginTask extends HttpPostAsyncTask {

		public LoginTask(String url) {
			super(url);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mDialog == null) {
				mDialog = new ProgressDialog(LoginActivity.this);
			}
			// If the dialog is still up from an earlier attempt, it is left as is rather than
			// shown again.
			if ( ! mDialog.isShowing()) {
				mDialog.setMessage("正在登录，请稍候...");
				mDialog.show();
			}
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			super.onPostExecute(jsonResult);
			// Skips the dismiss while the activity is finishing.
			if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
				mDialog.dismiss();
			}
			if (jsonResult != null) {
				try {
					// getBoolean throws when success is missing or not a boolean; the catch below
					// only logs it, so the screen stays with no message.
					if (jsonResult.getBoolean("success")) {
						JSONObject data = jsonResult.getJSONObject("data");
						SharedPreferences sp = getSharedPreferences("ixdavex", MODE_PRIVATE);
						// The server's data object is saved verbatim as a string under membership,
						// before it is parsed.
						sp.edit().putString("membership", data.toString()).commit();
						
						Membership membership = Membership.getMembershipFromJsonObject(data);
						// App-wide field that the branches below and GetMembershipCardTask read
						// and update.
						MyApplication.mMembership = membership;
						
						// Set before branching, so the caller sees RESULT_OK even when coupon
						// collection later fails and adds no coupon extra.
						setResult(RESULT_OK);
						switch(mFromActivity) {
						case FROM_ACTIVITY_ACCOUNT:
							startActivity(new Intent(LoginActivity.this, AccountSecurityActivity.class));
							finish();
							break;
						case FROM_ACTIVITY_COUPON:
							if (mCoupon != null) {
								if (MyApplication.mMembership.isMember()) { //是会员，可以领取优惠券
									collectCoupon(mCoupon);
								} else { //不是会员，需要成为会员才能领取优惠券
									Intent it = new Intent(LoginActivity.this, LoginSuccessActivity.class);
									it.putExtra("coupon", mCoupon);
									// The reply comes back through onActivityResult, which passes
									// on RESULT_OK and its data.
									startActivityForResult(it, Constants.REQUEST_CODE_LOGIN_SUCCESS);
								}
							} else {
								// With no coupon, a non-member gets a card request, which finishes
								// the screen when it completes; a member finishes at once.
								if ( ! MyApplication.mMembership.isMember()) { //不是会员，需要领取会员卡
									getMembershipCard();
								} else {
									finish();
								}
							}
							break;
						}
					} else {
						// optString yields an empty string when msg is absent, so the tip can show
						// blank.
						mLoginErrorTips.setVisibility(View.VISIBLE);
						mLoginErrorTips.setText(jsonResult.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 登录后不是会员时领取会员卡
	 */
	private void getMembershipCard() {
		if (ZoeUtils.getNetworkType(LoginActivity.this) != -1) {
			String postUrl = String.format("%suser/vip", Constants.APP_HOST);
			Map<String, String> params = new HashMap<String, String>();
			// The shop goes as a hand-built JSON string; JSONObject.quote adds quotes and escapes,
			// so id abc and name Tea give {"_id":"abc", "name":"Tea"}.
			params.put("shop", String.format("{\"_id\":%s, \"name\":%s}", JSONObject.quote(MyApplication.mAlbumApplication.getShop().getId()), JSONObject.quote(MyApplication.mAlbumApplication.getShop().getName())));
			new GetMembershipCardTask(postUrl).execute(params);
		} else {
			ToastManager.makeToast(LoginActivity.this, getResources().getString(R.string.network_not_found));
		}
	}
	
	private class GetMembershipCardTask extends HttpPostAsyncTask {

		public GetMembershipCardTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			super.onPostExecute(jsonResult);
			if (jsonResult != null) {
				try {
					if (jsonResult.getBoolean("success")) {
						ToastManager.makeToast(LoginActivity.this, "领取会员卡成功~");
						
						// vip is updated and the membership saved again only when the response
						// carries a non-null vip.
						if ( ! jsonResult.isNull("vip")) {
							int vip = jsonResult.optInt("vip");
							MyApplication.mMembership.setVip(vip);
							MyApplication.mMembership.saveMembership(LoginActivity.this);
						}
					} else {
						ToastManager.makeToast(LoginActivity.this, jsonResult.optString("msg", "领取会员卡失败！"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs on every outcome, including a null result, so the screen always closes after
			// the card request.
			finish();
		}
	}
	
	private class CollectCouponTask extends HttpPostAsyncTask {
		private Coupon coupon;
		public CollectCouponTask(String url, Coupon coupon) {
			super(url);
			this.coupon = coupon;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			super.onPostExecute(jsonResult);
			if (jsonResult != null) {
				try {
					// optBoolean defaults to false, so a missing success counts as a refusal.
					if (jsonResult.optBoolean("success", false)) {
						ToastManager.makeToast(LoginActivity.this, "优惠券领取成功");
						Intent it = new Intent();
						it.putExtra("coupon", coupon);
						setResult(RESULT_OK, it);
					} else  {
						// A refusal without msg throws here, skips the return, and ends at the
						// generic failure toast below.
						ToastManager.makeToast(LoginActivity.this, jsonResult.getString("msg"));
					}
					finish();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached for a null result or a JSON error.
			ToastManager.makeToast(LoginActivity.this, "优惠券领取失败!");
			finish();
		}
	}
	
	private void collectCoupon(Coupon coupon) {
		if (ZoeUtils.getNetworkType(this) != -1) {
			// The coupon id goes in the URL path and no body parameters are sent.
			String postUrl = String.format("%suser/coupontake/%s", Constants.APP_HOST, coupon.getId());
			new CollectCouponTask(postUrl, coupon).execute();
		} else {
			ToastManager.makeToast(LoginActivity.this, getResources().getString(R.string.network_not_found));
		}
	}
	
	private void toGetCaptcha(String phone) {
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this, getResources().getString(R.string.network_not_found));
			return;
		}
		String postUrl = String.format("%suser/sendcode", Constants.APP_HOST);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		new GetCaptchaTask(postUrl).execute(params);
	}
	
	private class GetCaptchaTask extends HttpPostAsyncTask {
		public GetCaptchaTask(String url) {
			super(url);
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			super.onPostExecute(jsonResult);
			if (jsonResult != null) {
				try {
					if (jsonResult.getBoolean("success")) {
						// The code field of the reply is passed on as the captcha extra; optString
						// gives an empty string when it is missing.
						toCaptchaLoginActivity(jsonResult.optString("code"));
					} else {
						ToastManager.makeToast(LoginActivity.this, jsonResult.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void toCaptchaLoginActivity(String captcha) {
		Intent it = new Intent(LoginActivity.this, CaptchaLoginActivity.class);
		if (mCoupon != null) {
			it.putExtra("coupon", mCoupon);
		}
		it.putExtra("from_activity", mFromActivity);
		it.putExtra("phone", mPhone);
		it.putExtra("captcha", captcha);
		// Request code 2; onActivityResult does not check request codes, so this screen and
		// LoginSuccessActivity are handled alike.
		startActivityForResult(it, 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves this screen open so the user can try again.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}
}
