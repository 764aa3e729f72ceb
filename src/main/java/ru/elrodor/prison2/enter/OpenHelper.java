/*
 * Creates the local SQLite database "passman" at schema version 1, holding one table of login and
 * pass text columns keyed by an autoincrementing _id that SQLite assigns on insert.
 */
package ru.elrodor.prison2.enter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class OpenHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	public OpenHelper(Context context) {
		super(context, "passman", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String query = "create table " + "passman"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "login TEXT,"
				+ "pass TEXT);";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
