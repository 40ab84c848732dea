package com.solmenex.utils;

import android.content.Context;

import com.elvevia.util.ZoeUtils;

/**
 * 网络状态, -1表示没有网络
 */
public class NetworkUtil {
	private static NetworkUtil INSTANCE;
	private Context mContext;

	private NetworkUtil(Context context) {
		// The application context is kept, so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized NetworkUtil getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new NetworkUtil(context);
		}
		return INSTANCE;
	}

	public int getNetworkType() {
		return ZoeUtils.getNetworkType(mContext);
	}
}
