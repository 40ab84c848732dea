/*
 * Backs a horizontal strip of photos and videos for GallayActivity, recycling one ListItemView
 * holder per row. getView fills each row with a cover image for mp4 items or a screen-width photo,
 * loads it with an ImageAsyncTask and records the holders of video rows in listItemViewMap by
 * position. autoPlay and scrollPause use that map to find the row at playingPosition, so a video
 * row must have been bound by getView before either is called. The last VideoPlayCtr started by
 * autoPlay is kept in playingVideo, which is how pauseVideo and stopVideo reach it.
 */
package com.elvevia;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.util.ComUtil;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.MD5Util;
import com.elvevia.util.VideoPlayCtr;
import com.elvevia.util.ZoeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HorizontalGalleryAdapter extends BaseAdapter {

	public LinearLayout footerWeinxinButton;
	public LinearLayout footerWeiboButton;
	public LinearLayout footerQQButton;
	protected JSONObject app;
	/**
	 * Raw map from Integer position to the ListItemView of a video row; photo rows are never put
	 * here.
	 */
	private HashMap listItemViewMap = new HashMap();
	/**
	 * Row holder, stored on the row view under R.id.tag_first so a recycled view skips the
	 * findViewById calls.
	 */
	public final class ListItemView {

		// 声明一个VideoView对象
		public VideoView vv;
		// ProgressBar
		public ProgressBar pb;
		// 主播放按钮
		public ImageView playImg;
		// ImageView
		public ImageView img;
		// RelativeLayout
		public RelativeLayout rl;

		// ProgressBar
		public ProgressBar loadingProgressBar;

		public LinearLayout paddingLeft;

	}

	/**
	 * Position of the row autoPlay last started, or that was set from outside; it starts at 0.
	 */
	private int playingPosition = 0;
	private LayoutInflater listContainer;
	private GallayActivity context;
	private List<Photo> dataList;
	private int screenWidth;
	/**
	 * Load tasks started by getView, oldest first, so the oldest can be cancelled.
	 */
	private ArrayList<ImageAsyncTask> taskList = new ArrayList<ImageAsyncTask>();

	/**
	 * Caps pending loads near the number of visible rows: with 3 children and 4 tasks held, the
	 * first is cancelled and dropped before the new one is added, so the list stays at 4 (child
	 * count plus one).
	 */
	public void addTask(ImageAsyncTask task) {
		if (taskList.size() > context.getHorizontalListView().getChildCount()) {
			taskList.get(0).cancelTask();
			taskList.remove(0);
			taskList.add(task);
		} else {
			taskList.add(task);
		}
	}

	public HorizontalGalleryAdapter(GallayActivity context,
			List<Photo> dataList, int screenWidth) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.dataList = dataList;
		this.screenWidth = screenWidth;
	}

	public HashMap getListItemViewMap() {
		return listItemViewMap;
	}

	public void setPlayingPosition(int playingPosition) {
		this.playingPosition = playingPosition;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public JSONObject getApp() {
		return app;
	}

	public void setApp(JSONObject app) {
		this.app = app;
	}

	public int getCount() {
		return dataList.size();
	}

	/**
	 * Returns a pixel width rather than the Photo: 450dp for the first row, which also shows the
	 * left padding, and 370dp for every other row.
	 */
	public Object getItem(int position) {
		if (0 == position) {
			return ComUtil.convertDip2Px(context, 450);
		}
		return ComUtil.convertDip2Px(context, 370);
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getPlayingPosition() {
		return playingPosition;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final Photo photo = dataList.get(position);

		ListItemView listItemView = null;
		// A recycled view with no holder under tag_first is treated like a new row and inflated
		// afresh.
		if (convertView == null || convertView.getTag(R.id.tag_first) == null) {
			listItemView = new ListItemView();

			convertView = listContainer.inflate(R.layout.photo_loadding, null);

			listItemView.img = (ImageView) convertView
					.findViewById(R.id.imageView);

			listItemView.vv = (VideoView) convertView
					.findViewById(R.id.videoView);

			listItemView.rl = (RelativeLayout) convertView.findViewById(R.id.rl);

			listItemView.pb = (ProgressBar) convertView.findViewById(R.id.progressBar);

			listItemView.playImg = (ImageView) convertView.findViewById(R.id.iconImg);

			listItemView.loadingProgressBar = (ProgressBar) convertView
					.findViewById(R.id.ixdavex_progressBar);

			listItemView.paddingLeft = (LinearLayout) convertView
					.findViewById(R.id.padding_left);

			convertView.setTag(R.id.tag_first, listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag(R.id.tag_first);
		}

		if (position == 0) {
			listItemView.paddingLeft.setVisibility(View.VISIBLE);
		} else {
			listItemView.paddingLeft.setVisibility(View.GONE);
		}

		if (listItemView != null) {

			listItemView.img.setTag(R.id.tag_first, false);
			final String path = photo.getPath();
			// A recycled holder leaves the position it showed before.
			listItemViewMap.values().remove(listItemView);

			if (photo.isMp4()) {

				// Only video rows are registered, so a later autoPlay for this position can find
				// its holder.
				listItemViewMap.put(position, listItemView);

				String urlString = ImageUtils.getCoverUrl(photo);

				listItemView.vv.setVisibility(View.INVISIBLE);
				listItemView.playImg.setVisibility(View.VISIBLE);
				listItemView.pb.setVisibility(View.GONE);
				listItemView.rl.setVisibility(View.VISIBLE);
				listItemView.img.setVisibility(View.VISIBLE);

				// The plain tag carries the URL now wanted for this ImageView, while tag_first was
				// reset to false above.
				listItemView.img.setTag(urlString);

				// Clears the previous bitmap so a recycled row does not show another item while
				// the new one loads.
				listItemView.img.setImageBitmap(null);
				listItemView.img.setVisibility(View.VISIBLE);

				ImageAsyncTask imageAsyncTask = new ImageAsyncTask(context,
						listItemView.img, photo.getAlbumId(), position);

				imageAsyncTask.execute(urlString);

				addTask(imageAsyncTask);
			} else {
				listItemView.vv.setVisibility(View.GONE);
				listItemView.rl.setVisibility(View.GONE);

				String urlString = ImageUtils.getPhotoUrl(photo, screenWidth);
				listItemView.img.setTag(urlString);
				listItemView.img.setImageBitmap(null);
				listItemView.img.setVisibility(View.VISIBLE);

				ImageAsyncTask task = new ImageAsyncTask(
						context, listItemView.img, photo.getAlbumId(), position);

				// Only photo rows get the loading spinner; video rows rely on the play icon over
				// the cover.
				task.setProgressBar(listItemView.loadingProgressBar);
				task.execute(urlString);
				addTask(task);
			}
		}

		// Lets callers holding a row view read back the position it was last bound to.
		convertView.setTag(R.id.tag_position, position);

		return convertView;

	}

	/**
	 * Swaps the cover for the VideoView in the mapped row and streams APP_HOST plus the photo
	 * path. The local cache file is named by the MD5 of that URL, so the same video always maps to
	 * the same file. Throws if the position has no mapped holder.
	 */
	public void autoPlay(final int position) {
		playingPosition = position;
		Photo photo = dataList.get(position);

		ListItemView listItemView = (ListItemView) getListItemViewMap().get(
				position);
		listItemView.vv.setVisibility(View.VISIBLE);
		listItemView.rl.setVisibility(View.VISIBLE);

		listItemView.playImg.setVisibility(View.GONE);

		listItemView.pb.setVisibility(View.GONE);

		listItemView.img.setVisibility(View.GONE);

		listItemView.vv.setBackgroundColor(0);

		listItemView.vv.setFocusable(false);
		listItemView.vv.setFocusableInTouchMode(false);

		String url = Constants.APP_HOST + photo.getPath();
		String videoPath = FileManager.VIDEO_PATH + "/" + MD5Util.toMD5(url);

		long length = ZoeUtils.getLong(photo.getLength());
		VideoPlayCtr videoPlayCtr = new VideoPlayCtr(context, listItemView.vv,
				url, videoPath, listItemView.pb, handler, length);
		videoPlayCtr.init();
		videoPlayCtr.playvideo();

		playingVideo = videoPlayCtr;
	}

	/**
	 * Pauses the current video and puts the cover back over it, keeping the play icon hidden; does
	 * nothing if no holder is mapped at playingPosition.
	 */
	public void scrollPause() {
		ListItemView listItemView = (ListItemView) getListItemViewMap().get(
				playingPosition);
		if (listItemView != null) {
			pauseVideo();

			listItemView.vv.setVisibility(View.INVISIBLE);
			listItemView.rl.setVisibility(View.VISIBLE);

			listItemView.playImg.setVisibility(View.GONE);

			listItemView.pb.setVisibility(View.GONE);

			listItemView.img.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the list wholesale and asks the list view to rebind every visible row.
	 */
	public void ref(List<Photo> photos) {
		dataList = photos;
		notifyDataSetChanged();
	}

	private VideoPlayCtr playingVideo;

	public void stopVideo() {
		if (playingVideo != null) {
			playingVideo.stopVideo();
		}
	}

	public void pauseVideo() {
		if (playingVideo != null) {
			playingVideo.pauseVideo();
		}
	}

	public void resumeVideo() {
	}

	/**
	 * Handed to each VideoPlayCtr; its handleMessage does nothing beyond the base class.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
