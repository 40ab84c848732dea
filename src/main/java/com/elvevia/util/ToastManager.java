/*
 * Shows centred short toasts through one shared Toast. It is created on the first call with that
 * call's context, then reused with new text, so a new message replaces the shown one.
 */
package com.elvevia.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 弹出短时间Toast框
 * @see {@link Toast#LENGTH_SHORT}
 *
 */
public class ToastManager {

	private static Toast TOAST;
	
	public static void makeToast(final Context ctx, String content) {
		if (TOAST == null) {
			TOAST = Toast.makeText(ctx, content, Toast.LENGTH_SHORT);
		}
		TOAST.setGravity(Gravity.CENTER, 0, 0);
		TOAST.setText(content);
		TOAST.show();
	}	
}
