/*
 * Exposes nine SQLite tables under one content authority, using the first path segment of a URI
 * directly as the table name. The UriMatcher only checks that the URI is one of the registered
 * collection paths. query, insert, delete and update then act on that table through the database
 * from SQLiteDataProvider and raise change notifications. insert returns the row URI, whose last
 * segment the importer reads as the new id.
 */
package com.minelin.ru;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CatalogProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.minelin.ru.catalogprovider");

	public static final Uri BRANDS = Uri.parse(CONTENT_URI + "/brands");
	public static final Uri MODELS = Uri.parse(CONTENT_URI + "/models");
	public static final Uri SUBGENERATIONS = Uri.parse(CONTENT_URI + "/subgenerations");
	public static final Uri MODIFICATIONS = Uri.parse(CONTENT_URI + "/modifications");
	public static final Uri PACKAGING = Uri.parse(CONTENT_URI + "/packaging");
	public static final Uri IMAGES = Uri.parse(CONTENT_URI + "/images");
	public static final Uri FEEDS = Uri.parse(CONTENT_URI + "/feeds");
	public static final Uri ANSWERS = Uri.parse(CONTENT_URI + "/answers");
	public static final Uri QUESTIONS = Uri.parse(CONTENT_URI + "/questions");
	
	private SQLiteDataProvider sqLiteDataProvider;

	/**
	 * Codes 0 to 8 matter only in getType; the other methods need just the match-or-not check in
	 * tableName.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "brands", 0);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "models", 1);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "subgenerations", 2);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "modifications", 3);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "packaging", 4);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "images", 5);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "feeds", 6);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "answers", 7);
		sUriMatcher.addURI(CatalogProvider.CONTENT_URI.getAuthority(), "questions", 8);
	}

	@Override
	public boolean onCreate() {

		sqLiteDataProvider = new SQLiteDataProvider(getContext());
		return false;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase mDB = sqLiteDataProvider.getWritableDatabase();
		Cursor c = mDB.query(tableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the URI lets the returned cursor's observers hear later delete or update
		// notifications sent for that same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	/**
	 * The patterns carry no id segment, so a row URI such as the one insert returns does not match
	 * and is rejected here.
	 */
	private static String tableName(Uri uri) {
		if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return uri.getPathSegments().get(0);
	}

	/**
	 * Drops whatever table name it is given, without the URI check, and sends no change
	 * notification.
	 */
	public void deleteTable(String TableName) {

		SQLiteDatabase mDB = sqLiteDataProvider.getWritableDatabase();
		mDB.execSQL("DROP TABLE IF EXISTS " + TableName + ";");
	}

	@Override
	public String getType(Uri uri) {
		String s;
		// Each code maps back to its constant only so that the last path segment, the table name,
		// can be taken from it.
		switch (sUriMatcher.match(uri)) {
		case 0:
			s = BRANDS.toString();
			break;
		case 1:
			s = MODELS.toString();
			break;
		case 2:
			s = SUBGENERATIONS.toString();
			break;
		case 3:
			s = MODIFICATIONS.toString();
			break;
		case 4:
			s = PACKAGING.toString();
			break;
		case 5:
			s = IMAGES.toString();
			break;
		case 6:
			s = FEEDS.toString();
			break;
		case 7:
			s = ANSWERS.toString();
			break;
		case 8:
			s = QUESTIONS.toString();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// the table's rows, e.g. vnd.android.cursor.dir/vnd.com.minelin.ru.brands
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.minelin.ru." + Uri.parse(s).getLastPathSegment();

	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {

		ContentValues values;
		// The caller's ContentValues is copied before insertion, and null becomes an empty set.
		if (contentValues != null) {
			values = new ContentValues(contentValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase mDB = sqLiteDataProvider.getWritableDatabase();
		long rowId = mDB.insert(tableName(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, which ends in the SQLException below; a
		// positive id is appended to the table URI.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

	    SQLiteDatabase mDB = sqLiteDataProvider.getWritableDatabase();
	    String table = tableName(uri);
	    int count;
		// Database failures are rethrown wrapped in an Error, so only a handler for Error or
		// Throwable sees them.
		try {
			count = mDB.delete(table, where, whereArgs);
		} catch (Exception e) {
			throw new Error(e);
		}
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
		
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase mDB = sqLiteDataProvider.getWritableDatabase();
	    String table = tableName(uri);
	    int count;
	    
	    try {
			count = mDB.update(table, values, where, whereArgs);
		} catch (Exception e) {
			throw new Error(e);
		}
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
		
	}

}
