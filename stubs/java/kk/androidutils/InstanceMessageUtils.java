package kk.androidutils;

/*
 * Stand-in for the maker's Android utilities library (InstanceMessageUtils), written from the
 * app's calls; not the original.
 */

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class InstanceMessageUtils {

	public interface OkClickListener {
		void onClick();
	}

	/** A message with one button that just closes it. */
	public static void showMessage(Activity activity, String title, String message, String ok) {
		showMessage(activity, title, message, ok, null, null);
	}

	/** A message whose OK button runs the listener; the cancel button (if given) just closes it. */
	public static void showMessage(Activity activity, String title, String message, String ok, String cancel,
			final OkClickListener listener) {
		if (activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick();
				}
			}
		});
		if (cancel != null) {
			builder.setNegativeButton(cancel, null);
		}
		builder.create().show();
	}
}
