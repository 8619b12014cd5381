/*
 * Hosts one settings page in content_frame, chosen from the launch intent. A "from" extra opens
 * the intruder photo list directly; otherwise the serialized SettingType picks the fragment.
 * finishOnPause is re-armed to true by onStart and by every onPause. Fragments and the home button
 * clear it before navigating on purpose, so any other pause ends the activity with result 1234.
 * The same code is passed up when a child returns it.
 */
package obvenex.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.inno.imagelockerpro.R;

public class IndividualSettingActivity extends kk.obvenex.BaseActivity
{
	/**
	 * Cleared just before a deliberate navigation. Any pause that finds it still true closes the
	 * screen.
	 */
	public boolean finishOnPause;
	private SharedPreferences prefs;
	private Intent intent;
	/**
	 * Set whenever the intruder list is shown, either here or from the break-in page, and read by
	 * onBackPressed.
	 */
	public IntruderSelfieFragment intruderFragment;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A child's 1234 is forwarded to this activity's caller and this one closes, so the whole
		// settings chain unwinds.
		if (resultCode == 1234)
		{
			setResult(1234, new Intent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		// While the intruder list is in front, back first closes a full image. Otherwise it leaves
		// if the list was opened directly via "from", or returns to the break-in page.
		if (intruderFragment != null && intruderFragment.resumed)
		{
			if (intruderFragment.showingFull)
				intruderFragment.hideFullImage();
			else
			{
				if (intent.hasExtra("from"))
					super.onBackPressed();
				else
				{
					BreakInAlertFragment breakInFragment = new BreakInAlertFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, breakInFragment).commit();
				}
			}
			return;
		}
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		intent = getIntent();
		setContentView(R.layout.settings_individual_activity);
		Toolbar t = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(t);
		setupActionBar(getSupportActionBar());
		setTitle(getIntent().getStringExtra("title"));

		if (intent.hasExtra("from"))
		{
			intruderFragment = new IntruderSelfieFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, intruderFragment).commit();
		}
		else
		{
			// "type" must be present when "from" is absent, because a switch on null throws
			// NullPointerException. SECRET_DOOR and INFO have no case here, so they add no
			// fragment.
			SettingActivity.SettingType type = (SettingActivity.SettingType)intent.getSerializableExtra("type");

			switch (type)
			{
				case GENERAL:
					GeneralSettingsFragment generalFragment = new GeneralSettingsFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, generalFragment).commit();
					break;

				case PIN:
					SecuritySettingsFragment pinFragment = new SecuritySettingsFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pinFragment).commit();
					break;

				case BREAK_ALERT:
					BreakInAlertFragment breakInFragment = new BreakInAlertFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, breakInFragment).commit();
					break;

				case THEME:
					ThemeSettingsFragment themeFragment = new ThemeSettingsFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, themeFragment).commit();
					break;

			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Cleared so the pause caused by going back does not also set result 1234.
				finishOnPause = false;
				onBackPressed();
				break;
		}
		return true;
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// leaving the screen by other means than the app's own navigation closes it
		if (finishOnPause)
		{
			setResult(1234, new Intent());
			finish();
		}
		// Re-armed, so the next pause closes the screen unless something clears the flag again.
		finishOnPause = true;
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Re-armed on every start, including a return from a child screen.
		finishOnPause = true;
	}

}
