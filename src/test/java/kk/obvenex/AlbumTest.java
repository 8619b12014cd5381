/*
 * Robolectric tests that drive the hidden-album screens through their real widgets: the album
 * list, a single album, the trash and the SD-card tree flow. Each test seeds albums with lock or
 * trash, acts through menus, popups and dialogs, and then asserts on the lockedfiles and
 * trashtable rows, the album-cover records, prefs and files on the fake storage. The helpers below
 * follow one pattern: every action ends by calling idle() before the next assertion. That way
 * posted main-looper work and dialog callbacks have already run when state is checked.
 */
package kk.obvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inno.imagelockerpro.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.model.ImageItem;
import app.utils.AppLog;
import app.utils.LockerDatabase;
import app.utils.UriUtils;

public class AlbumTest extends LockerTestBase {

    @Test
    public void albumListShowsSortsCreatesRenamesHidesDeletesAndUnlocks() throws Exception {
        lock("Holiday", "h1");
        lock("Tom's", "t1", "t2");
        ImageListHiddenActivity list = openList();
        AbsListView grid = list.findViewById(R.id.imageGrid);
        // Each title is the album name plus its row count, so "Tom's" with two locked files reads
        // "Tom's (2)". This is the order before any sort is chosen.
        assertEquals(Arrays.asList("Holiday (1)", "Tom's (2)"), titles(grid));
        // Child 1 is the "Tom's" cell. A long press must open its popup rather than start the
        // album screen, which the null check proves.
        longPress(grid.getChildAt(1).findViewById(R.id.imageview1));
        assertNull("a long press opens no album", shadowOf(list).getNextStartedActivity());
        tapPopup(list, R.id.popup_m_rename);
        answer("Tom's old");
        // The rename moves the album's rows to the new name; both names contain a quote, so this
        // also covers quoting in the update.
        assertEquals(Arrays.asList("t1.jpg", "t2.jpg"), fileNames("lockedfiles", "Tom's old"));

        shadowOf(list).clickMenuItem(R.id.action_list_grid_view);
        idle();
        AbsListView rows = list.findViewById(R.id.imageListNew);
        // The view choice is saved in prefs, and the grid and list are separate views whose
        // visibility is swapped.
        assertEquals("list", prefs.getString("display_view", ""));
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        shadowOf(list).clickMenuItem(R.id.action_sort_by);
        // Picks the second sort option and confirms it, after which the two albums come out in the
        // reverse order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();
        assertEquals(Arrays.asList("Tom's old (2)", "Holiday (1)"), titles(rows));

        list.findViewById(R.id.fab_add_new).performClick();
        list.findViewById(R.id.new_album_but).performClick();
        // Surrounding spaces are trimmed before the duplicate check, so " Holiday " clashes with
        // the existing album and only a toast appears.
        answer(" Holiday ");
        assertEquals(list.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.new_album_but).performClick();
        // A valid name opens the new album at once under its trimmed name. The album is stored as
        // a single row with an empty file name, the placeholder that keeps an empty album listed.
        answer("Ann's ");
        Intent opened = nextStarted(list);
        assertEquals(ImageChildListHiddenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Ann's", opened.getStringExtra("foldername"));
        assertEquals(Arrays.asList(""), fileNames("lockedfiles", "Ann's"));

        // Holiday is position 1 in the sorted list. The hide-cover item toggles the first entry of
        // its cover record between "0" and "1".
        popup(list, rows, 1, R.id.popup_m_hidealubumcover);
        assertEquals("0", AppLog.loadAlbumCovers(app).get("Holiday").get(0));
        popup(list, rows, 1, R.id.popup_m_hidealubumcover);
        assertEquals("1", AppLog.loadAlbumCovers(app).get("Holiday").get(0));

        // After the sort, position 0 is the renamed album. Deleting it moves all its rows from
        // lockedfiles to trashtable under the same album name.
        popup(list, rows, 0, R.id.popup_m_delete);
        confirm();
        assertEquals(0, fileNames("lockedfiles", "Tom's old").size());
        assertEquals(Arrays.asList("t1.jpg", "t2.jpg"), fileNames("trashtable", "Tom's old"));

        // Position 0 is now Holiday. Unlocking writes h1.jpg into the unlocked folder named after
        // the album and removes the locker file named by its file id.
        popup(list, rows, 0, R.id.popup_m_unlock);
        confirm();
        assertEquals(0, fileNames("lockedfiles", "Holiday").size());
        assertTrue(new File(SDCARD, "ObveNex_UnLocked_Pic/Holiday/h1.jpg").isFile());
        assertFalse(new File(LOCKER, "h1").exists());
    }

    @Test
    public void albumScreenSelectsSharesMovesSetsCoverRenamesAndUnlocks() throws Exception {
        lock("Holiday", "h1");
        lock("Tom's", "t1", "t2", "t3");
        ImageChildListHiddenActivity album = openAlbum("Tom's");
        AbsListView grid = album.findViewById(R.id.imageGrid);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Tom's", album.getSupportActionBar().getTitle());

        // Outside edit mode a tap opens the viewer with the tapped position and the whole album
        // list, not just the tapped item.
        tap(album, 1);
        Intent viewer = nextStarted(album);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(3, ((List<?>) viewer.getSerializableExtra("childlist")).size());

        // clh_edit enters selection mode. The select-all item toggles its own title, and the
        // action bar title counts the selected cells.
        menu(album, R.id.clh_edit);
        MenuItem selectAll = toolbarMenu(album).findItem(R.id.clh_selectall);
        menu(album, R.id.clh_selectall);
        assertEquals("Unselect all", selectAll.getTitle().toString());
        assertEquals("3 selected", album.getSupportActionBar().getTitle());
        menu(album, R.id.clh_selectall);
        assertEquals("Select all", selectAll.getTitle().toString());
        // After unselecting all, a tap toggles one cell, giving "1 selected".
        tap(album, 0);
        assertEquals("1 selected", album.getSupportActionBar().getTitle());

        album.findViewById(R.id.shareBut).performClick();
        idle();
        // Sharing first writes a readable copy of each selected file into AppLog.shareDir, here
        // holding "image t1". It then starts a chooser whose wrapped intent is
        // ACTION_SEND_MULTIPLE even for one item.
        assertEquals("image t1", new String(Files.readAllBytes(new File(AppLog.shareDir, "t1.jpg").toPath())));
        Intent send = nextStarted(album).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        album.findViewById(R.id.move_images_but).performClick();
        // Item 0 of the move dialog is Holiday. The moved file leaves this album, and the grid
        // refreshes to two cells.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(Arrays.asList("h1.jpg", "t1.jpg"), fileNames("lockedfiles", "Holiday"));
        assertEquals(2, grid.getAdapter().getCount());

        // Change-cover mode takes the tapped cell, t3 at position 1 now that t1 is gone. clh_done
        // stores the record as flag "1" plus that file id.
        menu(album, R.id.clh_change_album_cover);
        tap(album, 1);
        menu(album, R.id.clh_done);
        assertEquals(Arrays.asList("1", "t3"), AppLog.loadAlbumCovers(app).get("Tom's"));
        // Hiding flips only the flag to "0" and keeps the chosen id; while the cover is hidden,
        // the change-cover item is disabled.
        menu(album, R.id.clh_hide_album_cover);
        assertEquals(Arrays.asList("0", "t3"), AppLog.loadAlbumCovers(app).get("Tom's"));
        assertFalse(toolbarMenu(album).findItem(R.id.clh_change_album_cover).isEnabled());

        // A rename from inside the album also retitles the action bar, so the screen goes on
        // working under the new name.
        menu(album, R.id.clh_rename);
        answer("Tom's new");
        assertEquals(Arrays.asList("t2.jpg", "t3.jpg"), fileNames("lockedfiles", "Tom's new"));
        assertEquals("Tom's new", album.getSupportActionBar().getTitle());

        menu(album, R.id.clh_slideshow);
        assertEquals(ImageSlideshowActivity.class.getName(), nextStarted(album).getComponent().getClassName());

        // Unlocking the selected t2 copies its content into the unlocked folder, leaves t3 locked
        // and closes the album screen.
        menu(album, R.id.clh_edit);
        tap(album, 0);
        album.findViewById(R.id.unlockimages_but).performClick();
        confirm();
        assertEquals("image t2", new String(Files.readAllBytes(
                new File(SDCARD, "ObveNex_UnLocked_Pic/Tom's new/t2.jpg").toPath())));
        assertEquals(Arrays.asList("t3.jpg"), fileNames("lockedfiles", "Tom's new"));
        assertTrue(album.isFinishing());

        // The screen is reopened by its new name. Deleting moves the last row to trashtable, while
        // the locker file t3 stays on disk so it can be restored later.
        album = openAlbum("Tom's new");
        menu(album, R.id.clh_edit);
        tap(album, 0);
        album.findViewById(R.id.delete_but).performClick();
        confirm();
        assertEquals(0, fileNames("lockedfiles", "Tom's new").size());
        assertEquals(Arrays.asList("t3.jpg"), fileNames("trashtable", "Tom's new"));
        assertTrue(new File(LOCKER, "t3").isFile());
        assertTrue(album.isFinishing());
    }

    @Test
    public void trashRestoresAndDeletesForGood() throws Exception {
        // trash() puts both rows straight into trashtable, so the only way in is the trash menu
        // item.
        trash("Old", "x1", "x2");
        ImageListHiddenActivity list = openList();
        menu(list, R.id.action_trash);
        Intent intent = nextStarted(list);
        // The same intent is reused below, because restore and delete both finish the screen.
        TrashImageChildListActivity trash = open(TrashImageChildListActivity.class, intent);
        assertEquals(2, ((AbsListView) trash.findViewById(R.id.imageGrid)).getAdapter().getCount());
        // Position 0 is x1. Restoring moves only that row back to lockedfiles under its old album
        // and leaves x2 in the trash.
        tap(trash, 0);
        trash.findViewById(R.id.restore_but).performClick();
        confirm();
        assertEquals(Arrays.asList("x1.jpg"), fileNames("lockedfiles", "Old"));
        assertEquals(Arrays.asList("x2.jpg"), fileNames("trashtable", "Old"));
        assertTrue(trash.isFinishing());

        trash = open(TrashImageChildListActivity.class, intent);
        // Only x2 remains at position 0. Deleting it for good removes its row and its locker file,
        // while the restored x1 file stays.
        tap(trash, 0);
        trash.findViewById(R.id.delete_but).performClick();
        confirm();
        assertEquals(0, fileNames("trashtable", "Old").size());
        assertFalse(new File(LOCKER, "x2").exists());
        assertTrue(new File(LOCKER, "x1").isFile());
    }

    @Test
    public void sdCardRootAsksForTheCardTreeBeforeUnlockingDeletingAndLocking() throws Exception {
        // With the storage root pointed at SDCARD, locking, deleting and unlocking there each stop
        // at the card dialog first, as the checks below show.
        prefs.edit().putString("storage_test_root", SDCARD.getPath()).commit();
        lock("Tom's", "t1");
        trash("Old", "x1");

        ImageItem photo = new ImageItem();
        photo.setPath(new File(SDCARD, "DCIM/a.jpg").getPath());
        photo.setName("a.jpg");
        ImageChildListActivity picker = open(ImageChildListActivity.class,
                new Intent(app, ImageChildListActivity.class).putExtra("foldername", "DCIM")
                        .putExtra("outputFolder", "Main album")
                        .putExtra("childlist", new ArrayList<>(Arrays.asList(photo))));
        // Locking a photo that sits on the card is stopped by the card dialog before any file
        // moves.
        tap(picker, 0);
        picker.findViewById(R.id.lockBut).performClick();
        assertSdCardDialog();
        ActivityController<TrashImageChildListActivity> trashScreen =
                Robolectric.buildActivity(TrashImageChildListActivity.class).setup();
        TrashImageChildListActivity trash = trashScreen.get();
        tap(trash, 0);
        trash.findViewById(R.id.delete_but).performClick();
        assertSdCardDialog();
        // Confirming leaves for the card picker. After the screen comes back with no answer, it
        // must still restore normally.
        confirm();
        trashScreen.pause().stop().restart().resume(); // the card picker comes and goes
        tap(trash, 0);
        trash.findViewById(R.id.restore_but).performClick();
        confirm();
        assertEquals("restored once", Arrays.asList("x1.jpg"), fileNames("lockedfiles", "Old"));

        ImageChildListHiddenActivity album = openAlbum("Tom's");
        menu(album, R.id.clh_edit);
        tap(album, 0);
        album.findViewById(R.id.unlockimages_but).performClick();
        assertSdCardDialog();
        confirm();
        // Confirming the unlock's card dialog starts ACTION_OPEN_DOCUMENT_TREE for a result, which
        // the test answers twice.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A tree on another volume is refused with the only-SD-card message, and no permission
        // flag is stored.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree("1234-5678:")));
        idle();
        assertEquals(album.getString(R.string.please_select_only_sdcard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("storage_test_external_storage_permission", false));

        // The primary tree is accepted: its URI string and a granted flag go into prefs, and the
        // repeated unlock then writes the file to the card.
        Uri card = tree("primary:");
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(card));
        idle();
        assertEquals(card.toString(), prefs.getString("storage_test_external_uri", ""));
        assertTrue(prefs.getBoolean("storage_test_external_storage_permission", false));
        album.findViewById(R.id.unlockimages_but).performClick();
        confirm();
        assertTrue(new File(SDCARD, "ObveNex_UnLocked_Pic/Tom's/t1.jpg").isFile());
    }

    @Test
    public void albumListAnsweredCameraPromptStillClosesWhenLeft() throws Exception {
        // With the camera permission denied, the album list asks for it once it opens. The check
        // expects the request code the activity passes.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        storePin("1234");
        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        ActivityController<ImageListHiddenActivity> list = Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        idle();
        ImageListHiddenActivity albums = list.get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(albums).getLastRequestedPermission();
        assertEquals(2909, prompt.requestCode);
        list.pause(); // the system prompt covers the list
        // The answer arrives while the list is paused, as it would under the system prompt. Coming
        // back from the prompt must not count as leaving, so the list stays open.
        albums.onRequestPermissionsResult(2909, prompt.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        list.resume();
        assertFalse(albums.isFinishing());
        // A later pause must still finish the activity, so answering the prompt does not keep the
        // locker open.
        list.pause(); // the user leaves the app
        assertTrue("the locker closes, to be unlocked again", albums.isFinishing());
    }

    @Test
    public void pickedTreeGivesItsPath() {
        String primary = Environment.getExternalStorageDirectory().getPath();
        // A tree document id is "volume:relative path". "primary" maps to the external storage
        // directory, any other volume to /storage/<volume>, and a trailing slash is dropped. A
        // plain document URI, which is not a tree, gives null.
        assertEquals(primary, UriUtils.getTreePath(tree("primary:")));
        assertEquals(primary + "/DCIM", UriUtils.getTreePath(tree("primary:DCIM")));
        assertEquals("/storage/1234-5678", UriUtils.getTreePath(tree("1234-5678:")));
        assertEquals("/storage/1234-5678/Pictures/Old", UriUtils.getTreePath(tree("1234-5678:Pictures/Old/")));
        assertNull(UriUtils.getTreePath(Uri.parse("content://com.android.externalstorage.documents/document/primary:")));
    }

    @Test
    public void albumNamesWithQuotesAreKeptApartInSql() throws Exception {
        // Single quotes are doubled for SQL literals, so "Tom's" becomes "Tom''s".
        assertEquals("Tom''s", AppLog.escapeFolderName("Tom's"));
        lock("Rock 'n' roll", "a1");
        // A name that already holds doubled quotes must stay apart from its single-quoted twin.
        // Opening it lists only its own file, and the rename moves only b1.
        lock("Rock ''n'' roll", "b1");
        ImageChildListHiddenActivity album = openAlbum("Rock ''n'' roll");
        assertEquals(1, ((AbsListView) album.findViewById(R.id.imageGrid)).getAdapter().getCount());
        menu(album, R.id.clh_rename);
        answer("Rock's");
        assertEquals(Arrays.asList("b1.jpg"), fileNames("lockedfiles", "Rock's"));
        assertEquals(Arrays.asList("a1.jpg"), fileNames("lockedfiles", "Rock 'n' roll"));
    }

    // ---- helpers

    private void trash(String album, String... fileids) throws Exception {
        // Locks the files, then copies the album's rows into trashtable and removes them from
        // lockedfiles. The select * copy needs both tables to have the same columns in the same
        // order.
        lock(album, fileids);
        SQLiteDatabase db = new LockerDatabase(app).openHelper.getWritableDatabase();
        db.execSQL("insert into trashtable select * from lockedfiles where filepath=?", new Object[] {album});
        db.delete("lockedfiles", "filepath=?", new String[] {album});
        db.close();
    }

    /** The album screen as the album list opens it, with every album in the database listed. */
    private ImageChildListHiddenActivity openAlbum(String name) {
        // allfolders is read from the database at call time, so albums created earlier in the test
        // are included.
        return open(ImageChildListHiddenActivity.class, new Intent(app, ImageChildListHiddenActivity.class)
                .putExtra("foldername", name).putStringArrayListExtra("allfolders",
                        new ArrayList<String>(rows("select distinct filepath from lockedfiles"))));
    }

    private static Uri tree(String documentId) {
        // Builds the kind of tree URI that ACTION_OPEN_DOCUMENT_TREE returns, for the given
        // document id.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    private static void assertSdCardDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The card dialog is recognised by an image view in its layout, since its message is not
        // checked.
        assertTrue("SD card dialog shown", dialog.isShowing() && dialog.findViewById(R.id.goProDialogImage) != null);
    }

    private static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    /** Picks a toolbar or overflow menu item. */
    private static void menu(Activity activity, int id) {
        // performIdentifierAction returns false when no enabled item has that id, so the assertion
        // catches a missing or disabled item.
        assertTrue(toolbarMenu(activity).performIdentifierAction(id, 0));
        idle();
    }

    /** Taps a cell of the screen's image grid. */
    private static void tap(Activity activity, int position) {
        AbsListView grid = activity.findViewById(R.id.imageGrid);
        // A fresh cell is built from the adapter, so the click needs no laid-out grid.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        idle();
    }

    private ImageListHiddenActivity openList() {
        storePin("1234");
        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        return open(ImageListHiddenActivity.class);
    }

    private static List<String> titles(AbsListView view) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Cells come from the adapter rather than from the view's children, so rows off screen
            // are counted too.
            View cell = adapter.getView(i, null, view);
            out.add(((TextView) cell.findViewById(R.id.folderNameDisplay)).getText().toString());
        }
        return out;
    }

    /** Types into the latest dialog's text box and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText found in the dialog's window gets the text.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the album popup with the cell's more button and taps the item with that id. */
    private static void popup(Activity activity, AbsListView view, int position, int itemId) {
        view.getAdapter().getView(position, null, view).findViewById(R.id.albumMoreBut).performClick();
        tapPopup(activity, itemId);
    }

    private static void tapPopup(Activity activity, int itemId) {
        // The popup is its own window. The last view added to the window manager is the newest
        // one, and its ListView holds the menu items.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
                idle();
                return;
            }
        }
        // Reached when the popup has no item with that id, for example one that is hidden for this
        // album.
        throw new AssertionError("no such popup item");
    }

    private static void longPress(View view) {
        // Down and up share one downTime. Idling the main looper for a second in between passes
        // the long-press timeout, so the long-click handler runs before the up event.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

}
