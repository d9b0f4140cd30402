/*
 * Creates and migrates the SQLite database that holds the feeds table. A new install gets the full
 * schema at version 4 in onCreate, while an older database gets its missing columns added step by
 * step in onUpgrade.
 */
package com.vallalin.tinyplayer.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FeedDatabaseHelper extends SQLiteOpenHelper {

	
	public FeedDatabaseHelper(Context context) {
		// Version 4 is the schema version. Raising it makes SQLiteOpenHelper call onUpgrade on the
		// next open of any database created at a lower version.
		super(context, "tinyFeeds.db", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table feeds(" +
				"_id integer primary key autoincrement, " +
				"name text not null, " +
				"url text not null, " +
				"dateadded integer not null, " +
				"datemodified integer, " +
				"author text, " +
				"category text, " +
				"comment text, " +
				"imageurl text, " +
				"autoupdate integer not null, " +
				"autodownload integer not null, " +
				"description text, " +
				"summary text, " +
				"folder text " +
				");");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	/* Upgrade Process
	 * use "alter table feeds add column colname coltype;" to add a column/field */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Database", String.format("Upgrading %s from %d to %d", "feeds", oldVersion, newVersion));
		
		// Each step checks only the old version, so a version 1 database runs all three steps in
		// order, while a version 3 database only gets the author column.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE feeds ADD COLUMN autodownload integer DEFAULT 0;");
			db.execSQL("ALTER TABLE feeds ADD COLUMN folder text;");
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE feeds ADD COLUMN summary text;");
		}
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE feeds ADD COLUMN author text;");
		}
	}

}
