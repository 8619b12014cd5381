/*
 * Owns the SQLite schema and the writes to it. OpenHelper creates the three tables the first time
 * the database file is opened. Each write method opens the writable database, runs one insert,
 * update or delete, and closes it in a finally block. Album operations match rows by filepath,
 * single-file operations match by fileid, and the caller always passes the table name.
 */
package app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The locker's tables: logininfo(password, datetxt), and lockedfiles and trashtable with
 * fileid, filepath (the album name), filename and thumbnailpath in that column order. A row with
 * an empty filename stands for an empty album. Callers read through openHelper and close the
 * database themselves; every write method here opens the writable database and closes it again.
 * Table names come from code constants; values are always bound as parameters.
 */
public class LockerDatabase {
	/**
	 * Raising DB_VERSION runs onUpgrade on existing installs, and onUpgrade leaves the tables as
	 * they are.
	 */
	private static final String DB_NAME = "innolocker.db";
	private static final int DB_VERSION = 1;

	/**
	 * Public so that readers such as LockerDataStore can open the readable database themselves.
	 */
	public SQLiteOpenHelper openHelper;

	public LockerDatabase(Context context) {
		openHelper = new OpenHelper(context);
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The tables have no key or constraint, so nothing at this level stops two rows with
			// the same fileid.
			db.execSQL("create table logininfo (password text, datetxt text)");
			db.execSQL("create table lockedfiles (fileid text, filepath text, filename text, thumbnailpath text)");
			db.execSQL("create table trashtable (fileid text, filepath text, filename text, thumbnailpath text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
		}
	}

	public void insert(ContentValues values, String table) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			// The values are bound through ContentValues; the new row id is not passed back to the
			// caller.
			db.insert(table, null, values);
		} finally {
			// Closing after every call keeps no database open between operations; the next call
			// reopens it.
			db.close();
		}
	}

	public void clearTable(String table) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			// A null where clause deletes every row of the table.
			db.delete(table, null, null);
		} finally {
			db.close();
		}
	}

	public void deleteByFileId(String table, String fileid) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			// Deletes every row with this fileid, duplicates included.
			db.delete(table, "fileid=?", new String[] { fileid });
		} finally {
			db.close();
		}
	}

	/**
	 * Sets the album (filepath) of the row with this fileid.
	 */
	public void moveToFolder(String album, String fileid, String table) {
		ContentValues values = new ContentValues();
		values.put("filepath", album);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			// Every row with this fileid gets the new album; if no row matches, nothing changes.
			db.update(table, values, "fileid=?", new String[] { fileid });
		} finally {
			db.close();
		}
	}

	/**
	 * escapedOldName arrives as AppLog.escapeFolderName(name); it is unescaped and bound.
	 */
	public void renameFolder(String newName, String escapedOldName, String table) {
		if (escapedOldName == null)
			return;
		ContentValues values = new ContentValues();
		values.put("filepath", newName);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			// Every row whose filepath equals the unescaped old name gets newName, including the
			// album's empty-album row, so the whole album is renamed.
			db.update(table, values, "filepath=?", new String[] { unescape(escapedOldName) });
		} finally {
			db.close();
		}
	}

	/**
	 * escapedName arrives as AppLog.escapeFolderName(name); it is unescaped and bound.
	 */
	public void deleteFolder(String table, String escapedName) {
		if (escapedName == null)
			return;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			// Removes all rows of the album in that table, including its empty-album row.
			db.delete(table, "filepath=?", new String[] { unescape(escapedName) });
		} finally {
			db.close();
		}
	}

	/**
	 * Undoes AppLog.escapeFolderName: "Tom''s" gives "Tom's".
	 */
	private static String unescape(String escaped) {
		return escaped.replace("''", "'");
	}
}
