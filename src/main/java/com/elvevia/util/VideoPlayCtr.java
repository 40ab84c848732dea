/*
 * Plays a remote video in a VideoView while caching it to a local file. playvideo plays an already
 * complete cache or else calls playGoOn. playGoOn may first show a network warning, plays
 * non-network paths directly, or starts loadNetData. The download thread appends to the cache and
 * posts messages to mHandler, which starts playback once enough bytes exist and reloads the file
 * after playback errors. The flags, counters and localUrl are shared between that thread and the
 * handler. init must run before playback so the listeners are in place.
 */
package com.elvevia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayCtr {
	private Context context;
	private VideoView videoView;
	private String remoteUrl, localUrl;
	private ProgressBar progressBar;
	private Handler handler;
	private long length;
	
	private boolean isready = false;
	private boolean iserror = false;
	private int errorCnt = 0;
	private int curPosition = 0;
	private long mediaLength = 0;
	private long readSize = 0;
	private boolean is3gPlay = false;
	private static final int VIDEO_STATE_UPDATE = 0;

	private static final int CACHE_VIDEO_READY = 1;
	private static final int CACHE_VIDEO_UPDATE = 2;
	private static final int CACHE_VIDEO_END = 3;

	private static final int READY_BUFF = 1024*1000;
	private static final int CACHE_BUFF = 256*1000;
	
	/**
	 * Built without an explicit Looper, so it binds to the creating thread. Messages from the
	 * download thread are then handled there, which is why it must be created on the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			// These messages act only after a playback error: the now longer cache file is
			// reloaded, and onPrepared seeks back to curPosition.
			case CACHE_VIDEO_END:
			case CACHE_VIDEO_UPDATE:
				if(iserror){
					videoView.setVideoPath(localUrl);
					videoView.start();
					iserror = false;
				}
				break;
			case VIDEO_STATE_UPDATE:
                // For example, 512,000 of 2,048,000 bytes gives 25.00%. Before the download sets
                // mediaLength it is 0, and the double division yields NaN or Infinity rather than
                // throwing.
                double cachepercent = readSize * 100.0 / mediaLength * 1.0;
                String text = String.format("已缓存: [%.2f%%]", cachepercent);
				if(videoView.isPlaying()){
					curPosition = videoView.getCurrentPosition();
					int dur = videoView.getDuration();
                    // Forcing the duration to 1 avoids dividing by zero while the duration is
                    // unknown.
                    if(dur == 0){
                        dur = 1;
                    }
					double playpercent = curPosition * 100.0 / dur * 1.0;
					// For example, 3,725,000 ms gives 3725 s, which prints as 01:02:05.
					int sec = curPosition / 1000;
					int hr = sec/3600;
					int min = (sec/60)%60;
					int second = sec%60;
					text += String.format(" 播放: %02d:%02d:%02d [%.2f%%]", hr, min, second, playpercent);
				}
				
				// Re-posts itself every second while the video is on screen.
				if(videoView.getWindowToken() != null){
					mHandler.sendEmptyMessageDelayed(VIDEO_STATE_UPDATE, 1000);
				}
				break;
			case CACHE_VIDEO_READY:
				// Setting isready switches the download loop from the READY_BUFF threshold to the
				// smaller CACHE_BUFF threshold.
				isready = true;
				videoView.setVideoPath(localUrl);
				videoView.start();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * cache may be null, in which case loadNetData derives the path. length is the expected full
	 * file size, which playvideo compares against the cached file.
	 */
	public VideoPlayCtr(Context context, VideoView videoView, String remoteUrl, String cache, ProgressBar progressBar, Handler handler, long length){
		this.context = context;
		this.videoView = videoView;
		this.remoteUrl = remoteUrl;
		this.localUrl = cache;
		this.progressBar = progressBar;
		this.handler = handler;
		this.length = length;
	}
	
	/**
	 * Does nothing unless both remoteUrl and videoView are set. Seeking to curPosition on prepare
	 * makes a reload after an error resume where playback stopped.
	 */
	public void init(){
		if(remoteUrl != null && videoView != null){
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaplayer) {
					dismissProgressDialog();
					videoView.seekTo(curPosition);
					mediaplayer.start();
					mediaplayer.setLooping(true);
				}
			});
			
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaplayer) {
					curPosition = 0;
				}
			});
			
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
					// Returning true marks the error handled, so VideoView neither shows its own
					// error dialog nor calls onCompletion. errorCnt widens later reload spacing:
					// after 2 errors, a reload needs 3 × 256,000 = 768,000 new bytes.
					iserror = true;
					errorCnt++;
					videoView.pause();
					showProgressDialog();
					
					return true;
				}
			});
		}
	}
	
	/**
	 * Posting through mHandler lets the download thread call this safely, because the view is
	 * touched on the handler's thread.
	 */
	private void showProgressDialog(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	private void dismissProgressDialog(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	public void playvideo(){
		File file = new File(localUrl);
		if(file.exists()){
			// A partial file from an interrupted download also differs from length, so it is
			// discarded and fetched again.
			if(file.length() != length){//缓存的文件不对,要重传
				file.delete();
				playGoOn();
			}else{//可以直接播放
				if(videoView != null){
					videoView.setVideoPath(localUrl);
					videoView.start();
				}
			}
		}else{//准备要传输
			playGoOn();

		}
	}
	public void stopVideo(){
		if(videoView != null && videoView.isPlaying()){
			videoView.pause();
			videoView.setVisibility(View.GONE);
		}
	}
	public void pauseVideo(){
		if(videoView != null && videoView.isPlaying()){
			videoView.pause();
		}
	}
	private void playGoOn(){
		String info = "";
		// Shown only while the user has not yet confirmed. Confirming sets is3gPlay and re-enters
		// playvideo, so the second pass skips the dialog. Cancelling sends 10 to the caller's
		// handler.
		if(!is3gPlay && ZoeUtils.CheckNetworkState(context) != null){
			info = ZoeUtils.CheckNetworkState(context);
			new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(info).setPositiveButton("确认", new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dialog, int which) {
						is3gPlay = true;
						playvideo();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(10);
					}
				}).create().show();
		}else if(!URLUtil.isNetworkUrl(remoteUrl)){
			videoView.setVideoPath(remoteUrl);
			videoView.start();
		}else{
			// -1: no network connection
			if(ZoeUtils.getNetworkType(context) != -1){
				loadNetData();
			}
		}
	}
	
	private void loadNetData(){
		showProgressDialog();
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				FileOutputStream fos = null;
				InputStream ins = null;
				try{
					URL url = new URL(remoteUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// When no cache path was given, the file is named by the MD5 of the URL under
					// the video folder.
					if(localUrl == null){
						localUrl = FileManager.VIDEO_PATH + "/" + MD5Util.toMD5(remoteUrl);
					}
					File localfile = new File(localUrl);
					if(!localfile.exists()){
						File parentfile = localfile.getParentFile();
						parentfile.mkdirs();
						localfile.createNewFile();
					}
					// Starting from the existing file length, the Range header asks only for the
					// missing tail, and append mode writes it after the bytes already cached.
					readSize = localfile.length();
					fos = new FileOutputStream(localfile, true);
					
					conn.setRequestProperty("User-Agent", "NetFox");    
		            conn.setRequestProperty("RANGE", "bytes=" + readSize + "-");    
					
					ins = conn.getInputStream();
					
					// The content length counts only the requested tail, so adding readSize gives
					// the full size. For example, 300,000 cached plus 700,000 remaining gives
					// 1,000,000. An unknown length (-1) ends the thread with the progress bar
					// still visible.
					mediaLength = conn.getContentLength();
					if(mediaLength!=-1)mediaLength+=readSize;
					else return;
					
					byte[] buf = new byte[4096];
					int ch = -1;
					long lastPoint = 0;
					// Starts the once-per-second status loop in mHandler.
					mHandler.sendEmptyMessage(VIDEO_STATE_UPDATE);
					while ((ch = ins.read(buf)) != -1) {
						try{
							fos.write(buf, 0, ch);
							readSize += ch;
						}catch(Exception e){
							e.printStackTrace();
							// A failed write ends the download rather than leave a gap in the cache.
							return;
						}
							
						// Playback first starts after more than 1,024,000 bytes. After that,
						// update messages are spaced by more than 256,000 × (errorCnt + 1) bytes.
						if (!isready) {
							if(readSize-lastPoint > READY_BUFF){
								lastPoint = readSize;
								mHandler.sendEmptyMessage(CACHE_VIDEO_READY);	
							}
						}else{
							if(readSize-lastPoint > CACHE_BUFF*(errorCnt+1)){
								lastPoint = readSize;
								mHandler.sendEmptyMessage(CACHE_VIDEO_UPDATE);
							}
						}
					}
					// A video shorter than READY_BUFF ends without the ready message; it plays now.
					mHandler.sendEmptyMessage(lastPoint == 0 ? CACHE_VIDEO_READY : CACHE_VIDEO_END);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					try {
						if(fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if(ins != null)	ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}).start();
		
	}
	
}
