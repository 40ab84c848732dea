/*
 * Serves as the base for the app's screens. onCreate removes the title bar, records the display
 * size and reloads shared application state from preferences where it is null. onResume and
 * onPause report to the analytics SDK and start and stop a HomeWatcher.
 */
package com.elvevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.net.Download;
import com.elvevia.service.FloatingService;
import com.elvevia.service.HomeWatcher;

public class BaseActivity extends FragmentActivity {

	HomeWatcher mHomeWatcher;
	public int screenWidth;
	public int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, so subclasses must call super.onCreate before
		// setting their layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Display d = getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		
		if (MyApplication.mAlbumApplication == null) {
			((MyApplication) getApplication())
					.setAlbumApplicationFromSharedPreference();
		}
		// The album application is restored first because this check dereferences it.
		if (MyApplication.mAlbumApplication.getAlbum().getPhotos() == null) {
			((MyApplication) getApplication())
					.setPhotosFromSharedPreference();
		}
		if (MyApplication.mMembership == null) {
			((MyApplication) getApplication())
					.setMembershipFromSharedPreferences();
		}
		if(Download.cookieStore == null){
		    ((MyApplication)getApplication()).getCookieFromSharedPreferences();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (mHomeWatcher != null) {
			mHomeWatcher.stopWatch();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(BaseActivity.this, MyApplication.UMENG_KEY,
				MyApplication.UMENG_CHANNELID); // 友盟统计
		if (mHomeWatcher == null) {
			mHomeWatcher = new HomeWatcher(this);
		}
		mHomeWatcher.startWatch();
		// When FloatingService.onKeyHome is set, returning to any screen starts the service again.
		if (FloatingService.onKeyHome) {
			Intent i = new Intent(this, FloatingService.class);
			startService(i);
		}
	}

}
