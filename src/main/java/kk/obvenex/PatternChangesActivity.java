/*
 * Extends CreatePatternActivity with the saved theme and an orientation-dependent layout. onCreate
 * applies the theme before the parent's setup, then finds the parent's views, colours the
 * background and sets the logo. updateLayout places the top and bottom containers side by side in
 * landscape and stacks them in portrait. It runs both at creation and on every configuration
 * change.
 */
package kk.obvenex;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.inno.imagelockerpro.R;
import com.kk.android.lockpattern.CreatePatternActivity;

import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.ThemeUtils;

public class PatternChangesActivity extends CreatePatternActivity {
	private DisplayMetrics displayMetrics;
	private RelativeLayout parentLayout;
	private ImageView logoImage;
	private LinearLayout fullContainer, topContainer, bottomContainer;
	private int screenSize;
	private SharedPreferences prefs;
	
	private void updateLayout() {
		screenSize = AppLog.getScreenSizeCategory(this);
		// screenSize and displayMetrics are refreshed here, but only DisplayInfo.isLandscape
		// decides the arrangement.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if (DisplayInfo.isLandscape()) {
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			topContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			topContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		} else {
			fullContainer.setOrientation(LinearLayout.VERTICAL);
			topContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			topContainer.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The containers are rearranged before the parent's own handling of the change runs.
		updateLayout();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		ThemeUtils.applyTheme(this, prefs);
		// The view lookups below come after this call because this class sets no content view of
		// its own, so the views come from the parent's layout.
		super.onCreate(savedInstanceState);
		parentLayout = (RelativeLayout) findViewById(R.id.parent_relative);
		logoImage = (ImageView) findViewById(R.id.imgLogo);
		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		parentLayout.setBackgroundColor(ThemeUtils.getThemeColor(this));
		logoImage.setImageResource(R.drawable.lock_screen_icon);
		updateLayout();
	}
}
