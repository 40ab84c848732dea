/*
 * Reads a member from JSON and writes it back as a round trip. A save followed by
 * MyApplication.setMembershipFromSharedPreferences restores the same mobile, hasPassword and vip.
 * Only vip and hasPassword can change after parsing.
 */
package com.elvevia.bin;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.elvevia.util.Constants;

/**
 * The logged-in user. A member holds a card: vip greater than 0 (a null or absent vip reads as
 * 0).
 */
public class Membership {
	private String mobile;
	private boolean hasPassword;
	private int vip;

	public static Membership getMembershipFromJsonObject(JSONObject obj) {
		Membership membership = new Membership();
		membership.mobile = obj.optString("mobile");
		membership.hasPassword = obj.optBoolean("hasPassword");
		membership.vip = obj.optInt("vip");
		return membership;
	}

	/**
	 * Stores the same keys getMembershipFromJsonObject reads, under ixdavex/membership.
	 */
	public void saveMembership(Context context) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("mobile", mobile);
		obj.put("hasPassword", hasPassword);
		obj.put("vip", vip);
		// commit writes before returning, so a restore started right after sees the new member.
		context.getSharedPreferences(Constants.SHARED_PREFERENCE_ELVEVIA, Context.MODE_PRIVATE).edit()
				.putString(Constants.PREFERENCE_MEMBERSHIP, obj.toString()).commit();
	}

	public boolean isMember() {
		// Example: vip 1 is a member, while vip 0 or -1 is not.
		return vip > 0;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public String getMobile() {
		return mobile;
	}

	public boolean isHasPassword() {
		return hasPassword;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}
}
