/*
 * A settings page for the break-in alert. It controls whether an intruder photo is taken, whether
 * the shutter sound plays and after how many wrong codes, and it links to the saved attempts and
 * an explanatory dialog. Every control reads and writes the private "kk" shared preferences, so
 * other screens that use the same keys see the same values. The host must be an
 * IndividualSettingActivity: the fragment casts to it and sets its intruderFragment field, which
 * that activity's back handling later reads.
 */
package obvenex.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inno.imagelockerpro.R;

import app.utils.CameraHelper;

public class BreakInAlertFragment extends Fragment
{
	private IndividualSettingActivity activity;
	private SwitchCompat intruderSwitch,shutterSoundSwitch;
	private LinearLayout incorrectCodeLayout, breakinAttemptsLayout, howItWorksLayout;
	private SharedPreferences prefs;
	private TextView intruderTimesText;
	/**
	 * Mirrors the stored "intruder_noof_times" value, so the choice dialog opens with the current
	 * item checked.
	 */
	private int timeIndex;
	/**
	 * Position i means i+1 times, and the index is what gets stored, not the count. A stored 2
	 * shows "3 times".
	 */
	private final CharSequence[] timeOptions = { "1 times", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times" };


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_breakin_alert_fragment, container, false);
		intruderSwitch = (SwitchCompat) view.findViewById(R.id.intruder_switch);
		shutterSoundSwitch = (SwitchCompat) view.findViewById(R.id.shutter_sound_switch);
		incorrectCodeLayout = (LinearLayout) view.findViewById(R.id.incorrect_code_click);
		breakinAttemptsLayout = (LinearLayout) view.findViewById(R.id.breakin_attempts_click);
		howItWorksLayout = (LinearLayout) view.findViewById(R.id.breakin_howitsworked_click);
		intruderTimesText = (TextView) view.findViewById(R.id.intruder_times_text);
		// Throws ClassCastException if the fragment is placed in any other activity.
		activity = (IndividualSettingActivity) getActivity();
		prefs = activity.getSharedPreferences("kk", Context.MODE_PRIVATE);

		// On by default, but it can only work with a front camera, as the handler below knows.
		intruderSwitch.setChecked(prefs.getBoolean("intruder_selfie", true) && CameraHelper.hasFrontCamera(activity));

		intruderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new state is stored only on Honeycomb or later with a front camera.
				// Otherwise the switch is pushed back to the stored value, which defaults to false
				// here, not the true used when the page opens.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (CameraHelper.hasFrontCamera(activity)) {
						if (isChecked) {
							prefs.edit().putBoolean("intruder_selfie", true).commit();
						} else {
							prefs.edit().putBoolean("intruder_selfie", false).commit();
						}
					} else {
						intruderSwitch.setChecked(prefs.getBoolean("intruder_selfie", false));
					}
				} else {
					intruderSwitch.setChecked(prefs.getBoolean("intruder_selfie", false));
				}
			}
		});

		// The shutter sound is off unless it has been turned on.
		shutterSoundSwitch.setChecked(prefs.getBoolean("shutter_sound", false));
		shutterSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					prefs.edit().putBoolean("shutter_sound", true).commit();
				} else {
					prefs.edit().putBoolean("shutter_sound", false).commit();
				}
			}
		});

		// The stored index must lie in 0 to 6, the range of timeOptions. The default of 0 shows "1
		// times".
		timeIndex = prefs.getInt("intruder_noof_times", 0);
		intruderTimesText.setText(timeOptions[timeIndex]);

		incorrectCodeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// A choice is saved, then copied into timeIndex and the label, and then the dialog
				// closes, so reopening the dialog checks the new item.
				builder.setSingleChoiceItems(timeOptions, timeIndex, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt("intruder_noof_times", which).commit();
						timeIndex = which;
						intruderTimesText.setText(timeOptions[which]);
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		breakinAttemptsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept on the activity so its onBackPressed can tell the attempts list is showing
				// and bring this page back.
				activity.intruderFragment = new IntruderSelfieFragment();
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, activity.intruderFragment).commit();
			}
		});

		howItWorksLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
				builder.setPositiveButton(R.string.got_it, null);
				android.app.AlertDialog alert = builder.create();
				// A window feature has to be requested before show builds the dialog's content.
				alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

				View view = activity.getLayoutInflater().inflate(R.layout.how_its_worked_layout, null);
				LinearLayout bannerLayout = (LinearLayout) view.findViewById(R.id.banner_image);
				TextView message = (TextView) view.findViewById(R.id.hints_text);
				bannerLayout.setBackgroundResource(R.drawable.break_in_banner);
				message.setText(getString(R.string.automatically_take_photo_when));
				alert.setView(view);
				alert.show();

				// dialog width follows the banner image
				Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.break_in_banner);
				alert.getWindow().setLayout(imageBitmap.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		return view;
	}

}
