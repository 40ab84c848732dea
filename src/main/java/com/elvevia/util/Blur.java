package com.elvevia.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur in plain Java: one horizontal and one vertical pass of running sums. setStop(true)
 * from another thread makes a running fastblur end early and return null.
 */
public class Blur {
	private volatile boolean stop = false;

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	/**
	 * Returns a new bitmap of the same size, each pixel averaged over the (2 * radius + 1) square
	 * around it, or null when stopped.
	 */
	public Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			if (stop) {
				bitmap.recycle();
				return null;
			}
			boxLine(pix, tmp, y * w, 1, w, radius);
		}
		for (int x = 0; x < w; x++) {
			if (stop) {
				bitmap.recycle();
				return null;
			}
			boxLine(tmp, pix, x, w, h, radius);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs one row (step 1) or column (step = width) of len pixels from in to out. Pixels past
	 * the ends repeat the edge pixel.
	 */
	private static void boxLine(int[] in, int[] out, int start, int step, int len, int radius) {
		int div = radius * 2 + 1;
		int a = 0, r = 0, g = 0, b = 0;
		for (int i = -radius; i <= radius; i++) {
			int p = in[start + Math.min(Math.max(i, 0), len - 1) * step];
			a += p >>> 24;
			r += (p >> 16) & 0xff;
			g += (p >> 8) & 0xff;
			b += p & 0xff;
		}
		for (int i = 0; i < len; i++) {
			out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
			// Slides the window one pixel: adds the pixel entering it, drops the one leaving.
			int p = in[start + Math.min(i + radius + 1, len - 1) * step];
			int q = in[start + Math.max(i - radius, 0) * step];
			a += (p >>> 24) - (q >>> 24);
			r += ((p >> 16) & 0xff) - ((q >> 16) & 0xff);
			g += ((p >> 8) & 0xff) - ((q >> 8) & 0xff);
			b += (p & 0xff) - (q & 0xff);
		}
	}
}
