/*
 * Trash screen: loads every row of trashtable into a grid, lets the user tick items, and then
 * either deletes them for good or restores them to lockedfiles. Both actions confirm in a dialog
 * and run in an AsyncTask that reports progress in the shared progressDialog; each task exports
 * the data store to config and finishes the activity. onStart reloads the list and clears the
 * selection each time, and refreshView binds or refreshes the adapter. The finishOnPause flag
 * makes the screen close itself when left, except while the SD card prompt or document tree picker
 * it launches is open. Picker results under request code 42 store the granted SD card access.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.inno.imagelockerpro.R;

import java.util.ArrayList;

import kk.androidutils.InstanceMessageUtils;
import app.model.ImageItem;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.SdCardAccess;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.UriUtils;

public class TrashImageChildListActivity extends BaseActivity {
    private int screenSize;
    private DisplayMetrics displayMetrics;
    private GridView gridView;
    /**
     * Width and height in pixels of each square cell, set by updateGridLayout and read by
     * GridAdapter.getView.
     */
    private int columnWidth;
    private GridAdapter adapter;
    private MenuItem selectAllItem;
    private final String logTag = TrashImageChildListActivity.class.getSimpleName();
    private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    /**
     * Holds the same ImageItem objects as items, so adding or removing by reference stays in step
     * with each item's selected flag.
     */
    private ArrayList<ImageItem> selectedItems = new ArrayList<ImageItem>();
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * When true, onPause finishes the activity. It is cleared just before the SD card prompt or
     * picker is launched, so the activity survives them, and set true again in onPause and
     * onStart.
     */
    private boolean finishOnPause;
    private LockerDatabase dbHelper;
    private ImageView noFilesImage;
    /**
     * Picks the column count from orientation and screen size category and splits the display
     * width among the columns. For example, portrait, category 2, 1080 px wide gives 4 columns of
     * 270 px. A category other than 1–3 leaves the column count and columnWidth unchanged, and
     * columnWidth is 0 on the first call.
     */
    private void updateGridLayout() {
        screenSize = AppLog.getScreenSizeCategory(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DisplayInfo.isLandscape()) {
            if (screenSize == 1) {
                columnWidth = (displayMetrics.widthPixels / 5);
                gridView.setNumColumns(5);
            } else if (screenSize == 2) {
                columnWidth = (displayMetrics.widthPixels / 6);
                gridView.setNumColumns(6);
            } else if (screenSize == 3) {
                columnWidth = (displayMetrics.widthPixels / 6);
                gridView.setNumColumns(6);
            }
        } else {
            if (screenSize == 1) {
                columnWidth = (displayMetrics.widthPixels / 3);
                gridView.setNumColumns(3);
            } else if (screenSize == 2) {
                columnWidth = (displayMetrics.widthPixels / 4);
                gridView.setNumColumns(4);
            } else if (screenSize == 3) {
                columnWidth = (displayMetrics.widthPixels / 4);
                gridView.setNumColumns(4);
            }
        }

        gridView.setColumnWidth(columnWidth);
    }
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs = this.getSharedPreferences("kk", Context.MODE_PRIVATE);
        ThemeUtils.applyTheme(this,prefs);
        // The theme has to be applied before setContentView for it to affect the inflated views.
        setContentView(R.layout.trash_imagechildlist_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        setTitle(getString(R.string.trash));

        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setOnItemClickListener(new ItemClickListener());
        noFilesImage = (ImageView)findViewById(R.id.imgNoFiles);
        dbHelper =new LockerDatabase(this);
        // Needs gridView, which is found above; the items themselves are loaded later in onStart.
        updateGridLayout();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trash_image_childlist_activity_menu, menu);
        // The menu may be built after onStart has loaded items, so select-all visibility is set
        // here as well as in refreshView.
        selectAllItem = menu.findItem(R.id.clh_selectall);
        if (items != null && items.size() > 0) {
            selectAllItem.setVisible(true);
        } else {
            selectAllItem.setVisible(false);
        }
        return true;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Rotation changes the column count and width; refreshView then redraws the existing cells
        // at the new size.
        updateGridLayout();
        refreshView();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }
    private void toggleSelectAll(MenuItem item) {
        // The select state lives in the item's title text, compared against the literal "Select
        // all". loadTrashItems resets the title to the same literal, so both must match.
        if (item.getTitle().toString().equals("Select all")) {
            // Cleared first so items already ticked one by one are not added twice.
            selectedItems.clear();
            for (ImageItem currentItem : items) {
                currentItem.setSelected(true);
                selectedItems.add(currentItem);
            }
            item.setTitle("Unselect all");
            item.setIcon(R.drawable.unselect_all);
        } else {
            for (ImageItem currentItem : items) {
                currentItem.setSelected(false);
                selectedItems.remove(currentItem);
            }
            item.setTitle("Select all");
            item.setIcon(R.drawable.select_all);
        }
        refreshView();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the dialog makes a still-running task's showProgress and showResult skip it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (finishOnPause) {
            // Leaving the screen by any means closes it and reports result code 1234 to the
            // caller.
            setResult(1234, new Intent());
            this.finish();
        }
        // Re-armed so that, after returning from the SD card prompt, the next pause closes the
        // screen again.
        finishOnPause = true;
    }
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageItem currentItem = items.get(position);
            // The tapped cell's indicator is updated directly instead of through
            // notifyDataSetChanged.
            ImageView multiSelectImageView = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);
            multiSelectImageView.setVisibility(View.VISIBLE);
            if (currentItem.isSelected()) {
                currentItem.setSelected(false);
                multiSelectImageView.setImageResource(R.drawable.multiselect_untic);
                selectedItems.remove(currentItem);
            } else {
                currentItem.setSelected(true);
                multiSelectImageView.setImageResource(R.drawable.multiselect_tic);
                selectedItems.add(currentItem);
            }
        }
    }
    /**
     * Raw AsyncTask: the Object-typed overrides below cast their arguments and forward to the
     * typed helper methods. It deletes each selected item's trash row and its stored file, then
     * the activity finishes.
     */
    private class DeleteTask extends AsyncTask {
        /**
         * 1-based counter for the progress text. For example, with 3 items the format gets (1, 3),
         * (2, 3), (3, 3).
         */
        int position = 1;

        protected Void deleteItems(Void... v) {

            for (ImageItem currentItem : selectedItems) {
                this.publishProgress(new String[]{String.format(getString(R.string.deleting_items), position++, selectedItems.size())});
                // getFolder holds the file id. It keys the trash row and names the file under the
                // .innogallocker folder of whichever storage root contains it.
                dbHelper.deleteByFileId("trashtable", currentItem.getFolder());
                String rootPath = StorageScanner.findRootWithFile(currentItem.getFolder());
                FileUtil.deleteFile(rootPath + "/.innogallocker/" + currentItem.getFolder());
            }
            // Exported once after the loop, so the config reflects all removals.
            LockerDataStore.getInstance(TrashImageChildListActivity.this).exportToConfig();
            return null;
        }

        protected void showResult(Void result) {
            // Runs on the UI thread through onPostExecute. After deleting, the screen is closed
            // rather than reloaded.
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(TrashImageChildListActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();
            finish();
        }

        protected void showProgress(String... progress) {
            if (progressDialog != null) {
                progressDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteItems((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field so onPause can dismiss it.
            progressDialog = ProgressDialog.show(TrashImageChildListActivity.this, null, getString(R.string.deleting));
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((String[]) values);
        }
    }
    public void deleteClick(View v) {
        if (selectedItems.size() == 0) {
            Toast.makeText(TrashImageChildListActivity.this, getString(R.string.there_are_no_image_file_selected), Toast.LENGTH_SHORT).show();
        } else {
            // Starts true, so files that are not on the recorded SD card root need no further
            // check.
            boolean canDelete = true;
            // Any selected item on the SD card makes its write access required.
            if (SdCardAccess.hasStorageTestRoot()) {
                String root = StorageScanner.findRootWithFiles(selectedItems);
                if (root.startsWith(SdCardAccess.getStorageTestRoot())) {
                    // Files on the SD card need write access granted first
                    if (!SdCardAccess.hasExternalStoragePermission()) {
                        // canDelete stays false here, so after granting access the user has to tap
                        // delete again.
                        canDelete = false;
                        // On KitKat the user only gets an explanatory message. Later versions open
                        // the SD card prompt, with finishOnPause cleared so launching it does not
                        // close this screen.
                        if (DisplayInfo.isKitKat()) {
                            InstanceMessageUtils.showMessage(TrashImageChildListActivity.this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                        } else {
                            finishOnPause = false;
                            SdCardAccess.showSdCardDialog(TrashImageChildListActivity.this);
                        }
                    }
                }
            }
            if (canDelete) {
                String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), selectedItems.size());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.delete));
                builder.setMessage(message);
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion runs off the UI thread, and only after the user confirms.
                        new DeleteTask().execute(new Void[0]);
                    }
                });
                builder.create().show();
            }
        }
    }
    /**
     * Same structure as DeleteTask, but only database rows change. Each item's trash row is
     * removed and a lockedfiles row with its id, path, name and thumbnail path is inserted; no
     * file is touched.
     */
    private class RestoreTask extends AsyncTask {
        int position = 1;

        protected Void restoreItems(Void... v) {

            for (ImageItem currentItem : selectedItems) {
                this.publishProgress(new String[]{String.format(getString(R.string.restoring_items), position++, selectedItems.size())});
                // The trash row is removed before the lockedfiles row is inserted. The export at
                // the end runs once for the whole batch.
                dbHelper.deleteByFileId("trashtable", currentItem.getFolder());
                ContentValues values = new ContentValues();
                values.put("fileid", currentItem.getFolder());
                values.put("filepath", currentItem.getPath());
                values.put("filename", currentItem.getName());
                values.put("thumbnailpath", currentItem.getThumbnailPath());
                dbHelper.insert(values, "lockedfiles");
            }
            LockerDataStore.getInstance(TrashImageChildListActivity.this).exportToConfig();
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(TrashImageChildListActivity.this, getString(R.string.successfully_restored), Toast.LENGTH_LONG).show();
            finish();
        }

        protected void showProgress(String... progress) {
            if (progressDialog != null) {
                progressDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return restoreItems((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(TrashImageChildListActivity.this, null, getString(R.string.restoring));
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((String[]) values);
        }
    }
    public void restoreButtonClick(View v) {
        // Unlike deleteClick, there is no SD card access check, because restoring writes only
        // database rows.
        if (selectedItems.size() > 0) {
            String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_restore), selectedItems.size());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.restore));
            builder.setMessage(message);
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new RestoreTask().execute(new Void[0]);
                }
            });
            builder.create().show();
        } else {
            Toast.makeText(TrashImageChildListActivity.this, getString(R.string.there_are_no_image_file_selected), Toast.LENGTH_SHORT).show();
        }
    }
    private void loadTrashItems() {
        items.clear();
        // The reloaded items are new objects, none selected, so the old selection goes with them.
        selectedItems.clear();
        // Keeps the menu title consistent with the cleared selection, using the literal that
        // toggleSelectAll compares against.
        if (selectAllItem != null) {
            selectAllItem.setTitle("Select all");
            selectAllItem.setIcon(R.drawable.select_all);
        }
        SQLiteDatabase mydb = dbHelper.openHelper.getReadableDatabase();
        try {
            // Columns are read by position 0–3 as file id, path, name and thumbnail path, so a
            // change in trashtable's column order would misassign them. An empty table leaves
            // items empty.
            Cursor cursor = mydb.rawQuery("select * from trashtable", null);
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {
                    ImageItem imageItem = new ImageItem();
                    imageItem.setFolder(cursor.getString(0));
                    imageItem.setPath(cursor.getString(1));
                    imageItem.setName(cursor.getString(2));
                    imageItem.setThumbnailPath(cursor.getString(3));
                    items.add(imageItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
            mydb.close();
        } catch (Exception ex) {
            // On a failure, items keeps whatever rows were read before it, and onStart's
            // refreshView then shows them.
            ex.printStackTrace();
            Log.i("DB Error", ex.toString());
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start means that returning from the SD card picker or prompt shows
        // the current trash with nothing selected.
        finishOnPause = true;
        loadTrashItems();
        refreshView();
    }
    private void refreshView() {
        if (items != null && items.size() > 0) {

            // The adapter reads items directly, so it is bound once and afterwards only notified.
            if (adapter == null) {
                adapter = new GridAdapter(this);
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            noFilesImage.setVisibility(View.GONE);
            if (selectAllItem != null) {
                selectAllItem.setVisible(true);
            }
        } else {
            // An empty list shows the placeholder image and hides select-all.
            noFilesImage.setVisibility(View.VISIBLE);
            if (selectAllItem != null) {
                selectAllItem.setVisible(false);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 is the request code this screen uses when it reopens the document tree picker.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                String chosenPath = UriUtils.getTreePath(treeUri);
                String rootPath = SdCardAccess.getStorageTestRoot();
                // The grant is kept only when the picked tree is exactly the recorded unwritable
                // root. The URI permission is persisted, and the URI plus a granted flag go into
                // the "kk" preferences.
                if (rootPath.equals(chosenPath)) {
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                } else {
                    // Another folder was picked: on continue the picker is reopened, with
                    // finishOnPause cleared so this screen is not closed.
                    InstanceMessageUtils.showMessage(TrashImageChildListActivity.this, getString(R.string.Info), getString(R.string.please_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                        @Override
                        public void onClick() {
                            finishOnPause = false;
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 42);
                        }
                    });
                }
            } else {
                // The picker was cancelled or returned no success. The user gets the same
                // re-prompt with a different message.
                InstanceMessageUtils.showMessage(TrashImageChildListActivity.this, getString(R.string.Info), getString(R.string.must_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                    @Override
                    public void onClick() {
                        finishOnPause = false;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 42);
                    }
                });
            }
        }
    }

    /**
     * Grid adapter over the activity's items list; every position reports item id 0.
     */
    public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public GridAdapter(Activity localContext) {
            inflater = (LayoutInflater) localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New cells are inflated once, with a ViewHolder stored in the tag. The indicator and
            // dull overlays are hidden only at inflation, and nothing shown here makes them
            // visible again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.imagechildlist_items, null);
                holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.selectIndicator = (ImageView) convertView.findViewById(R.id.multiselect_indicatorImg);
                holder.indicatorImage = (ImageView) convertView.findViewById(R.id.indicatorImg);
                holder.dullOverlay = (ImageView) convertView.findViewById(R.id.dullOverlay);
                holder.indicatorImage.setVisibility(View.GONE);
                holder.dullOverlay.setVisibility(View.GONE);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            ImageItem currentItem = items.get(position);
            // The size is set on every bind, because columnWidth changes after rotation.
            holder.parentLayout.getLayoutParams().width = columnWidth;
            holder.parentLayout.getLayoutParams().height = columnWidth;
            holder.imageView.setMaxHeight(columnWidth);
            holder.imageView.setMaxWidth(columnWidth);

            String rootPath = StorageScanner.findRootWithFile(currentItem.getFolder());
            // The cell loads the stored locker file itself, not thumbnailPath, center-cropped,
            // with a placeholder shown while loading.
            Glide.with(TrashImageChildListActivity.this).load(rootPath + "/.innogallocker/" + currentItem.getFolder()).centerCrop().placeholder(R.drawable.album_placeholder).into(holder.imageView);

            // The tick indicator is always visible and shows ticked or unticked from the item's
            // flag. This way a recycled cell never keeps another item's state.
            holder.selectIndicator.setVisibility(View.VISIBLE);
            if (currentItem.isSelected()) {
                holder.selectIndicator.setImageResource(R.drawable.multiselect_tic);
            } else {
                holder.selectIndicator.setImageResource(R.drawable.multiselect_untic);
            }
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout parentLayout;
            ImageView imageView;
            ImageView indicatorImage;
            ImageView dullOverlay;
            ImageView selectIndicator;

        }
    }
}
