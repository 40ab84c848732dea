/*
 * Tests the member coupon home screen under Robolectric against a fresh StubServer. Logged out,
 * tapping 领取 opens BindMobileActivity, then LoginActivity and optionally CaptchaLoginActivity,
 * then LoginSuccessActivity. Each screen is built by hand from the intent its caller recorded, and
 * results are handed back innermost first through back() before the home screen resumes. openHome
 * fills the homeCtl, home, list and grid fields, which waitForLists and tapTake read, so it must
 * run first. memberTakes logs in and takes coupons through direct HTTP calls before the screen
 * opens. Two tests check the cover cache: recycled grid cells, broken downloads and empty cache
 * files.
 */
package com.elvevia.ui.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.bin.Coupon;
import com.elvevia.bin.Photo;
import com.elvevia.net.Download;
import com.elvevia.ui.membership.BindMobileActivity;
import com.elvevia.ui.membership.CaptchaLoginActivity;
import com.elvevia.ui.membership.LoginActivity;
import com.elvevia.ui.membership.LoginSuccessActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ZoeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Member coupons (CouponHomeActivity, opened by an explicit intent): logged out, a take goes
 * BindMobileActivity, LoginActivity or CaptchaLoginActivity, LoginSuccessActivity (club card) and
 * back; a member takes at once; the card screen; the login screens' messages. Native graphics, so
 * covers decode as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponHomeActivityTest {

	/**
	 * Reassigned inside the grid-cover test, which stops the server and starts it again.
	 */
	private StubServer server;
	/**
	 * Kept so the home screen can be paused while the login screens are in front and resumed after
	 * their results.
	 */
	private ActivityController<CouponHomeActivity> homeCtl;
	private CouponHomeActivity home;
	/**
	 * Holds the coupons still to take; 领取 buttons live in its rows.
	 */
	private ListView list;
	/**
	 * Holds the coupons already taken; its adapter stays null while logged out.
	 */
	private GridView grid;

	@Before
	public void setUp() {
		// The first test calls this again mid-test to act as a new process that must restore the
		// login from preferences.
		TestUtil.resetApp();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void passwordLoginOpensTheCardThenAMemberTakesAtOnce() {
		openHome();
		// -1 means the mine grid has no adapter yet, because the user is logged out.
		waitForLists(-1, 3);
		// logged out: 领取 asks for the phone, then the password
		tapTake(0);
		// Logged out, a take does not reach the server but opens the phone screen for a result.
		ShadowActivity.IntentForResult toBind = started(home, BindMobileActivity.class);
		homeCtl.pause();
		BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class, toBind.intent).setup().get();
		((EditText) bind.findViewById(R.id.phone_edit)).setText("13800000001");
		bind.findViewById(R.id.login).performClick();
		ShadowActivity.IntentForResult toLogin = started(bind, LoginActivity.class);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		// The phone typed on the bind screen reaches the login screen through the intent.
		assertEquals("手机号码：13800000001", text(login, R.id.phone));
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		login.findViewById(R.id.login).performClick();
		// startedLater is needed because the login screen moves on only after the server answers
		// the password.
		ShadowActivity.IntentForResult toSuccess = startedLater(login, LoginSuccessActivity.class);
		LoginSuccessActivity success = Robolectric.buildActivity(LoginSuccessActivity.class, toSuccess.intent).setup().get();
		success.findViewById(R.id.collect_coupons).performClick();
		// The success screen finishes itself when the user chooses to collect coupons.
		TestUtil.waitFor(finished(success));
		// Results go back innermost first: success to login, login to bind, bind to home.
		back(login, toSuccess, success);
		back(bind, toLogin, login);
		back(home, toBind, bind);
		// The result arrives before resume, as on a device.
		homeCtl.resume();
		// The coupon tapped before login was taken on the way back: 1 mine and 2 still to take.
		waitForLists(1, 2);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, MyApplication.mMembership.getVip());
		assertTake(0, "c1", "13800000001");

		// a member: 领取 takes it at once
		tapTake(0);
		// A member's take opens no screen.
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		waitForLists(2, 1);
		assertEquals("优惠券领取成功", ShadowToast.getTextOfLatestToast());
		assertTake(1, "c2", "13800000001");

		// Clears earlier recorded starts so the next plain start read is the card screen's.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.top_right_button).performClick();
		Intent toCard = shadowOf(home).getNextStartedActivity();
		assertEquals(MembershipCardsActivity.class.getName(), toCard.getComponent().getClassName());
		MembershipCardsActivity card = Robolectric.buildActivity(MembershipCardsActivity.class, toCard).setup().get();
		// For vip 1 the card shows the number 000001.
		assertEquals("会员卡号：000001", text(card, R.id.vip));

		// a new process keeps the login (membership and cookie from the preferences)
		TestUtil.resetApp();
		// The restored login makes the home screen load mine from the server: 2 taken, 1 left.
		openHome();
		waitForLists(2, 1);
		// taking the last one empties the list view too
		server.set("coupons", "c3", "over", 1L);
		// c3 now has one left, so this take succeeds and leaves nothing to take.
		tapTake(0);
		waitForLists(3, 0);
		// Checks the ListView itself as well as its adapter, so the view has been told the data
		// changed.
		assertEquals(0, list.getCount());
	}

	@Test
	public void codeLoginFromANewPhoneWithTheScreensMessages() {
		openHome();
		waitForLists(-1, 3);
		// Row 1 is c2, which the final assertTake confirms.
		tapTake(1);
		ShadowActivity.IntentForResult toBind = started(home, BindMobileActivity.class);
		homeCtl.pause();
		BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class, toBind.intent).setup().get();
		// With an empty phone, nothing is started.
		bind.findViewById(R.id.login).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(bind).getNextStartedActivityForResult());
		((EditText) bind.findViewById(R.id.phone_edit)).setText("13900000003");
		bind.findViewById(R.id.login).performClick();
		ShadowActivity.IntentForResult toLogin = started(bind, LoginActivity.class);

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		login.findViewById(R.id.login).performClick();
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		// 13900000003 has no password on the server, so the error tip shows and no membership is
		// set.
		login.findViewById(R.id.login).performClick();
		final TextView tips = (TextView) login.findViewById(R.id.login_error_tips);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tips.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("手机号码或密码错误", tips.getText().toString());
		assertNull(MyApplication.mMembership);

		login.findViewById(R.id.captcha_login).performClick();
		// The captcha screen opens after the server has sent the first code.
		ShadowActivity.IntentForResult toCaptcha = startedLater(login, CaptchaLoginActivity.class);
		final CaptchaLoginActivity captcha = Robolectric.buildActivity(CaptchaLoginActivity.class, toCaptcha.intent).setup().get();
		final TextView phone = (TextView) captcha.findViewById(R.id.phone);
		// The screen shows the phone together with the first code the server recorded.
		assertEquals("手机号码：13900000003, 验证码：" + code(0), phone.getText().toString());
		captcha.findViewById(R.id.login).performClick();
		assertEquals("验证码不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) captcha.findViewById(R.id.captcha_edit)).setText("1" + code(0));
		captcha.findViewById(R.id.login).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// 重发 shows the new code
		captcha.findViewById(R.id.resend).performClick();
		// Waits for a second code and for the screen's text to end with it.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.list("codes").size() == 2 && phone.getText().toString().endsWith(code(1));
			}
		});
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		((EditText) captcha.findViewById(R.id.captcha_edit)).setText(code(1));
		captcha.findViewById(R.id.login).performClick();
		// Only the resent code is entered, and it logs in.
		ShadowActivity.IntentForResult toSuccess = startedLater(captcha, LoginSuccessActivity.class);
		LoginSuccessActivity success = Robolectric.buildActivity(LoginSuccessActivity.class, toSuccess.intent).setup().get();
		success.findViewById(R.id.collect_coupons).performClick();
		TestUtil.waitFor(finished(success));
		back(captcha, toSuccess, success);
		back(login, toCaptcha, captcha);
		back(bind, toLogin, login);
		back(home, toBind, bind);
		homeCtl.resume();
		// As in the password flow, the tapped coupon (c2 here) is taken on the way back.
		waitForLists(1, 2);
		assertTrue(MyApplication.mMembership.isMember());
		assertTake(0, "c2", "13900000003");
	}

	@Test
	public void gridCoversOnRecycledCellsAndNoEmptyCacheFileFromABrokenDownload() throws Exception {
		// Two taken coupons fill the grid with 2 cells and leave 1 to take.
		memberTakes("c1", "c2");
		openHome();
		waitForLists(2, 1);
		// The cache key ends with the cover's target height; for a square photo that is the grid's
		// width, Dp2Px(150).
		final File bad = ((MyApplication) home.getApplication()).getHttpClient().getCacher().getFile("/photo/bad/" + ZoeUtils.Dp2Px(home, 150));
		bad.getParentFile().mkdirs(); // as the app's start makes it
		// Both grid cells must be laid out before the adapter is driven by hand.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == 2;
			}
		});
		// a cell recycled to the first coupon (the grid has its cells) shows that coupon's cover
		((Coupon) grid.getAdapter().getItem(0)).setPhotos(square("photo/s01"));
		((Coupon) grid.getAdapter().getItem(1)).setPhotos(square("photo/s02"));
		// Passing null builds a new cell, which then loads s02.
		View cell = grid.getAdapter().getView(1, null, grid);
		Drawable second = waitForCover(cell, null);
		// Reusing that cell for position 0 must replace s02 with s01's cover, so a late s02 load
		// must not win.
		waitForCover(grid.getAdapter().getView(0, cell, grid), second);

		// a cover download that breaks off leaves no empty file that would stand for it later
		server.stop();
		// A raw socket on port 80 at the app host takes the stub server's place, so the test
		// controls the reply.
		ServerSocket broken = new ServerSocket(80, 50, InetAddress.getByName(StubServer.APP_HOST));
		try {
			// accept gives up after 10 seconds instead of hanging the test.
			broken.setSoTimeout(10000);
			((Coupon) grid.getAdapter().getItem(1)).setPhotos(square("photo/bad"));
			grid.getAdapter().getView(1, null, grid);
			// Every request gets the broken reply; the loop stops once the bad cover has been
			// requested.
			for (boolean cover = false; !cover; ) {
				Socket request = broken.accept();
				cover = new Scanner(request.getInputStream()).nextLine().contains("/photo/bad/");
				// The headers promise 100 bytes, but only the 6 bytes of "broken" arrive before
				// the socket closes.
				request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nbroken".getBytes("UTF-8"));
				request.close();
			}
		} finally {
			broken.close();
			// Restarted in finally so tearDown always has a live server to stop.
			server = StubServer.start();
		}
		// The cut-short download must delete, or never keep, its cache file.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !bad.exists();
			}
		});
	}

	@Test
	public void aCoverFileStillBeingWrittenKillsNoWorkerOfTheImagePool() throws Exception {
		// c1 is taken, so its cover is the single grid cell.
		memberTakes("c1");
		// c1's 480x320 cover at the grid's size, created empty as a load that is writing it leaves it
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The key is width times grid pixels over height; with 300 grid pixels this is 480 * 300 /
		// 320 = 450. Multiplying first keeps integer division exact.
		File cover = app.getHttpClient().getCacher().getFile("/photo/s01/" + 480 * ZoeUtils.Dp2Px(app, 150) / 320);
		cover.getParentFile().mkdirs();
		// Leaves a zero-length file, as a load still writing the cover would.
		new FileOutputStream(cover).close();
		final List<Throwable> escaped = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions that escape any thread, including image pool workers.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				escaped.add(e);
			}
		});
		try {
			openHome();
			// 1 taken, 2 still to take.
			waitForLists(1, 2);
			TestUtil.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return grid.getChildCount() == 1;
				}
			});
			Thread.sleep(500); // the cover's loads read the empty file
			// Compared with an empty list so that a failure prints the escaped throwables.
			assertEquals(new ArrayList<Throwable>(), escaped);
		} finally {
			// Restored even on failure so later tests keep the default handler.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void couponFragmentListsTheShopsCouponsAndOpensTheOneTapped() {
		openHome();
		CouponFragment fragment = new CouponFragment();
		// The fragment is added without a container.
		home.getSupportFragmentManager().beginTransaction().add(fragment, "coupons").commit();
		// Runs the add at once so the fragment's view exists on the next line.
		home.getSupportFragmentManager().executePendingTransactions();
		final ListView coupons = (ListView) fragment.getView().findViewById(R.id.coupon_list);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return coupons.getCount() == 3;
			}
		});
		// Position 1 is the shop's second coupon; a plain start carries it as the coupon extra.
		coupons.performItemClick(null, 1, 1);
		Intent toDetail = shadowOf(home).getNextStartedActivity();
		assertEquals("c2", ((Coupon) toDetail.getSerializableExtra("coupon")).getId());
	}

	/** A photo list whose one square photo no other screen loads at the grid's size. */
	private static ArrayList<Photo> square(String path) throws JSONException {
		// A 100x100 photo makes the cache key equal to the grid's pixel width.
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(Photo.getPhotoFromJsonObject(new JSONObject("{\"path\":\"" + path + "\",\"width\":100,\"height\":100}")));
		return photos;
	}

	/** Until the grid cell shows a cover other than notThis; returns it. */
	private static Drawable waitForCover(View cell, final Drawable notThis) {
		final ImageView cover = (ImageView) cell.findViewById(R.id.coupon_cover);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Identity comparison against notThis, so a cell still showing the earlier cover
				// keeps the wait going.
				return cover.getDrawable() != null && cover.getDrawable() != notThis;
			}
		});
		return cover.getDrawable();
	}

	/** Logged in as the club member 13800000001, who has taken these coupons. */
	private void memberTakes(String... coupons) {
		Map<String, String> login = new HashMap<String, String>();
		login.put("mobile", "13800000001");
		login.put("password", "123456");
		// Logs in through the HTTP client directly, so the app holds the session before any screen
		// opens.
		Download.getResponseForPost(Constants.APP_HOST + "user/login", login);
		// Marks the server's member as vip 1 after login, so the home screen sees a club member.
		server.set("members", "member1", "vip", 1L);
		for (String coupon : coupons) {
			// Each take is posted with no body.
			Download.getResponseForPost(Constants.APP_HOST + "user/coupontake/" + coupon, null);
		}
	}

	private void openHome() {
		homeCtl = Robolectric.buildActivity(CouponHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CouponHomeActivity.class)).setup();
		home = homeCtl.get();
		list = (ListView) home.findViewById(R.id.coupon_listview);
		grid = (GridView) home.findViewById(R.id.coupon_gridview);
	}

	/** Until my coupons (the grid; -1: not loaded) and the coupons still to take (the list) show these counts. */
	private void waitForLists(final int mine, final int toTake) {
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// With mine below zero, only a missing grid adapter counts as loaded.
				return (mine < 0 ? grid.getAdapter() == null : grid.getAdapter() != null && grid.getAdapter().getCount() == mine)
						&& list.getAdapter() != null && list.getAdapter().getCount() == toTake;
			}
		});
	}

	/** 领取 on a row of the coupons still to take. */
	private void tapTake(int row) {
		// Builds a fresh row view from the adapter and clicks its 领取 button.
		list.getAdapter().getView(row, null, list).findViewById(R.id.collection_coupon_btn).performClick();
	}

	private void assertTake(int i, String coupon, String mobile) {
		List<Map<String, Object>> takes = server.list("takes");
		// Takes are recorded in order, so index i means exactly i + 1 takes so far.
		assertEquals(i + 1, takes.size());
		assertEquals(coupon, takes.get(i).get("coupon"));
		assertEquals(mobile, takes.get(i).get("mobile"));
	}

	/** The i-th SMS code the server (the SMS stand-in) made. */
	private String code(int i) {
		return (String) server.list("codes").get(i).get("code");
	}

	private static ShadowActivity.IntentForResult started(Activity caller, Class<?> screen) {
		// Consumes the next start made for a result and checks which screen it targets.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** The screen the caller opens once its server call has answered. */
	private static ShadowActivity.IntentForResult startedLater(final Activity caller, Class<?> screen) {
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the start queued so started() can consume it.
				return shadowOf(caller).peekNextStartedActivityForResult() != null;
			}
		});
		return started(caller, screen);
	}

	/** Hands the finished screen's result to the screen that started it. */
	private static void back(Activity caller, ShadowActivity.IntentForResult request, Activity done) {
		// Fails if the screen has not finished.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
