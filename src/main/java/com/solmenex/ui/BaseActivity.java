package com.solmenex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.solmenex.utils.Constants;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the micro-album screens: they draw their own title bar.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which subclasses call after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this, Constants.UMENG_KEY, Constants.UMENG_CHANNELID);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
