/*
 * Converts dp values to pixels for a context, through ZoeUtils.Dp2Px.
 */
package com.solmenex.utils;

import android.content.Context;

import com.elvevia.util.ZoeUtils;

public class LayoutUtil {

	/**
	 * dp转px
	 */
	public static int GetPixelByDIP(Context context, int dp) {
		return ZoeUtils.Dp2Px(context, dp);
	}
}
