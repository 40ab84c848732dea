/*
 * Shows one coupon, passed in the "coupon" extra, with its texts, the days left, and either the
 * remaining count or the phone it was collected with, plus a photo pager and a position indicator.
 * When the coupon arrives without photos, a GET fetches its detail to fill the photos and the
 * contact phone. Collecting starts TakeCouponActivity for a result; a successful result is
 * forwarded to this activity's caller and sets hasCollected. onResume then reads that flag to
 * switch between the collect and call buttons.
 */
package com.elvevia.ui.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.CouponRecord;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.DateParser;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.ViewSwitcherHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券详情
 * 
 * */
public class CouponDetailActivity extends BaseActivity {

	private ViewPager mGalleryViewPager;
	/**
	 * Starts as the coupon's own photo list when it has one, and is replaced by an empty list
	 * otherwise so the adapter can count it.
	 */
	private ArrayList<Photo> mPhotos;
	private CouponViewPagerAdapter mViewPagerAdapter;
	private Coupon mCoupon;
	/**
	 * Null until setViewSwitcher runs, which is why the page listener checks it.
	 */
	private ViewSwitcherHelper mSwitcherHelper;
	private LinearLayout mImagePositionLayout, mCallPhoneBtn, mCollectBtn, mCollectPhoneLayout;
	private TextView mLastTotal, mPhone;
	/**
	 * True when the caller says the coupon was collected, or after a successful take in
	 * onActivityResult.
	 */
	private boolean hasCollected;
	/**
	 * Comes from the "coupon_record" string extra, or from the returned CouponRecord after
	 * collecting.
	 */
	private String mMobile; // 手机号码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_detail);
		MobclickAgent.onEvent(this, "elvevia_couponinfo");
		// The "coupon" extra is required; every later step reads from it.
		mCoupon = (Coupon) getIntent().getSerializableExtra("coupon");
		mPhotos = mCoupon.getPhotos();
		if (mPhotos == null) {
			mPhotos = new ArrayList<Photo>();
		}

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView t = (TextView) findViewById(R.id.top_title);
		t.setText("优惠活动");

		hasCollected = getIntent().getBooleanExtra("hascollected", false);
		mCollectBtn = (LinearLayout) findViewById(R.id.collect_coupon_btn);
		mCallPhoneBtn = (LinearLayout) findViewById(R.id.coupon_callphone_btn);
		mGalleryViewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
		TextView des = (TextView) findViewById(R.id.coupon_description);
		TextView title = (TextView) findViewById(R.id.coupon_title);
		mLastTotal = (TextView) findViewById(R.id.last_total);
		TextView lastDay = (TextView) findViewById(R.id.last_day);
		TextView content = (TextView) findViewById(R.id.coupon_content);
		mImagePositionLayout = (LinearLayout) findViewById(R.id.image_position_layout);
		des.setText(mCoupon.getTitle());
		title.setText(mCoupon.getName());
		// Days left are derived from the coupon's end time minus the current time.
		int days = DateParser.getDays(mCoupon.getEnd() - System.currentTimeMillis());
		lastDay.setText(String.format("还剩%d天", days));
		content.setText(mCoupon.getContent());
		mCollectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectCoupon();
			}
		});
		mCallPhoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZoeUtils.callPhone(CouponDetailActivity.this, mCoupon.getPhone());
			}
		});
		mViewPagerAdapter = new CouponViewPagerAdapter();
		mGalleryViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the indicator in step with the page the user swiped to.
				if (mSwitcherHelper != null) {
					mSwitcherHelper.setCurrent(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mGalleryViewPager.setAdapter(mViewPagerAdapter);
		mCollectPhoneLayout = (LinearLayout) findViewById(R.id.collect_phone_layout);
		mPhone = (TextView) findViewById(R.id.phone);
		if (hasCollected) {
			mMobile = getIntent().getStringExtra("coupon_record");
		}
		// Runs after the adapter is set, so fetched photos can be shown through
		// notifyDataSetChanged.
		getCouponDetails();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume when TakeCouponActivity returns, so a fresh
		// collection switches the buttons right away.
		if (hasCollected) {
			mCollectBtn.setVisibility(View.GONE);
			mCallPhoneBtn.setVisibility(View.VISIBLE);
			mLastTotal.setVisibility(View.GONE);
			mCollectPhoneLayout.setVisibility(View.VISIBLE);
			// A collected coupon opened without a "coupon_record" extra leaves the phone field
			// unchanged.
			if (mMobile != null)
				mPhone.setText(mMobile);
		} else {
			mCollectBtn.setVisibility(View.VISIBLE);
			mCallPhoneBtn.setVisibility(View.GONE);
			// Remaining count of the coupon; the collect button reappears here in case it was
			// hidden.
			mLastTotal.setText(String.format("还剩%d张", mCoupon.getOver()));
		}
	}
	
	private class CouponViewPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// Each page's ImageView serves as its own key object.
			return v == obj;
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imageView = (ImageView) object;
			// Clears the bitmap before removing the view.
			imageView.setImageBitmap(null);
			container.removeView(imageView);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(CouponDetailActivity.this);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			Photo p = mPhotos.get(position);
			ImageAsyncTask task = new ImageAsyncTask(CouponDetailActivity.this, imageView, p.getAlbumId());
			task.execute(ImageUtils.getPhotoUrlByWidth(p.getPath(), screenWidth));
			container.addView(imageView);
			return imageView;
		}
	}
	
	private void setViewSwitcher() {
		mSwitcherHelper = new ViewSwitcherHelper(CouponDetailActivity.this, mImagePositionLayout);
		// The indicator is drawn only when there is more than one photo.
		if (mPhotos.size() > 1) {
			mSwitcherHelper.setViewSwitcherTip(mPhotos.size(), 0);
		}
	}
	
	private void getCouponDetails() {
		// Photos already present only need the indicator; otherwise the detail fetch fills them
		// and then builds the indicator.
		if (mCoupon.getPhotos() != null && !mCoupon.getPhotos().isEmpty()) {
			setViewSwitcher();
		} else {
			String url = String.format("%scoupon/%s", Constants.APP_HOST, mCoupon.getId());
			GetCouponDetailTask task = new GetCouponDetailTask(url);
			task.execute();
		}
	}
	
	private void collectCoupon() {
		if (ZoeUtils.getNetworkType(this) != -1) {
			MobclickAgent.onEvent(this, "elvevia_receive_coupon");
			// Collecting always goes through TakeCouponActivity.
			toLogin();
		} else {
			ToastManager.makeToast(this, getResources().getString(R.string.network_not_found));
		}
	}
	
	private void toLogin() {
		Intent intent = new Intent(CouponDetailActivity.this, TakeCouponActivity.class);
		intent.putExtra("coupon", mCoupon);
		// The request code is checked again in onActivityResult.
		startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result carrying a coupon counts as collected; the same Intent is passed to the
		// caller so CouponActivity can read its "coupon" and "coupon_record" extras.
		if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_LOGIN) {
			if (data != null && data.getSerializableExtra("coupon") != null) {
				setResult(RESULT_OK, data);
				CouponRecord couponRecord = (CouponRecord) data.getSerializableExtra("coupon_record");
				if (couponRecord != null) {
					mMobile = couponRecord.getMobile();
				}
				hasCollected = true;
			}
		}
	}
	
	/**
	 * 获取优惠券图片
	 * 
	 * */
	private class GetCouponDetailTask extends HttpGetAsyncTask {

		public GetCouponDetailTask(String url) {
			super(url);
		}
		
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A response arriving after the screen started finishing is ignored.
			if (isFinishing())
				return;
			if (result != null) {
				try {
					if (result.getBoolean("success")) {
						JSONObject jsonObject = result.getJSONObject("data");
						JSONArray jsonPhotos = jsonObject.optJSONArray("photos");
						if (jsonPhotos != null && jsonPhotos.length() > 0) {
							for (int i = 0; i < jsonPhotos.length(); i++) {
								Photo photo = Photo.getPhotoFromJsonObject(jsonPhotos.getJSONObject(i));
								if (photo != null) {
									// The coupon id is used as the album id for image loading.
									photo.setAlbumId(mCoupon.getId());
									// Only a photo whose id equals the first existing photo's id
									// is skipped; for example, existing [A] and fetched [A, B]
									// give [A, B].
									if (!mPhotos.isEmpty()) {
										Photo p = mPhotos.get(0);
										if (photo.getId().equals(p.getId())) {
											continue;
										}
									}
									mPhotos.add(photo);
								}
							}
							// A new indicator helper is built for the enlarged list.
							setViewSwitcher();
						}

						// A missing "type" object or "contact" keeps the current phone.
						JSONObject couponObject = jsonObject.optJSONObject("type");
						String phone = couponObject == null ? mCoupon.getPhone() : couponObject.optString("contact", mCoupon.getPhone());
						mCoupon.setPhone(phone);
						// The pager rereads mPhotos here, so added photos appear.
						mViewPagerAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
