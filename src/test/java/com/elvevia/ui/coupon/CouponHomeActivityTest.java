package com.elvevia.ui.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.ui.membership.BindMobileActivity;
import com.elvevia.ui.membership.CaptchaLoginActivity;
import com.elvevia.ui.membership.LoginActivity;
import com.elvevia.ui.membership.LoginSuccessActivity;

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
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CouponHomeActivityTest {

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
	public void passwordLogin() {
		ActivityController<CouponHomeActivity> homeCtl = Robolectric.buildActivity(CouponHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CouponHomeActivity.class)).setup();
		final CouponHomeActivity home = homeCtl.get();
		final ListView list = (ListView) home.findViewById(R.id.coupon_listview);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		System.out.println("GRID " + home.findViewById(R.id.no_coupon_layout).getVisibility() + " " + home.findViewById(R.id.coupon_gridview).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.collection_coupon_btn).performClick();
		ShadowActivity.IntentForResult toBind = shadowOf(home).getNextStartedActivityForResult();
		System.out.println("BIND " + toBind.intent + " " + toBind.requestCode + " " + toBind.intent.getShortExtra("from_activity", (short) 9));
		homeCtl.pause();
		ActivityController<BindMobileActivity> bindCtl = Robolectric.buildActivity(BindMobileActivity.class, toBind.intent).setup();
		BindMobileActivity bind = bindCtl.get();
		((EditText) bind.findViewById(R.id.phone_edit)).setText("13800000001");
		bind.findViewById(R.id.login).performClick();
		ShadowActivity.IntentForResult toLogin = shadowOf(bind).getNextStartedActivityForResult();
		bindCtl.pause();
		ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup();
		final LoginActivity login = loginCtl.get();
		System.out.println("LOGIN " + ((TextView) login.findViewById(R.id.phone)).getText());
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		login.findViewById(R.id.login).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivityForResult() != null || login.isFinishing();
			}
		});
		ShadowActivity.IntentForResult toSuccess = shadowOf(login).getNextStartedActivityForResult();
		System.out.println("SUCCESS " + toSuccess.intent + " " + toSuccess.requestCode + " member " + MyApplication.mMembership);
		loginCtl.pause();
		final LoginSuccessActivity success = Robolectric.buildActivity(LoginSuccessActivity.class, toSuccess.intent).setup().get();
		success.findViewById(R.id.collect_coupons).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return success.isFinishing();
			}
		});
		System.out.println("SUCCESS done " + shadowOf(success).getResultCode() + " vip " + MyApplication.mMembership.getVip() + " toast " + ShadowToast.getTextOfLatestToast());
		shadowOf(login).receiveResult(toSuccess.intent, shadowOf(success).getResultCode(), shadowOf(success).getResultIntent());
		System.out.println("LOGIN done " + login.isFinishing() + " " + shadowOf(login).getResultCode());
		shadowOf(bind).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		System.out.println("BIND done " + bind.isFinishing() + " " + shadowOf(bind).getResultCode());
		shadowOf(home).receiveResult(toBind.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		homeCtl.resume();
		final GridView grid = (GridView) home.findViewById(R.id.coupon_gridview);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && list.getAdapter().getCount() == 2;
			}
		});
		System.out.println("HOME " + grid.getVisibility() + " takes " + server.list("takes"));
		// member now: take c2 at once
		View row2 = list.getAdapter().getView(0, null, list);
		System.out.println("ROW2 " + ((TextView) row2.findViewById(R.id.coupon_title)).getText());
		row2.findViewById(R.id.collection_coupon_btn).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 2;
			}
		});
		System.out.println("HOME2 toast " + ShadowToast.getTextOfLatestToast() + " " + list.getAdapter().getCount() + " takes " + server.list("takes").size() + " started " + shadowOf(home).peekNextStartedActivity());
		home.findViewById(R.id.top_right_button).performClick();
		Intent toCard = shadowOf(home).getNextStartedActivity();
		MembershipCardsActivity card = Robolectric.buildActivity(MembershipCardsActivity.class, toCard).setup().get();
		System.out.println("CARD " + ((TextView) card.findViewById(R.id.vip)).getText());
		TestUtil.resetApp();
		CouponHomeActivity again = Robolectric.buildActivity(CouponHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CouponHomeActivity.class)).setup().get();
		final GridView grid2 = (GridView) again.findViewById(R.id.coupon_gridview);
		final ListView list2 = (ListView) again.findViewById(R.id.coupon_listview);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid2.getAdapter() != null && grid2.getAdapter().getCount() == 2 && list2.getAdapter() != null && list2.getAdapter().getCount() == 1;
			}
		});
		System.out.println("AGAIN ok");
	}

	@Test
	public void captcha() {
		ActivityController<CouponHomeActivity> homeCtl = Robolectric.buildActivity(CouponHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CouponHomeActivity.class)).setup();
		final CouponHomeActivity home = homeCtl.get();
		final ListView list = (ListView) home.findViewById(R.id.coupon_listview);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.collection_coupon_btn).performClick();
		ShadowActivity.IntentForResult toBind = shadowOf(home).getNextStartedActivityForResult();
		homeCtl.pause();
		ActivityController<BindMobileActivity> bindCtl = Robolectric.buildActivity(BindMobileActivity.class, toBind.intent).setup();
		BindMobileActivity bind = bindCtl.get();
		bind.findViewById(R.id.login).performClick();
		System.out.println("BIND empty " + ShadowToast.getTextOfLatestToast() + " " + shadowOf(bind).peekNextStartedActivityForResult());
		((EditText) bind.findViewById(R.id.phone_edit)).setText(" 13900000003 ");
		bind.findViewById(R.id.login).performClick();
		ShadowActivity.IntentForResult toLogin = shadowOf(bind).getNextStartedActivityForResult();
		bindCtl.pause();
		ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup();
		final LoginActivity login = loginCtl.get();
		login.findViewById(R.id.login).performClick();
		System.out.println("LOGIN empty " + ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.password_edit)).setText("wrong");
		login.findViewById(R.id.login).performClick();
		final TextView tips = (TextView) login.findViewById(R.id.login_error_tips);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tips.getVisibility() == View.VISIBLE;
			}
		});
		System.out.println("LOGIN wrong " + tips.getText() + " finishing " + login.isFinishing());
		login.findViewById(R.id.captcha_login).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult toCaptcha = shadowOf(login).getNextStartedActivityForResult();
		System.out.println("CAPTCHA intent " + toCaptcha.requestCode + " " + toCaptcha.intent.getStringExtra("captcha") + " codes " + server.list("codes"));
		loginCtl.pause();
		ActivityController<CaptchaLoginActivity> capCtl = Robolectric.buildActivity(CaptchaLoginActivity.class, toCaptcha.intent).setup();
		final CaptchaLoginActivity cap = capCtl.get();
		final TextView phone = (TextView) cap.findViewById(R.id.phone);
		System.out.println("CAPTCHA shows " + phone.getText());
		cap.findViewById(R.id.login).performClick();
		System.out.println("CAPTCHA empty " + ShadowToast.getTextOfLatestToast());
		((EditText) cap.findViewById(R.id.captcha_edit)).setText("000000x");
		cap.findViewById(R.id.login).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
		final String before = phone.getText().toString();
		cap.findViewById(R.id.resend).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !phone.getText().toString().equals(before);
			}
		});
		System.out.println("RESEND " + phone.getText() + " " + ShadowToast.getTextOfLatestToast());
		String code = phone.getText().toString().replaceAll(".*：", "");
		((EditText) cap.findViewById(R.id.captcha_edit)).setText(code);
		cap.findViewById(R.id.login).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(cap).peekNextStartedActivityForResult() != null || cap.isFinishing();
			}
		});
		ShadowActivity.IntentForResult toSuccess = shadowOf(cap).getNextStartedActivityForResult();
		System.out.println("SUCCESS " + toSuccess.intent + " " + toSuccess.requestCode + " " + server.list("members"));
		capCtl.pause();
		final LoginSuccessActivity success = Robolectric.buildActivity(LoginSuccessActivity.class, toSuccess.intent).setup().get();
		success.findViewById(R.id.collect_coupons).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return success.isFinishing();
			}
		});
		shadowOf(cap).receiveResult(toSuccess.intent, shadowOf(success).getResultCode(), shadowOf(success).getResultIntent());
		shadowOf(login).receiveResult(toCaptcha.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		shadowOf(bind).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(home).receiveResult(toBind.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		homeCtl.resume();
		final GridView grid = (GridView) home.findViewById(R.id.coupon_gridview);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && list.getAdapter().getCount() == 2;
			}
		});
		System.out.println("HOME takes " + server.list("takes") + " " + cap.isFinishing() + login.isFinishing() + bind.isFinishing());
	}
}
