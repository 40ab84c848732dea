/*
 * Shows a shop's coupons in two tabs, one listing the shop's coupons and one listing the coupons
 * this device has collected, each hosted in a fragment that reads its data back from this
 * activity. On create the all-coupons tab is shown, and when a network is available the shop list
 * is fetched. My coupons are fetched with the stored short device id, or after registering the
 * device when no id is stored. After the shop list arrives, a background task fetches each
 * coupon's detail and copies its photos into the shared objects. The two lists, the records and
 * the collected-coupon map are shared state, and every task and child-activity result ends by
 * asking the fragments to redraw from it.
 */
package com.elvevia.ui.coupon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.CouponRecord;
import com.elvevia.net.Download;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.net.HttpPostAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ZoeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券主页
 * 
 * */
public class CouponActivity extends BaseActivity {
	
	/**
	 * Must be assigned before the first switchFragment call, which uses it to begin a transaction.
	 */
	private FragmentManager mFragmentManager;
	private TextView mAllCouponTextView, mMyCouponTextView;
	/**
	 * Short id of this device, read from the "bind_dev" preferences or taken from the registration
	 * response; it stays null until one of those succeeds.
	 */
	private String mDeviceId;
	
	private CouponListFragment mAllCouponFragment;
	private MyCouponListFragment mMyCouponFragment;
	public static final String ALL_COUPON_FRAGMENT_TAG = "all_coupon";
	public static final String MY_COUPON_FRAGMENT_TAG = "my_coupon";
	/**
	 * Coupons of the shop, exposed to the fragment through getAllCoupons; a successful reload
	 * clears and refills this same instance rather than replacing it.
	 */
	private ArrayList<Coupon> mNoCollectedCoupons = new ArrayList<Coupon>();
	/**
	 * Collection records gathered from the my-coupons response and from results of child
	 * activities; entries are only appended.
	 */
	private ArrayList<CouponRecord> mRecordList = new ArrayList<CouponRecord>();
	
	/**
	 * Keyed by coupon id; the presence of a key is what contains reports as collected, and values
	 * may be the very objects held in mNoCollectedCoupons.
	 */
	private HashMap<String, Coupon> mMyCouponMaps = new HashMap<String, Coupon>(); // 我的优惠券
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_home);
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView t = (TextView) findViewById(R.id.top_title);
		t.setText("优惠活动");

		mAllCouponTextView = (TextView) findViewById(R.id.all_coupon);
		mMyCouponTextView = (TextView) findViewById(R.id.my_coupon);
		mAllCouponTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(ALL_COUPON_FRAGMENT_TAG);
			}
		});
		mMyCouponTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(MY_COUPON_FRAGMENT_TAG);
			}
		});

		// Set here because switchFragment on the next line needs it.
		mFragmentManager = getSupportFragmentManager();
		switchFragment(ALL_COUPON_FRAGMENT_TAG);
		
		// When getNetworkType returns -1 nothing is fetched and both tabs show only what the
		// fragments draw from the empty collections.
		if (ZoeUtils.getNetworkType(this) != -1) {
			getAllCouponsTask();
			// Mode 0 is Context.MODE_PRIVATE; the "short" key is written by PostDeviceInfo after
			// registration.
			SharedPreferences preference = getSharedPreferences("bind_dev", 0);
			mDeviceId = preference.getString("short", null);
			// Without a stored id the device is registered first, and PostDeviceInfo starts the
			// my-coupons fetch once the id comes back.
			if (mDeviceId == null) {
				sendDeviceInfo();
			} else {
				getMyCouponsTask(mDeviceId);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; both the "coupon" and "coupon_record" extras are expected,
		// since the coupon's id is read without a null check.
		if (resultCode == RESULT_OK && data != null) {
			Coupon coupon = (Coupon) data.getSerializableExtra("coupon");
			CouponRecord couponRecord = (CouponRecord) data.getSerializableExtra("coupon_record");
			mRecordList.add(couponRecord);
			mMyCouponMaps.put(coupon.getId(), coupon);
			if (mMyCouponFragment != null) {
				mMyCouponFragment.updateMyCouponLayout();
			}
			if (mAllCouponFragment != null) {
				mAllCouponFragment.updateNoCollectedCouponLayout();
			}
		}
	}
	
	/**
	 * Returns null until an id has been loaded or registered.
	 */
	public String getDeviceId_2() {
		return mDeviceId;
	}
	
	/**
	 * 注冊
	 * */
	private void sendDeviceInfo() {
		if (ZoeUtils.getNetworkType(this) != -1) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("device", "Android手机(" + Build.BRAND + ")");
			map.put("os", Build.VERSION.RELEASE);
			map.put("type", Build.MODEL);
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			map.put("uuid", tm.getDeviceId());
			// The response is handled in PostDeviceInfo.onPostExecute.
			PostDeviceInfo task = new PostDeviceInfo(Constants.APP_HOST + "device");
			task.execute(map);
		}
	}
	
	public ArrayList<CouponRecord> getCouponRecord() {
		return mRecordList;
	}
	
	public ArrayList<Coupon> getAllCoupons() {
		return mNoCollectedCoupons;
	}
	
	/**
	 * 设置界面显示
	 * 
	 * @param fragmentTag
	 */
	private void switchFragment(String fragmentTag) {
		// Hides the other tab's fragment, then adds the requested one on first use or shows it
		// afterwards, and restyles both tab labels; on the first call with ALL_COUPON_FRAGMENT_TAG
		// the other fragment is still null, so nothing is hidden and the list fragment is created
		// and added.
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// 先隐藏其他的fragment，为了更方便的显示需要的一个
		if (fragmentTag.equals(ALL_COUPON_FRAGMENT_TAG)) {
			if (mMyCouponFragment != null) {
				transaction.hide(mMyCouponFragment);
				mMyCouponTextView.setTextColor(0xfff10000);
				mMyCouponTextView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (mAllCouponFragment == null) {
				mAllCouponFragment = new CouponListFragment();
			}
			if (!mAllCouponFragment.isAdded()) {
				transaction.add(R.id.coupon_frame_layout, mAllCouponFragment, ALL_COUPON_FRAGMENT_TAG);
			} else {
				transaction.show(mAllCouponFragment);
			}
			mAllCouponTextView.setTextColor(Color.WHITE);
			mAllCouponTextView.setBackgroundResource(R.drawable.coupon_toplayout_left_selected);
		}
		else if(fragmentTag.equals(MY_COUPON_FRAGMENT_TAG)) {
			if (mAllCouponFragment != null) {
				transaction.hide(mAllCouponFragment);
				mAllCouponTextView.setTextColor(0xfff10000);
				mAllCouponTextView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (mMyCouponFragment == null) {
				mMyCouponFragment = new MyCouponListFragment();
			}
			if (!mMyCouponFragment.isAdded()) {
				transaction.add(R.id.coupon_frame_layout, mMyCouponFragment, MY_COUPON_FRAGMENT_TAG);
			} else {
				transaction.show(mMyCouponFragment);
			}
			mMyCouponTextView.setTextColor(Color.WHITE);
			mMyCouponTextView.setBackgroundResource(R.drawable.coupon_toplayout_right_selected);
		}
		transaction.setTransition(FragmentTransaction.TRANSIT_UNSET);
		// commitAllowingStateLoss avoids the exception a plain commit throws after the state is
		// saved, and executing the pending transaction at once makes isAdded accurate on the next
		// switch.
		transaction.commitAllowingStateLoss();
		mFragmentManager.executePendingTransactions();
	}
	
	private class PostDeviceInfo extends HttpPostAsyncTask {

		public PostDeviceInfo(String httpUrl) {
			super(httpUrl);
		}
		
		/**
		 * On success the short id and "_id" are saved so later launches skip registration, then my
		 * coupons are fetched; a null or unsuccessful result leaves mDeviceId null and my coupons
		 * unloaded.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getBoolean("success")) {
						JSONObject resultObject =  result.getJSONObject("data");
						SharedPreferences preference = getSharedPreferences("bind_dev", 0);
						SharedPreferences.Editor editor = preference.edit();
						mDeviceId = resultObject.getString("short");
						editor.putString("short", mDeviceId);
						editor.putString("_id", resultObject.getString("_id"));
						editor.commit();
						getMyCouponsTask(mDeviceId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void getMyCouponsTask(String deviceId) {
		// A null or empty id skips the request.
		if (!TextUtils.isEmpty(deviceId)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("device", deviceId);
			// Builds APP_HOST + "user/shop/<shopId>/coupon/yes" and sends the device id as the
			// "device" parameter.
			String url = String.format("%suser/shop/%s/coupon/yes", Constants.APP_HOST, MyApplication.mAlbumApplication.getShop().getId());
			GetMyCouponsTask task = new GetMyCouponsTask(url);
			task.execute(map);
		}
	}
	
	private void getAllCouponsTask() {
		String url = String.format("%scoupon/shop/%s", Constants.APP_HOST, MyApplication.mAlbumApplication.getShop().getId());
		GetNoCollectedCouponsTask task = new GetNoCollectedCouponsTask(url);
		task.execute();
	}
	
	private class GetNoCollectedCouponsTask extends HttpGetAsyncTask {

		public GetNoCollectedCouponsTask(String url) {
			super(url);
		}
		
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getBoolean("success")) {
						JSONArray  jsonArray = result.getJSONArray("data");
						if (jsonArray != null) {
							// The list is cleared only after a successful response with data, so a
							// failed reload keeps the previous coupons.
							mNoCollectedCoupons.clear();
							for  (int i = 0; i < jsonArray.length(); i++) {
								Coupon coupon = Coupon.getCouponFromJsonObject(jsonArray.getJSONObject(i));
								mNoCollectedCoupons.add(coupon);
							}
							// Photo details are fetched only after the list is rebuilt, because
							// the task walks this list.
							new GetCouponDetailTask().execute();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The fragment redraws whenever a result arrived, even if parsing failed partway.
				if (mAllCouponFragment != null) {
					mAllCouponFragment.updateNoCollectedCouponLayout();
				}
			}
		}
	}
	
	private class GetCouponDetailTask extends AsyncTask<Void, Coupon, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and makes one GET per coupon; a coupon whose request fails or
			// whose response is unsuccessful is passed over without retry.
			if (!mNoCollectedCoupons.isEmpty()) {
				for (Coupon c : mNoCollectedCoupons) {
					String url = String.format("%scoupon/%s", Constants.APP_HOST, c.getId());
					String result = Download.getResponseForGet(url, null);
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null) {
								try {
									if (jsonObject.getBoolean("success")) {
										JSONObject couponObj = jsonObject.getJSONObject("data");
										Coupon coupon = Coupon.getCouponFromJsonObject(couponObj);
										// Hands each detailed coupon to onProgressUpdate on the UI
										// thread.
										publishProgress(coupon);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Coupon... values) {
			super.onProgressUpdate(values);
			if (values != null && values[0] != null) {
				// Finds the list entry equal to the fetched coupon under Coupon.equals; only its
				// photos are replaced, and its other fields are kept.
				int index = mNoCollectedCoupons.indexOf(values[0]);
				if (index != -1) {
					Coupon coupon = mNoCollectedCoupons.get(index);
					coupon.setPhotos(values[0].getPhotos());
					if (mAllCouponFragment != null) {
						mAllCouponFragment.updateNoCollectedCouponLayout(coupon);
					}
					// The map entry may be the same object as the list entry, in which case this
					// sets the same photos again.
					Coupon coup = mMyCouponMaps.get(values[0].getId());
					if (coup != null) {
						coup.setPhotos(values[0].getPhotos());
					}
					if (mMyCouponFragment != null) {
						mMyCouponFragment.updateMyCouponLayout(coup);
					}
				}
			}
		}
	}
	
	/**
	 * 获取我的优惠券
	 * */
	private class GetMyCouponsTask extends HttpGetAsyncTask {

		public GetMyCouponsTask(String url) {
			super(url);
		}
		
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getBoolean("success")) {
						// The response carries the collected coupons under data.coupons and the
						// collection records under data.takes.
						JSONObject jsonObject = result.getJSONObject("data");
						JSONArray  jsonArray = jsonObject.getJSONArray("coupons");
						if (jsonArray != null) {
							for  (int i = 0; i < jsonArray.length(); i++) {
								Coupon coupon = Coupon.getCouponFromJsonObject(jsonArray.getJSONObject(i));
								// Reusing the list's object when one matches lets later photo
								// updates reach both tabs; if this response arrives before the
								// shop list, the list is empty and the parsed coupon is stored as
								// a separate object.
								if (!mNoCollectedCoupons.isEmpty()) {
									int index = mNoCollectedCoupons.indexOf(coupon);
									if (index != -1) {
										Coupon coup = mNoCollectedCoupons.get(index);
										mMyCouponMaps.put(coup.getId(), coup);
									} else {
										mMyCouponMaps.put(coupon.getId(), coupon);
									}
								} else {
									mMyCouponMaps.put(coupon.getId(), coupon);	
								}
							}
						}
						// getJSONArray throws when "takes" is absent; the exception is caught
						// below, after the coupons have already been stored.
						jsonArray = jsonObject.getJSONArray("takes");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								CouponRecord record = CouponRecord.getRecordFromJsonObject(jsonArray.getJSONObject(i));
								// Records without a coupon id are dropped.
								if (record != null && !TextUtils.isEmpty(record.getCouponId())) {
									mRecordList.add(record);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Both tabs redraw because collected state also changes what the all-coupons tab
				// shows.
				if (mMyCouponFragment != null) {
					mMyCouponFragment.updateMyCouponLayout();
				}
				if (mAllCouponFragment != null) {
					mAllCouponFragment.updateNoCollectedCouponLayout();
				}
			}
		}
	}
	
	/**
	 * Compares by coupon id only.
	 */
	public boolean contains(Coupon coupon) {
		return mMyCouponMaps.containsKey(coupon.getId());
	}
	
	public Coupon getMyCoupon(String couponId) {
		return mMyCouponMaps.get(couponId);
	}
}
