// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): the platforms are local stand-ins, nothing leaves the machine.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;

public class ShareSDK {

	public static void initSDK(Context context, String appKey) {
	}

	/**
	 * The platform of that name; its authorization is kept in its own preferences file,
	 * so every instance of one name sees the same account.
	 */
	public static Platform getPlatform(Context context, String name) {
		if ("ShortMessage".equals(name))
			return new ShortMessage(context);
		if ("QZone".equals(name))
			return new QZone(context);
		if ("SinaWeibo".equals(name))
			return new SinaWeibo(context);
		return null;
	}
}
