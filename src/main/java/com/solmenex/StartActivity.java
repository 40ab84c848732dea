/*
 * Shows the start screen: a close button, a make button that opens SortActivity, a feedback link,
 * and a grid of albums already saved for this device. onCreate builds the views, creates the
 * temporary image folder and sets up SolmeNex upload info. It then starts GetAlbumTask, which
 * fetches albums in the background, fills mVAlbums and calls updateGridView. checkBuild may offer
 * to resume an unfinished build. The screen closes when any child activity returns RESULT_OK, or
 * on resume once SolmeNex reports isNull.
 */
package com.solmenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.bean.AlbumMaterialBean;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.image.ImageManager;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.solmenex.ui.BuildElveViaActivity;
import com.solmenex.ui.share.ShareActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.LayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * wxb sdk入口
 */
public class StartActivity extends BaseActivity{

	/**
	 * Wraps the album grid. It is hidden while no albums are loaded, and its height is set once
	 * from the album count.
	 */
	private LinearLayout mGridLinearLayout;

	private GridView mElveviaGridView;
	/**
	 * Albums parsed from the server response, in response order. Grid positions index directly
	 * into this list, and only GetAlbumTask appends to it.
	 */
	private ArrayList<AlbumMaterialBean> mVAlbums = new ArrayList<AlbumMaterialBean>();
	/**
	 * Created on the first non-empty update; while it is null, updateGridView knows it still has
	 * to size the container.
	 */
	private ElveViaAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_activity_main);
		
		initViews();
		FileManager.makeDirs(FileManager.IMAGE_TEMP_PATH);
		
		// Runs before the task starts because the task reads the device id from SolmeNex's upload
		// info.
		SolmeNex.getInstance().initWXBUploadInfo(this, false);
		
		// The fetch runs off the main thread; the grid changes only when onPostExecute has parsed
		// at least one album.
		new GetAlbumTask().execute(new Void[0]);
		
		checkBuild();
		
	}
	
	/**
	 * The dialog appears only when SolmeNex reports unfinished build work. Continuing opens
	 * BuildElveViaActivity and closes this screen; declining clears the saved build state and the
	 * upload info.
	 */
	private void checkBuild(){
		if(SolmeNex.getInstance().hasElveViaToBuild(this)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.solmenex_elvevia_continue_build_tips));
			builder.setPositiveButton(getResources().getString(R.string.solmenex_continue_make), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(StartActivity.this, BuildElveViaActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_BUILDVALBUM);
					finish();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.solmenex_cancel_make), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SolmeNex.getInstance().clearBuildFailedSharedPreference(StartActivity.this, false);
					SolmeNex.getInstance().getUploadInfo().clearAll();
				}
			});
			// Back and outside taps cannot dismiss it, so one of the two buttons must be chosen.
			builder.setCancelable(false);
			builder.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every return to the screen. Once SolmeNex reports isNull, the caller gets
		// RESULT_OK and this screen closes.
		if(SolmeNex.getInstance().isNull()){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Bitmaps are recycled and SolmeNex state is cleared before the default back handling
		// finishes the activity.
		ImageManager.getInstance().recyleAll();
		SolmeNex.getInstance().clearAll();
		super.onBackPressed();
	}
	
	private void initViews() {
		ImageButton close = (ImageButton) findViewById(R.id.top_right_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes directly; unlike onBackPressed, it does not recycle bitmaps or clear
				// SolmeNex state first.
				finish();
			}
		});
		RelativeLayout makeBtn = (RelativeLayout) findViewById(R.id.bottom_layout);
		makeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, SortActivity.class);
				// Opened for a result; an OK result closes this screen through onActivityResult.
				startActivityForResult(intent, Constants.REQUEST_CODE_SORT_ACTIVITY);
			}
		});
		
		TextView feedBack = (TextView) findViewById(R.id.feedback_tips);
		String content = "遇到问题或需要帮助," +
				"你可以<font color='#ff0000'><u>点此向我们反馈</u></font>";
		// Html.fromHtml applies the font and underline tags, so only the trailing phrase is red
		// and underlined, but the whole TextView takes the click.
		feedBack.setText(Html.fromHtml(content));
		feedBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, SolmeNexFeedBackActivity.class);
				startActivity(intent);
			}
		});
		
		mGridLinearLayout = (LinearLayout) findViewById(R.id.myvalbum_layout);
		mElveviaGridView = (GridView) findViewById(R.id.elvevia_gridview);
		mElveviaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid shows one cell per album, so the position indexes mVAlbums directly.
				AlbumMaterialBean albumMaterialBean = mVAlbums.get(position);
				Intent intent = new Intent(StartActivity.this, ShareActivity.class);
				intent.putExtra(Constants.EXTRA_SHARE_URL, albumMaterialBean.getApplicationUrl());
				// The cover path is stored relative and is joined to the fixed base URL, the same
				// way getView builds the avatar URL.
				intent.putExtra(Constants.EXTRA_SHARE_AVATAR_PATH, "http://app.photoalbum.example/" + albumMaterialBean.getCoverPath());
				intent.putExtra(Constants.EXTRA_SHARE_ALBUM_NAME, albumMaterialBean.getAlbumName());
				startActivity(intent);
				
			}
			
		});
	}
	
	/**
	 * 测试打开短信
	 */
	private void testOpenSms(){
		Uri uri = Uri.parse("smsto:10000000001");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "The SMS text");
        startActivity(it);
	}
	
	private void testOpenSms1(){
		Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("sms_body", "The SMS text");
        it.setType("vnd.android-dir/mms-sms");
        startActivity(it);
	}
	
	private void testOpenSms2(){
		String    smsBody  =  "this is a custom message" ;   
		Uri smsToUri;
		smsToUri = Uri.parse("smsto:10000000001;10000000002" );   
		Intent sendIntent =  new  Intent(Intent.ACTION_SENDTO, smsToUri);   
		sendIntent.putExtra("sms_body", smsBody);   
		startActivity(sendIntent);
	}
	
	@SuppressWarnings("deprecation")
	private void updateGridView(){
		if(mVAlbums.isEmpty()){
			mGridLinearLayout.setVisibility(View.GONE);
		} else {
			mGridLinearLayout.setVisibility(View.VISIBLE);
			if(mAdapter == null){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGridLinearLayout.getLayoutParams();
				if(mVAlbums.size() <= 3){
					params.height = LayoutUtil.GetPixelByDIP(this, 145);
				} else {
					params.height = LayoutUtil.GetPixelByDIP(this, 245);
				}
				mGridLinearLayout.setLayoutParams(params);
				mAdapter = new ElveViaAdapter();
				mElveviaGridView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child returning RESULT_OK closes this screen, whatever the request code.
		if(resultCode == Activity.RESULT_OK){
			finish();
		}
	}
	
	/**
	 * 获取已保存的小相册
	 */
	private class GetAlbumTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String uri = String.format("%salbum", "http://app.photoalbum.example/");
			
			HashMap<String, String> queryParams = new HashMap<String, String>();
			queryParams.put("query", String.format("{\"device\":\"%s\",\"video\":{\"$ne\":true}}", SolmeNex.getInstance().getUploadInfo().getDeviceId()));

			return Download.getResponseForGet(uri, queryParams);
		}
		
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty body, a false or absent success flag, or a missing or empty data array each
			// leave the list and grid unchanged.
			if(TextUtils.isEmpty(result))
				return;
			try {
				JSONObject object = new JSONObject(result);
				if(object == null || !object.optBoolean("success", false))
					return;
				JSONArray albumsArray = object.optJSONArray("data");
				if(albumsArray == null || albumsArray.length() <= 0)
					return;
				for(int i=0; i<albumsArray.length(); i++){
					JSONObject albumObject = albumsArray.getJSONObject(i);
					AlbumMaterialBean albumMaterialBean = new AlbumMaterialBean();
					// name and avatar use optString, so absent fields become empty strings instead
					// of errors; an empty avatar keeps the default image in the grid.
					albumMaterialBean.setAlbumName(albumObject.optString("name"));
					// getJSONObject and getString throw when application or its public field is
					// missing. The catch then ends the loop, so albums added earlier stay in
					// mVAlbums but updateGridView is not called.
					albumMaterialBean.setApplication(albumObject.getJSONObject("application").getString("public"));
					albumMaterialBean.setCoverPath(albumObject.optString("avatar"));
					mVAlbums.add(albumMaterialBean);
				}
				
				updateGridView();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private class ElveViaAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mVAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return mVAlbums.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A recycled view with no holder tag is treated like a new one and inflated again.
			if(convertView == null || convertView.getTag() == null){
				holder = new Holder();
				convertView = LayoutInflater.from(StartActivity.this).inflate(R.layout.solmenex_elvevia_gridview_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
				// Clears the previous album's cover from a reused cell before rebinding.
				holder.avatar.setImageBitmap(null);
			}
			
			AlbumMaterialBean albumMaterialBean = mVAlbums.get(position);
			holder.name.setText(albumMaterialBean.getAlbumName());
			// The default avatar shows until a load replaces it, and stays when the album has no
			// cover path.
			holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.solmenex_avatar_default));
			if(!TextUtils.isEmpty(albumMaterialBean.getCoverPath())){
				String path = "http://app.photoalbum.example/" + albumMaterialBean.getCoverPath();
				// The tag records which URL this cell is currently loading; a later rebind
				// overwrites it.
				holder.avatar.setTag(path);
				ImageAsyncTask task = new ImageAsyncTask(StartActivity.this, holder.avatar, "avatar");
				task.execute(new String[]{path});
			}
			
			return convertView;
		}
		
		class Holder{
			TextView name;
			ImageView avatar;
		}
		
	}
}
