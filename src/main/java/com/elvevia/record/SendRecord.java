/*
 * Posts one usage record to a fixed endpoint. The record holds a type string and a channel string,
 * plus the device id and the current album application's shop, customer, application and album
 * ids. The reply is not read and nothing is returned. Any exception is printed and swallowed, so
 * callers cannot learn whether the record arrived.
 */
package com.elvevia.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvevia.MyApplication;
import com.elvevia.net.Download;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;

public class SendRecord implements ISendRecord {

	private final String URL = "http://api.server.example" + "/application_record";

	/**
	 * Each constant's localString equals its own name, so share yields "share"; setLocalString
	 * changes it for every user of that constant, since enum constants are shared singletons.
	 */
	public static enum type {
		down("down"), 
		open("open"),
		share("share"); 

		private String localString;

		private type(String localString) {
			this.localString = localString;
		}

		public String getLocalString() {
			return localString;
		}

		public void setLocalString(String localString) {
			this.localString = localString;
		}
	}

	/**
	 * Same name-to-string pattern as type, covering the seven channel values.
	 */
	public static enum channel {
		qzone("qzone"), 
		tsina("tsina"), 
		sms("sms"), 
		email("email"), 
		weixin("weixin"),
		weixintimeline("weixintimeline"),
		qrcode("qrcode");

		private String localString;

		private channel(String localString) {
			this.localString = localString;
		}

		public String getLocalString() {
			return localString;
		}

		public void setLocalString(String localString) {
			this.localString = localString;
		}
	}
	

	@Override
	public void sendRecord(Context context, String type, String channel) {
		// -1 means no network connection
		if (ZoeUtils.getNetworkType(context) == -1) {
			return;
		}

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			String deviceId;
			SharedPreferences sharedPreferences = context.getSharedPreferences("bind_dev", Context.MODE_PRIVATE);
			deviceId = sharedPreferences.getString("short", "");
			params.put("device", deviceId);
			params.put("plantform", "android");
			params.put("type", type);
			params.put("channel", channel);
			params.put("shop", MyApplication.mAlbumApplication.getShop().getId());
			params.put("customer", MyApplication.mAlbumApplication.getCustomer().getId());
			params.put("application", MyApplication.mAlbumApplication.getId());
			params.put("album", MyApplication.mAlbumApplication.getAlbum().getId());

			// The response is discarded, so a rejection by the server looks the same as success to
			// the caller.
			Download.getResponseForPost(URL, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
