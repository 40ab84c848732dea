/*
 * Supplies one thumbnail view per selected photo and reads the caller's list on each call, so
 * changes appear after notifyDataSetChanged. Each view is tagged with its photo's path and filled
 * from the image cache, or by an ImageAsyncTask that sets the picture only if the view still
 * carries that tag.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;

import java.util.ArrayList;

/**
 * 已选照片的横向列表适配器. The list is the caller's own and is read at every call.
 */
public class SelectedPhotoListAdapter extends BaseAdapter {
	private ArrayList<ThumbBean> mSelectedList;
	private Context context;
	private LayoutInflater listContainer;

	public SelectedPhotoListAdapter(ArrayList<ThumbBean> selectedList, Context context) {
		this.mSelectedList = selectedList;
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mSelectedList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSelectedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		// A view is inflated only when there is none to reuse; its holder keeps the image view so
		// later binds skip the lookup.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.selected_photo_list_item, null);
			listItemView.img = (ImageView) convertView.findViewById(R.id.selected_item_imageview);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Same key as the photo grid's thumbnails, so photos seen there come from the cache.
		String url = mSelectedList.get(position).getLarge_image_path();
		listItemView.img.setTag(url);
		// Cleared first so a reused view does not show the previous photo while this one loads; a
		// missing or recycled cached bitmap starts a thumb-size load.
		listItemView.img.setImageBitmap(null);
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url + "thumb");
		if (bitmap == null || bitmap.isRecycled()) {
			ImageAsyncTask loader = new ImageAsyncTask(context, listItemView.img, true);
			loader.execute(url);
		} else {
			listItemView.img.setImageBitmap(bitmap);
		}
		return convertView;
	}

	public final class ListItemView {
		public ImageView img;
	}
}
