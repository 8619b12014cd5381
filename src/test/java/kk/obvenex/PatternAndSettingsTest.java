/*
 * Robolectric tests that drive the settings screens, the pattern lock screens, the splash and the
 * album list through their activity controllers, then check what was stored: shared preferences
 * ("locktype", "theme", "slideshow", "facedown_lock"), the pattern file that FileUtil reads and
 * the intruder photo folder. The helpers open a settings row by building IndividualSettingActivity
 * from the intent the row started, feed one-finger gestures to LockPatternView at cell centres,
 * and drain the application's queue of started screens so later checks see only new starts. Each
 * test writes its stored state first, then opens screens in the order the app would. Results
 * handed back with receiveResult need the requesting screen to still be alive, so the order
 * matters.
 */
package kk.obvenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.inno.imagelockerpro.R;
import com.kk.android.lockpattern.LockPatternView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import app.utils.CameraHelper;
import app.utils.FileUtil;
import app.utils.ThemeUtils;
import obvenex.settings.IndividualSettingActivity;
import obvenex.settings.SettingActivity;

public class PatternAndSettingsTest extends LockerTestBase {

    /** Settings > the row with this id; returns the IndividualSettingActivity it opens. */
    private ActivityController<IndividualSettingActivity> openSetting(int row) {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(row).performClick();
        // The click only records the start, so the intent is taken from the settings shadow and a
        // new IndividualSettingActivity is built from it. That way the new screen gets whatever
        // extras the row put on the intent.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<IndividualSettingActivity> c =
                Robolectric.buildActivity(IndividualSettingActivity.class, intent).setup();
        idle();
        return c;
    }

    /** ShadowCamera keeps its cameras between tests. */
    @After
    public void removeCameras() {
        ShadowCamera.clearCameraInfo();
    }

    /** Draws the cells on the screen's pattern view with one finger. */
    private static void draw(Activity screen, int... cells) {
        LockPatternView view = (LockPatternView) screen.findViewById(com.kk.android.lockpattern.R.id.lockpattern_view);
        // Measuring and laying out at a fixed 600 by 600 gives the view a real size, so the cell
        // centres are computed against a known area rather than a zero-sized view.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 600);
        // One timestamp serves as both down time and event time for every event, so the whole
        // gesture is a single stroke.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell starts the stroke and the later cells extend it. For example, cells
            // 0, 1, 2, 5 give DOWN, MOVE, MOVE, MOVE, followed by UP at cell 5.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, t, action, cells[i]);
        }
        // The stroke ends with UP at the last cell's position, which is why at least one cell must
        // be passed.
        touch(view, t, MotionEvent.ACTION_UP, cells[cells.length - 1]);
        idle();
    }

    private static void touch(LockPatternView view, long t, int action, int cell) {
        // The event is placed at the cell's centre with no meta state, so it lands inside the
        // cell.
        MotionEvent e = MotionEvent.obtain(t, t, action, view.cellCenterX(cell), view.cellCenterY(cell), 0);
        view.dispatchTouchEvent(e);
        // Returns the obtained event to the pool once the view has handled it.
        e.recycle();
    }

    /** Forgets the screens started so far (a request for a result stays listed as started too). */
    private void forgetStarted() {
        // Each call removes one recorded start from the application's queue. Looping until null
        // empties the queue, so the next start check sees only starts made afterwards.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private String started(Activity activity) throws Exception {
        // Reduces the next started screen to its component's class name, for comparing with a
        // class's getName().
        return nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void patternLockIsSetInSettingsAndUnlocksAfterRestart() throws Exception {
        storePin("1234");
        ActivityController<IndividualSettingActivity> pinScreen = openSetting(R.id.pin_settings_click);
        IndividualSettingActivity pin = pinScreen.get();
        SwitchCompat patternSwitch = (SwitchCompat) pin.findViewById(R.id.pattern_lock_switch);

        // switched on, then left with back: nothing saved, the switch goes back off
        pin.findViewById(R.id.pattern_lock_click).performClick();
        // The row click starts PatternChangesActivity for a result. The same intent is used both
        // to open that screen and to hand its result back.
        ShadowActivity.IntentForResult request = shadowOf(pin).getNextStartedActivityForResult();
        assertEquals(PatternChangesActivity.class.getName(), request.intent.getComponent().getClassName());
        PatternChangesActivity create = open(PatternChangesActivity.class, request.intent);
        create.onBackPressed();
        // The back-pressed screen set no result, so its code and data are forwarded as they are.
        // Receiving this makes the settings screen turn its switch back off.
        shadowOf(pin).receiveResult(request.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertFalse(patternSwitch.isChecked());
        // "locktype" holding the disable string marks the pattern lock as off.
        assertEquals(pin.getString(R.string.disable), prefs.getString("locktype", ""));
        // A null from readPattern means no pattern was written.
        assertNull(FileUtil.readPattern(app));

        // on again; the pattern screen covers the settings, which must stay for the result
        pin.findViewById(R.id.pattern_lock_click).performClick();
        request = shadowOf(pin).getNextStartedActivityForResult();
        // Pausing and stopping the settings screen mimics the pattern screen covering it. If it
        // were finishing, there would be no screen to receive the result.
        pinScreen.pause().stop();
        assertFalse(pin.isFinishing());
        create = open(PatternChangesActivity.class, request.intent);
        // Creating a pattern needs the same drawing twice in a row. A different second drawing
        // throws the first one away and the count starts again.
        draw(create, 0, 1, 2, 5);
        draw(create, 0, 4, 8, 7); // differs: starts over
        draw(create, 0, 1, 2, 5);
        // After the mismatch, this is only the first of a new pair, so the screen stays open.
        assertFalse("a mismatch returns nothing", create.isFinishing());
        draw(create, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The covered screen is restarted, receives the result, and only then resumes, the order
        // in which Android delivers a result.
        pinScreen.restart();
        shadowOf(pin).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        pinScreen.resume();
        // Cells 0, 1, 2 and 5 are saved as the characters '0', '1', '2' and '5'.
        assertArrayEquals("0125".toCharArray(), FileUtil.readPattern(app));
        assertEquals(pin.getString(R.string.enable), prefs.getString("locktype", ""));
        assertTrue(patternSwitch.isChecked());

        // restart the app: the splash asks for the pattern, which opens the album list
        forgetStarted();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(LoginPatternActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginPatternActivity.ACTION_COMPARE_PATTERN, next.getAction());
        LoginPatternActivity login = open(LoginPatternActivity.class, next);
        draw(login, 0, 1, 2, 5);
        // The correct drawing starts the album list and closes the login screen.
        assertEquals(ImageListHiddenActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());

        // pattern off: the splash opens the PIN screen again
        pin.findViewById(R.id.pattern_lock_click).performClick();
        assertEquals(pin.getString(R.string.disable), prefs.getString("locktype", ""));
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With "locktype" back to disable, the splash falls back to the PIN login.
        assertEquals(LoginActivity.class.getName(), started(splash));
    }

    @Test
    public void wrongPatternsTakeIntruderPhotoAndMenusOpenPinScreen() throws Exception {
        // A front-facing camera is registered under id 0, so the login screen finds a camera for
        // the intruder photo.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        prefs.edit().putInt("intruder_noof_times", 0).commit();
        storePin("1234");
        // The saved pattern 3-6-7-8 and the enable value in "locktype" make the splash choose the
        // pattern login and pass it the stored pattern.
        FileUtil.savePattern(app, "3678".toCharArray());
        prefs.edit().putString("locktype", app.getString(R.string.enable)).commit();
        Intent next = nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertArrayEquals("3678".toCharArray(), next.getCharArrayExtra(LoginPatternActivity.EXTRA_PATTERN));
        LoginPatternActivity login = open(LoginPatternActivity.class, next);

        // The drawing 0-1-2-5 differs from 3-6-7-8, so it is wrong. After the first wrong drawing
        // the intruder folder is still empty.
        draw(login, 0, 1, 2, 5);
        assertEquals(0, CameraHelper.getIntruderFolder(app).list().length);
        draw(login, 0, 1, 2, 5);
        assertEquals("2nd wrong drawing takes a photo", 1, CameraHelper.getIntruderFolder(app).list().length);
        // "new_intruder_count" is raised by one for the photo just taken.
        assertEquals(1, prefs.getInt("new_intruder_count", 0));
        assertFalse(login.isFinishing());
        // A wrong drawing neither closes the screen nor starts another.
        assertNull(shadowOf(login).getNextStartedActivity());

        // forgot pattern -> OK, and the number-lock item, both open the PIN screen
        shadowOf(login).clickMenuItem(R.id.action_forget_bin);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The forgot-pattern item asks for confirmation first. Only the positive button leads on
        // to the PIN screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next = nextStarted(login);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromPatternLock", false));
        // the PIN screen's pattern item leads back to the pattern screen
        LoginActivity pinLogin = open(LoginActivity.class, next);
        shadowOf(pinLogin).clickMenuItem(R.id.action_pattern_lock);
        // The PIN screen's pattern item starts the pattern login again. That screen is opened so
        // its own item can be checked in turn.
        login = open(LoginPatternActivity.class, nextStarted(pinLogin));
        shadowOf(login).clickMenuItem(R.id.action_pattern_lock);
        next = nextStarted(login);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromPatternLock", false));
    }

    @Test
    public void themeAndGeneralSettingsAreStoredAndShown() throws Exception {
        // The colour read here comes from the default theme, before any theme is picked.
        int defaultColor = ThemeUtils.getThemeColor(open(LoginActivity.class));
        IndividualSettingActivity theme = openSetting(R.id.theme_settings_click).get();
        ListView list = (ListView) theme.findViewById(R.id.theme_list);
        // Builds the list's item views, so that item clicks resolve to real rows.
        shadowOf(list).populateItems();
        // Picking position 2 stores 2 in "theme". The checks below expect that value to select
        // AppTheme_Green.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(2, prefs.getInt("theme", 0));

        int green = ThemeUtils.getPrimaryColor(app, R.style.AppTheme_Green);
        // Makes sure the next checks cannot pass with the default colour.
        assertNotEquals(defaultColor, green);
        LoginActivity login = open(LoginActivity.class);
        assertEquals(green, ThemeUtils.getThemeColor(login));
        // Both screens, created after the choice, colour their toolbar from the stored theme.
        for (Activity screen : new Activity[] {login, open(PatternChangesActivity.class)}) {
            View toolbar = screen.findViewById(R.id.my_awesome_toolbar);
            assertEquals(screen.toString(), green, ((ColorDrawable) toolbar.getBackground()).getColor());
        }

        IndividualSettingActivity general = openSetting(R.id.general_settings_click).get();
        general.findViewById(R.id.slide_show_click).performClick();
        // The chosen item index is stored as it is: index 3 is stored as 3 and shown as "5 Sec".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(3, prefs.getInt("slideshow", 0));
        assertEquals("5 Sec", ((TextView) general.findViewById(R.id.slide_show_text)).getText().toString());
        String where = ((TextView) general.findViewById(R.id.unlocked_files_location)).getText().toString();
        assertTrue(where, where.contains(SDCARD.getAbsolutePath() + "/ObveNex_UnLocked_Pic"));
    }

    @Test
    public void faceDownLockLeavesAlbumListOnlyWhenOn() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow SensorManager, so the album list has a sensor it
        // can listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        prefs.edit().putString("recovery_mail", "a@b.example").commit();

        // lock off when the list opens; turned on in Settings > PIN while the list waits behind
        ActivityController<ImageListHiddenActivity> listScreen =
                Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        ImageListHiddenActivity albums = listScreen.get();
        idle();
        // The home item of the album list opens Settings.
        shadowOf(albums).clickMenuItem(android.R.id.home);
        assertEquals(SettingActivity.class.getName(), started(albums));
        // The album list is covered by Settings, but not finished, while the lock is switched on.
        listScreen.pause().stop();
        IndividualSettingActivity pin = openSetting(R.id.pin_settings_click).get();
        pin.findViewById(R.id.facedown_lock_click).performClick();
        assertTrue(prefs.getBoolean("facedown_lock", false));
        // Coming back lets the list pick up the preference that is now on, and start reacting to
        // the sensor.
        listScreen.restart().resume();
        forgetStarted();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        assertNull("face up: stays", shadowOf(albums).getNextStartedActivity());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build());
        // A start with CATEGORY_HOME sends the user to the home screen. After the pause the album
        // list is also finishing.
        assertTrue(shadowOf(albums).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        listScreen.pause();
        assertTrue(albums.isFinishing());
        listScreen.stop().destroy();

        // lock on when the list opens (it registers itself); turned off in the settings
        ActivityController<ImageListHiddenActivity> second =
                Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        idle();
        // Exactly one listener is registered: the second list registered itself during setup, and
        // the destroyed first list no longer counts.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        pin = openSetting(R.id.pin_settings_click).get();
        pin.findViewById(R.id.facedown_lock_click).performClick();
        assertFalse(prefs.getBoolean("facedown_lock", true));
        // With the preference now off, a face-down event starts nothing, even on a list that
        // registered while the lock was on.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build());
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        second.pause().stop().destroy();
    }
}
