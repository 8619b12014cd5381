/*
 * Prepares a clean simulated device for each test and gives tests helpers to drive screens and
 * inspect the locker database. setUpDevice empties the storage folder, recreates the locker
 * folder, points Robolectric's external storage at it, makes AsyncTasks run at once, clears cached
 * static singletons and grants permissions, so each test starts with no files, rows or held app
 * state. Subclasses open screens with open, wait with idle, idleUntil and nextStarted, and check
 * outcomes through rows, which reads the same database the app writes. holdTasks and runHeld work
 * as a pair: the first diverts later AsyncTasks into a list, and the second restores immediate
 * running and runs them.
 */
package kk.obvenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.model.ImageItem;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.SdCardAccess;
import host.MediaStoreStandIn;

/**
 * Runs the real app under Robolectric with the external storage at $EXTERNAL_STORAGE (set by
 * surefire), emptied before each test, and AsyncTasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockerTestBase {
    /**
     * Read once at class load; every path the tests check lies under this folder, which
     * setUpDevice empties and then registers as external storage.
     */
    protected static final File SDCARD = new File(System.getenv("EXTERNAL_STORAGE"));
    /**
     * Recreated empty before each test; lock writes file contents here, and the camera test
     * expects the captured photo to land directly in it.
     */
    protected static final File LOCKER = new File(SDCARD, ".innogallocker");
    /**
     * A relative path, so it resolves against the process working directory.
     */
    protected static final File ONE_PNG = new File("src/main/res/drawable-nodpi/one.png");

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void setUpDevice() throws Exception {
        // This removes SDCARD itself as well as its contents, so the locker folder has to be made
        // again on the next line.
        deleteAll(SDCARD);
        LOCKER.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // With a direct executor, an AsyncTask's background work runs inside execute() on the
        // calling thread, while its result is still posted to the main looper and needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn()); // the device's part
        // Singletons that hold the previous test's application
        setStatic(LockerDataStore.class, "instance", null);
        // Both fields are reset by name through reflection, so renaming either one makes setStatic
        // throw NoSuchFieldException in every test.
        setStatic(SdCardAccess.class, "prefs", null);
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that permission checks for these succeed in every test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS);
        prefs = app.getSharedPreferences("kk", Context.MODE_PRIVATE);
    }

    /**
     * Writes a static field by reflection, passing null as the receiver; private fields work
     * because accessibility is switched on first.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; listFiles returns
     * null for plain files and missing paths, which ends the recursion. A failed delete is
     * ignored.
     */
    protected static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Holds the AsyncTasks started from now on, so that a test can act while one is under way. */
    protected static List<Runnable> holdTasks() {
        // The returned list is the one the executor appends to, so it fills as tasks start; the
        // diversion lasts until runHeld or the next test's setup.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks' background work; their results wait on the main looper. */
    protected static void runHeld(List<Runnable> held) {
        // Restored before the loop so that tasks started by held tasks run at once, instead of
        // being appended to the list under iteration, which would throw
        // ConcurrentModificationException.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : held) {
            task.run();
        }
        // Emptied so a later call cannot run the same tasks twice.
        held.clear();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed at entry, and the looper is idled before each check, so a
        // condition already true after one pass returns without sleeping.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // A short pause lets work on other threads progress before the next pass.
            Thread.sleep(20);
        }
    }

    /** The next screen the activity starts, waiting for it when a thread or task starts it. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // A one-element array is used because the lambda cannot assign a local;
        // getNextStartedActivity removes the intent it returns, so the intent must be kept rather
        // than fetched again.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the screen an intent names, as the system would. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // idle afterwards runs the messages those callbacks posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the latest dialog. */
    protected static void confirm() {
        // Requires that a dialog has already been shown in this test; the idle runs whatever the
        // click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of the type in the tree, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Pre-order depth-first: the root is checked before its children, and the first match in
        // child order wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows a query gives, each row's columns joined by "|". */
    protected List<String> rows(String sql, String... args) {
        // A fresh helper is opened on each call and closed afterwards, so each query sees what has
        // been written up to that point.
        SQLiteDatabase db = new LockerDatabase(app).openHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Null columns come out as the text "null". For example, filepath Camera with an
                // empty filename gives "Camera|".
                row.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    /** The file names of an album's rows in a table, in row order. */
    protected List<String> fileNames(String table, String album) {
        // The table name is pasted into the SQL, while the album is bound as a parameter.
        return rows("select filename from " + table + " where filepath=?", album);
    }

    /** Locks files into an album the way locking does and returns them as the album screen lists them. */
    protected ArrayList<ImageItem> lock(String album, String... fileids) throws Exception {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (String fileid : fileids) {
            // For example, lock("A", "x") writes LOCKER/x holding "image x", inserts fileid x,
            // filepath A and filename x.jpg, and returns an item with folder x, path A and name
            // x.jpg.
            Files.write(new File(LOCKER, fileid).toPath(), ("image " + fileid).getBytes());
            ContentValues values = new ContentValues();
            values.put("fileid", fileid);
            values.put("filepath", album);
            values.put("filename", fileid + ".jpg");
            values.put("thumbnailpath", "");
            new LockerDatabase(app).insert(values, "lockedfiles");
            ImageItem item = new ImageItem();
            item.setFolder(fileid);
            item.setPath(album);
            item.setName(fileid + ".jpg");
            item.setThumbnailPath("");
            items.add(item);
        }
        return items;
    }

    protected void storePin(String pin) {
        ContentValues values = new ContentValues();
        values.put("password", pin);
        // The date column gets the literal text "now", not a timestamp.
        values.put("datetxt", "now");
        new LockerDatabase(app).insert(values, "logininfo");
    }
}
