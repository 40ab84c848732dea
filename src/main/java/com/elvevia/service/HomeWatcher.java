package com.elvevia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * While started, a press of the home key sets FloatingService.onKeyHome.
 */
public class HomeWatcher {
	private Context mContext;
	private IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The system sends reason "homekey" when the home key closes the system dialogs.
			if ("homekey".equals(intent.getStringExtra("reason"))) {
				FloatingService.onKeyHome = true;
			}
		}
	};

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void startWatch() {
		mContext.registerReceiver(mReceiver, mFilter);
	}

	public void stopWatch() {
		mContext.unregisterReceiver(mReceiver);
	}
}
