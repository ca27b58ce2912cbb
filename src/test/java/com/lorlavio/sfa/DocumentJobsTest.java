/*
 * Robolectric tests of documents in a visit: an invoice issued, edited and deleted, and a tiered
 * discount. They also cover the documents list, the summary screen and a shop's downloaded
 * history. Static helpers, also used by other tests, drive the screens: open a visit, add a
 * document, enter lines, type quantities, search, answer questions and save without a printer.
 * Each helper idles or waits so the next step sees a settled screen. Bluetooth and the paired
 * printer are set through Robolectric shadows. reseed restarts the BackendServer on an edited seed
 * and points EnvParams.MAIN_URL at it, so a test that reseeds keeps the returned server in its
 * field for tearDown to stop.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.env.EnvParams;
import com.lorlavio.sfa.order.OrderJobsTest;
import com.lorlavio.ui.SearchPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.function.Consumer;

import stub.backend.BackendServer;

/** Documents in a visit, the documents list, the summary and the shop's history. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    /**
     * Address of the only printer device; printed builds its file name from it with dashes in
     * place of colons.
     */
    public static final String MAC = "00:11:22:33:44:55";

    private Host host;
    /**
     * Kept apart from host because reseed replaces it; tearDown stops whichever server is current.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the stand-in again from the seed as changed here, as an office would have set it up. */
    public static BackendServer reseed(BackendServer old, Consumer<JsonObject> change) throws Exception {
        // The old server is stopped before the new one starts, and MAIN_URL then follows the new
        // server's port from getPort.
        old.stop();
        // The seed is read again from the classpath on each call, so one test's changes never
        // reach another; the edited copy goes to a temp file removed when the JVM exits.
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/stub/backend/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(seed);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        BackendServer server = BackendServer.start(0, file, null);
        EnvParams.MAIN_URL = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    /** The seed's row of this kind with this id (and project, unless 0). */
    public static JsonObject seedRow(JsonObject seed, String kind, int id, int project) {
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            JsonObject row = e.getAsJsonObject();
            // Project 0 matches any project, so seedRow(seed, "plan", 9001, 0) takes the first
            // plan row with id 9001; a missing row fails the test, naming the kind and id.
            if (row.get("id").getAsInt() == id && (project == 0 || row.get("project").getAsInt() == project)) {
                return row;
            }
        }
        throw new AssertionError(kind + " " + id);
    }

    /** Taps the text view showing this text. */
    public static void tap(View root, String text) {
        // Only touchable views are searched and the text must match exactly; the first match is
        // clicked, and idle lets the click's work run.
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Taps the list's row with this id. */
    public static void tapRow(ListView list, long id) {
        // Every position whose item id matches is clicked; an id that is not there clicks nothing
        // and raises no error.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** Taps today's visit to the shop on the home screen's list. */
    public static void tapVisit(MainActivity main, int locId) {
        // The row's item id is matched against the given location id.
        tapRow(main.findViewById(R.id.mainListViewPlannedVisits), locId);
    }

    public static VisitActivity openVisit(MainActivity main, int locId) {
        tapVisit(main, locId);
        // Host.next gives the VisitActivity the tap started; main's record of started activities
        // is then emptied.
        VisitActivity visit = (VisitActivity) Host.next(main);
        shadowOf(main).clearNextStartedActivities();
        return visit;
    }

    /** Chooses the project in the home screen's project bar (after "all projects"). */
    public static void chooseProject(MainActivity main, int projectId) {
        for (int i = 0; i < App.getProjects().length; i++) {
            // The spinner's position is the project's index plus one because position 0 is "all
            // projects"; the project at index 0 is chosen at position 1.
            if (App.getProjects()[i].id == projectId) {
                ((android.widget.Spinner) main.findViewById(R.id.mainProjSelectBarSPSelectProject)).setSelection(i + 1);
            }
        }
        Host.idle();
    }

    /** Bluetooth on or off; printer null = none paired, "" = a CPCL printer (it reports no name). */
    public static void bluetooth(boolean on, String printer) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Null pairs nothing; "" pairs the device with no name; any other text pairs it under that
        // name.
        shadowOf(device).setName(printer == null || printer.isEmpty() ? null : printer);
        shadowOf(adapter).setBondedDevices(printer == null ? Collections.emptySet() : Collections.singleton(device));
    }

    /** What the printer stand-in holds. */
    public static String printed() throws Exception {
        // Reads printer-00-11-22-33-44-55.txt in the app's files directory; ISO-8859-1 turns each
        // byte into one character, and a missing file gives empty text.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer-" + MAC.replace(':', '-') + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    /** Waits until a question is shown (background work may come first) and returns it. */
    public static AlertDialog question() {
        // ProgressDialog is itself an AlertDialog, so it is excluded or a busy indicator would
        // pass as the question.
        Host.waitFor(() -> Host.dialog() instanceof AlertDialog && !(Host.dialog() instanceof ProgressDialog) && Host.dialog().isShowing());
        return (AlertDialog) Host.dialog();
    }

    /** Presses the button of the question shown and returns the question's texts. */
    public static String answer(int button) {
        // The texts are read before the press, since the press may close the dialog.
        String texts = Host.texts(question().getWindow().getDecorView());
        Host.press(Host.dialog(), button);
        return texts;
    }

    /** The row at this position, laid out as on a tall screen. */
    public static View row(ListView list, int position) {
        // Measuring and laying out the list at 480x4000 makes it create its row views; getChildAt
        // counts from the first visible position, hence the subtraction.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Types a quantity into the row's number picker and returns what the picker shows. */
    public static String qty(ListView list, int position, int qty) {
        EditText number = row(list, position).findViewById(R.id.listItemNumberPickerETNumber);
        // What the picker shows is read back because it can differ from what was typed, as the 999
        // that shows as 24 proves.
        number.setText("" + qty);
        return number.getText().toString();
    }

    /** Types into the screen's search panel and searches; "" clears the search. */
    public static void search(Activity activity, String text) {
        SearchPanel panel = Host.find(activity.getWindow().getDecorView(), SearchPanel.class);
        ((EditText) panel.getChildAt(0)).setText(text);
        // Child 0 is the text field, child 1 searches and child 2 clears; empty text presses
        // clear.
        panel.getChildAt(text.isEmpty() ? 2 : 1).performClick();
        Host.idle();
    }

    /** "Add document" in the visit, saving the visit first as asked; the user acts in the document screen. */
    public static void addDocument(VisitActivity visit, Consumer<Activity> user) {
        tap(visit.getWindow().getDecorView(), visit.getString(R.string.r2_add_document));
        // The save-the-visit question must appear and be accepted before the document screen runs
        // with the user's steps.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(visit.getString(R.string.adding_doc_save_visit)));
        Host.runForResult(visit, user);
    }

    /** Opens the lines (the seed's discounts of mixed types are announced as off) and lets the user enter them. */
    public static void lines(Activity doc, Consumer<ListView> user) {
        ((View) doc.findViewById(R.id.documentIMGAddProducts).getParent()).performClick();
        Host.runForResult(doc, lines -> {
            // The warning is accepted before the user gets the list, and the lines are saved after
            // the user returns.
            assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(lines.getString(R.string.warning_discounts_disabled)));
            user.accept(lines.findViewById(R.id.documentLinesListView));
            Host.click(lines.getWindow().getDecorView(), R.id.documentLinesBTSave);
        });
    }

    /** Saves the document; with no printer paired the print screen ends when the user quits. */
    public static void saveWithoutPrinter(Activity doc) {
        // Bluetooth is on with nothing paired, so the print screen asks a question naming the
        // missing printer, and its negative button ends the screen.
        bluetooth(true, null);
        Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
        Host.runForResult(doc, print -> assertTrue(answer(DialogInterface.BUTTON_NEGATIVE)
                .contains(print.getString(R.string.cannot_find_printer))));
    }

    /** An invoice for milk, saved without printing. */
    public static void sellMilk(VisitActivity visit, int qty) {
        addDocument(visit, doc -> {
            // The quantity goes into the first row of the lines list.
            lines(doc, list -> qty(list, 0, qty));
            saveWithoutPrinter(doc);
        });
    }

    public static String invoiceNo(int number) {
        // %1$ty and %1$tm are the current two-digit year and month, and %2$03d pads the number to
        // three digits, so 15 ends in 015.
        return String.format("FV/07/%1$ty/%1$tm/%2$03d", new Date(), number);
    }

    @Test
    public void invoiceIsIssuedEditedAndDeletedInAVisit() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        VisitActivity visit = openVisit(main, 701);
        DBAdapter db = App.getInstance().getDb();
        addDocument(visit, doc -> {
            View screen = doc.getWindow().getDecorView();
            // numbered after the user's last invoice number, 14
            assertEquals(invoiceNo(15), ((EditText) doc.findViewById(R.id.documentETNumber)).getText().toString());
            lines(doc, list -> {
                Activity lines = (Activity) list.getContext();
                search(lines, "maslo");
                assertEquals(1, list.getCount());
                assertEquals("24", qty(list, 0, 999));   // no more than the 24 in stock
                search(lines, "");
                row(list, 0).findViewById(R.id.documentLineTVProductName).performLongClick();
                Host.runForResult(lines, info -> {
                    // A long press on the product name opens its info screen; a price of 3 and a
                    // quantity of 10 give the 30.00 net checked next.
                    Host.type(Host.dialog().getWindow().getDecorView(), R.id.prodInfoETPrice, "3");
                    Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
                });
                qty(list, 0, 10);
                assertEquals("30.00", ((TextView) row(list, 0).findViewById(R.id.documentLineTVNetAmount)).getText().toString());
            });
            // The totals at 5%: net 197.76 plus tax 9.89 (197.76 x 0.05 = 9.888, rounded) gives
            // 207.65 gross.
            assertTrue(Host.texts(screen).contains("5%\n197.76\n9.89\n207.65"));
            ((CheckBox) doc.findViewById(R.id.documentCBEditShop)).setChecked(true);
            Host.type(screen, R.id.documentETTaxNo, "5260250996");
            Host.click(screen, R.id.documentBTSave);
            // The tax number ending in 6 is refused with the NIP format question and nothing is
            // saved as invoice 15; the one ending in 5 is accepted.
            assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(doc.getString(R.string.nip_format)));
            assertNull(db.getDocument(Document.TYPE_INVOICE, 15));
            Host.type(screen, R.id.documentETTaxNo, "5260250995");
            saveWithoutPrinter(doc);
        });
        Document saved = db.getDocument(Document.TYPE_INVOICE, 15);
        assertEquals(invoiceNo(15), saved.numberFull);
        assertEquals("207.65", saved.grossAmount);
        assertEquals(Document.STATUS_CREATED, saved.status);
        assertEquals(0, db.getProductAvailableQty(1, 103));

        ViewGroup docs = visit.findViewById(R.id.visitDocumentsGroupInnerLay);
        assertTrue(Host.texts(docs).contains(invoiceNo(15) + "\n207.65PLN"));
        ((ViewGroup) docs.getChildAt(0)).getChildAt(0).performClick();
        Host.runForResult(visit, doc -> {
            lines(doc, list -> qty(list, 0, 5));
            // With Bluetooth off the print screen asks for it to be turned on; a cancelled result
            // brings the error question, which is declined.
            bluetooth(false, null);
            Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
            Host.runForResult(doc, print -> {
                // Bluetooth is off and the user does not turn it on
                ShadowActivity.IntentForResult enable = shadowOf(print).getNextStartedActivityForResult();
                assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
                shadowOf(print).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
                assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains(print.getString(R.string.error_turning_bluetooth_on)));
            });
        });
        // Going from 10 to 5 in the first row takes off 5 x 3 = 15 net, 15.75 with 5% tax: 207.65
        // - 15.75 = 191.90.
        assertEquals("191.90", db.getDocument(Document.TYPE_INVOICE, 15).grossAmount);

        ((ViewGroup) docs.getChildAt(0)).getChildAt(2).performClick();
        // Deleting asks first; after yes the invoice is gone from the database and the visit's
        // documents group has no rows.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(visit.getString(R.string.are_you_sure_delete_doc)));
        assertNull(db.getDocument(Document.TYPE_INVOICE, 15));
        assertEquals(0, docs.getChildCount());
    }

    @Test
    public void tieredDiscountIsChosenUpToItsTierAndDroppedBelowIt() throws Exception {
        // The seed's discounts become one tier for project 1: 5% from a 100 total, with r_type 2.
        server = reseed(server, seed -> seed.add("rabats", JsonParser.parseString("[{\"project\":1,\"level\":100,\"percent\":5,\"r_type\":2}]")));
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        addDocument(openVisit(main, 701), doc -> {
            ((View) doc.findViewById(R.id.documentIMGAddProducts).getParent()).performClick();
            Host.runForResult(doc, lines -> {
                ListView list = lines.findViewById(R.id.documentLinesListView);
                TextView percent = lines.findViewById(R.id.documentLinesTVDiscount);
                TextView net = lines.findViewById(R.id.documentLinesTVTotalNet);
                qty(list, 0, 50);   // 174.50 reaches the 100.00 tier
                assertEquals(View.VISIBLE, lines.findViewById(R.id.discountIMGEdit).getVisibility());
                // Clicks the discount row, types into the dialog's EditText and accepts it.
                Consumer<String> discount = typed -> {
                    ((View) percent.getParent()).performClick();
                    Host.runForResult(lines, dialog -> {
                        Host.find(Host.dialog().getWindow().getDecorView(), EditText.class).setText(typed);
                        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
                    });
                };
                discount.accept("8");   // no more than the tier's 5%
                assertEquals("5%", percent.getText().toString());
                // Matches 50 times the unit price 3.49 less 5% (3.3155, rounded to 3.32), which
                // gives 166.00.
                assertEquals("166.00", net.getText().toString());
                qty(list, 0, 20);   // 69.80: below the tier
                // At 20 the total is under 100, so the wrong-total warning comes up and the
                // discount drops back to 0%.
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(lines.getString(R.string.warning_discount_wrong_total)));
                assertEquals("0%", percent.getText().toString());
                assertEquals("69.80", net.getText().toString());
                // Back to 50 so that the 5% can be set again before saving.
                qty(list, 0, 50);
                discount.accept("5");
                Host.click(lines.getWindow().getDecorView(), R.id.documentLinesBTSave);
            });
            saveWithoutPrinter(doc);
        });
        Document saved = App.getInstance().getDb().getDocument(Document.TYPE_INVOICE, 15);
        assertEquals(5, saved.discountRate);
        assertEquals("166.00", saved.netAmount);
    }

    @Test
    public void documentsListCountsTheUnsentDocumentAndOpensItsVisit() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        tapVisit(main, 701);
        Host.runForResult(main, visit -> {
            sellMilk((VisitActivity) visit, 10);
            // Leaving the visit asks a question, which is accepted.
            visit.onBackPressed();
            answer(DialogInterface.BUTTON_POSITIVE);
        });
        View button = main.getWindow().getDecorView().findViewWithTag("documentsBtn");
        // The documents button shows the number of unsent documents in brackets.
        assertTrue(Host.texts(button).contains(main.getString(R.string.dokumenty) + " (1)"));
        button.performClick();
        Activity documents = Host.next(main);
        assertEquals("0", ((TextView) documents.findViewById(R.id.documentsListTVSentDocumentsNo)).getText().toString());
        assertEquals("1", ((TextView) documents.findViewById(R.id.documentsListTVNotSentDocumentsNo)).getText().toString());
        ListView list = documents.findViewById(R.id.documentsListList);
        assertEquals(1, list.getCount());
        // Ten units at 3.49 are 34.90 net; 5% of that is 1.745, rounded to 1.75, giving 36.65
        // gross.
        assertTrue(Host.texts(row(list, 0)).contains(invoiceNo(15) + "\n36.65 PLN\nSklep Pod Lipą"));
        shadowOf(list).performItemClick(0);
        assertTrue(Host.texts(Host.next(documents).getWindow().getDecorView()).contains(invoiceNo(15)));
    }

    @Test
    public void summaryShowsSoldStockAndOrderedLinesWithTotals() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        tapVisit(main, 701);
        Host.runForResult(main, visit -> {
            sellMilk((VisitActivity) visit, 10);
            OrderJobsTest.order((VisitActivity) visit, "", 0, 20);
            visit.onBackPressed();
            answer(DialogInterface.BUTTON_POSITIVE);
        });
        chooseProject(main, 1);
        main.getWindow().getDecorView().findViewWithTag("summaryBtn").performClick();
        Activity summary = Host.next(main);
        View totals = (View) summary.findViewById(R.id.summaryTVTotalNet).getParent();
        ListView list = summary.findViewById(R.id.summaryListView);
        // The same sale: 34.90 net, 1.75 tax, 36.65 gross.
        assertEquals("34.90\n1.75\n36.65", Host.texts(totals).trim());   // sold
        summary.findViewById(R.id.summaryCBNotSold).performClick();
        summary.findViewById(R.id.summaryCBSold).performClick();
        assertEquals(3, list.getCount());
        assertEquals("431.96\n21.60\n453.56", Host.texts(totals).trim());   // stock
        search(summary, "maslo");
        assertEquals(1, list.getCount());
        assertEquals("167.76\n8.39\n176.15", Host.texts(totals).trim());
        search(summary, "");
        summary.findViewById(R.id.summaryCBOrdered).performClick();
        assertEquals(1, list.getCount());
        // The ordered line: 20 x 2.99 = 59.80 net, 2.99 tax, 62.79 gross.
        assertEquals("59.80\n2.99\n62.79", Host.texts(totals).trim());   // ordered
    }

    @Test
    public void shopHistoryIsDownloadedAndShowsPastDocumentsAndOrders() throws Exception {
        // an out-of-plan shop: the synchronisation does not bring its history
        server = reseed(server, seed -> {
            // With its plan row gone and out_of_plan set, shop 701 of project 1 is reached through
            // the out-of-plan list.
            seed.getAsJsonArray("plan").remove(seedRow(seed, "plan", 9001, 0));
            seedRow(seed, "localizations", 701, 1).addProperty("out_of_plan", 1);
        });
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        chooseProject(main, 1);
        Host.click(main.getWindow().getDecorView(), R.id.mainOutOfPlan);
        Activity shops = Host.next(main);
        tapRow(shops.findViewById(R.id.notPlannedVisitsList), 701);
        VisitActivity visit = (VisitActivity) Host.next(shops);
        TextView refresh = visit.findViewById(R.id.visitTVRefreshHistory);
        ViewGroup past = visit.findViewById(R.id.visitPastDocumentsGroupInnerLay);
        assertEquals(visit.getString(R.string.history_download), refresh.getText().toString());
        assertEquals(0, past.getChildCount());
        refresh.performClick();
        // Runs the download screen with no user steps; afterwards the link reads "refresh" and the
        // past documents are listed.
        Host.runForResult(visit, null);
        assertEquals(visit.getString(R.string.history_refresh), refresh.getText().toString());
        assertTrue(Host.texts(past).contains("FV/07/0014\n69.90PLN\nFV/07/0012\n100.00PLN\nHurtownia Mleczna Sp.j."));

        tap(past, "FV/07/0012");
        Activity document = Host.next(visit);
        String texts = Host.texts(document.getWindow().getDecorView());
        assertTrue(texts, texts.contains("FV/07/0012") && texts.contains("PHU Lipa Maria Lis") && texts.contains("95.24\n4.76\n100.00")
                && texts.contains("przelew"));   // payment_way 1
        ((View) document.findViewById(R.id.documentIMGAddProducts).getParent()).performClick();
        texts = Host.texts(Host.next(document).getWindow().getDecorView());
        // The past invoice's lines show the product and its quantity of 30.
        assertTrue(texts, texts.contains("Mleko 3,2% 1 l") && texts.contains("30"));

        tap(past, "Hurtownia Mleczna Sp.j.");
        texts = Host.texts(Host.next(visit).getWindow().getDecorView());
        // The past order's row opens its screen with its note, its product and totals of 142.38 +
        // 7.12 = 149.50.
        assertTrue(texts, texts.contains("Dostawa rano") && texts.contains("Jogurt naturalny 400 g") && texts.contains("142.38\n7.12\n149.50"));
    }
}
