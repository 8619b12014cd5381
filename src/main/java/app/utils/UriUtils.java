/*
 * Splits a tree document id at its first colon into a volume and a relative path, and maps the
 * pair onto a file path.
 */
package app.utils;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns a document tree picked for the SD card into the path it stands for.
 */
public class UriUtils {

	/**
	 * "primary:DCIM" gives the external storage directory + "/DCIM"; "1234-5678:" gives
	 * "/storage/1234-5678". Returns null for a URI that is not a document tree.
	 */
	public static String getTreePath(Uri treeUri) {
		String docId;
		try {
			docId = DocumentsContract.getTreeDocumentId(treeUri);
		} catch (Exception e) {
			AppLog.log("UriUtils", "not a tree uri: " + treeUri);
			return null;
		}
		int colon = docId.indexOf(':');
		// An id without a colon is taken whole as the volume, with an empty relative path.
		String volume = colon < 0 ? docId : docId.substring(0, colon);
		String rest = colon < 0 ? "" : docId.substring(colon + 1);
		// Trailing slashes are removed, so "primary:DCIM/" gives the same path as "primary:DCIM".
		while (rest.endsWith("/"))
			rest = rest.substring(0, rest.length() - 1);
		String base = "primary".equalsIgnoreCase(volume)
				? Environment.getExternalStorageDirectory().getPath()
				: "/storage/" + volume;
		return rest.length() == 0 ? base : base + "/" + rest;
	}
}
