/*
 * Lets the user either recover earlier data or start as a new user, then moves on to login.
 * Starting fresh asks for confirmation and deletes config.dat under AppLog.ROOT_FOLDER. Recovering
 * calls importFromConfig on the LockerDataStore instance. Both choices end in proceedToLogin,
 * which picks the pattern or the plain login screen from the locktype preference and closes this
 * activity. The two halves of the layout sit side by side in landscape and stacked in portrait,
 * and this is redone on each configuration change.
 */
package kk.obvenex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.inno.imagelockerpro.R;

import kk.androidutils.StoreUtils;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.ThemeUtils;

/**
 * The activity that lets the user recover earlier data or start as a new user
 * 
 */
public class ImageRecoveryActivity extends BaseActivity
{
	private LinearLayout fullContainer;
	private LinearLayout topContainer;
	private LinearLayout bottomContainer;

	private LinearLayout newUserButton;
	private LinearLayout recoverButton;

	private MenuItem patternLockItem;
	private MenuItem forgetBinItem;

	private SharedPreferences prefs;
	private int screenSize;

	/**
	 * Pattern login is chosen only when locktype equals the enable string. A missing value falls
	 * back to the disable string and so to LoginActivity. The stored pattern is read and handed
	 * over as EXTRA_PATTERN for comparison. finish() runs in both branches, so this screen is not
	 * kept behind the login screen.
	 */
	private void proceedToLogin()
	{
		if (prefs.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable)))
		{
			@SuppressWarnings("static-access")
			char[] pattern = FileUtil.readPattern(ImageRecoveryActivity.this);
			Intent patternIntent = new Intent(LoginPatternActivity.ACTION_COMPARE_PATTERN, null, ImageRecoveryActivity.this,
					LoginPatternActivity.class);
			patternIntent.putExtra(LoginPatternActivity.EXTRA_PATTERN, pattern);
			startActivityForResult(patternIntent, 2);
		}
		else
		{
			startActivity(new Intent(ImageRecoveryActivity.this, LoginActivity.class));
		}
		finish();
	}

	/**
	 * Updates the layout for the current orientation
	 */

	private void updateLayoutOrientation()
	{
		screenSize = AppLog.getScreenSizeCategory(ImageRecoveryActivity.this);
		if (DisplayInfo.isLandscape())
		{
			// Landscape puts the two containers in a row: the top one fills the space and the
			// bottom one takes only its content width.
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			topContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
			topContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}
		else
		{
			// Portrait stacks them, each full width and as tall as its content.
			fullContainer.setOrientation(LinearLayout.VERTICAL);
			topContainer.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			topContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		// The layout params were changed in place rather than set again, so a new layout pass is
		// requested explicitly.
		fullContainer.requestLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateLayoutOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.prefs = getSharedPreferences("kk", MODE_PRIVATE);
		ThemeUtils.applyTheme(this, prefs);

		setContentView(R.layout.image_recovery_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar); // Attaching
		// the
		// layout
		// to
		// the
		// toolbar
		// object
		setSupportActionBar(toolbar);
		setupActionBar(getSupportActionBar());
		setTitle("");
		// The home icon is replaced. Pressing it runs StoreUtils.openMoreApps in
		// onOptionsItemSelected instead of navigating up.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		newUserButton = (LinearLayout) findViewById(R.id.new_user_but);
		recoverButton = (LinearLayout) findViewById(R.id.recover_but);

		// Needs the containers found above, so it must come after the findViewById calls.
		updateLayoutOrientation();

		newUserButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ImageRecoveryActivity.this);
				builder.setTitle(getString(R.string.caution));
				builder.setMessage(R.string.recover_confirmation);
				builder.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// User clicked OK button
						FileUtil.deleteFile(AppLog.ROOT_FOLDER + "/config.dat");
						proceedToLogin();
					}

				});

				// With a null listener, cancel only dismisses the dialog and nothing is deleted.
				builder.setNegativeButton(getString(R.string.cancel), null);

				builder.create().show();
			}
		});

		recoverButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Runs before proceedToLogin, so the import is done before the login screen
				// starts.
				LockerDataStore.getInstance(ImageRecoveryActivity.this).importFromConfig();
				proceedToLogin();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.login_activity_menu, menu);

		// The login menu is reused, and its pattern lock and forget bin items are hidden here.
		patternLockItem = menu.findItem(R.id.action_pattern_lock);
		forgetBinItem = menu.findItem(R.id.action_forget_bin);
		patternLockItem.setVisible(false);
		forgetBinItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:

				StoreUtils.openMoreApps(ImageRecoveryActivity.this);
				break;

			case R.id.action_share:
				StoreUtils.shareThisAppLink(ImageRecoveryActivity.this, getString(R.string.share_app_msg));
				break;

			case R.id.action_about:
				startActivity(new Intent(ImageRecoveryActivity.this, InfoActivity.class));
				break;

			default:
				break;
		}
		return true;
	}

}
