/*
 * Start-up screen that decides where the user goes next. onCreate shows the layout and starts a
 * background thread. That thread creates the storage folders, records an SD card root it can't
 * write to, and checks whether login data exists or a pending import must be recovered. After a
 * pause of about 400 ms it posts to the UI thread. The UI thread then opens the recovery screen,
 * the pattern login or the normal login, and finishes the splash.
 */
package kk.obvenex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.inno.imagelockerpro.R;

import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.SdCardAccess;
import app.utils.StorageScanner;

public class SplashScreen extends BaseActivity {
    private Thread loaderThread;
    private LockerDatabase dbHelper;
    private boolean recoveryNeeded;
    private SharedPreferences prefs;
    /**
     * Returns true only if the logininfo table has at least one row. Any query failure, such as a
     * missing table, is logged and yields false.
     */
    private boolean hasLoginInfo() {
        SQLiteDatabase mydb = dbHelper.openHelper.getReadableDatabase();
        boolean exists = false;

        try {
            Cursor cursor = mydb.rawQuery("select * from logininfo", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                exists = true;
            } else {
                exists = false;
            }
            cursor.close();
            mydb.close();

        } catch (Exception ex) {
            Log.i("Error", ex.toString());
        }
        return exists;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other screens share the "kk" preferences file: it holds locktype and the
        // storage_test_root written below.
        prefs = this.getSharedPreferences("kk", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.white));
        }

        setContentView(R.layout.splashxml);
        dbHelper =new LockerDatabase(this);

        loaderThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The thread object's own monitor must be held for wait(400) below, which
                    // otherwise throws IllegalMonitorStateException.
                    synchronized (this) {
                        recoveryNeeded = false;
                        StorageScanner.createFolders();
                        // With storage access granted, a root that still can't be written needs
                        // the SD card document tree grant.
                        for (String root : StorageScanner.getStorageRoots()) {
                            if (ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                    && !SdCardAccess.testWritable(root)) {
                                // Each unwritable root overwrites the key, so with several roots
                                // the last one in the list is kept. commit is synchronous, which
                                // is acceptable here off the UI thread.
                                prefs.edit().putString("storage_test_root", root).commit();
                            }
                        }
                        // Recovery is offered only when no login row exists yet and the data store
                        // reports a pending import.
                        if (!hasLoginInfo()) {
                            LockerDataStore dataStore = LockerDataStore.getInstance(SplashScreen.this);
                            if (dataStore.hasPendingImport()) {
                                recoveryNeeded = true;
                            }
                        } else {
                            recoveryNeeded = false;
                        }

                        // Keeps the splash on screen for roughly 400 ms after the checks.
                        wait(400);
                    }
                } catch (Exception e) {
                    // A failure is only printed. Navigation below still runs with whatever
                    // recoveryNeeded holds by then.
                    e.printStackTrace();
                }

                // Starting activities and calling finish have to happen on the UI thread, so the
                // outcome is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recoveryNeeded) {
                            Intent recoveryIntent = new Intent();
                            recoveryIntent.setClass(SplashScreen.this, ImageRecoveryActivity.class);
                            startActivity(recoveryIntent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        } else {
                            // Pattern login runs only when locktype equals the enable string. A
                            // missing key falls back to the disable string and so to the plain
                            // login screen.
                            String lockType = prefs.getString("locktype", getString(R.string.disable));
                            if (lockType.equals(getString(R.string.enable))) {
                                char[] patternChars = FileUtil.readPattern(SplashScreen.this);
                                Intent intent = new Intent(LoginPatternActivity.ACTION_COMPARE_PATTERN, null, SplashScreen.this, LoginPatternActivity.class);
                                intent.putExtra(LoginPatternActivity.EXTRA_PATTERN, patternChars);
                                startActivityForResult(intent, 2);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                startActivity(new Intent(SplashScreen.this, LoginActivity.class));
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                            finish();
                        }

                    }
                });

            }
        };

        loaderThread.start();

    }
}
