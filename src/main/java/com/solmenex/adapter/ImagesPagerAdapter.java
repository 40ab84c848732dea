/*
 * Pages through ThumbBean images, one inflated page per position. Each page shows the bitmap
 * cached under its image path or starts an async load. Page taps go to an optional listener, and
 * destroyItem clears the bitmap and removes the page.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;

import java.util.ArrayList;

public class ImagesPagerAdapter extends PagerAdapter {

	/**
	 * The page count is this list's size; setImageList swaps the reference without notifying the
	 * pager.
	 */
	private ArrayList<ThumbBean> imageList;
	private Context context;

	private OnPagerItemClickListerner onPagerItemClickListerner;

	public interface  OnPagerItemClickListerner{
		void onPagerItemClickListerner();
	}

	public OnPagerItemClickListerner getOnPagerItemClickListerner(){
		return onPagerItemClickListerner;
	}

	public void setOnPagerItemClickListerner(
			OnPagerItemClickListerner onPagerItemClickListerner) {
		this.onPagerItemClickListerner = onPagerItemClickListerner;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	public ArrayList<ThumbBean> getImageList() {
		return imageList;
	}

	public void setImageList(ArrayList<ThumbBean> imageList) {
		this.imageList = imageList;
	}

	public ImagesPagerAdapter(ArrayList<ThumbBean> list, Context context) {
		this.imageList = list;
		this.context = context;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final ThumbBean photo = imageList.get(position);
		
		View v = LayoutInflater.from(context).inflate(R.layout.solmenex_large_photo,
				null);
		
		ImageView imageView = (ImageView) v.findViewById(R.id.imageView2);
		String url = photo.getImage_path();
		imageView.setTag(url);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.VISIBLE);
		// The cache is keyed by the plain image path. On a miss or a recycled bitmap, an async
		// load is started instead.
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url);
		if (bitmap == null || bitmap.isRecycled()) {
			ImageAsyncTask loader = new ImageAsyncTask(context, imageView, false);
			loader.execute(url);
		} else {
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
				imageView.setTag(R.id.tag_first, true);
			}
		}
		// The page's position is stored as its tag.
		v.setTag(position);
		container.addView(v);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onPagerItemClickListerner != null) {
					onPagerItemClickListerner.onPagerItemClickListerner();
				}
			}
		});
		// Returning the view itself is what lets isViewFromObject compare by identity.
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView2);
		// The bitmap is cleared before removal so the dropped page no longer holds it.
		imageView.setImageBitmap(null);
		container.removeView(view);
	}

}
