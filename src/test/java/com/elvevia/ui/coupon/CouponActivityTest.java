/*
 * Drives the no-login coupon flow under Robolectric against a StubServer that is started fresh for
 * each test after TestUtil.resetApp. Robolectric only records the activities a screen starts, so
 * each test builds the next screen from the recorded intent and later hands results back with
 * back(). The first test follows a coupon from the all tab through its detail and the take by
 * phone and SMS code. It then checks the server's takes, remaining count and device record, and
 * the mine tab, both right away and after reopening. The second test checks that a sold-out coupon
 * is refused and never reaches mine. Helpers poll with TestUtil.waitFor because loads finish off
 * the main thread.
 */
package com.elvevia.ui.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.ui.ShopDetailActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Device coupons, no login: ShopDetailActivity's coupon row opens CouponActivity (tabs all and
 * mine); a coupon's detail; the take by phone number (TakeCouponActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

	/**
	 * Replaced before each test, so the takes, codes and devices lists start from what
	 * StubServer.start provides.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		// Runs before the server starts, so the app begins without a stored short id and the first
		// load registers the device.
		TestUtil.resetApp();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void detailThenTakeByPhoneMovesTheCouponToMine() {
		ShopDetailActivity shop = Robolectric.buildActivity(ShopDetailActivity.class).setup().get();
		// The click only records the intent; the next statement builds CouponActivity from it.
		shop.findViewById(R.id.shop_coupon).performClick();
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class,
				shadowOf(shop).getNextStartedActivity()).setup().get();
		// Row 0 is coupon c1, as the server's takes confirm later.
		ListView all = loaded(coupons, CouponActivity.ALL_COUPON_FRAGMENT_TAG, 3);
		View row = all.getAdapter().getView(0, null, all);
		assertEquals("新客立减", text(row, R.id.coupon_title));
		assertEquals("还剩10张", text(row, R.id.last_total));
		// The day count depends on the current date, so only its shape is checked: a positive
		// number with no leading zero.
		assertTrue(text(row, R.id.last_day).matches("还剩[1-9][0-9]*天"));

		row.performClick();
		// started() reads only starts made for a result, so a plain startActivity here would make
		// it throw.
		ShadowActivity.IntentForResult toDetail = started(coupons, CouponDetailActivity.class);
		// The controller is kept so the detail can be paused while the take screen is in front and
		// resumed after the result arrives.
		ActivityController<CouponDetailActivity> detailCtl = Robolectric.buildActivity(CouponDetailActivity.class, toDetail.intent).setup();
		CouponDetailActivity detail = detailCtl.get();
		assertEquals("新客立减", text(detail, R.id.coupon_title));
		assertEquals("还剩10张", text(detail, R.id.last_total));
		assertEquals(text(row, R.id.last_day), text(detail, R.id.last_day));
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.gallery_viewpager);
		// The gallery image is set asynchronously, so this waits for exactly one page whose
		// ImageView holds a drawable.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
			}
		});

		detail.findViewById(R.id.collect_coupon_btn).performClick();
		ShadowActivity.IntentForResult toTake = started(detail, TakeCouponActivity.class);
		detailCtl.pause();
		TakeCouponActivity take = Robolectric.buildActivity(TakeCouponActivity.class, toTake.intent).setup().get();
		// With the phone field empty, no SMS code may be requested.
		take.findViewById(R.id.login).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(server.list("codes").isEmpty());
		((EditText) take.findViewById(R.id.phone_edit)).setText("13900000002");
		take.findViewById(R.id.login).performClick();
		enterSentCode();
		// The take screen finishes itself once the server has answered the submitted code.
		TestUtil.waitFor(finished(take));
		assertEquals("优惠券领取成功！", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> takes = server.list("takes");
		assertEquals(1, takes.size());
		assertEquals("c1", takes.get(0).get("coupon"));
		assertEquals("13900000002", takes.get(0).get("mobile"));
		// The device field is the short id saved in the bind_dev preferences when the device
		// registered.
		assertEquals(shortId(), takes.get(0).get("device"));
		// The detail showed 10 left before the take; the server now stores 9.
		assertEquals(9L, ((Number) server.list("coupons").get(0).get("over")).longValue());

		// the detail turns to the taken coupon and passes the take on to the list
		back(detail, toTake, take);
		// Resumed only after the result is delivered, in the same order Android calls
		// onActivityResult before onResume.
		detailCtl.resume();
		assertEquals(View.GONE, detail.findViewById(R.id.collect_coupon_btn).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.coupon_callphone_btn).getVisibility());
		assertEquals("13900000002", text(detail, R.id.phone));
		back(coupons, toDetail, detail);
		coupons.findViewById(R.id.my_coupon).performClick();
		// Uses list() rather than loaded(), so the row must already be there from the detail's
		// result, without a server round trip.
		ListView mine = list(coupons, CouponActivity.MY_COUPON_FRAGMENT_TAG);
		assertEquals(1, mine.getAdapter().getCount());
		View mineRow = mine.getAdapter().getView(0, null, mine);
		assertEquals("新客立减", text(mineRow, R.id.coupon_title));
		assertEquals("预约手机号:13900000002", text(mineRow, R.id.phone));

		// opened again, the mine tab comes from the server by this device's short id
		CouponActivity again = Robolectric.buildActivity(CouponActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class)).setup().get();
		// A new CouponActivity has no in-memory takes, so its mine tab must load from the server.
		again.findViewById(R.id.my_coupon).performClick();
		ListView mineAgain = loaded(again, CouponActivity.MY_COUPON_FRAGMENT_TAG, 1);
		assertEquals("预约手机号:13900000002", text(mineAgain.getAdapter().getView(0, null, mineAgain), R.id.phone));
		// Both activity instances reused the one stored short id, so the device was registered
		// only once.
		assertEquals(1, server.list("devices").size());
	}

	@Test
	public void takeIsRefusedWhenNoneAreLeft() {
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class)).setup().get();
		ListView all = loaded(coupons, CouponActivity.ALL_COUPON_FRAGMENT_TAG, 3);
		// Row 2 is the coupon with none left.
		View row = all.getAdapter().getView(2, null, all);
		assertEquals("还剩0张", text(row, R.id.last_total));
		// The row's own button skips the detail and opens the take screen directly.
		row.findViewById(R.id.collection_coupon_btn).performClick();
		ShadowActivity.IntentForResult toTake = started(coupons, TakeCouponActivity.class);
		TakeCouponActivity take = Robolectric.buildActivity(TakeCouponActivity.class, toTake.intent).setup().get();
		((EditText) take.findViewById(R.id.phone_edit)).setText("13900000002");
		take.findViewById(R.id.login).performClick();
		// The refusal comes only after the code is submitted.
		enterSentCode();
		TestUtil.waitFor(finished(take));
		assertEquals("优惠券已经领完了", ShadowToast.getTextOfLatestToast());
		// A cancelled result gives CouponActivity nothing to add to mine.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(take).getResultCode());
		assertTrue(server.list("takes").isEmpty());
		back(coupons, toTake, take);
		coupons.findViewById(R.id.my_coupon).performClick();
		assertEquals(0, list(coupons, CouponActivity.MY_COUPON_FRAGMENT_TAG).getAdapter().getCount());
	}

	/** Nothing is taken until the user types the code the SMS brought into TakeCouponActivity's dialog. */
	private void enterSentCode() {
		// ProgressDialog extends AlertDialog, so this skips the spinner and waits for the shown
		// code-entry dialog.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		assertTrue(server.list("takes").isEmpty());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText((String) server.list("codes").get(0).get("code"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The tab's list once it holds n rows (the device registered first when it had no short id). */
	private static ListView loaded(CouponActivity a, String tag, final int n) {
		final ListView list = list(a, tag);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
		return list;
	}

	/** A tab's list (the support library wraps a fragment's view in a frame). */
	private static ListView list(CouponActivity a, String tag) {
		// The tab fragments are looked up by CouponActivity's tag constants, and the ListView is
		// the first child of the fragment's root view.
		return (ListView) ((ViewGroup) a.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
	}

	private static ShadowActivity.IntentForResult started(Activity caller, Class<?> screen) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Hands the finished screen's result to the screen that started it. */
	private static void back(Activity caller, ShadowActivity.IntentForResult request, Activity done) {
		// Unlike the helper in CouponHomeActivityTest, this does not check that the finished
		// screen is finishing.
		shadowOf(caller).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	private static String shortId() {
		// Returns null until the device has registered and stored its short id.
		return RuntimeEnvironment.getApplication().getSharedPreferences("bind_dev", Context.MODE_PRIVATE).getString("short", null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
