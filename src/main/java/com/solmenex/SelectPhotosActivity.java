/*
 * Loads images from the external MediaStore on a background task, shows them in a checkable list,
 * and mirrors the current picks in a horizontal strip and a full-screen ViewPager.
 * mSelectedPhotoList is the working selection that the list adapter, the strip adapter and, after
 * the first toggle, the pager all read, so each toggle in onSelectPhoto refreshes all three views.
 * Taking a picture inserts an empty MediaStore row, hands its Uri to the camera, and on return
 * ParserImageTask reads back the file path and a thumbnail path before finishing with the shot
 * appended. initLarge runs before the list adapter exists, so pagerAdapter is set by the time any
 * toggle callback fires.
 */
package com.solmenex;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.adapter.ImagesPagerAdapter;
import com.solmenex.adapter.ImagesPagerAdapter.OnPagerItemClickListerner;
import com.solmenex.adapter.SelectPhotoListAdapter;
import com.solmenex.adapter.SelectPhotoListAdapter.SelectPhotoListerner;
import com.solmenex.adapter.SelectedPhotoListAdapter;
import com.solmenex.bean.ThumbBean;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;
import com.solmenex.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks photos for upload. The selection starts from the shared upload list in SolmeNex and is
 * written back into that same list only on confirm or after a camera shot.
 */
public class SelectPhotosActivity extends BaseActivity {
	private ListView mPhotoListView;
	private ArrayList<ThumbBean> photoList = new ArrayList<ThumbBean>();
	private ArrayList<ThumbBean> mSelectedPhotoList = new ArrayList<ThumbBean>();
	private SelectPhotoListAdapter mPhotoListAdapter;
	private ContentResolver cr;
	private TextView selectedCountTextview;
	/**
	 * String.format fills %d with the count and Html.fromHtml turns the font tag into a colored
	 * span, so the template must keep exactly one %d.
	 */
	private String countTemplate = "您已经选择了<font color='#4e4e4e'>%d</font>张照片，点击预览大图";
	private HorizontalListView selectedListView;
	private SelectedPhotoListAdapter selectedPhotoListAdapter;
	/**
	 * Besides being the shared list, this is the pager's first image list; the first toggle
	 * switches the pager to mSelectedPhotoList.
	 */
	public ArrayList<ThumbBean> mThumbList;
	private RelativeLayout largeParent;
	private ViewPager viewPager;
	private ImagesPagerAdapter pagerAdapter;
	private TextView mFootTextView;
	/**
	 * Handed to the list adapter as its cap, and checked with >= before the camera opens, so a
	 * shot can bring the selection to at most this many plus the one new photo.
	 */
	private Integer maxCount = 40;
	private static final int RESULT_CAPTURE_IMAGE = 1;
	private static final int RESULT_GET_PHOTO_BY_CAMERA = 102;
	/**
	 * Null until the first capture. ParserImageTask reads it, and a cancelled capture deletes the
	 * row it names.
	 */
	private Uri mPhotoUri;
	/**
	 * Set on the background thread in ParserImageTask and read in its onPostExecute; it stays
	 * empty when the row had no readable path.
	 */
	private String mCameraPhotoFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_photos_activity);
		// A screen recreated while the camera is open still knows the row the camera writes into.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
		}
		cr = getContentResolver();
		mPhotoListView = (ListView) findViewById(R.id.select_photo_listview);
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.select_photo_list_footer, null);
		mFootTextView = (TextView) footer.findViewById(R.id.photo_count_textview);
		mPhotoListView.addFooterView(footer);

		selectedCountTextview = (TextView) findViewById(R.id.selected_count_textview);
		Spanned countText = getCountText(0);
		selectedCountTextview.setText(countText);
		// This list object is owned by SolmeNex's upload info. Confirm and the camera path refill
		// it in place rather than replacing it, so other holders of the reference see the new
		// selection.
		mThumbList = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		// A separate ArrayList is filled here, so toggles change only this copy.
		mSelectedPhotoList.addAll(mThumbList);
		selectedCountTextview.setText(getCountText(mSelectedPhotoList.size()));
		initLarge();
		selectedListView = (HorizontalListView) findViewById(R.id.selected_photo_listview);
		selectedPhotoListAdapter = new SelectedPhotoListAdapter(mSelectedPhotoList, this);
		selectedListView.setAdapter(selectedPhotoListAdapter);
		selectedListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Animation fadin = AnimationUtils.loadAnimation(SelectPhotosActivity.this, R.anim.solmenex_fade_in_anim);
				fadin.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				// Strip and pager positions line up: before any toggle the pager reads mThumbList,
				// whose items and order mSelectedPhotoList copied, and afterwards both read
				// mSelectedPhotoList.
				viewPager.setCurrentItem(position);
				largeParent.setVisibility(View.VISIBLE);
				largeParent.startAnimation(fadin);
			}
		});
		LinearLayout confirmButton = (LinearLayout) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mThumbList.clear();
				mThumbList.addAll(mSelectedPhotoList);
				setResult(RESULT_OK);
				finish();
			}
		});
		initViews();
		getPhotoList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", mPhotoUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * For example, count 3 gives the template text with 3 shown in the font color.
	 */
	private Spanned getCountText(int count) {
		return Html.fromHtml(String.format(countTemplate, count));
	}

	private void initLarge() {
		largeParent = (RelativeLayout) findViewById(R.id.large_photo_parent);
		largeParent.setVisibility(View.GONE);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new ImagesPagerAdapter(mThumbList, this);
		pagerAdapter.setOnPagerItemClickListerner(new OnPagerItemClickListerner() {

			@Override
			public void onPagerItemClickListerner() {
				Animation alphaAnimation = AnimationUtils.loadAnimation(SelectPhotosActivity.this,
						R.anim.solmenex_fade_out_anim);
				alphaAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						largeParent.setVisibility(View.GONE);
					}
				});
				largeParent.startAnimation(alphaAnimation);
			}
		});
		viewPager.setAdapter(pagerAdapter);

	}

	@Override
	public void onBackPressed() {
		// Closes the large view at once, without the fade-out used by a pager tap, and only a
		// second back press leaves the screen.
		if (largeParent.getVisibility() == View.VISIBLE) {
			largeParent.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void getPhotoList() {
		new GetPhotosTask().execute();
	}

	/**
	 * Fills photoList off the UI thread. The list adapter is created only in onPostExecute, so the
	 * ListView never reads photoList while it is still being filled.
	 */
	private class GetPhotosTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(SelectPhotosActivity.this);
			dialog.setMessage(getResources().getString(R.string.solmenex_loading_photo));
			dialog.setCancelable(false);
			// The dialog is still created but not shown if the activity is already finishing.
			if (!isFinishing()) {
				dialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			int sdk = Build.VERSION.SDK_INT;
			Cursor cursor = null;
			try {
				// The MediaStore WIDTH column exists from API 16. Newer devices list only JPEGs
				// wider than 200 pixels, and older ones list JPEG and PNG of any size, newest
				// first in both cases.
				if (sdk >= 16) {
					cursor = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA, Media.MIME_TYPE,
							Media.WIDTH }, "(" + Media.MIME_TYPE + " = 'image/jpeg') and " + Media.WIDTH + " > 200",
							null, Media.DATE_ADDED + " DESC");
				} else {
					cursor = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA, Media.MIME_TYPE },
							"(" + Media.MIME_TYPE + " = 'image/jpeg' " + "or " + Media.MIME_TYPE + " = 'image/png')",
							null, Media.DATE_ADDED + " DESC");
				}
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String image_path = cursor.getString(0);
						File file = new File(image_path);
						// Rows can name files that are gone; length > 1 drops missing and empty
						// files. The id is 0, and the full image path fills both path fields of
						// ThumbBean.
						if(file.exists() && file.length()>1){
							ThumbBean thumb = new ThumbBean(0, image_path, image_path);
							photoList.add(thumb);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}
			initPhotoListView();
			// The footer shows how many photos were loaded, not how many are selected.
			String footerString = String.format(getResources().getString(R.string.solmenex_select_photos_max),
					photoList.size());
			mFootTextView.setText(footerString);
		}
	}

	private void initPhotoListView() {
		// The adapter is built once; a later run would only notify it of photoList's new contents.
		if (mPhotoListAdapter == null) {
			mPhotoListAdapter = new SelectPhotoListAdapter(photoList, mSelectedPhotoList, this);
			mPhotoListView.setAdapter(mPhotoListAdapter);
			mPhotoListAdapter.setMaxCount(maxCount);
			mPhotoListAdapter.setSelectPhotoListerner(new SelectPhotoListerner() {

				@Override
				public void onSelectPhoto(boolean isSelect, int position) {
					// Adding appends and removing goes by ThumbBean.equals through
					// ArrayList.remove(Object), so the strip keeps photos in the order they were
					// picked.
					if (isSelect) {
						mSelectedPhotoList.add(photoList.get(position));
					} else {
						mSelectedPhotoList.remove(photoList.get(position));
					}
					selectedCountTextview.setText(getCountText(mSelectedPhotoList.size()));
					pagerAdapter.setImageList(mSelectedPhotoList);
					pagerAdapter.notifyDataSetChanged();
					// Scrolls the strip to its last entry, the one just added.
					selectedListView.setSelection(mSelectedPhotoList.size() - 1);
					selectedPhotoListAdapter.notifyDataSetChanged();
				}
			});
		} else {
			mPhotoListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Walks the thumbnail table instead of the image table. The cursor is handed to getColumnData,
	 * which expects this exact column order.
	 */
	private void findPhotos() {
		String[] projection = new String[] { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
		getColumnData(cursor);
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Returns the DATA path of the first thumbnail row for the image, or null if there is none.
	 * For id 42 the selection reads "image_id = 42".
	 */
	private String getThumbnailPath(int imageId) {
		Cursor cursor = null;
		try {
			cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, new String[] { Thumbnails.DATA }, String.format(
					"%s = %d", Thumbnails.IMAGE_ID, imageId), null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * For each thumbnail row whose file exists, a second query on Media._ID fetches the full image
	 * path and pairs it with the thumbnail path. An exception in that lookup is caught, so only
	 * that row is skipped.
	 */
	private void getColumnData(Cursor cur) {

		if (cur.moveToFirst()) {

			int image_id;
			String image_path;

			do {
				// Get the field values
				cur.getInt(0);
				image_id = cur.getInt(1);
				image_path = cur.getString(2);

				File file = new File(image_path);
				if (!file.exists()) {
					// In a do-while, continue jumps to the loop condition, so moveToNext still
					// advances past this row.
					continue;
				}
				String[] projection = { Media._ID, Media.DATA };
				Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, projection, Media._ID + "=" + image_id, null,
						null);
				try {
					if (cursor != null) {
						cursor.moveToFirst();
						String path = cursor.getString(1);
						ThumbBean thumb = new ThumbBean(image_id, image_path, path);
						photoList.add(thumb);
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
				}

			} while (cur.moveToNext());

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the camera request is started from here, so the request code is not checked. A
		// cancelled capture deletes the empty row inserted by startCature.
		if (resultCode == RESULT_OK) {
			new ParserImageTask().execute();
		} else if (mPhotoUri != null) {
			cr.delete(mPhotoUri, null, null);
		}
	}

	/**
	 * Resolves the camera row on a background thread and returns its MediaStore id, or null when
	 * the row cannot be read.
	 */
	private class ParserImageTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog;
		private String thumbnailPath;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				dialog = new ProgressDialog(SelectPhotosActivity.this);
				dialog.setMessage(getResources().getString(R.string.solmenex_loading_photo));
				dialog.show();
				dialog.setCancelable(false);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Cursor cursor = null;
			try {
				cursor = cr.query(mPhotoUri, new String[] { Media.DATA, Media._ID }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						mCameraPhotoFilePath = cursor.getString(0);
						int id = cursor.getInt(1);
						// The thumbnail may not exist yet for a fresh photo; the full image path
						// then serves as the thumbnail too.
						thumbnailPath = getThumbnailPath(id);
						if(TextUtils.isEmpty(thumbnailPath)){
							thumbnailPath = mCameraPhotoFilePath;
						}
						return id;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}
			if (!TextUtils.isEmpty(mCameraPhotoFilePath)) {
				File file = new File(mCameraPhotoFilePath);
				if (file.exists()) {
					Uri fileUri = Uri.fromFile(file);
					 // Asks the media scanner to index the new file so it appears in the
					 // MediaStore and the gallery.
					 sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					 fileUri));
					int imageId = result;
					ThumbBean thumb = new ThumbBean(imageId,thumbnailPath, mCameraPhotoFilePath);
					// The camera shot is appended after the current selection and written to the
					// shared list without pressing confirm.
					mThumbList.clear();
					mThumbList.addAll(mSelectedPhotoList);
					mThumbList.add(thumb);
					setResult(RESULT_OK);
					finish();
				}
			} else {
				ToastManager.makeToast(SelectPhotosActivity.this,
						getResources().getString(R.string.solmenex_take_photo_error));
			}
		}
	}

	private void startCature() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues cv = new ContentValues();
		// Inserting empty ContentValues creates a MediaStore row whose Uri becomes EXTRA_OUTPUT,
		// so the camera writes the picture into that row.
		mPhotoUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, cv);
		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 1); // 设置摄像头默认图像为竖向
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("添加照片");
		ImageView goback = (ImageView) findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top-left button opens the camera here. Once the selection has reached
				// maxCount, a toast is shown instead.
				if (mSelectedPhotoList.size() >= maxCount) {
					ToastManager.makeToast(SelectPhotosActivity.this,
							getResources().getString(R.string.solmenex_max_40_photos));
				} else {
					startCature();
				}
			}
		});
		goback.setVisibility(View.VISIBLE);
		ImageView rightButton = (ImageView) findViewById(R.id.top_right_button);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without writing the selection back, so the caller gets the default
				// RESULT_CANCELED.
				finish();
			}
		});
	}

}
