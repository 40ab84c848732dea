/*
 * Launch screen that sets up the external-storage folders and then either shows a three-page
 * first-run guide or goes straight to GallayActivity and starts FloatingService. The "guide" key
 * in the "ixdavex" preferences picks the path, and only the last guide page's button writes it.
 * When a network is available it also starts background work: it registers the device or sends an
 * open record, fetches share text for the shop, posts the last known location and refreshes
 * membership data. While the guide shows, up to eleven album photos are prefetched into the image
 * cache. This happens at once, or later through the application's photo-download listener.
 */
package com.elvevia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.bin.Membership;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.net.Download;
import com.elvevia.net.HttpGetAsyncTask;
import com.elvevia.net.HttpPostAsyncTask;
import com.elvevia.record.ISendRecord;
import com.elvevia.record.SendRecord;
import com.elvevia.service.FloatingService;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.ViewSwitcherHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	
	/**
	 * Private "ixdavex" preferences that hold the "guide" flag and the "shared_json" share text
	 * read by onCreate and GetSharedMsgTask.
	 */
	private SharedPreferences mPreferences;
	private ViewPager mViewPager;
	private RelativeLayout mViewPagerRelativeLayout;
	private LinearLayout mPositionLinearLayout;
	private ViewSwitcherHelper mViewSwitcherHelper;
	/**
	 * Photos used for prefetching; onCreate replaces this with the album's list, and the download
	 * listener fills it only while it is still empty.
	 */
	private ArrayList<Photo> mPhotos = new ArrayList<Photo>();
	/**
	 * One guide page per drawable; its length sets the page count, the number of indicator dots
	 * and which page gets the start button.
	 */
	private int[] guide = { R.drawable.guide_image1, R.drawable.guide_image2, R.drawable.guide_image3 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Counted on every creation, before the storage check, so launches that finish at once are
		// still counted.
		MobclickAgent.onEvent(this, "elvevia_start_count");
		mPreferences = getSharedPreferences("ixdavex", MODE_PRIVATE);
		
		mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		mViewPagerRelativeLayout = (RelativeLayout) findViewById(R.id.viewpager_layout);
		mPositionLinearLayout = (LinearLayout) findViewById(R.id.image_position_layout);
		
		// 初始化sd卡目录
		if (!initSDCard()) {
			// Without mounted external storage the activity ends here, and none of the network,
			// shortcut or guide work runs.
			ToastManager.makeToast(this, "请插入SD卡");
			finish();
		} else {
			//检查并添加快捷方式
			checkShortCut();
			
			// 网络不可用时 不再往后走
			if (ZoeUtils.getNetworkType(this) != -1) {
				// A non-empty "short" in the "bind_dev" preferences means only an open record
				// is sent. Otherwise the device is registered first, and its callback sends the
				// open record.
				SharedPreferences bindDev = getSharedPreferences("bind_dev", MODE_PRIVATE);
				if(bindDev.contains("short") && !TextUtils.isEmpty(bindDev.getString("short", ""))){
					sendOpenRecord();
				} else {
					//发送设备信息
					sendDeviceInfo();
				}
				// Each of these three calls starts its own background work; none waits for the
				// device registration above or for the others.
				setSharedMsg();
				getLocation();
				getUserInfo();
			}
			
			if (!mPreferences.contains("guide")) {// 第一次进入此应用
				showGuideView();
				// An empty result means the album photos are not ready yet, so prefetching waits
				// for the application's download callback.
				mPhotos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
				if(mPhotos.isEmpty()) {
					((MyApplication)getApplication()).setOnDownloadPhotoListener(new MyApplication.OnDownloadPhotoListener() {
						@Override
						public void onDownloadPhotoSuccess() {
							ArrayList<Photo> photos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
							// The isEmpty check means only the first success callback that finds
							// photos fills the list and triggers loadImages.
							if(photos != null && mPhotos.isEmpty()) {
								mPhotos.addAll(photos);
								loadImages();
							}
						}
					});
					
				} else {
					loadImages();
				}
			} else {// 第二次以上点击软件
				// finish() only asks the activity to close, so the service below still starts in
				// this same call.
				startActivity(new Intent(MainActivity.this, GallayActivity.class));
				finish();
				
				//大头针服务
				Intent intent = new Intent(MainActivity.this, FloatingService.class);
				startService(intent);
			}
		}
	}
	
	
	/**
	 * Returns true only when the storage state is MEDIA_MOUNTED. In that case it points the static
	 * FileManager paths at an "ixdavex" folder on the storage root and creates its five
	 * subfolders. On false the paths are left as they were.
	 */
	private boolean initSDCard() {
		boolean sdEnabled = false;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			sdEnabled = true;
			FileManager.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixdavex";
			FileManager.APK_PATH = FileManager.ROOT_PATH + "/apks";
			FileManager.AVATAR_PATH = FileManager.ROOT_PATH + "/avatars";
			FileManager.IMAGE_PATH = FileManager.ROOT_PATH + "/tmp_images";
			FileManager.VIDEO_PATH = FileManager.ROOT_PATH + "/tmp_videos";
			FileManager.MP3_PATH = FileManager.ROOT_PATH + "/tmp_mp3";
			FileManager.makeDirs(FileManager.APK_PATH);
			FileManager.makeDirs(FileManager.AVATAR_PATH);
			FileManager.makeDirs(FileManager.IMAGE_PATH);
			FileManager.makeDirs(FileManager.VIDEO_PATH);
			FileManager.makeDirs(FileManager.MP3_PATH);
		} else {
			sdEnabled = false;
		}
		return sdEnabled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Every exit from this screen, including the guide and returning-user paths, uses a fade
	 * transition instead of the default one.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Shows the pager overlay, sets up the dot indicator with dot 0 active, and installs an
	 * adapter that inflates one home_guide_item per guide drawable.
	 */
	private void showGuideView() {
		mViewPagerRelativeLayout.setVisibility(View.VISIBLE);
		mViewSwitcherHelper = new ViewSwitcherHelper(this, mPositionLinearLayout);
		mViewSwitcherHelper.setOnAndOffDrawable(R.drawable.dot_brown_visiable, R.drawable.dot_pink);
		mViewSwitcherHelper.setViewSwitcherTip(guide.length, 0);
		mViewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return guide.length;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Clearing the bitmap before removing the page lets its image be released once the
				// page leaves the pager's retained range.
				View view = (View) object;
				ImageView image = (ImageView) view.findViewById(R.id.imageview);
				image.setImageBitmap(null);
				container.removeView(view);
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page is inflated without a parent and added to the container by hand at the
				// end, because instantiateItem must add it itself; the returned view is the key
				// that isViewFromObject compares.
				View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.home_guide_item, null);
				ImageView image = (ImageView) view.findViewById(R.id.imageview);
				image.setImageResource(guide[position]);
				Button start = (Button) view.findViewById(R.id.start_app);
				// Only the last page (index 2 with three drawables) shows the start button; the
				// other pages keep the layout's own visibility for it.
				if (position == guide.length - 1) {
					start.setVisibility(View.VISIBLE);
					start.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// 新手引导结束后，修改引导显示标记，进入相册
							mViewPagerRelativeLayout.setVisibility(View.GONE);
							// commit writes the flag synchronously before the fade starts, so the
							// next launch takes the returning-user path even if the process ends
							// during the animation.
							mPreferences.edit().putBoolean("guide", true).commit();
							Animation alphaAnimation = AnimationUtils
									.loadAnimation(MainActivity.this, android.R.anim.fade_out);
							alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									// The adapter is detached and the field cleared before
									// leaving, so nothing in this activity may use mViewPager
									// after the fade ends.
									mViewPager.setAdapter(null);
									mViewPager = null;
									// 进入软件
									startActivity(new Intent(MainActivity.this, GallayActivity.class));
									finish();

									//大头针服务
									Intent intent = new Intent(MainActivity.this, FloatingService.class);
									startService(intent);
								}
							});
							mViewPagerRelativeLayout.startAnimation(alphaAnimation);
						}
					});
				}
				container.addView(view);
				return view;
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the active indicator dot in step with the selected page.
				mViewSwitcherHelper.setCurrent(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	private void getLocation() {
		GetLocationTask task = new GetLocationTask();
		task.execute();
	}
	
	/**
	 * Picks the first enabled provider in the order network, GPS, passive, and reads only its
	 * cached last known location; no fresh fix is requested. It posts that location with app, shop
	 * and device details to the application_local endpoint. Nothing is posted when no provider is
	 * enabled or no cached location exists.
	 */
	private class GetLocationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			LocationManager locationManager = (LocationManager) MainActivity.this
					.getSystemService(Context.LOCATION_SERVICE);
			String provider = null;
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			} else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				provider = LocationManager.PASSIVE_PROVIDER;
			}
			// 没有可用的定位方式
			if (provider == null) {
				return null;
			}
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
				// APP_HOST is prefixed with no separator added, as in the other request URLs of
				// this class.
				String url = String.format("%sapplication_local", Constants.APP_HOST);

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("latitude", Double.toString(location.getLatitude()));// 纬度
				param.put("longitude", Double.toString(location.getLongitude()));// 经度

				PackageInfo packInfo = null;
				try {
					packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The app field is JSON text built with format; the version code and name are
				// added only when the package info lookup succeeded.
				if (packInfo != null) {
					param.put("app", String.format("{\"app_id\":\"%s\",\"app_name\":\"%s\", \"VersionCode\":\"%s\", "
							+ "\"VersionName\":\"%s\"}", MyApplication.mAlbumApplication.getApplication(),
							MyApplication.mAlbumApplication.getName(), packInfo.versionCode, packInfo.versionName));
				} else {
					param.put("app", String.format("{\"app_id\":\"%s\",\"app_name\":\"%s\"}",
							MyApplication.mAlbumApplication.getApplication(), MyApplication.mAlbumApplication.getName()));
				}

				param.put("shop", String.format("{\"shop_id\":\"%s\",\"shop_name\":\"%s\"}", MyApplication.mAlbumApplication
						.getShop().getId(), MyApplication.mAlbumApplication.getShop().getName()));

				// Build.VERSION.SDK is the API level in string form.
				param.put("device", String.format("{\"model\":\"%s\",\"sdk\":\"%s\",\"release\":\"%s\"}", Build.MODEL,
						Build.VERSION.SDK, Build.VERSION.RELEASE));

				List<Address> list;
				try {
					// Asks the geocoder for at most one match. If it throws IOException, the
					// address fields are skipped but the coordinates are still posted below.
					list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (list != null && !list.isEmpty()) {
						Address address = list.get(0);
						String city = address.getLocality();// 城市
						String province = address.getAdminArea();// 省
						String region = address.getSubLocality();// 区
						String street = address.getThoroughfare();// 街道
						String detail = address.getSubThoroughfare();// 更详细地址

						// Each address part is sent only when non-empty. For example, a match with
						// a province and city but no district or street sends just "province" and
						// "city".
						if (!TextUtils.isEmpty(province)) {
							param.put("province", province);
						}
						if (!TextUtils.isEmpty(city)) {
							param.put("city", city);
						}
						if (!TextUtils.isEmpty(region)) {
							param.put("district", region);
						}
						if (!TextUtils.isEmpty(street)) {
							param.put("street", street);
						}
						if (!TextUtils.isEmpty(detail)) {
							param.put("address", detail);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The post runs synchronously on the task's background thread, and its response is
				// ignored.
				Download.getResponseForPost(url, param);
			}
			return null;
		}
	}


	private void setSharedMsg() {
		// Properties are fetched for the current shop's id, so the shop must already be set on the
		// application data.
		String url = String.format("%sshop/%s/properties", Constants.APP_HOST, MyApplication.mAlbumApplication
				.getShop().getId());
		GetSharedMsgTask task = new GetSharedMsgTask(url);
		task.execute();
	}
	/**
	 * 获取分享信息
	 */
	private class GetSharedMsgTask extends HttpGetAsyncTask {

		public GetSharedMsgTask(String url) {
			super(url);
		}

		/**
		 * Runs on the main thread. When "success" is true, the data object is turned into text and
		 * its placeholders are filled: "${APPLICATION_NAME}" with the app name, and "${NAME}" with
		 * the baby name, or the customer name if that is empty. "${PARENT_NAME}" is filled with
		 * the parent name. Empty values leave their placeholder as is. For example, with baby name
		 * Lily, "${NAME}'s album" is stored as "Lily's album". A missing "success" key throws and
		 * is caught, so nothing is stored.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null && result.getBoolean("success")) {
					JSONObject data = result.optJSONObject("data");
					if (data != null) {
						String json = data.toString();
						if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getName())) {
							json = json.replace("${APPLICATION_NAME}", MyApplication.mAlbumApplication.getName());
						}
						if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getCustomer().getBabyName())) {
							json = json.replace("${NAME}", MyApplication.mAlbumApplication.getCustomer().getBabyName());
						} else if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getCustomer().getName())) {
							json = json.replace("${NAME}", MyApplication.mAlbumApplication.getCustomer().getName());
						}
						if (!TextUtils.isEmpty(MyApplication.mAlbumApplication.getCustomer().getParentName())) {
							json = json.replace("${PARENT_NAME}", MyApplication.mAlbumApplication.getCustomer().getParentName());
						}
						mPreferences.edit().putString("shared_json", json).commit();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 检测是否已经创建过快捷方式，只检测一次
	public void checkShortCut() {
		// The flag lives in the default preferences, not "ixdavex". It is set after the first
		// check whether or not a shortcut was added, so the check runs at most once until app data
		// is cleared.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean never_check_shortCut = sp.getBoolean("never_check_shortCut", false);
		if (!never_check_shortCut) {
			if (!hasInstallShortcut()) {
				addShortcut();
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("never_check_shortCut", true);
			editor.commit();
		}
	}

	/**
	 * 检测是否已经创建过图标了
	 */
	private boolean hasInstallShortcut() {
		// Looks up launcher favorites whose title equals the app name. The second launcher
		// authority is tried only when the first query returns a null cursor. Any matching row
		// counts as installed, and the cursor is closed whenever one was returned.
		boolean hasInstall = false;
		final String AUTUORITY = "com.android.launcher.settings";
		final Uri CONTENT_URI1 = Uri.parse("content://" + AUTUORITY + "/favorites?notify=true");
		final Uri CONTENT_URI2 = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
		Cursor cursor = getContentResolver().query(CONTENT_URI1, new String[] { "_id", "title", "iconResource" },
				"title=?", new String[] { getString(R.string.app_name) }, null);
		if (cursor == null) {
			cursor = getContentResolver().query(CONTENT_URI2,
					new String[] { "_id", "title", "iconResource" }, "title=?",
					new String[] { getString(R.string.app_name) }, null);
		}
		if (cursor != null && cursor.getCount() > 0) {
			hasInstall = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return hasInstall;
	}

	// 为相册添加快捷方式
	private void addShortcut() {
		// Asks the launcher through a broadcast to add a shortcut; "duplicate" false asks it not
		// to add a second one with the same name.
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcutIntent.putExtra("duplicate", false); // 不允许重复创建

		// The shortcut opens this activity as a MAIN/LAUNCHER intent, so taps go through the same
		// first-run check.
		ComponentName comp = new ComponentName(this, MainActivity.class);
		/* 点击快捷方式要跳转的Activity */
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent.setComponent(comp));

		/* 快捷方式图标 */
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcutIntent);
	}

	/**
	 * 设备信息上传
	 */
	private void sendDeviceInfo() {
		// Checks the network again, though onCreate only calls this when a network type was found.
		if (ZoeUtils.getNetworkType(this) != -1) {// 说明网络可用
			Map<String, String> map = new HashMap<String, String>();
			map.put("device", "Android手机" + "(" + android.os.Build.BRAND + ")");
			map.put("os", android.os.Build.VERSION.RELEASE);
			map.put("type", android.os.Build.MODEL);
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs the phone-state permission; its value is sent as "uuid" along with
			// brand, OS release and model.
			String deviceId = tm.getDeviceId();// 设备id
			map.put("uuid", deviceId);
			PostDeviceInfo task = new PostDeviceInfo(Constants.APP_HOST + "device");
			task.execute(map);
		}
	}

	/**
	 * On success, stores "short" and "_id" from the response data in "bind_dev" and then sends the
	 * open record. A failed request or a JSONException, such as missing "short", leaves "bind_dev"
	 * unchanged, so the next launch registers again.
	 */
	private class PostDeviceInfo extends HttpPostAsyncTask {
		public PostDeviceInfo(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getBoolean("success")) {
						JSONObject jsonObject = result.getJSONObject("data");
						SharedPreferences preference = getSharedPreferences("bind_dev", MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("short", jsonObject.getString("short"));
						editor.putString("_id", jsonObject.getString("_id"));
						editor.commit();
						//发送打开记录到数据库
						sendOpenRecord();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 发送打开记录进入数据库
	 */
	private void sendOpenRecord() {
		// The record is sent on a plain new thread, tagged with the open type and the qrcode
		// channel.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ISendRecord sendRecord = new SendRecord();
				sendRecord.sendRecord(MainActivity.this, SendRecord.type.open.getLocalString(), SendRecord.channel.qrcode.getLocalString());
			}
		}).start();
	}
	
	
	/**
	 * 获取用户信息
	 */
	private void getUserInfo(){
		GetUserInfoTask task = new GetUserInfoTask();
		task.execute();
	}
	/**
	 * Fetches user/info in the background. On success it stores the data JSON as "membership" in
	 * "ixdavex" and parses it into MyApplication.mMembership. On "success" false it clears both,
	 * but only if a membership was set. An empty response or bad JSON changes nothing.
	 */
	private class GetUserInfoTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			String url = Constants.APP_HOST + "user/info";
			String result = Download.getResponseForGet(url, null);
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject object = new JSONObject(result);
					SharedPreferences preferences = getSharedPreferences("ixdavex", Context.MODE_PRIVATE);
					if(object.getBoolean("success")){
						JSONObject dataObj = object.getJSONObject("data");
						preferences.edit().putString("membership", dataObj.toString()).commit();
						MyApplication.mMembership = Membership.getMembershipFromJsonObject(dataObj);
					} else {
						if(MyApplication.mMembership != null){
							preferences.edit().remove("membership").commit();
							MyApplication.mMembership = null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
	}
	
	/**
	 * 加载要显示的图片
	 */
	private void loadImages(){
		// Starts at min(size - 1, 10) and counts down to 0, so at most the first eleven photos are
		// fetched, in reverse. For example, 25 photos gives indices 10 to 0, 4 photos gives 3 to
		// 0, and an empty list starts at -1 and skips the loop.
		for (int i = mPhotos.size() - 1 > 10?10:mPhotos.size() - 1; i >= 0; i--) {
			Photo photo = mPhotos.get(i);
			String imageUrl = ImageUtils.getPhotoUrl(photo, Constants.PHOTO_MAX_WIDTH);
			
			try {
				URL url = new URL(imageUrl);
				// The cache file is keyed by the URL path and album id. A download starts only
				// when that file is missing and ImageManager holds no entry for the URL.
				File imgF = ((MyApplication)getApplication()).getHttpClient().getCacher().getFile(url.getPath(), photo.getAlbumId());
				if(!imgF.exists() && !ImageManager.getInstance().containsKey(imageUrl)){
					ImageAsyncTask imageAsyncTask = new ImageAsyncTask(this, null, photo.getAlbumId());
					// The task is given no view here, so it only fills the cache for later use.
					imageAsyncTask.execute(imageUrl);
				}
			} catch (MalformedURLException e) {
				// A malformed URL skips only that photo; the loop goes on with the next index.
				e.printStackTrace();
			}
		}
	}
}
