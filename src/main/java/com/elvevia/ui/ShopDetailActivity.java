/*
 * Shows the details of the shop held by MyApplication.mAlbumApplication.getShop(): its name, logo
 * and description, a contact button, and links to web, coupon, rating and address screens.
 * onCreate builds the views first, then starts GetShopPhotosTask. That task fetches fresh shop
 * data and pushes it to the UI through publishProgress, then loads the photos of the first gallery
 * into mPhotos. When the task finishes with photos, both adapters are created once over that
 * shared list. Tapping a thumbnail opens a full-screen pager at the same index, and back or a tap
 * on the page hides it again.
 */
package com.elvevia.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.ElveViaPermission;
import com.elvevia.bin.Photo;
import com.elvevia.bin.Shop;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.net.Download;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.ui.coupon.CouponActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.HorizontalListView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends BaseActivity {

    /**
     * Thumbnail strip; the item position it reports on click is used directly as the pager page
     * index.
     */
    private HorizontalListView mHorizontalListView;
    private ViewPager mViewPager;
    private TextView mImageDescTextView;
    /**
     * Overlay holding the pager; onBackPressed checks its visibility to decide whether back closes
     * the overlay or the activity.
     */
    private RelativeLayout mViewPagerLayout;
    private LinearLayout mShopDetailLayout;
    /**
     * Both adapters stay null until photos have loaded; the null checks in
     * initListViewAndViewPager make sure each is created and attached only once.
     */
    private ShopImageListAdapter mListViewAdapter;
    private ShopImageViewPagerAdapter mViewPagerAdapter;
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;
    /**
     * Single list backing both adapters, so index i means the same photo in the strip and in the
     * pager; it is filled only by GetShopPhotosTask.doInBackground.
     */
    private ArrayList<Photo> mPhotos = new ArrayList<Photo>();

    private TextView mDetailTextView;

    /**
     * Pixel value returned by ZoeUtils.Dp2Px for 120.0F; it is the strip row height and the base
     * for every scaled photo width.
     */
    private int width120dp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail);
		// Views must exist before the background task starts, because its UI-thread callbacks
		// write to mDetailTextView, mShopDetailLayout and the adapters.
		initViews();

        width120dp = ZoeUtils.Dp2Px(this, 120.0F);

        // Both fades come from the platform fade resources and are reused for every show and
        // dismiss of the pager overlay.
        mFadeInAnimation = (AlphaAnimation)AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeOutAnimation = (AlphaAnimation)AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        // Started last, after width120dp is set, because the adapters read width120dp once the
        // task completes.
        new GetShopPhotosTask().execute();
	}



	/**
	 * Does nothing when the logo path is empty; otherwise the URL is APP_HOST and the logo string
	 * joined with no separator, so any slash must already be in one of them.
	 */
	private void loadingShopIcon(ImageView shopLogo) {
		if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getShop().getLogo())) {
			String url = String.format("%s%s", Constants.APP_HOST, MyApplication.mAlbumApplication.getShop().getLogo());
			ImageAsyncTask task = new ImageAsyncTask(ShopDetailActivity.this, shopLogo, null, 0, Bitmap.Config.ARGB_8888);
			task.execute(url);
		}
	}
	/**
	 * Every read here goes through MyApplication.mAlbumApplication.getShop(), so that shop must be
	 * set before this activity is created.
	 */
	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopDetailActivity.this.finish();
			}
		});

		TextView topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText(MyApplication.mAlbumApplication.getShop().getName());
		TextView shopTitle = (TextView) findViewById(R.id.shop_title);
		shopTitle.setText(MyApplication.mAlbumApplication.getShop().getName());
		mDetailTextView = (TextView) findViewById(R.id.shop_detail);
		Button contactShop = (Button) findViewById(R.id.contact_shop);
		contactShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Prefers the phone number and falls back to the mobile number; if both are empty,
				// the click does nothing.
				String phone = MyApplication.mAlbumApplication.getShop().getPhone();
				if (TextUtils.isEmpty(phone)) {
					phone = MyApplication.mAlbumApplication.getShop().getMobile();
					if (TextUtils.isEmpty(phone)) {
						return;
					}
				}
				ZoeUtils.callPhone(ShopDetailActivity.this, phone);
			}
		});

		ImageView shopLogo = (ImageView) findViewById(R.id.shop_logo);
		loadingShopIcon(shopLogo);
		TextView shopWeb = (TextView) findViewById(R.id.shop_web);
		shopWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens ShopWebActivity with no extras, unlike the address link below, which
				// passes a weburl.
				Intent intent = new Intent(ShopDetailActivity.this, ShopWebActivity.class);
				startActivity(intent);
			}
		});
		TextView coupon = (TextView) findViewById(R.id.shop_coupon);
		coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopDetailActivity.this, CouponActivity.class);
				startActivity(intent);
			}
		});
		// The coupon entry is made visible only with coupon permission; otherwise it keeps the
		// visibility set in the layout.
		if (ElveViaPermission.getCouponPermission()) {
			coupon.setVisibility(View.VISIBLE);
		}
		
		TextView suggestion = (TextView) findViewById(R.id.shop_suggestion);
		suggestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShopDetailActivity.this, RatingActivity.class));
			}
		});
		TextView address = (TextView) findViewById(R.id.shop_address);
		address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopDetailActivity.this, ShopWebActivity.class);
				// Builds SHOP_SHARE_HOST + shop id + "/about" and hands it to ShopWebActivity
				// under the "weburl" key.
				String url = String.format("%s%s/about", Constants.SHOP_SHARE_HOST, MyApplication.mAlbumApplication.getShop().getId());
				intent.putExtra("weburl", url);
				startActivity(intent);
			}
		});
		
		mShopDetailLayout = (LinearLayout) findViewById(R.id.shop_detail_layout);
		
		// Shows whatever description is already cached on the shop; GetShopPhotosTask may replace
		// it with fresher text later.
		if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getShop().getDescription())) {
			mDetailTextView.setText(MyApplication.mAlbumApplication.getShop().getDescription());
			mDetailTextView.setVisibility(View.VISIBLE);
			mShopDetailLayout.setVisibility(View.VISIBLE);
		}

        mViewPager = (ViewPager)findViewById(R.id.shop_image_viewpager);
        mImageDescTextView = (TextView)findViewById(R.id.shop_desc);
        // Lets a long description scroll inside the caption view instead of being cut off.
        mImageDescTextView.setMovementMethod(new ScrollingMovementMethod());
        mViewPagerLayout = (RelativeLayout)findViewById(R.id.viewpager_layout);


        mHorizontalListView = (HorizontalListView) findViewById(R.id.shop_image_list);

        mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showViewPager(position);
            }
        });
	}

    /**
     * Back closes the photo overlay first, and only leaves the activity when the overlay is not
     * showing.
     */
    @Override
    public void onBackPressed() {
        if (mViewPagerLayout.getVisibility()==View.VISIBLE) {
            dismissViewPager();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called only after mPhotos is fully loaded, so the adapters never need notifyDataSetChanged.
     * The strip and the detail section become visible only from here.
     */
    private void initListViewAndViewPager() {

        if (mListViewAdapter == null) {
            mListViewAdapter = new ShopImageListAdapter();
            mHorizontalListView.setAdapter(mListViewAdapter);

            mHorizontalListView.setVisibility(View.VISIBLE);
            mShopDetailLayout.setVisibility(View.VISIBLE);
        }

        if (mViewPagerAdapter == null) {
            mViewPagerAdapter = new ShopImageViewPagerAdapter();
            mViewPager.setAdapter(mViewPagerAdapter);
            // The pager caption is the shop description, not a caption for each photo.
            mImageDescTextView.setText(MyApplication.mAlbumApplication.getShop().getDescription());
        }

    }

    /**
     * The overlay is made visible before the page is selected and the fade-in starts, so the pager
     * opens directly on the tapped photo.
     */
    private void showViewPager(int position) {
        mViewPagerLayout.setVisibility(View.VISIBLE);
        mViewPager.setCurrentItem(position);
        mViewPagerLayout.startAnimation(mFadeInAnimation);
    }

    /**
     * Visibility is set to GONE first so onBackPressed sees the overlay as closed at once; the
     * fade-out animation is then started on it.
     */
    private void dismissViewPager() {
        mViewPagerLayout.setVisibility(View.GONE);

        mViewPagerLayout.startAnimation(mFadeOutAnimation);
    }

	//////////////////////////////////////////////////////
	// 获取店铺信息
	//////////////////////////////////////////////////////
    private void getShop() {
        if (ZoeUtils.getNetworkType(this) == -1) {
            return;
        }
        String getShopUrl = String.format("%sshop/%s", Constants.APP_SHOP_HOST, MyApplication.mAlbumApplication.getShop().getId());
        new GetShopTask(getShopUrl).execute(new Map[0]);
    }

    private class GetShopTask extends HttpGetAsyncTask {

        public GetShopTask(String url) {
            super(url);
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        Shop shop = Shop.getShopFromJsonObject(result.getJSONObject("data"));

                        MyApplication.mAlbumApplication.getShop().setDescription(shop.getDescription());
                        MyApplication.mAlbumApplication.getShop().setPhone(shop.getPhone());
                        MyApplication.mAlbumApplication.getShop().setMobile(shop.getMobile());
                        if (!TextUtils.isEmpty(shop.getDescription())) {
                            mDetailTextView.setText(shop.getDescription());
                            mDetailTextView.setVisibility(View.VISIBLE);
                            mShopDetailLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs two GET requests in sequence: shop/{id}/gallery for the shop data and gallery list,
     * then shop/{id}/gallery/{albumId} for the photos of the first gallery only. A JSONException
     * stops the rest of the work, but photos already added stay in mPhotos.
     */
    private class GetShopPhotosTask extends AsyncTask<Void, Shop, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            String getShopUrl = String.format("%sshop/%s/gallery", Constants.APP_SHOP_HOST, MyApplication.mAlbumApplication.getShop().getId());
            String result = Download.getResponseForGet(getShopUrl, null);
            // An empty response leaves mPhotos empty, so onPostExecute builds nothing and the
            // strip stays hidden.
            if (TextUtils.isEmpty(result)) {

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optBoolean with a false default treats a missing "success" key the same as a
                    // failed request.
                    if (jsonObject.optBoolean("success", false)) {
                        Shop shop = Shop.getShopFromJsonObject(jsonObject.getJSONObject("data").getJSONObject("shop"));
                        if (shop != null) {
                            // Copies the fresh description and numbers into the shared shop, so
                            // the contact button uses the updated phone and mobile.
                            MyApplication.mAlbumApplication.getShop().setDescription(shop.getDescription());
                            MyApplication.mAlbumApplication.getShop().setPhone(shop.getPhone());
                            MyApplication.mAlbumApplication.getShop().setMobile(shop.getMobile());

                            // Views cannot be touched on the worker thread, so the shop is handed
                            // to onProgressUpdate, which runs on the UI thread.
                            publishProgress(shop);

                            JSONArray galleries = jsonObject.getJSONObject("data").getJSONArray("galleries");
                            if (galleries != null && galleries.length() > 0) {
                                // Only the first gallery is read; optString with a null default
                                // makes a gallery without "_id" skip the second request.
                                String albumId = galleries.getJSONObject(0).optString("_id", null);

                                if (albumId != null) {
                                    getShopUrl = String.format("%sshop/%s/gallery/%s", Constants.APP_SHOP_HOST, MyApplication.mAlbumApplication.getShop().getId(), albumId);
                                    result = Download.getResponseForGet(getShopUrl, null);
                                    if (!TextUtils.isEmpty(result)) {
                                        jsonObject = new JSONObject(result);
                                        if (jsonObject.optBoolean("success", false)) {
                                            JSONArray photos = jsonObject.getJSONObject("data").getJSONArray("photos");
                                            if (photos != null && photos.length() > 0) {
                                                for (int i = 0; i < photos.length(); i++) {
                                                    Photo photo = Photo.getPhotoFromJsonObject(photos.getJSONObject(i));
                                                    // Each photo keeps its album id, which both adapters
                                                    // pass to ImageAsyncTask.
                                                    photo.setAlbumId(albumId);
                                                    mPhotos.add(photo);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Shop... values) {
            super.onProgressUpdate(values);
            // publishProgress is called with exactly one shop, so values[0] is that shop.
            Shop shop = values[0];
            if (!TextUtils.isEmpty(shop.getDescription())) {
                mDetailTextView.setText(shop.getDescription());
                mDetailTextView.setVisibility(View.VISIBLE);
                mShopDetailLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // With no photos, the adapters are never created and the strip and pager stay unused.
            if (!mPhotos.isEmpty()) {
                initListViewAndViewPager();
            }
        }
    }

    private class ShopImageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, which fits a list that does not change after it is
            // attached.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView = null;
            if (convertView==null) {
                imageView = new ImageView(ShopDetailActivity.this);

            } else {
                imageView = (ImageView)convertView;
                // A recycled view is cleared first so the previous photo does not show while the
                // new one loads.
                imageView.setImageBitmap(null);
            }



            Photo photo = mPhotos.get(position);

            // Keeps the aspect ratio at a fixed height by multiplying before dividing. With
            // width120dp 360 and an 800x600 photo, 360*800/600 gives 480. Dividing first, 800/600
            // would give 1 and the width would be 360.
            int imgWidth = width120dp*photo.getWidth()/photo.getHeight();

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(imgWidth, width120dp);
            imageView.setLayoutParams(layoutParams);

            // Asks the server for an image twice the displayed width, for example 960 for a
            // 480-pixel thumbnail.
            String photoUrl = ImageUtils.getPhotoUrlByWidth(photo.getPath(), imgWidth*2);


            // A new load starts on every getView call, including for recycled views.
            ImageAsyncTask task = new ImageAsyncTask(ShopDetailActivity.this, imageView, photo.getAlbumId());
            task.execute(photoUrl);


            return imageView;
        }
    }

    private class ShopImageViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Each page object is the ImageView itself, so identity comparison is enough.
            return v==obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bitmap is released before the page view is removed from the pager.
            ImageView imageView = (ImageView)object;
            imageView.setImageBitmap(null);
            container.removeView(imageView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ShopDetailActivity.this);
            // Tapping a full-screen photo closes the overlay, like the back key.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissViewPager();
                }
            });
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);

            Photo photo = mPhotos.get(position);

            // Uses the same height-scaled width as the strip, so width<<1 requests the same image
            // size as the thumbnail, not one sized to the pager.
            int width = photo.getWidth()*width120dp/photo.getHeight();
            String photoUrl = ImageUtils.getPhotoUrlByWidth(photo.getPath(), width<<1);

            ImageAsyncTask task = new ImageAsyncTask(ShopDetailActivity.this, imageView, photo.getAlbumId());
            task.execute(photoUrl);
            // The page must be added to the container before it is returned, as PagerAdapter
            // requires.
            container.addView(imageView);
            return imageView;
        }
    }
}
