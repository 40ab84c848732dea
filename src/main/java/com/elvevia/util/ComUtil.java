package com.elvevia.util;

import android.content.Context;

public class ComUtil {

	/**
	 * dp to px, rounded: 20 dp is 60 px at density 3.
	 */
	public static int convertDip2Px(Context context, float dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
}
