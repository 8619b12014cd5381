/*
 * Receives images shared from another app, one or several, turns each stream uri into a file path
 * and keeps only jpg, jpeg and png files. validateSelection then either closes after a notice,
 * when nothing usable arrived, or asks for confirmation. Confirming may first require write access
 * to the SD card; that access is requested through the system folder picker and handled in
 * onActivityResult, which then offers the confirmation again. LockTask moves each file into a
 * hidden folder on its own storage root under a numeric name, records it in the lockedfiles table
 * and removes it from the media index before finishing the activity. lockedPaths, read once at
 * start, decides whether the shared "From gallery" row still has to be added.
 */
package kk.obvenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import java.io.File;
import java.util.ArrayList;

import kk.androidutils.InstanceMessageUtils;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.SdCardAccess;
import app.utils.StorageScanner;
import app.utils.UriUtils;

public class LockFromGallaryActivity extends Activity {

    /**
     * Created by LockTask's onPreExecute and dismissed in onLocked; it is kept in a field so that
     * progress updates can reach it.
     */
    private ProgressDialog progressDialog;
    private LockerDatabase dbHelper;
    private SharedPreferences prefs;
    /**
     * Absolute paths of the accepted images, filled in onCreate and read by the confirm dialog and
     * by LockTask.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * Distinct filepath values already in lockedfiles; the only check made against it is for the
     * "From gallery" marker.
     */
    private ArrayList<String> lockedPaths = new ArrayList<String>();
    /**
     * Lower-case extensions accepted by isImageFile; the list must be filled before onCreate
     * parses the intent.
     */
    ArrayList<String> imageExtensions = new ArrayList<>();

    /**
     * With no cursor, the uri's own path is used. Otherwise the DATA column of the first row is
     * taken; a cursor with no row, no DATA column or no value there gives "", which is no image.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String path = "";
        if (cursor == null) {
            path = uri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst() && idx != -1 && cursor.getString(idx) != null) {
                path = cursor.getString(idx);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Takes the text after the last dot, lower-cased, and matches it against imageExtensions. For
     * example, "/sd/Pics/A.JPG" gives "jpg" and passes, "/sd/my.dir/file" gives "dir/file" and
     * fails, and "" has no dot and fails.
     */
    private boolean isImageFile(String path) {
        if (path.contains(".")) {
            String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
            if (imageExtensions.contains(extension)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_from_gallary_activity);
        prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);
        dbHelper = new LockerDatabase(this);

        // Read before any lock can run, so lockFiles knows whether the marker row already exists.
        loadLockedPaths();


        imageExtensions.add("jpg");
        imageExtensions.add("png");
        imageExtensions.add("jpeg");


        Intent sourceIntent = getIntent();
        Bundle extras = sourceIntent.getExtras();
        String action = sourceIntent.getAction();

        // ACTION_SEND carries one stream uri and ACTION_SEND_MULTIPLE carries a list; any other
        // action leaves the selection empty, which validateSelection answers with a notice.
        if(Intent.ACTION_SEND.equals(action))
        {
            Uri imageUri = sourceIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(imageUri!=null)
            {
                String path = getPathFromUri(imageUri);
                // A path that resolves to "" or lacks an accepted extension is dropped without
                // notice.
                if (isImageFile(path)) {
                    selectedPaths.add(path);
                }
            }
        }else if(Intent.ACTION_SEND_MULTIPLE.equals(action)    && extras.containsKey(Intent.EXTRA_STREAM))
        {
            ArrayList<Uri> imageUris = sourceIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(imageUris!=null){
                for(Uri imageUri : imageUris)
                {
                    String path = getPathFromUri(imageUri);
                    if (isImageFile(path)) {
                        selectedPaths.add(path);
                    }
                }
            }
        }
        validateSelection();

    }

    /**
     * Returns the first storage root from StorageScanner that occurs anywhere in the path, or ""
     * when none does; the root decides where the hidden folder is placed.
     */
    private String findStorageRoot(String path) {
        String dir = "";
        for (int i = 0; i < StorageScanner.getStorageRoots().length; i++) {
            if (path.contains(StorageScanner.getStorageRoots()[i])) {
                dir = StorageScanner.getStorageRoots()[i];
                break;
            }
        }
        return dir;

    }

    /**
     * The dialog cannot be cancelled, so it ends only through one of its two buttons, and the
     * cancel button closes the activity.
     */
    private void showLockConfirm() {
        String text = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock), selectedPaths.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(LockFromGallaryActivity.this);
        builder.setTitle(getString(R.string.lock));
        builder.setCancelable(false);
        builder.setMessage(text);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(getString(R.string.lock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a test root, no path is treated as needing SD access and locking starts
                // at once.
                if (SdCardAccess.hasStorageTestRoot()) {
                    // Any selected path on the SD card makes its access needed.
                    String selectedRoot = findStorageRoot(selectedPaths.get(0));
                    // Example: with one path on internal storage followed by one on the SD card,
                    // selectedRoot starts as the internal root and is replaced by the SD root, so
                    // the access check below applies.
                    for (String path : selectedPaths) {
                        if (findStorageRoot(path).startsWith(SdCardAccess.getStorageTestRoot())) {
                            selectedRoot = findStorageRoot(path);
                        }
                    }
                    // files on the SD card need write access granted first
                    if (!TextUtils.isEmpty(selectedRoot) && selectedRoot.startsWith(SdCardAccess.getStorageTestRoot())) {
                        // With access already recorded, locking starts; otherwise the user is
                        // shown how to grant it.
                        if (SdCardAccess.hasExternalStoragePermission()) {
                            new LockTask().execute();
                        } else {

                            // Neither branch starts LockTask; once access is granted,
                            // onActivityResult offers the lock again.
                            if (DisplayInfo.isKitKat()) {
                                InstanceMessageUtils.showMessage(LockFromGallaryActivity.this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                            } else {
                                SdCardAccess.showSdCardDialog(LockFromGallaryActivity.this);
                            }
                        }
                    } else {
                        new LockTask().execute();
                    }

                } else {
                    new LockTask().execute();
                }

            }
        });
        builder.create().show();
    }

    /**
     * Runs lockFiles on a background thread, shows per-file progress in progressDialog, and closes
     * the activity when done.
     */
    class LockTask extends AsyncTask<Void, String, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LockFromGallaryActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return lockFiles(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showProgress(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLocked(result);
        }


        /**
         * Writes the "From gallery" marker row once, skipping it when loadLockedPaths already saw
         * it, then handles each path in order. A file whose root is not found, or whose hidden
         * folder cannot be made, is skipped but still counted in the progress.
         */
        protected Void lockFiles(Void... params) {
            if (selectedPaths.size() > 0) {
                if (!lockedPaths.contains("From gallery")) {
                    ContentValues values = new ContentValues();
                    values.put("fileid", "" + System.currentTimeMillis());
                    values.put("filepath", "From gallery");
                    values.put("filename", "");
                    values.put("thumbnailpath", "");
                    dbHelper.insert(values, "lockedfiles");
                }
            }
            for (int i = 0; i < selectedPaths.size(); i++) {
                // Example: with 5 paths, the third file publishes the message formatted with 3 and
                // 5.
                publishProgress(String.format(getString(R.string.locking_items), i + 1, selectedPaths.size()));
                String selectedRoot = findStorageRoot(selectedPaths.get(i));
                if (!TextUtils.isEmpty(selectedRoot)) {
                    // Dot-prefixed folder at the storage root, created on first use; the exists
                    // check after creation skips the file when creation did not succeed.
                    File hiddenDir = new File(selectedRoot + "/" + ".innogallocker");
                    if (!hiddenDir.exists()) {
                        FileUtil.makeDirectory(hiddenDir);
                    }
                    if (hiddenDir.exists()) {
                        ContentValues values = new ContentValues();
                        // The name is the current milliseconds with the loop index appended as
                        // text, so 1000 and index 3 give "10003". The file is stored under this
                        // name, and the row keeps the original file name beside it.
                        String fileId = "" + System.currentTimeMillis() + i;
                        values.put("fileid", fileId);
                        values.put("filepath", "From gallery");
                        values.put("filename", new File(selectedPaths.get(i)).getName());
                        values.put("thumbnailpath", "");
                        dbHelper.insert(values, "lockedfiles");
                        FileUtil.moveFile(selectedPaths.get(i), selectedRoot + "/" + ".innogallocker/" + fileId);
                        // On newer releases the moved file's media index row is deleted by its old
                        // path, so gallery apps stop listing it; older releases get a single
                        // rescan broadcast after the loop instead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{selectedPaths.get(i)});
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AppLog.log("TAG", "@@@@@@@@@@@@@ below kitkat");
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                sendBroadcast(intent);
            }
            // Called once, after every row of this batch has been written.
            LockerDataStore.getInstance(LockFromGallaryActivity.this).exportToConfig();

            return null;
        }

        /**
         * Shows the latest message in the dialog; only values[0] is used.
         */
        protected void showProgress(String... values) {
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        /**
         * Closes the activity after the toast, which ends the share flow.
         */
        protected void onLocked(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(LockFromGallaryActivity.this, getString(R.string.successfully_locked), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Reads distinct filepath values into lockedPaths. An exception is logged and leaves whatever
     * was read up to that point, which is at least the empty list left by clear.
     */
    private void loadLockedPaths() {
        lockedPaths.clear();
        SQLiteDatabase database = dbHelper.openHelper.getReadableDatabase();
        try {
            Cursor c = database.rawQuery("select distinct filepath from lockedfiles", null);
            // The count check guards the do-while, which would otherwise read a row from an empty
            // cursor.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    lockedPaths.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
    }

    /**
     * With at least one image, asks for confirmation; otherwise it shows a notice whose OK button
     * closes the activity.
     */
    public void validateSelection() {
        if (selectedPaths.size() > 0) {
            showLockConfirm();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LockFromGallaryActivity.this);
            builder.setTitle(getString(R.string.lock));
            builder.setMessage(R.string.there_are_no_image_file_selected);
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 42 is also the request code used when this method's own dialogs reopen the folder
        // picker.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                String path = UriUtils.getTreePath(treeUri);
                // Only a tree whose path equals the SD test root is accepted. Its grant is made
                // persistent, and its uri and a granted flag are stored in the "kk" preferences.
                if (SdCardAccess.getStorageTestRoot().equals(path)) {

                    grantUriPermission(getPackageName(), treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // A persistable grant keeps read and write access to the tree across restarts
                    // of the app.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();

                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                    // This screen has nothing else to lock from, so the lock is offered again.
                    showLockConfirm();

                } else {
                    // A different folder was picked; continuing reopens the picker.
                    InstanceMessageUtils.showMessage(LockFromGallaryActivity.this, getString(R.string.Info), getString(R.string.please_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            LockFromGallaryActivity.this.startActivityForResult(intent, 42);
                        }
                    });
                }
            } else {
                // The picker returned no success result, so the user is asked to pick the SD card
                // again.
                InstanceMessageUtils.showMessage(LockFromGallaryActivity.this, getString(R.string.Info), getString(R.string.must_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        LockFromGallaryActivity.this.startActivityForResult(intent, 42);
                    }
                });
            }
        }

    }
}
