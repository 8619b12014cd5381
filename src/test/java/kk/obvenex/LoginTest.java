/*
 * Drives the PIN screens and the screens they lead to, end to end, through the real activities.
 * press turns a string of key letters into keypad tag clicks, text reads a label, and openNext
 * takes the next screen an activity starts, checks its class and opens it, so a test can follow
 * the app from screen to screen. Each test seeds the state it needs through storePin or
 * preferences. It then acts through the keypad, menus and clicks, and checks toasts, labels, files
 * and database rows. Robolectric's shadows supply camera info, accounts, dialogs and the intents
 * of started activities.
 */
package kk.obvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.inno.imagelockerpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import app.utils.CameraHelper;
import obvenex.settings.IndividualSettingActivity;
import obvenex.settings.SettingActivity;

public class LoginTest extends LockerTestBase {

    /** Presses keypad keys: digits, B = tag 10 (backspace / camera), K = tag 12 (OK / backspace). */
    private static void press(Activity screen, String keys) {
        // Keys are looked up by tag inside the keypad container, so each tag must be unique within
        // it.
        View pad = screen.findViewById(R.id.keyContainer);
        for (char key : keys.toCharArray()) {
            // '0' maps to tag 11 and digits 1 to 9 map to their own value; for example, "20580K"
            // clicks tags 2, 11, 5, 8, 11, 12.
            int tag = key == 'B' ? 10 : key == 'K' ? 12 : key == '0' ? 11 : key - '0';
            pad.findViewWithTag(tag).performClick();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T openNext(Class<T> type, Activity from) throws Exception {
        Intent next = nextStarted(from);
        // Fails with the wrong class name before the screen is built.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    @Test
    public void firstRunCreatesPinTwiceAndRefusesMismatch() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        // With no PIN row stored, the screen asks for a new PIN.
        assertEquals(app.getString(R.string.create_password_4_8), text(login, R.id.txtDisplay));
        press(login, "123K");        // too short: cleared
        press(login, "123456789");   // nine digits: the ninth is refused
        // Eight dots remain after nine digits, so eight is the most the screen accepts.
        assertEquals(8, ((ViewGroup) login.findViewById(R.id.passcode_display)).getChildCount());
        assertTrue(rows("select * from logininfo").isEmpty());
        // Nine backspaces clear all eight digits, the extra one landing on an empty entry; 1234
        // and OK then become the first entry.
        press(login, "BBBBBBBBB1234K");
        assertEquals(app.getString(R.string.re_enter_password), text(login, R.id.txtDisplay));
        // A different second entry is refused with a toast, and the flow returns to the first
        // prompt with nothing stored.
        press(login, "5678K");
        assertEquals(app.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.create_password_4_8), text(login, R.id.txtDisplay));
        assertTrue(rows("select * from logininfo").isEmpty());

        // A five-digit PIN entered twice (2, 0 as tag 11, 5, 8, 0, OK, then the same again); only
        // the matched pair is saved.
        press(login, "20580K20580K");
        assertEquals("[20580]", rows("select password from logininfo").toString());
        assertEquals(app.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
        // After saving, the screen starts the album list and finishes itself.
        assertEquals(ImageListHiddenActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPinsTakeIntruderPhotoShownAfterUnlock() throws Exception {
        storePin("2468");
        // A recovery address is stored so that, after unlock, the album screen's next started
        // screen is expected to be the break-in alert.
        prefs.edit().putInt("intruder_noof_times", 1).putString("recovery_mail", "me@example.com").commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);  // a phone's usual pair: back 0, front 1
        ShadowCamera.addCameraInfo(1, front);
        // Resolved before the screen opens so the test can count the photos written into it.
        File intruders = CameraHelper.getIntruderFolder(app);

        LoginActivity login = open(LoginActivity.class);
        // Four digits are checked without OK, and the wrong-PIN label becomes visible.
        press(login, "1111");
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtDisplayAfterCreatePin).getVisibility());
        assertEquals(app.getString(R.string.wrong_password), text(login, R.id.txtDisplayAfterCreatePin));
        press(login, "1112");
        assertEquals("two tries allowed (index 1): no photo yet", 0, intruders.listFiles().length);
        // The third wrong PIN is expected to write one .jpg into the intruder folder and raise the
        // new-intruder count to 1.
        press(login, "1113");
        File[] photos = intruders.listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        assertEquals(1, prefs.getInt("new_intruder_count", 0));

        press(login, "2468");
        ImageListHiddenActivity albums = openNext(ImageListHiddenActivity.class, login);
        // Advances the main looper's clock by half a second so that the album screen's delayed
        // start of the alert can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent alert = shadowOf(albums).getNextStartedActivity();
        assertEquals(IndividualSettingActivity.class.getName(), alert.getComponent().getClassName());
        assertTrue(alert.hasExtra("from"));
        IndividualSettingActivity breakIn = open(IndividualSettingActivity.class, alert);
        // Opening the alert resets the unseen-intruder count to 0.
        assertEquals(0, prefs.getInt("new_intruder_count", -1));
        GridView grid = (GridView) breakIn.findViewById(R.id.intruder_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the only photo shows it full size; the first back press hides it and keeps the
        // screen, and the second finishes the screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        View full = breakIn.findViewById(R.id.intruder_full_image);
        assertEquals(View.VISIBLE, full.getVisibility());
        breakIn.onBackPressed();
        assertEquals(View.GONE, full.getVisibility());
        assertFalse(breakIn.isFinishing());
        breakIn.onBackPressed();
        assertTrue(breakIn.isFinishing());
    }

    @Test
    public void forgotPinWithoutMailSaysNoneRegistered() throws Exception {
        storePin("2468");
        LoginActivity login = open(LoginActivity.class);
        // With a PIN stored but no recovery_mail key, the forgot-PIN menu item opens a dialog
        // saying no address is registered.
        shadowOf(login).clickMenuItem(R.id.action_forget_bin);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sorry_you_are_not_register_mailid),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void recoveryMailFromAccountsOrTyped() throws Exception {
        // One account is registered so the mail screen's list has exactly one entry to offer.
        AccountManager.get(app).addAccountExplicitly(new Account("me@example.com", "com.google"), null, null);
        ImageListHiddenActivity albums = open(ImageListHiddenActivity.class);
        // No recovery address is stored, so after the delay the album screen starts the mail
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecoveryEmailActivity mail = openNext(RecoveryEmailActivity.class, albums);
        ListView list = (ListView) mail.findViewById(R.id.mailids_listview);
        EditText field = (EditText) mail.findViewById(R.id.email_edittext);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("me@example.com", list.getAdapter().getItem(0));
        // Done with an empty field shows an error toast; a value the screen judges invalid is
        // refused too, and nothing is saved.
        shadowOf(mail).clickMenuItem(R.id.action_done);
        assertEquals(app.getString(R.string.email_is_empty), ShadowToast.getTextOfLatestToast());
        field.setText("me@example");
        shadowOf(mail).clickMenuItem(R.id.action_done);
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("recovery_mail"));
        // Back is ignored while no address has been saved.
        mail.onBackPressed();
        assertFalse("first entry must give an address", mail.isFinishing());
        // Clicking the account copies it into the field; Done then saves it and closes the screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("me@example.com", field.getText().toString());
        shadowOf(mail).clickMenuItem(R.id.action_done);
        assertEquals("me@example.com", prefs.getString("recovery_mail", ""));
        assertTrue(mail.isFinishing());

        // Reopened from general settings, the screen prefills the saved address, and Done replaces
        // it with the new one.
        IndividualSettingActivity general = open(IndividualSettingActivity.class,
                new Intent(app, IndividualSettingActivity.class).putExtra("type", SettingActivity.SettingType.GENERAL));
        general.findViewById(R.id.manage_email_click).performClick();
        mail = openNext(RecoveryEmailActivity.class, general);
        field = (EditText) mail.findViewById(R.id.email_edittext);
        assertEquals("me@example.com", field.getText().toString());
        field.setText("new.one@mail.org");
        shadowOf(mail).clickMenuItem(R.id.action_done);
        assertEquals("new.one@mail.org", prefs.getString("recovery_mail", ""));
        assertTrue(mail.isFinishing());
    }

    @Test
    public void cameraKeyOnPinScreenLocksPhoto() throws Exception {
        storePin("2468");
        LoginActivity login = open(LoginActivity.class);
        // With no digits entered, key B (tag 10) starts a camera capture for a result.
        press(login, "B");
        ShadowActivity.IntentForResult shot = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The cancelled capture is delivered back and must leave the table empty.
        shadowOf(login).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertTrue("cancelled shot adds nothing", rows("select * from lockedfiles").isEmpty());

        press(login, "B");
        shot = shadowOf(login).getNextStartedActivityForResult();
        // The capture intent names its output file in EXTRA_OUTPUT; canonical paths are compared
        // so that links in the storage path do not affect the check.
        File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(LOCKER.getCanonicalFile(), photo.getParentFile().getCanonicalFile());
        // The test writes the photo file itself, as a camera app would, before reporting
        // RESULT_OK.
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        out.close();
        shadowOf(login).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Two Camera rows are expected, one with an empty file name, which rows() prints as
        // "Camera|", and one named after the photo file plus .jpg, along with a config.dat file in
        // the locker folder.
        List<String> rows = rows("select filepath, filename from lockedfiles where filepath = 'Camera'");
        assertEquals(2, rows.size());
        assertTrue(rows.contains("Camera|"));
        assertTrue(rows.contains("Camera|" + photo.getName() + ".jpg"));
        assertTrue(new File(LOCKER, "config.dat").isFile());
    }

    @Test
    public void changePinFromSettingsReplacesOldPin() throws Exception {
        storePin("2468");
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.pin_settings_click).performClick();
        // The controller is kept so that this screen can later be paused, stopped and restarted
        // around the change screen, as when another activity covers it.
        ActivityController<IndividualSettingActivity> pinCtl = Robolectric.buildActivity(
                IndividualSettingActivity.class, nextStarted(settings)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        IndividualSettingActivity pinSettings = pinCtl.get();
        pinSettings.findViewById(R.id.change_pin_click).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pinSettings).getNextStartedActivityForResult();
        assertEquals(PasswordChangeActivity.class.getName(), started.intent.getComponent().getClassName());
        // Moves PIN settings to the background as the change screen comes on top; it must not
        // finish here.
        pinCtl.pause().stop();
        assertFalse(pinSettings.isFinishing());

        ActivityController<PasswordChangeActivity> changeCtl = Robolectric.buildActivity(
                PasswordChangeActivity.class, started.intent).setup();
        PasswordChangeActivity change = changeCtl.get();
        // A wrong old PIN keeps the prompt for the old PIN.
        press(change, "1111K");
        assertEquals(app.getString(R.string.enter_old_password), text(change, R.id.txtDisplay));
        press(change, "2468K");
        assertEquals(app.getString(R.string.create_password_4_8), text(change, R.id.txtDisplay));
        // A new PIN of 1357 followed by a mismatched 9999 is refused; the second round confirms
        // 1357, which replaces the stored row.
        press(change, "1357K9999K");
        assertEquals(app.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        press(change, "1357K1357K");
        assertEquals("[1357]", rows("select password from logininfo").toString());
        assertTrue(change.isFinishing());
        // A device hands the caller the result set when finish() is called; the onPause that
        // follows sets 1234 too late to be sent (Robolectric's shadow only keeps the last value).
        int result = shadowOf(change).getResultCode();
        assertEquals(Activity.RESULT_CANCELED, result);
        changeCtl.pause().stop().destroy();
        // Hands PIN settings the captured code, then brings it back to the foreground, where it is
        // expected to stay open.
        shadowOf(pinSettings).receiveResult(started.intent, result, null);
        pinCtl.restart().resume();
        assertFalse("PIN settings stay open", pinSettings.isFinishing());

        LoginActivity login = open(LoginActivity.class);
        // The old PIN now shows the wrong-PIN label, and the new one opens the album list.
        press(login, "2468");
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtDisplayAfterCreatePin).getVisibility());
        press(login, "1357");
        assertEquals(ImageListHiddenActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
