/*
 * Vibrates the device for the given milliseconds through the system vibrator service, which needs
 * the VIBRATE permission.
 */
package com.elvevia.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * @function 功能类
 */
public class FunctionUtil {

	/**
	 * vibrate
	 * @param activity
	 * @param milliseconds
	 */
	public static void vibrate(Activity activity, long milliseconds){
		Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
