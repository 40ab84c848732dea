/*
 * Shows the photos of the shared upload info in a grid, where the user can reorder them with two
 * taps, delete them, or add more through SelectPhotosActivity. When the user moves on, the first
 * photo is stored as the cover and SetWXBNameActivity opens. The grid, the empty hint and the
 * cover all read the one list held by the upload info. mPickedPosition is the only state that
 * links a first tap to a second. Each change to the list or to the picked index is followed by
 * notifyDataSetChanged, so the grid redraws from the list as it now is.
 */
package com.solmenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.bean.ThumbBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

import java.util.ArrayList;

/**
 * 排列照片: the chosen photos in album order. A tap picks a photo, a tap on another one moves the
 * picked photo to that place; the first photo is the cover.
 */
public class SortActivity extends BaseActivity {
	/**
	 * Not a copy. Edits made here change the upload info directly, and edits made by
	 * SelectPhotosActivity show up here once updateViews runs.
	 */
	private ArrayList<ThumbBean> mPhotos;
	private PhotoAdapter mAdapter;
	private LinearLayout mEmptyLayout;
	/**
	 * Index of the photo picked for moving, -1 when none.
	 */
	private int mPickedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);
		// The upload info's own list, so the order set here is the order uploaded.
		mPhotos = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		initViews();
		updateViews();
	}

	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.title_activity_sort);

		OnClickListener selectPhotos = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SortActivity.this, SelectPhotosActivity.class);
				startActivityForResult(intent, Constants.REQUEST_CODE_SELECT_PHOTO);
			}
		};
		mEmptyLayout = (LinearLayout) findViewById(R.id.grid_empty_layout);
		mEmptyLayout.setOnClickListener(selectPhotos);
		findViewById(R.id.select_photo_button).setOnClickListener(selectPhotos);

		GridView gridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new PhotoAdapter();
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first tap picks a photo. A second tap on another cell moves the picked photo
				// there, and a second tap on the same cell only drops the pick; in both cases the
				// shadow follows mPickedPosition on the redraw.
				if (mPickedPosition == -1) {
					mPickedPosition = position;
				} else {
					if (mPickedPosition != position) {
						// The photo is removed and then inserted at the tapped index, so it ends
						// exactly there. From [A, B, C, D], picking 0 and tapping 2 gives [B, C,
						// D] and then [B, C, A, D]; picking 3 and tapping 1 gives [A, B, C] and
						// then [A, D, B, C].
						mPhotos.add(position, mPhotos.remove(mPickedPosition));
					}
					mPickedPosition = -1;
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.next_layout);
		nextLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPhotos.isEmpty()) {
					ToastManager.makeToast(SortActivity.this,
							getResources().getString(R.string.solmenex_select_photo_tips));
					return;
				}
				// The first photo is the cover; its grid thumbnail saves the next step a decode.
				String cover = mPhotos.get(0).getLarge_image_path();
				SolmeNex.getInstance().getUploadInfo().setAvatar(cover);
				// Looked up under the same path+"thumb" key that the grid caches under; this is
				// null when that thumbnail is not in the cache.
				Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(cover + "thumb");
				SolmeNex.getInstance().setAvatarBitmap(bitmap);
				Intent intent = new Intent(SortActivity.this, SetWXBNameActivity.class);
				startActivityForResult(intent, Constants.REQUEST_CODE_SETNAME);
			}
		});
	}

	private void updateViews() {
		// The empty hint, which also opens the photo picker, shows only while the list is empty;
		// updateViews runs at start, after the picker returns and after each delete.
		mEmptyLayout.setVisibility(mPhotos.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a cancelled later step leaves this screen as it is.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == Constants.REQUEST_CODE_SELECT_PHOTO) {
			// The list was refilled in place; indexes picked before may point elsewhere now.
			mPickedPosition = -1;
			updateViews();
		} else {
			// A later step finished the album: the whole chain closes.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(SortActivity.this).inflate(R.layout.solmenex_sort_photo, null);
				holder.image = (ImageView) convertView.findViewById(R.id.imageView);
				holder.shadow = convertView.findViewById(R.id.shadow);
				holder.delete = (Button) convertView.findViewById(R.id.delete_photo_button);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The shadow marks the picked photo; it is set both ways because the view may be a
			// reused one.
			holder.shadow.setVisibility(position == mPickedPosition ? View.VISIBLE : View.GONE);
			holder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the index this view was last bound to. updateViews redraws at
					// once, so each delete button is bound to its current index again. The pick is
					// cleared because every photo after the removed one moves down by one.
					mPhotos.remove(position);
					mPickedPosition = -1;
					updateViews();
				}
			});

			String url = mPhotos.get(position).getLarge_image_path();
			// ImageAsyncTask compares against this tag when it finishes, so a load started before
			// the view was rebound to another photo is not shown in it.
			holder.image.setTag(url);
			// Clears the picture left from the view's previous photo until this one is ready.
			holder.image.setImageBitmap(null);
			// A cached thumbnail shows at once; a miss or a recycled bitmap starts a thumb-size
			// decode, which caches its result under this same key.
			Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(url + "thumb");
			if (bitmap == null || bitmap.isRecycled()) {
				ImageAsyncTask loader = new ImageAsyncTask(SortActivity.this, holder.image, true);
				loader.execute(url);
			} else {
				holder.image.setImageBitmap(bitmap);
			}
			return convertView;
		}

		class Holder {
			ImageView image;
			View shadow;
			Button delete;
		}
	}
}
