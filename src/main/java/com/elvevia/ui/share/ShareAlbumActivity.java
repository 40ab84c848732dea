/*
 * Builds the album share screen, producing share text, a share link and a composed share image,
 * and sends each share button to Weibo, QQ, WeChat, SMS, a QR-code screen or the system chooser.
 * onCreate loads the message templates (or a default), resolves the link, and only then renders
 * the share image, because rendering reads both the link and the templates. The composed image is
 * cached in mShareTempFile and reused by the Weibo and QQ shares. The inner TextUtil wraps the
 * message into lines and draws them onto that image.
 */
package com.elvevia.ui.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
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
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.Constants;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;

/*
 * 分享相册（微博、QQ空间、微信、短信、二维码及其他应用）
 */
public class ShareAlbumActivity extends BaseActivity implements View.OnClickListener{
	private int mRecommendWidth;

	/**
	 * Shared in every text message and encoded into every QR code, so it must be set before any
	 * image is rendered.
	 */
	private String mShareUrl;
	private String mBgImageUrl;
	private ShareMessage mShareMessage;
	/**
	 * Cached composed share image; while null, the next createSharedImage(int, String) call builds
	 * it again.
	 */
	private File mShareTempFile;
	private View mBackgroundView;
	/**
	 * Created on the first WeChat tap and then reused, so its message text is fixed at that
	 * moment.
	 */
	private WeChatPopupWin mWeChatPopupWin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager WM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(dm);
		int dpi = dm.densityDpi;
		// Twice the density dpi; for example 320 dpi gives 320*480/240 = 640.
		mRecommendWidth = dpi * 480 / 240;
		// Order matters: the message and the URL must exist before setBgImageUrl renders the image
		// that uses them.
		initViews();
		setShareMessage();
		setShareUrl();
		setBgImageUrl();
		MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_share");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mShareTempFile != null){
			// deleteOnExit only registers the file for removal when the VM terminates; nothing is
			// deleted at this point.
			this.mShareTempFile.deleteOnExit();
		}
	}
	
	private void setShareMessage(){
		// Templates are stored as JSON under "shared_json"; a missing or empty value falls back to
		// a default message built locally.
		SharedPreferences preference = getSharedPreferences("ixdavex",MODE_PRIVATE);
		String shareData = preference.getString("shared_json", "");
		if (!TextUtils.isEmpty(shareData)) {
			mShareMessage = ShareMessage.getShareMessageFromJsonString(shareData);
		}else{
			mShareMessage = new ShareMessage();
			mShareMessage.setDefaultMessage(getShareMessage());
		}
	}
	private String getShareMessage(){
		String message = "";
		// Albums made in the app get a fixed self-made text. Otherwise the customer type picks a
		// template filled with the application name, plus the parent name for "baby" or the
		// customer name for "art". Any other type gets the generic line.
		if (MyApplication.mAlbumApplication.getAlbum().isFromApp()){
			message = "太赞了！这是我自己做的手机个性相册，快下载看看吧，你也能做哦！";
		}else{
			String customer_type =  MyApplication.mAlbumApplication.getCustomer().getType();
			if (customer_type.equals("wedding")){
				message = String.format("亲~我正在使用%sAPP，属于他们的结婚相册，快去下载应用祝福他们吧~！", MyApplication.mAlbumApplication.getName());
			}else if(customer_type.equals("baby")){
				message = String.format("亲~我正在使用%sAPP，这是%s的宝宝相册，想要看宝贝的照片就快去下载吧~！", 
						MyApplication.mAlbumApplication.getName(),
						MyApplication.mAlbumApplication.getCustomer().getParentName());
			}else if(customer_type.equals("art")){
				message = String.format("亲~我正在使用%sAPP，这是%s的写真相册，想要看写真就快去下载吧~！", 
						MyApplication.mAlbumApplication.getName(),
						MyApplication.mAlbumApplication.getCustomer().getName());
			}else if(customer_type.equals("travel")){
				message = String.format("我正在使用%sAPP，这是我的旅游微相本~！", MyApplication.mAlbumApplication.getName());
			}else{
				message = String.format("我正在使用%sAPP，快去下载看看吧~！", MyApplication.mAlbumApplication.getName());
			}
		}
		return message;
	}
	
	private void setBgImageUrl(){
		mBgImageUrl = getIntent().getStringExtra("photo_url");
		// On failure the field is reset to null, so a later Weibo or QQ tap tries to build the
		// image again instead of reusing a half-written file.
		try {
			this.createSharedImage(screenWidth,mBgImageUrl);
		} catch (WriterException e) {
			e.printStackTrace();
			this.mShareTempFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			this.mShareTempFile = null;
		}
	}
	private void setShareUrl(){
		SharedPreferences preference = getSharedPreferences("ixdavex",MODE_PRIVATE);
		// The default is APP_HOST + "app/" + the application id; a preference whose key equals
		// that default URL overrides it.
		this.mShareUrl = String.format("%sapp/%s", Constants.APP_HOST, MyApplication.mAlbumApplication.getApplication());
		if (preference.contains(this.mShareUrl)) {
			this.mShareUrl = preference.getString(this.mShareUrl,mShareUrl);
		}
	}

	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareAlbumActivity.this.finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("发送微相本");

		Button inviteBtn = (Button) findViewById(R.id.invite_friends);
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareShortSms();
				MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_addresslist");
			}
		});
		
		this.mBackgroundView = this.findViewById(R.id.black_background);
		
		this.findViewById(R.id.btn_share_weibo).setOnClickListener(this);
		this.findViewById(R.id.btn_share_qq).setOnClickListener(this);
		this.findViewById(R.id.btn_share_weixin).setOnClickListener(this);
		this.findViewById(R.id.btn_share_sms).setOnClickListener(this);
		this.findViewById(R.id.btn_share_barcode).setOnClickListener(this);
		this.findViewById(R.id.btn_share_other).setOnClickListener(this);
	}
	private String getShareMessage(String msg){
		// Appends the share URL directly after the message with no separator.
		return String.format("%s%s",msg, mShareUrl);
	}
	
	/**
	 * Renders a QR code 80% of the screen width (720 px gives 576 px) and draws the launcher icon
	 * centred at its own pixel size; each call writes a new temp file.
	 */
	private String createSharedImage(int screenWidth) throws JSONException,
			WriterException, IOException {
		File file = File.createTempFile("photo_", ".jpeg", this.getCacheDir());
		Bitmap bitmap = ImageUtils.createQRCodeBitmap((int) (screenWidth * 0.8), this.mShareUrl);
		Bitmap cover = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
        
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(cover, (bitmap.getWidth()-cover.getWidth())/2, (bitmap.getHeight()-cover.getHeight())/2, null);
		ImageUtils.write(bitmap, file);
		return file.getAbsolutePath();
	}
	/**
	 * Same QR size, but a non-null icon is scaled into a centred 40×40 square; for a 576 px code
	 * the target rect spans 268..308 on both axes.
	 */
	private String createSharedImage(int screenWidth,Bitmap cover) throws JSONException,
			WriterException, IOException {
		File file = File.createTempFile("photo_", ".jpeg", this.getCacheDir());
		Bitmap bitmap = ImageUtils.createQRCodeBitmap((int) (screenWidth * 0.8), this.mShareUrl);
        
		Canvas canvas = new Canvas(bitmap);
		if (cover != null) {
			Rect target = new Rect(bitmap.getWidth()/2-20, bitmap.getHeight()/2-20,bitmap.getWidth()/2+20,bitmap.getHeight()/2+20);
			canvas.drawBitmap(cover, new Rect(0, 0, cover.getWidth(), cover.getHeight()), target, null);
		}
		ImageUtils.write(bitmap, file);
		return file.getAbsolutePath();
	}
	
	private String createSharedImage(int screenWidth,String bgImageUrl)throws WriterException, IOException {
		// Built once per activity; later calls only return the cached path.
		if (this.mShareTempFile == null) {
			this.mShareTempFile = File.createTempFile(Long.toString(System.currentTimeMillis()), ".jpeg", this.getCacheDir());
			Bitmap bgBitmap = null;
			// The background comes from the image cache by URL, then from the "photo_local_path"
			// file. If neither gives a bitmap, the plain QR image with the centred icon is written
			// instead.
			if (!TextUtils.isEmpty(bgImageUrl)){
				bgBitmap = ImageManager.getInstance().getCacheBitmap(bgImageUrl);
				if (bgBitmap == null || bgBitmap.isRecycled()){
					// 缓存中没有时读取本地照片文件
					File f = new File(this.getIntent().getStringExtra("photo_local_path"));
					if (f != null && f.exists()){
						BitmapFactory.Options opts = new BitmapFactory.Options();
						bgBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
					}
				}
			}
			if (bgBitmap == null){
				Bitmap bitmap = ImageUtils.createQRCodeBitmap((int) (screenWidth * 0.8), this.mShareUrl);
				Bitmap cover = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(cover, (bitmap.getWidth()-cover.getWidth())/2, (bitmap.getHeight()-cover.getHeight())/2, null);
				ImageUtils.write(bitmap, mShareTempFile);
			}else {//显示相册照片
				// Layout: a 700 px wide white card with the photo scaled to 680 px wide at
				// (10,10), and a 300 px QR code in the right corner 10 px below the photo. For a
				// 1000×1500 photo, imageHeight is 1020, and a 680×1020 scaled bitmap gives a card
				// height of 1020+30+300 = 1350 with the QR code at (400,1040).
				int imageWidth = 680;
				int imageHeight = bgBitmap.getHeight()*imageWidth/bgBitmap.getWidth();
				int qRCodeBitmapW = 300;
				
				Bitmap shareBit = ImageUtils.zoomBitmap(bgBitmap, imageWidth, imageHeight);
				int width = 700;
				int height = shareBit.getHeight()*imageWidth/shareBit.getWidth()+30+qRCodeBitmapW;
				bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				Bitmap qRCodeBitmap = ImageUtils.createQRCodeBitmap(qRCodeBitmapW, this.mShareUrl);
				Canvas canvas = new Canvas(bgBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(shareBit, 10, 10, null);
				canvas.drawBitmap(qRCodeBitmap, width-qRCodeBitmapW, shareBit.getHeight()+10+10, null);
				String str = "";
				if (MyApplication.mAlbumApplication.getType().equals("public")){
					str = mShareMessage.getWeibo_public();
				}else{
					str = mShareMessage.getWeibo();
				}
				str = str.contains("http://") ? str.substring(0,str.indexOf("http://")):str;
				// The text box starts at x 10 and y photoHeight+40. It is 680 minus the QR width
				// wide (380 for a 300 px code) and 300 px high, with black 26 px text.
				TextUtil textUtil = new TextUtil(str, 10, shareBit.getHeight()+10+30, imageWidth-qRCodeBitmap.getWidth(), qRCodeBitmapW, Color.BLACK, 26);
				textUtil.InitText();
				textUtil.DrawText(canvas);
				ImageUtils.write(bgBitmap,mShareTempFile);
			}
		}
		return this.mShareTempFile.getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		// Every share button routes here; an album type of "public" selects the *_public template
		// variants throughout.
		int id = v.getId();
		if (id == R.id.btn_share_weibo)
		{	MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_sinaweibo");
			// Weibo and QQ receive the cached composed image path, the template text and the URL.
			// Any exception, including one from image building, only shows the system_error toast.
			Intent intent = new Intent(this, WeiboActivity.class);
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("share_photo_local_path",
						this.createSharedImage(screenWidth,this.mBgImageUrl));
				intent.putExtra("sharemessage", MyApplication.mAlbumApplication.getType().equals("public") ? mShareMessage.getWeibo_public():mShareMessage.getWeibo());
				intent.putExtra("shareurl", this.mShareUrl);
				this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				ToastManager.makeToast(this, this.getResources().getString(R.string.system_error));
			}
		} else if(id == R.id.btn_share_barcode) {
				Intent intent = new Intent(this, QcodeActivity.class);
				try {
					// The QR button uses the 40×40-icon variant. That writes a fresh temp file on
					// every tap, which mShareTempFile does not track.
					Bitmap cover = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("share_photo_local_path",
							this.createSharedImage(screenWidth,cover));
					this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.makeToast(this, this.getResources().getString(R.string.system_error));

				}
				MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_qr");
		} else if(id == R.id.btn_share_other)
		{	MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_other");
			// Plain-text share through the system chooser, using the WeChat template followed by
			// the URL.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");  
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getShareMessage( MyApplication.mAlbumApplication.getType().equals("public") ? mShareMessage.getWeixin_public():mShareMessage.getWeixin()));
			Intent mailer = Intent.createChooser(intent, null);
			mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			this.startActivity(mailer);
		}else if(id == R.id.btn_share_sms){
			MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_sms");
			this.shareShortSms();
		}else if(id == R.id.btn_share_weixin){
			// When the WeChat plugin check fails, ZoeUtils handles it. Otherwise the dim overlay
			// and the popup are shown, and dismissing the popup hides the overlay again.
			if(!ZoeUtils.checkPluginIsInstall(this)) {
				ZoeUtils.checkWXBPlugin(this);
			} else {
				mBackgroundView.setVisibility(View.VISIBLE);
				if (mWeChatPopupWin == null){
					mWeChatPopupWin = new WeChatPopupWin(this,getShareMessage(MyApplication.mAlbumApplication.getType().equals("public") ? mShareMessage.getWeixin_public():mShareMessage.getWeixin()));
    				mWeChatPopupWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							mWeChatPopupWin.hidePopupWindow();
							mBackgroundView.setVisibility(View.GONE);
						}
					});
                }
				mWeChatPopupWin.showAtBottom(findViewById(R.id.share_root_layout));
			}
		}else if(id == R.id.btn_share_qq){
			MobclickAgent.onEvent(ShareAlbumActivity.this,"elvevia_tap_qqzone");
			// Same flow as Weibo, but with the QQ templates and QQActivity.
			Intent intent = new Intent(this, QQActivity.class);
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("share_photo_local_path",
						this.createSharedImage(screenWidth,this.mBgImageUrl));
				intent.putExtra("sharemessage", MyApplication.mAlbumApplication.getType().equals("public") ? mShareMessage.getQq_public():mShareMessage.getQq());
				intent.putExtra("shareurl", this.mShareUrl);
				this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				ToastManager.makeToast(this, this.getResources().getString(R.string.system_error));
			}
		}
		
	}

	private void shareShortSms(){
		ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
        // The SMS body is the sms template plus the URL, sent through ShareSDK's "ShortMessage"
        // platform with an empty address.
        sp.text = getShareMessage(MyApplication.mAlbumApplication.getType().equals("public") ? mShareMessage.getSms_public():mShareMessage.getSms());
        sp.address = "";
        
        Platform sms = ShareSDK.getPlatform(this, "ShortMessage");
        sms.share(sp);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Wraps a string into lines no wider than w and draws them vertically centred in a box of
	 * height h at (x,y). InitText must run before DrawText so the lines and the font height exist.
	 */
	class TextUtil {
		 
		private String mStrText = "";
		private int mTextPosx = 0;
		private int mTextPosy = 0;
		private int mTextWidth = 0;
		private int mTextHeight = 0;
		private int mFontHeight = 0;
		private int mPageLineNum = 0;
		private int mFontColor = 0;
	    /**
	     * mRealLine counts the lines stored in mString; mCurrentLine is the first line DrawText
	     * draws and stays 0 here.
	     */
	    private int mRealLine = 0;
	    private int mCurrentLine = 0;
	    private int mTextSize = 0;

		private Vector mString = null;
		private Paint mPaint = null;
		
	    public TextUtil( String StrText,int x,int y,int w,int h,int textcolor,int textsize)
	    	{
	    		mPaint = new Paint();
	    		mString=new Vector();	
	    		
	    		mStrText = StrText;
	    		mTextPosx = x;
	    		mTextPosy = y;
	    		mTextWidth = w;
	    		mTextHeight = h;
	    		mFontColor = textcolor;
	    		mTextSize = textsize;
	    	}
	    	
	    	public void InitText()
	    	{
	    		mString.clear();
	    		mPaint.setTextSize(mTextSize);
	    		mPaint.setColor(mFontColor);
	    	
	    		GetTextIfon();
	    	}
	    	
	    	// 按换行符和可用宽度把文字拆分成多行
	    	public void GetTextIfon()
	    	{
	    		int lineBegin = 0;

	    		Paint.FontMetrics fm = mPaint.getFontMetrics();
	    		// Line height is ceil(descent - top) + 2 px, and mPageLineNum is how many such
	    		// lines fit in the box; for example, 33 px lines in 300 px give 9.
	    		mFontHeight = (int)(Math.ceil(fm.descent - fm.top) + 2);
	    		mPageLineNum = mTextHeight / mFontHeight;
	    		
	    		int width = 0;
	    		for(int i = 0,count = mStrText.length() ; i < count; i++)
	    		{
	    			char ch = mStrText.charAt(i);
	    			float[] widths = new float[1]; 
	    			String srt = String.valueOf(ch);
	    			mPaint.getTextWidths(srt, widths);
	    			// A '\n' closes the current line without including itself and resets the
	    			// running width.
	    			if (ch == '\n')
	    			{
	    				mRealLine++;
	    				mString.addElement(mStrText.substring(lineBegin,i));
	    				lineBegin = i + 1;
	    			    width = 0;
	    			} 
	    			else 
	    			{
	    				width += (int)Math.ceil(widths[0]);
	    				// When a character pushes the width past the limit, the line closes before
	    				// it, and i-- measures that character again as the first one of the next
	    				// line. With 26 px glyphs and a 380 px limit, 14 fit (364) and the 15th
	    				// (390) wraps.
	    				if (width > mTextWidth)
	    				{
	    					mRealLine++;
	    					mString.addElement(mStrText.substring(lineBegin,i));
	    					lineBegin = i;
	    					i--;
	    					width = 0;
	    				}
	    				else if (i == count - 1)
	    				{
	    					mRealLine++;
	    					mString.addElement(mStrText.substring(lineBegin,count));
	    				}    				
	    			}
	    		}
	    	}
	 

	    	// 在区域内垂直居中绘制各行文字
	    	public void DrawText(Canvas canvas)
	    	{
	    		int posx= mTextPosx;
	    		int posy = mTextPosy;
	    		// Centres the block vertically as (h - lines*fontHeight)/2, clamped to 0 when the
	    		// text overflows; 3 lines of 33 px in 300 px give 100. drawText treats y as the
	    		// baseline.
	    		int begin_posy = (mTextHeight - (mRealLine * mFontHeight))/2;
	    		if (begin_posy<0)
	    		{
	    			begin_posy = 0;
	    		}
				
	    		int m = 0;
	    		String strtemp = "";
	    		// Draws from mCurrentLine while m ≤ mPageLineNum, so at most mPageLineNum+1 lines.
	    		for(int i=mCurrentLine;i<mRealLine && m<=mPageLineNum ;i++,m++)
	    		{	
	    			strtemp= (String) mString.elementAt(i);
	    			canvas.drawText(strtemp, posx,posy + begin_posy + mFontHeight*m, mPaint);  	
	    		}
	    	}


			public int getmTextHeight() {
				return mTextHeight;
			}
	}
	
}
