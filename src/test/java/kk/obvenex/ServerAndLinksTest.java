/*
 * Robolectric tests of the app's network features against a StandInServer: PIN recovery by mail,
 * the Info suggestions list with its offline cached copy, the Notifications screen and its version
 * check, and the Intents behind the share, rate, more-apps and like items. Each test starts a new
 * server on a free port, serving files from a temporary folder. The server's base URL goes into
 * the "locker.server" system property before any screen opens. Tests change what is served by
 * writing files into that folder, and they read sent mail from its "outbox" subfolder.
 * Connectivity is set through the ConnectivityManager shadow. stop() shuts the server once, so
 * tests can check the failing and offline paths.
 */
package kk.obvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inno.imagelockerpro.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import obvenex.settings.SettingActivity;
import stubs.server.StandInServer;

/** PIN by mail and the Info, About and Notifications screens against the stand-in servers, and the store links. */
public class ServerAndLinksTest extends LockerTestBase {
    /**
     * A package name is appended to this prefix to form an app's store web page.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    /**
     * The market URL of this app's own page, expected from every rate item.
     */
    private static final String RATE = "market://details?id=com.inno.imagelockerpro";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The folder the server serves from and writes mail into. It is new for each test.
     */
    private File dataDir;
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        dataDir = temp.newFolder("standin");
        // Port 0 lets the system choose a free port. baseUrl() reports the port it got.
        server = StandInServer.start(0, dataDir);
        // Set before any screen is opened, so the first request already goes to this server.
        System.setProperty("locker.server", server.baseUrl());
        network(true);
    }

    @After
    public void stopServer() {
        // Cleared so the property does not outlive this test.
        System.clearProperty("locker.server");
        stop();
    }

    @Test
    public void forgotPinMailsItOrSaysSendingFailed() throws Exception {
        storePin("2468");
        prefs.edit().putString("recovery_mail", "owner@example.com").commit();
        LoginActivity login = open(LoginActivity.class);

        // With the server up, the send succeeds and a dialog confirms it.
        AlertDialog sent = forgotPin(login);
        assertEquals(login.getString(R.string.password_sent_to_your_mailid), shadowOf(sent).getMessage().toString());
        // The server leaves one file per sent mail in "outbox".
        File[] mails = new File(dataDir, "outbox").listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8);
        // The mail goes to the stored "recovery_mail" address and carries the stored PIN.
        assertTrue(mail, mail.contains("To: owner@example.com") && mail.contains("Your passcode is: 2468"));

        // With the server stopped, the second attempt fails. The failure is reported by a toast
        // rather than a dialog.
        stop();
        forgotPin(login);
        assertEquals(login.getString(R.string.sending_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoListsSuggestionsThenTheCachedCopyOffline() throws Exception {
        // Four entries are served. The entry flagged "1" and the entry linking to this app's own
        // page are expected to be left out of the list.
        write("suggestions.json", "[" + entry("Notes Vault", "Private notes", STORE_PAGE + "com.example.notes", "0") + ","
                + entry("News", "Out now", STORE_PAGE + "com.example.backup", "1") + ","
                + entry("Rate us", "", "", "0") + ","
                + entry("Us", "This app", STORE_PAGE + "com.inno.imagelockerpro", "0") + "]");
        InfoActivity info = open(InfoActivity.class);
        ListView list = (ListView) info.findViewById(R.id.other_notify_listview);
        assertEquals(Arrays.asList("Notes Vault", "Rate us"), titles(list));

        // Position 0 is the header, so position 1 is the first entry shown.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertView(nextStarted(info), STORE_PAGE + "com.example.notes");
        // The "Rate us" entry has an empty link and opens the rate URL instead.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        assertView(nextStarted(info), RATE);
        // The header is built through the adapter, so its buttons carry their click listeners.
        View header = list.getAdapter().getView(0, null, list);
        header.findViewById(R.id.share_but).performClick();
        assertEquals(info.getString(R.string.share_app_msg), shared(nextStarted(info)));
        header.findViewById(R.id.facebook_but).performClick();
        assertView(nextStarted(info), "https://www.facebook.com/exampleapps");
        header.findViewById(R.id.twitter_but).performClick();
        assertView(nextStarted(info), "https://twitter.com/exampleapps");

        shadowOf(info).clickMenuItem(R.id.action_info);
        Intent aboutIntent = nextStarted(info);
        AboutUsActivity about = open(AboutUsActivity.class, aboutIntent);
        about.findViewById(R.id.share_but).performClick();
        assertEquals(info.getString(R.string.share_app_msg), shared(nextStarted(about)));
        about.findViewById(R.id.facebook_but).performClick();
        assertView(nextStarted(about), "https://facebook.example/examplestudio");
        about.findViewById(R.id.twitter_but).performClick();
        assertView(nextStarted(about), "https://twitter.example/examplestudio");

        // With the server stopped and no network, the new screen shows the same two titles, taken
        // from the copy saved by the first load.
        stop();
        network(false);
        InfoActivity offline = open(InfoActivity.class);
        assertEquals(Arrays.asList("Notes Vault", "Rate us"),
                titles((ListView) offline.findViewById(R.id.other_notify_listview)));
    }

    @Test
    public void notificationsListEntriesAndTellWhetherAnUpdateIsOut() throws Exception {
        // A served version of 38 is reported as available. The 37 served below counts as up to
        // date.
        write("version.txt", "38");
        NotificationActivity notes = open(NotificationActivity.class);
        ListView list = (ListView) notes.findViewById(R.id.other_notify_listview);
        assertEquals(5, list.getAdapter().getCount());
        TextView version = (TextView) notes.findViewById(R.id.version_notify_txt);
        assertTrue(version.getText().toString(), version.getText().toString().contains("is available"));
        // The version area opens this app's rate page.
        notes.findViewById(R.id.firstLayer).performClick();
        assertView(nextStarted(notes), RATE);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertView(nextStarted(notes), STORE_PAGE + "com.example.notesvault");

        write("version.txt", "37");
        notes = open(NotificationActivity.class);
        version = (TextView) notes.findViewById(R.id.version_notify_txt);
        assertEquals("Your app is up to date.", version.getText().toString());
    }

    @Test
    public void shareRateMoreAppsAndLikeLinksStartTheirIntents() throws Exception {
        storePin("2468");
        LoginActivity login = open(LoginActivity.class);
        // The shared text is the share message, a newline, and this app's store page.
        String shareText = login.getString(R.string.share_app_msg) + "\n" + STORE_PAGE + "com.inno.imagelockerpro";
        shadowOf(login).clickMenuItem(R.id.action_share);
        assertEquals(shareText, shared(nextStarted(login)));
        // Home, on the PIN screen, opens a market search for the publisher.
        shadowOf(login).clickMenuItem(android.R.id.home);
        Intent more = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString(), more.getDataString().startsWith("market://search?q=pub:"));

        prefs.edit().putString("recovery_mail", "owner@example.com").putBoolean("status", true).commit();
        ImageListHiddenActivity albums = open(ImageListHiddenActivity.class);
        shadowOf(albums).clickMenuItem(R.id.action_rate_us);
        assertView(nextStarted(albums), RATE);
        shadowOf(albums).clickMenuItem(R.id.action_share_us);
        assertEquals(shareText, shared(nextStarted(albums)));
        shadowOf(albums).clickMenuItem(R.id.action_like_us);
        assertView(nextStarted(albums), "https://www.facebook.com/ExampleStudio");

        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.applock_settings_click).performClick();
        // This row opens the store page of a different package.
        assertView(nextStarted(settings), "market://details?id=inno.applocker");
    }

    /** Menu "forgot PIN", Yes; returns the dialog shown after the send. */
    private AlertDialog forgotPin(LoginActivity login) throws Exception {
        // Clears earlier toasts, so a toast seen below comes from this attempt.
        ShadowToast.reset();
        shadowOf(login).clickMenuItem(R.id.action_forget_bin);
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.forgot_password_string), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The send runs asynchronously. The wait ends on a toast (failure) or on a dialog that is
        // neither the question nor the ProgressDialog shown while sending (success).
        idleUntil(() -> ShadowToast.getLatestToast() != null || (ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dataDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String entry(String title, String description, String link, String notification) {
        // Values are put in without escaping, so they must not contain quotes or backslashes.
        // ImgPath is always empty.
        return "{\"Title\":\"" + title + "\",\"Description\":\"" + description + "\",\"Link\":\"" + link
                + "\",\"ImgPath\":\"\",\"Notification\":\"" + notification + "\"}";
    }

    /** The titles the list shows under its header. */
    private static List<String> titles(ListView list) {
        // Runs the main looper's queued work, so a list filled after loading shows its rows.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        // The adapter's count includes the header rows. With one header and three entries, indexes
        // 1 to 3 are read and the header is skipped.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title1)).getText().toString());
        }
        return titles;
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** The text a share chooser offers to send. */
    private static String shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser wraps the real SEND intent in EXTRA_INTENT. The shared text sits on that inner
        // intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
