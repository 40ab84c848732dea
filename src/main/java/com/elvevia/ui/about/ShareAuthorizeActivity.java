/*
 * Shows whether QZone and Sina Weibo accounts are authorized through ShareSDK, and lets the user
 * bind or unbind each one with a checkbox. onCreate initializes the SDK, looks up both platforms
 * and fills the checkboxes and nickname labels from the stored authorization. It attaches the
 * listeners only after that, so the initial setChecked calls do not start an authorization.
 * Checking a box starts the platform's authorize flow when the platform is not yet valid. The
 * outcome comes back through a PlatformActionListener into qqShare or weiboShare, which update
 * that row on the UI thread. Unchecking a box removes the stored account when one is valid.
 */
package com.elvevia.ui.about;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;

/**
 * 第三方分享授权Activity
 * 
 */
public class ShareAuthorizeActivity extends BaseActivity {

	/**
	 * These are the codes given to ThirdPartyCheckbox; its switch statements match them as the
	 * literals 0 and 1, so the two must stay in step.
	 */
	private static int QZONE = 0;
	private static int WEIBO = 1;
	private Platform qzone;
	private Platform weibo;

	CheckBox qzoneCheckBox;
	CheckBox weiboCheckBox;

	TextView qzoneTextView;
	TextView weiboTextView;

	private Button topLeftBtn;
	private TextView titleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_authorize);
		// The SDK is initialized before getPlatform is called below.
		ShareSDK.initSDK(this, MyApplication.SHARESDK_APPKEY);// 注册分享sdk
		
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.about_authorize);

		weiboTextView = (TextView) findViewById(R.id.weibo_textview);
		qzoneTextView = (TextView) findViewById(R.id.qzone_textview);
		qzoneCheckBox = (CheckBox) findViewById(R.id.qzone_checkbox);
		weiboCheckBox = (CheckBox) findViewById(R.id.weibo_checkbox);

		// The two platform objects are kept for the life of the activity and used by every handler
		// below.
		qzone = ShareSDK.getPlatform(this, "QZone");
		weibo = ShareSDK.getPlatform(this, "SinaWeibo");

		// Runs before the listeners are attached, so setting the checkboxes here fires no change
		// handler.
		getAuthorizeStatus(); 
		
		qzoneCheckBox.setOnCheckedChangeListener(new ThirdPartyCheckbox(QZONE));
		weiboCheckBox.setOnCheckedChangeListener(new ThirdPartyCheckbox(WEIBO));
		
	}

	/**
	 * 获取授权状态
	 */
	private void getAuthorizeStatus() {
		// A valid platform has a stored authorization, and its stored nickname becomes the label;
		// otherwise the label shows the not-authorized text.
		if (qzone.isValid()) {
			qzone.getDb().getToken();
			qzone.getDb().getUserId();
			String nickname = qzone.getDb().get("nickname");  // 获取授权用户昵称

			qzoneCheckBox.setChecked(true);
			qzoneTextView.setText(nickname);
		} else {
			qzoneTextView.setText("未授权");
			qzoneCheckBox.setChecked(false);
		}

		if (weibo.isValid()) {
			weibo.getDb().getToken();
			weibo.getDb().getUserId();
			String nickname = weibo.getDb().get("nickname"); // 获取授权用户昵称

			weiboCheckBox.setChecked(true);
			weiboTextView.setText(nickname);
		} else {
			weiboCheckBox.setChecked(false);
			weiboTextView.setText("未授权");
		}
	}

	/** 第三方Checkbox点击事件 */
	private class ThirdPartyCheckbox implements CompoundButton.OnCheckedChangeListener {

		/**
		 * 0 for QZone or 1 for Weibo, fixed at construction.
		 */
		private int mPlatForm;

		public ThirdPartyCheckbox(int id) {
			this.mPlatForm=id;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// An analytics event is logged on every change of the box. This includes changes made
			// by the code itself, such as unchecking after a failed authorization.
			switch (mPlatForm) {
			case 0: MobclickAgent.onEvent(ShareAuthorizeActivity.this, "elvevia_mywxb_binding_qzone");
				break;
			case 1: MobclickAgent.onEvent(ShareAuthorizeActivity.this, "elvevia_mywxb_binding_sinaweibo");
				break;
			}

			// 是否选中
			if (isChecked) {
				// 网络是否连接正常
				if (ZoeUtils.getNetworkType(ShareAuthorizeActivity.this) == -1) {
					// Without a connection the box is unchecked again. That fires this listener a
					// second time with isChecked false, which takes the unchecked branch below.
					ToastManager.makeToast(ShareAuthorizeActivity.this,getResources().getString(R.string.network_not_found));
					switch (mPlatForm) {
					case 0: qzoneCheckBox.setChecked(false);
						break;
					case 1: weiboCheckBox.setChecked(false);
					break;
					}
				} else { // 网络正常
					switch (mPlatForm) {
					case 0:
						// Authorization starts only when the platform is not yet valid. The
						// listener is set before each authorize call so its callbacks update this
						// row.
						if (!qzone.isValid()) {
							qzone.setPlatformActionListener(new PlatformActionListener() {

								@Override
								public void onError(Platform platform, int action, Throwable t) {
									qqShare(false);
								}

								@Override
								public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
									qqShare(true);
								}

								@Override
								public void onCancel(Platform platform, int action) {
									qqShare(false);
								}
							});
							// authorize returns before the user finishes. The outcome arrives
							// later in one of the three callbacks: success calls qqShare(true),
							// while error or cancel calls qqShare(false).
							qzone.authorize();
						} 
						break;
					case 1:
						if (!weibo.isValid()) {
							weibo.setPlatformActionListener(new PlatformActionListener() {
								@Override
								public void onError(Platform platform, int action, Throwable t) {
									weiboShare(false);
								}

								@Override
								public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
									weiboShare(true);
								}

								@Override
								public void onCancel(Platform platform, int action) {
									weiboShare(false);
								}
							});
							weibo.authorize();
						} 
						break;
					}

				}
			} else { // 未选中
				switch (mPlatForm) {
				case 0: // QQ空间
					// The stored account is cleared only if one is valid. The setChecked(false)
					// here does not fire the listener again, because the box is already unchecked.
					if(qzone.isValid()){
						qzone.removeAccount();
						qzoneTextView.setText("未授权");
						qzoneCheckBox.setChecked(false);
					}
					break;
				case 1: // 新浪微博
					if(weibo.isValid()){
						weibo.removeAccount();
						weiboTextView.setText("未授权");
						weiboCheckBox.setChecked(false);
					}
					break;
				}

			}
		}

	}

	/**
	 * 调用QQ空间授权返回成功和失败
	 */
	private void qqShare(final boolean flag) {
		 // runOnUiThread runs the update at once on the UI thread, or posts it there from another
		 // thread, so the platform callbacks can update the views from any thread.
		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On success the box is already checked, so setChecked(true) fires no callback,
				// and the newly stored nickname is shown. On failure, unchecking the box enters
				// the listener's unchecked branch.
				if (flag) {
					String nickname = qzone.getDb().get("nickname");

					qzoneCheckBox.setChecked(true);
					qzoneTextView.setText(nickname);

				} else {
					qzoneTextView.setText("未授权");
					qzoneCheckBox.setChecked(false);
				}
			}
		});
	}

	/**
	 * 调用新浪微博授权返回成功和失败
	 */
	private void weiboShare(final boolean flag) {
		// Same flow as qqShare, for the Weibo row.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (flag) {
					String nickname = weibo.getDb().get("nickname");

					weiboCheckBox.setChecked(true);
					weiboTextView.setText(nickname);

				} else {
					weiboTextView.setText("未授权");
					weiboCheckBox.setChecked(false);
				}
			}
		});
	}

}
