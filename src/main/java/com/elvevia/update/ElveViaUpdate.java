/*
 * Static helpers that read the installed version name and code from PackageManager and start a
 * CheckVersionTask against the server's "client" endpoint. mNewVersion holds the version parsed by
 * the most recent completed check.
 */
package com.elvevia.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvevia.bin.AlbumNewVersion;
import com.elvevia.util.Constants;

import java.util.HashMap;

public class ElveViaUpdate {
	/**
	 * Written by CheckVersionTask.onPostExecute, and null when the last reply could not be parsed.
	 */
	public static AlbumNewVersion mNewVersion;
	
	//-------------获取本地程序版本
	public static String getCurrVersionName(Context context){
		String localVersion = null;
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().
					getPackageInfo(context.getPackageName(),0);
			localVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		return localVersion;
	}
	public static int getCurrVersionCode(Context context){
		int localVersionCode = 0;
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().
					getPackageInfo(context.getPackageName(),0);
			localVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) { }
		return localVersionCode;
	}
	//------检查网络版本
	public static void checkVersion(Context context,boolean showMsg){
		checkVersion(context,showMsg,null);
	}
	public static void checkVersion(Context context,boolean showMsg,CheckVersionTask.OnUpdateListener listener){
		//----request-url  query
		String url = Constants.APP_HOST+"client";
		HashMap<String, String> params = new HashMap<String, String>();
		// The filter is sent as a JSON string in a single "query" parameter.
		params.put("query", "{\"platform\":\"android\",\"project\":\"weixiangben\",\"type\":\"mobile\"}");
		new CheckVersionTask(url,showMsg,context,listener).execute(params);
	}
}
