/*
 * Builds and launches shares of an album photo for the current shop, customer and album, either to
 * social apps or as a QR image. When the launching intent carries no share URL, the photo metadata
 * is posted to the server, which returns an id; a share URL is built from that id and then swapped
 * for a short link by a second request. The URL is held in mShareUrl and drives everything else.
 * Each button in onClick either starts that upload or, once mShareUrl is set, renders an image or
 * message containing it and hands it to a share screen, intent or SDK platform.
 */
package com.elvevia.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;

import com.google.zxing.WriterException;
import com.umeng.analytics.MobclickAgent;
import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.ShareMessage;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.net.HttpPostAsyncTask;
import com.elvevia.record.ISendRecord;
import com.elvevia.record.SendRecord;
import com.elvevia.ui.share.QQActivity;
import com.elvevia.ui.share.QcodeActivity;
import com.elvevia.ui.share.WeChatPopupWin;
import com.elvevia.ui.share.WeiboActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements OnClickListener {

	/**
	 * Message templates, from the server copy saved in preferences or from a local default; read
	 * by every share path that has no explicit message.
	 */
	private ShareMessage mShareMessage;
	private String mShareUrl;// 当前分享的短链接
	private String mSharePhotoStrings;// 当前分享的图片路径
	private String mMessage;
	/**
	 * Composite image made on the first call to createSharedImage(int, String); later calls reuse
	 * this file instead of drawing again.
	 */
	private File mShareTempFile;//分享用到的临时文件
	private WeChatPopupWin mWeChatPopupWin;
	private String mBgImageUrl;//背景图片
	private int width20dp;
	private int mRecommendWidth;
	
	/**
	 * Set-up order matters: mShareMessage must exist before setBgImageUrl, because that call may
	 * draw the composite image immediately, and it needs mShareUrl read just before it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_home);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager WM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = WM.getDefaultDisplay();
		display.getMetrics(metrics);
		int dpi = metrics.densityDpi;
		// Twice the screen density, e.g. 320 dpi gives 640.
		mRecommendWidth = dpi*480/240;
		
		initViews();
		
		setShareMessage();   //设置宜分享的文案
		mShareUrl = getIntent().getStringExtra("shareurl");
		// With a share URL already passed in, this draws the composite image now, so later Weibo
		// and QQ clicks only reuse the cached file.
		setBgImageUrl();

		MobclickAgent.onEvent(this,"elvevia_tap_share");
		
		mSharePhotoStrings = getIntent().getStringExtra("photo_string");
		mMessage = getIntent().getStringExtra("sharemessage");
		
		// With no URL yet, the upload starts in the background with no dialog and no view, so a
		// successful reply only stores the URL and does not replay a click.
		if(TextUtils.isEmpty(mShareUrl)){
			share(mSharePhotoStrings,false,null);
		}
		// Computed after the image set-up above; only the barcode image in createSharedImage(int,
		// Bitmap) reads it, and that runs on a later click.
		width20dp = ZoeUtils.Dp2Px(this, 20.0f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// deleteOnExit only marks the cached composite for removal when the VM exits; the file is
		// not deleted at this point.
		if(mShareTempFile!=null){
			mShareTempFile.deleteOnExit();
		}
	}

	/**
	 * Prefers the JSON copy stored under "shared_json" in the "ixdavex" preferences; an empty or
	 * missing value falls back to a ShareMessage holding the local default string.
	 */
	private void setShareMessage() {
		String shareData = getSharedPreferences("ixdavex", Context.MODE_PRIVATE).getString("shared_json", "");
		if (!TextUtils.isEmpty(shareData)) {//如果接收到了服务器的分享文案，就用服务器的分享文案。如果接收不到，就用本地的
			mShareMessage = ShareMessage.getShareMessageFromJsonString(shareData);
		} else {
			mShareMessage = new ShareMessage();
			mShareMessage.setDefaultMessage(getResources().getString(R.string.share_message));
		}
		
	}
	
	/**
	 * Stores the background photo URL and, only when a share URL is known, builds the composite
	 * image early; either exception is printed and ignored, so a later click tries to draw again.
	 */
	private void setBgImageUrl(){
		mBgImageUrl = getIntent().getStringExtra("photo_url");
		if(!TextUtils.isEmpty(mShareUrl)){
			try {
				createSharedImage(screenWidth,mBgImageUrl);
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The four secondary share buttons stay hidden until "others" is pressed; then they fade in
	 * one after another.
	 */
	private void initViews() {
		Button goback = (Button)findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}			
		});
		TextView topTitle = (TextView)findViewById(R.id.top_title);
		topTitle.setText(R.string.share_do);
		
		Button shareWeixinFriends = (Button) findViewById(R.id.btn_weixin_friends);
		shareWeixinFriends.setOnClickListener(this);

		Button shareWeixinWchat = (Button) findViewById(R.id.btn_weixin_wchat);
		shareWeixinWchat.setOnClickListener(this);
		
		final Button showOthers = (Button)findViewById(R.id.btn_others);
		final Button shareQq = (Button) findViewById(R.id.btn_share_qq);
		final Button shareSms = (Button) findViewById(R.id.btn_share_sms);
		final Button shareBarcode = (Button) findViewById(R.id.btn_share_barcode);
		final Button shareOthers = (Button) findViewById(R.id.btn_share_other);

        findViewById(R.id.btn_share_weibo).setOnClickListener(this);
		findViewById(R.id.btn_share_qq).setOnClickListener(this);
		findViewById(R.id.btn_share_sms).setOnClickListener(this);
		findViewById(R.id.btn_share_barcode).setOnClickListener(this);
		findViewById(R.id.btn_share_other).setOnClickListener(this);
		
		// Start offsets of 200, 400, 400 and 800 ms stagger the fade-ins, so QQ appears first, SMS
		// and barcode together, and "other" last.
		final AlphaAnimation shareQQFadeInAnimation = (AlphaAnimation) AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		shareQQFadeInAnimation.setDuration(200);
		shareQQFadeInAnimation.setStartOffset(200);

		final AlphaAnimation shareSmsFadeInAnimation = (AlphaAnimation) AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		shareSmsFadeInAnimation.setDuration(200);
		shareSmsFadeInAnimation.setStartOffset(400);

		final AlphaAnimation shareBarcodeFadeInAnimation = (AlphaAnimation) AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		shareBarcodeFadeInAnimation.setDuration(200);
		shareBarcodeFadeInAnimation.setStartOffset(400);

		final AlphaAnimation shareOthersFadeInAnimation = (AlphaAnimation) AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		shareOthersFadeInAnimation.setDuration(200);	
		shareOthersFadeInAnimation.setStartOffset(800);		
		
		final AlphaAnimation fadeOutAnimation = (AlphaAnimation) AnimationUtils
				.loadAnimation(this, android.R.anim.fade_out);
		fadeOutAnimation.setDuration(200);

		showOthers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Visibility is switched before the animations start, so the views are already
				// laid out when they fade in and the "others" button is gone while it fades out.
				shareQq.setVisibility(View.VISIBLE);
				shareSms.setVisibility(View.VISIBLE);
				shareBarcode.setVisibility(View.VISIBLE);
				shareOthers.setVisibility(View.VISIBLE);
				showOthers.setVisibility(View.GONE);
				
				showOthers.startAnimation(fadeOutAnimation);
				shareQq.startAnimation(shareQQFadeInAnimation);
				shareSms.startAnimation(shareSmsFadeInAnimation);
				shareBarcode.startAnimation(shareBarcodeFadeInAnimation);
				shareOthers.startAnimation(shareOthersFadeInAnimation);
			}
		});
	}

	/**
	 * Appends the current URL straight after the message with no separator, e.g. "See my album "
	 * plus the URL gives "See my album <url>".
	 */
	private String getShareMessage(String msg) {
		
		return String.format("%s%s", msg, mShareUrl);
	}
	
	/**
	 * Plain QR code sized to 80% of the screen width, with the launcher icon drawn at its natural
	 * size in the centre.
	 */
	private String createSharedImage(int screenWidth) throws JSONException, WriterException, IOException {
		File file= File.createTempFile("photo_", ".jpeg", getCacheDir());
		Bitmap bitmap = ImageUtils.createQRCodeBitmap((int) (screenWidth * 0.8), mShareUrl);

		Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(cover, (bitmap.getWidth() - cover.getWidth()) / 2,
				(bitmap.getHeight() - cover.getHeight()) / 2, null);

		ImageUtils.write(bitmap, file);
		return file.getAbsolutePath();
	}
	
	/**
	 * Like the plain QR image, but the given cover is scaled into a centred square reaching
	 * width20dp from the centre on each side.
	 */
	private String createSharedImage(int screenWidth,Bitmap cover) throws JSONException, WriterException, IOException {
		File file= File.createTempFile("photo_", ".jpeg", getCacheDir());
		Bitmap bitmap = ImageUtils.createQRCodeBitmap((int) (screenWidth * 0.8), mShareUrl);

		Canvas canvas = new Canvas(bitmap);
		// The square spans 2 × width20dp on each side; e.g. with width20dp = 40 px on a 576 px QR,
		// it runs from (248,248) to (328,328).
		Rect rect = new Rect(bitmap.getWidth()/2 - width20dp, bitmap.getHeight()/2 - width20dp, bitmap.getWidth()/2 + width20dp, bitmap.getHeight()/2 + width20dp);
		canvas.drawBitmap(cover, new Rect(0,0,cover.getWidth(),cover.getHeight()), rect, null);

		ImageUtils.write(bitmap, file);
		return file.getAbsolutePath();
	}
	
	/**
	 * 图片上面的二维码
	 * 
	 * @param screenWidth
	 * @param bgImageUrl
	 * @return
	 * @throws WriterException
	 * @throws IOException
	 */
	private String createSharedImage(int screenWidth, String bgImageUrl) throws WriterException, IOException {
		// Only the first call draws; afterwards the cached path is returned even if the width or
		// URL arguments differ.
		if(mShareTempFile==null){
			mShareTempFile= File.createTempFile(Long.toString(System.currentTimeMillis()), ".jpeg", getCacheDir());
			Bitmap bgBitmap = null;
			if (!TextUtils.isEmpty(bgImageUrl)) {
				bgBitmap = ImageManager.getInstance().getCacheBitmap(bgImageUrl);
				// The memory cache is tried first; a missing or recycled bitmap falls back to the
				// file named by the "photo_local_path" extra, decoded as RGB_565 to halve memory
				// per pixel.
				if (bgBitmap == null||bgBitmap.isRecycled()) {
					File f = new File(getIntent().getStringExtra("photo_local_path"));
					if (f != null && f.exists()) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
					    opts.inPreferredConfig = Bitmap.Config.RGB_565;
						bgBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),opts);
					}
				}
			}

			// Without any background photo, the result is the QR code with a centred launcher
			// icon, the same as the plain QR image.
			if (bgBitmap == null) {
				Bitmap bitmap = ImageUtils.createQRCodeBitmap((int) (screenWidth * 0.8), mShareUrl);
	
				Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(cover, (bitmap.getWidth() - cover.getWidth()) / 2,
						(bitmap.getHeight() - cover.getHeight()) / 2, null);
	
				ImageUtils.write(bitmap, mShareTempFile);
			}else{
				int QRCodeWidth = 300;  //二维码的宽和高
				//图片的线宽
				int shareRectWidth = 10;
				//设置图片在分享中距左右上的边距为10，底部距离二维码的距离也为10
				int shareBitmapLeft = 10;
				int shareBitmapTop = 10;
				int shareBitmapRight = 10;
				
				//将图片的宽设置为680,并等比例放大缩小高
				int firstImageWidth = 700 - shareBitmapLeft - shareBitmapRight;
				// Scales the photo to 680 px wide and keeps its aspect ratio, e.g. 1000×1500
				// becomes 680×1020.
				Bitmap shareBit = ImageUtils.zoomBitmap(bgBitmap, firstImageWidth, bgBitmap.getHeight()*firstImageWidth/bgBitmap.getWidth());
				int recommendSecondLineHeight = 40; //分享语距离图片的距离
				int bgW = 700;
				// Canvas height is the scaled photo height, plus 30 px of margins, plus the QR
				// side; with the 680×1020 example and a photo exactly 680 wide, 1020 + 30 + 300 =
				// 1350.
				int bgH = shareBit.getHeight()*(bgW - shareRectWidth*2)/shareBit.getWidth()+30+QRCodeWidth;
				bgBitmap = Bitmap.createBitmap(bgW, bgH, Config.RGB_565);
				Bitmap qRCodeBitmap = ImageUtils.createQRCodeBitmap(QRCodeWidth, mShareUrl);

				Canvas canvas = new Canvas(bgBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(shareBit, shareBitmapLeft,shareBitmapTop, null);
				// The QR is drawn at x = 400, so 400 + 300 fills the 700 px width, and it starts
				// 20 px below the photo; in the example it spans y 1040 to 1340, leaving a 10 px
				// bottom margin.
				canvas.drawBitmap(qRCodeBitmap, 400, shareBit.getHeight()+ 10 + shareBitmapTop, null);
				
				// Message choice matches the Weibo button: an explicit message first, else the
				// public or private Weibo template depending on the album type.
				String str;
				if(!TextUtils.isEmpty(mMessage)){
					str = mMessage;
				}else{
					if(MyApplication.mAlbumApplication.getType().equals("public")){//为客人的行为添加对应的分享语
						str = mShareMessage.getWeibo_public();
					}else{
						str = mShareMessage.getWeibo();
					}
				}
				
				if(str.contains("http://")){
					str = str.substring(0, str.indexOf("http://"));
				}
				// The text box starts at x = 10, 40 px below the photo, and is as wide as the
				// photo minus the QR width (about 380 px) and 300 px tall, drawn in black at size
				// 26.
				TextUtil textUtil = new TextUtil(str,10,shareBit.getHeight()+recommendSecondLineHeight,firstImageWidth-qRCodeBitmap.getWidth(),QRCodeWidth, Color.BLACK, 26);
				textUtil.InitText();
				textUtil.DrawText(canvas);
				
				ImageUtils.write(bgBitmap, mShareTempFile);
			}
		}
	    return mShareTempFile.getAbsolutePath();
	}

	/**
	 * Every click first checks for a URL; without one it starts the upload with a dialog and
	 * passes the view along, so this method runs again for the same button once the short link
	 * arrives.
	 */
	@Override
	public void onClick(View v) {
        if(TextUtils.isEmpty(mShareUrl)){
            //进行分享操作
            share(mSharePhotoStrings,true,v);
        }else{
            // The SDK is initialised on every click before dispatch, so the SMS platform lookup
            // below has an initialised SDK.
            ShareSDK.initSDK(this,MyApplication.SHARESDK_APPKEY);
            switch(v.getId()) {
                case R.id.btn_share_weibo:
                    MobclickAgent.onEvent(this, "elvevia_tap_sinaweibo");
                    Intent weiboIntent = new Intent(this,WeiboActivity.class);
                    try {
                        weiboIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Weibo and QQ receive the cached composite image, the message without the
                        // URL, and the URL as a separate "shareurl" extra; a failure to build the
                        // image shows a system-error toast and starts nothing.
                        weiboIntent.putExtra("share_photo_local_path",createSharedImage(screenWidth,mBgImageUrl));
                        if(!TextUtils.isEmpty(mMessage)){
                            weiboIntent.putExtra("sharemessage",mMessage);
                        }else{
                            String sharemessage;
                            if(MyApplication.mAlbumApplication.getType().equals("public")){//为客人的行为添加对应的分享语
                                sharemessage = mShareMessage.getWeibo_public();
                            }else{
                                sharemessage = mShareMessage.getWeibo();
                            }
                            weiboIntent.putExtra("sharemessage",sharemessage);
                        }
                        weiboIntent.putExtra("shareurl",mShareUrl);
                        startActivity(weiboIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastManager.makeToast(this, this.getResources().getString(R.string.system_error));
                    }
                    break;
                case R.id.btn_share_qq:
                    MobclickAgent.onEvent(this, "elvevia_tap_qqzone");
                    Intent QQIntent = new Intent(ShareActivity.this, QQActivity.class);
                    try {
                        QQIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        QQIntent.putExtra("share_photo_local_path", createSharedImage(screenWidth,mBgImageUrl));
                        if(!TextUtils.isEmpty(mMessage)){
                            QQIntent.putExtra("sharemessage",mMessage);
                        }else{
                            String sharemessage;
                            if(MyApplication.mAlbumApplication.getType().equals("public")){//为客人的行为添加对应的分享语
                                sharemessage = mShareMessage.getQq_public();
                            }else{
                                sharemessage = mShareMessage.getQq();
                            }
                            QQIntent.putExtra("sharemessage",sharemessage);
                        }
                        QQIntent.putExtra("shareurl",mShareUrl);
                        startActivity(QQIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastManager.makeToast(this, this.getResources().getString(R.string.system_error));
                    }
                    break;
                case R.id.btn_share_sms: //短信分享
                    MobclickAgent.onEvent(this, "elvevia_tap_sms");
                    shareShortSms();
                    break;
                case R.id.btn_share_barcode:
                    Intent QRIntent = new Intent(this, QcodeActivity.class);
                    try {
                        QRIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The barcode image embeds the launcher icon scaled into the centre
                        // square; the analytics event is sent after the try, whether or not the
                        // image was built.
                        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                        QRIntent.putExtra("share_photo_local_path",
                                createSharedImage(screenWidth, b));
                        startActivity(QRIntent);
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastManager.makeToast(this, this.getResources().getString(R.string.system_error));
                    }
                    MobclickAgent.onEvent(this, "elvevia_tap_qr");
                    break;
                case R.id.btn_share_other://其它分享
                    MobclickAgent.onEvent(this, "elvevia_tap_other");
                    // Plain-text share through the system chooser, using the WeChat templates with
                    // the URL appended.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    if(!TextUtils.isEmpty(mMessage)){
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage(mMessage));
                    }else{
                        String sharemessage;
                        if(MyApplication.mAlbumApplication.getType().equals("public")){//为客人的行为添加对应的分享语
                            sharemessage = mShareMessage.getWeixin_public();
                        }else{
                            sharemessage = mShareMessage.getWeixin();
                        }
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                getShareMessage(sharemessage));
                    }
                    Intent mailer = Intent.createChooser(sendIntent, null);
                    mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mailer);
                    break;
                case R.id.btn_weixin_friends://朋友圈
                    // 1 means the WeChat timeline and 0 a chat; shareWeixin uses the same values
                    // both for the intent and for the recorded channel.
                    shareWeixin(1);
                    break;
                case R.id.btn_weixin_wchat://微信聊天
                    shareWeixin(0);
                    break;
            }
        }
	}

    /**
     * Sends the SMS template plus URL through the SDK's ShortMessage platform.
     */
    private void shareShortSms() {
        ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
        if(!TextUtils.isEmpty(mMessage)){
            sp.text = this.getShareMessage(mMessage);
        }else{
            String sharemessage;
            if(MyApplication.mAlbumApplication.getType().equals("public")){//为客人的行为添加对应的分享语
                sharemessage = mShareMessage.getSms_public();
            }else{
                sharemessage = mShareMessage.getSms();
            }
            sp.text = this.getShareMessage(sharemessage);
        }
        // An empty address leaves the recipient to be picked in the SMS app.
        sp.address = "";
        Platform mPlatform = ShareSDK.getPlatform(this, "ShortMessage");
        mPlatform.share(sp);
    }

    /**
     * Without the helper plugin installed, only the plugin check is shown and nothing is shared or
     * recorded.
     */
    private void shareWeixin(final int which) {
		//检测有没有微信辅助插件
		if(!ZoeUtils.checkPluginIsInstall(this)) {
			ZoeUtils.checkWXBPlugin(this);
			return;
		}
		// The plugin receives the message with the URL under "msg" and the target under "which".
		Intent weixinIntent = new Intent("com.ixdavex.plugin.SHARE_WECHAT");
		if (!TextUtils.isEmpty(mMessage)) {
			weixinIntent.putExtra("msg",
					getShareMessage(mMessage));
		} else {
			String sharemessage;
			if(MyApplication.mAlbumApplication.getType().equals("public")){//为客人的行为添加对应的分享语
				sharemessage = mShareMessage.getWeixin_public();
			}else{
				sharemessage = mShareMessage.getWeixin();
			}
			weixinIntent.putExtra("msg",
					getShareMessage(sharemessage));
		}
		weixinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		weixinIntent.putExtra("which",which);
		startActivity(weixinIntent);
		if(which==0){
			MobclickAgent.onEvent(this, "elvevia_tap_weixisession");
		}else{
			MobclickAgent.onEvent(this,"elvevia_tap_weixitimeline");
		}
		// The share record is sent on a plain thread so the network call stays off the UI thread;
		// it is started after the intent and is not tied to the activity's lifetime.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ISendRecord sendRecord = new SendRecord();
				sendRecord.sendRecord(ShareActivity.this, SendRecord.type.share.getLocalString(), (which==1 ? SendRecord.channel.weixintimeline : SendRecord.channel.weixin).getLocalString());
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * Each JSON-looking parameter is built by string formatting, so names and ids go into the
	 * payload as they are, with no escaping.
	 */
	private void share(String photos,boolean showDialog,View v){
		String shortId = getSharedPreferences("bind_dev", MODE_PRIVATE).getString("short", "");
		Map<String,String> params = new HashMap<String,String>(); 
		params.put("shop", String.format("{\"_id\":\"%s\", \"name\":\"%s\"}", MyApplication.mAlbumApplication.getShop().getId(),MyApplication.mAlbumApplication.getShop().getName()));
		String cusAvatar = MyApplication.mAlbumApplication.getCustomer().getAvatar();
		String albumAvatar = MyApplication.mAlbumApplication.getAlbum().getAvatar();
		// A null avatar becomes "" so the JSON field is empty, not the text "null" that %s would
		// produce.
		if(cusAvatar==null){
			cusAvatar = "";
		}
		if(albumAvatar == null){
			albumAvatar = "";
		}
		params.put("customer", String.format("{\"_id\":\"%s\", \"name\":\"%s\", \"avatar\":\"%s\"}", MyApplication.mAlbumApplication.getCustomer().getId(),MyApplication.mAlbumApplication.getCustomer().getName(),cusAvatar));
		params.put("album", String.format("{\"_id\":\"%s\", \"name\":\"%s\", \"avatar\":\"%s\"}", MyApplication.mAlbumApplication.getAlbum().getId(),MyApplication.mAlbumApplication.getAlbum().getName(),albumAvatar));
		params.put("device", shortId);
		params.put("photo", photos);
		// The request is posted to APP_HOST + "share"; showDialog and v decide whether a progress
		// dialog appears and whether the click is replayed after success.
		new SharePhotoTask(Constants.APP_HOST+"share",showDialog,v).execute(params);
	}

	/**
	 * Posts the share parameters, turns the returned id into a share URL, and then asks for a
	 * short link for it.
	 */
	private class SharePhotoTask extends HttpPostAsyncTask {
		private ProgressDialog dialog;
        private boolean showDialog;
        /**
         * Button to click again once the short link is known; null for the upload started in
         * onCreate.
         */
        private View v;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // The dialog exists only for uploads started by a click; for the onCreate upload it
            // stays null, and onPostExecute checks for that.
            if(showDialog) {
                dialog = new ProgressDialog(ShareActivity.this);
                dialog.setMessage("正在获取分享信息，请稍候...");
                dialog.show();
            }
		}

		public SharePhotoTask(String url,boolean show,View v) {
			super(url);
            showDialog = show;
            this.v = v;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Dismissing is skipped once the activity is finishing, so no dialog is touched after
			// its window is going away.
			if(dialog!=null&&dialog.isShowing()&&!ShareActivity.this.isFinishing()){
				dialog.dismiss();
			}
			try {
				// A null result or a false "success" leaves mShareUrl unchanged, so the next click
				// starts a new upload.
				if (result != null&&result.getBoolean("success")) {
					JSONObject data = result.getJSONObject("data");
					String id = data.getString("_id");
					// Builds SHOP_SHARE_HOST + "share/" + id, e.g. id "abc" gives
					// "<host>share/abc".
					String shortUrlKey = String.format("%sshare/%s", Constants.SHOP_SHARE_HOST,id);
					// The long URL is stored before the short-link request, so a failed shortening
					// still lets the next click share the long URL.
					mShareUrl= shortUrlKey;

					HashMap<String,String> shortParams = new HashMap<String, String>();
					shortParams.put("url", shortUrlKey);
					// The short link is asked for off the main thread, as the upload was.
					new HttpPostAsyncTask(Constants.SHORT_URL) {
						@Override
						protected void onPostExecute(JSONObject json) {
							// A null reply or a missing "url" keeps the long URL, and the click is
							// not replayed.
							String shortUrl = json == null ? null : json.optString("url");
							if (!TextUtils.isEmpty(shortUrl)) {
								mShareUrl = shortUrl;
                                // Replay only happens for click-started uploads; it calls onClick
                                // again with the same view, which now sees a non-empty URL and
                                // shares.
                                if(showDialog&&v!=null){
                                    onClick(v); //分享生成连接后就执行点击操作
                                }
							}
						}
					}.execute(shortParams);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}// end onPostExecute		
	}

	//写入中文的工具类
	class TextUtil {
		/**
		 * Word-wraps a string into a box of given width and height and draws it centred
		 * vertically, one line per font height; the constructor stores the settings, then InitText
		 * must be called before DrawText.
		 */
		private int mTextPosx=0;		//X坐标
		private int mTextPosy=0;     //Y坐标
		private int mTextWidth=0;      //文本宽度
		private int mTextHeight = 0;   //文本高度
		private int mFontHeight = 0;   //字体高度
		/**
		 * Lines that fit in the box height, computed in GetTextIfon.
		 */
		private int mPageLineNum = 0;
		
		private int mFontColor = 0;
        
		/**
		 * Number of wrapped lines in mString; it is not reset by InitText, so calling InitText
		 * twice counts each line twice.
		 */
		private int mRealLine = 0; //实际的行数
		/**
		 * First stored line DrawText draws; it stays 0 here, so drawing always starts from the top
		 * line.
		 */
		private int mCurrentLine = 0;//至列表中的第几个开始读取
		private int mTextSize = 0; //字的大小
		
		private String mStrText = ""; //文本内容
		private Vector mString = null; //该集合存储每行的文本内容
		private Paint mPaint = null;
		
		public TextUtil(String StrText, int x, int y, int w, int h, int textcolor, int textsize) {
			mPaint = new Paint();
			mString = new Vector();
			mStrText = StrText;
			mTextPosx = x;
			mTextPosy = y;
			mTextWidth = w;
			mTextHeight = h;
			mFontColor = textcolor;
			mTextSize = textsize;
		}
		
		/**
		 * Clears any earlier lines and sets the paint's size and colour before measuring, since
		 * the wrapping depends on both.
		 */
		public void InitText() {
            mString.clear();
            mPaint.setTextSize(mTextSize);
            mPaint.setColor(mFontColor);
            GetTextIfon();
		}
		
		public void GetTextIfon() {
			int w = 0, istart = 0;
			
			FontMetrics fm = mPaint.getFontMetrics(); //分别获取该字段的“上升高度”、“下降高度”、“基准点”、“修正值”
			// Line step is the distance from top to descent, rounded up, plus 2 px of spacing;
			// e.g. top −28.5 and descent 7.2 give ceil(35.7) + 2 = 38.
			mFontHeight = (int)(Math.ceil(fm.descent - fm.top) + 2);   //相当于上升高度+下降高度   Math.ceil()函数获取元素的“上限值” 
			// E.g. a 300 px box with 38 px lines holds 7 lines.
			mPageLineNum = mTextHeight / mFontHeight;                  //文本高度除以字体高度得到一共可以显示多少行
			int count = mStrText.length();
			//遍历所有的文本内容
			for (int i = 0; i < count; i++) {
				char ch = mStrText.charAt(i);      //获取第i个位置对应的字符
				float[] widths = new float[1];
				String str = String.valueOf(ch);
				mPaint.getTextWidths(str, widths); //获取的宽度付给widths
				// A newline ends the line without keeping the newline itself; a trailing newline
				// adds no empty line at the end.
				if (ch == '\n') {                                 //如果为换行的标志
					mRealLine++;
					mString.addElement(mStrText.substring(istart, i));   //添加从istart到i的子串到集合末尾
					istart = i + 1;
					w = 0;
				} else {
					w += (int) (Math.ceil(widths[0]));           //获取上限值，向上取整
					// When the next character would overflow, the line ends before it, and i--
					// makes the loop measure that same character again as the first one of a new
					// line.
					if (w > mTextWidth) {
						mRealLine++;
						mString.addElement(mStrText.substring(istart, i));   //添加从istart到i的子串到集合末尾
						istart = i;
						i--;
						w = 0;
					} else {
						// The final segment is only added here, when the last character fits on
						// the current line.
						if (i == count-1) {
							mRealLine++;
							mString.addElement(mStrText.substring(istart, count));
						}
					}
				}
			}//for
		}

		/**
		 * Each line is drawn at the x offset, with its y as the baseline, one font height below
		 * the previous line.
		 */
		public void DrawText(Canvas canvas ) {
			// Centres the block in the box, e.g. (300 − 3 × 38) / 2 = 93 px down; text taller than
			// the box is clamped to start at the top.
			int startH = (mTextHeight-mRealLine*mFontHeight)/2;
			startH = startH<0?0:startH;
			int i=0,j=0;
			// Because j goes up to mPageLineNum inclusive, one line more than mPageLineNum can be
			// drawn, e.g. 8 lines for a box that holds 7.
			for (i=mCurrentLine,j=0; i<mRealLine && j <= mPageLineNum; i++,j++) {
				canvas.drawText((String)mString.elementAt(i), mTextPosx, mTextPosy+startH+mFontHeight*j, mPaint);
			}
		}
		
		public int getmTextHeight() {
			return mTextHeight;
		}
	}
}
