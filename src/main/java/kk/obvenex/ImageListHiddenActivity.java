/*
 * Shows the locker's albums as a grid or a list built from the lockedfiles table, and lets the
 * user open, rename, delete, unlock and re-cover albums, add photos or a camera shot, and create
 * albums. Most data changes end in reloadAlbums, which runs LoadTask. Its background step re-reads
 * the rows, groups them into Folder objects, prunes the cover map and sorts; its main-thread step
 * hands the result to the adapter that the stored display mode picks. The finishOnPause flag is
 * armed in onStart and cleared before each screen this activity opens, so the list closes when it
 * is left any other way. LoadTask, DeleteTask and UnlockTask share one progressDialog field.
 */
package kk.obvenex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.inno.imagelockerpro.R;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kk.androidutils.InstanceMessageUtils;
import kk.androidutils.StoreUtils;
import app.model.Folder;
import app.model.ImageItem;
import obvenex.settings.IndividualSettingActivity;
import obvenex.settings.SettingActivity;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.FolderCleaner;
import app.utils.ForegroundImageView;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.SdCardAccess;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.UriUtils;

public class ImageListHiddenActivity extends BaseActivity {
    private GridView gridView;
    private ListView listView;
    private ImageView noFilesImage;
    /**
     * Set by updateGridColumns. GridAdapter.getView reads this and itemSpacing on every bind to
     * size each cell.
     */
    private int itemWidth;
    private int itemSpacing;
    private GridAdapter gridAdapter;
    private ListAdapter listAdapter;
    private LockerDatabase databaseHelper;
    // Replaced whole by loadAlbumList on LoadTask's thread, never changed in place.
    private volatile ArrayList<String> fileNames;
    /**
     * Album names from the last load, in table order. Rename and create use it to reject
     * duplicates, the add-photos and camera paths use it to check for their albums, and child
     * screens receive it as "allfolders".
     */
    private volatile ArrayList<String> folderNames;
    private int screenSize;
    private DisplayMetrics displayMetrics;
    /**
     * One slot shared by LoadTask, DeleteTask and UnlockTask. onPause dismisses and nulls it, so
     * each user checks for null before calling dismiss or setMessage.
     */
    private ProgressDialog progressDialog;
    /**
     * The "kk" preferences file opened in onCreate. It holds display_view, sort_order,
     * facedown_lock, the rating counter and status, and the card-access keys.
     */
    private SharedPreferences preferences;
    private MenuItem listGridMenuItem;
    private MenuItem infoMenuItem;
    private final String tag = "ImageListHiddenActivity";
    /**
     * Starting value of the rating counter, and the value "not now" resets it to.
     */
    private final int defaultValue = 1;
    /**
     * Applied to every top-level menu item each time the options menu is inflated.
     */
    private boolean menuVisible = true;

    /**
     * Created with the activity on the main thread, and used to delay the first-run screens in
     * onCreate by 500 ms.
     */
    private Handler handler = new Handler();

    /**
     * Set true in onStart. Every action that opens another screen sets it false first; otherwise
     * onPause finishes this activity.
     */
    private boolean finishOnPause;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomLayoutOverlay;
    private SensorManager sensorManager;
    private Button addButton;
    /**
     * Millisecond timestamp that names the pending capture. It becomes both the fileid and the
     * base of the filename of the camera row.
     */
    private static String cameraFileName;
    /**
     * The last LoadTask started. reloadAlbums reads its status so that at most one load runs at a
     * time.
     */
    private LoadTask loadTask;

    /**
     * Returns the most recently created instance, which onCreate stores.
     */
    public static ImageListHiddenActivity getInstance() {
        return instance;
    }

    private static ImageListHiddenActivity instance;
    /**
     * Maps an album name to a two-item list. Index 0 is a flag: "1" draws the stored cover and "0"
     * draws the placeholder. Index 1 is the file id of the cover under .innogallocker. Each
     * LoadTask reloads it from AppLog. Null when nothing was loaded, and every reader checks for
     * that.
     */
    private HashMap<String, ArrayList<String>> albumCovers;
    /**
     * Row count of trashtable, written by countTrashItems on LoadTask's background thread.
     */
    public int trashCount;

    /**
     * Registered by registerFacedownLock only while the facedown_lock preference is on.
     */
    private SensorEventListener facedownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The accelerometer's z value is positive while the screen faces up and drops to zero
            // or below on the edge or face down. Lying flat face up reads about +9.8; face down
            // reads about -9.8, which triggers.
            if (event.values[2] <= 0) {
                // facedown lock
                sensorManager.unregisterListener(facedownListener);
                // Going home pauses this activity; if finishOnPause is still true, onPause then
                // finishes it.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Loads albums off the main thread. Start it only through reloadAlbums, which keeps a single
     * task running.
     */
    class LoadTask extends AsyncTask<Void, Void, ArrayList<Folder>> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step and replaces whatever
            // progressDialog held.
            progressDialog = ProgressDialog
                    .show(ImageListHiddenActivity.this, null,
                            getString(R.string.loading));
        }

        @Override
        protected ArrayList<Folder> doInBackground(Void... params) {
            // Reloaded from storage on every run, so changes to the map stick only if they were
            // saved first, as toggleAlbumCoverHidden does.
            albumCovers = AppLog.loadAlbumCovers(ImageListHiddenActivity.this);

            // load albums list
            ArrayList<Folder> list = loadAlbumList();

            // Refreshes trashCount on this same background thread.
            countTrashItems();

            // remove empty folder items in album covers
            if (albumCovers != null) {
                for (Folder item : list) {
                    if (item.getChildren().size() == 0) {
                        if (albumCovers.containsKey(item.getPath())) {
                            albumCovers.remove(item.getPath());
                        }
                    }
                }
                // Written back only when a map was loaded, because the pruning happens inside that
                // null check.
                AppLog.saveAlbumCovers(albumCovers, ImageListHiddenActivity.this);
            }

            // by name or by size
            if (preferences.getInt("sort_order", 0) == 0) {
                Collections.sort(list, new NameComparator());
            } else {
                Collections.sort(list, new SizeComparator());
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Folder> result) {
            // Runs on the main thread after the background step. The dialog is dismissed first,
            // then the views are rebound with notify false so the new list replaces the old one.
            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            updateAlbumViews(result, false);
            // May show the system camera-permission prompt. That clears finishOnPause, and
            // onRequestPermissionsResult arms it again.
            requestCameraPermissionIfNeeded();
        }
    }

    /**
     * Orders albums by name, ignoring case. "apple" comes before "Banana", though 'B' sorts before
     * 'a' by character code.
     */
    private class NameComparator implements Comparator<Folder> {
        public int compareByName(Folder a, Folder b) {
            return a.getPath().compareToIgnoreCase(b.getPath());
        }

        @Override
        public int compare(Folder a, Folder b) {
            return compareByName(a, b);
        }
    }

    /**
     * Orders albums by child count, largest first. 7 against 3 gives -1, so the 7-item album
     * leads. Equal counts give 0, and Collections.sort is stable, so ties keep table order.
     */
    private class SizeComparator implements Comparator<Folder> {
        public int compareBySize(Folder a, Folder b) {
            return (a.getChildren().size() > b.getChildren().size() ? -1
                    : (a.getChildren().size() < b.getChildren().size() ? 1 : 0));
        }

        @Override
        public int compare(Folder a, Folder b) {
            return compareBySize(a, b);
        }
    }

    /**
     * Sets the visibility of each top-level item only; submenus are not walked.
     */
    private void setMenuItemsVisible(Menu menu, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(visible);
        }
    }

    /**
     * Builds the per-album menu, anchored at the tapped view. The grid thumbnail's long click,
     * both adapters' more buttons and the list's long click all call it.
     */
    private void showAlbumPopup(View view, Folder folder) {
        PopupMenu popup = new PopupMenu(ImageListHiddenActivity.this,
                view);
        popup.getMenuInflater().inflate(R.menu.popup_menu_album_cover,
                popup.getMenu());

        // hide album cover image
        final MenuItem hideCoverMenuItem = popup.getMenu().findItem(
                R.id.popup_m_hidealubumcover);

        final MenuItem unlockMenuItem = popup.getMenu().findItem(
                R.id.popup_m_unlock);

        // An album with no children exists only through its placeholder row. It can still be
        // renamed or deleted, but hiding the cover and unlocking are disabled:
        // toggleAlbumCoverHidden reads child 0, and unlocking needs items.
        if (folder.getChildren().size() <= 0) {
            hideCoverMenuItem.setEnabled(false);
            unlockMenuItem.setEnabled(false);
        } else {
            hideCoverMenuItem.setEnabled(true);
            unlockMenuItem.setEnabled(true);
        }

        // check whether cover image is hidden or not
        boolean hideCover = false;

        if (albumCovers != null) {
            if (albumCovers.containsKey(folder.getPath())) {
                if (albumCovers.get(folder.getPath()).get(0).equals("0")) {
                    hideCover = true;
                }
            }
        }

        // The title names the action a click performs: show when hidden, hide when shown.
        if (hideCover) {
            hideCoverMenuItem.setTitle(R.string.show_cover_image);
        } else {
            hideCoverMenuItem.setTitle(R.string.hide_album_cover);
        }

        // Final copy for the listener, capturing the state at the moment the popup opened.
        final boolean coverHidden = hideCover;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Menu ids map to the action strings that handleAlbumAction compares. Every click
                // returns true, so it counts as handled.
                if (item.getItemId() == R.id.popup_m_hidealubumcover) {
                    toggleAlbumCoverHidden(coverHidden, folder);
                } else if (item.getItemId() == R.id.popup_m_rename) {
                    handleAlbumAction("Rename", folder);
                } else if (item.getItemId() == R.id.popup_m_unlock) {
                    handleAlbumAction("UnLock Folder", folder);
                } else if (item.getItemId() == R.id.popup_m_delete) {
                    handleAlbumAction("Delete", folder);
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Dispatches on the exact strings "Delete", "Rename" and "UnLock Folder"; any other string
     * does nothing.
     */
    private void handleAlbumAction(String action, final Folder folder) {
        if (action.equals("Delete")) {
            // Card access is required only when a storage test root exists, the album has an item,
            // and the root of its first child lies under that root without a stored grant.
            // Otherwise the confirm dialog shows.
            if (SdCardAccess.hasStorageTestRoot() && folder.getChildren().size() > 0 && StorageScanner.findRootWithFile(folder.getChildren().get(0).getFolder()).startsWith(SdCardAccess.getStorageTestRoot()) && !(SdCardAccess.hasExternalStoragePermission())) {
                // On KitKat only an information message is shown. Later versions clear
                // finishOnPause and then show the card-access dialog.
                if (DisplayInfo.isKitKat()) {
                    InstanceMessageUtils.showMessage(ImageListHiddenActivity.this, getString(R.string.Info),
                            getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                } else {
                    finishOnPause = false;
                    SdCardAccess.showSdCardDialog(ImageListHiddenActivity.this);
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageListHiddenActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.warnig));
                // The confirm message is formatted with the album name.
                alertDialogBuilder.setMessage(String.format(getString(R.string.confirm_delete), folder.getPath()));
                alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The task receives the Folder's own children list and the album
                                // name used for the row delete.
                                DeleteTask deleteTask = new DeleteTask(folder.getChildren(), folder.getPath());
                                deleteTask.execute();
                            }

                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                alertDialogBuilder.show();
            }
        } else if (action.equals("Rename")) {
            // The field is prefilled with the current name and the cursor placed at its end.
            final EditText text = new EditText(ImageListHiddenActivity.this);
            text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            text.setText(folder.getPath());
            text.setSelection(folder.getPath().length());

            new AlertDialog.Builder(ImageListHiddenActivity.this)
                    .setTitle(getString(R.string.rename_album))
                    .setView(text)
                    .setPositiveButton(getString(R.string.Ok),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    String newFolderName = text.getText()
                                            .toString();

                                    // Zero-length text closes without change. The duplicate check
                                    // and the rename both use trimmed text, so "Trips " matches an
                                    // existing "Trips".
                                    if (newFolderName.length() == 0)
                                        return;

                                    if (folderNames.contains(newFolderName.trim())) {
                                        Toast.makeText(ImageListHiddenActivity.this, getString(R.string.folder_already_exists),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // Passes the new name, the escaped old name and the table.
                                        // The reload then refreshes both the views and
                                        // folderNames.
                                        databaseHelper.renameFolder(newFolderName.trim(),
                                                AppLog.escapeFolderName(folder.getPath()),
                                                "lockedfiles");
                                        reloadAlbums();
                                    }
                                }
                            }).setNegativeButton(getString(R.string.cancel), null).show();
        } else if (action.equals("UnLock Folder")) {
            // The popup disables Unlock for empty albums, so the album has an item. Because the
            // condition short-circuits, its files' roots are only looked up when a storage test
            // root exists; any file on the card needs the card's access.
            if (SdCardAccess.hasStorageTestRoot() && StorageScanner.findRootWithFiles(folder.getChildren()).startsWith(SdCardAccess.getStorageTestRoot()) && !(SdCardAccess.hasExternalStoragePermission())) {
                if (DisplayInfo.isKitKat()) {
                    InstanceMessageUtils.showMessage(ImageListHiddenActivity.this, getString(R.string.Info),
                            getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                } else {
                    finishOnPause = false;
                    SdCardAccess.showSdCardDialog(ImageListHiddenActivity.this);
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageListHiddenActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.warnig));
                alertDialogBuilder.setMessage(String.format(getString(R.string.are_you_sure_you_want_to_unLock), folder.getPath()));
                alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The task starts only if the album still has items when the user
                                // confirms.
                                if (folder != null) {
                                    if (folder.getChildren().size() > 0) {
                                        UnlockTask unLockTask = new UnlockTask(folder.getChildren());
                                        unLockTask.execute();
                                    }
                                }
                            }

                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Moves an album to the trash at row level. One call deletes all its lockedfiles rows, then
     * one trashtable row is written per child. Placeholder rows are not children, so they are not
     * copied. This task only changes database rows.
     */
    class DeleteTask extends AsyncTask<Void, String, Void> {
        /**
         * Counts from 1, so the first progress message carries 1 and the last carries the list
         * size.
         */
        private int processedCount = 1;
        private ArrayList<ImageItem> selectedItems;
        private String albumName;

        public DeleteTask(ArrayList<ImageItem> selectedItems, String albumName) {
            this.selectedItems = selectedItems;
            this.albumName = albumName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog
                    .show(ImageListHiddenActivity.this, null,
                            getString(R.string.deleting));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Deleting first is safe for the loop below: selectedItems was built at load time and
            // still holds every child after the rows are gone.
            databaseHelper.deleteFolder("lockedfiles", AppLog.escapeFolderName(albumName));

            for (ImageItem item : selectedItems) {
                // publishProgress hands the text to onProgressUpdate on the main thread.
                publishProgress(String.format(getString(R.string.deleting_items), processedCount++, selectedItems.size()));
                ContentValues values = new ContentValues();
                values.put("fileid", item.getFolder());
                values.put("filepath", item.getPath());
                values.put("filename", item.getName());
                values.put("thumbnailpath", item.getThumbnailPath());
                databaseHelper.insert(values, "trashtable");
            }

            // Exported once, after all trash rows are written.
            LockerDataStore.getInstance(ImageListHiddenActivity.this).exportToConfig();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showDeleteProgress(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            // The toast and the reload run on the main thread after the dialog closes.
            Toast.makeText(ImageListHiddenActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();

            reloadAlbums();
        }
    }

    /**
     * Shows the first value as the dialog message; skipped if onPause has already nulled the
     * dialog.
     */
    protected void showDeleteProgress(String... values) {
        if (progressDialog != null)
            progressDialog.setMessage(values[0]);
    }

    /**
     * For each item, ensures that root/ObveNex_UnLocked_Pic/<album> exists. Only if it does is
     * the locked row removed and the file moved there under its display name. If the directory
     * cannot be made, the item stays locked.
     */
    class UnlockTask extends AsyncTask<Void, String, Void> {
        /**
         * Counts from 1, so progress reads 1 through the list size.
         */
        private int processedCount = 1;
        private ArrayList<ImageItem> selectedItems;

        public UnlockTask(ArrayList<ImageItem> selectedItems) {
            this.selectedItems = selectedItems;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog
                    .show(ImageListHiddenActivity.this, null,
                            getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (ImageItem item : selectedItems) {
                publishProgress(String.format(getString(R.string.unlocking_items), processedCount++, selectedItems.size()));

                // The root is found per item, so an album spread over several storages moves each
                // file within its own root.
                String root = StorageScanner.findRootWithFile(item.getFolder());
                // The target is a directory named after the album. Example: album "Trips" on root
                // R becomes R/ObveNex_UnLocked_Pic/Trips.
                File file = new File(root + "/ObveNex_UnLocked_Pic/" + item.getPath());
                // Makes the parent directory before the album directory. The second exists check
                // then decides whether the item moves.
                if (!file.exists()) {
                    FileUtil.makeDirectory(new File(root + "/ObveNex_UnLocked_Pic"));
                    FileUtil.makeDirectory(new File(root + "/ObveNex_UnLocked_Pic/" + item.getPath()));
                }
                if (file.exists()) {
                    // The locked row is removed before the file leaves .innogallocker and takes
                    // its display name in the target directory.
                    databaseHelper.deleteByFileId("lockedfiles",
                            item.getFolder());
                    FileUtil.moveFile(root + "/.innogallocker/" + item.getFolder(), root + "/ObveNex_UnLocked_Pic/" + item.getPath() + "/" + item.getName());
                    // Scanning the new path lets the media provider list the unlocked file; the
                    // completion callback does nothing.
                    MediaScannerConnection.scanFile(ImageListHiddenActivity.this,
                            new String[]{root + "/ObveNex_UnLocked_Pic/" + item.getPath() + "/" + item.getName()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                }
            }

            // Exported once, after the whole loop.
            LockerDataStore.getInstance(ImageListHiddenActivity.this).exportToConfig();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showUnlockProgress(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(ImageListHiddenActivity.this, getString(R.string.successfully_unlocked), Toast.LENGTH_LONG).show();

            // The reload shows the album with zero items: its placeholder row was never a child,
            // so it stays in the table.
            reloadAlbums();
        }
    }

    protected void showUnlockProgress(String... values) {
        if (progressDialog != null)
            progressDialog.setMessage(values[0]);
    }

    /**
     * View references stored in each row's tag, so recycled rows skip findViewById.
     */
    private class GridItemHolder {
        RelativeLayout overallLayout, imageLayout;
        ForegroundImageView thumbnail;
        TextView title;
        ImageView moreButton;
    }

    private class ListItemHolder {
        ImageView thumbnail;
        TextView title;
        ImageView moreButton;
    }

    /**
     * Draws each album cell with a square thumbnail sized from itemWidth, and wires the click,
     * long-click and more-button actions per cell.
     */
    private class GridAdapter extends BaseAdapter {
        private ArrayList<Folder> albums;
        private LayoutInflater inflater;

        public GridAdapter(Activity c, ArrayList<Folder> albums) {
            this.albums = albums;
            inflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Only swaps the list; the caller must call notifyDataSetChanged.
         */
        public void setAlbums(ArrayList<Folder> albums) {
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused, so every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GridItemHolder holder;
            // A new row is inflated without a parent; a recycled row gets its holder back from the
            // tag.
            if (convertView == null) {
                holder = new GridItemHolder();

                convertView = inflater.inflate(R.layout.imagelist_items,
                        null);
                holder.overallLayout = (RelativeLayout) convertView.findViewById(R.id.overall_relative_parent);
                holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.image_relative_parent);
                holder.thumbnail = (ForegroundImageView) convertView
                        .findViewById(R.id.imageview1);

                holder.title = (TextView) convertView
                        .findViewById(R.id.folderNameDisplay);

                holder.moreButton = (ImageView) convertView
                        .findViewById(R.id.albumMoreBut);

                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }

            final Folder folder = albums.get(position);

            // The title shows the name and child count, such as "Trips (12)". Placeholder rows do
            // not count.
            holder.title.setText(folder.getPath() + " ("
                    + folder.getChildren().size() + ")");

            // Sizes are set on every bind, so the redraw after a rotation resizes cells. With
            // itemWidth 495 and itemSpacing 135: the image is 495 square and the cell is 495 +
            // (135 - 33) = 597 high.
            holder.overallLayout.getLayoutParams().width = itemWidth;
            holder.overallLayout.getLayoutParams().height = itemWidth + (itemSpacing - (itemSpacing / 4));
            holder.imageLayout.getLayoutParams().width = itemWidth;
            holder.imageLayout.getLayoutParams().height = itemWidth;
            holder.thumbnail.getLayoutParams().width = itemWidth;
            holder.thumbnail.getLayoutParams().height = itemWidth;

            holder.thumbnail.setMaxHeight(itemWidth);
            holder.thumbnail.setMaxWidth(itemWidth);
            // Cover choice: flag "1" with the stored file present draws that file; flag "1" with
            // the file gone draws the last child; flag "0" draws the placeholder; no entry or no
            // map draws the last child, or the placeholder when the album is empty.
            if (albumCovers != null) {
                if (albumCovers.containsKey(folder.getPath())) {
                    ArrayList<String> albumNamePathItems = albumCovers.get(folder.getPath());
                    if (albumNamePathItems.get(0).equals("1")) {
                        String root = StorageScanner.findRootWithFile(albumNamePathItems.get(1));
                        if (new File(root + "/.innogallocker/" + albumNamePathItems.get(1))
                                .exists()) {
                            // The signature is the file's last-modified time, so Glide's cache key
                            // changes whenever the file is rewritten and the new image loads.
                            Glide.with(ImageListHiddenActivity.this)
                                    .load(root + "/.innogallocker/" + albumNamePathItems.get(1))
                                    .centerCrop()
                                    .placeholder(R.drawable.album_placeholder)
                                    .signature(
                                            new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + albumNamePathItems.get(1))
                                                    .lastModified())))
                                    .into(holder.thumbnail);
                        } else {
                            // Falls back to the newest child, that is, the last in table order.
                            // The pruning in LoadTask is what leaves such an album with at least
                            // one child.
                            String lastItemRoot = StorageScanner.findRootWithFile(folder.getChildren().get(folder.getChildren().size() - 1).getFolder());
                            Glide.with(ImageListHiddenActivity.this)
                                    .load(lastItemRoot + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                    .centerCrop()
                                    .placeholder(R.drawable.album_placeholder)
                                    .signature(
                                            new StringSignature(String.valueOf(new File(lastItemRoot + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                                    .lastModified())))
                                    .into(holder.thumbnail);
                        }
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.album_placeholder);
                    }
                } else {
                    if (folder.getChildren().size() > 0) {
                        String root = StorageScanner.findRootWithFile(folder.getChildren().get(folder.getChildren().size() - 1).getFolder());
                        Glide.with(ImageListHiddenActivity.this)
                                .load(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                .centerCrop()
                                .placeholder(R.drawable.album_placeholder)
                                .signature(
                                        new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                                .lastModified())))
                                .into(holder.thumbnail);
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.album_placeholder);
                    }
                }
            } else {
                if (folder.getChildren().size() > 0) {
                    String root = StorageScanner.findRootWithFile(folder.getChildren().get(folder.getChildren().size() - 1).getFolder());
                    Glide.with(ImageListHiddenActivity.this)
                            .load(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                            .centerCrop()
                            .placeholder(R.drawable.album_placeholder)
                            .signature(
                                    new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                            .lastModified())))
                            .into(holder.thumbnail);
                } else {
                    holder.thumbnail.setImageResource(R.drawable.album_placeholder);
                }
            }

            // Opening and the popup are wired on the thumbnail itself, since the grid gets no item
            // listeners in onCreate.
            holder.thumbnail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAlbum(folder);
                }
            });

            holder.thumbnail.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showAlbumPopup(v, folder);
                    // Consumed, so lifting the finger does not also click (open) the album.
                    return true;
                }
            });

            // The more button shows the same popup as a long press.
            holder.moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAlbumPopup(v, folder);
                }
            });
            return convertView;
        }
    }

    /**
     * Applies the same cover rules as GridAdapter, but leaves row sizes to the layout and sets no
     * thumbnail listeners. Taps and long presses reach listView's item listeners instead.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<Folder> albums;
        private LayoutInflater inflater;

        public ListAdapter(Activity c, ArrayList<Folder> albums) {
            this.albums = albums;
            inflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setAlbums(ArrayList<Folder> albums) {
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListItemHolder holder;
            if (convertView == null) {
                holder = new ListItemHolder();

                convertView = inflater.inflate(R.layout.imagelist_listview_items,
                        null);

                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.imageview1);

                holder.title = (TextView) convertView
                        .findViewById(R.id.folderNameDisplay);

                holder.moreButton = (ImageView) convertView
                        .findViewById(R.id.albumMoreBut);

                convertView.setTag(holder);
            } else {
                holder = (ListItemHolder) convertView.getTag();
            }

            final Folder folder = albums.get(position);

            holder.title.setText(folder.getPath() + " ("
                    + folder.getChildren().size() + ")");

            if (albumCovers != null) {
                if (albumCovers.containsKey(folder.getPath())) {
                    ArrayList<String> albumNamePathItems = albumCovers.get(folder.getPath());
                    if (albumNamePathItems.get(0).equals("1")) {
                        String root = StorageScanner.findRootWithFile(albumNamePathItems.get(1));
                        if (new File(root + "/.innogallocker/" + albumNamePathItems.get(1))
                                .exists()) {
                            Glide.with(ImageListHiddenActivity.this)
                                    .load(root + "/.innogallocker/" + albumNamePathItems.get(1))
                                    .centerCrop()
                                    .placeholder(R.drawable.album_placeholder)
                                    .signature(
                                            new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + albumNamePathItems.get(1))
                                                    .lastModified())))
                                    .into(holder.thumbnail);
                        } else {
                            String lastItemRoot = StorageScanner.findRootWithFile(folder.getChildren().get(folder.getChildren().size() - 1).getFolder());
                            Glide.with(ImageListHiddenActivity.this)
                                    .load(lastItemRoot + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                    .centerCrop()
                                    .placeholder(R.drawable.album_placeholder)
                                    .signature(
                                            new StringSignature(String.valueOf(new File(lastItemRoot + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                                    .lastModified())))
                                    .into(holder.thumbnail);
                        }
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.album_placeholder);
                    }
                } else {
                    if (folder.getChildren().size() > 0) {
                        String root = StorageScanner.findRootWithFile(folder.getChildren().get(folder.getChildren().size() - 1).getFolder());
                        Glide.with(ImageListHiddenActivity.this)
                                .load(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                .centerCrop()
                                .placeholder(R.drawable.album_placeholder)
                                .signature(
                                        new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                                .lastModified())))
                                .into(holder.thumbnail);
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.album_placeholder);
                    }
                }
            } else {
                if (folder.getChildren().size() > 0) {
                    String root = StorageScanner.findRootWithFile(folder.getChildren().get(folder.getChildren().size() - 1).getFolder());
                    Glide.with(ImageListHiddenActivity.this)
                            .load(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                            .centerCrop()
                            .placeholder(R.drawable.album_placeholder)
                            .signature(
                                    new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + folder.getChildren().get(folder.getChildren().size() - 1).getFolder())
                                            .lastModified())))
                            .into(holder.thumbnail);
                } else {
                    holder.thumbnail.setImageResource(R.drawable.album_placeholder);
                }
            }

            holder.moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAlbumPopup(v, folder);
                }
            });

            return convertView;
        }
    }

    /**
     * With notify false, binds the given albums to the view chosen by display_view, or shows the
     * empty image for a null or empty list. With notify true, only redraws the current data.
     */
    private void updateAlbumViews(ArrayList<Folder> albums, boolean notify) {

        // Replaces the loading placeholder set in onCreate with the add-folder image used for the
        // empty state.
        noFilesImage.setImageResource(R.drawable.add_folder_placeholder);

        if (!notify) {
            if (albums != null && albums.size() > 0) {
                if (preferences.getString("display_view", "grid").equals("grid")) {
                    // A new adapter is made when none exists or the view has none; otherwise the
                    // existing adapter gets the new list.
                    if (gridAdapter == null || gridView.getAdapter() == null) {
                        gridAdapter = new GridAdapter(ImageListHiddenActivity.this, albums);
                        gridView.setAdapter(gridAdapter);
                    } else {
                        gridAdapter.setAlbums(albums);
                        gridAdapter.notifyDataSetChanged();
                    }
                    noFilesImage.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn).duration(500).playOn(gridView);
                } else {
                    if (listAdapter == null || listView.getAdapter() == null) {
                        listAdapter = new ListAdapter(ImageListHiddenActivity.this, albums);
                        listView.setAdapter(listAdapter);
                    } else {
                        listAdapter.setAlbums(albums);
                        listAdapter.notifyDataSetChanged();
                    }
                    noFilesImage.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn).duration(500).playOn(listView);
                }
            } else {
                noFilesImage.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
            }
        } else {
            //notify the datasets only
            if (preferences.getString("display_view", "grid").equals("grid")) {
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
                YoYo.with(Techniques.FadeIn).duration(500).playOn(gridView);
            } else {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                YoYo.with(Techniques.FadeIn).duration(500).playOn(listView);
            }
        }
    }

    /**
     * Opens the album's child list with its name and all names, using request code 0 like the
     * other child screens.
     */
    private void openAlbum(Folder folder) {
        finishOnPause = false;
        Intent intent = new Intent(ImageListHiddenActivity.this,
                ImageChildListHiddenActivity.class);
        intent.putExtra("foldername", folder.getPath());
        intent.putStringArrayListExtra("allfolders", folderNames);
        startActivityForResult(intent, 0);
    }

    /**
     * coverHidden is the current state, not the requested one. True means the cover is hidden now,
     * so the flag flips to "1" to show it. False flips the flag to "0" to hide it.
     */
    private void toggleAlbumCoverHidden(boolean coverHidden, Folder folder) {
        if (coverHidden) {
            if (albumCovers == null) {
                albumCovers = new HashMap<>();
            }

            if (albumCovers.containsKey(folder.getPath())) {
                albumCovers.get(folder.getPath()).set(0, "1");
            } else {
                // A new entry uses the first child's file id as its cover. The popup offers this
                // action only for albums with children.
                ArrayList<String> albumNamePathList = new ArrayList<>();
                albumNamePathList.add("1");
                albumNamePathList.add(folder.getChildren().get(0).getFolder());
                albumCovers.put(folder.getPath(), albumNamePathList);
            }

            // Saved right away, because the reload below reads the map back from storage.
            AppLog.saveAlbumCovers(albumCovers, ImageListHiddenActivity.this);

            Toast.makeText(ImageListHiddenActivity.this, R.string.cover_image_unhided,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (albumCovers == null) {
                albumCovers = new HashMap<>();
            }

            if (albumCovers.containsKey(folder.getPath())) {
                albumCovers.get(folder.getPath()).set(0, "0");
            } else {
                ArrayList<String> albumNamePathList = new ArrayList<>();
                albumNamePathList.add("0");
                albumNamePathList.add(folder.getChildren().get(0).getFolder());
                albumCovers.put(folder.getPath(), albumNamePathList);
            }

            AppLog.saveAlbumCovers(albumCovers, ImageListHiddenActivity.this);

            Toast.makeText(ImageListHiddenActivity.this, R.string.cover_image_hided,
                    Toast.LENGTH_SHORT).show();
        }
        reloadAlbums();
    }

    /**
     * Scales the add button down, then swaps it for the action sheet and its dimming overlay.
     */
    private void showBottomLayout() {
        Animation animation = AnimationUtils.loadAnimation(ImageListHiddenActivity.this, R.anim.scale_down);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only when the scale-down ends, so the button disappears after the animation
                // rather than before it.
                addButton.setVisibility(View.GONE);

                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayoutOverlay.setVisibility(View.VISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(ImageListHiddenActivity.this, R.anim.fade_in);
                bottomLayoutOverlay.startAnimation(fadeIn);
                YoYo.with(Techniques.SlideInUp).duration(300).playOn(bottomLayout);
            }
        });
        addButton.startAnimation(animation);

    }

    /**
     * Reverses showBottomLayout: the overlay fades, the sheet slides down, and when it finishes
     * the add button scales back in.
     */
    private void hideBottomLayout() {
        Animation fadeOut = AnimationUtils.loadAnimation(ImageListHiddenActivity.this, R.anim.fade_out);
        bottomLayoutOverlay.startAnimation(fadeOut);
        YoYo.with(Techniques.SlideOutDown).duration(300).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE is enough for onBackPressed, whose check looks only for VISIBLE.
                bottomLayout.setVisibility(View.INVISIBLE);

                addButton.setVisibility(View.VISIBLE);

                bottomLayoutOverlay.clearAnimation();
                bottomLayoutOverlay.setVisibility(View.GONE);
                Animation scaleUp = AnimationUtils.loadAnimation(ImageListHiddenActivity.this, R.anim.scale_up);
                addButton.startAnimation(scaleUp);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(bottomLayout);
    }

    /**
     * Closes the sheet and makes sure "Main album" exists by inserting a placeholder row, whose
     * empty filename adds no child. It then opens the photo picker screen for that album.
     */
    public void addPhotosButClicked(View v) {
        cancelButClicked(null);

        if (!folderNames.contains("Main album")) {
            ContentValues values = new ContentValues();
            // The current time in milliseconds serves as the row's fileid.
            values.put("fileid", "" + System.currentTimeMillis());
            values.put("filepath", "Main album");
            values.put("filename", "");
            values.put("thumbnailpath", "");
            databaseHelper.insert(values, "lockedfiles");
        }

        finishOnPause = false;
        Intent intent = new Intent(ImageListHiddenActivity.this,
                ImageListActivity.class);
        intent.putExtra("folder", "Main album");
        startActivityForResult(intent, 0);
    }

    /**
     * Registers the facedown listener on the first accelerometer, only while the preference is on.
     */
    public void registerFacedownLock() {
        boolean isFacedownLock = preferences.getBoolean("facedown_lock", false);
        if (isFacedownLock) {   // facedown lock
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> accelerometers = sensorManager
                    .getSensorList(Sensor.TYPE_ACCELEROMETER);

            // A device with no accelerometer gets no facedown lock.
            if (accelerometers.size() > 0) {
                sensorManager.registerListener(facedownListener,
                        accelerometers.get(0),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Unregisters only when the preference is off.
     */
    public void unregisterFacedownLock() {
        boolean isFacedownLock = preferences.getBoolean("facedown_lock", false);
        if (!isFacedownLock) {   // facedown lock
            sensorManager.unregisterListener(facedownListener);
        }

    }

    /**
     * Keeps the pending capture name across recreation; onCreate reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraFileName", cameraFileName);
    }

    public void cameraButClicked(View v) {
        cancelButClicked(null);
        finishOnPause = false;
        // Kept in a static field so the name is still known in onActivityResult even if this
        // instance is recreated while the camera is open, and in the saved state for when the
        // system ends the process meanwhile.
        cameraFileName = "" + System.currentTimeMillis();
        // An empty file is created at the capture path, and its file Uri is passed as the camera's
        // output target.
        File tempFile = new File(AppLog.captureDir + "/" + cameraFileName);
        try {
            tempFile.createNewFile();

            Uri imageFileUri = Uri.fromFile(tempFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            // Request code 1 is handled in onActivityResult, which writes the locked rows.
            startActivityForResult(intent, 1);
        } catch (IOException ex) {
            // If the file cannot be created, the error is printed and the camera is not started.
            ex.printStackTrace();
        }
    }

    /**
     * Closes the sheet. The three sheet buttons call it first.
     */
    public void cancelButClicked(View v) {
        hideBottomLayout();
    }

    public void newAlbumButClicked(View v) {
        cancelButClicked(null);
        showCreateFolderDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 is the request code used below whenever the folder-tree picker is opened again.
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                // On success the picked tree's Uri arrives as the result data.
                Uri treeUri = data.getData();
                String path = UriUtils.getTreePath(treeUri);

                String directName = SdCardAccess.getStorageTestRoot();
                // The chosen tree must equal the storage test root exactly; any other choice
                // brings a prompt and, on continue, the picker again.
                if (directName.equals(path)) {

                    // A persistable grant keeps read and write access across restarts. The
                    // preferences then store the tree Uri and the permission flag.
                    grantUriPermission(getPackageName(), treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    preferences.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    preferences.edit().putBoolean("storage_test_external_storage_permission", true).commit();

                } else {
                    InstanceMessageUtils.showMessage(ImageListHiddenActivity.this, getString(R.string.Info),
                            getString(R.string.please_select_only_sdcard),
                            getString(R.string.continue_txt),
                            getString(R.string.cancel),
                            new InstanceMessageUtils.OkClickListener() {
                                @Override
                                public void onClick() {
                                    finishOnPause = false;
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    startActivityForResult(intent, 42);
                                }
                            });
                }
            } else {
                InstanceMessageUtils.showMessage(ImageListHiddenActivity.this, getString(R.string.Info),
                        getString(R.string.must_select_only_sdcard),
                        getString(R.string.continue_txt),
                        getString(R.string.cancel),
                        new InstanceMessageUtils.OkClickListener() {
                            @Override
                            public void onClick() {
                                finishOnPause = false;
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 42);
                            }
                        });
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {

            // Creates the Camera album's placeholder row if it is missing, then adds the photo
            // row. For a name "12345", fileid is "12345" and filename is "12345.jpg".
            if (!folderNames.contains("Camera")) {
                ContentValues values = new ContentValues();
                values.put("fileid", "" + System.currentTimeMillis());
                values.put("filepath", "Camera");
                values.put("filename", "");
                values.put("thumbnailpath", "");
                databaseHelper.insert(values, "lockedfiles");
            }

            ContentValues values = new ContentValues();
            values.put("fileid", cameraFileName);
            values.put("filepath", "Camera");
            values.put("filename", cameraFileName + ".jpg");
            values.put("thumbnailpath", "");
            databaseHelper.insert(values, "lockedfiles");

            LockerDataStore.getInstance(this).exportToConfig();

            reloadAlbums();
        } else if (resultCode == 1234) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the action sheet first; only a second press leaves.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideBottomLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes cell sizes for the new configuration, then only redraws; no reload is
        // started.
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
        updateAlbumViews(null, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture name saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            cameraFileName = savedInstanceState.getString("cameraFileName");
        }

        preferences = getSharedPreferences("kk", MODE_PRIVATE);

        // Applied before setContentView so the inflated views use the stored theme.
        ThemeUtils.applyTheme(this, preferences);

        instance = this;
        setContentView(R.layout.imagelist_hidden_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);

        setupActionBar(getSupportActionBar());

        // The home button shows the settings icon, and onOptionsItemSelected sends home to
        // settings.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.settings);

        gridView = (GridView) findViewById(R.id.imageGrid);
        listView = (ListView) findViewById(R.id.imageListNew);
        // Item listeners are attached only to listView; grid cells set their own in GridAdapter.
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
        addButton = (Button) findViewById(R.id.fab_add_new);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        bottomLayoutOverlay = (RelativeLayout) findViewById(R.id.bottomLayoutOverlay);
        // The sheet and overlay start hidden, and showBottomLayout reveals them.
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutOverlay.setVisibility(View.GONE);
        // Shown until the first load's updateAlbumViews swaps in the empty-state image or the
        // albums.
        noFilesImage.setImageResource(R.drawable.loading_placeholder);

        setTitle(getString(R.string.app_name));

        databaseHelper = new LockerDatabase(this);
        // Empty lists let name checks run safely before the first load replaces them.
        fileNames = new ArrayList<>();
        folderNames = new ArrayList<>();
        // Sizes are computed before any cell is bound.
        updateGridColumns();
        registerFacedownLock();
        bottomLayoutOverlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideBottomLayout();
            }
        });

        // The empty listener makes the sheet clickable, so taps on it stop there and do not reach
        // the overlay, which would close it.
        bottomLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showBottomLayout();
            }
        });

        // At most one first-run step happens per creation: set a recovery email if none is stored,
        // else show pending break-in alerts, else advance the rating prompt.
        if (!preferences.contains("recovery_mail")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishOnPause = false;
                    Intent intent = new Intent(
                            ImageListHiddenActivity.this,
                            RecoveryEmailActivity.class);
                    startActivity(intent);
                }
            }, 500);

        } else if (preferences.getInt("new_intruder_count", 0) >= 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishOnPause = false;
                    Intent intent = new Intent(
                            ImageListHiddenActivity.this,
                            IndividualSettingActivity.class);
                    intent.putExtra("title", getString(
                            R.string.break_in_alert));
                    intent.putExtra("type",
                            SettingActivity.SettingType.BREAK_ALERT);
                    intent.putExtra("from",
                            "home");
                    startActivityForResult(intent, 0);
                }
            }, 500);
        } else {
            // Reached only when neither delayed screen is due.
            showRatingDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_main_activity_menu, menu);

        // Kept so the list/grid title can change later without the menu.
        listGridMenuItem = menu.findItem(R.id.action_list_grid_view);
        infoMenuItem = menu.findItem(R.id.action_info);

        setMenuItemsVisible(menu, menuVisible);

        // The title names the mode a tap switches to.
        if (preferences.getString("display_view", "grid").equals("grid")) {
            listGridMenuItem.setTitle(getString(R.string.listview));
        } else {
            listGridMenuItem.setTitle(getString(R.string.gridview));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only while the preference is on, matching registerFacedownLock.
        boolean isFacedownLock = preferences.getBoolean("facedown_lock", false);
        if (isFacedownLock) {   // facedown lock
            sensorManager.unregisterListener(facedownListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home and the settings item both open settings.
            case android.R.id.home:
                openSettings();
                break;
            case R.id.action_settings:
                openSettings();
                break;

            case R.id.action_rate_us:
                finishOnPause = false;
                StoreUtils.rateToStore(ImageListHiddenActivity.this);
                // A stored status of true stops the rating prompt for good.
                preferences.edit().putBoolean("status", true).commit();

                break;

            case R.id.action_share_us:
                finishOnPause = false;
                StoreUtils.shareThisAppLink(
                        ImageListHiddenActivity.this,
                        getString(R.string.share_app_msg));
                break;

            case R.id.action_like_us:
                finishOnPause = false;
                StoreUtils.facebookLikeUs(
                        ImageListHiddenActivity.this,
                        "https://www.facebook.com/ExampleStudio");
                break;

            case R.id.action_sort_by:
                showSortDialog();
                break;

            case R.id.action_trash:
                finishOnPause = false;
                startActivityForResult(new Intent(ImageListHiddenActivity.this,
                        TrashImageChildListActivity.class), 0);
                break;

            // Flips display_view and reloads. The new value then picks the view when LoadTask's
            // result reaches updateAlbumViews.
            case R.id.action_list_grid_view:
                if (preferences.getString("display_view", "grid").equals("grid")) {
                    preferences.edit().putString("display_view", "list").commit();
                    listGridMenuItem.setTitle(getString(R.string.gridview));

                    reloadAlbums();
                } else {
                    preferences.edit().putString("display_view", "grid").commit();
                    listGridMenuItem.setTitle(getString(R.string.listview));

                    reloadAlbums();
                }
                break;
            case R.id.action_info:
                finishOnPause = false;
                startActivityForResult(new Intent(ImageListHiddenActivity.this,
                        NotificationActivity.class), 0);
                break;
            default:
                super.onOptionsItemSelected(item);
        }
        // Returns true for every item, handled or not.
        return true;
    }

    /**
     * Counts launches toward a rating prompt. With no stored value, four launches write 2, 3, 4
     * and 5, and the launch that reads 5 shows the dialog. "Not now" resets the count to 1; "yes"
     * sets status and ends prompts. A dialog dismissed without a choice leaves 5, so it shows
     * again.
     */
    private void showRatingDialog() {
        if (!preferences.getBoolean("status", false)) {
            int value = preferences.getInt("value", defaultValue);
            if (value == 5) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ImageListHiddenActivity.this);
                builder.setMessage(getString(R.string.rating_string));
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishOnPause = false;
                                StoreUtils.rateToStore(ImageListHiddenActivity.this);
                                preferences.edit().putBoolean("status", true).commit();
                            }

                        });

                builder.setNegativeButton(
                        getString(R.string.not_now),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preferences.edit().putInt("value", defaultValue).commit();
                            }
                        });

                builder.show();
            } else {
                value = value + 1;
                preferences.edit().putInt("value", value).commit();
            }
        }
    }

    /**
     * Preselects the stored order and saves the checked choice on OK.
     */
    private void showSortDialog() {
        String choices[] = new String[]{
                getString(R.string.by_name), getString(R.string.by_size)};

        AlertDialog.Builder alert = new AlertDialog.Builder(ImageListHiddenActivity.this);
        alert.setTitle(getString(R.string.sort_by));
        alert.setSingleChoiceItems(choices, preferences.getInt("sort_order", 0),
                null);
        alert.setPositiveButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedItemPosition = ((AlertDialog) dialog).getListView()
                                .getCheckedItemPosition();
                        // A position other than 0 or 1 leaves the stored order as it was; the
                        // reload runs either way.
                        switch (selectedItemPosition) {
                            case 0:
                                preferences.edit().putInt("sort_order", 0)
                                        .commit();
                                break;
                            case 1:
                                preferences.edit().putInt("sort_order", 1)
                                        .commit();
                                break;
                        }
                        reloadAlbums();
                    }
                }
        );
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.create().show();
    }

    /**
     * Column width comes from the screen width and the screen size. Worked example: a 1080 px
     * portrait screen with screen size 1 gives 1080/2 = 540. The spacing is then 540/4 = 135, the width 540
     * - 135/3 = 495, and the vertical spacing 135/4 = 33. Any screen size other than 1 to 3 leaves
     * itemWidth at its previous value.
     */
    private void updateGridColumns() {
        // Category from AppLog; only 1, 2 and 3 change itemWidth below.
        screenSize = AppLog.getScreenSizeCategory(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DisplayInfo.isLandscape()) {
            if (screenSize == 1) {
                itemWidth = displayMetrics.widthPixels / 3;
            } else if (screenSize == 2) {
                itemWidth = displayMetrics.widthPixels / 4;
            } else if (screenSize == 3) {
                itemWidth = displayMetrics.widthPixels / 4;
            }
        } else {
            if (screenSize == 1) {
                itemWidth = displayMetrics.widthPixels / 2;
            } else if (screenSize == 2) {
                itemWidth = displayMetrics.widthPixels / 3;
            } else if (screenSize == 3) {
                itemWidth = displayMetrics.widthPixels / 3;
            }
        }
        itemSpacing = itemWidth / 4;
        itemWidth = itemWidth - (itemSpacing / 3);
        gridView.setColumnWidth(itemWidth);
        gridView.setVerticalSpacing(itemSpacing / 4);
    }

    /**
     * Opens the tapped album. It picks the adapter by the stored display mode, though onCreate
     * attaches it only to listView.
     */
    class ItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            finishOnPause = false;

            Folder folder;

            if (preferences.getString("display_view", "grid").equals("grid")) {
                folder = (Folder) gridAdapter.getItem(position);
            } else {
                folder = (Folder) listAdapter.getItem(position);
            }
            Intent intent = new Intent(ImageListHiddenActivity.this,
                    ImageChildListHiddenActivity.class);
            intent.putExtra("foldername", folder.getPath());
            intent.putStringArrayListExtra("allfolders", folderNames);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Shows the album popup on a long press and returns true, so no click follows.
     */
    class ItemLongClickListener implements OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            Folder folder;

            if (preferences.getString("display_view", "grid").equals("grid")) {
                folder = (Folder) gridAdapter.getItem(position);
            } else {
                folder = (Folder) listAdapter.getItem(position);
            }
            showAlbumPopup(view, folder);
            return true;
        }
    }

    /**
     * Drops the dialog so no task writes to a dismissed one, then closes the list unless this
     * activity itself started the screen now covering it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        if (finishOnPause) {
            finish();
        }
    }

    /**
     * Re-arms the close-on-pause rule and reloads each time the list becomes visible, including on
     * return from child screens.
     */
    @Override
    protected void onStart() {
        super.onStart();

        finishOnPause = true;

        reloadAlbums();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the share directory on a plain background thread so stopping does not wait for
        // file deletion.
        new Thread() {
            @Override
            public void run() {
                File file = new File(AppLog.shareDir);
                if (file.exists()) {
                    new FolderCleaner().clean(file);
                }
            }
        }.start();
    }

    /**
     * Creates an album by inserting a placeholder row, then opens its child list at once. Empty or
     * duplicate names create nothing.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageListHiddenActivity.this);
        alertBuilder.setTitle(getString(R.string.create_new_folder));
        final EditText input = new EditText(ImageListHiddenActivity.this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        alertBuilder.setView(input);
        alertBuilder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(input.getText())) {
                } else {
                    if (folderNames.contains(input.getText().toString().trim())) {
                        Toast.makeText(ImageListHiddenActivity.this, getString(R.string.folder_already_exists),
                                Toast.LENGTH_LONG).show();
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("fileid", "" + System.currentTimeMillis());
                        values.put("filepath", input.getText().toString()
                                .trim());
                        values.put("filename", "");
                        values.put("thumbnailpath", "");
                        // The empty filename makes the album exist with zero children.
                        databaseHelper.insert(values, "lockedfiles");

                        finishOnPause = false;
                        Intent intent = new Intent(
                                ImageListHiddenActivity.this,
                                ImageChildListHiddenActivity.class);
                        intent.putExtra("foldername", input.getText()
                                .toString().trim());
                        // folderNames is from the last load and does not yet hold the new album.
                        intent.putStringArrayListExtra(
                                "allfolders", folderNames);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.cancel), null);
        alertBuilder.create().show();
    }

    /**
     * Asks for the camera permission only on Marshmallow and later, and only while it is missing.
     * It returns whether a request was made.
     */
    private boolean requestCameraPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionMissing = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
            if (permissionMissing) {
                finishOnPause = false;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        2909);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The prompt only paused this list, so onStart does not arm the flag again; this does.
        if (requestCode == 2909) {
            finishOnPause = true;
        }
    }

    /**
     * Clears finishOnPause before opening settings so this list survives.
     */
    private void openSettings() {
        finishOnPause = false;
        startActivityForResult(new Intent(ImageListHiddenActivity.this,
                SettingActivity.class), 0);
    }

    /**
     * Moves any row whose album name holds a path into the album named by that path's parent
     * directory. "DCIM/Camera/x" has parent "DCIM/Camera", so the row goes to "Camera". Runs on
     * LoadTask's thread, before the rows are read.
     */
    private void syncFolderNames() {
        SQLiteDatabase db = databaseHelper.openHelper.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery("select * from lockedfiles", null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    if (cur.getString(1).contains("/")) {
                        File file = new File(cur.getString(1));
                        String parentFolder = file.getParent();
                        String folderName = parentFolder.substring(parentFolder.lastIndexOf("/") + 1);
                        // Passes the derived album name and the row's column 0 to moveToFolder.
                        databaseHelper.moveToFolder(folderName, cur.getString(0), "lockedfiles");
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
    }

    /**
     * Groups lockedfiles rows into albums by column 1, in first-seen order. Each row becomes an
     * ImageItem from columns 0 to 3.
     */
    private ArrayList<Folder> loadAlbumList() {
        syncFolderNames();

        // Filled here and then handed to the fields, so that the main thread never sees a
        // half-filled list while it opens, renames or checks albums.
        ArrayList<String> fileNames = new ArrayList<>();
        ArrayList<String> folderNames = new ArrayList<>();

        ArrayList<Folder> albums = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.openHelper.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery("select * from lockedfiles", null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    ImageItem item = new ImageItem();
                    item.setFolder(cur.getString(0));
                    item.setPath(cur.getString(1));
                    item.setName(cur.getString(2));
                    item.setThumbnailPath(cur.getString(3));

                    // An empty filename marks a placeholder row: it makes the album exist but adds
                    // neither a file name nor a child.
                    if (!TextUtils.isEmpty(cur.getString(2))) {
                        fileNames.add(cur.getString(2));
                    }

                    // The first row of a name creates its Folder at the same index folderNames
                    // gives that name, so indexOf finds it later. Rows ("A", x), ("B", y), ("A",
                    // z) give A the children [x, z].
                    if (!folderNames.contains(cur.getString(1))) {
                        folderNames.add(cur.getString(1));

                        Folder folder = new Folder();
                        folder.setPath(cur.getString(1));
                        ArrayList<ImageItem> list = new ArrayList<>();
                        if (!TextUtils.isEmpty(cur.getString(2))) {
                            list.add(item);
                        }
                        folder.setChildren(list);
                        albums.add(folder);
                    } else {
                        Folder folder = albums.get(folderNames.indexOf(cur.getString(1)));
                        ArrayList<ImageItem> list = folder.getChildren();
                        if (!TextUtils.isEmpty(cur.getString(2))) {
                            list.add(item);
                        }
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
        // On a database error, whatever was gathered before the exception is still published and
        // returned.
        this.fileNames = fileNames;
        this.folderNames = folderNames;
        return albums;
    }

    /**
     * Counts trash rows through a full select, for the public trashCount.
     */
    private void countTrashItems() {
        SQLiteDatabase db = databaseHelper.openHelper.getReadableDatabase();
        try {
            Cursor cur = db.rawQuery("select * from trashtable", null);
            trashCount = cur.getCount();
            cur.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
    }

    /**
     * Starts a new load only when none exists or the last one has finished; a call during a
     * pending or running load starts nothing.
     */
    private void reloadAlbums() {
        if (loadTask == null) {
            loadTask = new LoadTask();
            loadTask.execute();
        } else if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }
}
