package com.elvevia.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.ui.ShareActivity;
import com.elvevia.view.HorizontalListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixdavex.plugin.ShareWeChatActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = StubServer.start();
		TestUtil.resetApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The album screen has the application and its photos before any share screen opens
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setAlbumApplicationFromSharedPreference();
		app.setPhotosFromSharedPreference();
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
	public void choosePhotosSelectAllPreviewAndShare() throws Exception {
		ShareSelectPhotoActivity activity = Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Button all = (Button) activity.findViewById(R.id.top_right_button);
		TextView tips = (TextView) activity.findViewById(R.id.selected_photo_tips);
		HorizontalListView strip = (HorizontalListView) activity.findViewById(R.id.selected_photo_listview);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.selected_photo_viewpager);
		ListView grid = (ListView) activity.findViewById(R.id.photo_listview);
		assertEquals("选择照片", ((TextView) activity.findViewById(R.id.top_title)).getText().toString());
		System.out.println("grid children " + grid.getChildCount() + " adapter " + grid.getAdapter().getCount());

		all.performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("all: " + all.getText() + " / " + tips.getText() + " strip " + strip.getChildCount());
		all.performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("none: " + all.getText() + " / " + tips.getText() + " strip " + strip.getChildCount());

		View row = grid.getChildAt(0);
		row.findViewById(R.id.img1).performClick();
		row.findViewById(R.id.img2).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("two: " + tips.getText() + " strip " + strip.getChildCount() + " sel " + row.findViewById(R.id.select_img1).getVisibility());
		strip.performItemClick(strip.getChildAt(1), 1, 0);
		ShadowLooper.idleMainLooper();
		System.out.println("pager " + pager.getVisibility() + " item " + pager.getCurrentItem() + " children " + pager.getChildCount());
		View page = pager.findViewWithTag(1);
		page.performClick();
		System.out.println("pager " + pager.getVisibility());
		activity.findViewById(R.id.share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		System.out.println(share + " " + share.getExtras());
		System.out.println(activity.isFinishing());
	}

	@Test
	public void shareActivityExplore() throws Exception {
		ShareSelectPhotoActivity select = Robolectric.buildActivity(ShareSelectPhotoActivity.class).setup().get();
		Intent chosen = chooseTwoAndShare(select);
		final File photo = new File(chosen.getStringExtra("photo_local_path"));
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photo.exists();
			}
		});
		ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, chosen).setup().get();
		activity.findViewById(R.id.btn_weixin_friends).performClick();
		final ShareActivity a = activity;
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		System.out.println("shares " + server.list("shares"));
		System.out.println("shorts " + server.list("shorts"));
		Intent wx = shadowOf(activity).getNextStartedActivity();
		System.out.println("wx " + wx + " " + wx.getExtras());
		Thread.sleep(1000);
		System.out.println("records " + server.list("records"));
		for (int id : new int[] { R.id.btn_share_weibo, R.id.btn_others, R.id.btn_share_qq, R.id.btn_share_sms, R.id.btn_share_barcode, R.id.btn_share_other }) {
			activity.findViewById(id).performClick();
			ShadowLooper.idleMainLooper();
			Intent i = shadowOf(activity).getNextStartedActivity();
			System.out.println(activity.getResources().getResourceEntryName(id) + " -> " + i + " " + (i == null ? "" : i.getExtras()));
		}
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
	}

	/** Taps the first two photos of the grid and the share button; the intent ShareActivity gets. */
	private Intent chooseTwoAndShare(ShareSelectPhotoActivity activity) {
		ListView grid = (ListView) activity.findViewById(R.id.photo_listview);
		ShadowLooper.idleMainLooper();
		View row = grid.getChildAt(0);
		row.findViewById(R.id.img1).performClick();
		row.findViewById(R.id.img2).performClick();
		activity.findViewById(R.id.share).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}
}
