package com.elvevia.bin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share texts per channel, each with a variant for public applications. phone_show tells
 * whether the service phone rows are shown; only an explicit false hides them.
 */
public class ShareMessage {
	private boolean phone_show = true;
	private String weibo;
	private String weibo_public;
	private String weixin;
	private String weixin_public;
	private String qq;
	private String qq_public;
	private String sms;
	private String sms_public;

	/**
	 * Gives null for text that is not a JSON object.
	 */
	public static ShareMessage getShareMessageFromJsonString(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			ShareMessage message = new ShareMessage();
			message.phone_show = obj.optBoolean("phone_show", true);
			message.weibo = obj.optString("weibo");
			message.weibo_public = obj.optString("weibo_public");
			message.weixin = obj.optString("weixin");
			message.weixin_public = obj.optString("weixin_public");
			message.qq = obj.optString("qq");
			message.qq_public = obj.optString("qq_public");
			message.sms = obj.optString("sms");
			message.sms_public = obj.optString("sms_public");
			return message;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Uses the one text for every channel, public or not.
	 */
	public void setDefaultMessage(String message) {
		weibo = message;
		weibo_public = message;
		weixin = message;
		weixin_public = message;
		qq = message;
		qq_public = message;
		sms = message;
		sms_public = message;
	}

	public boolean isPhone_show() {
		return phone_show;
	}

	public String getWeibo() {
		return weibo;
	}

	public String getWeibo_public() {
		return weibo_public;
	}

	public String getWeixin() {
		return weixin;
	}

	public String getWeixin_public() {
		return weixin_public;
	}

	public String getQq() {
		return qq;
	}

	public String getQq_public() {
		return qq_public;
	}

	public String getSms() {
		return sms;
	}

	public String getSms_public() {
		return sms_public;
	}
}
