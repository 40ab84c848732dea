/*
 * Each feature query reads one boolean key from a single shared JSON object. setPermission swaps
 * that whole object, so every getter answers from whichever object was set last.
 */
package com.elvevia;

import org.json.JSONObject;

/**
 * Features the server grants this application. Each is refused until the application's data
 * brings its "permission" object.
 */
public class ElveViaPermission {

	/**
	 * Starts empty, so every getter returns false. optBoolean also gives false for an absent key.
	 */
	private static JSONObject permission = new JSONObject();

	static void setPermission(JSONObject json) {
		// A null argument becomes an empty object instead of being stored. The getters can then
		// call optBoolean without a null check.
		permission = json != null ? json : new JSONObject();
	}

	public static boolean getPlayPermission() {
		return permission.optBoolean("play");
	}

	public static boolean getInvitePermission() {
		return permission.optBoolean("invite");
	}

	public static boolean getShopPermission() {
		return permission.optBoolean("shop");
	}

	public static boolean getQRCodePermission() {
		return permission.optBoolean("qrcode");
	}

	public static boolean getMakeElveviaPermission() {
		return permission.optBoolean("make");
	}

	public static boolean getShowCoverPermission() {
		return permission.optBoolean("cover");
	}

	public static boolean getShareAppPermission() {
		return permission.optBoolean("share");
	}

	public static boolean getAboutPermission() {
		return permission.optBoolean("about");
	}

	public static boolean getCouponPermission() {
		return permission.optBoolean("coupon");
	}
}
