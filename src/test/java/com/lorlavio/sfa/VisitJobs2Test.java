/*
 * Further visit tests that run VisitJobsTest's setUp and tearDown through an instance they hold,
 * so each test gets the same Host, location permissions and enabled providers, and reuse its
 * static helpers. They cover a user whose home screen picks the shop before the project
 * (shopFirst), the shop details dialog and its call button, the shop editor forced open by bad
 * shop data, a project whose visit must send a start position before it goes on (openForcedVisit),
 * and ending a visit without a position after a countdown. Outcomes are checked in the app
 * database, the uploads the server records and the intents the activities start.
 */
package com.lorlavio.sfa;

import static com.lorlavio.sfa.VisitJobsTest.db;
import static com.lorlavio.sfa.VisitJobsTest.fix;
import static com.lorlavio.sfa.VisitJobsTest.locations;
import static com.lorlavio.sfa.VisitJobsTest.row;
import static com.lorlavio.sfa.VisitJobsTest.texts;
import static com.lorlavio.sfa.VisitJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlavio.sfa.data.GpsDBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Visiting a shop: shop first, shop details, editing the shop, positions and a connected project. */
@RunWith(RobolectricTestRunner.class)
public class VisitJobs2Test {
    /**
     * Its setUp and tearDown run for every test here, and base.host gives access to the server's
     * uploads.
     */
    private final VisitJobsTest base = new VisitJobsTest();

    @Before
    public void setUp() throws Exception {
        base.setUp();
    }

    @After
    public void tearDown() {
        base.tearDown();
    }

    /** A shop-first user: "visits", the shop, then the project "Ekspozycja" → the visit's intent. */
    static Intent shopFirst(MainActivity main) {
        // The visits button opens a picker of shops not planned; shop 701 is picked by its id, not
        // by its position.
        Host.click(main.getWindow().getDecorView(), R.id.mainVisits);
        Host.runForResult(main, picker -> {
            ListView shops = picker.findViewById(R.id.notPlannedVisitsList);
            shadowOf(shops).performItemClick(row(shops, 701));
        });
        // Back home, the chosen shop is shown with the projects it offers, two here, and project
        // 23 is clicked.
        assertTrue(texts(main).contains("Sklep Pod Lipą, Warszawa, ul. Lipowa 5"));
        ListView projects = main.findViewById(R.id.mainListViewProjects);
        assertEquals(2, projects.getCount());
        shadowOf(projects).performItemClick(row(projects, 23));
        // peek leaves the started intent in the queue, so a caller can still run the visit from it
        // with runForResult.
        return shadowOf(main).peekNextStartedActivityForResult().intent;
    }

    /** Opens the visit planned at 711 (project with a forced start position). */
    static void openForcedVisit(MainActivity main) {
        // Row 711 belongs to a project that demands a start position, so every caller expects the
        // start-position dialog first.
        ListView planned = main.findViewById(R.id.mainListViewPlannedVisits);
        shadowOf(planned).performItemClick(row(planned, 711));
    }

    @Test
    public void shopFirstUserChoosesTheShopThenTheProject() {
        // The user iza gets the shop-first home screen; report 9042 and project 23 come from the
        // seeded data.
        MainActivity main = Host.startLoggedIn("iza", "iza123");
        Intent started = shopFirst(main);
        assertEquals(9042, started.getIntExtra("report_id", 0));
        assertEquals(23, (int) App.getSelectedProjectId());
        // The visit opens under the planned-visit dialog and its screen offers the start hour.
        Activity visit = Host.start(VisitActivity.class, started);
        assertTrue(texts(Host.dialog()).contains(visit.getString(R.string.planned_visit)));
        assertTrue(texts(visit).contains("Godzina rozpoczęcia"));
    }

    @Test
    public void shopFirstNewShopAsksForTheProjectAndBecomesTheChosenShop() {
        MainActivity main = Host.startLoggedIn("iza", "iza123");
        // With no shop chosen yet, new shop first asks for the project; row 0 is Ekspozycja,
        // project 23.
        Host.click(main.getWindow().getDecorView(), R.id.mainNewShop);
        assertTrue(texts(Host.dialog()).contains("Ekspozycja\nSprzedaż nabiału"));
        shadowOf(((AlertDialog) Host.dialog()).getListView()).performItemClick(0);
        Activity newShop = Host.runForResult(main, activity -> {
            Dialog form = Host.dialog();
            VisitJobsTest.type(form, "Nazwa sklepu", "Kiosk Nowy");
            VisitJobsTest.type(form, "Miasto", "Warszawa");
            VisitJobsTest.type(form, "Ulica", "ul. Nowa");
            Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
        });
        // The new shop is stored under project 23 with the id -1, and the visit started for it
        // carries that id.
        assertEquals("Kiosk Nowy", db().getLocalization(23, -1).name);
        assertEquals(-1, shadowOf(newShop).getNextStartedActivity().getIntExtra("loc_id", 0));
        // Back home, the new shop has become the chosen shop.
        assertTrue(texts(main).contains("Kiosk Nowy, Warszawa, ul. Nowa"));
    }

    @Test
    public void connectedSectionSavesSwitchesTheProjectAndReopensTheVisit() throws Exception {
        // the shop's questions are valid, which must not let the missing start hour pass
        stub.backend.BackendServer server = DocumentJobsTest.reseed(base.host.server, seed -> {
            // Reseeding turns on shop questions for project 23 and adds one question for the shop,
            // so the visit has valid shop questions; the returned server is stopped at the end of
            // the test.
            DocumentJobsTest.seedRow(seed, "projects", 23, 0).getAsJsonObject("options").addProperty("hasLocalizationQuestions", true);
            seed.getAsJsonArray("questions").add(JsonParser.parseString(
                    "{\"project\": 23, \"id\": 2301, \"name\": \"Opis dojazdu\", \"type\": 6, \"question_for\": 5, \"id_client\": 1, \"special_type\": 0}"));
        });
        MainActivity main = Host.startLoggedIn("iza", "iza123");
        shopFirst(main);
        Host.runForResult(main, visit -> {
            // Closes the planned-visit dialog on top of the visit.
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // saving for the switch checks the required start hour first
            withText(visit.getWindow().getDecorView(), "Produkty").performClick();
            // Confirming the switch saves first, and the save is refused because the start hour is
            // empty.
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(texts(Host.dialog()).contains(visit.getString(R.string.enter_marked_data)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // The refusal keeps the visit open.
            assertFalse(visit.isFinishing());
            // Clicking the start hour opens a time picker; accepting it fills the field as two
            // digits, a colon and two digits.
            Host.click(visit.getWindow().getDecorView(), R.id.visitETStartHour);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            String hour = ((EditText) visit.findViewById(R.id.visitETStartHour)).getText().toString();
            assertTrue(hour.matches("\\d\\d:\\d\\d"));

            withText(visit.getWindow().getDecorView(), "Produkty").performClick();
            // With the hour set, Produkty now offers to open the connected project.
            assertTrue(texts(Host.dialog()).contains(visit.getString(R.string.open_connected_project)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // must_quit in the result tells the caller to leave the visit; the report was saved
            // done with the chosen hour and the selected project switched to 1.
            assertTrue(shadowOf(visit).getResultIntent().getBooleanExtra("must_quit", false));
            VisitReport saved = db().getVisitReport(23, 701, 9042);
            assertEquals(VisitReport.STATUS_DONE, saved.status);
            assertEquals(hour, saved.start_hour);
            assertEquals(1, (int) App.getSelectedProjectId());
            // The next activity is the connected project's visit for the same shop 701, whose
            // screen has an Ankieta section.
            Activity reopened = Host.next(visit);
            assertEquals(701, reopened.getIntent().getIntExtra("loc_id", 0));
            assertTrue(texts(reopened).contains("Ankieta"));
        });
        // After the visits close, the home screen still shows the chosen shop.
        assertTrue(texts(main).contains("Sklep Pod Lipą, Warszawa, ul. Lipowa 5"));
        server.stop();
    }

    @Test
    public void shopDetailsShowTheShopAndItsPhoneIsCalled() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView planned = main.findViewById(R.id.mainListViewPlannedVisits);
        int pos = row(planned, 701);
        // The long-click listener is called directly with row position and id 701, which starts
        // the shop info activity.
        planned.getOnItemLongClickListener().onItemLongClick(planned, planned.getChildAt(pos), pos, 701);
        Activity info = Host.next(main);
        String shown = texts(Host.dialog());
        // Every field of shop 701 must appear in the info dialog; a failure names the string that
        // was missing.
        for (String s : new String[]{"Warszawa", "ul. Lipowa 5", "mazowieckie, pow. warszawski", "Centrum, Warszawa-Wschód",
                "5260250995", "PL-0701", "Sklep spożywczy", "Maria Lis", "podlipa@sklep.example", "22 111 22 33", "Dostawa do 10:00"}) {
            assertTrue(s, shown.contains(s));
        }
        // Call starts ACTION_CALL with the shop phone as a tel: URI, its spaces kept.
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.locInfoBTCall);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:22 111 22 33", call.getData().toString());
    }

    @Test
    public void missingShopDataOpensTheEditorAndTheEditIsStored() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView planned = main.findViewById(R.id.mainListViewPlannedVisits);
        // Shop 702 has data the visit rejects, so its visit opens the editor by itself.
        shadowOf(planned).performItemClick(row(planned, 702));
        Host.runForResult(main, visit -> {
            // the shop's NIP is wrong: the editor opens on its own; cancelling asks again
            Host.runForResult(visit, editor -> Host.click(Host.dialog().getWindow().getDecorView(), R.id.newLocalizDialogTVCancel));
            assertTrue(texts(Host.dialog()).contains(visit.getString(R.string.you_must_enter_shop_data)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.runForResult(visit, editor -> {
                Dialog form = Host.dialog();
                assertTrue(texts(form).contains(visit.getString(R.string.edit_shop_upcase)));
                // A valid NIP lets Add go through, and the visit screen then shows it.
                VisitJobsTest.type(form, "NIP", "1130012344");
                Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
            });
            assertTrue(texts(visit).contains("1130012344"));
            // edited again from the visit
            Host.click(visit.getWindow().getDecorView(), R.id.visitIMGEdit);
            Host.runForResult(visit, editor -> {
                VisitJobsTest.type(Host.dialog(), "Telefon", "221234567");
                Host.click(Host.dialog().getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
            });
            assertTrue(texts(visit).contains("221234567"));
            visit.finish();
        });
        // Both edits are stored on shop 702 of project 1, though the visit was finished without
        // Save.
        assertEquals("1130012344", db().getLocalization(1, 702).taxno);
        assertEquals("221234567", db().getLocalization(1, 702).phone);
    }

    @Test
    public void forcedStartPositionIsSentOrTheVisitCloses() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        openForcedVisit(main);
        Host.runForResult(main, visit -> {
            // Declining to send the start position closes the visit at once.
            assertTrue(texts(Host.dialog()).contains(visit.getString(R.string.visit_start_gps)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(visit.isFinishing());
        });
        openForcedVisit(main);
        Host.runForResult(main, visit -> {
            // Accepting opens a waiting screen; cancelling it before any position also closes the
            // visit.
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.runForResult(visit, wait -> Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE));
            assertTrue(visit.isFinishing());
        });
        // Neither closed round sent a SaveGpsCheck.
        assertTrue(base.host.server.getUploads("SaveGpsCheck").isEmpty());

        openForcedVisit(main);
        Host.runForResult(main, visit -> {
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // A position arriving while waiting ends the wait; the test waits until the check is
            // uploaded and the dialog is gone, and the visit stays open.
            Host.runForResult(visit, wait -> fix(52.3898, 16.8893));
            Host.waitFor(() -> !base.host.server.getUploads("SaveGpsCheck").isEmpty() && !Host.dialog().isShowing());
            assertFalse(visit.isFinishing());
            visit.finish();
        });
        // The upload carries shop 711 and the latitude as text; the longitude is checked in the
        // local position store instead.
        JsonObject check = base.host.server.getUploads("SaveGpsCheck").get(0);
        assertEquals(711, check.get("id_loc").getAsInt());
        assertEquals("52.3898", check.get("pos_lat").getAsString());
        // A separate GpsDBAdapter is opened just to read the last stored position.
        GpsDBAdapter positions = new GpsDBAdapter(App.getInstance());
        positions.open();
        assertEquals("16.8893", positions.getLastPosition().pos_lon);
    }

    @Test
    public void locationServiceSendsToSettingsAndAllowsSavingWithoutLocationAfterTheCountdown() {
        // Network location is off before login, so the waiting screen asks to turn the location
        // service on.
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        openForcedVisit(main);
        Host.runForResult(main, visit -> {
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.runForResult(visit, wait -> {
                assertTrue(texts(Host.dialog()).contains(wait.getString(R.string.application_needs_location_service)));
                Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
                // OK sends the user to the location settings, started for a result.
                assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(wait).getNextStartedActivityForResult().intent.getAction());
                // back from the settings with location on
                shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                // Pausing and resuming the waiting screen acts as the return from settings, after
                // which the new position is taken.
                Host.controller(wait).pause().resume();
                fix(52.3898, 16.8893);
            });
            Host.waitFor(() -> !Host.dialog().isShowing());
            // GPS is switched off before the end: no position to end with
            shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            // Idling lets the visit notice that GPS was switched off.
            Host.idle();
            Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
            Host.runForResult(visit, wait -> {
                // Saving now waits for an end position; its negative button, save without
                // location, starts disabled.
                View withoutLocation = ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
                assertFalse(withoutLocation.isEnabled());
                // Running the main looper 185 seconds ahead lets the countdown finish and enables
                // the button.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(185));
                assertTrue(withoutLocation.isEnabled());
                withoutLocation.performClick();
            });
        });
        // Report 9003 of project 2, shop 711, is stored validated with no_gps_msg equal to 1.
        VisitReport report = db().getVisitReport(2, 711, 9003);
        assertTrue(report.validated);
        assertEquals(1, report.no_gps_msg);
    }
}
