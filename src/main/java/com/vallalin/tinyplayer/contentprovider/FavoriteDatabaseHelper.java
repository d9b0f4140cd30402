/*
 * Creates and opens the SQLite file behind FavoriteContentProvider, which holds a single favorites
 * table. onCreate runs only when the file does not exist yet, on its first open.
 */
package com.vallalin.tinyplayer.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteDatabaseHelper extends SQLiteOpenHelper {

	
	public FavoriteDatabaseHelper(Context context) {
		// Version 1 is the only schema so far, and onUpgrade has no steps.
		super(context, "tinyFavorites.db", null, 1);
	}

	/* type holds a FavoritesFragment.ItemType name; what data..data4 hold depends on the type. */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the row key name that Android's CursorAdapter expects, and dateadded is not null,
		// which is why the provider fills it in on insert.
		db.execSQL("create table favorites(" +
				"_id integer primary key autoincrement, " +
				"name text not null, " +
				"type text not null, " +
				"data text, " +
				"data2 text, " +
				"data3 text, " +
				"data4 text, " +
				"dateadded integer not null, " +
				"rating real" +
				");");
	}

	/* Upgrade Process
	 * use "alter table favorites add column colname coltype;" to add a column/field */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
