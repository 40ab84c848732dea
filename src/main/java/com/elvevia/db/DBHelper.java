/*
 * Defines the schema of a local SQLite database named elvevia and creates it the first time the
 * file is opened. It has four tables: a cache of HTTP requests, photos, galleries and albums.
 * Photos, albums and galleries refer to one another through text id columns (galleryid, albumid,
 * photoid), while the integer id column only serves as the row key.
 */
package com.elvevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "elvevia" database through SQLiteOpenHelper. DBInstance creates and closes its
 * instances.
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "elvevia";
	/** 数据库版本 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_HTTPCACHE_NAME = "httpcache";
	public static final String TABLE_PHOTO_NAME = "photo";
	public static final String TABLE_GALLERY_NAME = "gallery";
	public static final String TABLE_ALBUM_NAME = "album";

	private static final String CREATE_TABLE_HTTPCACHE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_HTTPCACHE_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, params TEXT, method TEXT);";
	/**
	 * The index column is written in double quotes because INDEX is an SQL keyword, so every query
	 * that names it must quote it the same way.
	 */
	private static final String CREATE_TABLE_PHOTO = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_PHOTO_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, photoid TEXT, albumid TEXT, width INTEGER, height INTEGER, path TEXT, extension TEXT, length INTEGER, recycled INTEGER, name TEXT, phototext TEXT, \"index\" INTEGER, localpath TEXT, galleryid TEXT);";
	private static final String CREATE_TABLE_GALLERY = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_GALLERY_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, galleryid TEXT, name TEXT, gallerytext TEXT, gallerydate INTEGER);";
	private static final String CREATE_TABLE_ALBUM = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_ALBUM_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, albumid TEXT, galleryid TEXT, name TEXT, albumdate INTEGER, total INTEGER);";

	/**
	 * A null cursor factory makes queries return the platform's default cursors.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs once, when the database file does not exist yet, and creates all four tables there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_HTTPCACHE);
		db.execSQL(CREATE_TABLE_PHOTO);
		db.execSQL(CREATE_TABLE_GALLERY);
		db.execSQL(CREATE_TABLE_ALBUM);
	}

	/**
	 * SQLiteOpenHelper calls this only when DB_VERSION is higher than the version stored in an
	 * existing file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
