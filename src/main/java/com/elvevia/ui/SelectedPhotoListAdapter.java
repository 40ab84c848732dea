/*
 * Supplies item views for a list of selected photos, each showing a thumbnail and, for mp4 items,
 * a play marker. getView reuses item views through a ListItemView holder kept as the view's tag.
 * It builds a URL that depends on the screen width through ImageUtils. It then either shows the
 * bitmap from ImageManager's cache or starts an ImageAsyncTask to load it, and the image view
 * carries the URL as its tag for comparison.
 */
package com.elvevia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvevia.R;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.util.ImageUtils;

import java.util.ArrayList;

public class SelectedPhotoListAdapter extends BaseAdapter{
	
	private Context context;					//运行上下文
	private LayoutInflater listContainer;		//视图容器
	private int screenWidth;        //屏幕宽度
	
	
	
	private ArrayList<Photo> photoList;
	private ArrayList<Photo> selectImageList = new ArrayList<Photo>();
	
	public SelectedPhotoListAdapter(ArrayList<Photo> selectImageList, Context context, int screenWidth){
		// Keeps the caller's list itself rather than a copy, so changes made to it show up in
		// getCount and getView.
		this.selectImageList = selectImageList;
		this.context = context;  
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.screenWidth = screenWidth;
	}
	

	public ArrayList<Photo> getSelectImageList() {
		return selectImageList;
	}

	/**
	 * Only swaps the reference; the list view redraws with the new list once notifyDataSetChanged
	 * is called.
	 */
	public void setSelectImageList(ArrayList<Photo> selectImageList) {
		this.selectImageList = selectImageList;
	}
	
	 
	@Override
	public int getCount() {
		return selectImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Photo photo = selectImageList.get(position);
		
		 // convertView is null only when no view can be reused; then the layout is inflated and
		 // its two image views are stored in a new holder, otherwise the holder is read back from
		 // the tag.
		 final ListItemView  listItemView;
		 if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.share_selected_photo_list_item,null);
			//获取控件对象
			listItemView.img = (ImageView) convertView.findViewById(R.id.selected_item_imageview);
			listItemView.mark = (ImageView) convertView.findViewById(R.id.play_mark);
			convertView.setTag(listItemView);					//设置控件集到convertView
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}
		// The visibility is set on both branches because a reused view keeps the previous item's
		// marker state; the extension must equal "mp4" exactly, so "MP4" gets no marker.
		if(TextUtils.isEmpty(photo.getExtension()) == false && photo.getExtension().equals("mp4") == true) {
			listItemView.mark.setVisibility(View.VISIBLE);
		}else {
			listItemView.mark.setVisibility(View.GONE);
		}
		String url = ImageUtils.getPhotoUrl(photo, screenWidth);
		listItemView.img.setTag(url);
		
		// Clearing the bitmap first keeps a reused view from showing the previous item's image
		// while this one loads.
		listItemView.img.setImageBitmap(null);
		listItemView.img.setVisibility(View.VISIBLE);
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url);
		if ((null != bitmap) && (!bitmap.isRecycled())) {
			if(url.equals(listItemView.img.getTag())){
				listItemView.img.setImageBitmap(bitmap);
				// tag_first is set to true only on this cache-hit path.
				listItemView.img.setTag(R.id.tag_first,true);
			}
		}else{
			// On a cache miss, or when the cached bitmap was recycled, the task gets the view,
			// album id and position and loads the url.
			ImageAsyncTask downloadTask = new ImageAsyncTask(context,listItemView.img,photo.getAlbumId(),position);
			downloadTask.execute(url);
		}
		return convertView;
	}
	
	  public final class ListItemView{                //自定义控件集合
		  public ImageView img;
		  public ImageView mark;
	}
		
}
