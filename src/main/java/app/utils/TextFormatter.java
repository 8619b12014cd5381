/*
 * Puts the unlock folder path, under the external storage root, into a format string.
 */
package app.utils;

import android.os.Environment;

/**
 * Fills the General settings line on where unlocked files go.
 */
public class TextFormatter {

	/**
	 * text holds one %s, which gets the unlock folder.
	 */
	public static String format(String text) {
		return String.format(text, Environment.getExternalStorageDirectory() + "/ObveNex_UnLocked_Pic");
	}
}
