/*
 * Shows an album's name, its avatar and a QR code of its share link, and sends a message built
 * from the album name and link to the target the user picks. onCreate reads the three intent
 * extras before anything else, because getShareMessage and getShareImagePath read them on every
 * tap; it also draws the QR code and writes it to the cache folder as the fallback share image.
 * Weibo, QZone and SMS go through ShareSDK's share with one listener that toasts the result on the
 * UI thread. The two WeChat buttons go to an external plugin by intent, and the last button goes
 * to the system chooser with the text alone.
 */
package com.solmenex.ui.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;

import com.elvevia.util.ImageUtils;
import com.elvevia.util.ZoeUtils;
import com.google.zxing.WriterException;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 分享小相册: the album's link to WeChat (through the plugin), Weibo, QZone, SMS or any app, and
 * its QR code on screen.
 */
public class ShareActivity extends BaseActivity implements OnClickListener {
	private String mShareUrl;
	private String mAvatarUrl;
	private String mAlbumName;
	/**
	 * The QR code as a file, the share image when the cover has not been downloaded.
	 */
	private File mQRCodeFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_share);
		// getStringExtra gives null for a missing extra, so each of these three fields can be null
		// for the rest of the screen's life.
		mShareUrl = getIntent().getStringExtra(Constants.EXTRA_SHARE_URL);
		mAvatarUrl = getIntent().getStringExtra(Constants.EXTRA_SHARE_AVATAR_PATH);
		mAlbumName = getIntent().getStringExtra(Constants.EXTRA_SHARE_ALBUM_NAME);

		// The SDK is set up here, before share can look up any platform, with the value the
		// application singleton returns.
		ShareSDK.initSDK(this, SolmeNex.getInstance().getShareSDK());

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.solmenex_share);
		TextView name = (TextView) findViewById(R.id.share_name_tips);
		name.setText(mAlbumName);

		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setImageResource(R.drawable.solmenex_avatar_default);
		avatar.setTag(mAvatarUrl);
		// The task is given the name "avatar", the same name getShareImagePath later uses to look
		// for the downloaded cover.
		new ImageAsyncTask(this, avatar, "avatar").execute(mAvatarUrl);

		ImageView qrcode = (ImageView) findViewById(R.id.qrcode);
		try {
			// The QR code's side is 60% of the screen width, cut to an int: on a 1080 px wide
			// screen it is 648 px. If encoding throws, no QR image is shown and mQRCodeFile stays
			// null, so getShareImagePath can then return null.
			Bitmap bitmap = ImageUtils.createQRCodeBitmap(
					(int) (getResources().getDisplayMetrics().widthPixels * 0.6), mShareUrl);
			qrcode.setImageBitmap(bitmap);
			// The file has one fixed name in the app's cache folder, so every opening of this
			// screen writes to the same path.
			mQRCodeFile = new File(getCacheDir(), "solmenex_qrcode.jpeg");
			ImageUtils.write(bitmap, mQRCodeFile);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// All six buttons go to onClick below, which tells them apart by view id.
		findViewById(R.id.weixin).setOnClickListener(this);
		findViewById(R.id.wchat_friends).setOnClickListener(this);
		findViewById(R.id.weibo).setOnClickListener(this);
		findViewById(R.id.qzone).setOnClickListener(this);
		findViewById(R.id.sms).setOnClickListener(this);
		findViewById(R.id.others).setOnClickListener(this);
	}

	private String getShareMessage() {
		// The link is appended straight after the formatted tip, with nothing added between them.
		return getResources().getString(R.string.solmenex_share_elvevia_tips, mAlbumName) + mShareUrl;
	}

	/**
	 * The downloaded cover, else the QR code.
	 */
	private String getShareImagePath() {
		// The cover wins only when a URL was given and its cached file already exists, so a share
		// made before the avatar download ends falls back to the QR code, and to null if the QR
		// code was not made either.
		if (!TextUtils.isEmpty(mAvatarUrl)) {
			File cover = ImageAsyncTask.getCacheFile("avatar", mAvatarUrl);
			if (cover.exists()) {
				return cover.getAbsolutePath();
			}
		}
		return mQRCodeFile == null ? null : mQRCodeFile.getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		// The two WeChat buttons differ only in the which value; SMS and the chooser carry text
		// alone, while Weibo and QZone also get an image path that may be null.
		switch (v.getId()) {
		case R.id.weixin:
			shareWeixin(0);
			break;
		case R.id.wchat_friends:
			shareWeixin(1);
			break;
		case R.id.weibo:
			SinaWeibo.ShareParams weiboParams = new SinaWeibo.ShareParams();
			weiboParams.text = getShareMessage();
			weiboParams.imagePath = getShareImagePath();
			share("SinaWeibo", weiboParams);
			break;
		case R.id.qzone:
			QZone.ShareParams qzoneParams = new QZone.ShareParams();
			qzoneParams.title = mAlbumName;
			qzoneParams.titleUrl = mShareUrl;
			qzoneParams.text = getShareMessage();
			qzoneParams.imagePath = getShareImagePath();
			share("QZone", qzoneParams);
			break;
		case R.id.sms:
			ShortMessage.ShareParams smsParams = new ShortMessage.ShareParams();
			smsParams.text = getShareMessage();
			smsParams.address = "";
			share("ShortMessage", smsParams);
			break;
		case R.id.others:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage());
			// The intent carries plain text only, so no image goes out this way; a null title
			// leaves the chooser with the system's own title.
			startActivity(Intent.createChooser(sendIntent, null));
			break;
		}
	}

	private void share(String platformName, Platform.ShareParams params) {
		// The name strings passed in from onClick pick the platform, and the listener is attached
		// before share so the outcome reaches the toasts.
		Platform platform = ShareSDK.getPlatform(this, platformName);
		platform.setPlatformActionListener(mPlatformActionListener);
		platform.share(params);
	}

	/**
	 * which: 0 a chat, 1 the moments.
	 */
	private void shareWeixin(int which) {
		// 检测有没有微信辅助插件
		if (!ZoeUtils.checkPluginIsInstall(this)) {
			// When the plugin is missing, the call is handed to checkWXBPlugin and nothing is
			// sent.
			ZoeUtils.checkWXBPlugin(this);
			return;
		}
		Intent weixinIntent = new Intent("com.ixdavex.plugin.SHARE_WECHAT");
		weixinIntent.putExtra("msg", getShareMessage());
		weixinIntent.putExtra("which", which);
		// The flag starts the plugin's screen in a new task.
		weixinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(weixinIntent);
	}

	/**
	 * The SDK may report on its own thread, so the toast goes to the UI thread.
	 */
	private PlatformActionListener mPlatformActionListener = new PlatformActionListener() {

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			// Success and error each show a toast; a cancel shows nothing.
			toast(R.string.solmenex_share_success);
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			toast(R.string.solmenex_share_error);
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}
	};

	private void toast(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// resId is final so the Runnable can read it; the string is looked up only when
				// the Runnable runs on the UI thread.
				ToastManager.makeToast(ShareActivity.this, getResources().getString(resId));
			}
		});
	}
}
