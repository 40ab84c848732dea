/*
 * Shows the shop cached on the application: its name, a description that can be expanded, and its
 * photos in two ViewPagers that share one adapter. One pager is an inline gallery, and the other
 * is a full-screen preview that tapping a photo toggles. The views are first filled from the
 * cached shop. Then, if a network is available, GetShopInfoTask fetches fresh shop data and
 * photos, stores them back on the application and refills the views through updateTextInfo. Back
 * closes the preview before leaving the screen.
 */
package com.elvevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Photo;
import com.elvevia.bin.Shop;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.util.Constants;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ZoeUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeElveViaActivity extends BaseActivity {
	private ViewPager mViewPager, mPreviewViewPage;
	private PagerAdapter mPagerAdapter;
	/**
	 * Backs both pagers; updateTextInfo replaces its contents and notifies the shared adapter.
	 */
	private ArrayList<Photo> mPhotos = new ArrayList<Photo>();
	private TextView mShopName;
	private TextView mShopDesc;
	private Shop mShop;
	private Button mMoreBtn;
	/**
	 * True while the description is expanded to its full height.
	 */
	private boolean isShowAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_elvevia);
		// updateTextInfo skips everything when this is null.
		mShop = MyApplication.mAlbumApplication.getShop();
		initViews();
		getShopInfo();

	}

	@Override
	public void onBackPressed() {
		if (mPreviewViewPage.getVisibility() == View.VISIBLE) {
			mPreviewViewPage.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void initViews() {

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.makevalbum);
		mViewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
		mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return mPhotos.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Each page is a bare ImageView, so the page object is the view itself, as
				// isViewFromObject expects.
				ImageView view = (ImageView) object;
				// Clearing the bitmap before removal drops the page's reference to its image.
				view.setImageBitmap(null);
				container.removeView(view);
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView imageView = new ImageView(MakeElveViaActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				Photo photo = mPhotos.get(position);
				// Every instantiation starts a new download of a copy sized to the screen width,
				// tagged with the photo's album id.
				ImageAsyncTask task = new ImageAsyncTask(
						MakeElveViaActivity.this, imageView, photo.getAlbumId());
				task.execute(ImageUtils.getPhotoUrlByWidth(photo.getPath(),
						screenWidth));
				container.addView(imageView);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPreviewViewPage.getVisibility() == View.VISIBLE) {
							mPreviewViewPage.setVisibility(View.GONE);
						} else {
							mPreviewViewPage.setVisibility(View.VISIBLE);
							// Both pagers share one adapter and the same positions, so the tapped
							// index opens the same photo full screen.
							mPreviewViewPage.setCurrentItem(position);
						}
					}
				});
				return imageView;
			}
		};

		mViewPager.setAdapter(mPagerAdapter);

		mPreviewViewPage = (ViewPager) findViewById(R.id.preview_viewpager);
		// Because one PagerAdapter serves both pagers, each page is built separately for each
		// pager with its own ImageView.
		mPreviewViewPage.setAdapter(mPagerAdapter);

		Button toReserve = (Button) findViewById(R.id.to_makevalbum);
		toReserve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MakeElveViaActivity.this,
						ReserveElveViaActivity.class);
				startActivity(intent);
			}
		});

		mShopName = (TextView) findViewById(R.id.shop_name);
		mShopDesc = (TextView) findViewById(R.id.shop_detail);
		mMoreBtn = (Button) findViewById(R.id.more);
		mMoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsed, the description is fixed at 200 dp; expanded, it wraps to its text.
				if (isShowAll) {
					isShowAll = false;
					mMoreBtn.setText("更多");
					ViewGroup.LayoutParams layoutParams = mShopDesc.getLayoutParams();
					layoutParams.height = ZoeUtils.Dp2Px(
							MakeElveViaActivity.this, 200);
					mShopDesc.setLayoutParams(layoutParams);
				} else {
					isShowAll = true;
					mMoreBtn.setText("收起");
					ViewGroup.LayoutParams layoutParams = mShopDesc.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					mShopDesc.setLayoutParams(layoutParams);
				}
			}

		});
		mMoreBtn.setText("更多");
		// Fills the views from the cached shop before any network result arrives.
		updateTextInfo();

	}

	private void updateTextInfo() {
		if (mShop != null) {
			mShopName.setText(mShop.getName());
			mShopDesc.setText(mShop.getDescription());
			// Decides whether the expand button is needed for this description.
			setShopDest(mShop.getDescription());
			if (mShop.getPhotos() != null) {
				mPhotos.clear();
				mPhotos.addAll(mShop.getPhotos());
				mPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Estimates the description height. Each \r\n-separated line counts as ceil(text width /
	 * usable width) rows, and each row counts as 16 dp. For example, with a usable width of 700
	 * px, a 1500 px line counts as 3 rows. A total of 13 rows gives 208 dp, which exceeds the 200
	 * dp cap, so the button shows; 12 rows give 192 dp and hide it.
	 */
	private void setShopDest(String desc) {
		if (!TextUtils.isEmpty(desc)) {
			TextPaint paint = new TextPaint();
			int lines = 0;
			String[] lineStrings = desc.split("\r\n");
			// Usable width is the screen width less 20 dp.
			float scrWidth = screenWidth - ZoeUtils.Dp2Px(this, 20);
			for (String string : lineStrings) {
				float width = paint.measureText(string);
				lines += Math.ceil(width / scrWidth);
			}
			float height = lines * ZoeUtils.Dp2Px(this, 16);
			if (height > ZoeUtils.Dp2Px(this, 200)) {
				mMoreBtn.setVisibility(View.VISIBLE);
			} else {
				mMoreBtn.setVisibility(View.GONE);
			}
		} else {
			mMoreBtn.setVisibility(View.GONE);
		}

	}

	private void getShopInfo() {
		// -1 means no network connection
		if (ZoeUtils.getNetworkType(this) != -1) {
			// The URL is the shop host followed by shop/<id>/info; the empty Map array is the
			// task's parameter list.
			new GetShopInfoTask(String.format("%sshop/%s/info",
					Constants.APP_SHOP_HOST,
					MyApplication.mAlbumApplication.getShop().getId()))
					.execute(new Map[0]);
		}

	}

	private class GetShopInfoTask extends HttpGetAsyncTask {

		public GetShopInfoTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			try {
				// Only a response whose success is true is read; a missing key throws
				// JSONException, which is printed and leaves the screen unchanged.
				if (result != null && result.getBoolean("success")) {
					JSONObject data = result.getJSONObject("data");
					JSONObject shopObj = data.getJSONObject("shop");
					Shop shop = Shop.getShopFromJsonObject(shopObj);

					// Without a photos array, the new shop keeps whatever photos its parser set,
					// and updateTextInfo keeps the old list if those are null.
					if (!data.isNull("photos")) {
						JSONArray photosArray = data.getJSONArray("photos");
						if (photosArray != null) {
							ArrayList<Photo> photos = new ArrayList<Photo>();
							for (int i = 0; i < photosArray.length(); i++) {
								JSONObject photoObj = photosArray
										.getJSONObject(i);
								Photo photo = Photo
										.getPhotoFromJsonObject(photoObj);
								// Each photo is tagged with the shop id, which the pager later
								// passes to ImageAsyncTask.
								photo.setAlbumId(shop.getId());
								photos.add(photo);
							}

							shop.setPhotos(photos);
						}
					}

					if (shop != null) {
						mShop = shop;
						// Replaces the application's cached shop, so later reads of getShop return
						// the refreshed data.
						MyApplication.mAlbumApplication.setShop(mShop);
						updateTextInfo();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
