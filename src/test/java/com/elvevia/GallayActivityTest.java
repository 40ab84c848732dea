package com.elvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.util.FileManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GallayActivityTest {
	private StubServer server;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		System.out.println(System.currentTimeMillis()%100000+" PROBE setup");
		server = StubServer.start();
		// The folders MainActivity.initSDCard makes before it starts the album screen
		FileManager.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixdavex";
		FileManager.AVATAR_PATH = FileManager.ROOT_PATH + "/avatars";
		FileManager.VIDEO_PATH = FileManager.ROOT_PATH + "/tmp_videos";
		FileManager.MP3_PATH = FileManager.ROOT_PATH + "/tmp_mp3";
		FileManager.makeDirs(FileManager.AVATAR_PATH);
		FileManager.makeDirs(FileManager.VIDEO_PATH);
		FileManager.makeDirs(FileManager.MP3_PATH);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setAlbumApplicationFromSharedPreference();
		app.setPhotosFromSharedPreference();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !MyApplication.mAlbumApplication.getAlbum().getPhotos().isEmpty()
						&& ElveViaPermission.getPlayPermission();
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	@Test
	public void probe() {
		System.out.println(System.currentTimeMillis()%100000+" PROBE start");
		ActivityController<GallayActivity> c = Robolectric.buildActivity(GallayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GallayActivity.class)).setup();
		final GallayActivity a = c.get();
		System.out.println(System.currentTimeMillis()%100000+" PROBE started");
		ListView lv = (ListView) a.findViewById(R.id.album_listview);
		idleFor(3000);
		System.out.println(System.currentTimeMillis()%100000+" PROBE children=" + lv.getChildCount() + " count=" + lv.getCount() + " lvh=" + lv.getHeight() + " w=" + lv.getWidth());
		System.out.println(System.currentTimeMillis()%100000+" PROBE name=" + ((TextView) a.findViewById(R.id.app_name)).getText() + " desc=" + ((TextView) a.findViewById(R.id.app_desc)).getText());
		System.out.println(System.currentTimeMillis()%100000+" PROBE avatar=" + ((android.widget.ImageView) a.findViewById(R.id.customer_avatar)).getDrawable());
		View row0 = lv.getChildAt(0);
		System.out.println(System.currentTimeMillis()%100000+" PROBE row0 tag_position=" + row0.getTag(R.id.tag_position) + " h=" + row0.getHeight());
		System.out.println(System.currentTimeMillis()%100000+" PROBE menu count=" + ((ListView) a.findViewById(R.id.top_listView_menu)).getAdapter().getCount());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		idleFor(2000);
		System.out.println(System.currentTimeMillis()%100000+" PROBE large=" + a.findViewById(R.id.show_lage_layout).getVisibility() + " pager=" + a.findViewById(R.id.viewpager).getVisibility() + " item=" + ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
		a.onBackPressed();
		idleFor(2000);
		System.out.println(System.currentTimeMillis()%100000+" PROBE after back large=" + a.findViewById(R.id.show_lage_layout).getVisibility() + " pager=" + a.findViewById(R.id.viewpager).getVisibility());
	}
}
