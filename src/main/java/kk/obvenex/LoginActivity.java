/*
 * Shows a numeric PIN keypad that either creates a 4 to 8 digit passcode, entered twice and stored
 * as the single row of the "logininfo" table, or checks typed digits against the stored one. Once
 * the passcode is created or matched, the code asks for storage permission if needed and then
 * opens ImageListHiddenActivity. The keypad is built in code as a 4 by 3 grid of buttons tagged 1
 * to 12. Those tags pick each button's drawable and its action in KeypadListener. onCreate must
 * set passwordExists and the drawable slots before layoutKeypad builds the buttons. Wrong entries
 * past a preference threshold start one intruder capture, and the camera key's photo is recorded
 * in "lockedfiles".
 */
package kk.obvenex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import kk.androidutils.StoreUtils;
import app.utils.AppLog;
import app.utils.CameraHelper;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.ThemeUtils;

public class LoginActivity extends BaseActivity {

    /**
     * Containers that layoutKeypad rearranges side by side in landscape and stacked in portrait.
     */
    private LinearLayout passcodeDisplay, fullContainer, topContainer, bottomContainer;
    private RelativeLayout keyContainer;
    /**
     * Tag given to the next button that addKeyButton creates; tag minus one also indexes
     * buttonDrawables, so it must start at firstButtonTag for every rebuild.
     */
    private int nextButtonTag;
    /**
     * Set once in onCreate; decides whether keys 10 and 12 act as camera/backspace or
     * backspace/OK, and whether checkPassword verifies or creates.
     */
    private boolean passwordExists;
    private TextView displayText, errorText;
    /**
     * firstEntry holds the first of the two creation entries, enteredPassword the digits typed so
     * far (never null after onCreate), savedPassword column 0 of the stored logininfo row.
     */
    private String firstEntry, enteredPassword, savedPassword;
    /**
     * Pixel sizes computed by layoutKeypad and read by addKeyButton and addKeyButtons.
     */
    private int buttonWidth, buttonHeight, keyMargin;
    private int screenSize;
    private DisplayMetrics displayMetrics;
    private LockerDatabase passwordDb, lockedFilesDb;

    /**
     * Distinct filepath values from "lockedfiles", used so the "Camera" marker row is inserted
     * only once.
     */
    private ArrayList<String> lockedFilePaths;
    /**
     * Static, and saved in the instance state, so the pending camera file name survives until
     * onActivityResult.
     */
    private static String photoFileName;
    private MenuItem patternLockItem;

    private final int firstButtonTag = 1;
    /**
     * Indexed by tag minus one in row-major order: tag 10 is bottom-left, 11 (zero) bottom-middle,
     * 12 bottom-right; slots 9 and 11 are overwritten in onCreate.
     */
    private int[] buttonDrawables = {R.drawable.one_button,R.drawable.two_button,
            R.drawable.three_button,R.drawable.four_button,R.drawable.five_button,R.drawable.six_button,R.drawable.seven_button,
            R.drawable.eight_button,R.drawable.nine_button,R.drawable.backspace_button,R.drawable.zero_button,R.drawable.ok_button};

    private SharedPreferences prefs;
    /**
     * Failed checks during this activity instance; intruderCaptured limits the capture to once per
     * instance.
     */
    private int wrongAttempts = 0;
    private boolean intruderCaptured = false;
    
    /**
     * Decodes only the bounds of R.drawable.one and scales the width by its aspect ratio, e.g. a
     * 100x120 image and width 200 give height 240.
     */
    private int heightForWidth(int width){
    	BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options );
        return (int)(((float)options.outHeight/(float)options.outWidth)*(float)width);
    }
    
    /**
     * Places one button at absolute margins in keyContainer, then advances nextButtonTag so twelve
     * calls produce tags 1 to 12.
     */
    private void addKeyButton(int left_margin, int top_margin, String buttonName){
    	Button keyButton = new Button(this);
    	keyButton.setTag(nextButtonTag);
    	keyButton.setBackgroundResource(buttonDrawables[nextButtonTag-1]);
    	keyButton.setOnClickListener(new KeypadListener());
    	
    	RelativeLayout.LayoutParams params = 
    	            new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
    	params.leftMargin = left_margin;
    	params.topMargin = top_margin;
    	keyButton.setLayoutParams(params);
    	keyContainer.addView(keyButton);
    	
    	nextButtonTag++;
    	
    }
    
    /**
     * Each cell sits after x widths and x+1 margins; e.g. width 100, height 120, margin 4, cell
     * x=1,y=2 lands at left 108, top 252.
     */
    private void addKeyButtons(){
        
        for(int y=0;y<4;y++){
        	for(int x=0;x<3;x++){
        		addKeyButton((x*buttonWidth)+(x+1)*keyMargin,(y*buttonHeight)+(y+1)*keyMargin,y+","+x);
        	}
        }
    }
    
    
    /**
     * With a saved password compares and either opens the list or counts a failure; otherwise runs
     * the two-entry creation flow.
     */
    private void checkPassword(){
    	if(passwordExists){
    		if(savedPassword.equals(enteredPassword)){
                openImageList();
    		}
    		else{
    			enteredPassword = "";
            	// Dots are refreshed before the error is shown, because refreshPasscodeDots hides
            	// errorText.
            	refreshPasscodeDots();
            	errorText.setText(getString(R.string.wrong_password));
            	errorText.setVisibility(TextView.VISIBLE);
            	wrongAttempts++;
            	// E.g. with "intruder_noof_times" 2, capture starts on the 4th wrong attempt; if
            	// capture does not start, the flag stays false and later failures try again.
            	if(wrongAttempts > prefs.getInt("intruder_noof_times", 0) + 1) {
            		if(!intruderCaptured) {
	            		if(captureIntruderSelfie()) {
	            			intruderCaptured = true;
	            			prefs.edit().putInt("new_intruder_count", prefs.getInt("new_intruder_count", 0) + 1).commit();
	            		}
            		}
            	}
    		}
    	}
    	else{
            // First creation entry: remember it and prompt for the same digits again.
            if(TextUtils.isEmpty(firstEntry)) {
                firstEntry = enteredPassword;
                enteredPassword = "";
                refreshPasscodeDots();
                displayText.setText(getString(R.string.re_enter_password));
            }
            else{
            	if(firstEntry.equals(enteredPassword)){
            		String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
            		// Clearing first keeps exactly one row, the one hasStoredPassword reads as
            		// savedPassword.
            		passwordDb.clearTable("logininfo");
                    ContentValues cv = new ContentValues();
                    cv.put("password", enteredPassword);
                    cv.put("datetxt", currentDateTimeString);
                    passwordDb.insert(cv, "logininfo");
                    
                    Toast.makeText(this, getString(R.string.password_saved), Toast.LENGTH_LONG).show();
                    // When a permission request is shown, navigation waits for
                    // onRequestPermissionsResult instead.
                    if(!requestStoragePermissions()) {
	                    AppLog.resetIntruderCount(prefs);
	                    startActivity(new Intent(this, ImageListHiddenActivity.class));
	                    finish();
                    }
            	}
                else{
                	Toast.makeText(this, getString(R.string.incorrect), Toast.LENGTH_LONG).show();
                	// A mismatch restarts creation from the first entry.
                	firstEntry = "";
                    enteredPassword = "";
                    refreshPasscodeDots();
                    displayText.setText(getString(R.string.create_password_4_8));
                }
            }
    	}
        
    }
    
    /**
     * Rebuilds one dot per typed character, so the display always matches enteredPassword's
     * length; also hides the error line.
     */
    private void refreshPasscodeDots(){
    	errorText.setVisibility(TextView.GONE);
    	passcodeDisplay.removeAllViews();
    	int dots = enteredPassword.length();
    	for(int i=0;i<dots;i++){
    		ImageView imgDot = new ImageView(this);
    		imgDot.setImageResource(R.drawable.dot);
    		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		llp.setMargins(10, 0, 10, 0);
    		imgDot.setLayoutParams(llp);
    		passcodeDisplay.addView(imgDot);
    	}
    }

    /**
     * Chooses button width from the screen size category and orientation and derives height from
     * the key image's ratio; e.g. portrait, category 1, width 1080 px gives 1080/3.5 = 308 px
     * buttons.
     */
    private void layoutKeypad(){
    	screenSize = AppLog.getScreenSizeCategory(this);
    	displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	if(DisplayInfo.isLandscape()){
    		fullContainer.setOrientation(LinearLayout.HORIZONTAL);
    		topContainer.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
    		topContainer.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
    		bottomContainer.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
    		bottomContainer.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
    		if(screenSize==1){
           		keyMargin = 4;
           		buttonWidth = (int)(((displayMetrics.widthPixels/2)/3.8f));
           		buttonHeight = heightForWidth(buttonWidth);
           	}
           	else if(screenSize==2){
           		keyMargin = 4;
           		buttonWidth = (int)((displayMetrics.widthPixels/3.5f));
           		buttonHeight = heightForWidth(buttonWidth);
           	}
           	else if(screenSize==3){
           		keyMargin = 4;
           		buttonWidth = (int)((displayMetrics.widthPixels/2)/4.0f);
           		buttonHeight = heightForWidth(buttonWidth);
           	}
    	}
    	else{		
    		fullContainer.setOrientation(LinearLayout.VERTICAL);
    		topContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
    		topContainer.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
    		bottomContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
    		bottomContainer.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
    		if(screenSize==1){
           		keyMargin = 4;
           		buttonWidth = (int)(displayMetrics.widthPixels/3.5f);
           		buttonHeight = heightForWidth(buttonWidth);
           	}
           	else if(screenSize==2){
           		keyMargin = 4;
           		buttonWidth = (int)(displayMetrics.widthPixels/3.5f);
           		buttonHeight = heightForWidth(buttonWidth);
           	}
           	else if(screenSize==3){
           		keyMargin = 4;
           		buttonWidth = (int)(displayMetrics.widthPixels/5f);
           		buttonHeight = heightForWidth(buttonWidth);
           	}
    	}
        // Without resetting the tag, a second layout would give tags 13 to 24 and index past
        // buttonDrawables.
        nextButtonTag = firstButtonTag;
        keyContainer.removeAllViews();
        addKeyButtons();
        fullContainer.requestLayout();
    }

    /**
     * Rebuilds the keypad for the new orientation while keeping the typed digits.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	layoutKeypad();
    }
        
    /**
     * Maps a button's tag to its action, then redraws the dots and auto-checks against a saved
     * password.
     */
    class KeypadListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    	    // The tag was set as an Integer and is parsed back through its string form.
    	    int tag = Integer.parseInt(v.getTag().toString());
    	    switch(tag){
    		    case 10:{
    		    	// With a saved password this key is the camera button, otherwise backspace
    		    	if(passwordExists){
    		    		// The timestamp names both the file in AppLog.captureDir and its later
    		    		// database row; request code 1 is matched in onActivityResult.
    		    		photoFileName = ""+System.currentTimeMillis();
    		    		File photoFile = new File(AppLog.captureDir+"/"+photoFileName);
    		    		try {
    					photoFile.createNewFile();
    		    			Uri outputFileUri = Uri.fromFile(photoFile);
    		    			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		                    startActivityForResult(cameraIntent, 1);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    		    	}
    		    	else{
    		    		if(enteredPassword.length() > 0){
    			    		enteredPassword = enteredPassword.substring(0, enteredPassword.length()-1);
    			    	}
    		    	}
    		    	break;
    			}
    		    case 11:
    		    case 1:
    		    case 2:
    		    case 3:
    		    case 4:
    		    case 5:
    		    case 6:
    		    case 7:
    		    case 8:
    		    case 9:
    		    {
    		    	// Input is capped at 8 digits; further presses only fade the dots.
    		    	if(enteredPassword.length()>=8){
    		    		Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
    		    		passcodeDisplay.startAnimation(fade);
    		    		return;
    		    	}
    		    	// Key 11 is the zero key
    		    	if(tag == 11)enteredPassword += "0";
    		    	else enteredPassword += tag;
    		    	break;
    		    }
    		    // Key 12 is backspace with a saved password; in creation mode it is OK, accepting
    		    // 4 or more digits and clearing shorter entries.
    		    case 12:
    		    {
    		    	if(passwordExists){
    		    		if(enteredPassword.length() > 0){
    			    		enteredPassword = enteredPassword.substring(0, enteredPassword.length()-1);
    			    	}
    		    	}
    		    	else if(enteredPassword.length() > 3){
    		    		if(enteredPassword.length()>8){
    			    		Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
    			    		passcodeDisplay.startAnimation(fade);
    			    		return;
    			    	}
    		    		else{
		        	   		checkPassword();
    		    		}
    		    	}
    		    	else{
    		    		enteredPassword = "";
            	        refreshPasscodeDots();
            	        if(!passwordExists)displayText.setText(getString(R.string.create_password_4_8));
    		    	}
    		    	break;
    		    }
    		    default:break;
    		}
    	    // With a saved password no OK key is needed: e.g. saved "1234", the 4th digit triggers
    	    // checkPassword.
    	    refreshPasscodeDots();
    	    if(passwordExists){
    	    	if(savedPassword.length() == enteredPassword.length()){
	        	    checkPassword();
        	    }
    	    }
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("photoFileName", photoFileName);
    }

    /**
     * Refills lockedFilePaths from the table; on a database error the failure is only logged and
     * the list keeps what was read.
     */
    private void loadLockedFiles(){
    	lockedFilePaths.clear();
        SQLiteDatabase db = lockedFilesDb.openHelper.getReadableDatabase();
        try{
        	Cursor c = db.rawQuery("select distinct filepath from lockedfiles", null);
        	if(c.getCount() > 0){
        		c.moveToFirst();
        		do{
        			String path = c.getString(0);
        			lockedFilePaths.add(path);
        		}while(c.moveToNext());
        	}
        	c.close();
        	db.close();
        }
        catch (Exception e) {
        	e.printStackTrace();
        	Log.i("DB Error", e.toString());
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a photo the camera (request 1) took is locked; a cancelled shot adds nothing.
    	if(requestCode != 1 || resultCode != RESULT_OK) return;
    	// The first camera photo also adds a marker row with filepath "Camera" and an empty file
    	// name; later photos add only their own row.
    	if(!lockedFilePaths.contains("Camera")){
            ContentValues cv = new ContentValues();
            cv.put("fileid", ""+System.currentTimeMillis());
            cv.put("filepath", "Camera");
            cv.put("filename", "");
            cv.put("thumbnailpath", "");
            lockedFilesDb.insert(cv, "lockedfiles");
            lockedFilePaths.add("Camera");
    	}
    	ContentValues cv = new ContentValues();
        // fileid reuses the timestamp name given to the camera file.
        cv.put("fileid", photoFileName);
        cv.put("filepath", "Camera");
        cv.put("filename", photoFileName+".jpg");
        cv.put("thumbnailpath", "");
        lockedFilesDb.insert(cv, "lockedfiles");
        LockerDataStore.getInstance(this).exportToConfig();
        Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Skips navigation while a permission request is pending; the permission callback finishes it.
     */
    private void openImageList(){
        if(!requestStoragePermissions()) {
        	AppLog.resetIntruderCount(prefs);
            startActivity(new Intent(this, ImageListHiddenActivity.class));
            finish();
        }
    }
    
    /**
     * Reads the first logininfo row into savedPassword; no row or a database error returns false,
     * which puts the screen in creation mode.
     */
    private boolean hasStoredPassword() {
    	boolean stored = false;
    	SQLiteDatabase db = passwordDb.openHelper.getReadableDatabase();
    	try{
        Cursor c = db.rawQuery("select * from logininfo", null);
        if(c.getCount() > 0){
        	c.moveToFirst();
        	savedPassword = c.getString(0);
        	stored = true;
        }else{
        	stored = false;
        }
        c.close();
            db.close();
    	}catch (Exception e) {
    		Log.i("Error", e.toString());
		}
    	return stored;
    }
    
    /**
     * Returns true only when the "intruder_selfie" preference (default true) allows a capture, so
     * callers set the once flag and bump "new_intruder_count" only then.
     */
    private boolean captureIntruderSelfie() {
		boolean captureStarted = true;
		if(prefs.getBoolean("intruder_selfie", true)) {
			CameraHelper.initDummyTexture();
			CameraHelper.takePicture(this);
		} else {
			captureStarted = false;
		}
		return captureStarted;
	}
    
	/**
	 * Returns true only on API 23 and later when read or write storage permission is missing and
	 * the request was shown; callers then wait for onRequestPermissionsResult.
	 */
	private boolean requestStoragePermissions() {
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
				// Only the first result, for WRITE_EXTERNAL_STORAGE as listed in the request,
				// decides the outcome.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLog.log("Permission", "Granted");
					AppLog.resetIntruderCount(prefs);
		            startActivity(new Intent(this, ImageListHiddenActivity.class));
		            finish();
				} else {
					AppLog.log("Permission", "Denied");
					Toast.makeText(this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
					enteredPassword = "";
					refreshPasscodeDots();
					// On denial during creation the screen closes; the new password is already
					// saved at that point.
					if(!passwordExists) finish();
				}
			}
		}
	}

    /**
     * Back goes to the home screen and closes this screen, so the previous activity is not shown.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    
    /**
     * Without a stored recovery address only an info dialog appears; otherwise the user may have
     * savedPassword sent there through PasswordRecoveryTask, provided the network is available.
     */
    private void showForgotPasswordDialog() {
    	if(TextUtils.isEmpty(prefs.getString("recovery_mail", ""))) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Info));
            builder.setMessage(getString(R.string.sorry_you_are_not_register_mailid));
            builder.setPositiveButton(getString(R.string.Ok), null);
            builder.show();
    	} else {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Info));
            builder.setMessage(getString(R.string.forgot_password_string));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(AppLog.isNetworkAvailable(LoginActivity.this)) {
						new PasswordRecoveryTask(LoginActivity.this, prefs.getString("recovery_mail", ""), savedPassword).execute();
					} else {
						Toast.makeText(LoginActivity.this, getString(R.string.check_network_connection), Toast.LENGTH_LONG).show();
					}
				}
			});
            builder.setNegativeButton(getString(R.string.no), null);
            builder.show();
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);
        patternLockItem = menu.findItem(R.id.action_pattern_lock);
        // The pattern item appears only when LoginPatternActivity opened this screen with the
        // "fromPatternLock" extra.
        if(getIntent().hasExtra("fromPatternLock")) {
        	patternLockItem.setVisible(true);
        } else {
        	patternLockItem.setVisible(false);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_pattern_lock: {
				// The stored pattern is read from file and handed to LoginPatternActivity for
				// comparison, and this screen closes.
				char[] pattern = FileUtil.readPattern(this);
				Intent intent = new Intent(LoginPatternActivity.ACTION_COMPARE_PATTERN,
                        null, this, LoginPatternActivity.class);
				intent.putExtra(LoginPatternActivity.EXTRA_PATTERN,
                        pattern);
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                finish();
				break;
			}
    		case R.id.action_forget_bin: {
    			showForgotPasswordDialog();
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
    		// The home indicator, set to the logo in onCreate, opens the more-apps page.
    		case android.R.id.home: {
    			StoreUtils.openMoreApps(this);
    			break;
    		}
		}
		return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The camera's file name outlives the process, which the system may end while the camera is open
    	if(savedInstanceState != null) photoFileName = savedInstanceState.getString("photoFileName");
    	prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);
    	ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.login_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
	    setupActionBar(getSupportActionBar());
            setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);
        lockedFilePaths = new ArrayList<String>();
        lockedFilesDb = new LockerDatabase(this);
        // Loaded before any camera result can arrive, so the "Camera" check in onActivityResult
        // sees existing rows.
        loadLockedFiles();
        
        keyContainer = (RelativeLayout)findViewById(R.id.keyContainer);
        passcodeDisplay = (LinearLayout)findViewById(R.id.passcode_display);
        displayText = (TextView)findViewById(R.id.txtDisplay);
        errorText = (TextView)findViewById(R.id.txtDisplayAfterCreatePin);
        errorText.setVisibility(TextView.GONE);
        fullContainer = (LinearLayout)findViewById(R.id.full_container);
        topContainer = (LinearLayout)findViewById(R.id.top_container);
		bottomContainer = (LinearLayout)findViewById(R.id.bottom_container);
    	
    	passwordDb = new LockerDatabase(this);
    	
    	// The drawable slots must be chosen here, before layoutKeypad reads them; with a password
    	// slot 9 (tag 10) is camera and slot 11 (tag 12) backspace, otherwise backspace and OK.
    	if(hasStoredPassword()) {
    		displayText.setVisibility(TextView.GONE);
            passwordExists = true;
            buttonDrawables[9] = R.drawable.login_camera_button;
            buttonDrawables[11] = R.drawable.backspace_button;
        } else {
        	displayText.setVisibility(TextView.VISIBLE);
            displayText.setText(getString(R.string.create_password_4_8));
            passwordExists = false;
            buttonDrawables[9] = R.drawable.backspace_button;
            buttonDrawables[11] = R.drawable.ok_button;
        }
    	// Set before layoutKeypad so clicks and dot refreshes never see a null entry.
    	enteredPassword = "";
    	
    	layoutKeypad();
    }
}
