// Stand-in for the WeChat SDK's PayReq (com.tencent.mm.sdk.modelpay.PayReq): a WeChat Pay request. Billing cannot
// be had here, so it is never paid (see WXAPIFactory).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
