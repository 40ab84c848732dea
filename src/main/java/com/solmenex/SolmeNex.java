package com.solmenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.solmenex.bean.UploadInfo;
import com.solmenex.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小相册sdk: the settings the host hands over before StartActivity opens, and the state of the
 * flow. A build that failed is kept in the preferences "uploading" until it is built or discarded.
 */
public class SolmeNex {
	private static SolmeNex INSTANCE;

	private String mShopName;
	private String mShopId;
	private String mSourceCustomerId;
	private String mSourceCustomerName;
	private String mDeviceId;
	private String mShareSDKKey;
	private OnBuildPermissionListener mOnBuildPermissionListener;

	private Bitmap mAvatarBitmap;
	private UploadInfo mUploadInfo = new UploadInfo();

	public interface OnBuildPermissionListener {
		void onNoBuildPermission(boolean isVideo);
	}

	private SolmeNex() {
	}

	public static synchronized SolmeNex getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SolmeNex();
		}
		return INSTANCE;
	}

	public void setShopName(String shopName) {
		mShopName = shopName;
	}

	public void setShopId(String shopId) {
		mShopId = shopId;
	}

	public String getShopId() {
		return mShopId;
	}

	public void setUmengKey(String umengKey) {
		Constants.UMENG_KEY = umengKey;
	}

	public void setSourceCustomerId(String sourceCustomerId) {
		mSourceCustomerId = sourceCustomerId;
	}

	public String getSourceCustomerId() {
		return mSourceCustomerId;
	}

	public void setSourceCustomerName(String sourceCustomerName) {
		mSourceCustomerName = sourceCustomerName;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
		mUploadInfo.setDeviceId(deviceId);
	}

	public void setShareSDK(String appKey) {
		mShareSDKKey = appKey;
	}

	public String getShareSDK() {
		return mShareSDKKey;
	}

	public void setOnBuildPermissionListener(OnBuildPermissionListener listener) {
		mOnBuildPermissionListener = listener;
	}

	public OnBuildPermissionListener getOnBuildPermissionListener() {
		return mOnBuildPermissionListener;
	}

	/**
	 * 小相册名称
	 */
	public void setTitle(String title) {
		mUploadInfo.setTitle(title);
	}

	public Bitmap getAvatarBitmap() {
		return mAvatarBitmap;
	}

	public void setAvatarBitmap(Bitmap avatarBitmap) {
		mAvatarBitmap = avatarBitmap;
	}

	public UploadInfo getUploadInfo() {
		return mUploadInfo;
	}

	/**
	 * True once cleared, and after the process was restarted: the host's settings are gone then
	 * and only the host can give them again.
	 */
	public boolean isNull() {
		return mShopId == null;
	}

	public void clearAll() {
		mShopName = null;
		mShopId = null;
		mSourceCustomerId = null;
		mSourceCustomerName = null;
		mDeviceId = null;
		mShareSDKKey = null;
		mOnBuildPermissionListener = null;
		mAvatarBitmap = null;
		mUploadInfo = new UploadInfo();
	}

	/**
	 * Starts the flow with the failed build that is waiting, or with nothing chosen.
	 */
	public void initWXBUploadInfo(Context context, boolean isVideo) {
		UploadInfo info = null;
		String failedInfo = getPreferences(context).getString(getFailedKey(isVideo), "");
		if (!TextUtils.isEmpty(failedInfo)) {
			try {
				info = UploadInfo.getUploadInfoFromJsonObject(new JSONObject(failedInfo));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (info == null) {
			info = new UploadInfo();
		}
		info.setDeviceId(mDeviceId);
		mUploadInfo = info;
		mAvatarBitmap = null;
	}

	/**
	 * 是否有制作失败的小相册
	 */
	public boolean hasElveViaToBuild(Context context) {
		return !TextUtils.isEmpty(getPreferences(context).getString(
				Constants.PREFERENCES_WXBFAILED_INFO, ""));
	}

	public void clearBuildFailedSharedPreference(Context context, boolean isVideo) {
		getPreferences(context).edit().remove(getFailedKey(isVideo)).commit();
	}

	/**
	 * Keeps the upload info of a build that failed, so StartActivity can offer to continue it.
	 */
	public void saveBuildFailedSharedPreference(Context context, boolean isVideo) {
		try {
			getPreferences(context).edit()
					.putString(getFailedKey(isVideo), mUploadInfo.toJsonObject().toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Constants.SHARED_PREFERENCES_BUILDFAILED_INFO,
				Context.MODE_PRIVATE);
	}

	private String getFailedKey(boolean isVideo) {
		return isVideo ? Constants.PREFERENCES_WDXFAILED_INFO : Constants.PREFERENCES_WXBFAILED_INFO;
	}
}
