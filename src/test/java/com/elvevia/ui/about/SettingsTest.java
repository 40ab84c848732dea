package com.elvevia.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.TestUtil;
import com.elvevia.bin.Membership;
import com.elvevia.net.Download;
import com.elvevia.ui.AboutActivity;
import com.elvevia.ui.membership.BindMobileActivity;
import com.elvevia.ui.membership.BindPasswordActivity;
import com.elvevia.ui.membership.ModifyPasswordActivity;
import com.elvevia.update.ElveViaUpdate;
import com.elvevia.update.UpgradeWebActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.view.ProgressDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The settings screens against the stub server: about and its rows, software update and the
 * upgrade download, feedback, share binding, account security and the passwords.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private StubServer server;
	private Context context;

	@Before
	public void setUp() {
		TestUtil.resetApp();
		ElveViaUpdate.mNewVersion = null;
		context = RuntimeEnvironment.getApplication();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aboutRowsOpenTheirScreensWithTheServersTexts() throws Exception {
		// What MainActivity keeps from shop/<id>/properties (phone_show true)
		String properties = new JSONObject(Download.getResponseForGet(Constants.APP_HOST + "shop/shop1/properties", null))
				.getJSONObject("data").toString();
		prefs().edit().putString("shared_json", properties).commit();
		Map<String, Object> version = server.list("versions").get(0);
		Map<String, Object> info = server.list("information").get(0);
		Map<String, Object> channel = server.list("channels").get(0);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("设置", text(about, R.id.top_title));

		// The rows wait for the replies; the about row once the channel has come too
		Intent it = tapUntil(about, R.id.about_elvevia_layout, "businessadvisoryphone", (String) channel.get("phone"));
		assertEquals(AboutElveViaActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(info.get("phone"), it.getStringExtra("customerservicephone"));
		AboutElveViaActivity elvevia = Robolectric.buildActivity(AboutElveViaActivity.class, it).setup().get();
		assertEquals(info.get("about"), text(elvevia, R.id.about_desc));
		elvevia.findViewById(R.id.business_advisory_layout).performClick();
		assertDials(elvevia, (String) channel.get("phone"));
		elvevia.findViewById(R.id.customer_service_layout).performClick();
		assertDials(elvevia, (String) info.get("phone"));

		it = tapUntil(about, R.id.funcIntroduce_layout, null, null);
		assertEquals(version.get("feature"),
				text(Robolectric.buildActivity(FuncIntroduceActivity.class, it).setup().get(), R.id.functionIntroduce_tv));
		it = tapUntil(about, R.id.commonQuestion_layout, null, null);
		assertEquals(version.get("faq"),
				text(Robolectric.buildActivity(CommonQuestionActivity.class, it).setup().get(), R.id.commonQuestion_tv));

		assertEquals(View.VISIBLE, about.findViewById(R.id.customer_service_layout).getVisibility());
		about.findViewById(R.id.customer_service_layout).performClick();
		assertDials(about, (String) info.get("phone"));
		about.findViewById(R.id.softUpdate_layout).performClick();
		assertEquals(SoftUpdateActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.findViewById(R.id.authorize_layout).performClick();
		assertEquals(ShareAuthorizeActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		about.findViewById(R.id.about_feedback_layout).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phoneRowsHiddenWhenPhoneShowIsFalse() {
		prefs().edit().putString("shared_json", "{\"phone_show\":false}").commit();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.customer_service_layout).getVisibility());
		Intent it = new Intent(context, AboutElveViaActivity.class).putExtra("aboutdescription", "about")
				.putExtra("businessadvisoryphone", "1").putExtra("customerservicephone", "2");
		AboutElveViaActivity elvevia = Robolectric.buildActivity(AboutElveViaActivity.class, it).setup().get();
		assertEquals(View.GONE, elvevia.findViewById(R.id.business_advisory_layout).getVisibility());
		assertEquals(View.GONE, elvevia.findViewById(R.id.customer_service_layout).getVisibility());
	}

	@Test
	public void softUpdateOpensTheUpgradePageWhoseApkDownloadsAndInstalls() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As MainActivity's start does
		FileManager.makeDirs(FileManager.APK_PATH);
		SoftUpdateActivity update = Robolectric.buildActivity(SoftUpdateActivity.class).setup().get();
		assertEquals("当前版本：1.0", text(update, R.id.currVersion_tv));
		update.findViewById(R.id.btn_update).performClick();
		Intent it = waitForStarted(update);
		assertEquals(UpgradeWebActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("allowcancel", false));
		// The version now known shows on the screen's next visit
		assertEquals("最新版本：2.0.0",
				text(Robolectric.buildActivity(SoftUpdateActivity.class).setup().get(), R.id.newestVersion_tv));

		UpgradeWebActivity web = Robolectric.buildActivity(UpgradeWebActivity.class, it).setup().get();
		WebView page = (WebView) web.findViewById(R.id.upgrade_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals(Constants.APP_HOST + "application/lele/upgrade", url);
		// Robolectric's WebView loads no page: take the page's .apk link and hand it over as a tap would
		Matcher link = Pattern.compile("href=\"([^\"]+\\.apk)\"").matcher(Download.getResponseForGet(url, null));
		assertTrue(link.find());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("停止", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		Intent install = waitForStarted(web);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File("stubs/server/data/files/apk/photobook.apk").length(), new File(install.getData().getPath()).length());
		assertFalse(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.progress_number)).getText().toString().matches("\\d+\\.\\d\\dMB/\\d+\\.\\d\\dMB"));
	}

	@Test
	public void upgradeLoadsAgainAfterStopWithNoLength() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		UpgradeWebActivity web = Robolectric.buildActivity(UpgradeWebActivity.class).setup().get();
		WebView page = (WebView) web.findViewById(R.id.upgrade_webview);
		HttpServer chunked = TestUtil.serveChunked(new byte[] { 'P', 'K' });
		String apk = "http://" + StubServer.APP_HOST + ":" + chunked.getAddress().getPort() + "/a.apk";
		// stop pressed while it connects ends that download
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				held.add(r);
			}
		});
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, apk);
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		held.get(0).run();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(web).getNextStartedActivity());
		// the next tap loads the apk, sent without a length, and installs it
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, apk);
		waitForStarted(web);
		chunked.stop(0);
	}

	@Test
	public void checkVersionShowsItsDialog() throws Exception {
		SoftUpdateActivity activity = Robolectric.buildActivity(SoftUpdateActivity.class).setup().get();
		ElveViaUpdate.checkVersion(activity, false);
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		assertEquals(server.list("versions").get(0).get("description"), text(dialog.findViewById(R.id.descriptionTV)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(UpgradeWebActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("allowcancel", false));
	}

	@Test
	public void noNewerVersionSaysSo() throws Exception {
		// This build is already at the server's versionCode
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 100;
		SoftUpdateActivity activity = Robolectric.buildActivity(SoftUpdateActivity.class).setup().get();
		activity.findViewById(R.id.btn_update).performClick();
		waitForToasts(1);
		assertEquals("已经是最新版本了~", ShadowToast.getTextOfLatestToast());
		ElveViaUpdate.checkVersion(activity, true);
		waitForToasts(2);
		assertEquals("已经是最新版本了~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedbackValidation() {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		View submit = feedback.findViewById(R.id.btn_submit);
		submit.performClick();
		assertEquals(feedback.getString(R.string.please_input_feedback), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_content, "很好用");
		assertEquals("3/250", text(feedback, R.id.textedit_count));
		submit.performClick();
		assertEquals(feedback.getString(R.string.please_input_email_or_phone), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_mail, "wang@");
		submit.performClick();
		assertEquals(feedback.getString(R.string.please_input_email_format_error), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertTrue(server.list("feedback").isEmpty());
	}

	@Test
	public void feedbackIsSentAndKept() throws Exception {
		final FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		type(feedback, R.id.feedback_content, "照片很清晰");
		type(feedback, R.id.feedback_phone, "13800000002");
		type(feedback, R.id.feedback_mail, "wang@example.com");
		feedback.findViewById(R.id.btn_submit).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feedback.isFinishing();
			}
		});
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> kept = server.list("feedback");
		assertEquals(1, kept.size());
		Map<String, Object> f = kept.get(0);
		assertEquals("照片很清晰", f.get("content"));
		assertEquals("13800000002", f.get("phone"));
		assertEquals("wang@example.com", f.get("email"));
		assertEquals("app1", ((Map<?, ?>) f.get("app")).get("app_id"));
		assertEquals("shop1", ((Map<?, ?>) f.get("shop")).get("shop_id"));
	}

	@Test
	public void shareAuthorizeBindsAndUnbinds() {
		ShareAuthorizeActivity screen = Robolectric.buildActivity(ShareAuthorizeActivity.class).setup().get();
		assertEquals("未授权", text(screen, R.id.qzone_textview));
		assertEquals("未授权", text(screen, R.id.weibo_textview));
		checkBox(screen, R.id.qzone_checkbox).performClick();
		checkBox(screen, R.id.weibo_checkbox).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(checkBox(screen, R.id.qzone_checkbox).isChecked());
		assertEquals("QZone user", text(screen, R.id.qzone_textview));
		assertEquals("SinaWeibo user", text(screen, R.id.weibo_textview));

		// The binding is kept for the next visit; unchecking unbinds
		screen = Robolectric.buildActivity(ShareAuthorizeActivity.class).setup().get();
		assertTrue(checkBox(screen, R.id.qzone_checkbox).isChecked());
		assertEquals("SinaWeibo user", text(screen, R.id.weibo_textview));
		checkBox(screen, R.id.qzone_checkbox).performClick();
		assertFalse(checkBox(screen, R.id.qzone_checkbox).isChecked());
		assertEquals("未授权", text(screen, R.id.qzone_textview));
		screen = Robolectric.buildActivity(ShareAuthorizeActivity.class).setup().get();
		assertFalse(checkBox(screen, R.id.qzone_checkbox).isChecked());
		assertEquals("未授权", text(screen, R.id.qzone_textview));
		assertTrue(checkBox(screen, R.id.weibo_checkbox).isChecked());
	}

	@Test
	public void passwordValidation() throws Exception {
		MyApplication.mMembership = Membership.getMembershipFromJsonObject(new JSONObject("{\"mobile\":\"13800000001\",\"hasPassword\":true}"));
		BindPasswordActivity bind = Robolectric.buildActivity(BindPasswordActivity.class).setup().get();
		View button = bind.findViewById(R.id.bind_password);
		button.performClick();
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.new_password_edit, "abcdef");
		type(bind, R.id.new_password_again_edit, "abcdeg");
		button.performClick();
		assertEquals("输入密码不一致！", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.new_password_edit, "abc");
		type(bind, R.id.new_password_again_edit, "abc");
		button.performClick();
		assertEquals("请输入6到12位字符的密码！", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());

		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		button = modify.findViewById(R.id.modify_password);
		button.performClick();
		assertEquals("原密码不能为空！", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.old_password_edit, "123456");
		button.performClick();
		assertEquals("新密码不能为空！", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.new_password_edit, "abcdef");
		type(modify, R.id.new_password_again_edit, "abcdeg");
		button.performClick();
		assertEquals("输入密码不一致！", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.new_password_edit, "abcdefghijklm");
		type(modify, R.id.new_password_again_edit, "abcdefghijklm");
		button.performClick();
		assertEquals("请输入6到12位字符的密码！", ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
	}

	@Test
	public void accountSecurityBindsAPassword() throws Exception {
		// A member who logged in by SMS code has no password yet
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", "13800000009");
		String code = new JSONObject(Download.getResponseForPost(Constants.APP_HOST + "user/sendcode", params)).getString("code");
		params.put("passcode", code);
		logIn(params);

		ActivityController<AccountSecurityActivity> controller = Robolectric.buildActivity(AccountSecurityActivity.class).setup();
		AccountSecurityActivity security = controller.get();
		assertEquals("当前登录手机号：13800000009", text(security, R.id.current_account));
		assertEquals(security.getString(R.string.bind_password), text(security, R.id.bind_password));
		security.findViewById(R.id.bind_password).performClick();
		Intent it = shadowOf(security).getNextStartedActivity();
		assertEquals(BindPasswordActivity.class.getName(), it.getComponent().getClassName());

		final BindPasswordActivity bind = Robolectric.buildActivity(BindPasswordActivity.class, it).setup().get();
		assertEquals("当前登录手机号：13800000009", text(bind, R.id.current_account));
		type(bind, R.id.new_password_edit, "abcdef");
		type(bind, R.id.new_password_again_edit, "abcdef");
		bind.findViewById(R.id.bind_password).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bind.isFinishing();
			}
		});
		assertEquals("绑定密码成功~", ShadowToast.getTextOfLatestToast());
		assertEquals("abcdef", member("13800000009").get("password"));

		// Back on account security the button now changes the password
		controller.pause().resume();
		assertEquals(security.getString(R.string.modify_password), text(security, R.id.bind_password));
		security.findViewById(R.id.bind_password).performClick();
		assertEquals(ModifyPasswordActivity.class.getName(), shadowOf(security).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountSecurityChangesThePasswordAndLogsOut() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", "13800000001");
		params.put("password", "123456");
		logIn(params);

		final AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
		assertEquals("当前登录手机号：13800000001", text(security, R.id.current_account));
		security.findViewById(R.id.bind_password).performClick();
		Intent it = shadowOf(security).getNextStartedActivity();
		assertEquals(ModifyPasswordActivity.class.getName(), it.getComponent().getClassName());

		final ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, it).setup().get();
		// The server checks the old password
		type(modify, R.id.old_password_edit, "654321");
		type(modify, R.id.new_password_edit, "abcdef");
		type(modify, R.id.new_password_again_edit, "abcdef");
		modify.findViewById(R.id.modify_password).performClick();
		waitForToasts(1);
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
		type(modify, R.id.old_password_edit, "123456");
		modify.findViewById(R.id.modify_password).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return modify.isFinishing();
			}
		});
		assertEquals("密码修改成功~", ShadowToast.getTextOfLatestToast());
		assertEquals("abcdef", member("13800000001").get("password"));

		security.findViewById(R.id.logout).performClick();
		assertTrue(security.isFinishing());
		assertNull(MyApplication.mMembership);
		assertNull(Download.cookieStore);
		assertFalse(prefs().contains(Constants.PREFERENCE_MEMBERSHIP));
		assertFalse(prefs().contains(Constants.PREFERENCE_COOKIE_NAME));
		// The server no longer knows this user
		assertFalse(new JSONObject(Download.getResponseForGet(Constants.APP_HOST + "user/info", null)).getBoolean("success"));
		// Account security now sends the user to log in first
		AccountSecurityActivity again = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
		Intent login = shadowOf(again).getNextStartedActivity();
		assertEquals(BindMobileActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(0, login.getShortExtra("from_activity", (short) 9));
		assertTrue(again.isFinishing());
	}

	/** Logs in through the app's transport, as the login screens leave it: membership, cookie. */
	private void logIn(Map<String, String> params) throws Exception {
		JSONObject reply = new JSONObject(Download.getResponseForPost(Constants.APP_HOST + "user/login", params));
		MyApplication.mMembership = Membership.getMembershipFromJsonObject(reply.getJSONObject("data"));
		MyApplication.mMembership.saveMembership(context);
		assertTrue(prefs().contains(Constants.PREFERENCE_COOKIE_NAME));
	}

	private Map<String, Object> member(String mobile) {
		for (Map<String, Object> m : server.list("members")) {
			if (mobile.equals(m.get("mobile"))) {
				return m;
			}
		}
		return null;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("ixdavex", Context.MODE_PRIVATE);
	}

	/** Taps a row until it opens a screen (with the extra's value, when given). */
	private static Intent tapUntil(final Activity activity, final int row, final String extra, final String value) {
		final Intent[] started = new Intent[1];
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				activity.findViewById(row).performClick();
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null && (extra == null || value.equals(started[0].getStringExtra(extra)));
			}
		});
		return started[0];
	}

	private static Intent waitForStarted(final Activity activity) {
		final Intent[] started = new Intent[1];
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	private static void waitForToasts(final int count) {
		TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() >= count;
			}
		});
	}

	private static void assertDials(Activity activity, String number) {
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, it.getAction());
		assertEquals("tel:" + number, it.getDataString());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static CheckBox checkBox(Activity activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
