/*
 * Robolectric tests drive the About dialog of a logged-in MainActivity against the local
 * BackendServer that Host starts. Each test opens the dialog through the view tagged "helptBtn"
 * and runs it inside Host.runForResult. It then checks the text of Host.dialog(), the App setting
 * flags and the uploads the server recorded. The first test goes from the shown details through
 * sending logs to clearing data, then checks the result code and the emptied home screen. The
 * second sends logs through a refused request, a retry, and a stopped server where the user
 * declines.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorlavio.sfa.env.EnvParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** About shows version and helpdesk, keeps the four settings, sends the logs and clears the data. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {
    /**
     * Made fresh before each test; its server records uploads and can refuse requests or be
     * stopped partway through a test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String dialogText() {
        // All texts of the dialog showing now, joined into one string so the assertions can search
        // it with contains.
        return Host.texts(Host.dialog().getWindow().getDecorView());
    }

    /** Presses "send logs" in About and runs the screen it opens until the user is told the outcome. */
    private static Activity sendLogs(Activity about, Dialog info) {
        // Host.next returns the screen this click started; the wait ends when that screen finishes
        // or the dialog showing is no longer a ProgressDialog, which means the outcome is on
        // screen.
        info.findViewById(R.id.appInfoDialogBTSendLog).performClick();
        Activity sendLog = Host.next(about);
        Host.waitFor(() -> sendLog.isFinishing() || !(Host.dialog() instanceof android.app.ProgressDialog));
        return sendLog;
    }

    @Test
    public void aboutShowsHelpdeskKeepsSettingsSendsLogsAndClearsData() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        main.getWindow().getDecorView().findViewWithTag("helptBtn").performClick();
        Activity cleared = Host.runForResult(main, about -> {
            Dialog info = Host.dialog();
            String shown = dialogText();
            // The version must sit between a space and a line break, so a longer version that
            // starts with the same text does not pass.
            assertTrue(shown.contains(" " + EnvParams.VERSION_NAME + "\n"));
            assertTrue(shown.contains("22 600 10 99"));
            assertTrue(shown.contains("pomoc@polmlek.example"));
            // One click on each of the four checkboxes must leave every matching App flag true.
            for (int id : new int[]{R.id.appInfoDialogCBDisableSsl, R.id.appInfoDialogCBCameraTilt,
                    R.id.appInfoDialogCBDisableForceLoc, R.id.appInfoDialogCBUncompressedPhotos}) {
                info.findViewById(id).performClick();
            }
            assertTrue(App.getDisableSsl() && App.getCameraTilt() && App.getDisableForceLoc() && App.getSendUncompressedPhotos());

            Activity sendLog = sendLogs(about, info);
            assertTrue(dialogText().contains(about.getString(R.string.log_sent)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(sendLog.isFinishing());
            // Exactly one SaveDb upload, whose size field equals the length of the app's database
            // file on disk.
            List<JsonObject> db = host.server.getUploads("SaveDb");
            assertEquals(1, db.size());
            assertEquals(new File(App.getAppInstallFolder() + "/databases/CompanionSFA.db").length(), db.get(0).get("size").getAsLong());
            assertTrue(host.server.getUploads("SaveLog").size() > 0);

            // Clearing data asks first; idle lets that question appear before its positive button
            // is pressed.
            info.findViewById(R.id.appInfoDialogBTClearData).performClick();
            Host.idle();
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        // The About screen returned by runForResult ends with RESULT_DB_CLEARED; afterwards the
        // database has no projects and the planned-visits list is empty and disabled.
        assertEquals(MainActivity.RESULT_DB_CLEARED, shadowOf(cleared).getResultCode());
        assertEquals(0, App.getInstance().getDb().getProjects().length);
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        assertEquals(0, visits.getCount());
        assertTrue(!visits.isEnabled());
    }

    @Test
    public void sendingLogsRefusedOrToAStoppedStandInOffersARetry() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        main.getWindow().getDecorView().findViewWithTag("helptBtn").performClick();
        Host.runForResult(main, about -> {
            Dialog info = Host.dialog();
            // The server refuses SaveLog with a message, so the first try ends in the connection
            // error and nothing is stored; refuse with null lets later uploads through.
            host.server.refuse("SaveLog", "Brak miejsca na serwerze");
            sendLogs(about, info);
            assertTrue(dialogText().contains(about.getString(R.string.connection_error)));
            assertEquals(0, host.server.getUploads("SaveLog").size());
            host.server.refuse("SaveLog", null);
            // The positive button on the error is the retry; waitFor polls until the sent message
            // shows.
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(Host.waitFor(() -> dialogText().contains(about.getString(R.string.log_sent))));
            assertTrue(host.server.getUploads("SaveLog").size() > 0);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);

            // With the server stopped the upload cannot connect; the negative button declines the
            // retry, the not-sent message follows, and the send-log screen ends with
            // RESULT_CANCELED.
            host.stop();
            Activity sendLog = sendLogs(about, info);
            assertTrue(dialogText().contains(about.getString(R.string.connection_error)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(dialogText().contains(about.getString(R.string.log_not_sent)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(sendLog).getResultCode());
            Host.press(info, DialogInterface.BUTTON_POSITIVE);
        });
    }
}
