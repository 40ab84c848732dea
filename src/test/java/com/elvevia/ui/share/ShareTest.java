/*
 * Drives the photo-share screens through Robolectric against a local stub server. It covers
 * choosing photos, opening ShareActivity with the chosen set, and sending through WeChat, Weibo,
 * QQ, SMS, a chooser and a QR card, plus the album-level share screen. setUp resets the app, loads
 * the application and photos from shared preferences and waits until the album has photos, so
 * tests start from a filled album. Helpers build on each other: chooseTwoAndShare yields the
 * intent that openShareActivity hands to ShareActivity. Background uploads, image loads and share
 * records are polled through waitFor-based helpers, and the assertions read back the server's
 * "shares", "shorts" and "records" lists.
 */
package com.elvevia.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.bin.AlbumApplication;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.ui.ShareActivity;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.view.HorizontalListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixdavex.plugin.ShareWeChatActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The share screens against the stub server: native graphics, so the images written are real JPEGs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	/**
	 * The album link the album-share screen appends to its texts; the editors subtract its length
	 * from their 140-character budget.
	 */
	private static final String ALBUM_URL = "http://app.photobook.example/app/lele";
	/**
	 * Default message for album shares and the preset text fed straight to the Weibo and QQ
	 * editors.
	 */
	private static final String BABY_TEXT = "亲~我正在使用乐乐的微相本APP，这是乐乐妈妈的宝宝相册，想要看宝贝的照片就快去下载吧~！";
	/**
	 * Message the selection screen builds for a two-photo share; the count inside it matches the
	 * two photos chooseTwoAndShare taps.
	 */
	private static final String CHOSEN_TEXT = "王女士刚分享了2个美好瞬间，快打开看看吧~";

	/**
	 * Reassigned by tests that stop and restart the server, so tearDown stops whichever instance
	 * is current.
	 */
	private StubServer server;
	private MyApplication app;

	@Before
	public void setUp() {
		server = StubServer.start();
		TestUtil.resetApp();
		// A mounted external storage state lets FileManager create its folders in the next step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folders MainActivity's start makes
		FileManager.makeDirs(FileManager.AVATAR_PATH);
		// The album screen has the application and its photos before any share screen opens
		app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setAlbumApplicationFromSharedPreference();
		app.setPhotosFromSharedPreference();
		// The loads are not assumed finished on return, so this polls until the album has photos
		// and preferences hold "application".
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !MyApplication.mAlbumApplication.getAlbum().getPhotos().isEmpty()
						&& app.getSharedPreferences("ixdavex", 0).contains("application");
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void shareWithNoPhotoChosenAsksForOne() {
		// With nothing selected, the share button only toasts: no activity is started and the
		// screen stays open.
		ShareSelectPhotoActivity activity = Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get();
		activity.findViewById(R.id.share).performClick();
		assertEquals("请选择分享图片！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void choosePhotosSelectAllPreviewAndShare() throws Exception {
		ShareSelectPhotoActivity activity = Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get();
		// Lets the list lay out its rows so getChildAt(0) returns a real row.
		ShadowLooper.idleMainLooper();
		Button all = (Button) activity.findViewById(R.id.top_right_button);
		TextView tips = (TextView) activity.findViewById(R.id.selected_photo_tips);
		HorizontalListView strip = (HorizontalListView) activity.findViewById(R.id.selected_photo_listview);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.selected_photo_viewpager);
		// First grid row; select_img4 is the check mark of its fourth photo.
		View row = ((ListView) activity.findViewById(R.id.photo_listview)).getChildAt(0);

		// Select-all flips the button to its cancel label, ticks all 12 photos the tip reports and
		// fills the strip; a second tap undoes all of it.
		all.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("取消", all.getText().toString());
		assertEquals("您已经选择了12张照片，点击预览大图", tips.getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_img4).getVisibility());
		assertTrue(strip.getChildCount() > 0);
		all.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("全选", all.getText().toString());
		assertEquals("您已经选择了0张照片，点击预览大图", tips.getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.select_img4).getVisibility());
		assertEquals(0, strip.getChildCount());

		// After the clear, two photos are picked and shared; the intent targets ShareActivity.
		Intent share = chooseTwoAndShare(activity);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// photo_url is the first chosen photo at width 80, and photo_local_path is that
		// thumbnail's cache file.
		assertEquals("http://app.photobook.example/photo/p01/80", share.getStringExtra("photo_url"));
		// The first photo's thumbnail as the grid cached it
		assertEquals(app.getHttpClient().getCacher().getFile("/photo/p01/80", "album1").getAbsolutePath(),
				share.getStringExtra("photo_local_path"));
		// photo_string is a JSON array of the chosen photos in grid order, each carrying id, path,
		// extension and width.
		JSONArray photos = new JSONArray(share.getStringExtra("photo_string"));
		assertEquals(2, photos.length());
		assertEquals("p01", photos.getJSONObject(0).getString("_id"));
		assertEquals("photo/p02", photos.getJSONObject(1).getString("path"));
		assertEquals("jpg", photos.getJSONObject(1).getString("extension"));
		assertEquals(360, photos.getJSONObject(1).getInt("width"));
		assertEquals(CHOSEN_TEXT, share.getStringExtra("sharemessage"));
		// The selection screen finishes once it has handed off.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void chosenPhotosGoToWeChatByTheirShortLink() throws Exception {
		Intent chosen = chooseTwoAndShare(Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get());
		// The server is out of reach as the screen opens, so its quiet upload fails ...
		server.stop();
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, chosen).setup().get();
		// Waits for that failed upload to end before restarting; otherwise it could reach the new
		// server and no upload would be left for the tap.
		awaitTasks();
		server = StubServer.start();
		// ... and the tap uploads under a dialog, then goes on once the link is there
		activity.findViewById(R.id.btn_weixin_friends).performClick();
		// With no link yet, the tap runs the upload itself behind a progress dialog.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Polled, because the plugin intent is only started after the upload returns; the dialog
		// is gone by then.
		Intent plugin = waitForStart(activity);
		assertFalse(dialog.isShowing());
		List<Map<String, Object>> shares = server.list("shares");
		// A single share: the failed quiet upload left nothing on the server.
		assertEquals(1, shares.size());
		assertEquals("album1", ((Map<?, ?>) shares.get(0).get("album")).get("_id"));
		assertEquals("p02", ((Map<?, ?>) ((List<?>) shares.get(0).get("photo")).get(1)).get("_id"));
		Map<String, Object> link = server.list("shorts").get(0);
		// The short link points at the share page built from the share's id; the public short URL
		// is the short host plus the link's code.
		assertEquals("http://ishop.photobook.example/share/" + shares.get(0).get("_id"), link.get("url"));
		String shortUrl = "http://short.photobook.example/" + link.get("code");

		assertEquals("com.ixdavex.plugin.SHARE_WECHAT", plugin.getAction());
		assertEquals(CHOSEN_TEXT + shortUrl, plugin.getStringExtra("msg"));
		// The friends button sends which=1 (the timeline scene, as checked below); the wchat
		// button sends 0.
		assertEquals(1, plugin.getIntExtra("which", -1));
		activity.findViewById(R.id.btn_weixin_wchat).performClick();
		// Read right after the tap with no wait, since the activity already holds the link.
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("which", -1));
		// Each channel posts its own share record.
		waitForRecord("weixintimeline");
		waitForRecord("weixin");

		// The plugin hands the text to WeChat, for the moments
		installWeChat();
		Activity plugged = Robolectric.buildActivity(ShareWeChatActivity.class, plugin).setup().get();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(CHOSEN_TEXT + shortUrl, ((WXTextObject) req.message.mediaObject).text);
		// which=1 from the intent becomes the timeline scene, and the plugin finishes after
		// sending.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(plugged.isFinishing());
	}

	@Test
	public void chosenPhotosGoToWeiboAndQzoneWithTheShareImage() throws Exception {
		// openShareActivity returns only once the activity holds the short link, so the link is
		// read from the server's list here.
		ShareActivity activity = openShareActivity();
		String shortUrl = "http://short.photobook.example/" + server.list("shorts").get(0).get("code");

		activity.findViewById(R.id.btn_share_weibo).performClick();
		Intent weibo = shadowOf(activity).getNextStartedActivity();
		assertEquals(WeiboActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals(CHOSEN_TEXT, weibo.getStringExtra("sharemessage"));
		assertEquals(shortUrl, weibo.getStringExtra("shareurl"));
		// 700 wide: the photo on top, the link's code at the bottom right
		Bitmap image = BitmapFactory.decodeFile(weibo.getStringExtra("share_photo_local_path"));
		assertEquals(700, image.getWidth());
		assertNotEquals(0xffffffff, image.getPixel(350, 300));
		// A 300×300 crop at x=400 reaches x=700, the right edge, and ends 10 px above the bottom;
		// the QR code there decodes to the short link.
		assertEquals(shortUrl, decode(image, 400, image.getHeight() - 310, 300, 300));

		// The editor is prefilled with the message and shows the share image.
		WeiboActivity editor = Robolectric.buildActivity(WeiboActivity.class, weibo).setup().get();
		assertEquals(CHOSEN_TEXT, ((EditText) editor.findViewById(R.id.editText)).getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.imageView).getVisibility());
		editor.findViewById(R.id.top_right_button).performClick();
		// Idling runs the posted result so its toast and finish can be checked.
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		waitForRecord("tsina");

		// The QQ button becomes visible only after the "others" button is tapped.
		activity.findViewById(R.id.btn_others).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share_qq).getVisibility());
		activity.findViewById(R.id.btn_share_qq).performClick();
		Intent qq = shadowOf(activity).getNextStartedActivity();
		assertEquals(QQActivity.class.getName(), qq.getComponent().getClassName());
		// The same image as for Weibo
		assertEquals(weibo.getStringExtra("share_photo_local_path"), qq.getStringExtra("share_photo_local_path"));
		QQActivity qzone = Robolectric.buildActivity(QQActivity.class, qq).setup().get();
		EditText text = (EditText) qzone.findViewById(R.id.editText);
		text.setText("乐乐百天");
		// Remaining count for the four characters typed: 140 minus the link's length minus 4.
		assertEquals(String.format("剩于%d个字", 140 - shortUrl.length() - 4),
				((TextView) qzone.findViewById(R.id.textView)).getText().toString());
		qzone.findViewById(R.id.top_right_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(qzone.isFinishing());
	}

	@Test
	public void chosenPhotosGoBySmsQrCardAndOtherApps() throws Exception {
		ShareActivity activity = openShareActivity();
		String shortUrl = "http://short.photobook.example/" + server.list("shorts").get(0).get("code");
		activity.findViewById(R.id.btn_others).performClick();

		activity.findViewById(R.id.btn_share_sms).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// smsto: has no recipient; the body is the message plus the short link.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(CHOSEN_TEXT + shortUrl, sms.getStringExtra("sms_body"));

		activity.findViewById(R.id.btn_share_other).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the plain-text SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(CHOSEN_TEXT + shortUrl, send.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.btn_share_barcode).performClick();
		Intent qr = shadowOf(activity).getNextStartedActivity();
		assertEquals(QcodeActivity.class.getName(), qr.getComponent().getClassName());
		Bitmap code = BitmapFactory.decodeFile(qr.getStringExtra("share_photo_local_path"));
		// Here the whole bitmap is the code, so it is decoded from (0, 0) at full size.
		assertEquals(shortUrl, decode(code, 0, 0, code.getWidth(), code.getHeight()));
		// Opens the QR card with this intent and checks its contents.
		showsQrCard(qr);
	}

	@Test
	public void emptyTextIsNotPosted() {
		// The same rule is checked for both editors, using the album link as the URL.
		for (Class<? extends Activity> editorClass : new Class[] { WeiboActivity.class, QQActivity.class }) {
			Intent intent = new Intent(app, editorClass).putExtra("sharemessage", BABY_TEXT).putExtra("shareurl", ALBUM_URL);
			Activity editor = Robolectric.buildActivity(editorClass, intent).setup().get();
			((EditText) editor.findViewById(R.id.editText)).setText("");
			// Clears earlier toasts so only the one from this tap can pass.
			ShadowToast.reset();
			editor.findViewById(R.id.top_right_button).performClick();
			ShadowLooper.idleMainLooper();
			// The editor's class name is the failure message, telling which editor failed.
			assertEquals(editorClass.getSimpleName(), "分享内容不能为空", ShadowToast.getTextOfLatestToast());
			assertFalse(editor.isFinishing());
		}
	}

	@Test
	public void previewFollowsThePhotosLeftChosen() {
		ShareSelectPhotoActivity activity = Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get();
		// Chooses the first two photos, then taps img1 again to unselect the first.
		chooseTwoAndShare(activity);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.selected_photo_viewpager);
		((ListView) activity.findViewById(R.id.photo_listview)).getChildAt(0).findViewById(R.id.img1).performClick();
		ShadowLooper.idleMainLooper();
		// The preview keeps one page: the second photo, tagged with its 720 URL.
		assertEquals(1, pager.getAdapter().getCount());
		ImageView page = (ImageView) pager.findViewWithTag(0).findViewById(R.id.imageView2);
		assertEquals(ImageUtils.getPhotoUrl(MyApplication.mAlbumApplication.getAlbum().getPhotos().get(1), 720), page.getTag());
	}

	@Test
	public void presetTextIsKeptWholeAndCountedOnce() {
		// The joined text must reach the editor unchanged and be counted once: 140 minus link
		// length minus text length.
		String text = BABY_TEXT + CHOSEN_TEXT;
		for (Class<? extends Activity> editorClass : new Class[] { WeiboActivity.class, QQActivity.class }) {
			Intent intent = new Intent(app, editorClass).putExtra("sharemessage", text).putExtra("shareurl", ALBUM_URL);
			Activity editor = Robolectric.buildActivity(editorClass, intent).setup().get();
			assertEquals(editorClass.getSimpleName(), text, ((EditText) editor.findViewById(R.id.editText)).getText().toString());
			assertEquals(String.format("剩于%d个字", 140 - ALBUM_URL.length() - text.length()),
					((TextView) editor.findViewById(R.id.textView)).getText().toString());
		}
	}

	@Test
	public void avatarLoadsAfterAFailedTry() throws Exception {
		// A blank 100×100 image stands in for the code file QcodeActivity reads.
		File code = new File(app.getCacheDir(), "code.jpeg");
		ImageUtils.write(Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565), code);
		Intent qr = new Intent(app, QcodeActivity.class).putExtra("share_photo_local_path", code.getAbsolutePath());
		// Nothing cached yet (the app's image client outlives a test), and the first try finds no server
		app.getHttpClient().getCacher().getFile(MyApplication.mAlbumApplication.getCustomer().getAvatar(), "avatars").delete();
		// With the server down and the cache cleared, the card's first avatar fetch fails;
		// awaitTasks lets it finish before the restart.
		server.stop();
		Robolectric.buildActivity(QcodeActivity.class, qr).setup();
		awaitTasks();
		server = StubServer.start();
		// A second card is opened; its avatar has to load now that the server is back.
		showsQrCard(qr);
	}

	@Test
	public void weChatChoicesRecordTheirChannelAndCancelNone() {
		ShareAlbumActivity activity = openShareAlbumActivity();
		activity.findViewById(R.id.btn_share_weixin).performClick();
		ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		// Row 2 starts nothing; only the later row-0 pick starts the plugin and posts a record.
		rows.performItemClick(null, 2, 2);
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.btn_share_weixin).performClick();
		rows.performItemClick(null, 0, 0);
		waitForRecord("weixin");
		// Exactly one record, so the row-2 pick posted none.
		assertEquals(1, server.list("records").size());
	}

	@Test
	public void albumGoesOutByItsLinkOnEveryChannel() throws Exception {
		ShareAlbumActivity activity = openShareAlbumActivity();
		assertEquals("发送微相本", ((TextView) activity.findViewById(R.id.top_title)).getText().toString());

		// The invite button and the SMS button both send the album text plus its link.
		activity.findViewById(R.id.invite_friends).performClick();
		assertEquals(BABY_TEXT + ALBUM_URL, shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
		activity.findViewById(R.id.btn_share_sms).performClick();
		assertEquals(BABY_TEXT + ALBUM_URL, shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));

		// The WeChat button opens a popup over a visible dimmed background.
		activity.findViewById(R.id.btn_share_weixin).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.black_background).getVisibility());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView rows = (ListView) popup.getContentView();
		// Row 1's label is read through the adapter, the same row the click below selects.
		assertEquals("微信朋友圈", ((TextView) rows.getAdapter().getView(1, null, rows)).getText().toString());
		rows.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		Intent plugin = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ixdavex.plugin.SHARE_WECHAT", plugin.getAction());
		assertEquals(BABY_TEXT + ALBUM_URL, plugin.getStringExtra("msg"));
		assertEquals(1, plugin.getIntExtra("which", -1));
		// Picking a row closes the popup and hides the background again.
		assertFalse(popup.isShowing());
		assertEquals(View.GONE, activity.findViewById(R.id.black_background).getVisibility());
		waitForRecord("weixintimeline");

		activity.findViewById(R.id.btn_share_weibo).performClick();
		Intent weibo = shadowOf(activity).getNextStartedActivity();
		assertEquals(WeiboActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals(BABY_TEXT, weibo.getStringExtra("sharemessage"));
		assertEquals(ALBUM_URL, weibo.getStringExtra("shareurl"));
		Bitmap image = BitmapFactory.decodeFile(weibo.getStringExtra("share_photo_local_path"));
		assertEquals(700, image.getWidth());
		// The album's share image has the same layout: 700 wide, with the code in the 300×300 crop
		// at the bottom right.
		assertEquals(ALBUM_URL, decode(image, 400, image.getHeight() - 310, 300, 300));
		activity.findViewById(R.id.btn_share_qq).performClick();
		Intent qq = shadowOf(activity).getNextStartedActivity();
		assertEquals(QQActivity.class.getName(), qq.getComponent().getClassName());
		assertEquals(BABY_TEXT, qq.getStringExtra("sharemessage"));

		// The chooser's inner SEND intent carries the same text plus link.
		activity.findViewById(R.id.btn_share_other).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(BABY_TEXT + ALBUM_URL, send.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.btn_share_barcode).performClick();
		Intent qr = shadowOf(activity).getNextStartedActivity();
		Bitmap code = BitmapFactory.decodeFile(qr.getStringExtra("share_photo_local_path"));
		assertEquals(ALBUM_URL, decode(code, 0, 0, code.getWidth(), code.getHeight()));
	}

	@Test
	public void publicAlbumTakesTheShopsPublicTexts() throws Exception {
		// The texts MainActivity keeps from the shop's properties, for a public application
		JSONObject texts = new JSONObject().put("phone_show", true).put("weibo", "w").put("weibo_public", "乐乐的微相本上线啦，欢迎大家来看！")
				.put("weixin", "x").put("weixin_public", "乐乐的微相本上线啦，快来看看吧").put("qq", "q").put("qq_public", "乐乐的微相本，快来看看")
				.put("sms", "s").put("sms_public", "《乐乐的微相本》上线啦，快来看看：");
		// Stores the shop texts under "shared_json", where the share screen reads its public
		// variants.
		app.getSharedPreferences("ixdavex", 0).edit().putString("shared_json", texts.toString()).commit();
		JSONObject application = new JSONObject(app.getSharedPreferences("ixdavex", 0).getString("application", null));
		ArrayList<Photo> photos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
		// Rebuilds the application from its stored JSON with type "public" and puts the loaded
		// photos back on the new album, which openShareAlbumActivity reads.
		MyApplication.mAlbumApplication = AlbumApplication.getAlbumApplicationFromJsonObject(application.put("type", "public"));
		MyApplication.mAlbumApplication.getAlbum().setPhotos(photos);

		ShareAlbumActivity activity = openShareAlbumActivity();
		activity.findViewById(R.id.btn_share_sms).performClick();
		// SMS and WeChat get the public text plus the link; Weibo and QQ get the public text
		// alone, since their link travels separately.
		assertEquals("《乐乐的微相本》上线啦，快来看看：" + ALBUM_URL, shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
		activity.findViewById(R.id.btn_share_weibo).performClick();
		assertEquals("乐乐的微相本上线啦，欢迎大家来看！", shadowOf(activity).getNextStartedActivity().getStringExtra("sharemessage"));
		activity.findViewById(R.id.btn_share_qq).performClick();
		assertEquals("乐乐的微相本，快来看看", shadowOf(activity).getNextStartedActivity().getStringExtra("sharemessage"));
		activity.findViewById(R.id.btn_share_weixin).performClick();
		ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		rows.performItemClick(null, 0, 0);
		Intent plugin = shadowOf(activity).getNextStartedActivity();
		assertEquals("乐乐的微相本上线啦，快来看看吧" + ALBUM_URL, plugin.getStringExtra("msg"));
		// Row 0 gives which=0.
		assertEquals(0, plugin.getIntExtra("which", -1));
	}

	/** The QR card: the code, the customer and shop, the avatar made round, and the record. */
	private void showsQrCard(Intent qr) {
		final QcodeActivity card = Robolectric.buildActivity(QcodeActivity.class, qr).setup().get();
		assertEquals("王女士", ((TextView) card.findViewById(R.id.custom_name)).getText().toString());
		assertEquals("BY 小脚丫儿童摄影", ((TextView) card.findViewById(R.id.photostudio)).getText().toString());
		assertEquals("微相本", ((TextView) card.findViewById(R.id.wxb_type)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// The code is shown scaled to 80% of the screen width, truncated to an int.
		assertEquals((int) (card.screenWidth * 0.8), shown.getWidth());
		// The layout's icon is square and opaque; the avatar comes round, its corners clear
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the top-left pixel's alpha is 0, meaning the round avatar loaded in
				// the background has replaced the square icon.
				return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.custom_avatar)).getDrawable()).getBitmap()
						.getPixel(0, 0) >>> 24 == 0;
			}
		});
		Bitmap avatar = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.custom_avatar)).getDrawable()).getBitmap();
		// The avatar's centre stays fully opaque, so only the corners are clear.
		assertEquals(0xff, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2) >>> 24);
		waitForRecord("qrcode");
	}

	/** Taps the first two photos of the grid and the share button; the intent ShareActivity gets. */
	private Intent chooseTwoAndShare(ShareSelectPhotoActivity activity) {
		// Idling first lets the grid lay out its first row.
		ListView grid = (ListView) activity.findViewById(R.id.photo_listview);
		ShadowLooper.idleMainLooper();
		View row = grid.getChildAt(0);
		row.findViewById(R.id.img1).performClick();
		row.findViewById(R.id.img2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_img2).getVisibility());
		HorizontalListView strip = (HorizontalListView) activity.findViewById(R.id.selected_photo_listview);
		assertEquals(2, strip.getChildCount());
		assertEquals("您已经选择了2张照片，点击预览大图",
				((TextView) activity.findViewById(R.id.selected_photo_tips)).getText().toString());
		// The strip opens the preview at that photo; a tap on the page closes it
		ViewPager pager = (ViewPager) activity.findViewById(R.id.selected_photo_viewpager);
		// Taps the second strip item (position 1), so the preview opens at page 1.
		strip.performItemClick(strip.getChildAt(1), 1, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(1, pager.getCurrentItem());
		// Pages are tagged with their position; tapping one hides the pager.
		pager.findViewWithTag(1).performClick();
		assertEquals(View.GONE, pager.getVisibility());
		// The thumbnails the grid loads are what the share image is made of
		final File thumb = app.getHttpClient().getCacher().getFile("/photo/p01/80", "album1");
		// Waits for the first photo's thumbnail file, whose path the share intent carries.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.exists();
			}
		});
		// Shares and returns the intent started for ShareActivity.
		activity.findViewById(R.id.share).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** ShareActivity for two chosen photos, once its quiet upload has got the short link. */
	/** Until the background tasks are done: idle on two polls in a row, as a task just handed to a new worker is not yet counted active. */
	private static void awaitTasks() {
		// Example: polls seeing idle, busy, idle, idle return false, false, false, true; one busy
		// poll resets the pair.
		TestUtil.waitFor(new Callable<Boolean>() {
			boolean idleBefore;

			public Boolean call() {
				ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				// Idle means no running worker and nothing queued in AsyncTask's shared pool.
				boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), settled = idle && idleBefore;
				idleBefore = idle;
				return settled;
			}
		});
	}

	private ShareActivity openShareActivity() {
		Intent chosen = chooseTwoAndShare(Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get());
		final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, chosen).setup().get();
		// until the short link is back in the app, not only made on the server
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Checks both that the server made one short link and that the activity's private
				// mShareUrl, read by reflection, already holds it.
				return server.list("shorts").size() == 1
						&& ReflectionHelpers.<String>getField(activity, "mShareUrl").startsWith("http://short.");
			}
		});
		return activity;
	}

	/** ShareAlbumActivity as the album screen's menu opens it: the first photo at 720, already cached. */
	private ShareAlbumActivity openShareAlbumActivity() {
		// The URL asks for 720, but the cache is checked under the 360 path: getPhotoUrl uses a
		// narrower photo's own width.
		Photo first = MyApplication.mAlbumApplication.getAlbum().getPhotos().get(0);
		String url = ImageUtils.getPhotoUrl(first, 720);
		final File file = app.getHttpClient().getCacher().getFile("/photo/p01/360", first.getAlbumId());
		// Loads the photo into the cache the way the album screen does, with no view to fill.
		new ImageAsyncTask(app, null, first.getAlbumId()).execute(url);
		// Waits until the image is cached, so ShareAlbumActivity gets an existing local file.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		});
		Intent intent = new Intent(app, ShareAlbumActivity.class).putExtra("photo_url", url)
				.putExtra("photo_local_path", file.getAbsolutePath());
		return Robolectric.buildActivity(ShareAlbumActivity.class, intent).setup().get();
	}

	private Intent waitForStart(final Activity activity) {
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place; the get below consumes it so later reads see
				// the next start.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits for the share record of that channel, and checks what it names. */
	private void waitForRecord(final String channel) {
		// The field checks run inside the poll, so a matching record with wrong fields fails at
		// once instead of timing out.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Map<String, Object> r : server.list("records")) {
					if (channel.equals(r.get("channel"))) {
						assertEquals("share", r.get("type"));
						assertEquals("android", r.get("plantform"));
						assertEquals("shop1", r.get("shop"));
						assertEquals("YOUR_CUSTOMER_ID", r.get("customer"));
						assertEquals("app1", r.get("application"));
						assertEquals("album1", r.get("album"));
						return true;
					}
				}
				return false;
			}
		});
	}

	private void installWeChat() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Only the package name is set, which is enough for the shadow package manager to report
		// it installed.
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	/**
	 * Copies the w×h region at (x, y) with stride w; PURE_BARCODE suits crops that hold only the
	 * code, and decode throws if none is found.
	 */
	private static String decode(Bitmap bitmap, int x, int y, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, x, y, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}
}
