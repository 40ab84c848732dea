/*
 * Opens the camera once the activity is resumed and the preview surface exists, whichever comes
 * last, and releases it in onPause. Frames are asked for one at a time with a one-shot callback: a
 * failed decode asks for the next frame, and a successful one stops asking, beeps and hands the
 * text on.
 */
package com.elvevia.scanner;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.ui.BaseActivity;
import com.elvevia.ui.ShopWebActivity;
import com.elvevia.util.Constants;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR code scanner. Preview frames are decoded one at a time until one holds a code; its text is
 * shown, and an http(s) address is opened in ShopWebActivity.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera mCamera;
	private Camera.Size mPreviewSize;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume can reopen the camera when the
	 * surface outlived a pause.
	 */
	private boolean hasSurface;
	private TextView mStatusView;
	private final QRCodeReader mReader = new QRCodeReader();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mStatusView = (TextView) findViewById(R.id.status_view);
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		// Needed for the camera preview before Android 3.0
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Otherwise the camera is started in surfaceCreated
		if (hasSurface) {
			startCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
		}
	}

	@Override
	protected void onPause() {
		// Null when the pause comes before the surface was ever created, since no camera was
		// opened then.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startCamera(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The sensor is landscape, the screen portrait
		mCamera.setDisplayOrientation(90);
		Camera.Parameters parameters = mCamera.getParameters();
		// Only a mode the device lists is set, since setParameters fails on an unsupported value.
		if (parameters.getSupportedFocusModes().contains("continuous-picture")) {
			parameters.setFocusMode("continuous-picture");
			mCamera.setParameters(parameters);
		}
		// Read once per start; onPreviewFrame sizes its luminance source from it, so it must match
		// the frames the preview delivers.
		mPreviewSize = parameters.getPreviewSize();
		mCamera.startPreview();
		// Delivers just one frame, so one decode ends before the next frame arrives;
		// onPreviewFrame re-arms it on failure.
		mCamera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The first width*height bytes of an NV21 frame are its luminance
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				mPreviewSize.width, mPreviewSize.height, 0, 0,
				mPreviewSize.width, mPreviewSize.height, false);
		Result result;
		try {
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame: try the next one
			camera.setOneShotPreviewCallback(this);
			return;
		}
		// No callback is re-armed here, so scanning ends with this code even when it isn't a web
		// address.
		handleDecode(result.getText());
	}

	private void handleDecode(String text) {
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		// The player releases itself when the beep ends, as nothing else keeps a reference to it.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
		mStatusView.setText(text);
		if (URLUtil.isNetworkUrl(text)) {
			Intent intent = new Intent(this, ShopWebActivity.class);
			intent.putExtra(Constants.EXTRA_WEB_URL, text);
			startActivity(intent);
			// Finishing means Back from the web page skips this stopped scanner.
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera itself is released in onPause, not here.
		hasSurface = false;
	}
}
