/*
 * Creates the SQLite database for the streams table at schema version 1. With only one version
 * there is nothing to migrate, so onUpgrade does no work.
 */
package com.vallalin.tinyplayer.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StreamDatabaseHelper extends SQLiteOpenHelper {

	
	public StreamDatabaseHelper(Context context) {
		// If this version is raised above 1, SQLiteOpenHelper calls the empty onUpgrade, which
		// leaves existing tables unchanged.
		super(context, "tinyStream.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table streams(" +
				"_id integer primary key autoincrement, " +
				"name text not null, " +
				"url text not null, " +
				"dateadded integer not null, " +
				"datemodified integer, " +
				"category text, " +
				"comment text, " +
				"imageurl text" +
				");");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/* Upgrade Process
	 * use "alter table streams add column colname coltype;" to add a column/field */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
