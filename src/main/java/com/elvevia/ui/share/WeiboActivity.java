/*
 * Lets the user edit a message for sharing to Sina Weibo through ShareSDK, showing how many
 * characters remain and, when an image path is supplied, a preview of that image. onCreate reads
 * the intent extras "shareurl", "sharemessage" and "share_photo_local_path" and sets up the editor
 * and counter. The send button checks for a network, logs the share on a worker thread,
 * initializes ShareSDK and then calls shareSdkSend, which posts the edited text with the URL
 * appended. weiboShareToast goes through runOnUiThread, so the share listener callbacks can call
 * it from any thread.
 */
package com.elvevia.ui.share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.record.ISendRecord;
import com.elvevia.record.SendRecord;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;

public final class WeiboActivity extends BaseActivity implements TextWatcher{
	private EditText editText;
	private TextView textView;
	private ImageView imageView;
	/**
	 * Characters left for the user's own text once the share URL is reserved out of a
	 * 140-character limit; for example, a 20-character URL leaves 120.
	 */
	private int mTotalLen;
	private String shareUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo);
		
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText(R.string.share_weibo_title);
		
		final Button send = (Button) findViewById(R.id.top_right_button);
		send.setText(R.string.share_do);
		send.setTextColor(Color.RED);
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A network type of -1 is treated as no connection, so nothing is logged or shared
				// and only a toast appears.
				if (-1==ZoeUtils.getNetworkType(WeiboActivity.this)) {
					ToastManager.makeToast(WeiboActivity.this, getResources().getString(R.string.network_not_found));
				}else {//------share
					//---------记录分享
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs inside a new Thread, so the share record is sent without
							// blocking the click handler.
							ISendRecord sendRecord = new SendRecord();
							sendRecord.sendRecord(WeiboActivity.this, SendRecord.type.share.getLocalString(),SendRecord.channel.tsina.getLocalString());
						}
					}).start();
					
					// ShareSDK is initialized before shareSdkSend because that method calls
					// ShareSDK.getPlatform.
					ShareSDK.initSDK(WeiboActivity.this, MyApplication.SHARESDK_APPKEY);
					shareSdkSend();
					MobclickAgent.onEvent(WeiboActivity.this, "share_sinaweibo");
				}
			}
		});
		
		textView = (TextView) findViewById(R.id.textView);
		shareUrl = getIntent().getStringExtra("shareurl");
		//--------获取分享的文本，设置edittext
		editText = (EditText) findViewById(R.id.editText);
		String text = getIntent().getStringExtra("sharemessage");
		// The "shareurl" extra must be present, because its length is read here; for example, a
		// 40-character URL gives mTotalLen 100.
		mTotalLen = 140 - shareUrl.length();
		textView.setText(String.format("剩于%d个字", mTotalLen));
		// The length filter caps the typed text at mTotalLen, so text plus URL stays within 140
		// characters.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mTotalLen)});
		// The watcher is attached before setText so that the initial message also updates the
		// counter, and setText passes through the length filter, which trims a message that is too
		// long.
		editText.addTextChangedListener(this);
		editText.setText(text);
		
		//------------获取用户选择的图片，显示
		//----若是选择了分享图片，则获取分享图片，并显示
		if(getIntent().getStringExtra("share_photo_local_path")!=null){
			imageView = (ImageView) findViewById(R.id.imageView);
			imageView.setVisibility(View.VISIBLE);
			final Bitmap bitmap = ImageUtils.load(getIntent().getStringExtra("share_photo_local_path"), 192);
			imageView.setImageBitmap(bitmap);
			// Runs after layout and scales the height to the bitmap's aspect ratio from the
			// laid-out width; for example, width 300 with a 400x200 bitmap gives height 150.
			imageView.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();
					lp.height = lp.width*bitmap.getHeight()/bitmap.getWidth();
					imageView.setLayoutParams(lp);
				}
			});
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The remaining count is recomputed from the full current text; for example, 30 characters
		// typed against mTotalLen 120 shows 90.
		textView.setText(String.format("剩于%d个字", mTotalLen-s.length()));
	}
	@Override
	public void afterTextChanged(Editable s) {}
	private void shareSdkSend(){
		// An empty message is rejected with a toast, and no share request is made.
		if (editText.getText().length()==0) {
			ToastManager.makeToast(this, getString(R.string.msg_emporty));
			return;
		}
		final String path = getIntent().getStringExtra("share_photo_local_path");
		
		PlatformActionListener pl = new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
				weiboShareToast(false);
			}
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				MobclickAgent.onEvent(WeiboActivity.this, "elvevia_share_sinaweibo");
				weiboShareToast(true);
				// Only a successful share closes the screen; after onError the user stays here and
				// can retry, and a cancel does nothing.
				finish();
			}
			@Override
			public void onCancel(Platform platform, int action) {}
		};
		
		Platform.ShareParams sp = new SinaWeibo.ShareParams();
		// The URL is appended directly with no separator, which is why mTotalLen reserved its
		// length.
		sp.text = editText.getText().toString()+shareUrl;
		// This is null when no image was chosen, and the share then carries only text.
		sp.imagePath = path;
		
		Platform weibo = ShareSDK.getPlatform(this, "SinaWeibo");
		weibo.setPlatformActionListener(pl);
		weibo.share(sp);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void weiboShareToast(final boolean flag){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getResources().getString(flag?R.string.share_success:R.string.share_failed), Toast.LENGTH_LONG).show();
			}
		});
	}
}
