/*
 * Holds the coupon id and mobile number read from a server record. Both default to empty strings,
 * so the factory never fails.
 */
package com.elvevia.bin;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One taken coupon: which coupon, by which mobile number.
 */
public class CouponRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private String couponId;
	private String mobile;

	public static CouponRecord getRecordFromJsonObject(JSONObject obj) {
		CouponRecord record = new CouponRecord();
		// The coupon comes from the "coupon" key as a plain string, not from a nested object.
		record.couponId = obj.optString("coupon");
		record.mobile = obj.optString("mobile");
		return record;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
