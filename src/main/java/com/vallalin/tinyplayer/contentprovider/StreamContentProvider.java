/*
 * Serves the streams table through a content provider for the stream list's CursorLoader. Every
 * call targets the single "streams" table, whatever URI is given. Cursors watch contentUri, and
 * every write notifies it, so the list is queried again after each insert, update or delete. The
 * StreamDatabaseHelper is created once in onCreate and shared by all calls.
 */
package com.vallalin.tinyplayer.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The streams table of StreamDatabaseHelper under one table URI. Every write notifies
 * contentUri, so the stream list's CursorLoader reloads.
 */
public class StreamContentProvider extends ContentProvider {

	/**
	 * Serves as the notification URI of all cursors and as the base of the row URIs that insert
	 * returns.
	 */
	public static final Uri contentUri = Uri.parse("content://com.vallalin.tinyplayer.streams/streams");

	private StreamDatabaseHelper database;

	@Override
	public boolean onCreate() {
		database = new StreamDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The sort order goes to SQLite unchanged here, with no check, so it must be a valid ORDER
		// BY clause or null.
		Cursor cursor = database.getReadableDatabase().query("streams", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.vallalin.tinyplayer.streams";
	}

	/* Callers send no dateadded, so it is set here (epoch ms). The new _id is the last segment of
	 * the returned URI. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!values.containsKey("dateadded"))
			values.put("dateadded", System.currentTimeMillis());
		// A rejected row makes insert return -1, so the returned URI ends in -1.
		long id = database.getWritableDatabase().insert("streams", null, values);
		// Notifies whatever insert returned, so the stream list reloads after each attempt.
		getContext().getContentResolver().notifyChange(contentUri, null);
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The count of changed stream rows; a null selection updates them all.
		int count = database.getWritableDatabase().update("streams", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every stream entry, and the notification then empties the list.
		int count = database.getWritableDatabase().delete("streams", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

}
