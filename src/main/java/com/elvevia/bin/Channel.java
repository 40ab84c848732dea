package com.elvevia.bin;

import org.json.JSONObject;

/**
 * The sales channel of a shop; its phone numbers are shown on the about screen.
 */
public class Channel {
	private String phone;
	private String mobile;

	public static Channel getChannelFromJsonObject(JSONObject obj) {
		Channel channel = new Channel();
		channel.phone = obj.optString("phone");
		channel.mobile = obj.optString("mobile");
		return channel;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}
}
