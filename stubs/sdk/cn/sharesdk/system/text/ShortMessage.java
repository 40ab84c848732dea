// Stand-in for ShareSDK's SMS platform (cn.sharesdk.system.text.ShortMessage): opens the system SMS composer.
package cn.sharesdk.system.text;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {

	public ShortMessage(Context context) {
		super(context, "ShortMessage");
	}

	@Override
	public void share(Platform.ShareParams sp) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ((ShareParams) sp).address));
		intent.putExtra("sms_body", sp.text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static class ShareParams extends Platform.ShareParams {
		public String address;
	}
}
