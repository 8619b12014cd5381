/*
 * Reads storage-test settings from the app's private shared preferences and helps the user grant
 * write access to a storage tree. The getters share one static SharedPreferences instance that
 * opens on first use, and each returns an empty string or false when its key is absent.
 * testWritable probes a directory by creating and removing a child directory. showSdCardDialog
 * explains the request and then launches the system folder picker.
 */
package app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.inno.imagelockerpro.R;

import java.io.File;

import kk.obvenex.UILApplication;

public class SdCardAccess {
	/**
	 * Filled by whichever getter runs first, since every getter checks for null, so callers need
	 * no setup call.
	 */
	private static SharedPreferences prefs;

	public static boolean hasStorageTestRoot() {
		if (prefs == null)
			prefs = UILApplication.getInstance().getSharedPreferences("kk",
					Context.MODE_PRIVATE);
		return prefs.contains("storage_test_root");
	}

	public static String getStorageTestRoot() {
		if (prefs == null)
			prefs = UILApplication.getInstance().getSharedPreferences("kk",
					Context.MODE_PRIVATE);
		return prefs.getString("storage_test_root", "");
	}

	public static String getStorageTestExternalUri() {
		if (prefs == null)
			prefs = UILApplication.getInstance().getSharedPreferences("kk",
					Context.MODE_PRIVATE);
		return prefs.getString("storage_test_external_uri", "");
	}

	public static boolean hasExternalStoragePermission() {
		if (prefs == null)
			prefs = UILApplication.getInstance().getSharedPreferences("kk",
					Context.MODE_PRIVATE);
		return prefs.getBoolean("storage_test_external_storage_permission",
				false);
	}

	/**
	 * Returns true only if "test" exists after mkdir; for example, "/storage/X" probes
	 * "/storage/X/test". A "test" directory that already exists also counts as writable and is
	 * deleted. An exception from mkdir returns false.
	 */
	public static boolean testWritable(final String path) {
		File file = new File(path + "/test");
		try {
			//noinspection ResultOfMethodCallIgnored
			file.mkdir();
		} catch (final Exception ex) {
			return false;
		}

		if (file.exists()) {
			//noinspection ResultOfMethodCallIgnored
			file.delete();
			return true;
		}

		return false;
	}

	public static void showSdCardDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setPositiveButton(R.string.continue_txt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								Intent.ACTION_OPEN_DOCUMENT_TREE);
						// The chosen tree comes back to this activity's onActivityResult under
						// request code 42.
						activity.startActivityForResult(intent, 42);

					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		LayoutInflater inflater = activity.getLayoutInflater();
		dialog.setView(inflater.inflate(R.layout.sdcard_access_layout, null));
		// Hide the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before show(), which is when the listener is handed its call.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				ImageView goProImageView = (ImageView) dialog
						.findViewById(R.id.goProDialogImage);
				Resources res = activity.getResources();
				Bitmap imageBitmap = BitmapFactory.decodeResource(res,
						R.drawable.sd_card_permission);
				// Sets the view's height to keep the bitmap's aspect ratio at the view's current
				// width. For example, a width of 600 with a 400x300 bitmap gives 600x450, and a
				// width of 0 gives 0x0.
				float newWidth = goProImageView.getWidth();
				goProImageView
						.setLayoutParams(new LinearLayout.LayoutParams(
								Math.round(newWidth),
								Math.round((newWidth * imageBitmap.getHeight())
										/ imageBitmap.getWidth())));
			}
		});
		dialog.show();

	}

}
