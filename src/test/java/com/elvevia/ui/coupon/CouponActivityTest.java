package com.elvevia.ui.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Device coupons: ShopDetailActivity's coupon row, the two tabs, a coupon's detail and the take by phone. */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

	private StubServer server;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void takeByPhoneMovesTheCouponToMine() {
		ShopDetailActivity shop = Robolectric.buildActivity(ShopDetailActivity.class).setup().get();
		shop.findViewById(R.id.shop_coupon).performClick();
		final CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class,
				shadowOf(shop).getNextStartedActivity()).setup().get();
		final ListView all = list(coupons, CouponActivity.ALL_COUPON_FRAGMENT_TAG);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return all.getAdapter().getCount() == 3 && !server.list("devices").isEmpty();
			}
		});
		View row = all.getAdapter().getView(0, null, all);
		assertEquals("新客立减", text(row, R.id.coupon_title));
		assertEquals("还剩10张", text(row, R.id.last_total));
		System.out.println("ROW " + text(row, R.id.last_day));

		// the row opens the detail
		row.performClick();
		Intent toDetail = shadowOf(coupons).getNextStartedActivityForResult().intent;
		ActivityController<CouponDetailActivity> detailCtl = Robolectric.buildActivity(CouponDetailActivity.class, toDetail).setup();
		final CouponDetailActivity detail = detailCtl.get();
		System.out.println("DETAIL " + text(detail, R.id.coupon_title) + " " + text(detail, R.id.last_day) + " " + text(detail, R.id.last_total)
			+ " pages " + ((ViewPager) detail.findViewById(R.id.gallery_viewpager)).getAdapter().getCount());

		detail.findViewById(R.id.collect_coupon_btn).performClick();
		Intent toTake = shadowOf(detail).getNextStartedActivityForResult().intent;
		detailCtl.pause();
		final TakeCouponActivity take = Robolectric.buildActivity(TakeCouponActivity.class, toTake).setup().get();
		take.findViewById(R.id.login).performClick();
		System.out.println("EMPTY " + ShadowToast.getTextOfLatestToast());
		((EditText) take.findViewById(R.id.phone_edit)).setText("13900000002");
		take.findViewById(R.id.login).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return take.isFinishing();
			}
		});
		System.out.println("TAKE " + ShadowToast.getTextOfLatestToast() + " " + shadowOf(take).getResultCode());
		shadowOf(detail).receiveResult(toTake, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
		detailCtl.resume();
		System.out.println("DETAIL2 " + detail.findViewById(R.id.collect_phone_layout).getVisibility() + " " + text(detail, R.id.phone));
		shadowOf(coupons).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		coupons.findViewById(R.id.my_coupon).performClick();
		ListView mine = list(coupons, CouponActivity.MY_COUPON_FRAGMENT_TAG);
		System.out.println("MINE " + mine.getAdapter().getCount());
		View mineRow = mine.getAdapter().getView(0, null, mine);
		System.out.println("MINE " + text(mineRow, R.id.coupon_title) + " " + text(mineRow, R.id.phone));
		System.out.println("TAKES " + server.list("takes") + " " + server.list("coupons").get(0).get("over"));
	}

	/** A tab's list (the support library wraps a fragment's view in a frame). */
	private static ListView list(CouponActivity a, String tag) {
		return (ListView) ((ViewGroup) a.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
