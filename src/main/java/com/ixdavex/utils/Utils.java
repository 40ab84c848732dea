/*
 * Static helpers for sharing: checking whether WeChat is installed and turning a bitmap into PNG
 * bytes.
 */
package com.ixdavex.utils;

import java.io.ByteArrayOutputStream;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

public class Utils {

	/** Whether the WeChat app is installed. */
	public static boolean checkwx(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// The bitmap is recycled only after compress has written its bytes, so the caller must
			// not draw bmp again when needRecycle is true.
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
