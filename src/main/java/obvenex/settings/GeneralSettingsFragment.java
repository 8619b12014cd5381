/*
 * A general settings page that opens recovery-email management, picks a slideshow interval and
 * opens the privacy policy in a browser. The interval is stored as an index under "slideshow" in
 * the private "kk" preferences. Before starting another activity, each handler clears the host's
 * finishOnPause, so the host's onPause does not close settings when the new screen covers it.
 */
package obvenex.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import kk.obvenex.RecoveryEmailActivity;
import app.utils.TextFormatter;

public class GeneralSettingsFragment extends Fragment
{
	private IndividualSettingActivity activity;
	private LinearLayout manageEmailLayout, slideShowLayout, privacyPolicyLayout;
	private SharedPreferences prefs;
	private TextView slideShowText,unlockedFilesText;
	private int slideShowIndex;
	/**
	 * Position i means i+2 seconds, and the stored value is the index. A stored 3 shows "5 Sec".
	 */
	private final CharSequence[] slideShowOptions = { "2 Sec", "3 Sec", "4 Sec", "5 Sec", "6 Sec", "7 Sec", "8 Sec" };
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_general_fragment, container, false);
		manageEmailLayout = (LinearLayout)view.findViewById(R.id.manage_email_click);
		slideShowLayout = (LinearLayout)view.findViewById(R.id.slide_show_click);
		privacyPolicyLayout = (LinearLayout)view.findViewById(R.id.privacy_policy_click);
		slideShowText = (TextView)view.findViewById(R.id.slide_show_text);
		unlockedFilesText = (TextView)view.findViewById(R.id.unlocked_files_location);
		unlockedFilesText.setText(TextFormatter.format(getString(R.string.your_unlocked_files_will_be_saved_at)));

		activity = (IndividualSettingActivity) getActivity();
		prefs = activity.getSharedPreferences("kk", Context.MODE_PRIVATE);
		
		// The stored index must lie in 0 to 6. The default of 0 shows "2 Sec".
		slideShowIndex = prefs.getInt("slideshow", 0);
		slideShowText.setText(slideShowOptions[slideShowIndex]);
		
		manageEmailLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				activity.finishOnPause = false;
				Intent intent = new Intent(activity, RecoveryEmailActivity.class);
				// Tags the launch with coming_from=settings for the opened activity to read.
				intent.putExtra("coming_from", "settings");
				activity.startActivity(intent);
			}
		});
		
		
		slideShowLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.slideshow_interval));
				// On a choice, the dialog stores the index, updates the field and label, then
				// closes. That keeps the next opening in step with what was saved.
				builder.setSingleChoiceItems(slideShowOptions, slideShowIndex, new DialogInterface.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						prefs.edit().putInt("slideshow", which).commit();
						slideShowIndex = which;
						slideShowText.setText(slideShowOptions[which]);
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		
		privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				try
				{
					
					activity.finishOnPause = false;
					// If nothing can handle ACTION_VIEW, startActivity throws, and the catch below
					// handles it.
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appvendor.example/privacypolicy.html"));
					activity.startActivity(in);
				}catch(Exception e)
				{
					 activity.finishOnPause = true; // nothing was opened, so leaving the app closes settings again
					 Toast.makeText(activity,R.string.no_browser_found, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		return view;
	}

}
