/*
 * Robolectric tests for getting photos into the locker: picking them from phone folders, accepting
 * shares from other apps, taking camera photos, and the config.dat backup that lets a reinstall
 * rebuild the database. Each test puts single-image files on SDCARD and drives the real screens.
 * It then inspects the lockedfiles rows (fileid, album, file name, thumbnail path) through rows(),
 * the files in LOCKER and the record count in config.dat. Background tasks captured by holdTasks
 * are run later with runHeld, so the screen can be acted on mid-scan or mid-lock.
 */
package kk.obvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.inno.imagelockerpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import app.model.ImageItem;
import app.model.LockerConfig;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;

/** Locking photos into the locker and recovering them after a reinstall. */
public class LockTest extends LockerTestBase {

    @Test
    public void lockPhotosFromThePhone() throws Exception {
        File a = image("DCIM/Holiday/a.jpg"), b = image("DCIM/Holiday/b.png"), c = image("DCIM/Holiday/c.jpg");
        // Files under Android/ and in a dot-folder are placed so the scan can be shown to skip
        // them.
        image("Android/media/x.jpg");
        image(".private/y.jpg");
        ActivityController<ImageListHiddenActivity> list = albumList();
        ImageListHiddenActivity albums = list.get();
        albums.findViewById(R.id.fab_add_new).performClick();
        albums.findViewById(R.id.add_photos_but).performClick();
        // The list is paused and stopped as the picker covers it, so that its later restart
        // reloads.
        list.pause().stop();
        List<Runnable> scan = holdTasks();
        ActivityController<ImageListActivity> picker = start(ImageListActivity.class, nextStarted(albums));
        GridView folders = (GridView) picker.get().findViewById(R.id.imageGrid);
        // A configuration change before the scan finishes must not build an adapter from partial
        // results.
        picker.get().onConfigurationChanged(picker.get().getResources().getConfiguration()); // turned while scanning
        assertNull("no cells before the scan is done", folders.getAdapter());
        runHeld(scan);
        idleUntil(() -> folders.getAdapter() != null);
        assertEquals("Android and hidden folders are not offered", 1, folders.getAdapter().getCount());
        cell(folders, "Holiday (3)").findViewById(R.id.imageview1).performClick();
        Intent pick = nextStarted(picker.get());
        picker.pause().stop();
        ActivityController<ImageChildListActivity> childScreen = start(ImageChildListActivity.class, pick);
        ImageChildListActivity child = childScreen.get();
        // Selecting all and then tapping c.jpg toggles it off, which leaves a.jpg and b.png to
        // lock.
        shadowOf(child).clickMenuItem(R.id.clh_selectall);
        GridView photos = (GridView) child.findViewById(R.id.imageGrid);
        tapPhoto(photos, "c.jpg");
        child.findViewById(R.id.lockBut).performClick();
        List<Runnable> locking = holdTasks();
        confirm();
        // With the lock tasks held, the screen's pause and resume stand in for the progress dialog
        // going. Tapping b.png mid-lock must not change what gets locked.
        childScreen.pause().resume(); // the progress dialog goes; the user taps a photo while locking
        tapPhoto(photos, "b.png");
        runHeld(locking);
        idleUntil(child::isFinishing);
        // The child screen finishes with result 1111, and the picker must finish when it receives
        // that result.
        assertEquals(1111, shadowOf(child).getResultCode());
        shadowOf(picker.get()).receiveResult(pick, 1111, shadowOf(child).getResultIntent());
        assertTrue(picker.get().isFinishing());

        assertFalse(a.exists() || b.exists());
        assertTrue("the unselected photo stays", c.exists());
        HashSet<String> names = new HashSet<>();
        // Rows with an empty name are album placeholders. Every real row is in "Main album", has a
        // locker file the size of ONE_PNG, and has the thumbnail path "/.thumbnails/".
        for (String[] row : rows()) {
            assertEquals("Main album", row[1]);
            if (!row[2].isEmpty()) {
                names.add(row[2]);
                assertEquals(ONE_PNG.length(), new File(LOCKER, row[0]).length());
                assertEquals("/.thumbnails/", row[3]);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.png")), names);
        // The locker folder holds only the two files plus config.dat, and config.dat keeps all
        // three rows, the placeholder included.
        assertEquals("two locked files and config.dat", 3, LOCKER.list().length);
        assertEquals(3, configRecords());

        assertFalse(albums.isFinishing());
        // The restarted list must show the new album with its count of two.
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        cell((GridView) albums.findViewById(R.id.imageGrid), "Main album (2)").findViewById(R.id.imageview1).performClick();
        ImageChildListHiddenActivity album = open(ImageChildListHiddenActivity.class, nextStarted(albums));
        assertEquals(2, ((GridView) album.findViewById(R.id.imageGrid)).getAdapter().getCount());
    }

    @Test
    public void lockPhotosSharedFromAnotherApp() throws Exception {
        File x = image("Download/x.jpg"), y = image("Download/y.JPG"), z = image("Download/z.png");
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(x)));
        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(Uri.fromFile(y), Uri.fromFile(z)));
        // One single share and one multiple share land in the same album. Its placeholder is
        // written only once, so three photos make four rows.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));

        assertFalse(x.exists() || y.exists() || z.exists());
        HashSet<String> names = new HashSet<>();
        int placeholders = 0;
        for (String[] row : rows()) {
            assertEquals("From gallery", row[1]);
            if (row[2].isEmpty()) {
                placeholders++;
            } else {
                names.add(row[2]);
                assertTrue(new File(LOCKER, row[0]).isFile());
            }
        }
        assertEquals(1, placeholders);
        assertEquals(new HashSet<>(Arrays.asList("x.jpg", "y.JPG", "z.png")), names);
        assertEquals(4, configRecords());

        // A text file is refused with the no-image message, stays on disk and adds no rows.
        File text = new File(SDCARD, "Download/notes.txt");
        Files.write(text.toPath(), "hello".getBytes());
        LockFromGallaryActivity refused = open(LockFromGallaryActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.there_are_no_image_file_selected), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(refused::isFinishing);
        assertTrue(text.exists());
        assertEquals(4, rows().size());

        // Another app's provider that gives no file path, as many do
        ShadowContentResolver.registerProviderInternal("other.app", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
                cursor.addRow(new Object[] {"w.jpg"});
                return cursor;
            }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // Even with an image MIME type, a content URI that yields only a display name and no path
        // is refused with the same message.
        open(LockFromGallaryActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/photos/7")));
        assertEquals(app.getString(R.string.there_are_no_image_file_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void takePhotoIntoTheLocker() throws Exception {
        ActivityController<ImageListHiddenActivity> list = albumList();
        ImageListHiddenActivity albums = list.get();
        albums.findViewById(R.id.fab_add_new).performClick();
        albums.findViewById(R.id.camera_but).performClick();
        // A camera photo is stored with its output file name as file id, album "Camera", that id
        // plus ".jpg" as name, and an empty thumbnail path.
        String photo = takePhoto(list);
        assertTrue(flat(rows()).contains(photo + "|Camera|" + photo + ".jpg|"));
        assertEquals("the Camera album's placeholder and the photo", 2, rows().size());
        cell((GridView) albums.findViewById(R.id.imageGrid), "Camera (1)").findViewById(R.id.imageview1).performClick();

        ActivityController<ImageChildListHiddenActivity> album =
                start(ImageChildListHiddenActivity.class, nextStarted(albums));
        // Taking a photo from inside the album adds it to the same album, and the grid refreshes
        // to two cells.
        album.get().findViewById(R.id.add_from_camera_but).performClick();
        String second = takePhoto(album);
        assertTrue(flat(rows()).contains(second + "|Camera|" + second + ".jpg|"));
        assertEquals(2, ((GridView) album.get().findViewById(R.id.imageGrid)).getAdapter().getCount());
        assertEquals(3, configRecords());

        // The system ends the app while the camera is in front, and brings the album back from its saved state
        album.get().findViewById(R.id.add_from_camera_but).performClick();
        // The started capture intent gives the output path the fake camera must write to.
        Intent capture = shadowOf(album.get()).getNextStartedActivityForResult().intent;
        File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bundle saved = new Bundle();
        album.pause().stop().saveInstanceState(saved).destroy();
        // Clearing the static field drops what a dead process would lose. The result handler must
        // then find the photo through the saved Bundle.
        setStatic(ImageChildListHiddenActivity.class, "capturedFileName", null);
        Files.copy(ONE_PNG.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        album = Robolectric.buildActivity(ImageChildListHiddenActivity.class, album.getIntent()).create(saved).start();
        // The result carries null data, because with EXTRA_OUTPUT the photo exists only in the
        // output file.
        shadowOf(album.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(flat(rows()).contains(out.getName() + "|Camera|" + out.getName() + ".jpg|"));
    }

    @Test
    public void recoverAfterReinstall() throws Exception {
        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(Uri.fromFile(image("DCIM/p.jpg")),
                Uri.fromFile(image("DCIM/q.jpg"))));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        List<String[]> before = rows();

        // reinstall wipes the database and prefs but keeps LOCKER and config.dat, so the splash
        // leads to the recovery screen.
        reinstall();
        ImageRecoveryActivity recovery = recoveryScreen();
        recovery.findViewById(R.id.recover_but).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(recovery).getComponent().getClassName());
        // Recovery must bring back exactly the earlier rows, compared as sorted joined strings.
        assertEquals(flat(before), flat(rows()));
        ImageListHiddenActivity albums = albumList().get();
        assertNotNull(cell((GridView) albums.findViewById(R.id.imageGrid), "From gallery (2)"));

        reinstall();
        recovery = recoveryScreen();
        // Starting as a new user, after the caution dialog, deletes config.dat and leaves the
        // table empty.
        recovery.findViewById(R.id.new_user_but).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.caution), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(recovery).getComponent().getClassName());
        assertFalse(new File(LOCKER, "config.dat").exists());
        assertEquals(0, rows().size());
    }

    @Test
    public void configRoundTripAndPendingImport() throws Exception {
        LockerDataStore store = LockerDataStore.getInstance(app);
        assertFalse(store.hasPendingImport());
        // Importing with no config file must neither throw nor add rows.
        store.importFromConfig();
        assertEquals("nothing to import, nothing thrown", 0, rows().size());
        LockerDatabase db = new LockerDatabase(app);
        db.insert(row("1", "Trip", "a.jpg", "/.thumbnails/"), "lockedfiles");
        db.insert(row("2", "Trip", "b.jpg", ""), "lockedfiles");
        db.insert(row("3", "Empty", "", ""), "lockedfiles");
        List<String> all = flat(rows());
        // Export writes every row, including the placeholder and the empty thumbnail path, and
        // that makes an import pending.
        store.exportToConfig();
        assertTrue(store.hasPendingImport());

        db.clearTable("lockedfiles");
        // Row 2 is already present and must not be duplicated by the import; the other rows come
        // back, giving the same three.
        db.insert(row("2", "Trip", "b.jpg", ""), "lockedfiles");
        store.importFromConfig();
        assertEquals(all, flat(rows()));
    }

    /** The camera app covers the screen, writes the photo and returns; the screen comes back. */
    private String takePhoto(ActivityController<? extends Activity> screen) throws Exception {
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera is told to write straight into the locker folder, compared by canonical path,
        // so the photo is never saved elsewhere first.
        assertEquals(LOCKER.getCanonicalFile(), out.getParentFile().getCanonicalFile());
        screen.pause().stop();
        // Leaving for the camera must not finish the screen, whereas leaving the app does.
        assertFalse(screen.get().isFinishing());
        Files.copy(ONE_PNG.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return out.getName();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup runs create through resume, and the extra idle runs work posted during startup.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Another app shares images; the share sheet offers this app; the user confirms the lock. */
    private void share(Intent intent) throws Exception {
        // The type must be set for the manifest's image filter to resolve to
        // LockFromGallaryActivity. The positive button then confirms the lock.
        intent.setType("image/*");
        assertEquals(LockFromGallaryActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        LockFromGallaryActivity activity = open(LockFromGallaryActivity.class, intent);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.successfully_locked), ShadowToast.getTextOfLatestToast());
    }

    /** A new install: the app's database and prefs are gone, the storage is kept. */
    private void reinstall() throws Exception {
        app.deleteDatabase("innolocker.db");
        prefs.edit().clear().commit();
        // Clearing the static instance makes the next getInstance build a store over the new,
        // empty database.
        setStatic(LockerDataStore.class, "instance", null);
    }

    private ImageRecoveryActivity recoveryScreen() throws Exception {
        // On a fresh database with config.dat present, the splash is expected to go to the
        // recovery screen.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(ImageRecoveryActivity.class.getName(), next.getComponent().getClassName());
        return open(ImageRecoveryActivity.class, next);
    }

    private ActivityController<ImageListHiddenActivity> albumList() {
        storePin("1234");
        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        return start(ImageListHiddenActivity.class, new Intent(app, ImageListHiddenActivity.class));
    }

    private static void tapPhoto(GridView photos, String name) {
        // Every cell whose item has that name is clicked; names are unique in these tests, so this
        // is one tap.
        for (int i = 0; i < photos.getCount(); i++) {
            if (((ImageItem) photos.getAdapter().getItem(i)).getName().equals(name)) {
                photos.performItemClick(photos.getAdapter().getView(i, null, photos), i, 0);
            }
        }
    }

    private static View cell(GridView grid, String title) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Cells are built from the adapter. On a miss, the error lists every title seen.
            View view = grid.getAdapter().getView(i, null, grid);
            String text = ((TextView) view.findViewById(R.id.folderNameDisplay)).getText().toString();
            if (text.equals(title)) {
                return view;
            }
            seen.add(text);
        }
        throw new AssertionError("no cell " + title + " in " + seen);
    }

    private static File image(String path) throws Exception {
        File file = new File(SDCARD, path);
        file.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws if the file exists, so each path can be
        // created only once per test.
        Files.copy(ONE_PNG.toPath(), file.toPath());
        return file;
    }

    private static ContentValues row(String fileid, String album, String name, String thumbnail) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("filepath", album);
        values.put("filename", name);
        values.put("thumbnailpath", thumbnail);
        return values;
    }

    private List<String[]> rows() {
        // A new helper is opened per call and closed afterwards, so each call reads what the app
        // has committed by then.
        SQLiteDatabase db = new LockerDatabase(app).openHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select fileid, filepath, filename, thumbnailpath from lockedfiles", null);
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        c.close();
        db.close();
        return rows;
    }

    private static List<String> flat(List<String[]> rows) {
        List<String> out = new ArrayList<>();
        for (String[] row : rows) {
            // Rows are joined with "|" and sorted so comparisons ignore row order. A camera row,
            // for example, joins to id|Camera|id.jpg| with its empty last column.
            out.add(String.join("|", row));
        }
        Collections.sort(out);
        return out;
    }

    private static int configRecords() throws Exception {
        // config.dat is read back as one serialized LockerConfig, and only the size of its records
        // list is checked.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(LOCKER, "config.dat")));
        try {
            return ((LockerConfig) in.readObject()).records.size();
        } finally {
            in.close();
        }
    }
}
