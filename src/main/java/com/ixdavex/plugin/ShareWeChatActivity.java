/*
 * Shares an image, plain text or a web page link to WeChat, chosen by intent extras, then closes.
 * onCreate stores or clears the caller's task, package and class names in the "share" preferences.
 * It then checks for an installed WeChat client with Utils.checkwx. If there is none, it shows a
 * dialog and shares nothing. Otherwise sendToWeixin builds one SendMessageToWX.Req, sends it
 * through the api created in onCreate and finishes.
 */
package com.ixdavex.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixdavex.utils.Utils;

import java.io.File;

public class ShareWeChatActivity extends Activity {
	private IWXAPI api;
	private Context context;
	private static final int THUMB_SIZE = 150;
	
	/**
	 * The activity keeps a reference to itself as the Context for the API, the dialog and the
	 * browser intent.
	 */
	public ShareWeChatActivity(){
		context=this;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		api.unregisterApp();

		// The three names are stored only as a complete set. If any extra is missing, the
		// preferences are cleared so values from an earlier call do not remain.
		SharedPreferences share = getSharedPreferences("share", MODE_PRIVATE);
		Intent intent = getIntent();
		String taskid = intent.getStringExtra("taskid");
		String packagename = intent.getStringExtra("packagename");
		String classname = intent.getStringExtra("classname");
		if (taskid != null && packagename != null && classname != null)
			share.edit().putString("taskid", taskid)
					.putString("packagename", packagename)
					.putString("classname", classname).commit();
		else
			share.edit().clear().commit();

		// ret stays true only when Utils.checkwx passes. Otherwise the dialog is shown,
		// sendToWeixin is skipped and finish() is never called, so the activity stays open behind
		// the dialog.
		boolean ret = true;
		if (!Utils.checkwx(context)) {
			ret = false;
			new AlertDialog.Builder(context)
					.setTitle("该设备还没有安装微信")
					.setMessage("您还没有安装微信，是否安装微信？")
					.setPositiveButton("下载",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The positive button opens the download page with an
									// ACTION_VIEW intent. The negative button only dismisses the
									// dialog.
									Intent webintentIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://weixin.qq.com/"));
									context.startActivity(webintentIntent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create().show();
		}
		if (ret)
			sendToWeixin();

	}
	private void sendToWeixin() {

		Intent intent = getIntent();
		String msg = intent.getStringExtra("msg");
		String showmsg_title=intent.getStringExtra("showmsg_title");
		String showmsg_url=intent.getStringExtra("showmsg_url");
		byte [] showmsg_thumb_data=intent.getByteArrayExtra("showmsg_thumb_data");
		String path = intent.getStringExtra("path");
		int which=intent.getIntExtra("which", 0);
		Log.i("ShareWeChat", "path:"+path);
		// A non-null path selects the image branch and msg is ignored. A path whose file does not
		// exist sends nothing but still reaches finish().
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(path);
				WXMediaMessage mediaMsg = new WXMediaMessage();
				mediaMsg.mediaObject = imgObj;
				Bitmap bmp = BitmapFactory.decodeFile(path);
				if (bmp == null) {
					finish();
					return;
				}
				// The thumbnail is forced to 150x150 whatever the source aspect ratio. The
				// original is recycled only when createScaledBitmap returned a different object,
				// because recycling the same instance would also invalidate thumbBmp.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
						THUMB_SIZE, true);
				if (thumbBmp != bmp)
					bmp.recycle();
				mediaMsg.thumbData = Utils.bmpToByteArray(thumbBmp, true);
				Log.i("ShareWeChat", "thumbData.length:"+mediaMsg.thumbData.length);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = mediaMsg;

				// which == 1 posts to the timeline. Every other value, including the default 0,
				// goes to a chat session.
				req.scene = which==1 ? SendMessageToWX.Req.WXSceneTimeline:
					SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			}
		} else {
			// With no image path, a null msg returns here without calling finish().
			if (msg == null)
				return;
			// Thumbnail data that is missing or over 30000 bytes falls back to a text message. For
			// example, a 45000-byte thumbnail sends msg followed by the URL as plain text instead
			// of a link card.
			if (showmsg_thumb_data==null||showmsg_thumb_data.length>30000) {
				WXTextObject textObj = new WXTextObject();
				if(!TextUtils.isEmpty(showmsg_url)){
					textObj.text =msg
							+showmsg_url;
				}else
					textObj.text=msg;
				WXMediaMessage msgobj = new WXMediaMessage();
				msgobj.mediaObject = textObj;
				if(!TextUtils.isEmpty(showmsg_url)){
					msgobj.description=msg
							+showmsg_url;
				}
				else 
					msgobj.description=msg;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text");
				req.message = msgobj;
				// A which value other than 0 or 1 leaves req.scene unchanged in the text branch.
				switch (which) {
				case 0:
					req.scene=SendMessageToWX.Req.WXSceneSession;
					break;
				case 1:
					req.scene=SendMessageToWX.Req.WXSceneTimeline;
					break;
				default:
					break;
				}
				api.sendReq(req);

			} else {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = showmsg_url;
				WXMediaMessage msgobj = new WXMediaMessage(webpage);
				msgobj.thumbData = showmsg_thumb_data;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				// In the web page branch, any which other than 0 (for example 2) goes to the
				// timeline. The title and description are set the same way in both cases.
				switch (which) {
				case 0:
					req.scene=SendMessageToWX.Req.WXSceneSession;
					msgobj.title = showmsg_title;
					msgobj.description =msg;
					break;
				default:
					req.scene=SendMessageToWX.Req.WXSceneTimeline;
					msgobj.title =showmsg_title;
					msgobj.description =msg;
					break;
				}
				req.message = msgobj;
				api.sendReq(req);
			}
		}
		finish();
	}

	/**
	 * The id is the type followed by the current time in milliseconds, for example "img12345". A
	 * null type yields the time alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
