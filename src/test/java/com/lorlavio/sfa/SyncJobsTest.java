/*
 * Tests synchronisation in Robolectric, from first logon through later downloads, server errors, a
 * forced update, starting kilometres, messages and targets. Helpers drive the screens: sync and
 * receive run the SynchroActivity that main started and log in as Host.USER, and answer and top
 * find the dialog now on top. finishVisit and send get a visit uploaded. Results are read back
 * with q, straight from the app's database file, and from host.server's recorded uploads. A
 * refusal set with host.server.refuse lasts until it is set again with null, and a new Host per
 * test keeps one test's server state from reaching the next.
 */
package com.lorlavio.sfa;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.ui.TargetBar;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.stream.Collectors;

/** Log in and synchronise, forced update, starting kilometres, messages, targets. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * The running test's Host; its server field records uploads by operation name and takes
     * refusals.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host for each test, so refusals and recorded uploads do not carry over.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Two tests stop the host themselves partway, so there it is stopped again here.
        host.stop();
    }

    /** The first column of the rows the query gives, comma-joined. */
    static String q(String sql, String... args) {
        // The database file is opened read-only on its own connection, apart from DBAdapter's, and
        // both cursor and connection are closed before returning. Each value comes back as text,
        // so ids read as "9001,9002,9003"; no rows give "".
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(DBAdapter.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // A comma goes before every value except the first, e.g. rows 1 and 2 give "1,2".
            sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        c.close();
        db.close();
        return sb.toString();
    }

    static String text(Dialog d) {
        return Host.texts(d.getWindow().getDecorView());
    }

    /** The dialog on top: the last one shown that still shows. */
    static Dialog top() {
        // getShownDialogs also keeps dialogs already dismissed, so only showing ones count, and
        // the last of those in the list wins. With none showing the result is null, which the
        // forced-update test waits for.
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        return top;
    }

    /** Waits until the work behind a progress dialog ends in another dialog. */
    static Dialog answer() {
        // Any showing dialog that is not a ProgressDialog ends the wait, so an older one still on
        // screen is returned at once. Call this only after the previous dialog has closed.
        Host.waitFor(() -> top() != null && !(top() instanceof ProgressDialog));
        return top();
    }

    static View button(Activity main, String tag) {
        // Home-screen buttons are found by tag, e.g. "sendBtn" or "downloadBtn".
        return main.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The text each row of the list shows in the given view (0: the row itself, as a spinner's). */
    static String rows(AdapterView<?> list, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // getView is called with no view to reuse, so every row is built fresh from the
            // adapter's current data; each text is followed by '|', e.g. "Nowy cennik|Spotkanie
            // zespołu|".
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) (id == 0 ? row : row.findViewById(id))).getText()).append('|');
        }
        return sb.toString();
    }

    /** The synchronisation main started, logged in as jan and closed with the reminder's OK. */
    static MainActivity sync(MainActivity main) {
        // Expects main to have just started the synchronisation. Positive closes the reminder
        // dialog shown after the logon; main is returned for chaining.
        Host.runForResult(main, synchro -> {
            Host.logIn(synchro, Host.USER, Host.PASSWORD);
            Host.press(Host.dialog(), BUTTON_POSITIVE);
        });
        return main;
    }

    static void receive(MainActivity main) {
        // The download button is what starts the synchronisation that sync then runs.
        button(main, "downloadBtn").performClick();
        sync(main);
    }

    /** jan's logon on the first start; leaves the starting kilometres dialog open. */
    static MainActivity firstLogIn() {
        // A start with no intent, as on a first run, followed by the logon.
        return sync(Host.start(MainActivity.class, null));
    }

    static int kmDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Because dismissed dialogs stay in getShownDialogs, this is a running total, and
            // tests compare it before and after an action.
            n += text(d).contains("Stan licznika") ? 1 : 0;
        }
        return n;
    }

    /** Types the kilometres into the open dialog, sends them and waits for the answer. */
    static Dialog sendKm(String km) {
        Dialog d = top();
        // Fills the first EditText that Host.find returns in the dialog on top.
        Host.find(d.getWindow().getDecorView(), EditText.class).setText(km);
        Host.press(d, BUTTON_POSITIVE);
        return answer();
    }

    /** The planned visit at Sklep Pod Lipą finished (as the visit screen's Save leaves it). */
    static void finishVisit() {
        // Written straight through DBAdapter: report 9001 of project 1 at location 701 becomes
        // done and validated without opening the visit screen.
        DBAdapter db = App.getInstance().getDb();
        VisitReport r = db.getVisitReport(1, 701, 9001);
        r.status = VisitReport.STATUS_DONE;
        r.validated = true;
        db.insertUpdateVisitReport(r);
    }

    /** The send button: sends what is finished and closes the summary. */
    static void send(MainActivity main) {
        button(main, "sendBtn").performClick();
        Activity sender = Host.next(main);
        // Positive is pressed on the first non-progress dialog the sending screen shows, and the
        // screen must then be finishing.
        Host.press(answer(), BUTTON_POSITIVE);
        assertTrue(sender.isFinishing());
    }

    @Test
    public void logInAndSynchroniseFillTheDatabaseAndTheHomeScreen() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        assertEquals("Sprzedaż nabiału,Audyt półek", q("select name from projects_tab order by _id"));
        // Both products are stored with id_report 0, one in each of projects 1 and 2.
        assertEquals("1,2", q("select project_id from products_tab where id_report = ? and name in (?, ?) order by 1", "0", "Mleko 3,2% 1 l", "Woda mineralna 1,5 l"));
        assertEquals("Sklep Pod Lipą,Orlen Stacja nr 12", q("select name from localizations_tab where _id in (?, ?) order by _id", "701", "711"));
        assertEquals("2", q("select project_id from questions_tab where id_report = ? and name = ?", "0", "Czy ekspozycja zgodna z planogramem?"));
        // All three planned reports arrive with status 0.
        assertEquals("9001,9002,9003", q("select _id from visit_reports_tab where status = ? order by _id", "0"));
        assertEquals("9101,9102,9103", q("select _id from worktimes_tab order by _id"));
        assertEquals("9201,9202,9203", q("select _id from targets_tab order by _id"));
        assertEquals("9301,9302", q("select id_messenger from user_messages_tab order by 1"));
        assertEquals("cennik.txt,planogram.txt", q("select repofile_name from user_files_tab order by 1"));
        assertEquals("Orlen Stacja nr 12|Sklep Pod Lipą|Delikatesy Mazur|", rows(main.findViewById(R.id.mainListViewPlannedVisits), R.id.visitListItemTVLocName));

        // The receive button: the logon remembers the login, and the lists come again.
        button(main, "downloadBtn").performClick();
        // peek reads the cause without taking the intent off the queue, so runForResult can still
        // run the started synchronisation.
        assertEquals(SynchroActivity.CAUSE_USER_BUTTON, shadowOf(main).peekNextStartedActivityForResult().intent.getIntExtra("cause", 0));
        Host.runForResult(main, synchro -> {
            // The logon dialog opens with the login already filled in.
            assertEquals(Host.USER, ((EditText) Host.dialog().findViewById(R.id.logonDialogETLogin)).getText().toString());
            Host.logIn(synchro, Host.USER, Host.PASSWORD);
            Host.press(Host.dialog(), BUTTON_POSITIVE);
        });
        assertEquals("9001,9002,9003", q("select _id from visit_reports_tab where status = ? order by _id", "0"));

        // A new day: the last synchronisation was yesterday, and the app synchronises on its own.
        LoginUser user = App.getLoginUser();
        // The timestamp is in seconds: going back 24*3600 = 86400 makes the last synchronisation
        // yesterday. After saving it, pause and resume make main start a synchronisation with
        // CAUSE_NEW_DAY.
        user.timestamp -= 24 * 3600;
        App.setUser(user);
        Host.controller(main).pause().resume();
        assertEquals(SynchroActivity.CAUSE_NEW_DAY, shadowOf(main).peekNextStartedActivityForResult().intent.getIntExtra("cause", 0));
        sync(main);
        // The new timestamp is within 600 seconds of now, so the synchronisation reset it.
        assertTrue(System.currentTimeMillis() / 1000 - App.getLoginUser().timestamp < 600);
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Wizyty planowe (3):\n"));
    }

    @Test
    public void standInErrorsOfferReconnectSendErrorOrCancel() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // Every GetFields call fails with this message, so the synchronisation stops at the fields
        // step.
        host.server.refuse("GetFields", "Awaria bazy");
        button(main, "downloadBtn").performClick();
        Host.runForResult(main, synchro -> {
            Host.logIn(synchro, Host.USER, Host.PASSWORD);
            Dialog error = top();
            assertTrue(text(error), text(error).contains("Błąd danych. Skontaktuj się z administratorem. Ostatnia operacja: pola."));
            // Neutral opens the error-report screen.
            Host.press(error, BUTTON_NEUTRAL);
            Host.runForResult(synchro, report -> {
                assertTrue(text(answer()).contains("Raport błędu wysłano."));
                Host.press(top(), BUTTON_POSITIVE);
            });
            // Back from the report the synchronisation runs again, and meets the same error.
            Dialog again = answer();
            // A different dialog object, so the retry after the report really ran again and failed
            // again.
            assertTrue(again != error && text(again).contains("Ostatnia operacja: pola."));
            // The refusal is cleared before Positive, so this reconnect succeeds and reaches the
            // end-of-work reminder.
            host.server.refuse("GetFields", null);
            Host.press(again, BUTTON_POSITIVE);
            assertTrue(text(answer()).contains("Pamiętaj o zakończeniu pracy."));
            Host.press(top(), BUTTON_POSITIVE);
        });
        assertTrue(host.server.getUploads("SaveError").get(0).toString().contains("Awaria bazy"));
        // The failed attempts left the three planned reports as they were.
        assertEquals("9001,9002,9003", q("select _id from visit_reports_tab where status = ? order by _id", "0"));

        // No answer at all: reconnect or give up; giving up clears the user's data.
        host.stop();
        button(main, "downloadBtn").performClick();
        Host.runForResult(main, synchro -> {
            Host.logIn(synchro, Host.USER, Host.PASSWORD);
            Dialog error = top();
            assertTrue(text(error), text(error).contains("Błąd połączenia. Ostatnia operacja: Logowanie."));
            Host.press(error, BUTTON_POSITIVE);
            Dialog again = answer();
            assertTrue(again != error && text(again).contains("Błąd połączenia."));
            Host.press(again, BUTTON_NEGATIVE);
        });
        // union all gives one count per table, so "0,0" means both projects and visit reports are
        // empty.
        assertEquals("0,0", q("select count(*) from projects_tab union all select count(*) from visit_reports_tab"));
        assertEquals(0, ((ListView) main.findViewById(R.id.mainListViewPlannedVisits)).getCount());
    }

    @Test
    public void noProjectsOrUnsentVisitsEndTheSync() {
        MainActivity main = Host.start(MainActivity.class, null);
        Host.runForResult(main, synchro -> {
            // This user has no projects, and the synchronisation ends with that message.
            Host.logIn(synchro, "ola", "ola123");
            assertTrue(text(top()).contains("Brak dostępnych projektów."));
            Host.press(top(), BUTTON_POSITIVE);
        });
        assertEquals("0", q("select count(*) from projects_tab"));
        // With no projects, the bottom bar holds only two buttons.
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.mainBottomButtonsTLL)).getChildCount());

        // receive logs in as Host.USER, so from here on the data is that user's, including report
        // 9001.
        receive(main);
        Host.closePopups();
        finishVisit();
        button(main, "downloadBtn").performClick();
        // A finished visit that has not been sent blocks the download: the synchronisation ends
        // cancelled after asking for the send first.
        Activity refused = Host.runForResult(main, synchro -> {
            assertTrue(text(top()).contains("Najpierw wyślij dane."));
            Host.press(top(), BUTTON_POSITIVE);
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        // The refused download left the finished report's status untouched.
        assertEquals("1", q("select status from visit_reports_tab where _id = ?", "9001"));

        send(main);
        assertEquals(9001, host.server.getUploads("SaveVisit").get(0).get("id_report").getAsInt());
        button(main, "downloadBtn").performClick();
        Host.runForResult(main, synchro -> {
            assertTrue(Host.dialog().isShowing());
            // Once the visit is sent, the download reaches the logon dialog again, and its cancel
            // text closes it.
            Host.click(Host.dialog().findViewById(R.id.logonDialogLayout), R.id.logonDialogTVCancel);
        });
    }

    @Test
    public void forcedUpdateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        MainActivity main = Host.start(MainActivity.class, null);
        Host.runForResult(main, synchro -> {
            // This user's logon is answered with the new-version notice; Positive starts the
            // download.
            Host.logIn(synchro, "stary", "stary123");
            assertTrue(text(top()).contains("Dostępna jest nowa wersja aplikacji."));
            Host.press(top(), BUTTON_POSITIVE);
        });
        // No dialog showing means the download and the installer hand-off have finished.
        Host.waitFor(() -> top() == null);
        byte[] apk = Files.readAllBytes(new File(App.getAppFolder(), "update.apk").toPath());
        // An APK is a ZIP archive, and ZIP files start with the bytes "PK".
        assertEquals("PK", new String(apk, 0, 2));
        PackageInstaller installer = main.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        // Marking the one session as succeeded makes Robolectric send its status intent, which
        // appears as the application's next started activity.
        shadowOf(installer).setSessionSucceeds(session);
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.PACKAGE_INSTALLED_ACTION, status.getAction());
        // The platform's installer asks the user to confirm: it fills in the status and its screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Intent does not override equals, so the check below passes only if main starts the very
        // intent object put in EXTRA_INTENT.
        Host.controller(main).newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void startingKilometresAreAskedOnceADayAndSent() {
        MainActivity main = firstLogIn();
        Dialog km = top();
        assertTrue(text(km).contains("Stan licznika na początek dnia"));
        // Positive with an empty field gives the required-field message instead of sending.
        Host.press(km, BUTTON_POSITIVE);
        assertTrue(text(top()).contains("Pole kilometrów jest wymagane."));
        Host.press(top(), BUTTON_POSITIVE);
        host.server.refuse("SaveKilometers", "Odmowa");
        // While SaveKilometers is refused, the send fails with its own message; after OK the
        // starting-kilometres dialog shows again.
        assertTrue(text(sendKm("4321")).contains("Nie udało się wysłać stanu licznika."));
        Host.press(top(), BUTTON_POSITIVE);
        host.server.refuse("SaveKilometers", null);
        assertTrue(text(top()).contains("Stan licznika na początek dnia"));
        assertTrue(text(sendKm("4321")).contains("Trzymaj tempo!"));
        JsonObject sent = host.server.getUploads("SaveKilometers").get(0);
        // km prints as 4321.0, so the typed "4321" is sent as a JSON number with a decimal part;
        // _start is true for the morning reading.
        assertEquals("4321.0 1 true", sent.get("km") + " " + sent.get("id_proj") + " " + sent.get("_start"));

        // The same day neither a new synchronisation nor a return to the app asks again.
        Host.closePopups();
        // The running total so far; the same total afterwards means no new kilometres dialog
        // appeared.
        int asked = kmDialogs();
        receive(main);
        Host.controller(main).pause().resume();
        assertEquals(asked, kmDialogs());
        // The refused attempt is not recorded, so the one upload is the accepted one.
        assertEquals(1, host.server.getUploads("SaveKilometers").size());
    }

    @Test
    public void messagesPopUpAreConfirmedAndSent() {
        MainActivity main = firstLogIn();
        // The targets message lies over the messages; the user closes it first.
        Host.press(sendKm("100"), BUTTON_NEUTRAL);
        assertTrue(text(top()).contains("Nowy cennik"));
        // Positive confirms the first message; Negative leaves the second unconfirmed, giving
        // um_confirm "1,0".
        Host.press(top(), BUTTON_POSITIVE);
        assertTrue(text(top()).contains("Spotkanie zespołu"));
        Host.press(top(), BUTTON_NEGATIVE);
        assertEquals(null, top());
        assertEquals("1,0", q("select um_confirm from user_messages_tab order by id_messenger"));

        button(main, "messagesBtn").performClick();
        Host.runForResult(main, messages -> {
            ListView list = messages.findViewById(R.id.messagesListView);
            assertEquals("Nowy cennik|Spotkanie zespołu|", rows(list, R.id.subject));
            assertEquals("POTWIERDZONY|NIEPOTWIERDZONY|", rows(list, R.id.state));
            // Tapping row 1 opens the unconfirmed message, and Positive confirms it; the list then
            // shows both as confirmed.
            list.performItemClick(null, 1, list.getAdapter().getItemId(1));
            Host.press(top(), BUTTON_POSITIVE);
            assertEquals("POTWIERDZONY|POTWIERDZONY|", rows(list, R.id.state));
            messages.onBackPressed();
        });

        finishVisit();
        send(main);
        // Confirmations go up with the send, using the ids 9401 and 9402, not the messages' own
        // 9301 and 9302; afterwards both rows store um_confirm 2.
        assertEquals("9401,9402", host.server.getUploads("SaveMessagesConfirm").stream()
                .map(o -> o.get("id_messenger_targets").getAsString()).collect(Collectors.joining(",")));
        assertEquals("2,2", q("select um_confirm from user_messages_tab order by id_messenger"));
    }

    @Test
    public void targetsShowTheStandInsTargetsAsBars() {
        MainActivity main = firstLogIn();
        Dialog message = sendKm("100");
        assertTrue(text(message).contains("Trzymaj tempo! Sprawdź realizację celów w zakładce Cele. Zostało dni: "));
        Host.press(message, BUTTON_POSITIVE);
        Activity targets = Host.next(main);
        // Showing the targets message marks it as shown.
        assertEquals("1", q("select tm_shown from targets_messages_tab"));
        LocalDate today = LocalDate.now();
        String screen = Host.texts(targets.getWindow().getDecorView());
        // The header shows today's date and "day z days-in-month", e.g. "15\nz\n30" on the 15th of
        // a 30-day month.
        assertTrue(screen, screen.contains(today + "\n") && screen.contains(today.getDayOfMonth() + "\nz\n" + today.lengthOfMonth()));
        ListView list = targets.findViewById(R.id.targetsLV);
        assertEquals(3, list.getCount());
        assertEquals("Liczba wizyt\n(Sprzedaż nabiału)\n0\n/\n40\n0%", bar(list, today));

        // A visit sent counts: the targets button shows the new value.
        targets.onBackPressed();
        Host.closePopups();
        finishVisit();
        send(main);
        receive(main);
        button(main, "targetsBtn").performClick();
        list = Host.next(main).findViewById(R.id.targetsLV);
        // One visit of 40 is 2.5%, which the bar shows as 3%.
        assertEquals("Liczba wizyt\n(Sprzedaż nabiału)\n1\n/\n40\n3%", bar(list, today));
    }

    /** The first row's name, project, value and target, and its bar's percent; checks its expected mark. */
    static String bar(ListView list, LocalDate today) {
        // The indicator's weight must be day/month-length, e.g. 0.5 on the 15th of a 30-day month,
        // within 0.001. The returned text stops before "Dziś", and if that word is missing,
        // substring(0, -1) throws.
        View row = list.getAdapter().getView(0, null, list);
        TargetBar bar = Host.find(row, TargetBar.class);
        float mark = ((LinearLayout.LayoutParams) bar.findViewById(R.id.targetBarVIndicatorPadding).getLayoutParams()).weight;
        assertEquals((float) today.getDayOfMonth() / today.lengthOfMonth(), mark, 0.001);
        String texts = Host.texts(row);
        return texts.substring(0, texts.indexOf("Dziś")) + ((TextView) bar.findViewById(R.id.targetBarTVCenterPercent)).getText();
    }
}
