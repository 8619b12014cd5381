/*
 * Static helpers that describe the running device: its Android API level, and whether the default
 * display is currently wider than it is tall.
 */
package app.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import kk.obvenex.UILApplication;

public final class DisplayInfo {
	/**
	 * True only on API 19 exactly, so later releases return false.
	 */
	public static boolean isKitKat(){
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
	}
	public static boolean isSdkAtLeast(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	public static boolean isLollipop() {
		return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);

	}
	
	/**
	 * To detect whether the app is in landscape mode or portrait mode
	 * @return boolean
	 */
	@SuppressWarnings("deprecation")
	public static boolean isLandscape() {
		// Reads the size of the application-wide default display, using the older getters below
		// API 13. A square display counts as portrait: 1920x1080 gives true, and 1080x1080 gives
		// false.
		Display display = ((WindowManager) UILApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width;
		int height;

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth(); // deprecated
			height = display.getHeight(); // deprecated
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}

		return width > height;

	}

}
