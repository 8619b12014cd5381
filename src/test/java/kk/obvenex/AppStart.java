/*
 * Builds the splash screen, waits for the activity it starts and builds that one too, then prints
 * what was reached instead of asserting anything. It throws a NullPointerException when
 * EXTERNAL_STORAGE is unset, because that path goes straight into new File.
 */
package kk.obvenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command: starts the app from its manifest (UILApplication, then the
 * launcher SplashScreen) on a fresh install whose external storage is $EXTERNAL_STORAGE, kept
 * between runs, and prints the screen the splash opens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File sdcard = new File(System.getenv("EXTERNAL_STORAGE"));
        // The device's storage with its camera folder; the splash makes the locker folder in it
        new File(sdcard, "DCIM").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = null;
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper on each pass
        // so the splash's delayed start can run. The loop stops at the first started intent.
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        String reached = "nothing";
        // If the splash started nothing, "nothing" is printed instead of failing.
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            reached = Robolectric.buildActivity(type, next).setup().get().getClass().getName();
        }
        System.out.println("Started " + splash.getApplication().getClass().getName() + " and "
                + splash.getClass().getName() + "; reached: " + reached);
    }
}
