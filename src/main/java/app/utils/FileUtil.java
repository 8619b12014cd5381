/*
 * Plain file helpers on paths and Files: making folders, moving, copying and deleting, and reading
 * or writing one serialized object per file. readObject and writeObject store the lock pattern
 * here and also back other classes' saved data. Each failure is logged and returned as false or
 * null instead of being thrown.
 */
package app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File moves and copies for locking and unlocking, and the saved lock pattern.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Returns true when the folder exists afterwards.
	 */
	public static boolean makeDirectory(File dir) {
		// mkdirs returns false both on failure and when the folder already exists, so isDirectory
		// tells the two cases apart; a plain file at that path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * Renames, or copies and deletes the source when renaming fails (another file system).
	 */
	public static boolean moveFile(String from, String to) {
		File source = new File(from);
		// renameTo fails across file systems, and the copy-and-delete path below then handles the
		// move.
		if (source.renameTo(new File(to)))
			return true;
		// The source is deleted only after a complete copy; if that delete fails, false is
		// returned even though the target was written.
		return copyFile(from, to) && source.delete();
	}

	public static boolean copyFile(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					// The file is copied in 8 KB chunks; read returns -1 at end of file, and only
					// the bytes actually read are written.
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					// The nested finally blocks close the output and then the input, even when a
					// write throws; any failure returns false and can leave a partial target file.
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			AppLog.log(TAG, "copy failed: " + e);
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * The object serialized in the file, or null when the file is missing or can't be read.
	 */
	public static Object readObject(File file) {
		// A missing file is an expected state and is not logged; any other read problem, including
		// an unknown class, is logged and gives null.
		if (!file.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AppLog.log(TAG, file + " not read: " + e);
			return null;
		}
	}

	public static void writeObject(File file, Object object) {
		try {
			// FileOutputStream truncates earlier content, so the file holds exactly one object
			// afterwards.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			AppLog.log(TAG, file + " not written: " + e);
		}
	}

	private static File patternFile(Context context) {
		return new File(context.getFilesDir(), "pattern");
	}

	/**
	 * The pattern saved by savePattern, or null when none is saved.
	 */
	public static char[] readPattern(Context context) {
		// A stored object that is not a char[] makes this cast throw.
		return (char[]) readObject(patternFile(context));
	}

	public static void savePattern(Context context, char[] pattern) {
		writeObject(patternFile(context), pattern);
	}
}
