/*
 * Shows the album as a list whose rows each hold four photo cells, and toggles a photo's selection
 * when its cell is tapped. The selection is the caller's list, which this adapter edits in place;
 * each cell's check overlay mirrors that list and is reset from it in getView. After every toggle
 * the listener is called so the owner can refresh its other views. Every row holder ever built is
 * kept, so select-all and cancel can repaint overlays on rows already on screen without rebinding
 * them.
 */
package com.elvevia.ui.share;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvevia.R;
import com.elvevia.bin.Photo;
import com.elvevia.imagecache.ImageAsyncTask;
import com.elvevia.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ShareSelectPhotoAdapter extends BaseAdapter {

	private ArrayList<Photo> mPhotos;
	private ArrayList<Photo> mSelectedPhotos;

	/**
	 * Photos per row; the loop in getView and the Holder's slots are fixed at four, so this value
	 * must stay 4.
	 */
	private int mColoum = 4;

	private Context mContext;

	private OnItemClickListener mListener;

	/**
	 * Width requested for each thumbnail URL; the activity passes a quarter of its screenWidth.
	 */
	private int screenWidth;

	/**
	 * Cached views for one row: the image, play mark and selection overlay of each of its four
	 * cells.
	 */
	class Holder {
		public ImageView img1;
		public ImageView img2;
		public ImageView img3;
		public ImageView img4;

		public ImageView mark1;
		public ImageView mark2;
		public ImageView mark3;
		public ImageView mark4;

		public LinearLayout selectImage1;
		public LinearLayout selectImage2;
		public LinearLayout selectImage3;
		public LinearLayout selectImage4;
	}

	/**
	 * Every holder created is kept here and none is removed; Holder does not override equals, so
	 * the set compares by identity.
	 */
	HashSet<Holder> allHolders = new HashSet<Holder>();

	public ShareSelectPhotoAdapter( Context context, ArrayList<Photo> photos, ArrayList<Photo> selectedPhotos,
			OnItemClickListener listener, int screenWidth )
	{
		mPhotos = photos;
		mSelectedPhotos = selectedPhotos;
		mContext = context;
		this.screenWidth = screenWidth;
		mListener = listener;
	}

	@Override
	public int getCount()
	{
		// Rounds up so a partial last row still appears: 10 photos give ceil(2.5) = 3 rows, and 0
		// photos give 0.
		return (int)Math.ceil( mPhotos.size() / (float)mColoum );
	}

	@Override
	public Object getItem( int pos )
	{
		// Each row holds up to four photos, so no single item stands for a position; null and 0
		// are returned.
		return null;
	}

	@Override
	public long getItemId( int pos )
	{
		return 0;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		Holder holder;
		// A recycled row is reused only if it carries a Holder tag; otherwise a new row is
		// inflated and its holder recorded.
		if ( convertView != null && convertView.getTag() != null )
		{
			holder = (Holder)convertView.getTag();
		}
		else
		{
			holder = new Holder();
			convertView = LayoutInflater.from( mContext ).inflate( R.layout.share_select_photo_list_item, null );
			holder.img1 = (ImageView)convertView.findViewById( R.id.img1 );
			holder.img2 = (ImageView)convertView.findViewById( R.id.img2 );
			holder.img3 = (ImageView)convertView.findViewById( R.id.img3 );
			holder.img4 = (ImageView)convertView.findViewById( R.id.img4 );

			holder.mark1 = (ImageView)convertView.findViewById( R.id.play_mark1 );
			holder.mark2 = (ImageView)convertView.findViewById( R.id.play_mark2 );
			holder.mark3 = (ImageView)convertView.findViewById( R.id.play_mark3 );
			holder.mark4 = (ImageView)convertView.findViewById( R.id.play_mark4 );

			holder.selectImage1 = (LinearLayout)convertView.findViewById( R.id.select_img1 );
			holder.selectImage2 = (LinearLayout)convertView.findViewById( R.id.select_img2 );
			holder.selectImage3 = (LinearLayout)convertView.findViewById( R.id.select_img3 );
			holder.selectImage4 = (LinearLayout)convertView.findViewById( R.id.select_img4 );

			allHolders.add( holder );
			convertView.setTag( holder );
		}

		for (int i = 0; i < 4; i++)
		{
			ImageView image = null;
			LinearLayout selectLayout = null;
			ImageView mark = null;
			switch ( i )
			{
			case 0:
				image = holder.img1;
				selectLayout = holder.selectImage1;
				mark = holder.mark1;
				break;
			case 1:
				image = holder.img2;
				selectLayout = holder.selectImage2;
				mark = holder.mark2;
				break;
			case 2:
				image = holder.img3;
				selectLayout = holder.selectImage3;
				mark = holder.mark3;
				break;
			case 3:
				image = holder.img4;
				selectLayout = holder.selectImage4;
				mark = holder.mark4;
				break;
			}

			if ( image != null )
			{
				image.setImageBitmap( null );
				// Cell i of row position shows photo 4 * position + i, so row 2, cell 3 shows
				// photo 11.
				int index = mColoum * position + i;
				// Cells past the last photo are hidden; setting the image to GONE is also what
				// keeps updateSelectAll from checking them.
				if ( index >= mPhotos.size() )
				{
					// The image is cleared first so a recycled cell does not show the previous
					// photo while the new one loads.
					image.setVisibility( View.GONE );
					selectLayout.setVisibility( View.INVISIBLE );
				}
				else
				{
					image.setVisibility( View.VISIBLE );

					// The listener reads its photo and overlay from view tags rather than captured
					// locals, so after a recycle it acts on the values set by the latest bind.
					image.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v )
						{
							Photo photo = (Photo)v.getTag( R.id.tag_second );
							LinearLayout selectLayout = (LinearLayout)v.getTag( R.id.tag_first );
							// Removes the photo if it is selected and adds it otherwise, updates
							// the overlay at once, then notifies the owner.
							if ( mSelectedPhotos.contains( photo ) )
							{
								mSelectedPhotos.remove( photo );
								selectLayout.setVisibility( View.INVISIBLE );
							}
							else
							{
								mSelectedPhotos.add( photo );
								selectLayout.setVisibility( View.VISIBLE );
							}
							if ( mListener != null )
								mListener.onClick();
						}
					} );

					Photo photo = mPhotos.get( index );
					String url = ImageUtils.getPhotoUrl( photo, screenWidth );
					// The untagged slot holds the URL; the two keyed tags hold the photo and its
					// overlay for the click listener.
					image.setTag( url );
					image.setTag( R.id.tag_second, photo );
					image.setTag( R.id.tag_first, selectLayout );
					ImageAsyncTask task = new ImageAsyncTask( mContext, image, photo.getAlbumId() );
					task.execute( url );

					// Overlay state is read again from the selection list on every bind, because a
					// recycled row may still show another photo's state.
					if ( !mSelectedPhotos.contains( photo ) )
					{
						selectLayout.setVisibility( View.INVISIBLE );
					}
					else
					{
						selectLayout.setVisibility( View.VISIBLE );
					}

					if ( !TextUtils.isEmpty( photo.getExtension() ) && photo.getExtension().equals( "mp4" ) )
					{
						mark.setVisibility( View.VISIBLE );
					}
					else
					{
						mark.setVisibility( View.GONE );
					}
				}
			}
		}

		return convertView;
	}

	public void updateSelectAll()
	{
		for (Holder holder : allHolders)
		{
			// Only cells with a visible image get the overlay, so the empty cells of a partial
			// last row stay unchecked.
			if(holder.img1.getVisibility() == View.VISIBLE)
				holder.selectImage1.setVisibility( View.VISIBLE );
			if(holder.img2.getVisibility() == View.VISIBLE)
				holder.selectImage2.setVisibility( View.VISIBLE );
			if(holder.img3.getVisibility() == View.VISIBLE)
				holder.selectImage3.setVisibility( View.VISIBLE );
			if(holder.img4.getVisibility() == View.VISIBLE)
				holder.selectImage4.setVisibility( View.VISIBLE );
		}
	}

	public void cancelSelectAll()
	{
		for (Holder holder : allHolders)
		{
			holder.selectImage1.setVisibility( View.INVISIBLE );
			holder.selectImage2.setVisibility( View.INVISIBLE );
			holder.selectImage3.setVisibility( View.INVISIBLE );
			holder.selectImage4.setVisibility( View.INVISIBLE );
		}
	}

	/**
	 * Called after each tap has already changed the selection list.
	 */
	public interface OnItemClickListener {

		void onClick();
	}
}
