/*
 * Tests the home screen's send flow in Robolectric: each test logs in through Host, finishes an
 * out-of-plan visit at location 705 with finishVisit, presses the send button with send, then
 * answers the dialogs the sending screen raises in turn. Results are checked in three places: the
 * dialogs' texts, the local records read through DBAdapter (report status, unsent photos), and the
 * uploads host.server recorded for each operation name. A new Host is built before each test and
 * stopped after it, and one test also stops it partway to make the connection fail. photo,
 * finishVisit and send are static so they can be called with only the activities they act on.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.order.OrderJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;

/** Finished visits go to the stand-in with the day's kilometres; failures offer retry or an error report. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {
    /**
     * The Host for the running test; its server records uploads by operation name and can be set
     * to refuse an operation.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Built fresh for each test, so refusals set and uploads recorded in one test do not reach
        // the next.
        host = new Host();
    }

    @After
    public void tearDown() {
        // The refusal test has already called stop itself by this point, so there stop runs a
        // second time here.
        host.stop();
    }

    /**
     * The tests only check this text with contains, so extra text or the order Host.texts puts it
     * in does not matter.
     */
    private static String text(Dialog d) {
        return Host.texts(d.getWindow().getDecorView());
    }

    /** The open dialog once the progress dialog is gone. */
    private static Dialog answer() {
        // Sending shows a ProgressDialog first, and this wait only ends once the current dialog is
        // something else and is showing. Host.dialog() is read again on each poll, so whichever
        // dialog replaced the progress one is the one returned.
        Host.waitFor(() -> !(Host.dialog() instanceof ProgressDialog) && Host.dialog().isShowing());
        return Host.dialog();
    }

    /** The phone's gallery: one picture. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Selection, arguments and sort order are ignored: every query gets this one row, with
            // id 1 and the path of the file photo wrote.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{1, picture.getPath()});
            return c;
        }

        /**
         * Nothing else is needed for the flow, so creation succeeds and every write returns null
         * or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Adds the gallery's picture in the visit's photo section. */
    static void photo(Activity visit) {
        Gallery.picture = new File(visit.getCacheDir(), "shelf.jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            // A real 64x48 JPEG is written so the uploaded file has content; the first test checks
            // that the sent file's length is above zero.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // A failed write stops the test here, before the gallery can offer a path to a file
            // that is missing or empty.
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The permissions are granted before the section is opened, so the photo screens find them
        // already held.
        shadowOf(visit.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VisitJobsTest.withText(visit.getWindow().getDecorView(), "Zdjęcia").performClick();
        // Lets the click's work run so that the screen it starts can be fetched by runForResult.
        Host.idle();
        // Three screens are nested: the visit starts the photos screen, which starts the gallery.
        // The inner step must finish, with the first item picked and OK pressed, before the photos
        // screen's Save.
        Host.runForResult(visit, photos -> {
            Host.click(photos.getWindow().getDecorView(), R.id.photosBTFromDisk);
            Host.runForResult(photos, gallery -> {
                GridView grid = gallery.findViewById(R.id.gridView);
                // Clicking position 0 only makes sense once the grid holds at least the provider's
                // one row.
                Host.waitFor(() -> grid.getCount() > 0);
                shadowOf(grid).performItemClick(0);
                Host.click(gallery.getWindow().getDecorView(), R.id.gridViewBTOK);
            });
            Host.click(photos.getWindow().getDecorView(), R.id.photosBTSave);
        });
    }

    /** Out of plan: Kiosk Ruch Rynek visited, what the user does there done, and saved. */
    static void finishVisit(MainActivity main, Consumer<VisitActivity> user) {
        // Each caller gets a saved visit at location 705, the row VisitJobsTest.row picks in the
        // not-planned list.
        VisitJobsTest.outOfPlan(main);
        Host.runForResult(main, list -> {
            ListView shops = list.findViewById(R.id.notPlannedVisitsList);
            shadowOf(shops).performItemClick(VisitJobsTest.row(shops, 705));
            Host.runForResult(list, visit -> {
                // The caller's steps run on the open visit screen before the save; an empty
                // consumer saves a visit with nothing added.
                user.accept((VisitActivity) visit);
                VisitJobsTest.save(visit);
            });
            // Backing out of the list brings control back to main, so the next step starts from
            // the home screen.
            list.onBackPressed();
        });
    }

    /** The home screen's send button; returns the sending screen showing its first question. */
    static Activity send(MainActivity main) {
        // The button is found by its tag. Host.next returns the activity main started, which here
        // is the sending screen.
        main.getWindow().getDecorView().findViewWithTag("sendBtn").performClick();
        return Host.next(main);
    }

    @Test
    public void finishedVisitIsSentWithItsOrderSalePhotoAndTheDaysKilometres() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        finishVisit(main, visit -> {
            OrderJobsTest.order(visit, "Rano", 3);
            DocumentJobsTest.sellMilk(visit, 2);
            photo(visit);
        });
        Activity send = send(main);
        // The first question is whether this is the last visit. Only a positive answer leads on to
        // the kilometres screen; the other tests answer negative and no kilometres are asked.
        assertTrue(text(Host.dialog()).contains(send.getString(R.string.question_is_this_last_visit)));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        Host.runForResult(send, km -> {
            View screen = km.getWindow().getDecorView();
            assertTrue(Host.texts(screen).contains(km.getString(R.string.kilometers_km_desc_end)));
            // OK with the fields empty raises the required-field dialog and leaves the screen
            // open, so the values can still be typed.
            Host.click(screen, R.id.ok_btn);
            assertTrue(text(Host.dialog()).contains(km.getString(R.string.message_kilometers_field_required)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // Typed as "12480.5", "12" and "40", these are later sent as 12480.5, 12.0 and 40.0,
            // together with a fuel_price of 0.0 that was never typed.
            Host.type(screen, R.id.kilometers_km_edit, "12480.5");
            Host.type(screen, R.id.kilometers_private_km_edit, "12");
            Host.type(screen, R.id.fuel_liters_edit, "40");
            Host.click(screen, R.id.ok_btn);
        });
        Dialog done = answer();
        // The last ProgressDialog shown is the sending one; "1/1" means one visit of one sent.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        assertEquals("1/1", progress.getProgress() + "/" + progress.getMax());
        // The summary puts the success message and the visits-sent count, here 1, on two lines.
        assertTrue(text(done).contains(send.getString(R.string.data_sent_successfully) + "\n" + send.getString(R.string.visits_sent) + " 1"));
        Host.press(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        DBAdapter db = App.getInstance().getDb();
        assertEquals(VisitReport.STATUS_SENT, db.getNormalVisitReport(1, 705).status);
        List<JsonObject> visits = host.server.getUploads("SaveVisit");
        assertEquals(1, visits.size());
        JsonObject sent = visits.get(0);
        assertEquals(705, sent.get("_loc").getAsInt());
        JsonObject line = sent.getAsJsonArray("orders").get(0).getAsJsonObject().getAsJsonArray("fullProductItems").get(0).getAsJsonObject();
        // get returns a JsonElement, so the concatenation uses its JSON form: "101 3" means both
        // values went up as numbers, because a JSON string would print with quotes.
        assertEquals("101 3", line.get("product_id") + " " + line.get("qty"));
        JsonObject doc = sent.getAsJsonArray("documents").get(0).getAsJsonObject();
        // gross_amount is read with getAsString, so "7.33" matches whether it was sent as a number
        // or a string. The line's qty of 2 uses the JSON form.
        assertEquals("7.33 2", doc.get("gross_amount").getAsString() + " " + doc.getAsJsonArray("document_lines").get(0).getAsJsonObject().get("qty"));
        JsonObject photo = host.server.getUploads("SavePhoto").get(0);
        // The photo upload refers to the visit by the _server_id recorded with the visit upload,
        // which ties the two together.
        assertEquals(sent.get("_server_id"), photo.get("_report"));
        assertTrue(new File(photo.get("_file").getAsString()).length() > 0);
        // After sending, no photo of this visit is left waiting locally; the cursor is closed once
        // it has been counted.
        Cursor unsent = db.getLocalNotSentPhotos(1, 705);
        assertEquals(0, unsent.getCount());
        unsent.close();
        // Index 1, because an earlier SaveKilometers upload comes first. This one has _start false
        // and carries the end-of-day values typed above.
        JsonObject km = host.server.getUploads("SaveKilometers").get(1);
        assertEquals("12480.5 12.0 40.0 0.0 1 false", km.get("km") + " " + km.get("private_km") + " " + km.get("fuel_liters")
                + " " + km.get("fuel_price") + " " + km.get("id_proj") + " " + km.get("_start"));
        assertTrue(!App.shouldSendKm());
    }

    @Test
    public void refusalOffersAnErrorReportAndAStoppedStandInARetryLeavingTheVisitUnsent() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        finishVisit(main, visit -> { });
        DBAdapter db = App.getInstance().getDb();
        // From here on every SaveVisit gets this message as its error, until refuse is called
        // again with null.
        host.server.refuse("SaveVisit", "Wizyta już zamknięta");
        Activity send = send(main);
        // A negative answer to the last-visit question skips the kilometres screen and goes
        // straight to sending.
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Dialog refused = answer();
        assertTrue(text(refused).contains("Wizyta już zamknięta"));
        // Neutral opens the error-report screen, whose own dialog confirms the report was sent.
        Host.press(refused, DialogInterface.BUTTON_NEUTRAL);
        Host.runForResult(send, report -> {
            Dialog sent = answer();
            assertTrue(text(sent).contains(report.getString(R.string.error_sent)));
            Host.press(sent, DialogInterface.BUTTON_POSITIVE);
        });
        assertTrue(host.server.getUploads("SaveError").get(0).toString().contains("Wizyta już zamknięta"));
        // Back from the report the sending runs again; the refused visit is set aside.
        Dialog summary = answer();
        assertTrue(text(summary).contains(send.getString(R.string.not_all_visits_sent)));
        Host.press(summary, DialogInterface.BUTTON_POSITIVE);
        // The refused visit is marked as a sending problem, not as sent.
        assertEquals(VisitReport.STATUS_PROBLEM_SENDING, db.getNormalVisitReport(1, 705).status);

        // The refusal is cleared and then the host stopped, so the next attempt fails because
        // nothing answers, not because SaveVisit is refused.
        host.server.refuse("SaveVisit", null);
        host.stop();
        send = send(main);
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Dialog lost = answer();
        assertTrue(text(lost).contains(send.getString(R.string.connection_error)));
        // The retry skips the visit set aside before.
        Host.press(lost, DialogInterface.BUTTON_POSITIVE);
        summary = answer();
        assertTrue(text(summary).contains(send.getString(R.string.not_all_visits_sent)));
        Host.press(summary, DialogInterface.BUTTON_POSITIVE);
        // Cancelled this time, where the successful send in the first test returned RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
        assertEquals(0, db.getNumberOfSentReportsAll());
        // The one refused SaveVisit call is not among the recorded uploads, and the retry never
        // calls again, so the count is zero.
        assertEquals(0, host.server.getUploads("SaveVisit").size());
    }

    @Test
    public void unfinishedVisitsOfferPastVisitsIgnoreOrCancel() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView planned = main.findViewById(R.id.mainListViewPlannedVisits);
        // Opening planned visit 701 and pressing its hide button leaves that visit unfinished,
        // which is what triggers the unfinished-visits question.
        shadowOf(planned).performItemClick(VisitJobsTest.row(planned, 701));
        Host.click(Host.next(main).getWindow().getDecorView(), R.id.visitBTHide);
        // The started visit screen is dropped from main's queue, so the activity finishVisit
        // fetches next is the out-of-plan list.
        shadowOf(main).clearNextStartedActivities();
        finishVisit(main, visit -> { });

        Activity send = send(main);
        assertTrue(text(Host.dialog()).contains(send.getString(R.string.you_have_unfinished_visits)));
        // Negative cancels: the sending screen finishes without uploading anything.
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(send.isFinishing());
        send = send(main);
        // Positive also finishes the screen, but first starts the past-visits list with
        // all_projects set to true.
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(send.isFinishing());
        Intent past = shadowOf(send).getNextStartedActivity();
        assertEquals(PastVisitsListActivity.class.getName(), past.getComponent().getClassName());
        assertTrue(past.getBooleanExtra("all_projects", false));
        assertEquals(0, host.server.getUploads("SaveVisit").size());

        // Ignoring them sends the finished visit only; no kilometres are asked while visits are open.
        send = send(main);
        // Neutral ignores the open visits and goes on to send.
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEUTRAL);
        Dialog summary = answer();
        assertTrue(text(summary).contains(send.getString(R.string.not_all_visits_sent)));
        Host.press(summary, DialogInterface.BUTTON_POSITIVE);
        assertEquals(705, host.server.getUploads("SaveVisit").get(0).get("_loc").getAsInt());
        assertEquals(1, host.server.getUploads("SaveVisit").size());
        DBAdapter db = App.getInstance().getDb();
        assertEquals(VisitReport.STATUS_SENT, db.getNormalVisitReport(1, 705).status);
        // Visit 701 keeps STATUS_DONE; only location 705's report becomes sent.
        assertEquals(VisitReport.STATUS_DONE, db.getVisitReport(1, 701, 9001).status);
        // One upload here against two in the first test, where the end-of-day reading was the
        // second.
        assertEquals(1, host.server.getUploads("SaveKilometers").size());
    }
}
