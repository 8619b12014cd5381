/*
 * Lets the user change a numeric passcode on an on-screen keypad in three steps: enter the old
 * passcode, enter a new one, then repeat it. onCreate loads the stored passcode from the logininfo
 * table and builds the keypad. Each key press goes through KeyClickListener, which edits the
 * password buffer and, on OK, hands it to processPassword to advance step or reset. step, password
 * and confirmPassword hold the flow's state, and refreshDots redraws one dot per buffered digit
 * after each change. updateLayout sizes and rebuilds the twelve buttons for the current
 * orientation and screen size, both at start and on configuration change.
 */
package kk.obvenex;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import java.text.DateFormat;
import java.util.Date;

import app.utils.AppLog;
import app.utils.LockerDatabase;
import app.utils.DisplayInfo;
import app.utils.ThemeUtils;

public class PasswordChangeActivity extends BaseActivity {
	private LinearLayout passcodeDisplay;
	private RelativeLayout keyContainer;
	/**
	 * buttonIndex is the 1-based tag of the next button addKeyButton creates. updateLayout resets
	 * it to 1 before each rebuild.
	 */
	private int buttonWidth, buttonHeight, buttonMargin, buttonIndex;
	private DisplayMetrics screenMetrics;
	private TextView statusText;
	/**
	 * password holds the digits typed so far, and confirmPassword keeps the first new entry during
	 * step 2. savedPassword is the stored value read by loadSavedPassword.
	 */
	private String password, confirmPassword, savedPassword;
	private LockerDatabase dbHelper;
	private DisplayMetrics displayMetrics;
	/**
	 * Indexed by buttonIndex - 1 in row-major keypad order, so this order must match the tag
	 * meanings handled in KeyClickListener.
	 */
	private int[] buttonDrawables = new int[] { R.drawable.one_button,
			R.drawable.two_button, R.drawable.three_button,
			R.drawable.four_button, R.drawable.five_button,
			R.drawable.six_button, R.drawable.seven_button,
			R.drawable.eight_button, R.drawable.nine_button,
			R.drawable.backspace_button, R.drawable.zero_button,
			R.drawable.ok_button };
	/**
	 * 1 while checking the old passcode, 2 while entering and confirming the new one.
	 */
	private int step;
	private LinearLayout fullContainer, topContainer, bottomContainer;
	private int screenSize;
	private boolean finishOnPause;
	private SharedPreferences prefs;

	/**
	 * Decodes only the bounds of drawable one, without its pixels, and keeps that aspect ratio.
	 * For example, a 100 by 150 image with width 200 gives a ratio of 1.5 and a height of 300.
	 */
	private int calculateButtonHeight(int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
		float aspectRatio = (float) options.outHeight / (float) options.outWidth;
		return (int) (aspectRatio * width);
	}

	class KeyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the Integer set by addKeyButton, read back through its string form.
			int tag = Integer.parseInt(v.getTag().toString());
			// tags 1-9 are digits, 10 is backspace, 11 is zero, 12 is OK
			switch (tag) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
				// At 8 digits any further digit is refused with a fade-in on the dots, so typing
				// never grows the buffer beyond 8.
				if (password.length() >= 8) {
					Animation shake = AnimationUtils.loadAnimation(
							getApplicationContext(),
							android.R.anim.fade_in);
					passcodeDisplay.startAnimation(shake);
					return;
				}
				if (tag == 11) {
					password += "0";
				} else {
					// Appending the int tag adds its decimal digit; for example, tag 7 turns "12"
					// into "127".
					password += tag;
				}
				break;
			case 10:
				if (password.length() > 0) {
					password = password.substring(0, password.length() - 1);
				}
				break;
			case 12:
				// Entries of 3 digits or fewer are discarded, and in step 2 the create prompt is
				// shown again.
				if (password.length() <= 3) {
					password = "";
					refreshDots();
					if (step == 2){
						statusText.setText(getString(R.string.create_password_4_8));
					}
					break;
				} else if (password.length() > 8) {
					Animation shake = AnimationUtils.loadAnimation(
							getApplicationContext(),
							android.R.anim.fade_in);
					passcodeDisplay.startAnimation(shake);
					return;
				}
				// No break follows, so control falls into default, which only breaks. refreshDots
				// then redraws whatever processPassword left in the buffer.
				processPassword();
			default:
				break;
			}
			refreshDots();
		}
	}

	private void updateLayout() {
		screenSize = AppLog.getScreenSizeCategory(this);
		screenMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
		// Landscape puts the display and keypad side by side, while portrait stacks them.
		if (DisplayInfo.isLandscape()) {
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			topContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			topContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				buttonMargin = 4;
				// Integer division happens first; for example, 800 pixels gives 800 / 2 = 400, and
				// 400 / 3.8 is truncated to 105 pixels per button.
				buttonWidth = (int) ((screenMetrics.widthPixels / 2) / 3.8f);
				buttonHeight = calculateButtonHeight(buttonWidth);
			} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				buttonMargin = 4;
				buttonWidth = (int) (screenMetrics.widthPixels / 3.5f);
				buttonHeight = calculateButtonHeight(buttonWidth);
			} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				buttonMargin = 4;
				buttonWidth = (int) ((screenMetrics.widthPixels / 2) / 4.0f);
				buttonHeight = calculateButtonHeight(buttonWidth);
			}
		} else {
			fullContainer.setOrientation(LinearLayout.VERTICAL);
			topContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			topContainer.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				buttonMargin = 4;
				buttonWidth = (int) (screenMetrics.widthPixels / 3.5f);
				buttonHeight = calculateButtonHeight(buttonWidth);
			} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				buttonMargin = 4;
				buttonWidth = (int) (screenMetrics.widthPixels / 3.5f);
				buttonHeight = calculateButtonHeight(buttonWidth);
			} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				buttonMargin = 4;
				// Large portrait screens use a fifth of the width per button; for example, 1200
				// pixels gives 240.
				buttonWidth = (int) (screenMetrics.widthPixels / 5.0f);
				buttonHeight = calculateButtonHeight(buttonWidth);
			}
		}
		buttonIndex = 1;
		// The old buttons are removed so a rebuild after rotation does not stack a second keypad.
		// The reset of buttonIndex above keeps the tags at 1 to 12.
		keyContainer.removeAllViews();
		createKeyButtons();
		fullContainer.requestLayout();
	}

	/**
	 * Places a button at absolute margins inside keyContainer, tags it with buttonIndex and takes
	 * its background from buttonDrawables.
	 */
	private void addKeyButton(int positionX, int positionY, String line) {
		Button button = new Button(this);
		button.setTag(buttonIndex);
		button.setBackgroundResource(buttonDrawables[buttonIndex - 1]);
		button.setOnClickListener(new KeyClickListener());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		params.leftMargin = positionX;
		params.topMargin = positionY;
		button.setLayoutParams(params);
		keyContainer.addView(button);
		buttonIndex++;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.password_change_activity);
		keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
		passcodeDisplay = (LinearLayout) findViewById(R.id.passcode_display);
		statusText = (TextView) findViewById(R.id.txtDisplay);
		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		dbHelper = new LockerDatabase(this);
		displayMetrics = getResources().getDisplayMetrics();
		password = "";
		// Must run before any OK press, since processPassword compares the entry against
		// savedPassword.
		loadSavedPassword();
		statusText.setText(getString(R.string.enter_old_password));
		step = 1;
		updateLayout();
	}

	private void refreshDots() {
		passcodeDisplay.removeAllViews();
		int count = password.length();
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.dot);
			LinearLayout.LayoutParams dotparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			dotparams
					.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(dotparams);
			passcodeDisplay.addView(imageView);
		}
	}

	/**
	 * Takes column 0 of the first logininfo row as the stored passcode and reports whether a row
	 * existed. Errors are only logged, which leaves savedPassword unchanged.
	 */
	private boolean loadSavedPassword() {
		boolean isExist = false;
		SQLiteDatabase db = dbHelper.openHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("select * from logininfo", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				savedPassword = cursor.getString(0);
				isExist = true;
			} else {
				isExist = false;
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			Log.i("Error", e.toString());
		}
		return isExist;
	}

	/**
	 * Builds a 4 by 3 grid with column j at x = j*width + (j+1)*margin and row i at y = i*height +
	 * (i+1)*margin. For example, with width 100, height 150 and margin 4, row 1 column 2 sits at
	 * (212, 158).
	 */
	private void createKeyButtons() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				addKeyButton(j * buttonWidth + (j + 1) * buttonMargin, i
						* buttonHeight + (i + 1) * buttonMargin, i + "," + j);
			}
		}
	}

	private void processPassword() {
		// Step 1 advances only on an exact match. Any other step-1 entry falls to the last branch
		// and asks for the old passcode again.
		if (savedPassword.equals(password) && step == 1) {
			step++;
			statusText.setText(getString(R.string.create_password_4_8));
			password = "";
			refreshDots();
		} else if (step == 2) {
			// An empty confirmPassword marks the first new entry, which is kept and then requested
			// a second time.
			if (TextUtils.isEmpty(confirmPassword)) {
				confirmPassword = password;
				password = "";
				refreshDots();
				statusText.setText(getString(R.string.re_enter_password));
			} else {
				if (confirmPassword.equals(password)) {
					String dt = DateFormat.getDateTimeInstance().format(
							new Date());
					// The table is cleared first so a single row remains, which loadSavedPassword
					// reads as the first row.
					dbHelper.clearTable("logininfo");
					ContentValues cv = new ContentValues();
					cv.put("password", password);
					cv.put("datetxt", dt);
					dbHelper.insert(cv, "logininfo");
					Toast.makeText(PasswordChangeActivity.this,
							getString(R.string.password_saved),
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(PasswordChangeActivity.this,
							getString(R.string.incorrect), Toast.LENGTH_LONG)
							.show();
					// A mismatch restarts step 2 from the first new entry rather than only asking
					// to repeat.
					confirmPassword = "";
					password = "";
					refreshDots();
					statusText.setText(getString(R.string.create_password_4_8));
				}
			}
		} else {
			password = "";
			refreshDots();
			statusText.setText(getString(R.string.enter_old_password));
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing the flag first means the finish below closes without setting result 1234 in
		// onPause.
		finishOnPause = false;
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs when the activity handles the change itself, so step and the buffer are kept
		// while only the keypad is resized and rebuilt.
		updateLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause except one following a back press finishes the activity with result 1234.
		if (finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		finishOnPause = true;
	}
}
