/*
 * Shows a shop's coupons in two panels: a grid of coupons the user already holds and a sliding
 * list of coupons not yet collected, both filled from JSON sent by the app server. onCreate checks
 * the network, then either loads the user's membership first through GetUserInfoTask or starts
 * both coupon downloads directly. Each download task replaces its backing list and then calls the
 * matching update...Layout method, which creates the adapter on first use and afterwards only
 * notifies it. Every collecting path ends in collectCouponSuccess, which moves the coupon between
 * the two lists and refreshes both. Membership state lives in the static
 * MyApplication.mMembership, which many paths read and GetUserInfoTask rewrites.
 */
package com.elvevia.ui.coupon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.Membership;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.net.Download;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.net.HttpPostAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.ui.membership.BindMobileActivity;
import com.elvevia.ui.membership.LoginActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.DateParser;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponHomeActivity extends BaseActivity {
	private TextView mTopTitleView;
	private GridView mCouponsGridView;
	private ListView mCouponsListView;
	private LinearLayout mNoCouponLinearLayout;
	/**
	 * Backs the grid adapter, which reads it live through getCount and getItem; GetMyCouponsTask
	 * clears and refills it, and collectCouponSuccess appends to it.
	 */
	private ArrayList<Coupon> mMyCoupons = new ArrayList<Coupon>();
	/**
	 * Backs the list adapter; both the per-user uncollected download and, for guests, the
	 * shop-wide download fill it.
	 */
	private ArrayList<Coupon> mNoCollectedCoupons = new ArrayList<Coupon>();
	/**
	 * Keyed by coupon id; when an entry exists, the grid shows it instead of starting a download
	 * for that coupon.
	 */
	private HashMap<String, Bitmap> mCachedBitmaps= new HashMap<String, Bitmap>();
	private SlidingDrawer mSlidingDrawer;
	private CouponsGridAdapter mGridAdapter;
	private NotCollectedCouponsListAdapter mListAdapter;
	/**
	 * Pixel sizes computed from 150dp and 120dp in onCreate; only the width is passed on to the
	 * photo URL builders.
	 */
	private int mRecommendWidth, mRecommendHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		MobclickAgent.onEvent(this, "elvevia_clubcard");
		// Computed before initViews and before any task starts, so the adapters created later
		// already see the final values.
		mRecommendWidth = ZoeUtils.Dp2Px(this, 150);
		mRecommendHeight = ZoeUtils.Dp2Px(this, 120);
		initViews();
		// A network type of -1 is treated as "no connection" throughout this class; in that case
		// no task starts and both panels keep their initial state.
		if (ZoeUtils.getNetworkType(this) == -1) {
			ToastManager.makeToast(this, getResources().getString(
					R.string.network_not_found));
		} else {
			// With no cached membership, the user info is fetched first, and GetUserInfoTask then
			// chooses between the per-user lists and the shop's full list.
			if (MyApplication.mMembership == null) {
				getUserInfo();
			} else {
				getMyCoupons();
				getNoCollectedCoupons();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTopTitleView = (TextView) findViewById(R.id.top_title);
		mTopTitleView.setText(R.string.my_coupon);
		// Members open their cards directly. Everyone else sees a dialog whose negative button
		// carries the accept action, while the positive button only closes it.
		Button membershipCard = (Button) findViewById(R.id.top_right_button);
		membershipCard.setVisibility(View.VISIBLE);
		mCouponsGridView = (GridView) findViewById(R.id.coupon_gridview);
		mCouponsListView = (ListView) findViewById(R.id.coupon_listview);
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		mNoCouponLinearLayout = (LinearLayout) findViewById(R.id.no_coupon_layout);
		membershipCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (MyApplication.mMembership != null && MyApplication.mMembership.isMember()) {
					startActivity(new Intent(CouponHomeActivity.this, MembershipCardsActivity.class));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(CouponHomeActivity.this);
					builder.setMessage("拥有会员卡后可领取超值优惠券，还能扫描店家优惠二维码享受更多优惠！");
					builder.setNegativeButton("领取", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Guests are sent to login first; a logged-in non-member gets a card
							// requested right away.
							if (MyApplication.mMembership == null) {
								toLogin();
							} else {
								MobclickAgent.onEvent(CouponHomeActivity.this, "elvevia_open_club");
								getMembershipCard();
							}
						}
					});
					builder.setPositiveButton("取消", null);
					builder.show();
				}
			}
		});
	}
	
	/**
	 * Shows the same prompt as the membership button, but accepting runs
	 * RegisterMemberDialogAndGetMembershipTask, which requests the card and collects this coupon
	 * in one background pass.
	 */
	private void showRegisterMemberDialogAndGetMembership(final Coupon coupon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("拥有会员卡后可领取超值优惠券，还能扫描店家优惠二维码享受更多优惠！");
		builder.setNegativeButton("领取", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ZoeUtils.getNetworkType(CouponHomeActivity.this) != -1) {
					MobclickAgent.onEvent(CouponHomeActivity.this, "elvevia_open_club");
					new RegisterMemberDialogAndGetMembershipTask(coupon).execute();
				} else {
					ToastManager.makeToast(CouponHomeActivity.this, getResources().getString(
							R.string.network_not_found));
				}
			}
		});
		builder.setPositiveButton("取消", null);
		builder.show();
	}
	
	private void toLogin() {
		this.toLogin(null);
	}
	
	/**
	 * The result returns to onActivityResult under REQUEST_CODE_LOGIN, where a RESULT_OK reloads
	 * both coupon lists.
	 */
	private void toLogin(Coupon coupon) {
		Intent intent = new Intent(this, BindMobileActivity.class);
		intent.putExtra("from_activity", LoginActivity.FROM_ACTIVITY_COUPON);
		if (coupon != null) {
			intent.putExtra("coupon", coupon);
		}
		this.startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
	}

	private void getMembershipCard() {
		if (ZoeUtils.getNetworkType(this) != -1) {
			String url = String.format("%suser/vip", Constants.APP_HOST);
			HashMap<String, String> params = new HashMap<String, String>();
			// The shop is sent as a hand-built JSON string. JSONObject.quote adds the surrounding
			// quotes and escapes the text, so ids or names containing quotes or backslashes still
			// form valid JSON.
			params.put(
					"shop",
					String.format(
							"{\"_id\":%s, \"name\":%s}",
							JSONObject.quote(MyApplication.mAlbumApplication.getShop().getId()),
							JSONObject.quote(MyApplication.mAlbumApplication.getShop().getName())));
			new GetMembershipCardTask(url).execute(params);
		} else {
			ToastManager.makeToast(this, getResources().getString(
					R.string.network_not_found));
		}
	}

	/**
	 * An empty list shows the placeholder and hides the grid. The adapter and its click listener
	 * are created only on the first non-empty call; later calls just notify the existing adapter.
	 */
	private void updateMyCouponLayout() {
		if (mMyCoupons.isEmpty()) {
			mNoCouponLinearLayout.setVisibility(View.VISIBLE);
			mCouponsGridView.setVisibility(View.GONE);
		} else {
			if (mGridAdapter == null) {
				mNoCouponLinearLayout.setVisibility(View.GONE);
				mCouponsGridView.setVisibility(View.VISIBLE);
				mGridAdapter = new CouponsGridAdapter();
				mCouponsGridView.setAdapter(mGridAdapter);
				mCouponsGridView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(
										CouponHomeActivity.this,
										CouponDetailActivity.class);
								// The coupon is looked up by the clicked position in the live list
								// and sent with a flag marking it as already collected.
								intent.putExtra("coupon",
										mMyCoupons.get(position));
								intent.putExtra("hascollected", true);
								startActivity(intent);
							}
						});
			} else {
				mGridAdapter.notifyDataSetChanged();
			}
		}
	}

	private void updateNoCollectedCouponLayout() {
		// The adapter is created when the first non-empty list arrives. After that, every call
		// notifies it, including when the list has become empty, so removed rows disappear.
		if (!mNoCollectedCoupons.isEmpty() || mListAdapter != null) {
			if (mListAdapter == null) {
				mListAdapter = new NotCollectedCouponsListAdapter();
				mCouponsListView.setAdapter(mListAdapter);
				mCouponsListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							// Rows handle their own clicks through the listener that the list
							// adapter sets on each row view, so this handler does nothing.
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
							}
						});
			} else {
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The three loaders differ only in their URL: "yes" lists coupons the user holds, "no" lists
	 * those not yet held, and the coupon/shop path used for guests lists them all. The shop id
	 * comes from the application's current shop.
	 */
	private void getMyCoupons() {
		String url = String.format("%suser/coupon/yes/%s", Constants.APP_HOST,
				MyApplication.mAlbumApplication.getShop().getId());
		new GetMyCouponsTask(url).execute();
	}

	/**
	 * Uses the same task as the uncollected loader, so guests see every shop coupon in the list
	 * together with its collect button.
	 */
	private void getAllCoupons() {
		String url = String.format("%scoupon/shop/%s", Constants.APP_HOST,
				MyApplication.mAlbumApplication.getShop().getId());
		new GetNoCollectedCouponsTask(url).execute();
	}

	private void getNoCollectedCoupons() {
		String url = String.format("%suser/coupon/no/%s", Constants.APP_HOST,
				MyApplication.mAlbumApplication.getShop().getId());
		new GetNoCollectedCouponsTask(url).execute();
	}

	private class GetMyCouponsTask extends HttpGetAsyncTask {

		public GetMyCouponsTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A null result or a false success flag leaves the previous list untouched. The layout
			// is still refreshed below, so a failed first load shows the empty placeholder.
			if (result != null) {
				try {
					boolean success = result.getBoolean("success");
					if (success) {
						JSONArray array = result.getJSONArray("data");
						if (null != array) {
							mMyCoupons.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject couponObject = array.getJSONObject(i);
								Coupon coupon = Coupon
										.getCouponFromJsonObject(couponObject);
								mMyCoupons.add(coupon);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs on every response, which is how the empty placeholder is first shown.
			updateMyCouponLayout();
		}
	}

	private class GetNoCollectedCouponsTask extends HttpGetAsyncTask {

		public GetNoCollectedCouponsTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Same handling as the held-coupon task. With no adapter yet and an empty list, the
			// refresh below does nothing.
			if (result != null) {
				try {
					boolean success = result.getBoolean("success");
					if (success) {
						JSONArray array = result.getJSONArray("data");
						if (null != array) {
							mNoCollectedCoupons.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject couponObject = array.getJSONObject(i);
								Coupon coupon = Coupon
										.getCouponFromJsonObject(couponObject);
								mNoCollectedCoupons.add(coupon);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			updateNoCollectedCouponLayout();
		}
	}

	/**
	 * Reads mMyCoupons directly, so it must be notified after any change to that list.
	 */
	private class CouponsGridAdapter extends BaseAdapter {

		CouponsGridAdapter() {
		}

		@Override
		public int getCount() {
			return mMyCoupons.size();
		}

		@Override
		public Object getItem(int position) {
			return mMyCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview = null;
			// The cover ImageView is stored as the view tag. A recycled view without a tag is
			// treated like a missing one and inflated afresh.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(CouponHomeActivity.this)
						.inflate(R.layout.coupon_grid_item, null);
				imageview = (ImageView) convertView
						.findViewById(R.id.coupon_cover);
				convertView.setTag(imageview);
			} else {
				imageview = (ImageView) convertView.getTag();
			}
			// Position 0 is loaded while the grid has no children yet, or into a recycled cell that
			// still shows another cover
			if (position != 0 || position == parent.getChildCount() || imageview.getDrawable() != null) {
				Coupon coupon = mMyCoupons.get(position);
				// A bitmap already stored for this coupon id is shown without any network work.
				if (mCachedBitmaps.containsKey(coupon.getId())) {
					imageview.setImageBitmap(mCachedBitmaps.get(coupon.getId()));
				} else {
					if (null != coupon && null != coupon.getPhotos() && !coupon.getPhotos().isEmpty()) {
						// The anonymous subclass replaces the background load. On a download it
						// writes the rotated image into the HTTP client's file cache before
						// storing it in the image manager's memory cache.
						ImageAsyncTask task = new ImageAsyncTask(
								CouponHomeActivity.this, imageview, coupon
										.getPhotos().get(0).getAlbumId()) {
							
							@Override
							protected Bitmap doInBackground(String... params) {
							    url = params[0];
							    if (TextUtils.isEmpty(url))
							        return null;
							    HttpGet httpGet = new HttpGet(url);
							    // The cache file is chosen by the URL path alone, so URLs that
							    // differ only in their query string share one file.
							    File localFile = ((MyApplication)getApplication()).getHttpClient().getCacher().getFile(httpGet.getURI().getPath());
							    InputStream is = null;
							    FileOutputStream fos = null;
							    try {
							        if (localFile.exists()) {
							            // A file that another load is still writing decodes to null.
							            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
							            if (bitmap != null) {
							                mImageManager.saveBitmapCache(url, bitmap, null);
							            }
							            return bitmap;
							        }
							        // The file is created before the download starts, so a
							        // concurrent load for the same path finds it present and takes
							        // the decode branch above.
							        localFile.createNewFile();
							        is = ((MyApplication)getApplication()).getHttpClient().execute(httpGet).getEntity().getContent();
							        fos = new FileOutputStream(localFile);
							        ByteArrayOutputStream baos = new ByteArrayOutputStream();
							        int c;
							        // The whole response is collected in memory because the image
							        // must be decoded, rotated and re-encoded before anything is
							        // written to the file.
							        while ((c = is.read()) != -1) {
							            baos.write((byte) c);
							        }
							        byte[] buffer = baos.toByteArray();
							        baos.close();
							        Bitmap decoded = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							        if (null != decoded) {
							            // The cached file holds the rotated image re-encoded as
							            // JPEG at quality 90, not the downloaded bytes, so later
							            // cache hits decode the already rotated version.
							            Bitmap bitmap = ImageUtils.rotateBitmap(decoded, 10f);
							            decoded.recycle();
							            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							            mImageManager.saveBitmapCache(url, bitmap, null);
							            return bitmap;
							        }
							    } catch (IllegalStateException e) {
							        e.printStackTrace();
							    } catch (ClientProtocolException e) {
							        e.printStackTrace();
							    } catch (IOException e) {
							        e.printStackTrace();
							    } finally {
							        // Both streams are closed on success and on failure. The
							        // delete below is reached only when no bitmap was returned
							        // from the try block.
							        if (fos != null) {
							            try {
							                fos.close();
							            } catch (IOException e) {
							                e.printStackTrace();
							            }
							        }
							        if (is != null) {
							            try {
							                is.close();
							            } catch (IOException e) {
							                e.printStackTrace();
							            }
							        }
							    }
							    // A failed download or decode leaves no empty cache file behind.
							    localFile.delete();
							    return null;
							}
							
							@Override
							protected void onPostExecute(Bitmap result) {
								if (null != result) {
									// Uses the task's own imageView field. Only a non-null result
									// touches it, so a failed load leaves whatever the cell
									// already showed.
									imageView.setImageBitmap(result);
								} 
							}
				
						};
						
						// Uses getCouponUrl, which can widen the request for wide photos, while
						// the list adapter asks for the plain target width.
						String couponUrl = getCouponUrl(coupon.getPhotos().get(0),
								mRecommendWidth);
						task.execute(couponUrl);
					}
				}
			}
			return convertView;
		}

	}

	private class NotCollectedCouponsListAdapter extends BaseAdapter {

		NotCollectedCouponsListAdapter() {
		}

		@Override
		public int getCount() {
			return mNoCollectedCoupons.size();
		}

		@Override
		public Object getItem(int position) {
			return mNoCollectedCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A Holder is built once per inflated row. The listeners attached here read the coupon
			// from the button's tag at click time, so a recycled row acts on whichever coupon was
			// bound to it last.
			if (convertView == null || convertView.getTag() == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(CouponHomeActivity.this)
						.inflate(R.layout.coupon_list_item, null);
				holder.topPadding = (TextView)convertView.findViewById(R.id.top_padding);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.coupon_cover);
				holder.couponTitle = (TextView) convertView
						.findViewById(R.id.coupon_title);
				holder.couponDesc = (TextView) convertView
						.findViewById(R.id.coupon_description);
				holder.lastTotal = (TextView) convertView
						.findViewById(R.id.last_total);
				holder.lastDay = (TextView) convertView
						.findViewById(R.id.last_day);
				holder.collectBtn = (Button) convertView
						.findViewById(R.id.collection_coupon_btn);
				holder.collectBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// There are three outcomes: a member collects directly, a logged-in
						// non-member gets the register dialog, and a guest goes to login with the
						// coupon attached.
						Coupon coupon = (Coupon) view.getTag();
						if (MyApplication.mMembership != null) {
							if (MyApplication.mMembership.isMember()) {
								collectCoupon(coupon);
							} else {
								showRegisterMemberDialogAndGetMembership(coupon);
							}
						} else {
							toLogin(coupon);
						}
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CouponHomeActivity.this,
								CouponDetailActivity.class);
						// The row click reaches its coupon through the row tag, then the Holder,
						// then the button tag. The detail screen's RESULT_OK is later handled as a
						// successful collection.
						intent.putExtra(
								"coupon",
								(Coupon) ((Holder) v.getTag()).collectBtn
										.getTag());
						intent.putExtra("hascollected", false);
						startActivityForResult(intent, Constants.REQUEST_CODE_COUPON_DETAIL);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Coupon coupon = mNoCollectedCoupons.get(position);
			if (null != coupon && null != coupon.getPhotos()
					&& !coupon.getPhotos().isEmpty()) {
				// Unlike the grid, every bind starts a new download here and does not check
				// mCachedBitmaps.
				ImageAsyncTask task = new ImageAsyncTask(CouponHomeActivity.this, holder.cover, coupon.getPhotos().get(0).getAlbumId());
				String couponUrl = ImageUtils.getPhotoUrl(coupon.getPhotos()
						.get(0), mRecommendWidth);
				task.execute(couponUrl);
			}
			holder.couponTitle.setText(coupon.getName());
			holder.couponDesc.setText(coupon.getTitle());
			holder.lastTotal
					.setText(String.format("还剩%d张", coupon.getOver()));
			// The remaining time in milliseconds is passed to DateParser.getDays; a coupon already
			// past its end gives a negative difference.
			holder.lastDay.setText(String.format(
					"还剩%d天",
					DateParser.getDays(coupon.getEnd()
							- System.currentTimeMillis())));
			holder.collectBtn.setTag(coupon);
			
			// The padding must be reset for every other position because row views are recycled,
			// and a reused first row would otherwise keep it.
			if (position == 0) {
				holder.topPadding.setVisibility(View.VISIBLE);
			} else {
				holder.topPadding.setVisibility(View.GONE);
			}
			return convertView;
		}

		class Holder {
			private ImageView cover;
			private TextView couponTitle;
			private TextView couponDesc;
			private TextView lastTotal;
			private TextView lastDay;
			private Button collectBtn;
			private TextView topPadding;
		}
	}

	/**
	 * Requests a photo at least targetWidth wide, keeping the original aspect ratio for photos
	 * wider than 5:4. Example with a target of 150: a 1000x500 photo gives 4000 > 2500, so the
	 * width becomes 1000*150/500 = 300. A 400x400 photo gives 1600 > 2000, which is false, so the
	 * width stays 150.
	 */
	private String getCouponUrl(Photo photo, int targetWidth) {
		int couponWidth = targetWidth;
		int couponHeight = targetWidth;
		// Multiplying both sides compares the width-to-height ratio with 5/4 without floating
		// point.
		if (photo.getWidth() * 4 > photo.getHeight() * 5) {
			couponHeight = targetWidth;
			couponWidth = photo.getWidth() * couponHeight / photo.getHeight();
		} else {
			couponWidth = targetWidth;
		}
		return ImageUtils.getPhotoUrlByWidth(photo.getPath(),couponWidth);
	}

	/**
	 * Both lists are changed before either layout refresh, so each adapter sees the final state.
	 * ArrayList.remove matches by Coupon.equals, and a coupon that is not found leaves the
	 * uncollected list unchanged.
	 */
	private void collectCouponSuccess(Coupon coupon) {
		this.mMyCoupons.add(coupon);
		this.mNoCollectedCoupons.remove(coupon);
		this.updateMyCouponLayout();
		this.updateNoCollectedCouponLayout();
	}

	/**
	 * Posts to the coupontake endpoint for one coupon while a progress dialog is shown, then moves
	 * the coupon on success.
	 */
	private class CollectCouponTask extends HttpPostAsyncTask {

		private Coupon coupon;
		private ProgressDialog dialog;

		public CollectCouponTask(String url, Coupon coupon) {
			super(url);
			this.coupon = coupon;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(CouponHomeActivity.this);
			dialog.setMessage("正在领取优惠券，请稍候...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			// The dialog is dismissed only while the activity is not finishing, so a dialog
			// belonging to a closing screen is left alone.
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}

			if (null != result) {
				try {
					boolean success = result.getBoolean("success");
					if (success) {
						ToastManager
								.makeToast(CouponHomeActivity.this, "优惠券领取成功");
						collectCouponSuccess(coupon);
					} else {
						// Shows the server's message on failure. A missing msg key throws
						// JSONException, which is caught below and replaced by the generic failure
						// toast.
						ToastManager.makeToast(CouponHomeActivity.this,
								result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastManager.makeToast(CouponHomeActivity.this, "优惠券领取失败!");
				}
			} else {
				ToastManager.makeToast(CouponHomeActivity.this, "优惠券领取失败!");
			}
		}
	}

	private void collectCoupon(Coupon coupon) {
		if (ZoeUtils.getNetworkType(this) != -1) {
			String url = String.format("%suser/coupontake/%s",
					Constants.APP_HOST, coupon.getId());
			new CollectCouponTask(url, coupon).execute();
		} else {
			ToastManager.makeToast(this, getResources().getString(
					R.string.network_not_found));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results act here; a cancelled login or detail screen changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_LOGIN) {
				getMyCoupons();
				getNoCollectedCoupons();
			} else if (requestCode == Constants.REQUEST_CODE_COUPON_DETAIL) {
				// The detail screen returns the collected coupon as a serializable extra, and it
				// then goes through the same move as a direct collection.
				Coupon coupon = (Coupon) data.getSerializableExtra("coupon");
				collectCouponSuccess(coupon);
			}
		}
	}

	/**
	 * Sends the same card request as the register task but collects no coupon. On success it
	 * stores the new vip level when one is sent.
	 */
	private class GetMembershipCardTask extends HttpPostAsyncTask {

		public GetMembershipCardTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			if (result != null) {
				try {
					boolean success = result.getBoolean("success");
					if (success) {
						ToastManager.makeToast(CouponHomeActivity.this, "领取会员卡成功~");
						// isNull is true both for a missing key and for a JSON null, so the vip
						// level is updated and saved only when the server sent a value.
						if (!result.isNull("vip")) {
							int vip = result.optInt("vip");
							MyApplication.mMembership.setVip(vip);
							MyApplication.mMembership.saveMembership(CouponHomeActivity.this);
						}
					} else {
						ToastManager
								.makeToast(CouponHomeActivity.this, result.optString("msg", "领取会员卡失败！"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void getUserInfo() {
		new GetUserInfoTask().execute();
	}
	
	/**
	 * The network call and the preference writes run on the background thread, while the choice of
	 * coupon loaders runs in onPostExecute on the UI thread.
	 */
	private class GetUserInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String url = Constants.APP_HOST + "user/info";
			String responseForGet = Download.getResponseForGet(url, null);
			if (!TextUtils.isEmpty(responseForGet)) {
				try {
					JSONObject jsonObject = new JSONObject(responseForGet);
					SharedPreferences sharedPreferences = getSharedPreferences(
							"ixdavex", MODE_PRIVATE);
					// The stored membership JSON mirrors the static field: it is written on
					// success and removed when the server reports failure.
					if (jsonObject.getBoolean("success")) {
						JSONObject dataJsonObject = jsonObject.getJSONObject("data");
						sharedPreferences.edit()
								.putString("membership",
										dataJsonObject.toString()).commit();
						MyApplication.mMembership = Membership
								.getMembershipFromJsonObject(dataJsonObject);
					} else {
						// Clearing happens only when a membership is held in memory. An empty or
						// unparsable response changes neither the preferences nor the field.
						if (MyApplication.mMembership != null) {
							sharedPreferences.edit()
									.remove("membership").commit();
							MyApplication.mMembership = null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Once the screen is finishing, no coupon tasks are started that would update it.
			if (!isFinishing()) {
				if (MyApplication.mMembership == null) {
					getAllCoupons();
				} else {
					getMyCoupons();
					getNoCollectedCoupons();
				}
			}
		}
	}
	
	/**
	 * Makes two POSTs in sequence on the background thread, first the card and then the coupon
	 * take, and returns true only when both report success.
	 */
	private class RegisterMemberDialogAndGetMembershipTask extends AsyncTask<Void, Void, Boolean> {
		
		private Coupon coupon;
		
		public RegisterMemberDialogAndGetMembershipTask(Coupon coupon) {
			this.coupon = coupon;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = String.format("%suser/vip", Constants.APP_HOST);
			HashMap<String, String> requestParams = new HashMap<String, String>();
			requestParams.put(
					"shop",
					String.format(
							"{\"_id\":%s, \"name\":%s}",
							JSONObject.quote(MyApplication.mAlbumApplication.getShop().getId()),
							JSONObject.quote(MyApplication.mAlbumApplication.getShop().getName())));
			// The reply is parsed directly; a reply that is not JSON throws JSONException, and the
			// task then returns false.
			String result = Download.getResponseForPost(url, requestParams);
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						if (!jsonObject.isNull("vip")) {
							int vip = jsonObject.optInt("vip");
							MyApplication.mMembership.setVip(vip);
							MyApplication.mMembership.saveMembership(CouponHomeActivity.this);
						}
						// The coupon is taken only after the card succeeds. If the card succeeds
						// but the take fails, the vip level is already saved, yet false is
						// returned and the lists stay unchanged.
						result = Download.getResponseForPost(String.format("%suser/coupontake/%s",
								Constants.APP_HOST, coupon.getId()), null);
						JSONObject takeCouponJsonObject = new JSONObject(result);
						if (takeCouponJsonObject != null) {
							success = takeCouponJsonObject.getBoolean("success");
							if (success) {
								return true;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On false nothing is shown and neither list changes.
			if (result) {
				ToastManager.makeToast(CouponHomeActivity.this, "领取优惠券成功~");
				collectCouponSuccess(coupon);
			}
		}
	}
}
