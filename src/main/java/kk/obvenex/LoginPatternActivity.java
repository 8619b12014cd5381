/*
 * Pattern-lock counterpart of the PIN screen, built on LockPatternActivity, which reports results
 * through patternFailed and patternSuccess. A failure count past the "intruder_noof_times"
 * threshold starts one intruder capture. A success opens ImageListHiddenActivity once storage
 * permission is held, or waits for the permission callback. The menu and the forgot dialog lead to
 * LoginActivity's number lock, and updateLayout rearranges the containers for each orientation.
 */
package kk.obvenex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.inno.imagelockerpro.R;
import com.kk.android.lockpattern.LockPatternActivity;

import kk.androidutils.StoreUtils;
import app.utils.AppLog;
import app.utils.CameraHelper;
import app.utils.DisplayInfo;
import app.utils.ThemeUtils;

public class LoginPatternActivity extends LockPatternActivity {
	/**
	 * Logo view looked up after the base class creates the content view.
	 */
	private ImageView logoImage;
	private int screenSize;
	private DisplayMetrics displayMetrics;
	private SharedPreferences prefs;
	/**
	 * Failure count supplied by the base class in patternFailed; this class never increments it.
	 */
	private int intruderAttempts = 0;
	private boolean intruderCaptured = false;
	
	/**
	 * Containers arranged by updateLayout, side by side in landscape and stacked in portrait.
	 */
	private LinearLayout fullContainer, topContainer, bottomContainer;
	private MenuItem patternLockItem;
	
	/**
	 * The only choice is OK, which switches to the number lock.
	 */
	private void showForgotPatternDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Info));
        builder.setMessage(getString(R.string.forgot_pattern_msg));
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openNumberLock();
			}
		});
        builder.show();
	}

	/**
	 * The extra makes LoginActivity show its pattern menu item, giving the user a way back here.
	 */
	private void openNumberLock() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fromPatternLock", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
	}
	
	/**
	 * Switches only the container orientation and sizes; unlike the PIN screen there are no keys
	 * to rebuild.
	 */
	private void updateLayout(){
    	screenSize = AppLog.getScreenSizeCategory(this);
    	displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	if(DisplayInfo.isLandscape()){
    		fullContainer.setOrientation(LinearLayout.HORIZONTAL);
    		topContainer.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
    		topContainer.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
    		bottomContainer.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
    		bottomContainer.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
    	}
    	else{		
    		fullContainer.setOrientation(LinearLayout.VERTICAL);
    		topContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
    		topContainer.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
    		bottomContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
    		bottomContainer.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
    	}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Containers are resized before the base class handles the change.
    	updateLayout();
    	super.onConfigurationChanged(newConfig);
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Preferences and theme are applied before super.onCreate, and the view lookups after it
    	// rely on the base class having set the content view.
    	prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);
    	ThemeUtils.applyTheme(this, prefs);
        super.onCreate(savedInstanceState);
        logoImage = (ImageView) findViewById(R.id.imgLogo);
        fullContainer = (LinearLayout) findViewById(R.id.full_container);
    	topContainer = (LinearLayout) findViewById(R.id.top_container);
    	bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);
        // The theme color is applied to the whole container here.
        fullContainer.setBackgroundColor(ThemeUtils.getThemeColor(this));
        logoImage.setImageResource(R.drawable.lock_screen_icon);
        updateLayout();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);
        patternLockItem = menu.findItem(R.id.action_pattern_lock);
        // The item keeps its id but is relabeled, and selecting it opens the number lock.
        patternLockItem.setTitle(R.string.number_lock);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_pattern_lock: {
				openNumberLock();
				break;
			}
    		case R.id.action_forget_bin: {
    			showForgotPatternDialog();
    			break;
    		}
    		case R.id.action_share: {
    			StoreUtils.shareThisAppLink(this, getString(R.string.share_app_msg));
    			break;
    		}
    		case R.id.action_about: {
    			startActivity(new Intent(this, InfoActivity.class));
    			break;
    		}
    		case android.R.id.home: {
    			StoreUtils.openMoreApps(this);
    			break;
    		}
		}
		return true;
    }
    
 
	private boolean captureIntruderSelfie() {
		// Returns true only when the "intruder_selfie" preference (default true) allows a capture,
		// so patternFailed counts an intruder only then.
		boolean captureStarted = true;
		if(prefs.getBoolean("intruder_selfie", true)) {
			CameraHelper.initDummyTexture();
			CameraHelper.takePicture(this);
		} else {
			captureStarted = false;
		}
		return captureStarted;
	}
	
	private boolean requestStoragePermissions() {
		// Returns true only on API 23 and later when a storage permission is missing and the
		// request was shown, after which onRequestPermissionsResult completes the login.
		boolean permissionRequested = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean needsRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
			boolean needsWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
			
			AppLog.log("TAG", "@@@@@@@@@@ needsRead :: "+needsRead+", "+needsWrite);
			if (needsRead || needsWrite) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
				permissionRequested = true;
			}
		}
		return permissionRequested;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2909: {
				// Only the first result, for WRITE_EXTERNAL_STORAGE, is checked; a denial leaves
				// the user on this screen with a message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLog.log("Permission", "Granted");
					AppLog.resetIntruderCount(prefs);
		            startActivity(new Intent(this, ImageListHiddenActivity.class));
		            finish();
				} else {
					AppLog.log("Permission", "Denied");
					Toast.makeText(this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void patternFailed(int attempts) {
		this.intruderAttempts = attempts;
		if(this.intruderAttempts > prefs.getInt("intruder_noof_times", 0) + 1) {
    		if(!intruderCaptured) {
        		if(captureIntruderSelfie()) {
        			intruderCaptured = true;
        			prefs.edit().putInt("new_intruder_count", prefs.getInt("new_intruder_count", 0) + 1).commit();
        		}
    		}
    	}
	}

	@Override
	public boolean patternSuccess() {
		// Returns true only when the list was opened here, and false while a permission request is
		// pending.
		boolean done = false;
		if(!requestStoragePermissions()) {
			done = true;
			AppLog.resetIntruderCount(prefs);
            startActivity(new Intent(this, ImageListHiddenActivity.class));
            finish();
		}
		return done;
	}
}
