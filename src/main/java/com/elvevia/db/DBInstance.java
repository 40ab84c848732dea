/*
 * Gives the app one shared gateway to the elvevia database for storing and reading HTTP cache
 * entries, galleries, albums and photos. Every public method wraps its work between registerDB and
 * closeDB, which share a reference count. The first active call opens the connection and the last
 * one to finish closes it. Multi-row writes run inside one transaction, while the clear and
 * delete-by-id methods issue plain deletes. Objects are turned into ContentValues by the
 * get*ContentValue helpers, which skip empty fields, and read back column by column in the
 * getters, where getAlbums also attaches each album's photos.
 */
package com.elvevia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvevia.bin.Album;
import com.elvevia.bin.Gallery;
import com.elvevia.bin.HttpCache;
import com.elvevia.bin.Photo;

import java.util.ArrayList;
import java.util.List;

public class DBInstance {

	/**
	 * Created lazily and guarded by the DBInstance class lock in getInstance.
	 */
	private static DBInstance INSTANCE = null;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDb;
	/**
	 * Counts the calls currently between registerDB and closeDB; the shared connection stays open
	 * while it is above zero.
	 */
	private int mReference;
	private Context mContext;

	private DBInstance(Context context) {
		// Only the application context is kept, so the singleton does not hold on to whatever
		// Activity the first caller passed in.
		mContext = context.getApplicationContext();
	}

	public static DBInstance getInstance(Context context) {
		synchronized (DBInstance.class) {
			if (INSTANCE == null) {
				INSTANCE = new DBInstance(context);
			}
			return INSTANCE;
		}
	}

	/**
	 * Only the first registration opens the database. Later ones raise the count and reuse mDb.
	 * mDBHelper is kept only once the open succeeds, so after a failed open the next call tries again.
	 */
	private synchronized void registerDB() throws SQLException {
		// The count is raised before the open, so the closeDB in each caller's finally block still
		// balances it when getWritableDatabase throws.
		mReference++;
		if (mDBHelper == null) {
			DBHelper helper = new DBHelper(mContext);
			mDb = helper.getWritableDatabase();
			mDBHelper = helper;
		}
	}

	// The database is only closed once the last registered user releases it.
	private synchronized void closeDB() {
		mReference--;
		if (mReference > 0) {
			return;
		}
		// mDBHelper is null when no open ever succeeded, and then there is nothing to close.
		if (mDBHelper != null) {
			mDb.close();
			mDBHelper.close();
			mDb = null;
			mDBHelper = null;
		}
	}

	public void insertHttpCache(HttpCache httpCache) {
		try {
			registerDB();
			ContentValues cv = new ContentValues();
			cv.put("url", httpCache.getUrl());
			cv.put("method", httpCache.getMethod());
			// Null or empty params leave the column NULL, and deleteHttpCache matches that case
			// with "params is null".
			if (!TextUtils.isEmpty(httpCache.getParams())) {
				cv.put("params", httpCache.getParams());
			}
			mDb.insert(DBHelper.TABLE_HTTPCACHE_NAME, null, cv);
		} finally {
			closeDB();
		}
	}

	public ArrayList<HttpCache> getHttpCacheList() {
		Cursor cur = null;
		ArrayList<HttpCache> list = new ArrayList<HttpCache>();
		try {
			registerDB();

			cur = mDb.query(DBHelper.TABLE_HTTPCACHE_NAME,
					new String[] { "url", "params", "method" }, null, null, null, null, null);
			HttpCache httpCache = null;
			if (cur.moveToFirst()) {
				do {
					httpCache = new HttpCache(cur.getString(0), cur.getString(1),
							cur.getString(2));
					list.add(httpCache);
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
			closeDB();
		}
		return list;
	}

	public void deleteHttpCache(List<HttpCache> httpCaches) {
		try {
			registerDB();
			// All deletes commit together: if one throws, endTransaction runs without
			// setTransactionSuccessful and rolls every delete back.
			mDb.beginTransaction();
			for (HttpCache httpCache : httpCaches) {
				// A NULL column never equals a bound value, and bind arguments may not be null, so
				// entries without params need their own "is null" clause.
				if (httpCache.getParams() == null) {
					// String.valueOf turns a null url into the text "null", which matches only
					// rows that store that text.
					mDb.delete(
							DBHelper.TABLE_HTTPCACHE_NAME,
							"url = ? and params is null",
							new String[] { String.valueOf(httpCache.getUrl()) });
				} else {
					mDb.delete(
							DBHelper.TABLE_HTTPCACHE_NAME,
							"url = ? and params = ?",
							new String[] { String.valueOf(httpCache.getUrl()),
									httpCache.getParams() });
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			closeDB();
		}
	}

	public void clearHttpCache() {
		try {
			registerDB();
			// With a null where clause, every cached request is removed.
			mDb.delete(DBHelper.TABLE_HTTPCACHE_NAME, null, null);
		} finally {
			closeDB();
		}
	}
	
	/**
	 * Only fields with values are put. Missing columns stay NULL on insert and keep their stored
	 * value in updatePhotos. A width or height of 0 or less counts as unknown. length, name, index
	 * and recycled are always written, with recycled stored as 1/0.
	 */
	private ContentValues getPhotoContentValue(Photo photo) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(photo.getAlbumId())) {
			cv.put("albumid", photo.getAlbumId());
		}
		if (photo.getExtension() != null) {
			cv.put("extension", photo.getExtension());
		}
		if (photo.getHeight() > 0) {
			cv.put("height", photo.getHeight());
		}
		cv.put("length", photo.getLength());
		cv.put("name", photo.getName());
		if (photo.getPath() != null) {
			cv.put("path", photo.getPath());
		}
		if (!TextUtils.isEmpty(photo.getId())) {
			cv.put("photoid", photo.getId());
		}
		cv.put("recycled", photo.isRecycled());
		// The key carries the quotes to match the quoted column name used in the schema and in
		// getAlbums.
		cv.put("\"index\"", photo.getIndex());
		if (photo.getText() != null) {
			cv.put("phototext", photo.getText());
		}
		if (photo.getWidth() > 0) {
			cv.put("width", photo.getWidth());
		}
		if (photo.getLocalPath() != null) {
			cv.put("localpath", photo.getLocalPath());
		}
		if (!TextUtils.isEmpty(photo.getGalleryId())) {
			cv.put("galleryid", photo.getGalleryId());
		}
		return cv;
	}

	/**
	 * No check for an existing photoid is made, so inserting the same photo twice stores two rows.
	 */
	public void insertPhotos(List<Photo> photos) {
		try {
			registerDB();
			mDb.beginTransaction();
			ContentValues cv = null;
			for (Photo photo : photos) {
				cv = getPhotoContentValue(photo);
				mDb.insert(DBHelper.TABLE_PHOTO_NAME, null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			closeDB();
		}
	}

	public void updatePhotos(List<Photo> photos) {
		// Returning early skips opening the database when there is nothing to update.
		if (photos == null || photos.isEmpty()) {
			return;
		}
		try {
			registerDB();
			mDb.beginTransaction();
			for (Photo photo : photos) {
				// Each photo is matched by photoid alone. A photo with no stored row changes
				// nothing and is not inserted.
				mDb.update(
						DBHelper.TABLE_PHOTO_NAME,
						getPhotoContentValue(photo),
						"photoid = ?",
						new String[] { String.valueOf(photo.getId()) });
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			closeDB();
		}
	}

	public void deletePhotos(List<Photo> photos) {
		if (photos == null || photos.isEmpty()) {
			return;
		}
		// A single photo goes through deletePhotoById, which registers and closes on its own.
		if (photos.size() == 1) {
			Photo photoInfo = photos.get(0);
			deletePhotoById(photoInfo.getId());
		} else {
			try {
				registerDB();
				// One placeholder per photo. Three photos give "?,?,?," trimmed to "?,?,?", making
				// "photoid in (?,?,?)".
				StringBuilder builder = new StringBuilder();
				String[] ids = new String[photos.size()];
				int i = 0;
				for (Photo photo : photos) {
					builder.append("?").append(",");
					ids[i++] = String.valueOf(photo.getId());
				}
				builder.deleteCharAt(builder.length() - 1);
				// One statement removes every listed photo.
				mDb.delete(DBHelper.TABLE_PHOTO_NAME,
						String.format("%s in (%s)", "photoid",
								builder.toString()), ids);
			} finally {
				closeDB();
			}
		}
	}
	
	public void deletePhotoById(String photoId) {
		try {
			registerDB();
			mDb.delete(DBHelper.TABLE_PHOTO_NAME,
					"photoid = ?", new String[] { String.valueOf(photoId) });
		} finally {
			closeDB();
		}
	}
	
	private ContentValues getGalleryContentValue(Gallery gallery) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(gallery.getId())) {
			cv.put("galleryid", gallery.getId());
		}
		if (gallery.getName() != null) {
			cv.put("name", gallery.getName());
		}
		if (gallery.getText() != null) {
			cv.put("gallerytext", gallery.getText());
		}
		// A time of 0 or less leaves gallerydate NULL, and SQLite sorts such rows after the dated
		// ones in getGalleries' descending order.
		if (gallery.getTime() > 0) {
			cv.put("gallerydate", gallery.getTime());
		}
		return cv;
	}

	public void insertGalleries(List<Gallery> galleries) {
		try {
			registerDB();
			mDb.beginTransaction();
			ContentValues cv = null;
			for (Gallery gallery : galleries) {
				cv = getGalleryContentValue(gallery);
				mDb.insert(DBHelper.TABLE_GALLERY_NAME, null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			closeDB();
		}
	}

	public void replaceGalleries(List<Gallery> galleries) {
		try {
			registerDB();
			mDb.beginTransaction();
			// The old rows are deleted in the same transaction as the inserts. If anything in the
			// loop throws, the delete is rolled back too and the previous galleries remain.
			mDb.delete(DBHelper.TABLE_GALLERY_NAME, null, null);
			ContentValues cv = null;
			for (Gallery gallery : galleries) {
				cv = getGalleryContentValue(gallery);
				mDb.insert(DBHelper.TABLE_GALLERY_NAME, null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			closeDB();
		}
	}
	
	public void deleteGalleryById(String galleryId) {
		try {
			registerDB();
			// One argument array serves all three deletes: the gallery row, its albums and every
			// photo tagged with that galleryid.
			String[] args = new String[] { String.valueOf(galleryId) };
			mDb.delete(DBHelper.TABLE_GALLERY_NAME,
					"galleryid = ?",
					args);
			mDb.delete(DBHelper.TABLE_ALBUM_NAME,
					"galleryid = ?",
					args);
			mDb.delete(DBHelper.TABLE_PHOTO_NAME,
					"galleryid = ?",
					args);
		} finally {
			closeDB();
		}
	}
	
	
	private ContentValues getAlbumContentValue(Album album) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(album.getId())) {
			cv.put("albumid", album.getId());
		}
		if (!TextUtils.isEmpty(album.getGalleryId())) {
			cv.put("galleryid", album.getGalleryId());
		}
		if (album.getName() != null) {
			cv.put("name", album.getName());
		}
		// Unlike the gallery date, time and total are always written, so a value of 0 is stored as
		// 0 rather than NULL.
		cv.put("albumdate", album.getTime());
		cv.put("total", album.getTotal());
		return cv;
	}
	
	public void insertAlbums(List<Album> albums){
		try {
			registerDB();
			mDb.beginTransaction();
			ContentValues cv = null;
			for (Album album : albums) {
				cv = getAlbumContentValue(album);
				mDb.insert(DBHelper.TABLE_ALBUM_NAME, null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			closeDB();
		}
	}
	
	public void deleteAlbumById(String albumId) {
		try {
			registerDB();
			// Removes the album and the photos carrying its albumid, while the gallery row stays.
			String[] args = new String[] { String.valueOf(albumId) };
			mDb.delete(DBHelper.TABLE_ALBUM_NAME,
					"albumid = ?",
					args);
			mDb.delete(DBHelper.TABLE_PHOTO_NAME,
					"albumid = ?",
					args);
		} finally {
			closeDB();
		}
	}
	
	
	public ArrayList<Gallery> getGalleries() {
		Cursor cr = null;
		ArrayList<Gallery> list = new ArrayList<Gallery>();
		try {
			registerDB();
			// Newest gallery first, ordered by gallerydate.
			cr = mDb.query(DBHelper.TABLE_GALLERY_NAME, new String[] { "galleryid", "name", "gallerytext", "gallerydate" }, null, null, null, null, "gallerydate desc");
			if (cr != null && cr.moveToFirst()) {
				do {
					Gallery gallery = new Gallery();
					gallery.setId(cr.getString(0));
					gallery.setName(cr.getString(1));
					gallery.setText(cr.getString(2));
					gallery.setTime(cr.getLong(3));
					list.add(gallery);
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
			closeDB();
		}
		return list;
	}
	
	public ArrayList<Album> getAlbums(int offset) {
		Cursor cr = null;
		Cursor photoCur = null;
		ArrayList<Album> list = new ArrayList<Album>();
		try {
			registerDB();
			// pages of 5 albums, newest first
			cr = mDb.query(DBHelper.TABLE_ALBUM_NAME, new String[] { "albumid", "galleryid", "name", "albumdate", "total" }, null, null, null, null, "albumdate desc", offset + " , " + 5);
			if (cr != null && cr.moveToFirst()) {
				do {
					Album album = new Album();
					album.setId(cr.getString(0));
					album.setGalleryId(cr.getString(1));
					album.setName(cr.getString(2));
					album.setTime(cr.getLong(3));
					album.setTotal(cr.getInt(4));
					list.add(album);
					// One extra query per album fetches its photos in ascending "index" order. An
					// album without photos never has setPhotos called.
					photoCur = mDb.query(DBHelper.TABLE_PHOTO_NAME,
							new String[] { "albumid", "extension", "height", "\"index\"", "length", "name", "path", "photoid",
									"recycled", "phototext", "width", "localpath", "galleryid" },
							"albumid = ?", new String[] { String.valueOf(album.getId()) }, null, null, "\"index\" asc");
					if (photoCur != null && photoCur.moveToFirst()) {
						ArrayList<Photo> photos = new ArrayList<Photo>();
						do {
							Photo photo = new Photo();
							photo.setAlbumId(photoCur.getString(0));
							photo.setExtension(photoCur.getString(1));
							photo.setHeight(photoCur.getInt(2));
							photo.setIndex(photoCur.getInt(3));
							photo.setLength(photoCur.getInt(4));
							photo.setName(photoCur.getString(5));
							photo.setPath(photoCur.getString(6));
							photo.setId(photoCur.getString(7));
							// booleans are stored as 1/0
							photo.setRecycled(photoCur.getInt(8) != 0);
							photo.setText(photoCur.getString(9));
							photo.setWidth(photoCur.getInt(10));
							photo.setLocalPath(photoCur.getString(11));
							photo.setGalleryId(photoCur.getString(12));
							photos.add(photo);
						} while (photoCur.moveToNext());
						photoCur.close();
						photoCur = null;
						album.setPhotos(photos);
					}
					
					// Because the filled cursor was already closed and nulled above, this closes
					// only a cursor that came back with no rows.
					if (photoCur != null) {
						photoCur.close();
						photoCur = null;
					}
				} while (cr.moveToNext());

			}
		} finally {
			if (cr != null) {
				cr.close();
			}
			closeDB();
		}
		return list;
	}
	
	public void clearGallery() {
		try {
			registerDB();
			mDb.delete(DBHelper.TABLE_GALLERY_NAME, null, null);
		} finally {
			closeDB();
		}
	}
	
	/**
	 * Photos and albums are emptied while galleries and the HTTP cache stay.
	 */
	public void clearAlbumAndPhoto(){
		try {
			registerDB();
			mDb.delete(DBHelper.TABLE_PHOTO_NAME, null, null);
			mDb.delete(DBHelper.TABLE_ALBUM_NAME, null, null);
		} finally {
			closeDB();
		}
	}
	
	
	/**
	 * Empties the three content tables but leaves the HTTP cache untouched.
	 */
	public void clearAllCustomerDatas(){
		try {
			registerDB();
			mDb.delete(DBHelper.TABLE_PHOTO_NAME, null, null);
			mDb.delete(DBHelper.TABLE_ALBUM_NAME, null, null);
			mDb.delete(DBHelper.TABLE_GALLERY_NAME, null, null);
		} finally {
			closeDB();
		}
	}
	
}
