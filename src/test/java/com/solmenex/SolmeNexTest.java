/*
 * Drives the micro-album screens end to end under Robolectric. Each next activity is built from
 * the intent the previous one started, and results are fed back by hand with receiveResult. Photos
 * are real files plus rows in Robolectric's fake MediaStore provider. The network side is a
 * StubServer started in setUp; the tests read its stored feedback and albums and set its shop
 * flags. The SolmeNex singleton carries the chosen photos, cover and title between screens, so
 * setUp resets the app and clears it first. Asynchronous work is awaited by polling with
 * TestUtil.waitFor.
 */
package com.solmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.ElveViaPermission;
import com.elvevia.GallayActivity;
import com.elvevia.TestUtil;
import com.solmenex.bean.ThumbBean;
import com.solmenex.bean.UploadInfo;
import com.solmenex.ui.BuildElveViaActivity;
import com.solmenex.ui.SetMusicActivity;
import com.solmenex.ui.share.ShareActivity;
import com.solmenex.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The micro-album ("make micro-album" in the album screen's menu) as a user goes through it,
 * against the stub server and the phone's MediaStore: making one, a build that broke off, and a
 * shop that may not build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolmeNexTest {
	/**
	 * The short device id stored under bind_dev in setUp; builtAlbum picks the server's album by
	 * this value.
	 */
	private static final String DEVICE = "dev16";
	private StubServer server;
	private Context context;
	/**
	 * Bytes of one sample photo, written as the file behind every gallery row and camera shot so
	 * each one decodes as a real image.
	 */
	private byte[] jpeg;

	@Before
	public void setUp() throws Exception {
		// Resetting the app and the singleton first keeps photos, titles or a pending build from
		// an earlier test out of this test's checks.
		TestUtil.resetApp();
		SolmeNex.getInstance().clearAll();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source the player shadow is given reports a 1000 ms duration and no
		// preparation delay, so the music screen's players can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// Routes inserts and queries on MediaStore URIs, from addGalleryPhoto, dataOf and the
		// selection screen, to the fake provider.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		// The device MainActivity registered.
		context.getSharedPreferences("bind_dev", Context.MODE_PRIVATE).edit().putString("short", DEVICE).commit();
		// The path is relative to the working directory, so the tests must run from the directory
		// that holds stubs/.
		jpeg = Files.readAllBytes(new File("stubs/server/data/files/photo/p01.jpg").toPath());
		// Started last, once the provider and the preferences are ready; tearDown stops it, and
		// breakOffBuild stops and restarts it in the middle of a test.
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void makeAMicroAlbumFromTheAlbumScreenAndShareIt() throws Exception {
		// Four rows: JPEGs 640 px wide dated 100 and 200, a JPEG only 150 px wide, and a PNG; the
		// footer later counts 2, so the narrow one and the PNG are left out, and newer comes
		// first.
		String older = addGalleryPhoto("IMG_1.jpg", "image/jpeg", 640, 100);
		String newer = addGalleryPhoto("IMG_2.jpg", "image/jpeg", 640, 200);
		addGalleryPhoto("IMG_3.jpg", "image/jpeg", 150, 300);
		addGalleryPhoto("IMG_4.png", "image/png", 640, 400);

		final GallayActivity gallay = Robolectric.buildActivity(GallayActivity.class).setup().get();
		StartActivity start = openMicroAlbum(gallay);
		// No album made on this device yet.
		assertEquals(View.GONE, start.findViewById(R.id.myvalbum_layout).getVisibility());

		start.findViewById(R.id.feedback_tips).performClick();
		// -1 because feedback is started with a plain startActivity, with no result expected.
		Intent feedbackIntent = next(start, SolmeNexFeedBackActivity.class, -1);
		final SolmeNexFeedBackActivity feedback = Robolectric.buildActivity(SolmeNexFeedBackActivity.class, feedbackIntent).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("音乐能多一些吗");
		((EditText) feedback.findViewById(R.id.feedback_phone)).setText("13800000000");
		feedback.findViewById(R.id.btn_submit).performClick();
		// Submitting goes to the stub server; the screen finishes once the reply is handled, and
		// only then are the toast and the stored feedback checked.
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feedback.isFinishing();
			}
		});
		assertEquals(context.getString(R.string.solmenex_commit_success), ShadowToast.getTextOfLatestToast());
		assertEquals("13800000000", server.list("feedback").get(0).get("phone"));

		start.findViewById(R.id.bottom_layout).performClick();
		Intent sortIntent = next(start, SortActivity.class, Constants.REQUEST_CODE_SORT_ACTIVITY);
		SortActivity sort = Robolectric.buildActivity(SortActivity.class, sortIntent).setup().get();
		sort.findViewById(R.id.next_layout).performClick();
		// With no photos chosen yet, next only shows the select-photo toast.
		assertEquals(context.getString(R.string.solmenex_select_photo_tips), ShadowToast.getTextOfLatestToast());

		// Pick the two gallery photos (JPEGs wider than 200 px, newest first), then add a camera shot.
		sort.findViewById(R.id.select_photo_button).performClick();
		Intent selectIntent = next(sort, SelectPhotosActivity.class, Constants.REQUEST_CODE_SELECT_PHOTO);
		final SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class, selectIntent).setup().get();
		final ListView photoList = (ListView) select.findViewById(R.id.select_photo_listview);
		final TextView footer = (TextView) select.findViewById(R.id.photo_count_textview);
		// The list fills asynchronously from MediaStore; waiting for both the footer text and the
		// children ensures row 0 with its two cells exists before the taps.
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return footer.getText().toString().equals("共2张照片，最多可选40张") && photoList.getChildCount() > 1;
			}
		});
		View row = photoList.getChildAt(0);
		row.findViewById(R.id.img1).performClick();
		row.findViewById(R.id.img2).performClick();
		assertEquals("您已经选择了2张照片，点击预览大图",
				((TextView) select.findViewById(R.id.selected_count_textview)).getText().toString());
		// A tap on a chosen photo shows it large; Back closes it.
		AdapterView<?> strip = (AdapterView<?>) select.findViewById(R.id.selected_photo_listview);
		// A null view is enough: performItemClick still reaches the item click listener with
		// position 1.
		strip.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, select.findViewById(R.id.large_photo_parent).getVisibility());
		// Back while the large photo is shown closes only that view, and the activity stays open.
		select.onBackPressed();
		assertEquals(View.GONE, select.findViewById(R.id.large_photo_parent).getVisibility());
		assertFalse(select.isFinishing());

		select.findViewById(R.id.goback).performClick();
		ShadowActivity.IntentForResult cameraStart = shadowOf(select).getNextStartedActivityForResult();
		// Drains the plain start log so it stays in step with the for-result log, as next does.
		shadowOf(select).getNextStartedActivity();
		Intent camera = cameraStart.intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(1, cameraStart.requestCode);
		// The camera app is played by the test: it writes the JPEG to the path behind the output
		// URI, then delivers RESULT_OK with the same intent.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String shotPath = dataOf(shot);
		new File(shotPath).getParentFile().mkdirs();
		Files.write(new File(shotPath).toPath(), jpeg);
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return select.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Three entries: the two gallery picks in the order shown, newer then older, and the shot
		// appended last.
		List<ThumbBean> photos = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		assertEquals(3, photos.size());
		assertEquals(newer, photos.get(0).getLarge_image_path());
		assertEquals(older, photos.get(1).getLarge_image_path());
		assertEquals(shotPath, photos.get(2).getLarge_image_path());

		// Back in the sort screen the shot is moved to the front: it becomes the cover.
		shadowOf(sort).receiveResult(selectIntent, Activity.RESULT_OK, null);
		GridView grid = (GridView) sort.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(View.GONE, sort.findViewById(R.id.grid_empty_layout).getVisibility());
		// A tap on the shot at index 2 and then one on index 0 leave the shot at index 0 of the
		// very list the singleton holds, which is why photos shows the move.
		grid.performItemClick(null, 2, 2);
		grid.performItemClick(null, 0, 0);
		assertEquals(shotPath, photos.get(0).getLarge_image_path());
		sort.findViewById(R.id.next_layout).performClick();
		// When next is pressed, the cover is taken from the photo now first.
		assertEquals(shotPath, SolmeNex.getInstance().getUploadInfo().getAvatar());

		// The name: letters, digits and Chinese only.
		Intent nameIntent = next(sort, SetWXBNameActivity.class, Constants.REQUEST_CODE_SETNAME);
		SetWXBNameActivity name = Robolectric.buildActivity(SetWXBNameActivity.class, nameIntent).setup().get();
		assertNotNull(((ImageView) name.findViewById(R.id.avatar)).getDrawable());
		EditText nameEdit = (EditText) name.findViewById(R.id.name_edit);
		name.findViewById(R.id.next_layout).performClick();
		assertEquals(context.getString(R.string.solmenex_input_elvevia_name), ShadowToast.getTextOfLatestToast());
		// The space and the exclamation mark make this name rejected, so no activity starts.
		nameEdit.setText("乐乐 百天!");
		name.findViewById(R.id.next_layout).performClick();
		assertEquals(context.getString(R.string.solmenex_elvevia_name_tips), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(name).peekNextStartedActivity());
		// The surrounding spaces are dropped: the server later stores the name without them.
		nameEdit.setText(" 乐乐百天2024 ");
		name.findViewById(R.id.next_layout).performClick();

		// The server's music; the first is chosen.
		Intent musicIntent = next(name, SetMusicActivity.class, Constants.REQUEST_CODE_SETMUSIC);
		SetMusicActivity music = Robolectric.buildActivity(SetMusicActivity.class, musicIntent).setup().get();
		final ListView musicList = (ListView) music.findViewById(R.id.music_list);
		// The tracks come from the server asynchronously; the wait is for the two the stub holds.
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return musicList.getAdapter().getCount() == 2;
			}
		});
		assertEquals(View.VISIBLE, music.findViewById(R.id.select_music_layout).getVisibility());
		musicList.performItemClick(null, 0, 0);
		music.findViewById(R.id.set_music_layout).performClick();

		// Mobile data: the traffic is agreed to first.
		Intent buildIntent = next(music, BuildElveViaActivity.class, Constants.REQUEST_CODE_BUILDVALBUM);
		// runBuild agrees to the mobile-data prompt and waits until the build screen finishes.
		BuildElveViaActivity build = runBuild(buildIntent);
		assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
		// The server's record links music m1, shop shop1 and three uploaded photo ids, and the
		// first of those ids is the avatar.
		Map<String, Object> album = builtAlbum();
		assertNotNull(album);
		assertEquals("乐乐百天2024", album.get("name"));
		assertEquals("m1", ((Map<?, ?>) album.get("music")).get("_id"));
		assertEquals("shop1", ((Map<?, ?>) album.get("shop")).get("_id"));
		List<?> uploaded = (List<?>) album.get("photos");
		assertEquals(3, uploaded.size());
		assertEquals(uploaded.get(0), album.get("avatar"));
		String shareUrl = (String) ((Map<?, ?>) album.get("application")).get("public");
		Intent shareIntent = next(build, ShareActivity.class, -1);
		assertEquals(shareUrl, shareIntent.getStringExtra(Constants.EXTRA_SHARE_URL));
		// A completed build leaves nothing pending to resume.
		assertFalse(SolmeNex.getInstance().hasElveViaToBuild(context));

		// The built album closes every step back to the album screen.
		shadowOf(music).receiveResult(buildIntent, Activity.RESULT_OK, null);
		// Each screen finishes on RESULT_OK from the screen it started, so feeding results back in
		// reverse order closes the whole chain.
		assertTrue(music.isFinishing());
		shadowOf(name).receiveResult(musicIntent, Activity.RESULT_OK, null);
		assertTrue(name.isFinishing());
		shadowOf(sort).receiveResult(nameIntent, Activity.RESULT_OK, null);
		assertTrue(sort.isFinishing());
		shadowOf(start).receiveResult(sortIntent, Activity.RESULT_OK, null);
		assertTrue(start.isFinishing());

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
		assertEquals("乐乐百天2024", ((TextView) share.findViewById(R.id.share_name_tips)).getText().toString());

		// The next visit lists the album, and a tap opens its share screen.
		final StartActivity again = openMicroAlbum(gallay);
		// A second visit from the same album screen; the grid lists albums fetched from the
		// server.
		final GridView albums = (GridView) again.findViewById(R.id.elvevia_gridview);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return albums.getAdapter() != null && albums.getAdapter().getCount() == 1;
			}
		});
		assertEquals(View.VISIBLE, again.findViewById(R.id.myvalbum_layout).getVisibility());
		// Its cover comes from the server.
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The cover loads asynchronously, so the wait is for the avatar's drawable to
				// become a BitmapDrawable.
				return albums.getChildCount() == 1 && ((ImageView) albums.getChildAt(0).findViewById(R.id.avatar))
						.getDrawable() instanceof BitmapDrawable;
			}
		});
		// Its whole name shows under the cover, within the height the screen fixes for the section.
		View item = albums.getChildAt(0);
		TextView albumName = (TextView) item.findViewById(R.id.name);
		assertEquals("乐乐百天2024", albumName.getText().toString());
		assertTrue(albumName.getHeight() > 0);
		// The item's top plus the name's bottom gives the name's bottom in the grid's frame, and
		// that must stay within the grid's height.
		assertTrue(item.getTop() + albumName.getBottom() <= albums.getHeight());
		albums.performItemClick(null, 0, 0);
		Intent opened = next(again, ShareActivity.class, -1);
		assertEquals(shareUrl, opened.getStringExtra(Constants.EXTRA_SHARE_URL));
		// The avatar path handed to the share screen is the server's base address followed by the
		// stored avatar id.
		assertEquals("http://app.photoalbum.example/" + album.get("avatar"),
				opened.getStringExtra(Constants.EXTRA_SHARE_AVATAR_PATH));
		assertEquals("乐乐百天2024", opened.getStringExtra(Constants.EXTRA_SHARE_ALBUM_NAME));
	}

	@Test
	public void aBuildThatBrokeOffIsDiscardedOrContinued() throws Exception {
		String photo = addGalleryPhoto("IMG_1.jpg", "image/jpeg", 640, 100);
		GallayActivity gallay = Robolectric.buildActivity(GallayActivity.class).setup().get();
		openMicroAlbum(gallay);
		// breakOffBuild leaves a pending build holding this photo and title.
		breakOffBuild(photo, "乐乐周岁");

		// Discarded: nothing is asked again.
		StartActivity start = openMicroAlbum(gallay);
		// Reopening with a build pending shows the continue prompt; the negative button discards
		// it, keeps the start screen open and empties the photo list.
		clickDialog(R.string.solmenex_elvevia_continue_build_tips, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(start.isFinishing());
		assertFalse(SolmeNex.getInstance().hasElveViaToBuild(context));
		assertTrue(SolmeNex.getInstance().getUploadInfo().getPhotosPath().isEmpty());
		// Reset so that the null check below sees only dialogs shown after this point.
		ShadowAlertDialog.reset();
		openMicroAlbum(gallay);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Continued: the kept photos and name are built.
		breakOffBuild(photo, "乐乐周岁");
		start = openMicroAlbum(gallay);
		// Continuing finishes the start screen and goes straight to the build with the kept photo
		// and name.
		clickDialog(R.string.solmenex_elvevia_continue_build_tips, DialogInterface.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
		Intent buildIntent = next(start, BuildElveViaActivity.class, Constants.REQUEST_CODE_BUILDVALBUM);
		BuildElveViaActivity build = runBuild(buildIntent);
		assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
		Map<String, Object> album = builtAlbum();
		assertNotNull(album);
		assertEquals("乐乐周岁", album.get("name"));
		assertEquals(1, ((List<?>) album.get("photos")).size());
		// No music was chosen before the break, so the album has none.
		assertNull(album.get("music"));
		next(build, ShareActivity.class, -1);
		assertFalse(SolmeNex.getInstance().hasElveViaToBuild(context));
	}

	@Test
	public void aShopThatMayNotBuildLosesTheMenuEntry() throws Exception {
		// shop1 is marked as not allowed to build before any screen starts.
		server.set("shops", "shop1", "build", false);
		String photo = addGalleryPhoto("IMG_1.jpg", "image/jpeg", 640, 100);
		GallayActivity gallay = Robolectric.buildActivity(GallayActivity.class).setup().get();
		openMicroAlbum(gallay);
		// Fills the upload info directly instead of walking through the selection screens.
		choose(photo, "乐乐周岁");

		// A bare intent is used because no music screen precedes this build.
		BuildElveViaActivity build = runBuild(new Intent(context, BuildElveViaActivity.class));
		assertEquals(context.getString(R.string.solmenex_no_permission), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
		// Once the shop may not build, the menu no longer holds the tap_makevalbum entry.
		assertEquals(-1, menuPosition((ListView) gallay.findViewById(com.elvevia.R.id.top_listView_menu)));
		assertFalse(SolmeNex.getInstance().hasElveViaToBuild(context));
		assertNull(builtAlbum());
	}

	@Test
	public void theSelectionStopsAtForty() throws Exception {
		String photo = addGalleryPhoto("IMG_1.jpg", "image/jpeg", 640, 100);
		// Forty chosen earlier.
		List<ThumbBean> chosen = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		// Forty entries put straight into the singleton's list; their files are never written.
		for (int i = 0; i < 40; i++) {
			String path = new File(Environment.getExternalStorageDirectory(), "DCIM/" + i + ".jpg").getPath();
			chosen.add(new ThumbBean(0, path, path));
		}
		final SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class).setup().get();
		final ListView photoList = (ListView) select.findViewById(R.id.select_photo_listview);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photoList.getChildCount() > 1;
			}
		});
		// A forty-first pick is refused: the toast shows and the cell's check mark stays
		// invisible.
		photoList.getChildAt(0).findViewById(R.id.img1).performClick();
		assertEquals("最多添加40张照片", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, photoList.getChildAt(0).findViewById(R.id.select_img1).getVisibility());
		// The camera is refused at the limit too, so no activity starts.
		select.findViewById(R.id.goback).performClick();
		assertEquals(context.getString(R.string.solmenex_max_40_photos), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(select).peekNextStartedActivity());
		select.findViewById(R.id.confirm_button).performClick();
		assertEquals(40, chosen.size());
		// Checked with a fresh ThumbBean built from the same paths as the refused photo.
		assertFalse(chosen.contains(new ThumbBean(0, photo, photo)));
	}

	@Test
	public void aShotTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
		// The camera result below carries no data, so the recreated screen can find the shot only
		// through the path it kept across recreation.
		ActivityController<SelectPhotosActivity> controller = Robolectric.buildActivity(SelectPhotosActivity.class).setup();
		controller.get().findViewById(R.id.goback).performClick();
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		String shotPath = dataOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		new File(shotPath).getParentFile().mkdirs();
		Files.write(new File(shotPath).toPath(), jpeg);
		// recreate destroys and rebuilds the activity before the result arrives.
		final SelectPhotosActivity select = controller.recreate().get();
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return select.isFinishing();
			}
		});
		assertEquals(shotPath, SolmeNex.getInstance().getUploadInfo().getPhotosPath().get(0).getLarge_image_path());
	}

	/** What the steps before the build leave in the upload info. */
	private static void choose(String photo, String title) {
		// Adds to the singleton's list without clearing it, so an empty start depends on setUp or
		// an earlier discard.
		UploadInfo info = SolmeNex.getInstance().getUploadInfo();
		info.getPhotosPath().add(new ThumbBean(0, photo, photo));
		info.setAvatar(photo);
		SolmeNex.getInstance().setTitle(title);
	}

	/** Builds on mobile data (agreed to) until the screen closes. */
	private BuildElveViaActivity runBuild(Intent intent) {
		// Built from whatever intent is given, so the flow's own intent and a bare one both work.
		final BuildElveViaActivity build = Robolectric.buildActivity(BuildElveViaActivity.class, intent).setup().get();
		// The first dialog is the mobile-data prompt; agreeing to it starts the upload.
		clickDialog(R.string.solmenex_dialog_3gtips, DialogInterface.BUTTON_POSITIVE);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return build.isFinishing();
			}
		});
		return build;
	}

	/** A build that fails because the server can't be reached, given up by the user. */
	private void breakOffBuild(String photo, String title) {
		// With the server stopped the upload fails; waiting for the error message makes sure the
		// click below hits the error dialog and not the earlier prompt.
		server.stop();
		choose(photo, title);
		final BuildElveViaActivity build = Robolectric.buildActivity(BuildElveViaActivity.class).setup().get();
		clickDialog(R.string.solmenex_dialog_3gtips, DialogInterface.BUTTON_POSITIVE);
		final String error = context.getString(R.string.solmenex_dialog_message_upload_error);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		});
		// The negative button gives up: the screen finishes, a toast reports the failed build, and
		// the build stays pending.
		clickDialog(R.string.solmenex_dialog_message_upload_error, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(build.isFinishing());
		assertEquals(context.getString(R.string.solmenex_build_error_tips), ShadowToast.getTextOfLatestToast());
		assertTrue(SolmeNex.getInstance().hasElveViaToBuild(context));
		// Restarted for the rest of the test; the field is replaced so that tearDown stops the new
		// server.
		server = StubServer.start();
	}

	/** Clicks the menu entry "make micro-album" and opens the screen it starts. */
	private StartActivity openMicroAlbum(final GallayActivity gallay) {
		// The menu entry appears only after the make permission is granted, so the click waits for
		// both the permission and the entry.
		final ListView menu = (ListView) gallay.findViewById(com.elvevia.R.id.top_listView_menu);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ElveViaPermission.getMakeElveviaPermission() && menuPosition(menu) >= 0;
			}
		});
		int position = menuPosition(menu);
		menu.performItemClick(null, position, position);
		// StartActivity is started without asking for a result.
		Intent intent = next(gallay, StartActivity.class, -1);
		return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
	}

	private static int menuPosition(AdapterView<?> menu) {
		// The adapter is checked on each pass, so a menu with no adapter yet yields -1.
		for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
			// Items are maps found by their event value rather than by position, since the entry
			// can be absent, as in the shop test.
			if ("tap_makevalbum".equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("event"))) {
				return i;
			}
		}
		return -1;
	}

	/** The activity started last, checked for its class and request code (-1: no result wanted). */
	private static Intent next(Activity from, Class<?> to, int requestCode) {
		// Robolectric logs each start in two lists; both are read so they stay in step.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(to.getSimpleName() + " not started", started);
		shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), started.intent.getComponent().getClassName());
		// -1 is what a plain startActivity records.
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private void clickDialog(int messageId, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the message first confirms that the latest dialog is the expected one before
		// its button is pressed.
		assertEquals(context.getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted, such as a finish or the next dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The album the stub server keeps for this device, null when none. */
	private Map<String, Object> builtAlbum() {
		Map<String, Object> found = null;
		// A second album for the same device fails the check, so each test may build only once.
		for (Map<String, Object> album : server.list("albums")) {
			if (DEVICE.equals(album.get("device"))) {
				assertNull("one album only", found);
				found = album;
			}
		}
		return found;
	}

	/** A photo as the gallery app keeps it: a MediaStore row and its file. */
	private String addGalleryPhoto(String displayName, String mimeType, int width, long dateAdded) throws Exception {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Media.DISPLAY_NAME, displayName);
		values.put(Media.MIME_TYPE, mimeType);
		values.put(Media.WIDTH, width);
		// Height is three quarters of the width: 640 gives 480 and 150 gives 112.
		values.put(Media.HEIGHT, width * 3 / 4);
		Uri uri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
		// The date is written in a second update after the insert; the selection screen shows the
		// larger date first.
		values = new ContentValues();
		values.put(Media.DATE_ADDED, dateAdded);
		cr.update(uri, values, null, null);
		// The provider assigns the file path, and the sample JPEG is written there so the row
		// points at a decodable file.
		String path = dataOf(uri);
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), jpeg);
		return path;
	}

	private String dataOf(Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { Media.DATA }, null, null, null);
		try {
			// The URI must have a row; column 0 is the single requested DATA path.
			assertTrue(cursor.moveToFirst());
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}
}
