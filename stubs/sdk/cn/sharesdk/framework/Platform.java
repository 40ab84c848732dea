// Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform): authorization is kept locally in
// preferences "sharesdk_<name>", sharing reports straight back; nothing leaves the machine.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class Platform {

	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_SHARE = 9;

	protected Context context;
	private String name;
	private PlatformDb db;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.context = context;
		this.name = name;
		db = new PlatformDb(context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE));
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(db.getToken());
	}

	public PlatformDb getDb() {
		return db;
	}

	public void removeAccount() {
		db.clear();
	}

	/** Signs in at once as a local account and reports onComplete. */
	public void authorize() {
		db.save("token-" + System.currentTimeMillis(), name + "-user", name + " user");
		report(ACTION_AUTHORIZING, null);
	}

	/** Reports onComplete, or onError when there is neither text nor image. */
	public void share(ShareParams sp) {
		if (TextUtils.isEmpty(sp.text) && TextUtils.isEmpty(sp.imagePath))
			report(ACTION_SHARE, new Throwable("nothing to share"));
		else
			report(ACTION_SHARE, null);
	}

	// Reported after the caller's own call has returned, as the real SDK does.
	private void report(final int action, final Throwable t) {
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (t == null)
					l.onComplete(Platform.this, action, new HashMap<String, Object>());
				else
					l.onError(Platform.this, action, t);
			}
		});
	}

	public static class ShareParams {
		public String text;
		public String imagePath;
	}
}
