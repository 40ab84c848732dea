/*
 * Lets the user pick photos from the current album and passes them to ShareActivity. One selection
 * list, mSelectedPhotos, is handed to the grid and strip adapters and read directly by the pager
 * adapter. A tap in the grid edits that list itself, so the callback only has to refresh the
 * strip, the pager and the count text. Tapping a strip item opens the full-size pager at that
 * index, and tapping a page hides the pager again. The share button builds a JSON array of the
 * selection plus a preview URL and cached file path for the first photo, starts ShareActivity and
 * finishes.
 */
package com.elvevia.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevia.MyApplication;
import com.elvevia.R;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.ui.BaseActivity;
import com.elvevia.ui.SelectedPhotoListAdapter;
import com.elvevia.ui.ShareActivity;
import com.elvevia.util.ImageUtils;
import com.elvevia.util.ToastManager;
import com.elvevia.util.ZoeUtils;
import com.elvevia.view.HorizontalListView;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

public class ShareSelectPhotoActivity extends BaseActivity {

	/**
	 * The album's photo list as returned by the application object; the grid's row count, the
	 * footer total and the select-all comparison all depend on its size.
	 */
	private ArrayList<Photo> mPhotos;
	/**
	 * Passed to the grid and strip adapters and read by the pager adapter, so every change to it
	 * must be followed by notifyDataSetChanged on the views that show it.
	 */
	private ArrayList<Photo> mSelectedPhotos = new ArrayList<Photo>();

	private ListView mPhotoListView;
	private HorizontalListView mSelectedListView;
	private ViewPager mSelectedViewPager;
	private ShareSelectPhotoAdapter mSelectAdapter;
	private SelectedViewPagerAdapter mViewPagerAdapter;

	private SelectedPhotoListAdapter mPhotoSelectedAdapter;

	private TextView mSelectedTips;
	Button mSelectAllBtn;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.share_select_photo );
		// Must be set before initViews, which reads mPhotos for the footer count and the grid
		// adapter.
		mPhotos = MyApplication.mAlbumApplication.getAlbum().getPhotos();
		initViews();
		// Shows the starting count, which is 0 because the selection begins empty.
		updateTips();
	}

	private void initViews()
	{
		Button goback = (Button)findViewById( R.id.goback );

		goback.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );

		TextView topTitle = (TextView)findViewById( R.id.top_title );

		topTitle.setText( "选择照片" );

		mSelectAllBtn = (Button)findViewById( R.id.top_right_button );

		mSelectAllBtn.setText( "全选" );

		mSelectAllBtn.setTextColor( 0xFF6E6E6E );

		mSelectAllBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// Toggle decided by size: for example, with 3 of 10 selected, all 10 become
				// selected, and with 10 of 10 selected the list is emptied back to 0.
				if ( mSelectedPhotos.size() != mPhotos.size() )
				{
					// Clearing first stops photos that are already selected from being added a
					// second time by addAll.
					mSelectedPhotos.clear();
					mSelectedPhotos.addAll( mPhotos );
					// Only repaints overlays on rows already built; rows built later take their
					// state from mSelectedPhotos in getView.
					mSelectAdapter.updateSelectAll();
					mSelectAllBtn.setText( "取消" );
				}
				else
				{
					mSelectedPhotos.clear();
					mSelectAdapter.cancelSelectAll();
					mSelectAllBtn.setText( "全选" );
				}
				mPhotoSelectedAdapter.notifyDataSetChanged();
				if ( mViewPagerAdapter != null )
				{
					mViewPagerAdapter.notifyDataSetChanged();
				}
				updateTips();
			}
		} );

		Button share = (Button)findViewById( R.id.share );

		share.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// share() reads get(0), so an empty selection is stopped here with a toast
				// instead.
				if ( mSelectedPhotos.isEmpty() )
				{
					ToastManager.makeToast( ShareSelectPhotoActivity.this, "请选择分享图片！" );
				}
				else
				{
					share();
				}
			}
		} );

		// Footer text carries the total count, for example 37 for a 37-photo album, in a row 50dp
		// high.
		String footerString = String.format( "共%d张照片", mPhotos.size() );

		TextView footView = new TextView( ShareSelectPhotoActivity.this );

		footView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT,
				ZoeUtils.Dp2Px( ShareSelectPhotoActivity.this, 50.0F ) ) );

		footView.setText( footerString );

		footView.setGravity( Gravity.CENTER );

		footView.setTextSize( 16 );

		mPhotoListView = (ListView)findViewById( R.id.photo_listview );

		mPhotoListView.addFooterView( footView );

		/**
		 * --- selected views
		 */
		mSelectedListView = (HorizontalListView)findViewById( R.id.selected_photo_listview );

		mSelectedViewPager = (ViewPager)findViewById( R.id.selected_photo_viewpager );

		mSelectedTips = (TextView)findViewById( R.id.selected_photo_tips );

		// Strip thumbnails use a quarter of screenWidth, the same size the four-column grid
		// requests.
		mPhotoSelectedAdapter = new SelectedPhotoListAdapter( mSelectedPhotos, this, screenWidth / 4 );

		mSelectedListView.setAdapter( mPhotoSelectedAdapter );

		mSelectedListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent,
					View view,
					int position,
					long id )
			{
				// The pager stays hidden until a strip item is tapped; strip and pager both index
				// mSelectedPhotos, so the same position opens the same photo.
				mSelectedViewPager.setVisibility( View.VISIBLE );
				mSelectedViewPager.setCurrentItem( position );
			}
		} );

		/**
		 * ---all shows views
		 */
		mSelectAdapter = new ShareSelectPhotoAdapter( this, mPhotos, mSelectedPhotos,
				new ShareSelectPhotoAdapter.OnItemClickListener() {
					@Override
					public void onClick()
					{
						// The grid adapter has already added or removed the photo before this
						// runs, so only the other views and the count are refreshed.
						mViewPagerAdapter.notifyDataSetChanged();
						mPhotoSelectedAdapter.notifyDataSetChanged();
						updateTips();
					}
				}, screenWidth / 4 );

		mPhotoListView.setAdapter( mSelectAdapter );

		mViewPagerAdapter = new SelectedViewPagerAdapter();
		mSelectedViewPager.setAdapter( mViewPagerAdapter );
	}

	private void updateTips()
	{
		// Html.fromHtml lets the count be coloured inside the sentence.
		mSelectedTips.setText( Html.fromHtml( String.format(
				"您已经选择了<font color='#4e4e4e'>%d</font>张照片，点击预览大图", mSelectedPhotos.size() ) ) );
	}

	/**
	 * Precondition: at least one photo is selected, because the first photo supplies the preview
	 * URL and the local path.
	 */
	private void share()
	{
		Intent intent = new Intent( ShareSelectPhotoActivity.this, ShareActivity.class );
		String imageUrl = ImageUtils.getPhotoUrl( mSelectedPhotos.get( 0 ), screenWidth / 4 );
		intent.putExtra( "photo_url", imageUrl );

		// The URL's path and the first photo's album id are passed to the HTTP client's cacher,
		// and the absolute path of the returned File goes into the intent.
		intent.putExtra( "photo_local_path", ( (MyApplication)getApplicationContext() ).getHttpClient()
				.getCacher()
				.getFile( new HttpGet( imageUrl ).getURI().getPath(), mSelectedPhotos.get( 0 ).getAlbumId() )
				.getAbsolutePath() );

		// JSON is built by hand: each photo becomes an object followed by a comma, so two photos
		// give [{...},{...}, before the trailing comma is replaced.
		StringBuilder sb = new StringBuilder( "[" );

		for (Photo photo : mSelectedPhotos)
		{
			sb.append( "{\"_id\":\"" ).append( photo.getId() )
					.append( "\",\"path\":\"" ).append( photo.getPath() )
					.append( "\",\"extension\":\"" ).append( photo.getExtension() )
					.append( "\",\"length\":" ).append( photo.getLength() )
					.append( ",\"width\":" ).append( photo.getWidth() )
					.append( ",\"height\":" ).append( photo.getHeight() ).append( "}," );
		}

		// A length above 1 means at least one object was appended, so the last character is a
		// comma to swap for the closing bracket.
		if ( sb.length() > 1 )
		{
			sb.deleteCharAt( sb.length() - 1 );
			sb.append( "]" );
		}

		intent.putExtra( "photo_string", sb.toString() );

		// The message names the album when isFromApp is true and the customer otherwise, followed
		// by the selected count.
		intent.putExtra( "sharemessage", String.format( "%s刚分享了%d个美好瞬间，快打开看看吧~",
				MyApplication.mAlbumApplication.getAlbum().isFromApp() ?
						MyApplication.mAlbumApplication.getAlbum().getName() :
						MyApplication.mAlbumApplication.getCustomer().getName(), mSelectedPhotos.size() ) );

		ShareSelectPhotoActivity.this.startActivity( intent );
		// Finishing takes the picker off the back stack, so leaving ShareActivity does not return
		// here.
		ShareSelectPhotoActivity.this.finish();
	}

	/**
	 * Full-size preview pages, one for each selected photo, in the same order as mSelectedPhotos.
	 */
	private class SelectedViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount()
		{
			return mSelectedPhotos.size();
		}

		@Override
		public int getItemPosition( Object object )
		{
			// A page's photo can change with the selection, so every page is rebuilt on a change.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			Photo photo = mSelectedPhotos.get( position );
			View v = LayoutInflater.from( ShareSelectPhotoActivity.this ).inflate( R.layout.solmenex_large_photo, null );

			ImageView imageView = (ImageView)v.findViewById( R.id.imageView2 );
			ImageView mark = (ImageView)v.findViewById( R.id.play_mark );

			// A photo whose extension is mp4 gets the play mark; a null or empty extension counts
			// as a still photo.
			if ( !TextUtils.isEmpty( photo.getExtension() ) && photo.getExtension().equals( "mp4" ) )
			{
				mark.setVisibility( View.VISIBLE );
			}
			else
			{
				mark.setVisibility( View.GONE );
			}

			// Pages request width 720; the old bitmap is cleared and the URL tag set before the
			// load starts.
			String url = ImageUtils.getPhotoUrl( photo, 720 );
			imageView.setTag( url );
			imageView.setImageBitmap( null );
			imageView.setVisibility( View.VISIBLE );
			ImageAsyncTask task = new ImageAsyncTask( ShareSelectPhotoActivity.this, imageView, photo.getAlbumId() );
			task.execute( url );

			v.setTag( position );

			container.addView( v );

			// Tapping a page closes the whole pager and leaves the strip showing.
			v.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v )
				{
					mSelectedViewPager.setVisibility( View.GONE );
				}
			} );

			return v;
		}

		@Override
		public boolean isViewFromObject( View view, Object object )
		{
			// The key object for each page is its own root view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object )
		{
			View view = (View)object;
			ImageView imageView = (ImageView)view.findViewById( R.id.imageView2 );
			// Drops the bitmap reference before the page is taken out of the container.
			imageView.setImageBitmap( null );
			container.removeView( view );
		}

	}

}
