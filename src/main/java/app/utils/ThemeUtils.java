/*
 * Maps the stored theme index to a style and reads primary colors, either from the current theme
 * or from a given style. The array order ties prefs, THEME_STYLES and THEME_NAMES together, so
 * reordering one array changes what every stored index means.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.inno.imagelockerpro.R;

/**
 * The theme a user picked in Settings > Theme (prefs int "theme", an index of THEME_STYLES).
 */
public class ThemeUtils {
	/** The themes to pick from, in the order of prefs "theme"; 0, the default, is AppTheme. */
	public static final int[] THEME_STYLES = { R.style.AppTheme, R.style.AppTheme_Blue,
			R.style.AppTheme_Green, R.style.AppTheme_Red, R.style.AppTheme_Dark };
	/** The names of THEME_STYLES, in the same order. */
	public static final int[] THEME_NAMES = { R.string.theme_default, R.string.theme_blue,
			R.string.theme_green, R.string.theme_red, R.string.theme_dark };

	/** The stored theme index; an unknown one counts as the default. */
	public static int getThemeIndex(SharedPreferences prefs) {
		int index = prefs.getInt("theme", 0);
		// For example, an index of 7 with five themes gives 0, and so does a negative index.
		if (index < 0 || index >= THEME_STYLES.length)
			return 0;
		return index;
	}

	/** Call before setContentView. */
	public static void applyTheme(Activity activity, SharedPreferences prefs) {
		activity.setTheme(THEME_STYLES[getThemeIndex(prefs)]);
	}

	/** colorPrimary of the context's current theme. */
	public static int getThemeColor(Context context) {
		TypedValue value = new TypedValue();
		// Passing true makes resolveAttribute follow references; the result is then either an
		// inline color, used as it is, or a resource id, which is looked up.
		if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
			if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
				return value.data;
			if (value.resourceId != 0)
				return ContextCompat.getColor(context, value.resourceId);
		}
		// A theme without colorPrimary falls back to the app's colorPrimary color resource.
		return ContextCompat.getColor(context, R.color.colorPrimary);
	}

	/** colorPrimary of one of THEME_STYLES (the swatches of the theme list). */
	public static int getPrimaryColor(Context context, int styleId) {
		// Reads the style directly without applying it, so each swatch can show a theme other than
		// the current one; a style without the attribute gives the app color.
		TypedArray a = context.obtainStyledAttributes(styleId, new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, ContextCompat.getColor(context, R.color.colorPrimary));
		// recycle must come after the last read from the array.
		a.recycle();
		return color;
	}
}
