/*
 * Screen shown after login to a non-member who is collecting a coupon. One tap runs a single
 * background task that first asks for a membership card for the current shop, then, if that
 * succeeds, takes the coupon. On coupon success the coupon is returned with RESULT_OK so the
 * calling login screen can forward it. Failures show a toast.
 */
package com.elvevia.ui.membership;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.net.Download;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_success);
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText(R.string.login_success);
		final Button collectionCoupons = (Button) findViewById(R.id.collect_coupons);
		final Coupon coupon = (Coupon) getIntent().getSerializableExtra("coupon");
		// Without a coupon there is nothing to collect, so the screen closes at once.
		if (coupon == null) {
			finish();
		} else {
			collectionCoupons.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A network type of -1 blocks the tap with the no-network toast.
					if (ZoeUtils.getNetworkType(LoginSuccessActivity.this) == -1) {
						ToastManager.makeToast(LoginSuccessActivity.this, getResources().getString(R.string.network_not_found));
						return;
					}
					MobclickAgent.onEvent(LoginSuccessActivity.this, "elvevia_open_club");
					new RegisterMemberDialogAndGetMembershipTask(coupon).execute();
				}
			});
		}
	}
	
	private class RegisterMemberDialogAndGetMembershipTask extends AsyncTask<Void, Void, JSONObject> {
		private Coupon coupon;

		public RegisterMemberDialogAndGetMembershipTask(Coupon coupon) {
			this.coupon = coupon;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null unless the card request succeeds and the coupon request returns a
			// non-empty body.
			JSONObject jsonResult = null;
			
			String postCardUrl = String.format("%suser/vip", Constants.APP_HOST);
			Map<String, String> paramsCard = new HashMap<String, String>();
			paramsCard.put("shop", String.format(
					"{\"_id\":%s, \"name\":%s}",
					JSONObject.quote(MyApplication.mAlbumApplication.getShop().getId()),
					JSONObject.quote(MyApplication.mAlbumApplication.getShop().getName())));
			String strCard = Download.getResponseForPost(postCardUrl,
					paramsCard);
			try {
				// A non-JSON reply throws here; the catch logs it and null is returned, giving the
				// failure toast.
				JSONObject jsonCardResult = new JSONObject(strCard);
				if (jsonCardResult != null) {
					// The coupon is taken only after membership succeeds.
					if (jsonCardResult.getBoolean("success")) { // 成为会员
						// Membership alone already yields RESULT_OK; a coupon success replaces it
						// with a result that carries the coupon.
						setResult(RESULT_OK);

						// 保存vip到本地
						if (!jsonCardResult.isNull("vip")) {
							int vip = jsonCardResult.optInt("vip");
							MyApplication.mMembership.setVip(vip);
							MyApplication.mMembership
									.saveMembership(LoginSuccessActivity.this);
						}
						
						// Sent with null params, so the coupon id in the path is the only input.
						String postUrl = String.format("%suser/coupontake/%s", Constants.APP_HOST, coupon.getId());
						String str = Download.getResponseForPost(postUrl, null);
						// An empty reply keeps jsonResult null, so onPostExecute reports failure.
						if ( ! TextUtils.isEmpty(str)) {
							jsonResult = new JSONObject(str);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonResult;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			super.onPostExecute(jsonResult);
			// Null covers a refused card, an empty coupon reply and parse errors.
			if (jsonResult == null) {
				ToastManager.makeToast(LoginSuccessActivity.this, "优惠券领取失败！");
			} else {
				try {
					if (jsonResult.getBoolean("success")) {
						Intent it = new Intent();
						it.putExtra("coupon", coupon);
						setResult(RESULT_OK, it);
					} else {
						ToastManager.makeToast(LoginSuccessActivity.this, jsonResult.getString("msg"));
					}
					// Closes once the server gave a readable answer either way; the JSON error
					// path below keeps the screen open for another tap.
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					ToastManager.makeToast(LoginSuccessActivity.this, "优惠券领取失败！");
				}
			}
		}
	}
	
}
