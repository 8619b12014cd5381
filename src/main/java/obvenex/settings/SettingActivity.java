/*
 * The main settings menu. Each row opens an IndividualSettingActivity page for a SettingType, the
 * info screen, another app, or the privacy policy. It follows the same finishOnPause rule as the
 * pages it opens: every deliberate navigation clears the flag first, and any other pause finishes
 * with result 1234. A 1234 that comes back from a child is passed up, so the whole stack closes.
 * Result 2233 from a child instead opens another app after a short delay.
 */
package obvenex.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import kk.androidutils.StoreUtils;
import kk.obvenex.InfoActivity;

public class SettingActivity extends kk.obvenex.BaseActivity
{
	private LinearLayout generalLayout, pinLayout, breakinLayout, applockLayout, infoLayout, themeLayout;
	private SharedPreferences prefs;
	/**
	 * True except in the window between a deliberate navigation and the next pause. onStart and
	 * onPause re-arm it.
	 */
	private boolean finishOnPause;


	/**
	 * Clears the flag first so that switching to the other app does not close settings.
	 */
	private void openVideoLocker()
	{
		finishOnPause = false;
		StoreUtils.openOtherApp(this, "com.inno.videolockerpro");
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwards a child's 1234 to this activity's caller and closes, continuing the unwind.
		if (resultCode == 1234)
		{
			setResult(1234, new Intent());
			finish();
		}
		else if (resultCode == 2233)
		{
			// Posted on the main thread 600 ms later rather than run at once. openVideoLocker
			// clears the flag itself as well.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run()
				{
					finishOnPause = false;
					openVideoLocker();
				}
			}, 600);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		setContentView(R.layout.setting_activity);
		Toolbar t = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(t);
		setupActionBar(getSupportActionBar());
		setTitle(getString(R.string.settings));

		generalLayout = (LinearLayout)findViewById(R.id.general_settings_click);
		pinLayout = (LinearLayout)findViewById(R.id.pin_settings_click);
		breakinLayout = (LinearLayout)findViewById(R.id.breakin_settings_click);
		applockLayout = (LinearLayout)findViewById(R.id.applock_settings_click);
		infoLayout = (LinearLayout)findViewById(R.id.info_settings_click);
		themeLayout = (LinearLayout)findViewById(R.id.theme_settings_click);
		
		((TextView)findViewById(R.id.privacy_policy_textview)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				try
				{
					
					finishOnPause = false;
					// If no browser can handle ACTION_VIEW, startActivity throws and the catch
					// below runs.
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appvendor.example/privacypolicy.html"));
					startActivity(in);
				}catch(Exception e)
				{
					 finishOnPause = true; // nothing was opened, so leaving the app closes settings again
					 Toast.makeText(SettingActivity.this,R.string.no_browser_found, Toast.LENGTH_LONG).show();
				}
				
			}
		});

		generalLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Every page row clears the flag, passes a title and a SettingType, and uses
				// request code 0. onActivityResult therefore tells the pages apart only by result
				// code.
				finishOnPause = false;
				Intent intent = new Intent(SettingActivity.this, IndividualSettingActivity.class);
				intent.putExtra("title", getString(R.string.general));
				intent.putExtra("type", SettingType.GENERAL);
				startActivityForResult(intent, 0);
			}
		});

		pinLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finishOnPause = false;
				Intent intent = new Intent(SettingActivity.this, IndividualSettingActivity.class);
				intent.putExtra("title", getString(R.string.pin));
				intent.putExtra("type", SettingType.PIN);
				startActivityForResult(intent, 0);
			}
		});

		breakinLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finishOnPause = false;
				Intent intent = new Intent(SettingActivity.this, IndividualSettingActivity.class);
				intent.putExtra("title", getString(R.string.break_in_alert));
				intent.putExtra("type", SettingType.BREAK_ALERT);
				startActivityForResult(intent, 0);
			}
		});

		applockLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finishOnPause = false;
				// Clears the flag, like the video locker path, so the other app can open without
				// closing settings.
				StoreUtils.openOtherApp(SettingActivity.this, "inno.applocker");
			}
		});

		themeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finishOnPause = false;
				Intent intent = new Intent(SettingActivity.this, IndividualSettingActivity.class);
				intent.putExtra("title", getString(R.string.theme));
				intent.putExtra("type", SettingType.THEME);
				startActivityForResult(intent, 0);
			}
		});

		infoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				finishOnPause = false;
				// Also started for result, so its result codes reach onActivityResult like those
				// of the pages.
				Intent intent = new Intent(SettingActivity.this, InfoActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Finishing with the flag cleared skips the 1234 result in onPause, so the caller
				// gets the default result.
				finishOnPause = false;
				finish();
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
		finishOnPause = true;
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Re-armed on each start, so returning from any child screen makes a later outside pause
		// close the menu.
		finishOnPause = true;
	}
	


	/**
	 * Passed as a Serializable extra. Only GENERAL, PIN, BREAK_ALERT and THEME are launched from
	 * this menu and have a case in IndividualSettingActivity.
	 */
	public static enum SettingType
	{
		GENERAL, PIN, BREAK_ALERT, SECRET_DOOR, INFO,THEME
		;
	}

}
