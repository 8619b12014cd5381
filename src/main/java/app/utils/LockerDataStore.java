/*
 * A process-wide singleton that copies the lockedfiles table to a serialized LockerConfig file and
 * back. exportToConfig reads every row and overwrites config.dat. hasPendingImport only checks
 * that the file is readable. importFromConfig merges the file's records into the table without
 * duplicating fileids. Both transfers are synchronized on the single instance, so an export and an
 * import never interleave.
 */
package app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import app.model.LockedFileRecord;
import app.model.LockerConfig;

/**
 * Keeps a copy of the lockedfiles table in AppLog.ROOT_FOLDER/config.dat on external storage, so
 * the locked list outlives a reinstall and can be imported again. Errors are logged and
 * swallowed.
 */
public class LockerDataStore {
	private static final String TAG = "LockerDataStore";
	private static LockerDataStore instance;

	private final Context context;
	private final LockerDatabase database;

	private LockerDataStore(Context context) {
		// The application context is kept, so the singleton holds no Activity alive.
		this.context = context.getApplicationContext();
		database = new LockerDatabase(this.context);
	}

	public static synchronized LockerDataStore getInstance(Context context) {
		// Only the first caller's context is used; later calls get the same instance whatever
		// context they pass.
		if (instance == null)
			instance = new LockerDataStore(context);
		return instance;
	}

	private static File configFile() {
		return new File(AppLog.ROOT_FOLDER + "/config.dat");
	}

	/**
	 * Writes every lockedfiles row, empty albums included, to config.dat.
	 */
	public synchronized void exportToConfig() {
		LockerConfig config = new LockerConfig();
		// The package name and root folder are stored with the records; importFromConfig does not
		// compare them.
		config.name = context.getPackageName();
		config.path = AppLog.ROOT_FOLDER;
		config.records = new ArrayList<LockedFileRecord>();
		try {
			// Reads through openHelper and closes the database itself, as LockerDatabase leaves
			// reading to its callers.
			SQLiteDatabase db = database.openHelper.getReadableDatabase();
			try {
				Cursor c = db.rawQuery("select fileid, filepath, filename, thumbnailpath from lockedfiles", null);
				while (c.moveToNext()) {
					LockedFileRecord record = new LockedFileRecord();
					record.fileId = c.getString(0);
					record.filePath = c.getString(1);
					record.fileName = c.getString(2);
					record.thumbnailPath = c.getString(3);
					config.records.add(record);
				}
				c.close();
			} finally {
				db.close();
			}

			// The folder is made first because FileUtil.writeObject opens a FileOutputStream,
			// which does not create missing parent folders.
			FileUtil.makeDirectory(new File(AppLog.ROOT_FOLDER));
			// A failed write is logged inside FileUtil, so this method returns normally either
			// way.
			FileUtil.writeObject(configFile(), config);
		} catch (Exception e) {
			AppLog.log(TAG, "export failed: " + e);
		}
	}

	public boolean hasPendingImport() {
		File file = configFile();
		return file.isFile() && file.canRead();
	}

	/**
	 * Puts the records of config.dat back into lockedfiles, skipping fileids already there.
	 */
	public synchronized void importFromConfig() {
		try {
			// A missing file, an unreadable file or null records all end the import with no
			// change; a file holding another type throws in the cast and is logged.
			LockerConfig config = (LockerConfig) FileUtil.readObject(configFile());
			if (config == null || config.records == null)
				return;

			// known starts with the fileids already in the table.
			HashSet<String> known = new HashSet<String>();
			SQLiteDatabase db = database.openHelper.getReadableDatabase();
			try {
				Cursor c = db.rawQuery("select fileid from lockedfiles", null);
				while (c.moveToNext()) {
					known.add(c.getString(0));
				}
				c.close();
			} finally {
				db.close();
			}

			for (LockedFileRecord record : config.records) {
				// add returns false for a fileid already seen, which also drops repeats within
				// config.dat itself. For example, if the table has a and b and the file has b, c,
				// c, only one c is inserted.
				if (record == null || record.fileId == null || !known.add(record.fileId))
					continue;
				ContentValues values = new ContentValues();
				values.put("fileid", record.fileId);
				values.put("filepath", record.filePath);
				values.put("filename", record.fileName);
				values.put("thumbnailpath", record.thumbnailPath);
				// Each insert opens and closes the writable database on its own.
				database.insert(values, "lockedfiles");
			}
		} catch (Exception e) {
			AppLog.log(TAG, "import failed: " + e);
		}
	}
}
