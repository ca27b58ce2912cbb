/*
 * Drives the app end to end under Robolectric and checks the text the printer received, read
 * through printed(). Each test logs in, opens the visit for shop 701 and saves documents or a
 * filled form. It then answers the print dialogs in the order the print screen asks them: printer
 * choice first, then copy, tear-off or error prompts. setUp builds a fresh Host for each test.
 * Tests that change seed data replace server with the result of reseed, and tearDown stops
 * whichever server is current.
 */
package com.lorlavio.sfa;

import static com.lorlavio.sfa.DocumentJobsTest.MAC;
import static com.lorlavio.sfa.DocumentJobsTest.addDocument;
import static com.lorlavio.sfa.DocumentJobsTest.answer;
import static com.lorlavio.sfa.DocumentJobsTest.bluetooth;
import static com.lorlavio.sfa.DocumentJobsTest.invoiceNo;
import static com.lorlavio.sfa.DocumentJobsTest.lines;
import static com.lorlavio.sfa.DocumentJobsTest.openVisit;
import static com.lorlavio.sfa.DocumentJobsTest.printed;
import static com.lorlavio.sfa.DocumentJobsTest.qty;
import static com.lorlavio.sfa.DocumentJobsTest.question;
import static com.lorlavio.sfa.DocumentJobsTest.reseed;
import static com.lorlavio.sfa.DocumentJobsTest.seedRow;
import static com.lorlavio.sfa.DocumentJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.form.FormJobsTest;
import com.sewoo.port.android.BluetoothPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Consumer;

import stub.backend.BackendServer;

/** Printing a document and the visit audit on the printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
    private Host host;
    /**
     * Reassigned by reseed in some tests, so it always names the server the app is talking to at
     * teardown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.server;
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the server is stopped even when an
        // assertion throws.
        server.stop();
    }

    /** Picks the paired printer from the list the print screen shows. */
    static String choosePrinter() {
        // The dialog text is read before the click so the caller can check the prompt that came
        // with the printer list.
        String texts = Host.texts(question().getWindow().getDecorView());
        // Item 0 is the first listed printer, and idle() lets the click's queued work finish
        // before the next dialog is looked up.
        shadowOf(question().getListView()).performItemClick(0);
        Host.idle();
        return texts;
    }

    @Test
    public void invoiceIsPrintedWithCopyAndCashReceiptThenReceiptOnTheRememberedPrinter() throws Exception {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        bluetooth(true, "");
        VisitActivity visit = openVisit(main, 701);
        addDocument(visit, doc -> {
            lines(doc, list -> qty(list, 2, 2));
            Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
            Host.runForResult(doc, print -> {
                // After the printer choice, three prompts are accepted in turn: a copy, the
                // tear-off, then a second copy, which matches the invoice and cash receipt pairs
                // counted below.
                assertTrue(choosePrinter().contains(print.getString(R.string.select_printer)));
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(print.getString(R.string.message_print_document_copy)));
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(print.getString(R.string.message_tear_off_page_to_continue)));
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(print.getString(R.string.message_print_document_copy)));
            });
        });
        // The saved invoice is looked up by type and the number 15, the same number invoiceNo(15)
        // formats for the printout.
        assertEquals(Document.STATUS_PRINTED, App.getInstance().getDb().getDocument(Document.TYPE_INVOICE, 15).status);
        // Choosing the printer also stores its MAC, which the later receipt relies on to skip the
        // list.
        assertEquals(MAC, App.getPrinterMACAddr());
        String out = printed();
        // the original and the copy, then the cash receipt (KP) and its copy, Polish letters in the printer's code page
        assertEquals(2, out.split("Faktura " + invoiceNo(15), -1).length - 1);
        assertEquals(2, out.split("Pokwitowanie odbioru got\u00f3wki", -1).length - 1);
        assertTrue(out.contains("Polmlek Dystrybucja Sp. z o.o.\r\nul. Mleczna 12\r\n02-222 Warszawa"));
        assertTrue(out.contains("PHU Lipa Maria Lis\r\nul. Lipowa 5"));
        assertTrue(out.contains("Mas\u00b3o ekstra 200 g"));
        // The issue date is printed in the default locale's date format for today.
        assertTrue(out.contains("Data wystawienia: " + DateFormat.getDateInstance().format(new Date())));

        tap(visit.getWindow().getDecorView(), visit.getString(R.string.r2_add_document));   // the visit is saved already
        Host.runForResult(visit, doc -> {
            ((Spinner) doc.findViewById(R.id.documentSPDocumentType)).setSelection(1);   // a receipt
            lines(doc, list -> qty(list, 0, 1));
            Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
            // the printer chosen before is used at once; no copy
            Host.runForResult(doc, print -> assertTrue(answer(DialogInterface.BUTTON_NEGATIVE)
                    .contains(print.getString(R.string.message_print_document_copy))));
        });
        // printed() holds everything sent so far, so cutting off the invoice output's length
        // leaves only the receipt.
        String receipt = printed().substring(out.length());
        // %1$ty and %1$tm both read the same Date, giving the two-digit year and the month.
        assertTrue(receipt.contains(String.format("Paragon PA/07/%1$ty/%1$tm/004", new Date())));
        assertEquals(1, receipt.split("Paragon ", -1).length - 1);
        // A receipt prints without the cash-receipt slip.
        assertTrue(!receipt.contains("Pokwitowanie"));
    }

    @Test
    public void aSewooCopyThatNeverReachesThePrinterIsReportedAsAPrintingError() throws Exception {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        bluetooth(true, "LK-P30");
        VisitActivity visit = openVisit(main, 701);
        addDocument(visit, doc -> {
            ((Spinner) doc.findViewById(R.id.documentSPDocumentType)).setSelection(1);   // a receipt
            lines(doc, list -> qty(list, 0, 1));
            Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
            Host.runForResult(doc, print -> {
                choosePrinter();
                question();   // the original is out; the printer is switched off before the copy
                // The copy is then sent with the printer reported differently and its port
                // disconnected, so it cannot be delivered.
                bluetooth(true, null);
                try {
                    BluetoothPort.getInstance().disconnect();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(print.getString(R.string.message_print_document_copy)));
                // After the copy is accepted, the next prompt must be the printing error, and it
                // is declined.
                assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains(print.getString(R.string.printing_error)));
            });
        });
        // Only the original receipt reached the printer.
        assertEquals(1, printed().split("Paragon ", -1).length - 1);
    }

    @Test
    public void goodsReceiptsForAShopWithoutTaxNumberArePrintedOnBothPrinters() throws Exception {
        // Removes taxno from the seeded localization row for 701, the shop the visit opens.
        server = reseed(server, seed -> seedRow(seed, "localizations", 701, 1).remove("taxno"));
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        bluetooth(true, "LK-P30");
        VisitActivity visit = openVisit(main, 701);
        // Shared by both saves; the printer list is shown only while no printer MAC is remembered,
        // so the first run chooses one and the second reuses it.
        Consumer<Activity> goodsReceipt = doc -> {
            ((Spinner) doc.findViewById(R.id.documentSPDocumentType)).setSelection(2);
            lines(doc, list -> qty(list, 0, 1));
            Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
            Host.runForResult(doc, print -> {
                if (App.getPrinterMACAddr() == null) {
                    choosePrinter();
                }
                assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains(print.getString(R.string.message_print_document_copy)));
            });
        };
        addDocument(visit, goodsReceipt);
        bluetooth(true, "");   // then a Zebra printer
        tap(visit.getWindow().getDecorView(), visit.getString(R.string.r2_add_document));
        // The visit is already saved, so the second document is added from the visit screen.
        Host.runForResult(visit, goodsReceipt);
        String out = printed();
        // Each printout names the shop once, so two printers give two occurrences.
        assertEquals(2, out.split("PHU Lipa Maria Lis", -1).length - 1);
        // A missing tax number must not be printed as the text null.
        assertTrue(!out.contains("null"));
    }

    @Test
    public void visitAuditIsPrintedTwiceWithHeaderLogoAnswersProductsAndFooter() throws Exception {
        server = reseed(server, seed -> {
            // Sets print_report_products on the project options to 2 for this run.
            seedRow(seed, "projects", 1, 0).getAsJsonObject("options").addProperty("print_report_products", 2);
            // Question 1007 is marked for printing with copy_answer on, which puts the shop area
            // answer into the audit.
            JsonObject area = seedRow(seed, "questions", 1007, 1);   // printed, last answer kept
            area.addProperty("print", true);
            area.addProperty("copy_answer", true);
        });
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        bluetooth(true, "LK-P30");
        VisitActivity visit = openVisit(main, 701);
        FormJobsTest.press(visit.getWindow().getDecorView(), "Produkty");
        Host.runForResult(visit, form -> {
            for (String name : new String[] {"Mleko", "Jogurt", "Masło", "Ser", "Kefir"}) {   // Masło and Ser not on the shelf
                boolean missing = name.equals("Masło") || name.equals("Ser");
                // The "no" radio is clicked for missing products and "yes" for the rest, so the
                // audit can list only the missing ones.
                FormJobsTest.row(form, name, 1).findViewById(missing ? R.id.listItemRadioRBNo : R.id.listItemRadioRBYes).performClick();
            }
            FormJobsTest.press(form.getWindow().getDecorView(), "Zapisz");
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);   // the summary
        });
        Host.click(visit.getWindow().getDecorView(), R.id.visitBTPrint);
        // The audit asks only for the printer; no copy prompt is answered, yet two copies are
        // printed.
        Host.runForResult(visit, print -> choosePrinter());
        String out = printed();
        // The limit -1 split gives an empty piece before the first title plus one piece per copy,
        // so a length of 3 means exactly two copies.
        String[] copies = out.split("Raport z wizyty\n", -1);
        assertEquals(3, copies.length);
        // The logo bitmap comes right after the title.
        assertTrue(copies[1].startsWith("[bitmap"));
        assertTrue(copies[1].contains("SklepSklep Pod Lip\u0086\n"));
        assertTrue(copies[1].contains("Powierzchnia sklepu (m\u00b2)120\n"));
        // Two pieces means the product name appears exactly once.
        assertEquals(2, copies[1].split("Mas\u0092o ekstra 200 g", -1).length);   // answered no: listed once
        assertTrue(!copies[1].contains("Mleko"));   // answered yes
        assertTrue(copies[1].contains("Dzi\u0091kujemy za wsp\u00a2\u0092prac\u0091"));
        // Trimming ignores the spacing around each copy, so otherwise the two copies must be
        // identical.
        assertEquals(copies[1].trim(), copies[2].trim());
    }
}
