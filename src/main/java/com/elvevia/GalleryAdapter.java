/*
 * Adapter behind GallayActivity's album list, where each row is a photo or, when isMp4 is true, a
 * video shown by its cover image. Images come from the ImageManager cache or from ImageAsyncTasks
 * that addTask tracks and trims against the list view's child count. The row at playingPosition
 * instead plays through a VideoPlayCtr kept as its VideoView's tag. mPlayingItem remembers that
 * row so stopVideo and pauseVideo can reach the controller. setPlayingPosition and ref stop the
 * current video before a new row or a new list takes over.
 */
package com.elvevia;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.util.ComUtil;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.MD5Util;
import com.elvevia.util.VideoPlayCtr;
import com.elvevia.util.ZoeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter{
	private LayoutInflater listContainer;
	private ArrayList<Photo> dataList = null;
	private Application application;
	private GallayActivity context;
	/**
	 * Image loads started by getView, oldest first.
	 */
	private ArrayList<ImageAsyncTask> taskList = new ArrayList<ImageAsyncTask>();
	private HashMap videoViewMap;
	private int screenWidth;
	private int rowWidth;
	private AlphaAnimation mFadeInAnimation;
	private AlphaAnimation mFadeOutAnimation;
	private ListItemView mPlayingItem;
	private GalleryAdapterEventListerner galleryAdapterEventListerner;
	/**
	 * Row whose video plays, or -1 for none.
	 */
	private int playingPosition = -1;
	
	public GalleryAdapter(Application application, GallayActivity context,ArrayList<Photo> data,int screenWidth){
		this.context=context;
		this.application = application;
		listContainer=LayoutInflater.from(context);
		dataList = data;
		videoViewMap = new HashMap();
		this.screenWidth=screenWidth;
		// Row content width: the screen width minus 20dip, used to scale every row's height.
		rowWidth=screenWidth-ComUtil.convertDip2Px(context, 20);
		mFadeInAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	    mFadeOutAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	}
	
	public void setGalleryAdapterEventListerner(GalleryAdapterEventListerner galleryAdapterEventListerner){
		this.galleryAdapterEventListerner=galleryAdapterEventListerner;
	}
	
	/**
	 * Once taskList holds more tasks than the list has child views, the oldest is cancelled and
	 * dropped before the new one is added. With 6 children and 7 tasks, the size stays 7, so the
	 * count no longer grows while the child count stays put.
	 */
	public void addTask(ImageAsyncTask task){
		if (taskList.size()>context.getAlbumListView().getChildCount()){
			taskList.get(0).cancelTask();
			taskList.remove(0);
			taskList.add(task);
		}else{
			taskList.add(task);
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}
	
	/**
	 * Returns true only when the position changes, after pausing and releasing the old controller;
	 * it does not rebind rows itself.
	 */
	public boolean setPlayingPosition(int position){
		if(playingPosition != position){
			this.playingPosition = position;
			stopVideo();
			return true;
		}
		return false;
	}
	
	public int getPlayingPosition(){
		return playingPosition;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ListItemView listItemView = null;
		if (view == null) {
			listItemView = new ListItemView();
			view=listContainer.inflate(R.layout.gallery_listview_item, null);
			listItemView.img = (ImageView)view.findViewById(R.id.imageView);
			listItemView.vv = (VideoView) view.findViewById(R.id.videoView);
			listItemView.rl = (RelativeLayout) view.findViewById(R.id.rl);
			listItemView.pb=(ProgressBar) view.findViewById(R.id.progressBar);
			listItemView.playImg = (ImageView) view.findViewById(R.id.iconImg);
			
			listItemView.paddingTop=(LinearLayout) view.findViewById(R.id.padding_top);
			listItemView.paddingBottom=(LinearLayout) view.findViewById(R.id.padding_bottom);
			
			listItemView.loadingProgressBar=(ProgressBar) view.findViewById(R.id.ixdavex_progressBar);
			view.setTag(listItemView);
		} else {
			listItemView = (ListItemView) view.getTag();
		}
		// The loading spinner starts visible; the cache-hit and playing-video branches hide it.
		listItemView.loadingProgressBar.setVisibility(View.VISIBLE);
		// Extra top and bottom padding appear only on the first and last rows, and are reset on
		// every bind for recycled views.
		if(position==0){
			listItemView.paddingTop.setVisibility(View.VISIBLE);
		}else{
			listItemView.paddingTop.setVisibility(View.GONE);
		}
		if(position==dataList.size()-1){
			listItemView.paddingBottom.setVisibility(View.VISIBLE);
		}else{
			listItemView.paddingBottom.setVisibility(View.GONE);
		}
		final Photo photo = dataList.get(position);
		// Keeps the aspect ratio at rowWidth: a 1000x750 photo with rowWidth 700 gives 750 * 700 /
		// 1000 = 525. Multiplying first limits integer truncation, and the photo width must be
		// nonzero.
		int picHeight = photo.getHeight()*rowWidth/photo.getWidth();
		listItemView.img.getLayoutParams().height = picHeight;
		if(!photo.isMp4()){ //不是视频
			listItemView.vv.setVisibility(View.GONE);
			listItemView.rl.setVisibility(View.GONE);
			// The requested width is capped at Constants.PHOTO_MAX_WIDTH, and the URL is APP_HOST
			// + path + "/" + width.
			int width = photo.getWidth() >= Constants.PHOTO_MAX_WIDTH ?Constants.PHOTO_MAX_WIDTH : photo.getWidth();
			String imgURI = String.format("%s%s/%d", Constants.APP_HOST,photo.getPath(), width);
		    listItemView.img.setTag(imgURI);
		    listItemView.img.setImageBitmap(null);
		    Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(imgURI);
			if (null != bitmap && !bitmap.isRecycled()) {
			      boolean match = imgURI.equals(listItemView.img.getTag());
			      if (match) {
			        listItemView.img.setImageBitmap(bitmap);
			        listItemView.loadingProgressBar.setVisibility(View.GONE);
			        listItemView.img.setTag(R.id.tag_first, Boolean.valueOf(true));
			      }
			} else {
			    // On a miss the task gets the row's spinner and joins taskList through addTask.
			    ImageAsyncTask task = new ImageAsyncTask(this.context, listItemView.img, photo.getAlbumId(), position );
			    task.setProgressBar(listItemView.loadingProgressBar);
			    task.execute(new String[] { imgURI });
			    addTask(task);
			}
		
		}else{
			listItemView.rl.getLayoutParams().height = picHeight;
			listItemView.vv.getLayoutParams().height = picHeight;
			listItemView.rl.setVisibility(View.VISIBLE);
			// The playing row shows its VideoView with a fade-in, a buffering bar and no play
			// icon.
			if(playingPosition == position){
				listItemView.vv.setVisibility(View.VISIBLE);
				listItemView.vv.startAnimation(mFadeInAnimation);
				listItemView.pb.setVisibility(View.VISIBLE);
				listItemView.playImg.setVisibility(View.GONE);
				String url=Constants.APP_HOST+photo.getPath();
				// The video's local file name is the MD5 of its full URL, under
				// FileManager.VIDEO_PATH.
				String path=FileManager.VIDEO_PATH+"/"+MD5Util.toMD5(url);
				long length = ZoeUtils.getLong(photo.getLength());
				// A rebound playing row pauses the controller it started before.
				stopVideo();
				// init runs before playvideo. The controller is stored as the VideoView's tag and
				// the row as mPlayingItem, which stopVideo and pauseVideo both read.
				VideoPlayCtr vpc=new VideoPlayCtr(context,listItemView.vv, url, path, listItemView.pb,handler,length);
				vpc.init();
				vpc.playvideo();
				listItemView.vv.setTag(vpc);
				listItemView.loadingProgressBar.setVisibility(View.GONE);
				mPlayingItem = listItemView;
			}else{
				// Any non-playing video row shows its cover image with the play icon.
				String url = ImageUtils.getCoverUrl(photo);
				listItemView.playImg.setVisibility(View.VISIBLE);
				listItemView.pb.setVisibility(View.GONE);
				listItemView.img.setTag(url);
				listItemView.img.setImageBitmap(null);
				Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url);
				if (null != bitmap && !bitmap.isRecycled()) {
				      boolean match = url.equals(listItemView.img.getTag());
				      if(match){
				        listItemView.img.setImageBitmap(bitmap);
				        // 需要隐藏转圈
				        if(listItemView.vv.getVisibility() == View.VISIBLE){
				        	 // A VideoView still visible from earlier playback fades out, and
				        	 // AnimListener sets it GONE once the fade ends.
				        	 mFadeOutAnimation.setAnimationListener(new AnimListener(listItemView.vv));
				        	 listItemView.vv.startAnimation(mFadeOutAnimation);
				        }
				        listItemView.loadingProgressBar.setVisibility(View.GONE);
				        listItemView.img.setTag(R.id.tag_first, Boolean.valueOf(true));
				      }
				}else{
					// On a cache miss the VideoView is hidden at once instead of faded.
					listItemView.vv.setVisibility(View.GONE);
				    ImageAsyncTask task = new ImageAsyncTask(this.context, listItemView.img, photo.getAlbumId(), position );
				    task.setProgressBar(listItemView.loadingProgressBar);
				    task.execute(new String[] { url });
				    addTask(task);
				}
			}

		}
		// Read by GallayActivity when the pager zooms back to this row.
		view.setTag(R.id.tag_position, position);
		return view;
	}
	
	/**
	 * Hides the given VideoView when the animation it listens to ends.
	 */
	class AnimListener implements Animation.AnimationListener{
		VideoView view;
		
		public AnimListener(VideoView view){
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Pauses the playing controller and forgets the row, so later calls do nothing until getView
	 * starts another video.
	 */
	public void stopVideo(){
		if (mPlayingItem != null) {
			VideoPlayCtr vpc=(VideoPlayCtr) mPlayingItem.vv.getTag();
			if(vpc != null){
				vpc.pauseVideo();
			}
			mPlayingItem = null;
		}
	}
	
	/**
	 * Pauses like stopVideo but keeps mPlayingItem, so stopVideo can still reach the same
	 * controller later.
	 */
	public void pauseVideo(){
		if (mPlayingItem != null) {
				VideoPlayCtr vpc=(VideoPlayCtr) mPlayingItem.vv.getTag();
				if(vpc != null){
					vpc.pauseVideo();
				}
		}
	}
	
	
	/**
	 * Handler handed to every VideoPlayCtr that getView creates.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			for (int i = 0; i < dataList.size(); i++) {
			}
		};
	};
	
	/**
	 * Stops playback before the new list replaces the old one by reference; playingPosition is
	 * left as it was.
	 */
	public void ref(ArrayList<Photo> list){
		stopVideo();
		dataList = list;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Row holder stored as the row view's tag; each field is filled once, at inflation.
	 */
	public final class ListItemView{
		public LinearLayout paddingTop;
		public LinearLayout paddingBottom;
		public ImageView img;
		public VideoView vv;
		public RelativeLayout rl;
		public ProgressBar pb;
		public ImageView playImg;
		public ProgressBar loadingProgressBar;
		}
	
	
	public interface GalleryAdapterEventListerner{
		public void onGalleryAdapterClick(View view,int playingPosition);
	}
}
