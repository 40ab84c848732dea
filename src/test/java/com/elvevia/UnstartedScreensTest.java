/*
 * Drives four screens opened by explicit intents under Robolectric (the slide show, the album
 * list, the template video picker and the photo preview) against a stub server that setUp starts
 * after resetting the application and before loading its data. Each test builds its activity with
 * Robolectric.buildActivity and waits with the until and idle helpers. It then checks views,
 * fields read by reflection, or the shadows of system services such as sensors, the vibrator, the
 * wake lock and started intents. The album loaded in setUp is shared, and several tests trim its
 * photo list before building a screen to change what that screen shows. MediaScanner answers the
 * media provider call the preview's camera flow makes.
 */
package com.elvevia;

import static com.elvevia.GallayActivityTest.idle;
import static com.elvevia.GallayActivityTest.twoFingers;
import static com.elvevia.GallayActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.elvevia.bin.Photo;
import com.elvevia.ui.ImagePreviewActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.MD5Util;
import com.elvevia.view.HorizontalListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Screens no other screen starts, opened from an explicit intent once the application's data is
 * loaded, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnstartedScreensTest {
	/**
	 * Started fresh in setUp and stopped in tearDown, so every test talks to its own stub
	 * instance.
	 */
	private StubServer server;
	private MyApplication app;

	/**
	 * Order matters here: application and process state are reset first, storage and media are
	 * faked, the stub server is started, and only then does loadApp run, so loading can reach the
	 * stub.
	 */
	@Before
	public void setUp() {
		TestUtil.resetApp();
		GallayActivityTest.newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 3000 ms clip with no preparation delay, so any player a
		// screen creates can be prepared instead of Robolectric rejecting a source it has no
		// description for.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		server = StubServer.start();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		GallayActivityTest.initSDCard();
		GallayActivityTest.loadApp(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs in a landscape 640x360 dp configuration, and the slide show is also expected to request
	 * landscape itself.
	 */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void pptPlaysTheCachedSlidesAShakeSwitchesTheTransitionATapEndsIt() throws Exception {
		// An accelerometer must be registered with the shadow sensor manager, otherwise
		// getDefaultSensor gives null and no shake can be delivered.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Nothing cached yet: the show closes itself
		final PPTActivity empty = Robolectric.buildActivity(PPTActivity.class, new Intent(app, PPTActivity.class)).setup().get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return empty.isFinishing();
			}
		});

		// The album's slides in the cache under the names the show reads: the 360 px screen height,
		// video covers
		for (Photo photo : MyApplication.mAlbumApplication.getAlbum().getPhotos()) {
			// For a photo whose path is photo/p1 this asks for APP_HOST + photo/p1/360, while a
			// video's path gets /cover instead.
			String url = Constants.APP_HOST + photo.getPath() + (photo.isMp4() ? "/cover" : "/360");
			// Fetched through the application's own HTTP client, keyed by the photo's album id.
			app.getHttpClient().getImageFile(new HttpGet(url), photo.getAlbumId());
		}
		// Built again now that the cache is filled, so this instance finds slides to show.
		final PPTActivity a = Robolectric.buildActivity(PPTActivity.class, new Intent(app, PPTActivity.class)).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		View show = a.findViewById(R.id.imagesChangeLayout);
		final ImageView current = (ImageView) a.findViewById(R.id.currAnimImage);
		final ImageView next = (ImageView) a.findViewById(R.id.nextAnimImage);
		assertTrue(show.getVisibility() == View.VISIBLE);
		// The show has started once the current image carries an animation and the next image
		// already has its picture loaded.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return current.getAnimation() != null && next.getDrawable() != null;
			}
		});
		// Kept so the wait after the shake can tell a newly set animation from this one by
		// identity.
		final Animation first = current.getAnimation();

		// x and y of 20 and 15 are far beyond a device at rest while z stays near one g, and the
		// show takes this as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 20f, 15f, 9.8f }).build());
		// A recognised shake vibrates for exactly 100 ms.
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// A different Animation object on the current image means the transition was switched.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return current.getAnimation() != null && current.getAnimation() != first;
			}
		});

		// No lifecycle step is driven after the tap, so finishing, unregistering the sensor
		// listener and releasing the wake lock must all come from the click handling itself.
		show.performClick();
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void pptOfASmallAlbumOpensAndBackReleasesWhatTheShowHeld() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// This is the application's live album list, so the edits below change what the show
		// reads.
		List<Photo> photos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
		// Three cached photos: the show opens on the last
		photos.subList(3, photos.size()).clear();
		// subList(3, size).clear() removed everything from index 3 on in place, leaving the first
		// three photos, and only their 360 px images are cached.
		for (Photo photo : photos) {
			app.getHttpClient().getImageFile(new HttpGet(Constants.APP_HOST + photo.getPath() + "/360"), photo.getAlbumId());
		}
		// The controller is kept so the lifecycle can be stepped after back is pressed.
		ActivityController<PPTActivity> show = Robolectric.buildActivity(PPTActivity.class, new Intent(app, PPTActivity.class)).setup();
		assertTrue(show.get().findViewById(R.id.imagesChangeLayout).getVisibility() == View.VISIBLE);
		// The show holds a wake lock while it is on screen.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Back comes first, then pause, stop and destroy as the system would run them, and
		// afterwards both the sensor listener and the wake lock must be gone.
		show.get().onBackPressed();
		show.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// An empty album has nothing to show: the show closes itself
		photos.clear();
		final PPTActivity empty = Robolectric.buildActivity(PPTActivity.class, new Intent(app, PPTActivity.class)).setup().get();
		until(() -> empty.isFinishing());
	}

	@Test
	public void theTemplateVideosStatusTicksEndWithTheScreen() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected Wi-Fi is set as the active network, so the cover tap goes straight to the
		// download.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<CustomSelectTemplateActivity> screen = Robolectric.buildActivity(CustomSelectTemplateActivity.class,
				new Intent(app, CustomSelectTemplateActivity.class)).setup();
		screen.get().findViewById(R.id.template_cover).performClick();
		// The handler sits behind the activity's ctr field and is read by reflection, and messages
		// with what 0 on it are the status ticks watched here.
		final Handler ticks = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "ctr"), "mHandler");
		// Waiting until a tick is queued proves status polling has begun before the screen is torn
		// down.
		until(() -> ticks.hasMessages(0));
		// The download's status tick ends with the screen
		screen.pause().stop().destroy();
		// 1500 ms of idle time lets any tick posted with a delay come due, and none with what 0
		// may remain after destroy.
		idle(1500);
		assertFalse(ticks.hasMessages(0));
	}

	@Test
	public void albumListLoadsItsCoversFromTheStubAndMoreTogglesEditMode() {
		AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.lv);
		// The list shows eight rows for the data the stub serves.
		assertEquals(8, list.getCount());
		final View row = list.getChildAt(0);
		// The first row is ready once all three of its cover images have a drawable.
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (int id : new int[] { R.id.first_cover, R.id.second_cover, R.id.third_cover }) {
					if (((ImageView) row.findViewById(id)).getDrawable() == null) {
						return false;
					}
				}
				return true;
			}
		});
		// app.photos.example's covers come 640 wide
		assertEquals(640, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.first_cover)).getDrawable()).getBitmap().getWidth());

		// The more button enters edit mode, and 100 ms of idle time lets the rows rebind before
		// they are inspected.
		a.findViewById(R.id.more_button).performClick();
		idle(100);
		// The row is looked up again from the list after the toggle, since rebinding may have
		// replaced the child at position 0.
		GridView grid = (GridView) list.getChildAt(0).findViewById(R.id.album_grid);
		assertTrue(grid.getVisibility() == View.VISIBLE);
		// In edit mode the first row's grid holds three items, the first being the string 1.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("1", grid.getAdapter().getItem(0));
		// A second tap leaves edit mode and hides the grid again.
		a.findViewById(R.id.more_button).performClick();
		idle(100);
		assertFalse(list.getChildAt(0).findViewById(R.id.album_grid).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aScrollToTheTopRunsAgainAfterTheFirstOneEnded() {
		final AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class)).setup().get();
		// Two rounds are run, and the second checks that a scroll started after the first one
		// finished still reaches the top.
		for (int i = 0; i < 2; i++) {
			// Position 2 moves the list away from the top, so reaching position 0 can only come
			// from startScroll.
			a.lv.setSelection(2);
			idle(100);
			a.albumAdapter.startScroll();
			until(new Callable<Boolean>() {
				public Boolean call() {
					return a.lv.getFirstVisiblePosition() == 0;
				}
			});
			// 300 ms more lets the scroll settle fully before the next round starts.
			idle(300);
		}
	}

	@Test
	public void aRowPinchedOpenClosesWhenItsViewShowsAnotherAlbum() {
		AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class)).setup().get();
		// parent_item holds the row's covers and is the view that takes the pinch.
		View row = a.lv.getChildAt(0), covers = row.findViewById(R.id.parent_item);
		int height = covers.getHeight();
		long now = SystemClock.uptimeMillis();
		// One finger goes down, then two two-finger moves follow; the second move's coordinates
		// lie 200 apart against 100 in the first, which opens the row.
		covers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		covers.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, 100, 200));
		covers.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, 50, 250));
		// The opened row is exactly 1000 px taller than its measured height.
		assertEquals(height + 1000, covers.getLayoutParams().height);
		// Rebinding the same position into the same view keeps the row open.
		a.albumAdapter.getView(0, row, a.lv);
		assertEquals(height + 1000, covers.getLayoutParams().height);
		// Binding position 5 into the view that showed position 0, as recycling does, restores the
		// original height and leaves no animation on the second cover layout.
		a.albumAdapter.getView(5, row, a.lv);
		assertEquals(height, covers.getLayoutParams().height);
		assertNull(row.findViewById(R.id.second_cover_layout).getAnimation());
	}

	@Test
	public void anAlbumWithoutVideosOpensTheTemplateScreenEmpty() {
		// p12, the album's one video
		MyApplication.mAlbumApplication.getAlbum().getPhotos().remove(11);
		// With index 11 removed the album has no video left, so the template list is empty and
		// tapping the cover must not show the video view.
		CustomSelectTemplateActivity a = Robolectric.buildActivity(CustomSelectTemplateActivity.class,
				new Intent(app, CustomSelectTemplateActivity.class)).setup().get();
		assertEquals(0, ((HorizontalListView) a.findViewById(R.id.selected_photo_listview)).getAdapter().getCount());
		a.findViewById(R.id.template_cover).performClick();
		assertFalse(a.findViewById(R.id.videoView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void templatesAreTheAlbumsVideosAndTheCoverPlaysOne() {
		// On Wi-Fi the video plays without asking
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		CustomSelectTemplateActivity a = Robolectric.buildActivity(CustomSelectTemplateActivity.class,
				new Intent(app, CustomSelectTemplateActivity.class)).setup().get();
		HorizontalListView templates = (HorizontalListView) a.findViewById(R.id.selected_photo_listview);
		// One template, for the album's single video.
		assertEquals(1, templates.getAdapter().getCount());
		final ImageView cover = (ImageView) a.findViewById(R.id.template_cover);
		final ImageView thumb = (ImageView) templates.getChildAt(0).findViewById(R.id.template_imageview);
		// Both the large cover and the list's thumbnail load asynchronously, so the test waits for
		// them before the click.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return cover.getDrawable() != null && thumb.getDrawable() != null;
			}
		});

		cover.performClick();
		final VideoView video = (VideoView) a.findViewById(R.id.videoView);
		// The download is saved under VIDEO_PATH with the MD5 of the full URL as its file name.
		final File cached = new File(FileManager.VIDEO_PATH, MD5Util.toMD5(Constants.APP_HOST + "photo/p12"));
		// The wait ends once the shadow video view reports the cached file's absolute path as its
		// source.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return cached.getAbsolutePath().equals(((ShadowVideoView) Shadow.extract(video)).getVideoPath());
			}
		});
		// The same length as the stub's p12.mp4 means the whole file was written.
		assertEquals(new File("stubs/server/data/files/photo/p12.mp4").length(), cached.length());
		// START shows that playback began without any prompt on Wi-Fi.
		assertEquals(ShadowVideoView.START, ((ShadowVideoView) Shadow.extract(video)).getCurrentVideoState());
		assertTrue(video.getVisibility() == View.VISIBLE);
	}

	/**
	 * Robolectric has no media provider, which the platform asks to scan a camera output file of
	 * an app targeting an old SDK; this one leaves the file where it is.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void previewTakesAPhotoTonesItWithTheFiltersAndCommitWritesIt() throws Exception {
		// Registered under the media store authority before the activity is built, so the camera
		// flow can reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ImagePreviewActivity a = Robolectric.buildActivity(ImagePreviewActivity.class,
				new Intent(app, ImagePreviewActivity.class)).setup().get();
		// The preview launches the camera as soon as it is created, with request code 1.
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(1, camera.requestCode);
		// EXTRA_OUTPUT names where the camera must write, and it lies in the camera folder under
		// ROOT_PATH.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(FileManager.ROOT_PATH, "camera"), shot.getParentFile());

		// The camera app writes its 360x480 picture there
		Files.copy(new File("stubs/server/data/files/photo/p01.jpg").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// RESULT_OK is delivered with no data intent, so the picture can only come from the output
		// file.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		final ImageView preview = (ImageView) a.findViewById(R.id.preview_image);
		Bitmap taken = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The 360 px wide picture is shown 90 px wide, a quarter of its width.
		assertEquals(90, taken.getWidth());

		HorizontalListView filters = (HorizontalListView) a.findViewById(R.id.listview);
		// Eight filters are offered.
		assertEquals(8, filters.getAdapter().getCount());
		// "red" tints the picture
		filters.performItemClick(null, 2, 2);
		// The filter yields a new Bitmap object while the original object is kept, which the
		// assertSame further down relies on.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) preview.getDrawable()).getBitmap() != taken;
			}
		});
		// Both samples come from the same spot at (45, 60), before and after the filter.
		int before = taken.getPixel(45, 60), after = ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(45, 60);
		// Red rises and green falls at that spot.
		assertTrue(Color.red(after) > Color.red(before));
		assertTrue(Color.green(after) < Color.green(before));
		// Commit writes the toned picture
		a.findViewById(R.id.commit).performClick();
		// The file written on commit matches the preview's green at the sample point to within 8
		// levels.
		assertEquals(Color.green(after), Color.green(BitmapFactory.decodeFile(shot.getAbsolutePath()).getPixel(45, 60)), 8);
		// Filter 0 hands back the very bitmap first taken.
		filters.performItemClick(null, 0, 0);
		assertSame(taken, ((BitmapDrawable) preview.getDrawable()).getBitmap());

		// Committing again after returning to filter 0 still writes a 90 px wide picture;
		// inJustDecodeBounds reads only the size without decoding pixels.
		a.findViewById(R.id.commit).performClick();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getAbsolutePath(), bounds);
		assertEquals(90, bounds.outWidth);
	}

	@Test
	public void previewTurnedWhileTheCameraIsOpenShowsItsShotAndACancelledShotTakesNoFilter() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ActivityController<ImagePreviewActivity> c = Robolectric.buildActivity(ImagePreviewActivity.class,
				new Intent(app, ImagePreviewActivity.class)).setup();
		// The camera intent from the first instance is kept, because its output path is what the
		// recreated screen must read.
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// recreate stands in for turning the device while the camera app is in front.
		ImagePreviewActivity a = c.recreate().get();
		// The recreated screen must not start the camera a second time.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(new File("stubs/server/data/files/photo/p01.jpg").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result goes to the new instance, which still shows the shot written to the first
		// instance's output path.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(90, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.preview_image)).getDrawable()).getBitmap().getWidth());

		// A filter's task runs at once here, so one that fails fails the tap
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// A fresh screen, separate from the one above.
		a = Robolectric.buildActivity(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class)).setup().get();
		// The camera is cancelled, so no picture is loaded, and the filter tap that follows passes
		// only if it completes without throwing.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		((HorizontalListView) a.findViewById(R.id.listview)).performItemClick(null, 2, 2);
	}
}
