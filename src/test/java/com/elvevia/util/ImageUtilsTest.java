/*
 * Tests helpers used by the share code: photo, cover and width URLs from ImageUtils; DateParser's
 * UTC ISO-8601 conversion under a non-UTC default zone; a mutable QR bitmap that decodes to its
 * URL; and PriorityAsyncTask running two tasks at once, one blocking on the other, with both
 * results posted to the main looper.
 */
package com.elvevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.elvevia.bin.Photo;
import com.elvevia.os.PriorityAsyncTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	@Test
	public void photoUrlsAreTheOnesTheCachesLookUp() {
		Photo narrow = new Photo();
		narrow.setPath("photo/p01");
		narrow.setWidth(480);
		Photo wide = new Photo();
		wide.setPath("photo/p02");
		wide.setWidth(1080);
		// FloatingService finds MainActivity's prefetched files by this url.
		for (Photo p : new Photo[] { narrow, wide }) {
			// The expected width is the smaller of the photo's width and 720.
			int width = p.getWidth() < 720 ? p.getWidth() : 720;
			assertEquals(String.format("%s%s/%d", Constants.APP_HOST, p.getPath(), width),
					ImageUtils.getPhotoUrl(p, 720));
		}
		// 480 stays 480, below the cap; getPhotoUrlByWidth takes the width as given, so 1440 is
		// not capped.
		assertEquals("http://app.photobook.example/photo/p01/480", ImageUtils.getPhotoUrl(narrow, 720));
		assertEquals("http://app.photobook.example/photo/p02/cover", ImageUtils.getCoverUrl(wide));
		assertEquals("http://app.photobook.example/photo/p01/1440", ImageUtils.getPhotoUrlByWidth("photo/p01", 1440));
	}

	@Test
	public void iso8601TimesAreUtcInAnyZone() {
		TimeZone zone = TimeZone.getDefault();
		// Shanghai is UTC+8, so a parse or format using the default zone would be off by 8 hours;
		// finally restores the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals(1000L, DateParser.iso8601StringToMilliseconds("1970-01-01T00:00:01.000Z"));
			assertEquals("1970-01-01T00:00:01.000Z", DateParser.longToIso8601String(1000L));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void qrCodeBitmapDecodesToTheSharedUrl() throws Exception {
		String url = "http://short.example/a1b2c3";
		// A 300-pixel code for the URL.
		Bitmap bitmap = ImageUtils.createQRCodeBitmap(300, url);
		// ShareActivity draws the logo onto it.
		assertTrue(bitmap.isMutable());
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// The pixels feed ZXing's luminance source and hybrid binarizer for decoding.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		assertEquals(url, new QRCodeReader().decode(binary).getText());
	}

	@Test
	public void taskWaitingOnAnotherTaskGetsItsResultOnTheMainLooper() throws Exception {
		// The first task waits up to 5 s for the second to start; if the tasks ran one after the
		// other, it would return "stalled" and the result would be "stalledb".
		final CountDownLatch secondStarted = new CountDownLatch(1);
		final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
		// Like ImageAsyncTask: the first task is still running when the second blocks on its get().
		final PriorityAsyncTask<String, Integer, String> first = new PriorityAsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					return secondStarted.await(5, TimeUnit.SECONDS) ? params[0] : "stalled";
				} catch (InterruptedException e) {
					return "interrupted";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				posted.add((Looper.myLooper() == Looper.getMainLooper()) + " " + result);
			}
		};
		PriorityAsyncTask<String, Integer, String> second = new PriorityAsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				secondStarted.countDown();
				try {
					// Blocks on the first task's result while both are running.
					return first.get() + params[0];
				} catch (Exception e) {
					return "failed";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				posted.add((Looper.myLooper() == Looper.getMainLooper()) + " " + result);
			}
		};
		first.execute("a");
		second.execute("b");
		// Blocks the test thread until the second task returns "a" plus "b".
		assertEquals("ab", second.get());
		long deadline = System.currentTimeMillis() + 5000;
		// onPostExecute is posted to the main looper, which the test must idle itself; the loop
		// gives up after 5 s.
		while (posted.size() < 2 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Compared as a set since the two posts may arrive in either order; the "true" prefix
		// shows both ran on the main looper.
		assertEquals(new HashSet<String>(Arrays.asList("true a", "true ab")), new HashSet<String>(posted));
		assertEquals(PriorityAsyncTask.Status.FINISHED, second.getStatus());
	}
}
