package com.elvevia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elvevia.bin.Photo;
import com.elvevia.view.DropDownMenuParentLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class ImageUtils {

	/**
	 * APP_HOST + path + "/" + width, the width capped at the photo's own width. FloatingService
	 * builds the same url with "%s%s/%d" to find the cached file, so the two must stay alike.
	 */
	public static String getPhotoUrl(Photo photo, int width) {
		int w = photo.getWidth() < width ? photo.getWidth() : width;
		return Constants.APP_HOST + photo.getPath() + "/" + w;
	}

	/**
	 * APP_HOST + path + "/" + width, without a cap.
	 */
	public static String getPhotoUrlByWidth(String path, int width) {
		return Constants.APP_HOST + path + "/" + width;
	}

	/**
	 * The cover frame of a video.
	 */
	public static String getCoverUrl(Photo photo) {
		return Constants.APP_HOST + photo.getPath() + "/cover";
	}

	/**
	 * A black on white QR code of text, size px square, as a mutable bitmap so callers can draw on
	 * it.
	 */
	public static Bitmap createQRCodeBitmap(int size, String text) throws WriterException {
		// Level H, so the code still reads with the icon the share screens draw over its middle.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
				Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H));
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Saves the bitmap as a JPEG file.
	 */
	public static void write(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return DropDownMenuParentLayout.zoomImage(bitmap, width, height);
	}

	/**
	 * Decodes a local file scaled to the given width, keeping its aspect ratio. Null when the file
	 * can't be decoded.
	 */
	public static Bitmap load(String localPath, int width) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localPath, opts);
		// Halves while the result stays at least as wide as asked, then scales exactly.
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(localPath, opts);
		if (bitmap == null) {
			return null;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * A new ARGB_8888 copy with its corners rounded to radius px.
	 */
	public static Bitmap createRoundedCorner(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A new bitmap, the source turned by degrees clockwise; the caller may recycle the source.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
