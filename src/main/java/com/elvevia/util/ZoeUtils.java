package com.elvevia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.elvevia.R;

public class ZoeUtils {

	/**
	 * The ConnectivityManager.TYPE_* of the active connection, or -1 when there is none.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * A warning to show before playing video over a mobile connection; null on any other network
	 * or none.
	 */
	public static String CheckNetworkState(Context context) {
		if (getNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
			return "当前使用的是移动网络，播放视频会消耗较多流量，是否继续？";
		}
		return null;
	}

	public static int Dp2Px(Context context, float dp) {
		return ComUtil.convertDip2Px(context, dp);
	}

	/**
	 * Opens the dialer with the number filled in.
	 */
	public static void callPhone(Context context, String number) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/**
	 * Photo.getLength() as a long.
	 */
	public static long getLong(int value) {
		return value;
	}

	/**
	 * Whether an activity answers the WeChat plugin's share action.
	 */
	public static boolean checkPluginIsInstall(Context context) {
		return !context.getPackageManager().queryIntentActivities(
				new Intent("com.ixdavex.plugin.SHARE_WECHAT"), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Tells the user the WeChat plugin is missing.
	 */
	public static void checkWXBPlugin(Context context) {
		ToastManager.makeToast(context, context.getString(R.string.wechat_client_inavailable));
	}
}
