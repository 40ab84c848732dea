/*
 * Adapter that lists photos as rows, each showing an image sized from the screen width and an edit
 * bar that can be open on one row at a time. The openPosition field records which row's bar is
 * open, with -1 meaning none, and getView reads it on every bind. Tapping a row's image writes
 * openPosition and rebinds the rows. Each image comes from the ImageManager cache when a live
 * bitmap is there; otherwise an ImageAsyncTask loads it into the ImageView.
 */
package com.elvevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.imagecache.ImageManager;
import com.elvevia.util.ComUtil;
import com.elvevia.util.ImageUtils;

import java.util.ArrayList;

public class EditSelectedPhotoAdapter extends BaseAdapter {
	/**
	 * Index of the row whose edit bar is shown, or -1 for none; a single int, so opening one row
	 * closes any other on the next rebind.
	 */
	private int openPosition = -1;
	private LayoutInflater listContainer;
	private ArrayList<Photo> photoList;
	private Context context;
	private int screenWidth;

	public EditSelectedPhotoAdapter(Context context,
			ArrayList<Photo> photoList, int screenWidth) {
		this.context = context;
		this.photoList = photoList;
		listContainer = LayoutInflater.from(context);
		this.screenWidth = screenWidth;
	}

	@Override
	public int getCount() {
		return photoList.size();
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
	public View getView(final int position, View view, ViewGroup parent) {
		ListItemView listItemView = null;
		ArrayList<Photo> cache = new ArrayList<Photo>();
		final Photo photo = photoList.get(position);
		// Inflates the row only when the list has no view to recycle, and keeps its child views in
		// a ListItemView tag so recycled rows skip findViewById.
		if (view == null) {
			listItemView = new ListItemView();
			view = listContainer
					.inflate(R.layout.custom_edit_photo_item, null);
			listItemView.selectedImageView = (ImageView) view
					.findViewById(R.id.seleted_photo_imageview);
			listItemView.editBar = (LinearLayout) view
					.findViewById(R.id.edit_bar);
			view.setTag(listItemView);
		} else {
			listItemView = (ListItemView) view.getTag();
		}
		// screenWidth passes through ComUtil.convertDip2Px before ImageUtils builds the photo URL
		// from it.
		String imgURI = ImageUtils.getPhotoUrl(photo,
				ComUtil.convertDip2Px(context, screenWidth));
		// The URI tag marks which image this possibly recycled ImageView now wants, and clearing
		// the bitmap drops the one left over from an earlier row.
		listItemView.selectedImageView.setTag(imgURI);
		listItemView.selectedImageView.setImageBitmap(null);
		listItemView.selectedImageView.setVisibility(View.VISIBLE);
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(imgURI);
		if (null != bitmap && !bitmap.isRecycled()) {
			if (imgURI.equals(listItemView.selectedImageView.getTag())) {
				listItemView.selectedImageView.setImageBitmap(bitmap);
				listItemView.selectedImageView
						.setTag(R.id.tag_first, Boolean.valueOf(true));
			}
		} else {
			// Runs on a cache miss or a recycled bitmap; the task gets the view, album id and
			// position along with the URI.
			ImageAsyncTask task = new ImageAsyncTask(context,
					listItemView.selectedImageView, photo.getAlbumId(),
					position);
			task.execute(imgURI);
		}
		final LinearLayout editBar = listItemView.editBar;
		// Visibility is set on every bind because a recycled row may still show the bar it had at
		// another position.
		if (openPosition == position) {
			editBar.setVisibility(View.VISIBLE);
		} else {
			editBar.setVisibility(View.GONE);
		}
		listItemView.selectedImageView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the open row hides its bar in place and resets to -1 without a
						// rebind. Tapping another row records it and notifyDataSetChanged rebinds,
						// so with openPosition 2 a tap on row 5 sets 5, shows row 5's bar and
						// hides row 2's.
						if (openPosition == position) {
							editBar.setVisibility(View.GONE);
							openPosition = -1;
						} else {
							openPosition = position;
							EditSelectedPhotoAdapter.this
									.notifyDataSetChanged();
						}
					}
				});
		return view;
	}

	/**
	 * Grows a view's height from 210dip toward 260dip as interpolatedTime goes from 0 to 1; at 0.5
	 * the height is px(210) + px(50) * 0.5.
	 */
	public class ListScaleAnim extends Animation {
		int height;
		private View view;

		public ListScaleAnim(View view) {
			this.height = 210;
			this.view = view;
			// The 210dip base is converted to pixels once, so applyTransformation only adds the
			// scaled 50dip step.
			height = ComUtil.convertDip2Px(context, height);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			int newHeight = (int) (height
					+ ComUtil.convertDip2Px(context, 50) * interpolatedTime);
			this.view.getLayoutParams().height = newHeight;
			this.view.requestLayout();
		}

	}

	/**
	 * Row holder stored as the row view's tag.
	 */
	public final class ListItemView { // 自定义控件集合
		public ImageView selectedImageView;
		public LinearLayout editBar;
	}
}
