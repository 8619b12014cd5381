/*
 * Deletes everything below a folder, depth first.
 */
package app.utils;

import java.io.File;

/**
 * Empties a folder (the share folder) but keeps the folder itself.
 */
public class FolderCleaner {

	public void clean(File folder) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			// Recursing first empties a subfolder, because File.delete removes only an empty
			// folder.
			if (child.isDirectory())
				clean(child);
			//noinspection ResultOfMethodCallIgnored
			child.delete();
		}
	}
}
