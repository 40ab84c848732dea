/*
 * Starts the plugin's three activities through Robolectric with intents built the way a calling
 * app would build them. It then reads the last request handed to the WeChat SDK and the "share"
 * preferences to check what each screen sent and what it kept. The share tests first register a
 * package named com.tencent.mm with the shadow package manager. Without it the share screen only
 * offers a dialog that leads to a download page and sends nothing. The login and pay tests start
 * without that package. Each test checks that the activity finishes itself after it has acted.
 */
package com.ixdavex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The WeChat plugin's screens as other apps start them; WXAPIFactory.getLastReq is what WeChat got. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginTest {

	@Test
	public void withoutWeChatTheShareOffersItsDownload() {
		// Taken before the activity starts; comparing by identity at the end shows that the dialog
		// path sent no new request, whatever an earlier test left behind.
		BaseReq before = WXAPIFactory.getLastReq();
		Intent intent = new Intent("com.ixdavex.plugin.SHARE_WECHAT").putExtra("msg", "看看乐乐的照片").putExtra("which", 0);
		Activity activity = Robolectric.buildActivity(ShareWeChatActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("该设备还没有安装微信", shadowOf(dialog).getTitle().toString());
		assertEquals("您还没有安装微信，是否安装微信？", shadowOf(dialog).getMessage().toString());
		// Clicking the positive button and then idling the main looper lets the click handler run
		// and start the view intent, which getNextStartedActivity returns.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://weixin.qq.com/", download.getDataString());
		assertSame(before, WXAPIFactory.getLastReq());
	}

	@Test
	public void imageGoesToTheMomentsWithItsThumb() throws Exception {
		// Without this package the share would stop at the download dialog, as in the first test.
		installWeChat();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A 400 by 300 source; the thumb checked below comes back 150 by 150, so the thumb is not
		// the file's own size or aspect.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// which 1 pairs with the timeline scene asserted below; taskid, packagename and classname
		// are copied into the share preferences for the reply to the caller.
		Intent intent = new Intent("com.ixdavex.plugin.SHARE_WECHAT").putExtra("path", photo.getAbsolutePath()).putExtra("which", 1)
				.putExtra("taskid", "7").putExtra("packagename", "com.example.caller").putExtra("classname", "com.example.caller.Main");
		Activity activity = Robolectric.buildActivity(ShareWeChatActivity.class, intent).setup().get();

		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(photo.getAbsolutePath(), ((WXImageObject) req.message.mediaObject).imagePath);
		// thumbData holds encoded image bytes, so decoding them is how its pixel size is
		// recovered.
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(activity.isFinishing());
		// Kept for the caller to be told the result
		SharedPreferences share = activity.getSharedPreferences("share", Context.MODE_PRIVATE);
		assertEquals("7", share.getString("taskid", null));
		assertEquals("com.example.caller", share.getString("packagename", null));
		assertEquals("com.example.caller.Main", share.getString("classname", null));
	}

	@Test
	public void imageAtThumbSizeGoesAndAnUndecodableOneEndsQuietly() throws Exception {
		installWeChat();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A file already 150 px square; this intent names no which and no caller.
		Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent intent = new Intent("com.ixdavex.plugin.SHARE_WECHAT").putExtra("path", photo.getAbsolutePath());
		Robolectric.buildActivity(ShareWeChatActivity.class, intent).setup();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(150, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());

		// Overwriting the same path with text makes the file undecodable; the second start must
		// send nothing, so getLastReq still returns the first request, and it must still finish.
		out = new FileOutputStream(photo);
		out.write("not an image".getBytes("UTF-8"));
		out.close();
		Activity activity = Robolectric.buildActivity(ShareWeChatActivity.class, intent).setup().get();
		assertSame(req, WXAPIFactory.getLastReq());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void textWithAThumbGoesAsAWebPage() {
		installWeChat();
		// Arbitrary bytes: assertArrayEquals below shows they are passed through as the thumb
		// without being decoded.
		byte[] thumb = new byte[] { 1, 2, 3 };
		Intent intent = new Intent("com.ixdavex.plugin.SHARE_WECHAT").putExtra("msg", "乐乐百天").putExtra("which", 0)
				.putExtra("showmsg_url", "http://short.photobook.example/abc123").putExtra("showmsg_title", "乐乐的微相本")
				.putExtra("showmsg_thumb_data", thumb);
		Activity activity = Robolectric.buildActivity(ShareWeChatActivity.class, intent).setup().get();

		// With a URL extra present, the text goes as a web page object: the title comes from
		// showmsg_title, the description from msg, and which 0 gives the chat-session scene.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals("http://short.photobook.example/abc123", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("乐乐的微相本", req.message.title);
		assertEquals("乐乐百天", req.message.description);
		assertArrayEquals(thumb, req.message.thumbData);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertTrue(activity.isFinishing());
		// No caller named, nothing kept
		assertFalse(activity.getSharedPreferences("share", Context.MODE_PRIVATE).contains("packagename"));
	}

	@Test
	public void loginAsksWeChatAndKeepsItsState() {
		// The login intent has no action, only the caller's package and class for the reply.
		Intent intent = new Intent().putExtra("packagename", "com.example.caller").putExtra("classname", "com.example.caller.Login");
		Activity activity = Robolectric.buildActivity(WeChatActivity.class, intent).setup().get();

		SendAuth.Req req = (SendAuth.Req) WXAPIFactory.getLastReq();
		assertEquals("snsapi_userinfo", req.scope);
		SharedPreferences share = activity.getSharedPreferences("share", Context.MODE_PRIVATE);
		// The state sent with the auth request is the one stored, so a later reply can be matched
		// against it; it must not be empty.
		assertEquals(req.state, share.getString("state", null));
		assertFalse(req.state.isEmpty());
		assertEquals("com.example.caller", share.getString("packagename", null));
		assertEquals("com.example.caller.Login", share.getString("classname", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void payRequestIsSignedAndSent() throws Exception {
		// Only the prepay id, nonce and timestamp come from the caller; the app id, partner id and
		// package value are filled in by the activity.
		Intent intent = new Intent().putExtra("prepayid", "wx201412101630").putExtra("noncestr", "5K8264ILTKCH16CQ")
				.putExtra("timestamp", 1418200000L);
		Activity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();

		PayReq req = (PayReq) WXAPIFactory.getLastReq();
		assertEquals("YOUR_WECHAT_APP_ID", req.appId);
		assertEquals("YOUR_PARTNER_ID", req.partnerId);
		assertEquals("wx201412101630", req.prepayId);
		assertEquals("5K8264ILTKCH16CQ", req.nonceStr);
		// The long timestamp extra reaches the request as its decimal string.
		assertEquals("1418200000", req.timeStamp);
		assertEquals("Sign=Wxpay", req.packageValue);
		// WeChat Pay v2: SHA-1 of the fields in key order, the app key among them
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(("appid=YOUR_WECHAT_APP_ID&appkey=YOUR_APP_KEY"
				+ "&noncestr=5K8264ILTKCH16CQ&package=Sign=Wxpay&partnerid=YOUR_PARTNER_ID&prepayid=wx201412101630"
				+ "&timestamp=1418200000").getBytes("UTF-8"));
		// Lowercase hex, two digits per byte; b & 0xff keeps negative bytes from sign-extending,
		// so the 20-byte SHA-1 gives 40 characters.
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		assertEquals(hex.toString(), req.sign);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Only the package name is set; that is enough for the share screen to treat WeChat as
	 * installed.
	 */
	private void installWeChat() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
	}
}
