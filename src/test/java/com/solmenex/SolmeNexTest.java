package com.solmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.solmenex.bean.Music;
import com.solmenex.bean.ThumbBean;
import com.solmenex.bean.UploadInfo;

/**
 * SolmeNex's own rules: a failed build waits in the preferences until it is continued or
 * discarded, and the flow counts as gone once its state is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class SolmeNexTest {
	private Context context;
	private SolmeNex solmeNex;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		solmeNex = SolmeNex.getInstance();
		// The singleton outlives a test.
		solmeNex.clearAll();
	}

	@Test
	public void failedBuildIsKeptRestoredAndDiscarded() throws Exception {
		solmeNex.setDeviceId("dev1");
		solmeNex.initWXBUploadInfo(context, false);
		assertFalse(solmeNex.hasElveViaToBuild(context));

		UploadInfo info = solmeNex.getUploadInfo();
		info.getPhotosPath().add(new ThumbBean(1, "/thumbs/1.jpg", "/DCIM/1.jpg"));
		info.getPhotosPath().add(new ThumbBean(2, "/thumbs/2.jpg", "/DCIM/2.jpg"));
		info.setAvatar("/DCIM/2.jpg");
		solmeNex.setTitle("Trip");
		info.setMusic(Music.getMusicFromJsonObject(new JSONObject("{\"_id\":\"m1\",\"name\":\"Song\",\"path\":\"music/m1.mp3\"}")));
		solmeNex.saveBuildFailedSharedPreference(context, false);
		assertTrue(solmeNex.hasElveViaToBuild(context));

		// The next visit to StartActivity starts from the kept build.
		solmeNex.clearAll();
		solmeNex.setDeviceId("dev1");
		solmeNex.initWXBUploadInfo(context, false);
		UploadInfo restored = solmeNex.getUploadInfo();
		assertEquals(2, restored.getPhotosPath().size());
		assertEquals("/DCIM/1.jpg", restored.getPhotosPath().get(0).getLarge_image_path());
		assertEquals("/thumbs/2.jpg", restored.getPhotosPath().get(1).getImage_path());
		assertEquals("/DCIM/2.jpg", restored.getAvatar());
		assertEquals("Trip", restored.getTitle());
		assertEquals("m1", restored.getMusic().getId());
		assertEquals("dev1", restored.getDeviceId());

		// Discarding it leaves nothing to continue.
		solmeNex.clearBuildFailedSharedPreference(context, false);
		assertFalse(solmeNex.hasElveViaToBuild(context));
		solmeNex.initWXBUploadInfo(context, false);
		assertTrue(solmeNex.getUploadInfo().getPhotosPath().isEmpty());
		assertNull(solmeNex.getUploadInfo().getTitle());
	}

	@Test
	public void isNullOnceCleared() {
		solmeNex.setShopId("s1");
		solmeNex.getUploadInfo().getPhotosPath().add(new ThumbBean(1, "/DCIM/1.jpg", "/DCIM/1.jpg"));
		assertFalse(solmeNex.isNull());

		solmeNex.clearAll();
		assertTrue(solmeNex.isNull());
		assertTrue(solmeNex.getUploadInfo().getPhotosPath().isEmpty());
	}
}
