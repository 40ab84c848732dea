/*
 * Lets the user edit a message and share it, with a link and an optional local photo, to QZone
 * through ShareSDK. onCreate reads the intent extras "shareurl", "sharemessage" and
 * "share_photo_local_path", caps the editor's length, and shows how many characters are left; the
 * TextWatcher callbacks keep that count current. The top-right button checks the network, logs an
 * analytics event, initializes ShareSDK and then calls shareSdk, which builds the share parameters
 * and sends them. The share listener reports its result through qqShareToast, which shows the
 * toast on the UI thread, and the screen closes only after a successful share.
 */
package com.elvevia.ui.share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.util.HashMap;

/**
 * Qq分享页面
 * */
public final class QQActivity extends BaseActivity implements TextWatcher{

	private ImageView imageView;
    private EditText editText;
    private TextView textView;
    private String shareUrl;
    /**
     * Number of characters the user may type; it is set once in onCreate and read by onTextChanged
     * to compute the remaining count.
     */
    private int mTotalLen;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qq);
		
		Button back = (Button)findViewById(R.id.goback);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				QQActivity.this.finish();
			}
		});
		TextView title = (TextView)findViewById(R.id.top_title);
		title.setText(R.string.qq_header_title);
		
		Button shareBtn = (Button)findViewById(R.id.top_right_button);
		shareBtn.setText(R.string.share_do);
		shareBtn.setTextColor(Color.RED);
		shareBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A network type of -1 is treated as no connection, so nothing is shared and only
				// a toast is shown.
				if(ZoeUtils.getNetworkType(QQActivity.this) == -1){
					ToastManager.makeToast(QQActivity.this,getResources().getString(R.string.network_not_found));
				}else{
					MobclickAgent.onEvent(QQActivity.this, "share_qqzone");
					// ShareSDK is initialized on every tap, right before shareSdk asks it for the
					// platform.
					ShareSDK.initSDK(QQActivity.this, MyApplication.SHARESDK_APPKEY);
					shareSdk();
				}
			}
        });
		
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.textView);
        editText = (EditText) findViewById(R.id.editText);
        // The listener is registered before setText runs, so the initial message also fires
        // onTextChanged and the counter starts out correct.
        editText.addTextChangedListener(this);
        shareUrl = getIntent().getStringExtra("shareurl");
        String shareMsg = getIntent().getStringExtra("sharemessage");
        // Room for the text: 140 minus the URL appended to it, e.g. URL 40 leaves 100. Both extras
        // must be present, or length() throws.
        mTotalLen = 140 - shareUrl.length(); //字符
        textView.setText(String.format("剩于%d个字", mTotalLen));
        // Input filters also apply to setText, so a "sharemessage" longer than mTotalLen is cut to
        // mTotalLen characters.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mTotalLen)});
        editText.setText(shareMsg);
		if(getIntent().getStringExtra("share_photo_local_path") != null){
			//本地分享图片显示
			imageView = (ImageView) findViewById(R.id.imageView);
			imageView.setVisibility(View.VISIBLE);
			final Bitmap bitmap = ImageUtils.load(getIntent().getStringExtra("share_photo_local_path"),192);
			imageView.setImageBitmap(bitmap);
			// This runs later through post, after the view is attached. The height is scaled to
			// keep the bitmap's aspect ratio: a width of 300 with a 192x128 bitmap gives
			// 300*128/192 = 200. The multiplication happens first, so the integer division loses
			// less precision.
			imageView.post(new Runnable(){
				@Override
				public void run() {
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();
					lp.height = lp.width * bitmap.getHeight() / bitmap.getWidth();
					imageView.setLayoutParams(lp);
				}
			});
		}
	}

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Remaining count from the cap, e.g. 100 - 25 of text = 75.
        textView.setText(String.format("剩于%d个字", (mTotalLen - s.length())));
    }
	
	/** ##########################################################
	 *                           ShareSDK开端
	 *############################################################**/	
	
	/**
	 *	ShareSDK分享到QQ空间
	 *  */
	private void shareSdk(){
		// If the text is empty, only a toast is shown and nothing is sent.
		if(TextUtils.isEmpty(editText.getText().toString())){
            ToastManager.makeToast(this, getResources().getString(R.string.msg_emporty));
        }else{
            String photo_path = getIntent().getStringExtra("share_photo_local_path");
            PlatformActionListener listener = new PlatformActionListener() {
				@Override
				public void onError(Platform platform, int action, Throwable e) {
					e.printStackTrace();
					// Both outcomes go through qqShareToast, which shows the toast on the UI
					// thread no matter which thread delivers the callback.
					qqShareToast(false);
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					MobclickAgent.onEvent(QQActivity.this, "elvevia_share_qqzone");
					qqShareToast(true);
					// Only a successful share closes the screen. After an error or a cancel, the
					// user stays on the screen and can try again.
					finish();
				}

				@Override
				public void onCancel(Platform platform, int action) {
				}
			};
			QZone.ShareParams sp = new QZone.ShareParams();
			// The link is appended straight after the text, which is why mTotalLen set aside its
			// length: 100 typed characters plus a 40-character link make 140.
			sp.text = editText.getText().toString()+shareUrl;
			sp.imagePath = photo_path;
			sp.title = MyApplication.mAlbumApplication.getName();
			sp.titleUrl = shareUrl;
			// The platform is looked up by the name "QZone", after initSDK has run in the click
			// handler.
			Platform qzone = ShareSDK.getPlatform(this, "QZone");
			qzone.setPlatformActionListener(listener);
			qzone.share(sp);
		}
	}
	
	
	/** ##########################################################
	 *                           ShareSDK结束
	 *############################################################**/	
	
	


	/**
	 * 在UI线程提示分享结果
	 */
	private void qqShareToast(final boolean flag){
		// runOnUiThread runs the toast at once if already on the UI thread; otherwise it queues
		// the toast there.
		QQActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastManager.makeToast(getApplicationContext(),
						getResources().getString(flag?R.string.share_success:R.string.share_failed));
			}
		});
	}

}
