/*
 * Stores saved login and password pairs in the SQLite table "passman" and addresses rows by their
 * position in an unordered full-table query. The constructor opens a writable database through
 * OpenHelper and keeps it open until close() is called. delete and update re-run that query to map
 * a list position to the row's _id, so positions are only meaningful against a list built from
 * getAllData.
 */
package ru.elrodor.prison2.enter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DB {

    private SQLiteDatabase db;
    private OpenHelper dbHelper;
    /**
     * One ContentValues is reused by create and update; both put the same two keys, so each call
     * overwrites the previous values.
     */
    private ContentValues cv;
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_PASS = "pass";
    public static final String COLUMN_ID = "_id";

    private final String DB_NAME = "passman";
    private Cursor c;

    public DB(Context ctx) {
        dbHelper = new OpenHelper(ctx);
        db = dbHelper.getWritableDatabase();
        cv = new ContentValues();
    }

    public void create(String login, String pass) {
        cv.put(COLUMN_LOGIN, login);
        cv.put(COLUMN_PASS, pass);
        db.insert(DB_NAME, null, cv);
    }

    /**
     * Returns false when the position is past the last row, and closes the cursor on both paths.
     */
    public boolean delete(int position) {
        c = getAllData();
        if (c.moveToPosition(position)) {
            int id = c.getInt(c.getColumnIndex(COLUMN_ID));
            db.delete(DB_NAME, "_id = " + id, null);
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    public void update(String login, String pass, int position) {
        c = getAllData();

        cv.put(COLUMN_LOGIN, login);
        cv.put(COLUMN_PASS, pass);

        if (c.moveToPosition(position)) {
            int id = c.getInt(c.getColumnIndex(COLUMN_ID));
            db.update(DB_NAME, cv, "_id = " + id, null);
        }
        c.close();
    }

    /**
     * No ordering is given, so the row order is whatever SQLite returns; the caller must close the
     * cursor.
     */
    public Cursor getAllData() {
        return db.query(DB_NAME, null, null, null, null, null, null);
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
