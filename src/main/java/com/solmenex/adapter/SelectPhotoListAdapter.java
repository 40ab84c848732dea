/*
 * Lays out a photo picker as list rows of four image cells. Cell i of row r shows photo 4r+i. An
 * overlay marks photos found in mSelectedList. Tapping a cell toggles its overlay and reports the
 * flat photo index to SelectPhotoListerner, and new selections are refused with a toast once
 * maxCount is reached.
 */
package com.solmenex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmenex.R;
import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;
import com.solmenex.utils.ToastManager;

import java.util.ArrayList;

/**
 * 照片list适配器
 */
public class SelectPhotoListAdapter extends BaseAdapter {
	/**
	 * 图片的集合
	 */
	private ArrayList<ThumbBean> mPhotoList;
	private LayoutInflater listContainer;
	/**
	 * 每行显示的个数
	 */
	private int coloum = 4;
	/**
	 * The selection cap, 10 by default. It is compared with mSelectedList's size when an
	 * unselected photo is tapped.
	 */
	private int maxCount = 10;

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * Shared with the caller. This adapter only reads it with contains and size, so selection
	 * changes must be applied to it elsewhere.
	 */
	private ArrayList<ThumbBean> mSelectedList;

	private Context context;

	public SelectPhotoListAdapter(ArrayList<ThumbBean> photoList,
			ArrayList<ThumbBean> selectedList, Context context) {
		this.mPhotoList = photoList;
		this.mSelectedList = selectedList;
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
	}

	private SelectPhotoListerner selectPhotoListerner;

	public SelectPhotoListerner getSelectPhotoListerner() {
		return selectPhotoListerner;
	}

	public void setSelectPhotoListerner(
			SelectPhotoListerner selectPhotoListerner) {
		this.selectPhotoListerner = selectPhotoListerner;
	}

	@Override
	public int getCount() {
		// Rounds up to whole rows. Example: 10 photos give ceil(2.5) = 3 rows, and the last row's
		// cells 2 and 3 stay empty.
		return (int) Math.ceil((float) mPhotoList.size() / coloum);
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object, so callers get null and id 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer
					.inflate(R.layout.select_photo_list_item, null);
			listItemView.img1 = (ImageView) convertView.findViewById(R.id.img1);
			listItemView.img2 = (ImageView) convertView.findViewById(R.id.img2);
			listItemView.img3 = (ImageView) convertView.findViewById(R.id.img3);
			listItemView.img4 = (ImageView) convertView.findViewById(R.id.img4);

			listItemView.selectImage1 = (LinearLayout) convertView
					.findViewById(R.id.select_img1);
			listItemView.selectImage2 = (LinearLayout) convertView
					.findViewById(R.id.select_img2);
			listItemView.selectImage3 = (LinearLayout) convertView
					.findViewById(R.id.select_img3);
			listItemView.selectImage4 = (LinearLayout) convertView
					.findViewById(R.id.select_img4);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// Fills up to four cells of this row.
		for (int i = 0; i < 4; i++) {
			final ImageView iv = getImageViewByColum(listItemView, i);
			if(iv == null){
				break;
			}
			// Cells past the end of the list are cleared, their overlay hidden, and given a no-op
			// click listener. Otherwise a reused view would keep the previous photo's image,
			// selection mark and click handler.
			if (coloum * position + i >= mPhotoList.size()) {
				iv.setImageBitmap(null);
				getSelectViewByColom(listItemView, i).setVisibility(View.INVISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
				continue;
			}

			// Example: row 2, cell 1 maps to photo 9.
			final int po = coloum * position + i;
			final ThumbBean thumbBean = mPhotoList.get(po);
			final LinearLayout selectView = getSelectViewByColom(listItemView, i);

			final String url = thumbBean.getLarge_image_path();

			// The overlay is reset on every bind, so a reused cell reflects the current photo's
			// selection.
			if (!mSelectedList.contains(thumbBean)) {
				selectView.setVisibility(View.INVISIBLE);
			} else {
				selectView.setVisibility(View.VISIBLE);
			}

			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the bean from the view's tag at click time, so it matches the photo
					// bound most recently.
					ThumbBean thumbBean = (ThumbBean) v.getTag(R.id.tag_second);
					if (!mSelectedList.contains(thumbBean)) {
						// Only below the cap is the overlay shown and the listener told; otherwise
						// a toast reports the limit and nothing changes.
						if (maxCount > mSelectedList.size()){
							selectView.setVisibility(View.VISIBLE);
							if(selectPhotoListerner != null){
								selectPhotoListerner.onSelectPhoto(true, po);
							}
						}
						else
							ToastManager.makeToast(context, "最多添加" + maxCount + "张照片");
					} else {
						selectView.setVisibility(View.INVISIBLE);
						if(selectPhotoListerner != null){
							selectPhotoListerner.onSelectPhoto(false, po);
						}
					}
				}
			});
			iv.setTag(url);
			iv.setTag(R.id.tag_second, thumbBean);
			iv.setImageBitmap(null);
			iv.setVisibility(View.VISIBLE);

			// The thumbnail cache key is the large-image path plus "thumb", separate from entries
			// keyed by a path alone.
			Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url + "thumb");
			if (bitmap == null || bitmap.isRecycled()) {
				ImageAsyncTask loader = new ImageAsyncTask(context, iv, true);
				loader.execute(url);
			} else {
				iv.setImageBitmap(bitmap);
				// tag_first marks that a cached bitmap was applied directly.
				iv.setTag(R.id.tag_first, true);
			}

		}

		return convertView;
	}

	/**
	 * Maps columns 0 to 3 to their ImageViews; any other index returns null, which stops the fill
	 * loop.
	 */
	private ImageView getImageViewByColum(ListItemView listItemView, int i) {
		ImageView iv = null;
		switch (i) {
		case 0:
			iv = listItemView.img1;
			break;
		case 1:
			iv = listItemView.img2;
			break;
		case 2:
			iv = listItemView.img3;
			break;
		case 3:
			iv = listItemView.img4;
			break;
		}
		return iv;
	}

	/**
	 * Same column mapping, for the selection overlays.
	 */
	private LinearLayout getSelectViewByColom(ListItemView listItemView, int i) {
		LinearLayout ll = null;
		switch (i) {
		case 0:
			ll = listItemView.selectImage1;
			break;
		case 1:
			ll = listItemView.selectImage2;
			break;
		case 2:
			ll = listItemView.selectImage3;
			break;
		case 3:
			ll = listItemView.selectImage4;
			break;
		}
		return ll;
	}

	public final class ListItemView {
		public ImageView img1;
		public ImageView img2;
		public ImageView img3;
		public ImageView img4;

		public LinearLayout selectImage1;
		public LinearLayout selectImage2;
		public LinearLayout selectImage3;
		public LinearLayout selectImage4;

	}

	public interface SelectPhotoListerner {
		/**
		 * isSelect tells whether the tap added or removed a selection; position is the flat photo
		 * index, not the row.
		 */
		void onSelectPhoto(boolean isSelect, int position);
	}
}
