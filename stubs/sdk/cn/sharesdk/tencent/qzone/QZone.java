// Stand-in for ShareSDK's QQ Zone platform (cn.sharesdk.tencent.qzone.QZone).
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public QZone(Context context) {
		super(context, "QZone");
	}

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
	}
}
