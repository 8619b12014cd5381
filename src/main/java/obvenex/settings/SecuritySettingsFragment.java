/*
 * Binds the security settings rows to the "kk" preferences. The pattern switch starts the pattern
 * screen for a result and stores the enabled lock type only once a pattern comes back and is
 * saved. Cancelling turns the switch off again, and that change stores disabled through the same
 * listener. The face-down switch stores its flag and registers or unregisters the album list's
 * listener when that screen exists. Before launching another screen, the fragment clears the
 * activity's finishOnPause flag.
 */
package obvenex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.inno.imagelockerpro.R;
import com.kk.android.lockpattern.LockPatternActivity;

import kk.obvenex.ImageListHiddenActivity;
import kk.obvenex.PasswordChangeActivity;
import kk.obvenex.PatternChangesActivity;
import app.utils.FileUtil;

public class SecuritySettingsFragment extends Fragment
{
	/**
	 * Compared in onActivityResult; results for any other request code go to the superclass.
	 */
	private static final int REQUEST_PATTERN = 1;
	private IndividualSettingActivity activity;
	private LinearLayout changePinLayout, patternLockLayout, facedownLockLayout;
	private SwitchCompat patternLockSwitch, facedownLockSwitch;
	private SharedPreferences prefs;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PATTERN)
		{
			char[] pattern = null;
			// A cancelled result or one without data leaves pattern null.
			if (resultCode == Activity.RESULT_OK && data != null)
				pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
			if (pattern != null)
			{
				// The pattern file is written before locktype is set to enabled.
				FileUtil.savePattern(activity, pattern);
				// The stored value is the text of R.string.enable, and onCreateView compares
				// against that same text when it sets the switch.
				prefs.edit().putString("locktype", getString(R.string.enable)).commit();
			}
			else
			{
				// no pattern drawn: the switch goes back off (its listener stores "disable")
				patternLockSwitch.setChecked(false);
			}
			// For this request code, the method returns without calling super.
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_security_fragment, container, false);
		changePinLayout = (LinearLayout)view.findViewById(R.id.change_pin_click);
		patternLockLayout = (LinearLayout)view.findViewById(R.id.pattern_lock_click);
		facedownLockLayout = (LinearLayout)view.findViewById(R.id.facedown_lock_click);
		patternLockSwitch = (SwitchCompat)view.findViewById(R.id.pattern_lock_switch);
		facedownLockSwitch = (SwitchCompat)view.findViewById(R.id.facedown_lock_switch);

		// The fragment must be hosted by IndividualSettingActivity; any other host makes this cast
		// throw ClassCastException.
		activity = (IndividualSettingActivity) getActivity();
		prefs = activity.getSharedPreferences("kk", Context.MODE_PRIVATE);

		changePinLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The screen is started through the activity, not the fragment, so its result goes
				// to the activity's onActivityResult with request code 0.
				activity.finishOnPause = false;
				// for result: PasswordChangeActivity answers 1234 when it is left for another app
				activity.startActivityForResult(new Intent(activity, PasswordChangeActivity.class), 0);
			}
		});

		// setChecked runs before the listener is attached, so showing the stored state does not
		// start the pattern screen.
		patternLockSwitch.setChecked(getString(R.string.enable).equals(prefs.getString("locktype", "")));
		patternLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking the switch only starts the pattern flow; locktype keeps its old value
				// until a pattern comes back.
				if (isChecked)
				{
					activity.finishOnPause = false;
					// the fragment's own startActivityForResult, so the pattern comes back to onActivityResult here
					startActivityForResult(new Intent(activity, PatternChangesActivity.class), REQUEST_PATTERN);
				}
				else
					prefs.edit().putString("locktype", getString(R.string.disable)).commit();
			}
		});

		patternLockLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// toggle fires the switch's listener, so tapping the row acts exactly like tapping
				// the switch.
				patternLockSwitch.toggle();
			}
		});

		// Also set before the listener is attached, so restoring the state neither writes prefs
		// nor touches the album list.
		facedownLockSwitch.setChecked(prefs.getBoolean("facedown_lock", false));
		facedownLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// When getInstance returns null, only the preference is written; the album list is
				// not touched.
				ImageListHiddenActivity albumList = ImageListHiddenActivity.getInstance();
				if (isChecked)
				{
					prefs.edit().putBoolean("facedown_lock", true).commit();
					if (albumList != null)
						albumList.registerFacedownLock();
				}
				else
				{
					prefs.edit().putBoolean("facedown_lock", false).commit();
					if (albumList != null)
						albumList.unregisterFacedownLock();
				}
			}
		});

		facedownLockLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				facedownLockSwitch.toggle();
			}
		});
		return view;
	}

}
