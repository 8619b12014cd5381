package kk.androidutils;

/*
 * Stand-in for the maker's Android utilities library (StoreUtils), written from the app's calls;
 * not the original.
 */

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class StoreUtils {
	private static final String TAG = "StoreUtils";

	/** Store 0: the Play store, the only one this stand-in knows. */
	public static final int STORE_PLAY = 0;

	private static final String[] MARKET_APP_URLS = { "market://details?id=" };
	private static final String[] WEB_APP_URLS = { "https://play.google.com/store/apps/details?id=" };
	private static final String[] MARKET_MORE_APPS_URLS = { "market://search?q=pub:" };
	private static final String[] WEB_MORE_APPS_URLS = { "https://play.google.com/store/search?c=apps&q=pub:" };
	// The publisher the "more apps" search looks for.
	private static final String PUBLISHER = "Example Studio";

	private static int storeName = STORE_PLAY;

	/** Selects the store whose URLs are used; unknown values fall back to the Play store. */
	public static void initStoreName(int store) {
		storeName = (store >= 0 && store < MARKET_APP_URLS.length) ? store : STORE_PLAY;
	}

	/** Opens the store page of the app with the given package name (a full URL is opened as is). */
	public static void openOtherApp(Activity activity, String pkg) {
		if (pkg == null || pkg.length() == 0) {
			return;
		}
		if (pkg.contains("://")) {
			openUrl(activity, pkg);
			return;
		}
		openInStore(activity, MARKET_APP_URLS[storeName] + pkg, WEB_APP_URLS[storeName] + pkg);
	}

	/** Opens this app's store page, where the user can rate it. */
	public static void rateToStore(Activity activity) {
		openOtherApp(activity, activity.getPackageName());
	}

	/** Opens the store's list of the maker's apps. */
	public static void openMoreApps(Activity activity) {
		String query = Uri.encode(PUBLISHER);
		openInStore(activity, MARKET_MORE_APPS_URLS[storeName] + query, WEB_MORE_APPS_URLS[storeName] + query);
	}

	/** Shares the text through a chooser. */
	public static void shareText(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			activity.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing can share text", e);
		}
	}

	/** Shares the text followed by the web link to this app's store page. */
	public static void shareThisAppLink(Activity activity, String text) {
		String link = WEB_APP_URLS[storeName] + activity.getPackageName();
		shareText(activity, (text == null || text.length() == 0) ? link : text + "\n" + link);
	}

	public static void facebookLikeUs(Activity activity, String url) {
		openUrl(activity, url);
	}

	public static void twitterFollowUs(Activity activity, String url) {
		openUrl(activity, url);
	}

	private static void openInStore(Activity activity, String marketUrl, String webUrl) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		} catch (ActivityNotFoundException e) {
			openUrl(activity, webUrl);
		}
	}

	private static void openUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing can open " + url, e);
		}
	}
}
