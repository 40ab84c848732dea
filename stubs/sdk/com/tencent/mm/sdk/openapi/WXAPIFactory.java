// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi.WXAPIFactory). The WeChat app is not
// reached: the last request handed over is kept here (getLastReq) and nothing leaves the machine.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static volatile BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				// A pay request is kept but never paid.
				return !(req instanceof PayReq);
			}

			@Override
			public void unregisterApp() {
			}
		};
	}

	/** The last request any IWXAPI handed to WeChat, or null. */
	public static BaseReq getLastReq() {
		return lastReq;
	}
}
