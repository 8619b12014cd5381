package kk.obvenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.SdCardAccess;

/**
 * Runs the real app under Robolectric with the external storage at $EXTERNAL_STORAGE (set by
 * surefire), emptied before each test, and AsyncTasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockerTestBase {
    protected static final File SDCARD = new File(System.getenv("EXTERNAL_STORAGE"));
    protected static final File LOCKER = new File(SDCARD, ".innogallocker");

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void setUpDevice() throws Exception {
        deleteAll(SDCARD);
        LOCKER.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Singletons that hold the previous test's application
        setStatic(LockerDataStore.class, "instance", null);
        setStatic(SdCardAccess.class, "prefs", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS);
        prefs = app.getSharedPreferences("kk", 0);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The next screen the activity starts, waiting for it when a thread or task starts it. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the screen an intent names, as the system would. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected void storePin(String pin) {
        ContentValues values = new ContentValues();
        values.put("password", pin);
        values.put("datetxt", "now");
        new LockerDatabase(app).insert(values, "logininfo");
    }
}
