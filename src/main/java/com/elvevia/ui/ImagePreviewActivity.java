/*
 * Launches the camera to save a full-size photo into a timestamped JPEG under the app's camera
 * folder, decodes it at reduced size, and lets the user tint it from a horizontal strip of tone
 * filters. A tapped filter runs in an ImageTask off the UI thread. While it runs, the task marks
 * its strip item as loading through the adapter. When it finishes, it replaces mBitmap and the
 * shown image. The first entry, which has no filter, restores the source. mSrcBitmap stays the
 * input to every filter, while mBitmap is what commit writes back over the photo file.
 */
package com.elvevia.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvevia.R;
import com.elvevia.imagefilter.ColorToneFilter;
import com.elvevia.imagefilter.IImageFilter;
import com.elvevia.imagefilter.Image;
import com.elvevia.util.Constants;
import com.elvevia.util.FileManager;
import com.elvevia.util.ImageUtils;
import com.elvevia.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity {
	private TextView mTakePhoto, mPreview, mCommit;
	private HorizontalListView mHorizontalListView;
	private ArrayList<FilterInfo> mFilterList;
	private ImageFilterAdapter mAdapter;
	private ImageView mImageView;
	/**
	 * The image currently shown and written on commit; it can be the very same object as
	 * mSrcBitmap.
	 */
	private Bitmap mBitmap;
	private Bitmap mSrcBitmap;
	private File mPhotoAbsoluteFile; // 拍照后保存在sd卡的路径
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview);
		mTakePhoto = (TextView) findViewById(R.id.re_take_photo);
		mPreview = (TextView) findViewById(R.id.preview);
		mCommit = (TextView) findViewById(R.id.commit);
		
		mCommit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Commit overwrites the captured JPEG in place with whatever is shown; a write
				// failure is only printed and the screen stays open.
				if(mBitmap!=null && mPhotoAbsoluteFile!=null){
					try {
						ImageUtils.write(mBitmap, mPhotoAbsoluteFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		mHorizontalListView = (HorizontalListView) findViewById(R.id.listview);
		mImageView = (ImageView) findViewById(R.id.preview_image);
		initFilterList();
		initHorizontalListView();
		// A recreated screen keeps the file the camera was given and shows the photo already in it.
		if(savedInstanceState == null){
			takePhoto();
		}else{
			mPhotoAbsoluteFile = (File) savedInstanceState.getSerializable("photo");
			if(mPhotoAbsoluteFile.exists()){
				// Calling the result handler directly decodes the existing file as if the camera
				// had just returned; the null intent is harmless because the handler reads only
				// the file.
				onActivityResult(Constants.REQUEST_CODE_LAUNCHCAMERA, RESULT_OK, null);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the file is kept; the bitmaps are rebuilt from it in onCreate.
		outState.putSerializable("photo", mPhotoAbsoluteFile);
	}
	
	private void initHorizontalListView(){
		mAdapter = new ImageFilterAdapter();
		mHorizontalListView.setAdapter(mAdapter);
		mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Index 0 has a null filter, so it swaps back to the source without a task; the
				// other entries need a decoded source, so taps before the photo loads do nothing.
				if(mFilterList.get(position).filter == null){
					mBitmap = mSrcBitmap;
					mImageView.setImageBitmap(mSrcBitmap);
				}else if(mSrcBitmap != null){
					// Earlier tasks are not cancelled on a new tap, so whichever finishes last
					// sets the shown image and clears the loading marker.
					new ImageTask(position).execute();
				}
			}
		});
	}
	
	private void takePhoto(){
	    String filename = Long.toString(System.currentTimeMillis()) + ".jpg";
	    // Nothing else assigns the camera folder; it goes beside the app's other folders.
	    Constants.IMAGE_PATH_CAMERA = FileManager.ROOT_PATH + "/" + Constants.IMAGE_FOLDER_CAMERA;
	    mPhotoAbsoluteFile = new File(Constants.IMAGE_PATH_CAMERA, filename);
	    // The folder must exist before the camera app is handed a file URI inside it.
	    FileManager.makeDirs(mPhotoAbsoluteFile.getParent());
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    Uri imageUri = Uri.fromFile(mPhotoAbsoluteFile);
	    // EXTRA_OUTPUT makes the camera write the full image to this file instead of returning it
	    // in the result intent, which is why the result handler ignores data.
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	    startActivityForResult(intent, Constants.REQUEST_CODE_LAUNCHCAMERA);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode==Constants.REQUEST_CODE_LAUNCHCAMERA){
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			// This first decode only fills bounds into opts; its result is discarded and no
			// dimension is read from it afterwards.
			opts.inJustDecodeBounds = true;
			// A sample size of 4 keeps every fourth pixel in each direction, so a 4000x3000 photo
			// decodes to about 1000x750, roughly a sixteenth of the memory.
			opts.inSampleSize = 4;
			BitmapFactory.decodeFile(mPhotoAbsoluteFile.getAbsolutePath(), opts);
			opts.inJustDecodeBounds = false;
			opts.inInputShareable = true;
			// These two flags let older Android versions reclaim the decoded pixel memory; newer
			// versions ignore them.
			opts.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(mPhotoAbsoluteFile.getAbsolutePath(), opts);
			// Only the bitmap currently shown is recycled before both fields are pointed at the
			// new decode.
			if(mBitmap!=null && !mBitmap.isRecycled()){
				mBitmap.recycle();
			}
			
			mBitmap = bitmap;
			mSrcBitmap = bitmap;
			mImageView.setImageBitmap(mBitmap);
		}
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both fields may refer to one bitmap, so the isRecycled checks keep it from being
		// recycled twice.
		if(mBitmap!=null && !mBitmap.isRecycled()){
			mBitmap.recycle();
		}
		if(mSrcBitmap!=null && !mSrcBitmap.isRecycled()){
			mSrcBitmap.recycle();
		}
		
	}
	
	/**
	 * The list is cleared and refilled in place, so the adapter keeps a valid reference. Strip
	 * position equals list index, and index 0 must keep its null filter for the restore branch in
	 * the click handler.
	 */
	private void initFilterList(){
		if(mFilterList == null){
			mFilterList = new ArrayList<FilterInfo>();
		}else{
			mFilterList.clear();
		}
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "无", null));
		// Every tone filter here takes the same second argument, 192; only the colour differs
		// between entries.
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "green", new ColorToneFilter(0x00FF00,192)));
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "red", new ColorToneFilter(0xFF0000,192)));
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "blue", new ColorToneFilter(0x0000FF,192)));
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "黑白", new ColorToneFilter(0x5D5D5D,192)));
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "岁月", new ColorToneFilter(0xEFA544,192)));
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "清新", new ColorToneFilter(0x40D11D,192)));
		mFilterList.add(new FilterInfo(R.drawable.imagefilter_src, "冲印", new ColorToneFilter(0x15D2F5,192)));
	}
	
	/**
	 * The filter is fixed at construction. The task takes no parameters and reads mSrcBitmap
	 * directly.
	 */
	public class ImageTask extends AsyncTask<Bitmap, Void, Bitmap>{

		private IImageFilter filter;
		private int position;
		private long start;
		
		public ImageTask(int position) {
			this.filter = mFilterList.get(position).filter;
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks this task's strip item so that getView shows its progress bar while processing
			// runs.
			mAdapter.setLoadingPosition(position);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			Bitmap tempBitmap = null;
			// process returns the filtered Image, and copyPixelsFromBuffer is called before
			// getImage reads the bitmap out of it.
			Image img = new Image(mSrcBitmap);
			if(filter!=null){
				img = filter.process(img);
				img.copyPixelsFromBuffer();
				tempBitmap = img.getImage();
			}
			// Stays null only when the filter is null, a case the click handler never sends here.
			return tempBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// -1 matches no position, so every progress bar is hidden on the next redraw.
			mAdapter.setLoadingPosition(-1);
			mAdapter.notifyDataSetChanged();
			// A null result leaves the current image unchanged; otherwise it is what commit writes.
			if(result!=null){
				mBitmap = result;
				mImageView.setImageBitmap(result);
			}
		}
		
	}
	
	private class ImageFilterAdapter extends BaseAdapter{

		/**
		 * Index of the item whose progress bar is visible; -1 means none.
		 */
		private int loadingPosition = -1;
		@Override
		public int getCount() {
			return mFilterList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setLoadingPosition(int position){
			this.loadingPosition = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Reused rows carry their Holder as a tag, so the findViewById lookups run only once
			// per inflated row.
			if(convertView!=null && convertView.getTag()!=null){
				holder = (Holder) convertView.getTag();
			}else{
				convertView = LayoutInflater.from(ImagePreviewActivity.this).inflate(R.layout.imagefilter_item, null);
				holder = new Holder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.progressbar = (ProgressBar) convertView.findViewById(R.id.progressbar);
				convertView.setTag(holder);
			}
			
			FilterInfo filter = mFilterList.get(position);
			
			// Every entry uses the same drawable as its icon, so the items differ only by their
			// label.
			holder.imageView.setImageResource(filter.filterID);
			holder.nameView.setText(filter.name);
			if(position == loadingPosition){
				holder.progressbar.setVisibility(View.VISIBLE);
			}else{
				holder.progressbar.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class Holder{
			private ImageView imageView;
			private TextView nameView;
			private ProgressBar progressbar;
		}
		
	}
	
	private class FilterInfo{
		public int filterID;
		public IImageFilter filter;
		
		private String name;
		
		public FilterInfo(int filterID, String name, IImageFilter filter) {
			super();
			this.filterID = filterID;
			this.filter = filter;
			this.name = name;
		}
		
	}
	
}
