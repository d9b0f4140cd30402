/*
 * Serves the feeds table through a content provider for the feeds page's CursorLoader. All calls
 * use the single "feeds" table, whichever URI is passed. Cursors are registered on contentUri, and
 * every write notifies that URI, so open cursors are queried again after an insert, update or
 * delete. One FeedDatabaseHelper is made in onCreate and reused by every call.
 */
package com.vallalin.tinyplayer.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The feeds table of FeedDatabaseHelper under one table URI. Every write notifies
 * contentUri, so the feeds page's CursorLoader reloads.
 */
public class FeedContentProvider extends ContentProvider {

	/**
	 * Both the notification URI of every cursor and the base URI that insert appends new row ids
	 * to.
	 */
	public static final Uri contentUri = Uri.parse("content://com.vallalin.tinyplayer.feeds/feeds");

	private FeedDatabaseHelper database;

	@Override
	public boolean onCreate() {
		database = new FeedDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// An unknown sort code leaves only " COLLATE NOCASE", which is no valid ORDER BY.
		if (sortOrder != null && sortOrder.trim().startsWith("COLLATE"))
			sortOrder = null;
		// Projection, selection, arguments and the checked sort order pass straight to SQLite's
		// query on the feeds table.
		Cursor cursor = database.getReadableDatabase().query("feeds", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.vallalin.tinyplayer.feeds";
	}

	/* Callers send no dateadded, so it is set here (epoch ms). The new _id is the last segment of
	 * the returned URI. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!values.containsKey("dateadded"))
			values.put("dateadded", System.currentTimeMillis());
		// SQLiteDatabase.insert gives -1 when the row is rejected, and the returned URI then ends
		// in -1.
		long id = database.getWritableDatabase().insert("feeds", null, values);
		// The change is announced whatever insert returned, so the list reloads after every
		// attempt.
		getContext().getContentResolver().notifyChange(contentUri, null);
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of feed rows changed; a null selection updates all of them.
		int count = database.getWritableDatabase().update("feeds", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection removes every feed, and the notification then empties the feeds page.
		int count = database.getWritableDatabase().delete("feeds", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

}
