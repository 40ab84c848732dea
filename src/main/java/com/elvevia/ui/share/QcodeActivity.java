/*
 * Shows a QR-code share screen: a local image from the intent scaled to 80% of the screen width,
 * the customer's name, the studio name and a round avatar. onCreate fills these views, starts
 * LoadAvatarTask when a network is present, and sends a share record for the qrcode channel on a
 * separate thread. LoadAvatarTask builds the avatar URL from either the album or the customer. It
 * uses a cached file in the "avatars" directory when that file is non-empty; otherwise it
 * downloads the image, writes it to the cache as JPEG and rounds it. onPostExecute sets the result
 * on custAvatarImageView only when a bitmap was produced.
 */
package com.elvevia.ui.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.record.ISendRecord;
import com.elvevia.record.SendRecord;
import com.elvevia.ui.BaseActivity;
import com.elvevia.util.BitmapUtil;
import com.elvevia.util.Constants;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ZoeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * 二维码分享页面
 * */
public final class QcodeActivity extends BaseActivity{

	private ImageView imageView;
    private TextView mCustomName;
    private TextView mPhotoStudio;
    private TextView mType;
    private ImageView custAvatarImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qcode);

        custAvatarImageView = (ImageView) this.findViewById(R.id.custom_avatar);

		imageView = (ImageView) findViewById(R.id.imageView);
		// The target size is 80% of screenWidth from BaseActivity; for example, 1080 gives 864.
		imageView.setImageBitmap(ImageUtils.load(getIntent().getStringExtra("share_photo_local_path"), (int)(screenWidth*0.8)));
		
		Button back = (Button)findViewById(R.id.goback);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				QcodeActivity.this.finish();
			}
		});

		TextView title = (TextView)findViewById(R.id.top_title);
		title.setText(R.string.qrcode_header_title);

        mCustomName  = (TextView) findViewById(R.id.custom_name);
        mCustomName.setText(MyApplication.mAlbumApplication.getCustomer().getName());
        mPhotoStudio = (TextView) findViewById(R.id.photostudio);
        mPhotoStudio.setText("BY "+MyApplication.mAlbumApplication.getShop().getName());
        mType = (TextView) findViewById(R.id.wxb_type);
        mType.setText("微相本");

        loadingIcon();

        // The share record is sent off the main thread and its result is not observed.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				ISendRecord sendRecord = new SendRecord();
				sendRecord.sendRecord(QcodeActivity.this, SendRecord.type.share.getLocalString(), SendRecord.channel.qrcode.getLocalString());
				
			}
		}).start();
        

	}

    /* 下载头像 */
    private void loadingIcon(){
        // With no network, the task never starts and the avatar view keeps whatever its layout
        // shows.
        if(ZoeUtils.getNetworkType(this)!=-1){
            new LoadAvatarTask().execute();
        }
    }

    /* 下载头像并转为圆形 */
    private class LoadAvatarTask extends AsyncTask<Map<String, String>, Void, Bitmap>{

        /**
         * params is never read; loadingIcon calls execute() with no arguments.
         */
        @Override protected Bitmap doInBackground(Map<String, String>... params) {
            InputStream is = null;
            FileOutputStream fos = null;
            String url ;
            // isFromApp decides whether the album's or the customer's avatar path is used; either
            // one is prefixed with Constants.APP_HOST.
            if(MyApplication.mAlbumApplication.getAlbum().isFromApp()){
                //from App
                url = String.format("%s%s",Constants.APP_HOST,MyApplication.mAlbumApplication.getAlbum().getAvatar());
            }else {
                //from Sited
                url = String.format("%s%s", Constants.APP_HOST, MyApplication.mAlbumApplication.getCustomer().getAvatar());
            }
            HttpGet request = new HttpGet(url);
            // The cache file is keyed by the URI path only, so URLs that differ only in their
            // query string map to the same file.
            File f = ((MyApplication)getApplication()).getHttpClient().getCacher().getFile(request.getURI().getPath(), "avatars");
            try {
                //先找存储卡的avatar目录下是否有该url名称的文件
                if(f.exists()&&f.length()>0){
                   Bitmap bt = BitmapFactory.decodeFile(f.getAbsolutePath());
                    //转为圆形
                    if(bt!=null){bt = BitmapUtil.toRoundBitmap(bt);}
                   return bt;
                }else
                    f.createNewFile();
                is = ((MyApplication)getApplication()).getHttpClient().execute(request).getEntity().getContent();
                fos = new FileOutputStream(f);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int b;
                // The body is read byte by byte into memory so the whole image can be decoded at
                // once.
                while((b = is.read())!=-1){
                    baos.write(b);
                }
                byte[] bytes = baos.toByteArray();
                baos.close();
                Bitmap bt = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                // An undecodable body returns null before anything is written to the cache file,
                // which stays empty, so the next load fetches it again.
                if(bt==null){
                    return null;
                }
                // The square image is saved at quality 100 before rounding. On a later cache hit,
                // only toRoundBitmap is applied, without the createRoundedCorner step used here.
                bt.compress(Bitmap.CompressFormat.JPEG,100,fos);
                bt = ImageUtils.createRoundedCorner(bt, 50.0F);
                return BitmapUtil.toRoundBitmap(bt);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The finally block closes both streams on every path, including the early
                // returns.
                if(fos!=null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(is!=null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override protected void onPostExecute(Bitmap bt) {
            super.onPostExecute(bt);
            // onPostExecute runs on the UI thread; a null result leaves the current avatar image
            // unchanged.
            if(bt!=null){custAvatarImageView.setImageBitmap(bt);}
        }
    }
	
}
