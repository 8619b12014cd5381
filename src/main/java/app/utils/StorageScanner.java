/*
 * Finds the device's storage roots and walks them for image files. listStorageRoots builds the
 * roots from environment variables, the entries under /storage and the secondary storage paths,
 * then drops any root it can't list or that is empty. Each static helper fills a shared static
 * cache of these roots on first use. The find-root helpers map a folder or path back to one root
 * and fall back to primary external storage. findImages clears an instance's lists and recursively
 * scans every root, collecting image paths and their distinct parent folders.
 */
package app.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import app.model.ImageItem;

public class StorageScanner {
	/**
	 * files and folders are filled by scanDirectory and handed out directly by findImages and
	 * getImageFolders, so callers hold the same lists that the next findImages call clears.
	 */
	ArrayList<String> files = new ArrayList<String>();
	ArrayList<String> folders = new ArrayList<String>();
	ArrayList<String> imageExtensions = new ArrayList<String>();

	private static final Pattern separatorPattern = Pattern.compile("/");
	private static String[] storageRoots;

	public StorageScanner() {

		files.clear();
		folders.clear();
		imageExtensions.add("jpg");
		imageExtensions.add("png");
		imageExtensions.add("jpeg");
	}

	/**
	 * With several roots, returns the first one, in set order, whose hidden locker folder (made by
	 * createFolders) holds url as a relative path. With one root, it returns that root without
	 * checking, and otherwise returns external storage.
	 */
	public static String findRootWithFile(String url) {
		String storageRoot = "";
		if (storageRoots == null || storageRoots.length == 0) {
			storageRoots = listStorageRoots();
		}
		if (storageRoots.length > 1) {
			for (String root : storageRoots) {
				if (new File(root + "/.innogallocker" + "/" + url).exists()) {
					storageRoot = root;
					break;
				}

			}
		} else if (storageRoots.length == 1) {
			storageRoot = storageRoots[0];
		}
		if (TextUtils.isEmpty(storageRoot)) {
			return getExternalStorage();
		}
		return storageRoot;
	}

	/**
	 * The root of the first item kept on the storage test root, else that of the first item: one
	 * item on the card is enough for an action on them all to need the card's write access.
	 */
	public static String findRootWithFiles(ArrayList<ImageItem> items) {
		for (ImageItem item : items) {
			String root = findRootWithFile(item.getFolder());
			// When no storage test root is saved, the prefix is an empty string, which every root
			// starts with, so the first item's root is returned.
			if (root.startsWith(SdCardAccess.getStorageTestRoot())) {
				return root;
			}
		}
		// Throws IndexOutOfBoundsException on an empty list, since no item is there to read.
		return findRootWithFile(items.get(0).getFolder());
	}

	public static String[] getStorageRoots() {

		if (storageRoots == null || storageRoots.length == 0) {
			storageRoots = listStorageRoots();
		}
		return storageRoots;
	}

	public static String getExternalStorage() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Like findRootWithFile, but matches by substring. For example,
	 * "/storage/emulated/0/DCIM/a.jpg" matches the root "/storage/emulated/0".
	 */
	public static String findRootContaining(String url) {
		String storageRoot = "";
		if (storageRoots == null || storageRoots.length == 0) {
			storageRoots = listStorageRoots();
		}
		if (storageRoots.length > 1) {
			for (String root : storageRoots) {
				if (url.contains(root)) {
					storageRoot = root;
					break;
				}

			}
		} else if (storageRoots.length == 1) {
			storageRoot = storageRoots[0];
		}
		if (TextUtils.isEmpty(storageRoot)) {
			return getExternalStorage();
		}
		return storageRoot;
	}

	private boolean isHidden(File file) {
		String path = file.toString();
		int lastIndex = path.lastIndexOf("/");
		String name = path.substring(lastIndex + 1);
		if (name.startsWith(".")) {
			return true;
		} else {
			return false;
		}
	}

	public static void createFolders() {
		if (storageRoots == null || storageRoots.length == 0) {
			storageRoots = listStorageRoots();
		}
		for (String root : storageRoots) {
			AppLog.log("folders", "@@@@@@@@ str :: " + root);
				File lockerFolder = new File(root + "/" + ".innogallocker");
				FileUtil.makeDirectory(lockerFolder);

		}

	}

	private boolean isAndroidDir(File file) {
		String path = file.toString();
		int lastIndex = path.lastIndexOf("/");
		String name = path.substring(lastIndex + 1);
		if (name.equals("Android")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A name with no dot is compared whole, because lastIndexOf gives -1 and substring(0) keeps
	 * everything, so a file named "JPG" counts as an image.
	 */
	private boolean isImageFile(String filename) {

		boolean isImage = false;
		int startPos = filename.lastIndexOf(".");
		String extension = filename.substring(startPos + 1, filename.length());
		if (imageExtensions.contains(extension.toLowerCase())) {
			isImage = true;
		}

		return isImage;
	}

	public static String[] listStorageRoots() {
		HashSet<String> out = new HashSet<String>();

		String primaryRoot = System.getenv("EXTERNAL_STORAGE");
		String secondaryRoot = System.getenv("SECONDARY_STORAGE");
		String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");

		if (TextUtils.isEmpty(emulatedTarget)) {
			// .. No emulated storage.
			if (TextUtils.isEmpty(primaryRoot)) {
				out.add("/storage/sdcard0");
			} else {
				out.add(primaryRoot);
			}
		} else {
			// .. Emulated storage, possibly with a multi-user id.
			String multiuserId = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				String externalStorage = Environment
						.getExternalStorageDirectory().getAbsolutePath();
				// On API 17 and later, a numeric last path segment becomes the user id. For
				// example, "/storage/emulated/0" gives "0", and the root becomes the emulated
				// target plus "/0".
				String[] pathSegs = separatorPattern.split(externalStorage);
				multiuserId = pathSegs[pathSegs.length - 1];
				boolean isNumber = false;
				try {
					//noinspection ResultOfMethodCallIgnored
					Integer.valueOf(multiuserId);
					isNumber = true;
				} catch (NumberFormatException ex) {
					// Not a number. Keep going.
				}
				if (!isNumber) {
					multiuserId = "";
				}
			}

			if (TextUtils.isEmpty(multiuserId)) {
				out.add(emulatedTarget);
			} else {
				out.add(emulatedTarget + File.separator + multiuserId);
			}
		}

		File file = new File("/storage");
		if (file.exists()) {
			String[] roots = file.list();
			if (roots != null) {
				for (String root : roots) {
					// Names are skipped regardless of case, so "Emulated" is excluded too.
					if (!root.equalsIgnoreCase("emulated")
							&& !root.equalsIgnoreCase("sdcard0")) {
						out.add(file.toString() + "/" + root);
					}

				}
			}
		}
		// .. Add all secondary storages.
		if (!TextUtils.isEmpty(secondaryRoot)) {
			//noinspection Convert2streamapi
			Collections.addAll(out, secondaryRoot.split(File.pathSeparator));
		}

		// .. Remove unreadable or empty roots.
		Iterable<String> temp = new ArrayList<String>(out);
		// Iterates over a copy, because removing from the set while iterating it would throw
		// ConcurrentModificationException.
		for (String outStr : temp) {
			File f = new File(outStr);
			if (f.list() == null || f.list().length <= 0)
				out.remove(outStr);
		}

		// The array follows HashSet iteration order, not the order in which roots were added.
		String[] result = new String[out.size()];
		out.toArray(result);
		return result;
	}

	/**
	 * An image file adds its path and, once only, its parent folder. A directory named exactly
	 * "Android", or any name starting with a dot, is skipped along with its whole subtree, which
	 * includes the locker folder. An exception ends only the branch where it occurred and is
	 * printed.
	 */
	public void scanDirectory(File directory) {
		try {
			if (directory.isFile()) {
				if (isImageFile(directory.getName())) {
					if (folders.contains(directory.getParent())) {
						// do nothing
					} else {
						folders.add(directory.getParent());
					}
					files.add(directory.toString());
				}
			} else if (directory.isDirectory() && !isAndroidDir(directory)
					&& !isHidden(directory)) {
				File[] fileList = directory.listFiles();
				if (fileList != null) {
					for (int i = 0; i < fileList.length; i++) {
						// Recursively scan each entry
						scanDirectory(fileList[i]);
					}
				}
			}
		} catch (Exception e) {

			System.out.println(e);
		}
	}

	public ArrayList<String> findImages() {
		files.clear();
		folders.clear();
		if (storageRoots == null || storageRoots.length == 0) {
			storageRoots = listStorageRoots();
		}

		for (String root : storageRoots) {
			scanDirectory(new File(root));
		}

		return files;
	}

	public ArrayList<String> getImageFolders() {
		return folders;
	}

}
