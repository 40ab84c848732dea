/*
 * Starts a WeChat payment from intent extras and closes at once. onCreate reads the prepay id,
 * nonce and timestamp. sendPayReq fills a PayReq, signs its fields with PayUtils.genSign, sends it
 * through the api and finishes the activity.
 */
package com.ixdavex.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixdavex.utils.PayUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayActivity extends Activity {

	private IWXAPI api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onCreate(savedInstanceState);
		// The api must exist before sendPayReq runs, because that method sends through it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		String prepayId=getIntent().getStringExtra("prepayid");
		String nonceStr=getIntent().getStringExtra("noncestr");
		// A missing timestamp extra becomes 0, which sendPayReq turns into the string "0".
		long timestamp=getIntent().getLongExtra("timestamp", 0L);
		sendPayReq(prepayId, nonceStr, timestamp);
	}
	private void sendPayReq(String prepayId,String nonceStr,long timestr) {
		PayReq req = new PayReq();
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = "YOUR_PARTNER_ID";
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = String.valueOf(timestr);
		req.packageValue = "Sign=Wxpay";
		// The signature covers these seven pairs, which come from the request's own fields so the
		// signed values match what is sent. The app key appears only in this list and is never set
		// on the request.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", "YOUR_WECHAT_APP_ID"));
		signParams.add(new BasicNameValuePair("appkey","YOUR_APP_KEY"));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		req.sign = PayUtils.genSign(signParams);

		Log.d("d","调起支付的package串："+ req.packageValue);
		api.sendReq(req);
		this.finish();
	}
}
