/*
 * Robolectric tests of the first screen the splash starts, which depends on the locker folder on
 * the device's storage. With no locker folder, the splash creates it and starts the PIN login.
 * With a config.dat from LockerDataStore in the folder, it starts the recovery screen.
 */
package kk.obvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.utils.LockerDataStore;

public class StartTest extends LockerTestBase {

    @Test
    public void firstRunGoesFromSplashToPinScreen() throws Exception {
        // A fresh install: the device's storage holds its own folders, but no locker folder yet
        deleteAll(LOCKER);
        // A DCIM folder makes the storage non-empty, while the locker folder stays absent.
        new File(SDCARD, "DCIM").mkdirs();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("splash makes the locker folder", LOCKER.isDirectory());
    }

    @Test
    public void configFromEarlierInstallOpensRecovery() throws Exception {
        // exportToConfig writes config.dat into the locker folder before the splash runs.
        LockerDataStore.getInstance(app).exportToConfig();
        assertTrue(new File(LOCKER, "config.dat").isFile());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(ImageRecoveryActivity.class.getName(), next.getComponent().getClassName());
    }
}
