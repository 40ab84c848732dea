/*
 * Supplies full-screen ViewPager pages for a list of photos and videos. instantiateItem inflates
 * each page, loads a cover or width-capped photo with an ImageAsyncTask and files the page's child
 * views in map under keys such as "video3", so that stop and play can reach a page by index later.
 * Taps on the image, page or control button report to pagerItemClickListener and then reset every
 * page through stop. Videos are started either by the page's play icon or by play(i). Both build a
 * VideoPlayCtr that shares this adapter's handler, which refreshes the pager on any message.
 */
package com.elvevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.MD5Util;
import com.elvevia.util.VideoPlayCtr;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImagesPagerAdapter extends PagerAdapter {
	private ArrayList<Photo> imageList;

	private Context context;
	/**
	 * Only set by the five-argument constructor; no method here reads it.
	 */
	private boolean isHorizontal = false;
	private int screenWidth;
	private int screenHeight;

	public ImagesPagerAdapter(ArrayList<Photo> imageList, GallayActivity context,
			int screenWidth, int screenHeight) {

		this.imageList = imageList;
		this.context = context;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public ImagesPagerAdapter(ArrayList<Photo> imageList, GallayActivity context,
			int screenWidth, int screenHeight, boolean isHorizontal) {

		this.imageList = imageList;
		this.context = context;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.isHorizontal = isHorizontal;
	}

	public void setList(ArrayList<Photo> imageList) {
		this.imageList = imageList;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Photo photo = imageList.get(position);
		View v = LayoutInflater.from(context).inflate(R.layout.photo,
				null);
		// The page's position is kept as its plain tag.
		v.setTag(position);
		container.addView(v);
		final MyImageView img = (MyImageView) v.findViewById(R.id.imageView2);
		final VideoView video = (VideoView) v.findViewById(R.id.viewpager_video);
		final Button ctrBtn = (Button) v.findViewById(R.id.ctrBtn);
		final ProgressBar mPb = (ProgressBar) v.findViewById(R.id.progressBar2);
		final ImageView mPlayImg = (ImageView) v.findViewById(R.id.iconImg2);
		final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl2);

		// Keys are the view's name plus the position, so page 3's VideoView is "video3".
		// destroyItem leaves these entries in place, so a key keeps its last page's views.
		map.put("video" + position, video);
		map.put("ctrBtn" + position, ctrBtn);
		map.put("mPlayImg" + position, mPlayImg);
		map.put("mPb" + position, mPb);
		map.put("img" + position, img);
		map.put("rl" + position, rl);
		// MyImageView is given the screen size before any bitmap arrives.
		img.setScreenH(screenHeight);
		img.setScreenW(screenWidth);
		// Skipping super on a null bitmap keeps the view's current content when a load fails.
		ImageAsyncTask imageAsyncTask = new ImageAsyncTask(context, img, photo.getAlbumId()) {

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					super.onPostExecute(result);
				}
			}
		};

		if (photo.isMp4()) {
			// URL中含有MP4，该视频
			video.setVisibility(View.GONE);
			ctrBtn.setVisibility(View.GONE);
			mPlayImg.setVisibility(View.VISIBLE);
			mPb.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);

			String url = ImageUtils.getCoverUrl(photo);

			imageAsyncTask.execute(url);
		}

		else {
			// URL中不含有MP4，该图片
			video.setVisibility(View.GONE);
			ctrBtn.setVisibility(View.GONE);
			mPlayImg.setVisibility(View.GONE);
			mPb.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);

			String urlString;
			int width;
			// Caps the requested width: a photo 800 wide below PHOTO_MAX_WIDTH gives APP_HOST +
			// path + "/800", while a wider one asks for PHOTO_MAX_WIDTH instead.
			if (photo.getWidth() < Constants.PHOTO_MAX_WIDTH) {
				width = photo.getWidth();
			} else {
				width = Constants.PHOTO_MAX_WIDTH;
			}

			urlString = String.format("%s%s/%d", Constants.APP_HOST,
					photo.getPath(), width);

			imageAsyncTask.execute(urlString);

		}

		// 清除VideoView焦点（点击视频，出现控制面板）
		video.setFocusable(false);
		video.setFocusableInTouchMode(false);
		// 设置背景为黑色
		v.setBackgroundColor(Color.BLACK);

		img.setOnClickListener(new android.view. View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pagerItemClickListener != null) {
					pagerItemClickListener.onPagerItemClickListener(img,
							position, R.id.imageView);
					// stop ignores its argument and resets every page, so the value passed here
					// has no effect.
					stop(1);
				}
			}
		});

		img.setMyImageViewTouchEventListerner(new MyImageView.MyImageViewTouchEventListerner() {

			@Override
			public void onClick(View view) {
				if (pagerItemClickListener != null) {
					pagerItemClickListener.onPagerItemClickListener(img,
							position, R.id.imageView);
					stop(1);
				}
			}

		});
		
		v.setOnClickListener(new android.view. View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				if (pagerItemClickListener != null) {
					pagerItemClickListener.onPagerItemClickListener(img,
							position, R.id.imageView);
					stop(1);
				}
			}
		});

		ctrBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (pagerItemClickListener != null) {
					pagerItemClickListener.onPagerItemClickListener(img,
							position, R.id.imageView);
					stop(1);
				}
			}
		});

		final String url = Constants.APP_HOST + photo.getPath();

		mPlayImg.setOnClickListener(new android.view.View.OnClickListener() {


			@Override
			public void onClick(View view) {


				// The icon toggles: a playing video is paused and covered again, otherwise a new
				// VideoPlayCtr is built and started. It is not stored, so only this icon or stop
				// can halt it.
				if (video.isPlaying()) {
					video.pause();

					video.setVisibility(View.GONE);

					ctrBtn.setVisibility(View.GONE);

					mPlayImg.setVisibility(View.VISIBLE);

					img.setVisibility(View.VISIBLE);
				} else {
					video.setVisibility(View.VISIBLE);
					ctrBtn.setVisibility(View.VISIBLE);
					mPlayImg.setVisibility(View.GONE);
					mPb.setVisibility(View.GONE);
					img.setVisibility(View.GONE);

					video.setBackgroundColor(0);

					// Cache file named by the MD5 of the stream URL, matching the naming used by
					// play.
					String videoPath = FileManager.VIDEO_PATH + "/"
							+ MD5Util.toMD5(url);

					long length = ZoeUtils.getLong(photo.getLength());
					VideoPlayCtr videoPlayCtr = new VideoPlayCtr(context, video,
							url, videoPath, mPb, handler, length);
					videoPlayCtr.init();
					videoPlayCtr.playvideo();
				}

		}
		});

	return v;
}

	/**
	 * Walks every index up to the list size and resets any page whose views are in map: playback
	 * stopped, video and button hidden, cover shown, and the play icon shown only for mp4 items.
	 * Indexes never instantiated have null entries and are skipped.
	 */
	public void stop(int pos) {
		for (int i = 0; i < imageList.size(); i++) {
			Photo photo = imageList.get(i);
			VideoView video = (VideoView) map.get("video" + i);
			ImageView img = (ImageView) map.get("img" + i);
			Button ctrBtn = (Button) map.get("ctrBtn" + i);
			ProgressBar mPb = (ProgressBar) map.get("mPb" + i);
			ImageView mPlayImg = (ImageView) map.get("mPlayImg" + i);
			RelativeLayout rl = (RelativeLayout) map.get("rl" + i);
			if (video != null) {
				video.stopPlayback();
				video.setVisibility(View.GONE);
			}
			if (ctrBtn != null) {
				ctrBtn.setVisibility(View.GONE);
			}
			if (mPlayImg != null) {
				if (photo.isMp4()) {
					mPlayImg.setVisibility(View.VISIBLE);
				} else {
					mPlayImg.setVisibility(View.GONE);
				}
			}
			if (mPb != null) {
				mPb.setVisibility(View.GONE);
			}
			if (img != null) {
				img.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Starts the video at index i, using the views filed by instantiateItem; photos are ignored.
	 * Controls and spinner show at once, and after 800ms the icon, spinner, cover and rl are
	 * hidden so the video shows through.
	 */
	public void play(int i) {
		final Photo photo = imageList.get(i);
		final String url = String.format("%s%s", Constants.APP_HOST,
				photo.getPath());
		if (photo.isMp4()) {
			final VideoView video = (VideoView) map.get("video" + i);
			final ImageView img = (ImageView) map.get("img" + i);
			final Button ctrBtn = (Button) map.get("ctrBtn" + i);
			final ProgressBar mPb = (ProgressBar) map.get("mPb" + i);
			final ImageView mPlayImg = (ImageView) map.get("mPlayImg" + i);
			final RelativeLayout rl = (RelativeLayout) map.get("rl" +i);
			if (ctrBtn != null){
				ctrBtn.setVisibility(View.VISIBLE);

			}
			if (mPlayImg != null){
				mPlayImg.setVisibility(View.VISIBLE);

			}
			if (mPb != null){
				mPb.setVisibility(View.VISIBLE);

			}
			if (img != null){
				img.setVisibility(View.VISIBLE);

			}

			Handler handleSkip = new Handler();
			handleSkip.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mPlayImg != null){
						mPlayImg.setVisibility(View.GONE);

					}
					if (mPb != null){
						mPb.setVisibility(View.GONE);

					}
					if (img != null){
						img.setVisibility(View.GONE);

					}

				if(rl!=null){
					rl.setVisibility(View.GONE);
				}

				}

			}, 800);

			String videoPath = FileManager.VIDEO_PATH + "/" + MD5Util.toMD5(url);

			if (video != null) {
				video.setVisibility(View.VISIBLE);
				video.setBackgroundColor(0);
			}

			long length = ZoeUtils.getLong(photo.getLength());
			VideoPlayCtr videoPlayCtr = new VideoPlayCtr(context, video, url,
					videoPath, mPb, handler, length);
			videoPlayCtr.init();
			videoPlayCtr.playvideo();
		}

	}

	/**
	 * instantiateItem returns the page view itself, so identity is enough to match a key to its
	 * page.
	 */
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		ImageView img = (ImageView) view.findViewById(R.id.imageView2);
		// Dropping the bitmap before removal releases the page's image along with its view.
		img.setImageBitmap(null);
		container.removeView(view);
	}

	public interface PagerItemClickListener {
		void onPagerItemClickListener(View imageView, int position, int resourceId);
	}

	protected PagerItemClickListener pagerItemClickListener;

	public void setOnPagerItemClickListener(
			PagerItemClickListener pagerItemClickListener) {
		this.pagerItemClickListener = pagerItemClickListener;
	}

	/**
	 * Any message from a VideoPlayCtr makes the pager re-query its pages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		};
	};

	/**
	 * Filled only by instantiateItem and read by stop and play; values are cast back by the key's
	 * name prefix.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
}
