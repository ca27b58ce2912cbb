/*
 * Visit tests against a running Host, together with the static helpers VisitJobs2Test reuses: rows
 * by id, labelled fields of the new-shop form, views by text, GPS positions and the shared Save
 * and Send steps. setUp grants both location permissions and turns on the network and GPS
 * providers, so each test starts with location usable, and a test that needs it off changes the
 * providers afterwards. The tests walk the home screen into planned, out-of-plan, new-shop, past
 * and to-correct visits and check the outcome in the app database and in the uploads the server
 * records.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** Visiting a shop: planned, out of plan, a new shop, saving, past visits and visits to correct. */
@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {
    /**
     * Package-private so VisitJobs2Test can reach the server through the instance it holds.
     */
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // a phone with location switched on and allowed to the app
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The app's location manager; providers and positions set on its shadow are what the app sees.
     */
    static LocationManager locations() {
        return (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The phone gets a GPS fix. */
    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The position is stamped with the current time; Host.idle then lets queued work on the
        // main thread handle it before the caller goes on.
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(l);
        Host.idle();
    }

    static String texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    static String texts(Dialog d) {
        return Host.texts(d.getWindow().getDecorView());
    }

    static DBAdapter db() {
        return App.getInstance().getDb();
    }

    /**
     * Selects each entry whose text equals name, so with duplicates the last one wins and with
     * none the selection stays; idling lets the home screen follow the change.
     */
    static void selectProject(MainActivity main, String name) {
        Spinner projects = main.findViewById(R.id.mainProjSelectBarSPSelectProject);
        for (int i = 0; i < projects.getCount(); i++) {
            if (projects.getItemAtPosition(i).toString().equals(name)) {
                projects.setSelection(i);
            }
        }
        Host.idle();
    }

    /**
     * Turns an adapter item id into its position, so tests click seeded ids instead of relying on
     * order; an absent id fails the test with that id.
     */
    static int row(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The entry of the new shop form's row labelled so. */
    static View field(Dialog form, String label) {
        LinearLayout inner = form.findViewById(R.id.newLocalizDialogInnerLayout);
        for (int i = 0; i < inner.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) inner.getChildAt(i);
            if (((TextView) r.getChildAt(0)).getText().toString().equals(label)) {
                return r.getChildAt(r.getChildCount() - 1);
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Works only for rows whose entry is an EditText; any other entry fails the cast.
     */
    static void type(Dialog form, String label, String text) {
        ((EditText) field(form, label)).setText(text);
    }

    /** The first shown text view with exactly this text. */
    static TextView withText(View root, String text) {
        // Only the candidate's own visibility is tested, so a visible text inside a hidden parent
        // still matches; the search is depth-first in child order and returns null when nothing
        // matches.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view with this id in the row that shows the given text. */
    static View inRowOf(Activity a, String text, int id) {
        // Climbs from the text's view to the first ancestor that contains the id; a text not shown
        // makes withText return null and the loop fails at once.
        View v = withText(a.getWindow().getDecorView(), text);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** Presses the visit's Save and declines the audit print it offers on a first save. */
    static void save(Activity visit) {
        Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    /** "Send" on the home screen: not the last visit today, then OK on the report. */
    static void send(MainActivity main) {
        // Send is found by its tag; after idling, the next activity is the send screen.
        main.getWindow().getDecorView().findViewWithTag("sendBtn").performClick();
        Host.idle();
        Activity send = Host.next(main);
        // Negative answers that this is not the day's last visit; the wait lasts until the
        // progress dialog gives way to the result, whose text is the failure message.
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> !(Host.dialog() instanceof ProgressDialog));
        assertTrue(texts(Host.dialog()), texts(Host.dialog()).contains(send.getString(R.string.data_sent_successfully)));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Home screen, project "Sprzedaż nabiału", "out of plan" → the list of out-of-plan shops. */
    static void outOfPlan(MainActivity main) {
        selectProject(main, "Sprzedaż nabiału");
        // The out-of-plan button must be visible once this project is selected.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainOutOfPlan).getVisibility());
        Host.click(main.getWindow().getDecorView(), R.id.mainOutOfPlan);
    }

    @Test
    public void plannedVisitShowsTheShopAndAHiddenVisitIsOfferedOnTheNextStart() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView planned = main.findViewById(R.id.mainListViewPlannedVisits);
        shadowOf(planned).performItemClick(row(planned, 701));
        Activity visit = Host.next(main);
        String screen = texts(visit);
        // Shop data, the visit sections, a document and today's date in the default date format
        // must all be on the screen.
        for (String s : new String[]{"Sklep Pod Lipą", "00-001 Warszawa", "ul. Lipowa", "5260250995", "Ankieta", "Produkty",
                "Gratisy", "POS", "Zdjęcia", "Dodaj dokument", "Dodaj zamówienie", "FV/07/0014", "Hurtownia Mleczna Sp.j.",
                DateFormat.getDateInstance().format(new Date())}) {
            assertTrue(s, screen.contains(s));
        }

        // Hide goes to the home launcher, leaving the report done but not validated.
        Host.click(visit.getWindow().getDecorView(), R.id.visitBTHide);
        assertTrue(shadowOf(visit).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        VisitReport report = db().getVisitReport(1, 701, 9001);
        assertEquals(VisitReport.STATUS_DONE, report.status);
        assertFalse(report.validated);

        // the app is killed; on its next start the open visit is offered again
        MainActivity again = Host.start(MainActivity.class, null);
        assertTrue(texts(Host.dialog()).contains(again.getString(R.string.before_not_closed_visit)));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent reopened = shadowOf(again).getNextStartedActivity();
        assertEquals(9001, reopened.getIntExtra("report_id", 0));
        assertTrue(texts(Host.start(VisitActivity.class, reopened)).contains("Sklep Pod Lipą"));
    }

    @Test
    public void outOfPlanShopIsFilteredSortedVisitedAndSavedDone() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // The position is set first so the visit can take it as both start and end position.
        fix(50.0617, 19.9373);
        outOfPlan(main);
        Host.runForResult(main, list -> {
            View screen = list.getWindow().getDecorView();
            ListView shops = list.findViewById(R.id.notPlannedVisitsList);
            assertEquals(2, shops.getCount());
            // Each click on the town header flips the order: first 705 leads, then 704.
            Host.click(screen, R.id.notPlannedVisitsTVTownHeader);
            assertEquals(705, shops.getItemIdAtPosition(0));
            Host.click(screen, R.id.notPlannedVisitsTVTownHeader);
            assertEquals(704, shops.getItemIdAtPosition(0));
            // Each pair is a filter field and the one shop id it must leave; Clear runs before
            // each entry so filters never combine.
            int[][] filters = {{R.id.notPlannedVisitsFieldsGroupETName, 705}, {R.id.notPlannedVisitsFieldsGroupETTown, 704},
                    {R.id.notPlannedVisitsFieldsGroupETTaxNo, 705}};
            String[] entries = {"kiosk", "Łódź", "6772030116"};
            for (int i = 0; i < 3; i++) {
                Host.click(screen, R.id.notPlannedVisitsFieldsGroupBTClear);
                Host.type(screen, filters[i][0], entries[i]);
                Host.click(screen, R.id.notPlannedVisitsFieldsGroupBTFilter);
                assertEquals(1, shops.getCount());
                assertEquals(filters[i][1], shops.getItemIdAtPosition(0));
            }
            // The last filter, the tax number, leaves only shop 705 in row 0.
            shadowOf(shops).performItemClick(0);
            Host.runForResult(list, visit -> {
                assertTrue(visit.getIntent().getBooleanExtra("it_is_not_planned_visit", false));
                assertTrue(texts(visit).contains("Kiosk Ruch Rynek"));
                assertTrue(texts(visit).contains("Jogurt naturalny 2+1 gratis w sieci Żabka"));
                save(visit);
            });
            // A shop saved out of plan drops off the list.
            assertEquals(0, shops.getCount());
            list.onBackPressed();
        });
        VisitReport report = db().getNormalVisitReport(1, 705);
        assertEquals(VisitReport.STATUS_DONE, report.status);
        assertTrue(report.validated);
        // Start and end times are set in order, and the earlier position gives the start latitude
        // and the end longitude.
        assertTrue(report.start_date > 0 && report.end_date >= report.start_date);
        assertEquals(50.0617, report.start_lat, 1e-6);
        assertEquals(19.9373, report.end_lon, 1e-6);

        // one shop left: it opens at once
        outOfPlan(main);
        // With only shop 704 left, the list starts its visit at once.
        Activity list = Host.runForResult(main, null);
        assertEquals(704, shadowOf(list).getNextStartedActivity().getIntExtra("loc_id", 0));
    }

    @Test
    public void pastVisitsCountTheVisitsAndOpenThemReadOnlyOnceSent() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        outOfPlan(main);
        Host.runForResult(main, list -> {
            ListView shops = list.findViewById(R.id.notPlannedVisitsList);
            shadowOf(shops).performItemClick(row(shops, 705));
            Host.runForResult(list, VisitJobsTest::save);
            list.onBackPressed();
        });
        // Id of the report just saved, compared with the one the past-visits list opens.
        int report = db().getNormalVisitReport(1, 705).id_report;
        selectProject(main, main.getString(R.string.all));
        // Round 0 finds the report unsent with Save enabled; send() then uploads it, and round 1
        // finds it sent with Save disabled.
        for (int sent = 0; sent < 2; sent++) {
            main.getWindow().getDecorView().findViewWithTag("pastVisitBtn").performClick();
            Host.idle();
            // Copy of the loop counter, as the lambda needs an effectively final value.
            int s = sent;
            Host.runForResult(main, past -> {
                assertEquals("" + s, ((TextView) past.findViewById(R.id.mPastVisitsTVSentReportsNo)).getText().toString());
                assertEquals("" + (1 - s), ((TextView) past.findViewById(R.id.mPastVisitsTVNotSentReportsNo)).getText().toString());
                ListView visits = past.findViewById(R.id.pastVisitsList);
                shadowOf(visits).performItemClick(row(visits, 705));
                Activity visit = Host.next(past);
                assertEquals(report, visit.getIntent().getIntExtra("report_id", 0));
                assertTrue(texts(visit).contains("Kiosk Ruch Rynek"));
                assertEquals(s == 0, visit.findViewById(R.id.visitBTSave).isEnabled());
                past.finish();
            });
            if (sent == 0) {
                send(main);
            }
        }
    }

    @Test
    public void newShopIsStoredInTheChosenProjectsVisitedAndSent() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // The form opens for the selected project, and choosing row 0 in the projects dialog adds
        // Audyt półek, so the shop is stored in both.
        selectProject(main, "Sprzedaż nabiału");
        Host.click(main.getWindow().getDecorView(), R.id.mainNewShop);
        Activity newShop = Host.runForResult(main, activity -> {
            Dialog form = Host.dialog();
            type(form, "Nazwa sklepu", "Sklep Nowy Świat");
            type(form, "Miasto", "Krakow");
            type(form, "Ulica", "ul. Długa");
            type(form, "NIP", "1234563218");
            ((Spinner) field(form, "Sieć")).setSelection(1);
            Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogIMGProjects);
            shadowOf(((AlertDialog) Host.dialog()).getListView()).performItemClick(0);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(texts(form).contains("Sprzedaż nabiału, Audyt półek"));
            // The first Add stops on the unknown town; accepting the first suggestion puts Kraków
            // in place of Krakow, and the second Add goes through.
            Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
            // "Krakow" is unknown: similar towns are offered
            assertEquals("Kraków", ((AlertDialog) Host.dialog()).getListView().getItemAtPosition(0));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
        });
        Intent started = shadowOf(newShop).getNextStartedActivity();
        int id = started.getIntExtra("loc_id", 0);
        // New shops get negative local ids; the shop is stored under projects 1 and 2 with the
        // corrected town.
        assertTrue(id < 0);
        assertEquals("Kraków", db().getLocalization(1, id).city);
        assertEquals("Sklep Nowy Świat", db().getLocalization(2, id).name);

        Activity visit = Host.start(VisitActivity.class, started);
        assertTrue(texts(visit).contains("Sklep Nowy Świat"));
        save(visit);
        assertTrue(visit.isFinishing());
        // Two new-shop uploads are recorded with this shop first, and the visit's upload names the
        // shop by its negative id.
        send(main);
        List<JsonObject> shops = host.server.getUploads("SaveNewLocalizations");
        assertEquals(2, shops.size());
        assertEquals("Sklep Nowy Świat", shops.get(0).get("name").getAsString());
        assertEquals(id, host.server.getUploads("SaveVisit").get(0).get("id_loc").getAsInt());
    }

    @Test
    public void newShopFormRefusesMissingOrMalformedData() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        selectProject(main, "Sprzedaż nabiału");
        Host.click(main.getWindow().getDecorView(), R.id.mainNewShop);
        Host.runForResult(main, activity -> {
            Dialog form = Host.dialog();
            // An empty form names all four required fields in one message; each later step mends
            // one error and meets the next, in the order NIP, postcode, e-mail, phone.
            refused(form, "Nazwa sklepu, Miasto, Ulica, NIP - " + activity.getString(R.string.necessary_data));
            type(form, "Nazwa sklepu", "Sklep Pod Dębem");
            type(form, "Miasto", "Warszawa");
            type(form, "Ulica", "ul. Dębowa");
            type(form, "NIP", "1234567890");
            refused(form, activity.getString(R.string.nip_format));
            type(form, "NIP", "1234563218");
            // Postcode parts of two and two digits are refused; two and three digits pass.
            postcode(form, "02", "12");
            refused(form, activity.getString(R.string.postcode_format));
            postcode(form, "02", "123");
            type(form, "E-mail", "sklep@");
            refused(form, activity.getString(R.string.email_format));
            type(form, "E-mail", "sklep@firma.example");
            type(form, "Telefon", "12345");
            refused(form, activity.getString(R.string.phone_format));
            assertFalse(activity.isFinishing());
            // a town not known and like none known is added
            type(form, "Telefon", "221234567");
            type(form, "Miasto", "Zielonka");
            // Zielonka matches no known town, so the message offers to add it, and the next Add
            // stores the shop with it.
            refused(form, activity.getString(R.string.add_town));
            Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
        });
        // The shop is stored as id -1 in project 1.
        assertEquals("Zielonka", db().getLocalization(1, -1).city);
    }

    /**
     * The postcode entry is a group whose children 0 and 2 hold its two parts.
     */
    static void postcode(Dialog form, String first, String last) {
        ((EditText) ((ViewGroup) field(form, "Kod pocztowy")).getChildAt(0)).setText(first);
        ((EditText) ((ViewGroup) field(form, "Kod pocztowy")).getChildAt(2)).setText(last);
    }

    /** Add is refused with a message naming what is wrong. */
    static void refused(Dialog form, String message) {
        Host.click(form.getWindow().getDecorView(), R.id.newLocalizDialogBTAdd);
        // On failure the dialog's whole text is the assertion message.
        assertTrue(texts(Host.dialog()), texts(Host.dialog()).contains(message));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void saveListsTheMissingSectionsAndBackDropsWhatWasEntered() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView planned = main.findViewById(R.id.mainListViewPlannedVisits);
        shadowOf(planned).performItemClick(row(planned, 701));
        Host.runForResult(main, visit -> {
            // A format string filled with the names of the sections still missing, in the order
            // shown.
            String missing = visit.getString(R.string.missing_data_in_sections_fill_in_section);
            Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
            assertTrue(texts(Host.dialog()).contains(String.format(missing, "ankieta, Produkty, POS, gratisy")));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            withText(visit.getWindow().getDecorView(), "Ankieta").performClick();
            Host.runForResult(visit, form -> {
                // Answering the one open question and saving the form removes ankieta from the
                // missing list.
                inRowOf(form, "Czy sklep ma lodówkę na nabiał?", R.id.listItemRadioRBYes).performClick();
                Host.click(form.getWindow().getDecorView(), R.id.saveBtn);
            });
            assertFalse(db().unansweredQuestionsExist(1, 701, 0, 4, null, false));
            Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
            assertTrue(texts(Host.dialog()).contains(String.format(missing, "Produkty, POS, gratisy")));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // Back with unsaved work asks to confirm; OK drops the answers, so the question is
            // open again and report 9001 is back to planned.
            visit.onBackPressed();
            assertTrue(texts(Host.dialog()).contains(visit.getString(R.string.unsaved_changes)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        assertTrue(db().unansweredQuestionsExist(1, 701, 0, 4, null, false));
        assertEquals(VisitReport.STATUS_PLANNED, db().getVisitReport(1, 701, 9001).status);
    }

    @Test
    public void visitToCorrectOpensPrefilledAndIsSentCorrected() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // The button label carries the count of visits to correct, one here.
        View toCorrect = main.getWindow().getDecorView().findViewWithTag("toCorrectBtn");
        assertTrue(Host.texts(toCorrect).contains(main.getString(R.string.to_correct) + " (1)"));
        toCorrect.performClick();
        Host.idle();
        Activity list = Host.next(main);
        ListView visits = list.findViewById(R.id.mainListViewPlannedVisits);
        View screen = list.getWindow().getDecorView();
        // Search for Lipowa finds no visit and Grochowska finds one; Clear before each search
        // keeps the terms apart.
        for (String search : new String[]{"Lipowa", "Grochowska"}) {
            Host.click(screen, R.id.mainIMGClear);
            Host.type(screen, R.id.mainETSearch, search);
            Host.click(screen, R.id.mainIMGSearch);
            assertEquals(search.equals("Lipowa") ? 0 : 1, visits.getCount());
        }
        shadowOf(visits).performItemClick(row(visits, 712));
        Host.runForResult(list, visit -> {
            assertTrue(visit.getIntent().getBooleanExtra("report_to_correct", false));
            // the forced start position first
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.runForResult(visit, wait -> fix(52.2401, 21.0912));
            Host.waitFor(() -> !Host.dialog().isShowing());
            assertTrue(texts(visit).contains(visit.getString(R.string.visit_to_correct)));
            withText(visit.getWindow().getDecorView(), "Ankieta").performClick();
            Host.idle();
            Host.runForResult(visit, form -> {
                // The form opens with the earlier answer No checked, and it is changed to Yes.
                assertTrue(((RadioButton) inRowOf(form, "Czy ekspozycja zgodna z planogramem?", R.id.listItemRadioRBNo)).isChecked());
                inRowOf(form, "Czy ekspozycja zgodna z planogramem?", R.id.listItemRadioRBYes).performClick();
                Host.click(form.getWindow().getDecorView(), R.id.saveBtn);
            });
            Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
        });
        // Report 9601 of project 2, shop 712, is saved done and validated.
        VisitReport report = db().getVisitReport(2, 712, 9601);
        assertEquals(VisitReport.STATUS_DONE, report.status);
        assertTrue(report.validated);
        send(main);
        JsonObject sent = host.server.getUploads("SaveVisit").get(0);
        assertEquals(9601, sent.get("id_report").getAsInt());
        // The first answer is compared as serialized JSON, so its fields and their order must
        // match exactly.
        assertEquals("{\"qid\":2001,\"t\":1,\"answ\":\"1\",\"prevAnsw\":\"\"}", sent.getAsJsonArray("qstnr_answers").get(0).toString());
    }
}
