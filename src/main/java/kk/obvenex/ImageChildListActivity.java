/*
 * Shows the images handed in through the intent as a square-cell grid, lets the user tick them one
 * by one or all at once, and locks the ticked ones in a background task. A tick is kept in two
 * places, each ImageItem's selected flag and the selectedItems list, and each change ends in
 * updateTitle, which shows the count and switches the lock button's look. Locking checks storage
 * permission for the first item's root, asks for confirmation, then for each item writes a
 * database row and moves the file into a hidden directory under its storage root, finishing with
 * result 1111. A pause while finishOnPause is set finishes with result 1234 instead.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelockerpro.R;

import java.io.File;
import java.util.ArrayList;

import kk.androidutils.InstanceMessageUtils;
import app.model.ImageItem;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.Placeholder;
import app.utils.SdCardAccess;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.UriUtils;

public class ImageChildListActivity extends BaseActivity {

    /**
     * Replaced in onCreate by the list read from the intent.
     */
    private ArrayList<ImageItem> childList = new ArrayList<>();
    private final String logTag = "ImageChildListActivity";
    private GridView gridView;
    private DisplayMetrics displayMetrics;
    /**
     * columnWidth is the pixel size used for both width and height of every cell; updateColumns
     * sets it.
     */
    private int columnWidth, screenSize;
    private ImageAdapter adapter;
    /**
     * Holds the same ImageItem objects as childList, so remove matches by identity.
     */
    private ArrayList<ImageItem> selectedItems;
    private Button lockButton;
    private String folderName, outputFolder;
    /**
     * selectAllOnNextTap true means the next select-all tap selects everything. finishOnPause true means a
     * pause finishes this screen with result 1234; it is cleared before anything that opens
     * another screen.
     */
    private boolean selectAllOnNextTap, finishOnPause;
    /**
     * Shared by the lock task and onPause; null means no dialog is showing.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private LockerDatabase databaseHelper;
    private Placeholder mediaHelper;

    public ImageChildListActivity() {
        selectedItems = new ArrayList<>();
    }

    /**
     * Needs gridView to be already found, since it sets the column count and width on it directly.
     */
    private void updateColumns() {
        screenSize = AppLog.getScreenSizeCategory(this);

        displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen size 1/2/3 gives 5/6/6 columns in landscape and 3/4/4 in portrait; other sizes keep the
        // previous width. Example: 1080 px portrait with screen size 2 gives 270 px cells.
        if (DisplayInfo.isLandscape()) {
            if (screenSize == 1) {
                columnWidth = displayMetrics.widthPixels / 5;
                gridView.setNumColumns(5);
            } else if (screenSize == 2) {
                columnWidth = displayMetrics.widthPixels / 6;
                gridView.setNumColumns(6);
            } else if (screenSize == 3) {
                columnWidth = displayMetrics.widthPixels / 6;
                gridView.setNumColumns(6);
            }
        } else {
            if (screenSize == 1) {
                columnWidth = displayMetrics.widthPixels / 3;
                gridView.setNumColumns(3);
            } else if (screenSize == 2) {
                columnWidth = displayMetrics.widthPixels / 4;
                gridView.setNumColumns(4);
            } else if (screenSize == 3) {
                columnWidth = displayMetrics.widthPixels / 4;
                gridView.setNumColumns(4);
            }
        }

        // On a first call with an unlisted size category, columnWidth is still its default of 0.
        gridView.setColumnWidth(columnWidth);
    }

    /**
     * Alternates on selectAllOnNextTap. The select branch clears the list before adding, so with 2
     * of 5 ticked the list ends with exactly 5 entries, not 7. The deselect branch removes every
     * item, leaving the list empty. The icon is swapped to show the next action.
     */
    private void toggleSelectAll(MenuItem item) {
        if (selectAllOnNextTap) {
            selectedItems.clear();
            for (ImageItem imageItem : childList) {
                imageItem.setSelected(true);
                selectedItems.add(imageItem);
            }

            selectAllOnNextTap = false;
            item.setIcon(R.drawable.unselect_all);
        } else {
            for (ImageItem imageItem : childList) {
                imageItem.setSelected(false);
                selectedItems.remove(imageItem);
            }

            selectAllOnNextTap = true;
            item.setIcon(R.drawable.select_all);
        }
        // A bulk change redraws the whole grid, unlike a single tap, which updates only the tapped
        // cell.
        adapter.notifyDataSetChanged();
        updateTitle();

    }

    /**
     * Builds the adapter once; later calls only redraw, so getView picks up a new columnWidth
     * after rotation.
     */
    private void updateAdapter() {

        if (adapter == null) {
            adapter = new ImageAdapter(this);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Unticks every item and empties the selection; back presses use this instead of leaving while
     * something is ticked.
     */
    private void clearSelection() {
        for (ImageItem item : childList) {
            item.setSelected(false);
            selectedItems.remove(item);
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void showLockDialog() {
        // The selected count is formatted into the localized message.
        String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock), selectedItems.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lock));
        builder.setMessage(message);

        // A null listener lets the cancel button just close the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.lock), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishOnPause is cleared so a pause while locking does not finish the screen with
                // 1234.
                new LockTask().execute();
                finishOnPause = false;
            }
        });

        builder.create().show();
    }

    @Override
    @SuppressWarnings("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same private preferences file later stores the granted SD card tree and its
        // permission flag.
        preferences = getSharedPreferences("kk", MODE_PRIVATE);
        ThemeUtils.applyTheme(this, preferences);

        setContentView(R.layout.imagechildlist_activity);

        Toolbar toolBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolBar);

        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setOnItemClickListener(new ItemClickListener());
        lockButton = (Button) findViewById(R.id.lockBut);

        mediaHelper = new Placeholder();
        databaseHelper = new LockerDatabase(this);
        // Starts true so the first select-all tap selects everything.
        selectAllOnNextTap = true;

        // The caller must put an ArrayList of ImageItem under this key; the adapter and click
        // handler read it directly.
        childList = (ArrayList<ImageItem>) getIntent().getSerializableExtra("childlist");
        folderName = getIntent().getStringExtra("foldername");
        // Every locked row records this folder as its file path, not each item's own folder.
        outputFolder = getIntent().getStringExtra("outputFolder");
        getSupportActionBar().setTitle(folderName);
        setupActionBar(getSupportActionBar());

        // Columns are computed before the adapter exists, so the first getView already has the
        // cell width.
        updateColumns();
        updateAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_childlist_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;

            // Home goes through onBackPressed, so with a selection the first tap only clears it.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count and width for the new orientation, then redraws the cells at
        // that size.
        updateColumns();
        updateAdapter();
    }

    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImageAdapter(Activity activity) {
            inflater = (LayoutInflater) activity

                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return childList.size();
        }

        @Override
        public Object getItem(int position) {
            return childList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressWarnings("deprecation")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated once and cache their views in a holder stored as the tag. The
            // multiselect indicator is shown and the other two overlays hidden at inflation only.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.imagechildlist_items, null);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.selectIndicator = (ImageView) convertView.findViewById(R.id.multiselect_indicatorImg);
                holder.indicator = (ImageView) convertView.findViewById(R.id.indicatorImg);
                holder.overlay = (ImageView) convertView.findViewById(R.id.dullOverlay);

                holder.selectIndicator.setVisibility(View.VISIBLE);
                holder.indicator.setVisibility(View.GONE);
                holder.overlay.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageItem item = childList.get(position);

            // The size is reapplied on every bind because columnWidth can change after rotation.
            holder.rootLayout.getLayoutParams().width = columnWidth;
            holder.rootLayout.getLayoutParams().height = columnWidth;

            holder.thumbnail.setMaxHeight(columnWidth);
            holder.thumbnail.setMaxWidth(columnWidth);

            // The file's last-modified time is the cache signature, so a changed file at the same
            // path loads fresh instead of from Glide's cache.
            Glide.with(ImageChildListActivity.this).load(item.getPath()).centerCrop().placeholder(R.drawable.album_placeholder).signature(new StringSignature(String.valueOf(new File(item.getPath()).lastModified()))).into(holder.thumbnail);

            // The tick is set on every bind because a recycled cell may still show another item's
            // state.
            if (item.isSelected()) {
                holder.selectIndicator.setImageResource(R.drawable.multiselect_tic);

            } else {
                holder.selectIndicator.setImageResource(R.drawable.multiselect_untic);

            }

            return convertView;
        }

        private class ViewHolder {
            RelativeLayout rootLayout;
            ImageView thumbnail, selectIndicator, indicator, overlay;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A tap flips this one item and changes only the tapped cell's indicator, instead of
            // redrawing the grid.
            ImageItem item = childList.get(position);
            ImageView selectTickIndicator = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);

            if (item.isSelected()) {
                item.setSelected(false);
                selectTickIndicator.setImageResource(R.drawable.multiselect_untic);
                selectedItems.remove(item);
                updateTitle();
            } else {
                item.setSelected(true);
                selectTickIndicator.setImageResource(R.drawable.multiselect_tic);
                selectedItems.add(item);
                updateTitle();
            }
        }
    }

    /**
     * With 3 items ticked, the title is the selected-count string formatted with 3 and the lock
     * button uses its enabled background. With none, the folder name returns.
     */
    private void updateTitle() {
        if (selectedItems.size() > 0) {
            getSupportActionBar().setTitle(String.format(getString(R.string.no_of_items_selected), selectedItems.size()));
            lockButton.setBackgroundResource(R.drawable.lock_enable_button);
        } else {
            getSupportActionBar().setTitle(folderName);
            lockButton.setBackgroundResource(R.drawable.lock_button);
        }
    }

    @Override
    @SuppressWarnings("NewApi")
    public void onBackPressed() {
        // With a selection, back clears it; only a back press with nothing selected leaves.
        if (selectedItems.size() == 0) {
            super.onBackPressed();
        } else {
            clearSelection();
        }

    }

    public void lockClicked(View v) {
        // An empty selection does nothing.
        if (selectedItems.size() > 0) {

            // Only the first selected item's storage root is checked. The prompt applies when a
            // storage test root exists, that item's root starts with it, and no external storage
            // permission has been recorded yet.
            if (SdCardAccess.hasStorageTestRoot() && StorageScanner.findRootContaining(selectedItems.get(0).getPath()).startsWith(SdCardAccess.getStorageTestRoot()) && !SdCardAccess.hasExternalStoragePermission()) {

                // On KitKat only a message is shown; later versions open the SD card prompt, with
                // finishOnPause cleared first so leaving for it does not finish this screen.
                if (DisplayInfo.isKitKat()) {
                    InstanceMessageUtils.showMessage(this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                } else {
                    finishOnPause = false;
                    SdCardAccess.showSdCardDialog(this);
                }
            } else {
                showLockDialog();
            }
        }
    }

    /**
     * Runs the lock on a worker thread. Progress messages and the final dismiss, toast and finish
     * happen on the UI thread.
     */
    class LockTask extends AsyncTask<Void, String, Void> {
        // The selection as it was when the lock was confirmed; taps while it runs change only the screen's list.
        private final ArrayList<ImageItem> lockItems = new ArrayList<ImageItem>(selectedItems);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ImageChildListActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (int i = 0; i < lockItems.size(); i++) {

                // The message shows the position and total, for example 2 of 7.
                String message = String.format(getString(R.string.locking_items), (i + 1), lockItems.size());
                publishProgress(message);
                ImageItem item = lockItems.get(i);
                String root = StorageScanner.findRootContaining(item.getPath());
                // The leading dot makes the directory hidden. Each file goes to the locker
                // directory on its own storage root.
                File lockerDir = new File(root + "/.innogallocker");

                if (!lockerDir.exists()) {
                    FileUtil.makeDirectory(lockerDir);
                }

                // Checked again because makeDirectory may not succeed; if the directory is still
                // missing, the item is skipped with no row and no move.
                if (lockerDir.exists()) {
                    ContentValues values = new ContentValues();
                    // The clock value and index are joined as text, not added: a clock of 5000
                    // with i = 3 gives "50003". The index keeps ids distinct within one run.
                    String fileid = "" + System.currentTimeMillis() + i;
                    values.put("fileid", fileid);
                    values.put("filepath", outputFolder);
                    values.put("filename", item.getName());
                    values.put("thumbnailpath", item.getThumbnailPath());
                    // The row is written before the move. The moved file is renamed to fileid, the
                    // same value the row stores.
                    databaseHelper.insert(values, "lockedfiles");
                    FileUtil.moveFile(item.getPath(), root + "/.innogallocker/" + fileid);
                    // Above API 18 each item's media store entry for its old path is deleted right
                    // away. On 18 and below, a single media-mounted broadcast is sent after the
                    // loop instead.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "='" + AppLog.escapeSql(item.getPath()) + "'", null);
                    }
                }
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AppLog.log(logTag, "@@@@@@@@@@@@@ below kitkat");
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            // Runs once after every item has been handled.
            LockerDataStore.getInstance(ImageChildListActivity.this).exportToConfig();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The dialog may already be gone if onPause dismissed it; the message is then dropped.
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any exception from dismissing is swallowed, and the field is cleared in every case.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {

            } catch (Exception e) {

            } finally {
                progressDialog = null;
            }

            Toast.makeText(ImageChildListActivity.this, getString(R.string.successfully_locked), Toast.LENGTH_LONG).show();
            // Result 1111 marks a finished lock, as opposed to the 1234 set by a pause.
            setResult(1111, new Intent());
            finish();

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42 is the request code this screen uses when it relaunches the document-tree picker.
        if ((requestCode == 42)) {

            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                String uriPath = UriUtils.getTreePath(treeUri);

                // The picked tree is accepted only if its path equals the storage test root. Read
                // and write access is then taken persistently, and the tree URI and a granted flag
                // are saved to preferences.
                if (SdCardAccess.getStorageTestRoot().equals(uriPath)) {
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    preferences.edit().putString("storage_test_external_uri", treeUri.toString()).commit();

                    preferences.edit().putBoolean("storage_test_external_storage_permission", true).commit();

                } else {
                    // For any other tree, the message's continue button reopens the picker.
                    // finishOnPause is cleared first so the pause for the picker does not finish
                    // this screen.
                    String message = getString(R.string.please_select_only_sdcard);
                    InstanceMessageUtils.showMessage(this, getString(R.string.Info), message, getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                        @Override
                        public void onClick() {
                            finishOnPause = false;
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 42);
                        }
                    });
                }
            } else {
                // A cancelled or failed pick shows a message whose continue button reopens the
                // picker the same way.
                String message = getString(R.string.must_select_only_sdcard);
                InstanceMessageUtils.showMessage(this, getString(R.string.Info), message, getString(R.string.continue_txt), getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
                    @Override
                    public void onClick() {
                        finishOnPause = false;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 42);
                    }
                });
            }


        } else {
            AppLog.log(logTag, "@@@@@@@@@ failed");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed on every pause; a lock task that is still running keeps going
        // without it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Finishes with 1234 unless an action that opens another screen cleared the flag. The flag
        // is then re-armed for the next pause.
        if (finishOnPause) {
            setResult(1234, new Intent());
            finish();
        }
        finishOnPause = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Armed on every start, so leaving this screen by any path not cleared beforehand finishes
        // it.
        finishOnPause = true;
    }
}
