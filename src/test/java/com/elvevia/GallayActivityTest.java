/*
 * Robolectric tests of GallayActivity, the album screen with its zoom pager, video rows, slideshow
 * and permission-gated menus, and of the FloatingService cover overlay, all run against the stub
 * server. setUp resets the app, clears the statics a new process would not have, marks external
 * storage mounted, gives every media source a 3000 ms length, starts the server and makes the
 * folders the screen writes to. Many tests call start, which loads the application data through
 * loadApp before open builds the activity. Since downloads and server replies run on background
 * threads while the main looper's clock only moves when told, waiting goes through idle and until,
 * and touches are built by hand as MotionEvents.
 */
package com.elvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvevia.imagecache.HttpClient;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.os.PriorityAsyncTask;
import com.elvevia.scanner.CaptureActivity;
import com.elvevia.service.FloatingService;
import com.elvevia.task.DownloadMusicTask;
import com.elvevia.ui.AboutActivity;
import com.elvevia.ui.ShopDetailActivity;
import com.elvevia.ui.share.ShareAlbumActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.MD5Util;
import com.elvevia.view.DropDownMenuParentLayout;
import com.elvevia.view.MyImageView;
import com.solmenex.StartActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/**
 * The album screen as MainActivity opens it (no extras) once the application's data is loaded,
 * against the stub server: zoom pager, video, slideshow, the gated menu, the cover overlay and
 * the Back order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GallayActivityTest {
	private StubServer server;
	private MyApplication app;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		newProcess();
		// Mounted storage lets the screen and the download code use the external folders that
		// initSDCard makes below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The shop music and the album's video, as Robolectric's player knows them
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every source, the shop music and the album's video alike, reports a 3000 ms
				// duration and no preparation delay; the slideshow test counts on that length when
				// it waits 3500 ms.
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		server = StubServer.start();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// initSDCard resets the static FileManager paths, which the tests also use to compute
		// where cached files should land.
		initSDCard();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Statics a new process starts without: the image caches and the cover's slide timer. */
	static void newProcess() {
		// Nulling the instance makes the next getInstance build new caches, so no bitmap kept by
		// an earlier test is reused.
		ReflectionHelpers.setStaticField(ImageManager.class, "INSTANCE", null);
		Timer timer = ReflectionHelpers.getStaticField(FloatingService.class, "mTimer");
		if (timer != null) {
			// A timer left by an earlier test is cancelled before its field is cleared, so its
			// ticks cannot reach this test.
			timer.cancel();
		}
		ReflectionHelpers.setStaticField(FloatingService.class, "mTimer", null);
	}

	/** The folders MainActivity.initSDCard makes before it opens the album screen. */
	static void initSDCard() {
		// The paths are built on the shadowed external storage folder, in the same layout the
		// tests later rebuild to find cached videos and music.
		FileManager.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ixdavex";
		FileManager.AVATAR_PATH = FileManager.ROOT_PATH + "/avatars";
		FileManager.VIDEO_PATH = FileManager.ROOT_PATH + "/tmp_videos";
		FileManager.MP3_PATH = FileManager.ROOT_PATH + "/tmp_mp3";
		FileManager.makeDirs(FileManager.AVATAR_PATH);
		FileManager.makeDirs(FileManager.VIDEO_PATH);
		FileManager.makeDirs(FileManager.MP3_PATH);
	}

	/** The application, its photos and permissions loaded from the stub, as MainActivity leaves them. */
	static void loadApp(MyApplication app) {
		app.setAlbumApplicationFromSharedPreference();
		app.setPhotosFromSharedPreference();
		// The photos and the permissions arrive from the server after these calls, so loading
		// counts as done only once the photo list is non-empty and play is allowed.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !MyApplication.mAlbumApplication.getAlbum().getPhotos().isEmpty()
						&& ElveViaPermission.getPlayPermission();
			}
		});
	}

	/** Runs the main looper with its clock moving along with real time, for ms. */
	static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			// Each pass moves the looper clock 50 ms and also sleeps 20 ms of real time, so
			// background threads can make progress between steps; idle(300) makes six passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			SystemClock.sleep(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Like TestUtil.waitFor, but the looper's clock moves on, so animations come to their end. */
	static void until(Callable<Boolean> condition) {
		try {
			// At most 300 checks 50 ms of looper time apart, plus one last check, give the 15 s
			// named in the failure message: 300 × 50 ms = 15000 ms.
			for (int i = 0; i < 300; i++) {
				if (condition.call()) {
					return;
				}
				idle(50);
			}
			if (condition.call()) {
				return;
			}
		} catch (Exception e) {
			// An exception thrown by the condition fails the test as an assertion error instead of
			// being retried.
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not met in 15 s");
	}

	/**
	 * Kept so a test can drive the activity's lifecycle after open, as the home key test does.
	 */
	private ActivityController<GallayActivity> controller;

	private GallayActivity start() {
		loadApp(app);
		return open();
	}

	private GallayActivity open() {
		// setup runs create, start, post-create, resume and visible; the 300 ms that follow let
		// the first layout and the posted work finish.
		controller = Robolectric.buildActivity(GallayActivity.class,
				new Intent(app, GallayActivity.class)).setup();
		idle(300);
		return controller.get();
	}

	private static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Taps a view with a finger: down and up at its middle. */
	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		// The middle of the view in its own coordinates: a 360 px wide view is tapped at x 180.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, too soon to count as a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger sweeping across the view from right to left. */
	private static void swipeLeft(View v) {
		long now = SystemClock.uptimeMillis();
		int w = v.getWidth();
		// The finger runs from 20 px short of the right edge to 20 px from the left in ten equal
		// moves 30 ms apart; on a 360 px page each move is 320 / 10 = 32 px.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w - 20, 300, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 30, MotionEvent.ACTION_MOVE, w - 20 - i * (w - 40) / 10, 300, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 330, MotionEvent.ACTION_UP, 20, 300, 0));
	}

	/** Taps list row position, scrolling it into view first. */
	private static void tapRow(ListView list, int position) {
		// setSelection scrolls the row into view; the row's child index is its position less the
		// first visible position, so row 11 with row 8 first visible is child 3.
		list.setSelection(position);
		idle(100);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, 0);
	}

	private static void awaitZoomedIn(final GallayActivity a) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Zoomed in means the large layout and the pager showing and the cover image
				// hidden, which holds once the zoom animation has ended.
				return shown(a.largeLayout) && shown(a.viewpager) && !shown(a.imageViewCover);
			}
		});
	}

	private static View page(GallayActivity a, int position) {
		// Pager pages are found by their position, used as the view's tag.
		return a.viewpager.findViewWithTag(position);
	}

	@Test
	public void tapZoomsIntoThePagerSwipeMovesAndATapZoomsBackToTheRow() {
		final GallayActivity a = start();
		final ListView list = (ListView) a.findViewById(R.id.album_listview);
		tapRow(list, 0);
		awaitZoomedIn(a);
		assertEquals(0, a.viewpager.getCurrentItem());

		swipeLeft(a.viewpager);
		// The swipe's page change needs looper time to settle before the current item is read.
		idle(500);
		assertEquals(1, a.viewpager.getCurrentItem());
		final View page = page(a, 1);
		// The page's image loads in the background, so the test waits for a drawable before
		// tapping it.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) page.findViewById(R.id.imageView2)).getDrawable() != null;
			}
		});

		tap(page.findViewById(R.id.imageView2));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !shown(a.largeLayout) && !shown(a.imageViewCover);
			}
		});
		assertTrue(shown(list));
		// Zooming out from page 1 leaves row 1 first in the list.
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void headerShowsTheAvatarTheNameAndThePhotoCount() {
		final GallayActivity a = start();
		assertEquals("乐乐", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
		assertEquals(a.getString(R.string.header_desc, 12), ((TextView) a.findViewById(R.id.app_desc)).getText().toString());
		final ImageView avatar = (ImageView) a.findViewById(R.id.customer_avatar);
		// The customer's 120 px avatar replaces the 48 px launcher icon
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120;
			}
		});
	}

	@Test
	public void anMp4PagePlaysOnceTheStubsVideoIsCached() {
		final GallayActivity a = start();
		tapRow((ListView) a.findViewById(R.id.album_listview), 11);
		awaitZoomedIn(a);
		// On mobile data the player asks first
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(warning).getTitle().toString());
		// The positive button accepts playing on mobile data, which lets the video download start.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final String url = Constants.APP_HOST + "photo/p12";
		// The video is cached in VIDEO_PATH under the MD5 of its full URL, so the test builds the
		// same name to find it.
		final File cached = new File(FileManager.VIDEO_PATH, MD5Util.toMD5(url));
		final VideoView video = (VideoView) page(a, 11).findViewById(R.id.viewpager_video);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The VideoView gets the cached file's path, so waiting on the path waits for the
				// download to be handed to the player.
				return cached.getAbsolutePath().equals(((ShadowVideoView) Shadow.extract(video)).getVideoPath());
			}
		});
		// A length equal to the stub's file shows the video was written whole.
		assertEquals(new File("stubs/server/data/files/photo/p12.mp4").length(), cached.length());
		assertEquals(ShadowVideoView.START, ((ShadowVideoView) Shadow.extract(video)).getCurrentVideoState());
		assertTrue(shown(video));

		// Back zooms out to the video's row, near the end of the list
		a.onBackPressed();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !shown(a.largeLayout) && !shown(a.imageViewCover);
			}
		});
		assertEquals(11, ((ListView) a.findViewById(R.id.album_listview)).getLastVisiblePosition());
		// Leaving the pager stops the video.
		assertEquals(ShadowVideoView.STOP, ((ShadowVideoView) Shadow.extract(video)).getCurrentVideoState());
	}

	@Test
	public void playRunsTheSlideshowWithLoopingMusicAShakeSwitchesTheTransitionTapOrBackStopsIt() {
		final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the activity starts, so the shake listener has a
		// sensor to register on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final GallayActivity a = start();
		// The music is cached in MP3_PATH under the MD5 of its relative path with "_music.mp3"
		// appended.
		final File music = new File(FileManager.MP3_PATH, MD5Util.toMD5("music/m1.mp3") + "_music.mp3");
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits for the private mediaPlayer field to be set before checking the
				// music file's length.
				return ReflectionHelpers.getField(a, "mediaPlayer") != null;
			}
		});
		assertEquals(new File("stubs/server/data/files/music/m1.mp3").length(), music.length());

		a.findViewById(R.id.play_button).performClick();
		final View show = a.findViewById(R.id.imagesChangeLayout);
		final ImageView current = (ImageView) a.findViewById(R.id.currAnimImage);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return current.getAnimation() != null;
			}
		});
		assertTrue(shown(show));
		// Four transitions are kept; currAnimIndex picks the one whose "currAnim" animation runs
		// on the current image.
		assertEquals(4, a.animList.size());
		assertSame(a.animList.get(a.currAnimIndex).get("currAnim"), current.getAnimation());
		MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
		assertTrue(player.isPlaying());
		// The 3 s tune ends and starts again
		idle(3500);
		// Still playing after 3500 ms of a 3000 ms tune shows that it loops.
		assertTrue(player.isPlaying());

		int before = a.currAnimIndex;
		// Readings of 20, 15 and 9.8 on the three axes count as a shake; the index moves one step
		// and wraps, so from 3 it goes to 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 20f, 15f, 9.8f }).build());
		assertEquals((before + 1) % 4, a.currAnimIndex);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The shake also vibrates for 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return current.getAnimation() == a.animList.get(a.currAnimIndex).get("currAnim");
			}
		});

		// Tapping the show stops it together with the music, the sensor listener and the wake
		// lock.
		show.performClick();
		assertFalse(shown(show));
		assertFalse(player.isPlaying());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		a.findViewById(R.id.play_button).performClick();
		idle(500);
		assertTrue(shown(show));
		// Back during the show only stops the show and leaves the activity running.
		a.onBackPressed();
		assertFalse(shown(show));
		assertFalse(a.isFinishing());
	}

	private static List<String> menuNames(GallayActivity a) {
		ListView menu = (ListView) a.findViewById(R.id.top_listView_menu);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each menu item is a map whose "name" key holds the text shown for the entry.
			names.add(((Map<?, ?>) menu.getAdapter().getItem(i)).get("name").toString());
		}
		return names;
	}

	@Test
	public void menuAndButtonsShowOnlyWhatThePermissionsAllow() {
		final GallayActivity a = start();
		a.findViewById(R.id.head_layout).performClick();
		assertTrue(((DropDownMenuParentLayout) a.findViewById(R.id.parent)).isOpen());
		// The seed's server refuses the QR code only
		List<String> names = menuNames(a);
		assertEquals(5, names.size());
		assertEquals("小脚丫儿童摄影", names.get(0));
		assertFalse(names.contains(a.getString(R.string.my_qcode)));
		assertTrue(names.contains(a.getString(R.string.elvevia_setting)));
		assertTrue(shown(a.findViewById(R.id.play_button)));
		assertTrue(shown(a.findViewById(R.id.invite_button)));
		assertTrue(shown(a.findViewById(R.id.bottom_menu_bar)));
	}

	/** Holds the app's serial background tasks, the server's answer among them, until released. */
	private static CountDownLatch holdTasks() {
		// The latch blocks this task in doInBackground until countDown; AsyncTask.execute runs
		// tasks one after another, so the server request queued behind it waits as well.
		final CountDownLatch answer = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					answer.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		return answer;
	}

	@Test
	public void permissionsArrivingLateRebuildTheMenusAndStartTheShow() {
		// The server's answer waits behind a slow task, so the screen opens on the seed alone,
		// which grants nothing
		CountDownLatch answer = holdTasks();
		final GallayActivity a = open();
		assertTrue(menuNames(a).isEmpty());
		assertFalse(shown(a.findViewById(R.id.bottom_menu_bar)));

		// Releasing the latch lets the queued server answer run; the menus then fill to five
		// entries, the bottom bar and play button show, and the slideshow starts.
		answer.countDown();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return menuNames(a).size() == 5;
			}
		});
		assertTrue(shown(a.findViewById(R.id.bottom_menu_bar)));
		assertTrue(shown(a.findViewById(R.id.play_button)));
		assertTrue(shown(a.findViewById(R.id.imagesChangeLayout)));
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The list fills to twelve rows once the photos have come.
				return ((ListView) a.findViewById(R.id.album_listview)).getCount() == 12;
			}
		});
	}

	@Test
	public void anInvitePermissionTurnedOnLaterShowsBothInviteButtons() {
		// The stored permissions allow play only; the server's newer ones allow invite too
		app.getSharedPreferences(Constants.SHARED_PREFERENCE_ELVEVIA, Context.MODE_PRIVATE).edit()
				.putString(Constants.PREFERENCE_PERMISSION, "{\"play\":true,\"invite\":false}").commit();
		CountDownLatch answer = holdTasks();
		final GallayActivity a = open();
		assertTrue(shown(a.findViewById(R.id.play_button)));
		assertFalse(shown(a.findViewById(R.id.invite_button)));
		assertFalse(shown(a.findViewById(R.id.large_invite_button)));

		answer.countDown();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shown(a.findViewById(R.id.invite_button));
			}
		});
		assertTrue(shown(a.findViewById(R.id.large_invite_button)));
		assertTrue(shown(a.findViewById(R.id.large_play_button)));
	}

	@Test
	public void theManifestKeepsTheScreenInPortrait() throws Exception {
		// The screen builds only its portrait layout; its landscape paths need views it never makes
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getPackageManager()
				.getActivityInfo(new ComponentName(app, GallayActivity.class), 0).screenOrientation);
	}

	@Test
	public void eachMenuEntryOpensItsScreen() throws Exception {
		loadApp(app);
		// Every permission is granted, so the menu holds six entries in the order of the screens
		// array below.
		ElveViaPermission.setPermission(new JSONObject(
				"{play:true,invite:true,shop:true,qrcode:true,make:true,cover:true,share:true,about:true}"));
		GallayActivity a = open();
		ListView menu = (ListView) a.findViewById(R.id.top_listView_menu);
		// null marks the "show cover" entry, which starts a service instead of an activity.
		Class<?>[] screens = { ShopDetailActivity.class, CaptureActivity.class, StartActivity.class, null,
				ShareAlbumActivity.class, AboutActivity.class };
		assertEquals(screens.length, menu.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// The row view is passed as null; only the position and id pick the entry.
			menu.performItemClick(null, i, i);
			if (screens[i] == null) {
				// "show cover" starts the overlay service and keeps it coming back
				assertEquals(FloatingService.class.getName(),
						shadowOf(app).getNextStartedService().getComponent().getClassName());
				assertTrue(FloatingService.onKeyHome);
				continue;
			}
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (screens[i] == ShareAlbumActivity.class) {
				// The share screen gets the first photo's URL ending in /360 and that file's cache
				// path under album1.
				String url = Constants.APP_HOST + "photo/p01/360";
				assertEquals(url, started.getStringExtra("photo_url"));
				assertEquals(app.getHttpClient().getCacher().getFile("photo/p01/360", "album1").getAbsolutePath(),
						started.getStringExtra("photo_local_path"));
			}
		}
	}

	@Test
	public void aDownloadCutOffPartwayIsNotKeptAsTheCachedPhoto() throws Exception {
		// a host that promises 1000 bytes and drops the connection after 100
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StubServer.APP_HOST), 0), 0);
		cut.createContext("/", ex -> {
			// A length of 1000 bytes is promised but only 100 are written before the exchange is
			// closed, so reading the body ends early.
			ex.sendResponseHeaders(200, 1000);
			ex.getResponseBody().write(new byte[100]);
			ex.getResponseBody().flush();
			ex.close();
		});
		cut.start();
		String url = "http://" + StubServer.APP_HOST + ":" + cut.getAddress().getPort() + "/photo/p01/360";
		HttpClient client = app.getHttpClient();
		File cached = client.getCacher().getFile("photo/p01/360", "album1");
		// Both getImageFile and getFile must throw and leave nothing at the cache path for that
		// URL.
		assertThrows(IOException.class, () -> client.getImageFile(new HttpGet(url), "album1"));
		assertFalse(cached.exists());
		assertThrows(IOException.class, () -> client.getFile(new HttpGet(url), "album1"));
		assertFalse(cached.exists());
		cut.stop(0);
	}

	@Test
	public void recyclingAPhotoTwiceRecyclesItOnce() {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
		ImageManager.getInstance().saveBitmapCache("p01", bitmap, null);
		ImageManager.getInstance().recyleBitmap("p01");
		assertTrue(bitmap.isRecycled());
		// The second call passes only if it does not throw for a key whose bitmap is already
		// recycled.
		ImageManager.getInstance().recyleBitmap("p01");
	}

	@Test
	public void shareWhileThePhotosAreStillComingOpensTheShareScreenWithoutAPhoto() throws Exception {
		loadApp(app);
		// With the photo list emptied and only share allowed, the first menu entry is share and
		// its intent has no photo URL.
		MyApplication.mAlbumApplication.getAlbum().getPhotos().clear();
		ElveViaPermission.setPermission(new JSONObject("{share:true}"));
		GallayActivity a = open();
		((ListView) a.findViewById(R.id.top_listView_menu)).performItemClick(null, 0, 0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareAlbumActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra("photo_url"));
	}

	@Test
	public void aPlayingRowBoundAgainPausesTheVideoItStartedBefore() throws Exception {
		GallayActivity a = start();
		// p12 cached whole, so it plays at once
		File mp4 = new File("stubs/server/data/files/photo/p12.mp4");
		// Copying the stub's mp4 into the cache under the URL's MD5 and giving the photo that
		// file's length lets the row play the video without downloading it.
		Files.copy(mp4.toPath(), new File(FileManager.VIDEO_PATH, MD5Util.toMD5(Constants.APP_HOST + "photo/p12")).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		MyApplication.mAlbumApplication.getAlbum().getPhotos().get(11).setLength((int) mp4.length());
		GalleryAdapter rows = ReflectionHelpers.getField(a, "galleryAdapter");
		// Binding row 11 twice as the playing row makes two views; the newer one starts and the
		// older one is paused.
		rows.setPlayingPosition(11);
		VideoView first = (VideoView) rows.getView(11, null, null).findViewById(R.id.videoView);
		VideoView again = (VideoView) rows.getView(11, null, null).findViewById(R.id.videoView);
		assertEquals(ShadowVideoView.START, ((ShadowVideoView) Shadow.extract(again)).getCurrentVideoState());
		assertEquals(ShadowVideoView.PAUSE, ((ShadowVideoView) Shadow.extract(first)).getCurrentVideoState());
	}

	private static ServiceController<FloatingService> startCover(Intent intent) {
		// create, then startCommand with flags 0 and start id 1, brings the service up as a first
		// start would.
		return Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1);
	}

	private static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The shadow window manager lists the views added as windows; the tests take the last one
		// as the newest.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/** The cover's window; a dialog a late task opens may stand above it. */
	private static View coverWindow() {
		for (View w : windows()) {
			// The cover is found by its activity_loading view rather than by its place in the
			// list.
			if (w.findViewById(R.id.activity_loading) != null) {
				return w;
			}
		}
		throw new AssertionError("no cover window");
	}

	private static boolean portrait(ImageView v) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// Portrait means taller than wide.
		return b.getHeight() > b.getWidth();
	}

	@Test
	public void coverShowsLogoNameAndCrossfadesPortraitPhotos() {
		loadApp(app);
		ServiceController<FloatingService> cover = startCover(new Intent(app, FloatingService.class));
		assertTrue(FloatingService.isAdded);
		// The overlay is the last window added.
		View overlay = windows().get(windows().size() - 1);
		assertEquals("乐乐", ((TextView) overlay.findViewById(R.id.app_name)).getText().toString());
		final ImageView logo = (ImageView) overlay.findViewById(R.id.shop_logo);
		final ImageView first = (ImageView) overlay.findViewById(R.id.first_animation_view);
		final ImageView second = (ImageView) overlay.findViewById(R.id.second_animation_view);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// and the photos' downloads done, so no tick reads a file still being written
				ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(PriorityAsyncTask.class, "sExecutor");
				return logo.getDrawable() != null && shown(second) && second.getAnimation() != null
						&& pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		});
		assertTrue(portrait(second));
		// The next two 20 s ticks fade the views in turn, skipping the landscape p03
		Handler tick = ReflectionHelpers.getField(cover.get(), "handler");
		// Sending message 0 runs one tick at once instead of waiting 20 s for it.
		tick.sendEmptyMessage(0);
		idle(100);
		assertTrue(shown(first));
		assertTrue(portrait(first));
		assertFalse(shown(second));
		tick.sendEmptyMessage(0);
		idle(100);
		assertTrue(shown(second));
		assertTrue(portrait(second));
	}

	@Test
	public void aCoverStartedBeforeThePhotoListIsSetShowsThePhotosOnceTheyCome() {
		app.setAlbumApplicationFromSharedPreference();
		startCover(new Intent(app, FloatingService.class));
		assertTrue(FloatingService.isAdded);
		app.setPhotosFromSharedPreference();
		final ImageView second = (ImageView) windows().get(windows().size() - 1).findViewById(R.id.second_animation_view);
		// The cover is added before the photos are set, so the test waits until a portrait photo
		// shows in the second view.
		until(() -> shown(second) && portrait(second));
	}

	@Test
	public void aShopMusicTheServerLacksLeavesNoFileOpen() throws Exception {
		// The server lacks this file; the temporary file named with a "tmp" suffix must not be
		// left open.
		new DownloadMusicTask(null).Download("music/none.mp3", FileManager.MP3_PATH, "none");
		File tmp = new File(FileManager.MP3_PATH, "nonetmp").getCanonicalFile();
		// Every descriptor the process holds open is listed under /proc/self/fd; none may resolve
		// to the temporary file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(tmp.equals(fd.getCanonicalFile()));
		}
	}

	/**
	 * The overlay's window has no surface in Robolectric, so nothing draws it: frames are drawn
	 * here while the clock moves, which runs its scroller, until the overlay is gone.
	 */
	private static void drawUntilRemoved(View overlay) {
		// A bitmap of the overlay's size serves as the screen to draw on.
		Canvas screen = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
		// Up to 200 frames of 16 ms, 3.2 s of looper time, are drawn while the overlay is still
		// added.
		for (int i = 0; i < 200 && FloatingService.isAdded; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			overlay.draw(screen);
		}
		assertFalse(FloatingService.isAdded);
	}

	/** A finger pulling the view up from y0 to y1. */
	private static void dragUp(View v, float y0, float y1) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y0, 0));
		// Moves go up 50 px at a time: from 500 to 100 that makes eight moves, the last one at y
		// 100.
		for (float y = y0; y > y1; y -= 50) {
			v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, y - 50, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, y1, 0));
	}

	@Test
	public void draggingTheCoverUpRemovesItAndTheHomeKeyBringsItBack() {
		GallayActivity a = start();
		ServiceController<FloatingService> cover = startCover(new Intent(app, FloatingService.class));
		final View overlay = coverWindow();
		// A 400 px pull upward on the cover's content is enough for the cover to leave.
		dragUp(overlay.findViewById(R.id.activity_loading), 500, 100);
		drawUntilRemoved(overlay);
		assertFalse(windows().contains(overlay));

		// The broadcast with reason "homekey" is what sets FloatingService.onKeyHome.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle(100);
		assertTrue(FloatingService.onKeyHome);
		// Bringing the activity back through restart and resume makes it start the cover service
		// again.
		controller.pause().stop().restart().start().resume();
		Intent back = shadowOf(app).getNextStartedService();
		assertEquals(FloatingService.class.getName(), back.getComponent().getClassName());
		// Start id 2 delivers that intent as a second start of the same service.
		cover.withIntent(back).startCommand(0, 2);
		assertTrue(FloatingService.isAdded);
		assertTrue(windows().contains(overlay));
		// The re-added cover is the same window view, its content scrolled by 1, and the home flag
		// is cleared.
		assertEquals(1, overlay.findViewById(R.id.activity_loading).getScrollY());
		assertFalse(FloatingService.onKeyHome);
	}

	/** Two fingers on the view moving apart. */
	private static void pinchOut(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// The second finger goes down at x 200 while the first is at 100; its pointer index 1 is
		// packed into the action through ACTION_POINTER_INDEX_SHIFT.
		v.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		// Moving to 50 and 250 widens the gap between the fingers from 100 px to 200 px, a pinch
		// out.
		v.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, 50, 250));
		v.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
	}

	static MotionEvent twoFingers(long now, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = { x0, x1 };
		// Pointer ids equal their indexes, and both fingers sit at y 300.
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 300;
		}
		// After the pointer count of 2 and the arrays come meta state 0, button state 0, x and y
		// precision 1, then device id, edge flags, source and flags all 0.
		return MotionEvent.obtain(now, now + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void backStopsTheShowUndoesTheZoomLeavesThePagerRemovesTheCoverClosesTheMenuInThatOrder() {
		final GallayActivity a = start();
		tapRow((ListView) a.findViewById(R.id.album_listview), 0);
		awaitZoomedIn(a);
		MyImageView image = (MyImageView) page(a, 0).findViewById(R.id.imageView2);
		pinchOut(image);
		// The pinch out marks the page image as changed, which the second Back undoes.
		assertTrue(image.isHasChanged());
		a.findViewById(R.id.large_play_button).performClick();
		View show = a.findViewById(R.id.imagesChangeLayout);
		assertTrue(shown(show));

		// The first Back stops the show but keeps the pager open.
		a.onBackPressed();
		assertFalse(shown(show));
		assertTrue(shown(a.largeLayout));
		// The second Back resets the zoom and still keeps the pager; the third leaves it.
		a.onBackPressed();
		assertFalse(image.isHasChanged());
		assertTrue(shown(a.largeLayout));
		a.onBackPressed();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !shown(a.largeLayout) && !shown(a.imageViewCover);
			}
		});

		// The menu opened and its "show cover" put the cover over the screen
		a.findViewById(R.id.head_layout).performClick();
		ListView menu = (ListView) a.findViewById(R.id.top_listView_menu);
		// Without the QR code entry, "show cover" is the third entry, at index 2.
		menu.performItemClick(null, 2, 2);
		ServiceController<FloatingService> cover = startCover(shadowOf(app).getNextStartedService());
		assertTrue(FloatingService.isAdded);
		a.onBackPressed();
		// Back with the cover up asks the service to remove it through ACTION_REMOVE_VIEW rather
		// than closing the menu.
		Intent remove = shadowOf(app).getNextStartedService();
		assertEquals(FloatingService.ACTION_REMOVE_VIEW, remove.getAction());
		cover.withIntent(remove).startCommand(0, 2);
		drawUntilRemoved(coverWindow());
		DropDownMenuParentLayout menuBar = (DropDownMenuParentLayout) a.findViewById(R.id.parent);
		assertTrue(menuBar.isOpen());
		// Only once the cover is gone does Back close the menu.
		a.onBackPressed();
		assertFalse(menuBar.isOpen());
		// The next Back would end the process; this one left the screen open
		assertFalse(a.isFinishing());
	}
}
