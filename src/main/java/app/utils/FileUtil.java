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
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * Renames, or copies and deletes the source when renaming fails (another file system).
	 */
	public static boolean moveFile(String from, String to) {
		File source = new File(from);
		if (source.renameTo(new File(to)))
			return true;
		return copyFile(from, to) && source.delete();
	}

	public static boolean copyFile(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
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

	private static File patternFile(Context context) {
		return new File(context.getFilesDir(), "pattern");
	}

	/**
	 * The pattern saved by savePattern, or null when none is saved.
	 */
	public static char[] readPattern(Context context) {
		File file = patternFile(context);
		if (!file.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (char[]) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AppLog.log(TAG, "pattern not read: " + e);
			return null;
		}
	}

	public static void savePattern(Context context, char[] pattern) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(patternFile(context)));
			try {
				out.writeObject(pattern);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			AppLog.log(TAG, "pattern not saved: " + e);
		}
	}
}
