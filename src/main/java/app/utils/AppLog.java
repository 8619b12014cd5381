/*
 * Sets the locker's folder paths once, when the class loads, and offers small static helpers that
 * the screens share: debug logging, screen size and network checks, quoting of album names for
 * SQL, an album-cover map kept in a serialized file, account e-mails, resetting the intruder
 * count, and a server URL that a system property can redirect. The helpers share no state besides
 * the three folder paths. Album covers are stored through FileUtil's object serialization.
 * resetIntruderCount reads CameraHelper's intruder folder to decide whether the count may be
 * cleared.
 */
package app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import kk.obvenex.UILApplication;

/**
 * Shared folders, logging and small helpers used across the screens.
 */
public class AppLog {
	private static final String TAG = "AppLog";

	/** Where locked files live, each named by its fileid; also holds config.dat. */
	public static String ROOT_FOLDER;
	/** The camera's output folder: the locker folder, so a photo is read back by its fileid. */
	public static String captureDir;
	/** Copies made for sharing; emptied by FolderCleaner when the album list stops. */
	public static String shareDir;

	static {
		// All three paths are built once from the external storage root, and every reader of these
		// static fields sees the same strings.
		String external = Environment.getExternalStorageDirectory().toString();
		ROOT_FOLDER = external + "/.innogallocker";
		captureDir = ROOT_FOLDER;
		shareDir = external + "/.innogallocker_share";
	}

	public static void log(String tag, String msg) {
		// String.valueOf logs a null message as the text "null" rather than handing null to Log.d.
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * 1 for a small screen, 2 for normal or undefined, 3 for large or xlarge, 0 otherwise.
	 */
	public static int getScreenSizeCategory(Context context) {
		// Masking keeps only the size bits of screenLayout, so a large screen gives
		// SCREENLAYOUT_SIZE_LARGE and therefore category 3.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return 1;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			return 2;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return 3;
		default:
			return 0;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as offline, and so does having no active network;
		// isConnected then reports whether connections can actually be made.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Doubles single quotes so the text can sit inside a quoted SQL literal.
	 */
	public static String escapeSql(String text) {
		// A null name passes through as null.
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * An album name made safe for SQL text; LockerDatabase undoes it for bound parameters.
	 */
	public static String escapeFolderName(String name) {
		return escapeSql(name);
	}

	private static File albumCoversFile(Context context) {
		return new File(context.getFilesDir(), "album_covers");
	}

	/**
	 * Album name to ["1" shown or "0" hidden, cover fileid]; null when none was saved.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized HashMap<String, ArrayList<String>> loadAlbumCovers(Context context) {
		// If the file holds something other than a HashMap, the cast throws here; the key and list
		// element types are not checked. Both cover methods lock on the AppLog class, so a load
		// never reads the file while a save in this process is writing it.
		return (HashMap<String, ArrayList<String>>) FileUtil.readObject(albumCoversFile(context));
	}

	public static synchronized void saveAlbumCovers(HashMap<String, ArrayList<String>> covers, Context context) {
		// A failed write is only logged inside FileUtil, so the caller gets no signal that it
		// failed.
		FileUtil.writeObject(albumCoversFile(context), covers);
	}

	/**
	 * Distinct account names that are e-mail addresses; empty without GET_ACCOUNTS.
	 */
	public static ArrayList<String> getAccountEmails(Context context) {
		ArrayList<String> emails = new ArrayList<String>();
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				// The contains check keeps an address once when several accounts share the same
				// name.
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()
						&& !emails.contains(account.name)) {
					emails.add(account.name);
				}
			}
		} catch (SecurityException e) {
			// The exception comes from getAccounts itself, so nothing has been added yet and the
			// list returned is empty.
			log(TAG, "accounts not readable: " + e);
		}
		return emails;
	}

	/**
	 * Clears new_intruder_count when the intruder folder holds no photo (a failed capture leaves
	 * nothing to show). A count with photos behind it is kept for the break-in alert.
	 */
	public static void resetIntruderCount(SharedPreferences prefs) {
		// The application context is used, so this can run without an Activity; getIntruderFolder
		// also creates the folder when it is missing.
		File[] photos = CameraHelper.getIntruderFolder(UILApplication.getAppContext()).listFiles();
		// listFiles returns null when the folder can't be read, and that case is treated as having
		// no photo.
		if (photos != null) {
			for (File photo : photos) {
				// Any plain file keeps the count, not only a .jpg.
				if (photo.isFile())
					return;
			}
		}
		// commit writes synchronously, so the cleared count is stored before this method returns.
		prefs.edit().putInt("new_intruder_count", 0).commit();
	}

	/**
	 * With the system property locker.server set (e.g. http://127.0.0.1:8089), returns its
	 * scheme://host:port followed by givenUrl's path and query; otherwise givenUrl unchanged.
	 */
	public static String serverUrl(String givenUrl) {
		String server = System.getProperty("locker.server");
		// A blank or whitespace-only property counts as unset.
		if (server == null || server.trim().length() == 0)
			return givenUrl;
		try {
			URL base = new URL(server.trim());
			URL url = new URL(givenUrl);
			String query = url.getQuery() == null ? "" : "?" + url.getQuery();
			// A given URL with path /api/x and query id=3 comes out as the property's scheme, host
			// and port followed by /api/x?id=3. The given URL's own host and any fragment are
			// dropped.
			return base.getProtocol() + "://" + base.getAuthority() + url.getPath() + query;
		} catch (Exception e) {
			log(TAG, "bad server url: " + e);
			return givenUrl;
		}
	}
}
