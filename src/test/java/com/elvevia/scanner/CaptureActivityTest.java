/*
 * Drives the QR scanner screen from a membership card tap to the page it opens. It fakes the
 * camera pieces Robolectric leaves out: the preview surface callbacks are fired by hand, and
 * frames are pushed straight into the camera's stored preview callback. A blank frame must leave
 * the screen scanning. A frame holding a generated QR code must beep, start ShopWebActivity with
 * the decoded text and finish. setUp resets the app and starts the stub server for each test.
 */
package com.elvevia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.bin.Membership;
import com.elvevia.ui.coupon.MembershipCardsActivity;
import com.elvevia.ui.ShopWebActivity;
import com.elvevia.util.Constants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private StubServer server;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void membershipCardScansUntilAQrFrameOpensTheAddress() throws Exception {
		// The beep's media is unknown to Robolectric's player until described
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(150, 0);
			}
		});
		// Every player the screen creates is recorded, so the test can count beeps and check their
		// source.
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// A member taps the membership card
		MyApplication.mMembership = Membership.getMembershipFromJsonObject(new JSONObject("{\"_id\":\"m1\",\"vip\":42}"));
		MembershipCardsActivity cards = Robolectric.buildActivity(MembershipCardsActivity.class).setup().get();
		cards.findViewById(R.id.membercard_show_layout).performClick();
		// The scanner is built from the very intent the card screen started.
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
				shadowOf(cards).getNextStartedActivity()).setup();
		CaptureActivity activity = controller.get();
		// The window's surface appears, as it does on a device after onResume
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(
				(SurfaceView) activity.findViewById(R.id.preview_view))).getFakeSurfaceHolder();
		// Iterated over a copy, so a callback that changes the holder's callback list during
		// surfaceCreated cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The screen's camera is read by reflection from its mCamera field.
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A frame of width * height * 3 / 2 bytes matches NV21; for example, 640x480 gives 307200
		// luminance and 153600 chroma bytes. All zeros holds no code.
		deliver(camera, new byte[size.width * size.height * 3 / 2]);
		// The main looper is drained so any work the frame posted has run before the checks.
		ShadowLooper.idleMainLooper();
		// A frame without a code starts nothing, plays nothing, and leaves the screen open with
		// the preview running.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(players.isEmpty());
		assertFalse(activity.isFinishing());
		assertTrue(shadowCamera.isPreviewing());

		String url = "http://shop.example/coupon/c1";
		deliver(camera, qrFrame(url, size.width, size.height));
		ShadowLooper.idleMainLooper();
		// Exactly one player, created for the beep resource and started.
		assertEquals(1, players.size());
		assertEquals(R.raw.beep, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopWebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra(Constants.EXTRA_WEB_URL));
		// The decoded text is also shown in the status view.
		assertEquals(url, ((TextView) activity.findViewById(R.id.status_view)).getText().toString());
		assertTrue(activity.isFinishing());
		// Pausing the screen releases the camera.
		controller.pause();
		assertTrue(shadowCamera.isReleased());
	}

	/** Hands a frame to the waiting callback the way the camera does: a one-shot callback is gone after one frame. */
	private static void deliver(Camera camera, byte[] frame) {
		// The callback is read from the shadow's previewCallback field and cleared before it runs,
		// so a callback the screen sets again while handling the frame is kept for the next
		// delivery.
		Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		camera.setPreviewCallback(null);
		callback.onPreviewFrame(frame, camera);
	}

	/** An NV21 frame: white luminance with the code's black modules in it, neutral chroma. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The code is rendered into a 300x300 matrix, so the preview must be at least that large
		// in both dimensions for it to fit.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[width * height * 3 / 2];
		// Luminance of 255 is white, and chroma of 128 is neutral, so the picture has no colour.
		Arrays.fill(frame, 0, width * height, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		// The offsets centre the code; for a 640x480 preview, left = (640 - 300) / 2 = 170 and top
		// = (480 - 300) / 2 = 90.
		int left = (width - matrix.getWidth()) / 2;
		int top = (height - matrix.getHeight()) / 2;
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					// Luminance is row-major with one byte per pixel, so a dark module at (x, y)
					// is written at (top + y) * width + left + x.
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}
}
