/*
 * Exercises a visit's forms the way a user reaches them. openVisit or correctVisit logs in and
 * opens a visit. press, row and enter then drive buttons, list rows and text dialogs. showCode
 * draws a generated barcode into the scanner screen's camera frame, and print follows the print
 * screen to the file the paired printer writes. After each save the tests read the app's SQLite
 * database through query and compare rows as pipe-separated lines. Each test gets a fresh Host,
 * built before it and stopped after it, and several helpers are public so that other tests can
 * reuse them.
 */
package com.lorlavio.sfa.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.bluetooth.BluetoothAdapter;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lorlavio.sfa.App;
import com.lorlavio.sfa.Host;
import com.lorlavio.sfa.MainActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.camera.CameraPreview;
import com.lorlavio.ui.SearchPanel;
import com.lorlavio.ui.SearchableSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.function.Consumer;

/** The visit's forms: opened from a planned visit as a user opens them, answered through their rows. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
    /**
     * Bluetooth address of the only bonded device. print derives the output file name from it,
     * with colons turned into dashes.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in and opens the planned visit at the given position of today's list. */
    public static Activity openVisit(int position) {
        // The camera permission is granted before login because the forms open the scanner screen.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        // The click passes the child view, position and id as a tap would. Host.next then returns
        // the visit screen that the main screen started.
        visits.performItemClick(visits.getChildAt(position), position, visits.getItemIdAtPosition(position));
        Activity visit = Host.next(main);
        Host.closePopups();
        return visit;
    }

    /** Clicks the button showing this text. */
    public static void press(View root, String text) {
        // Only touchable views are searched, and the text must match in full, so "+" finds a
        // button reading exactly "+". The first match is clicked.
        for (View v : root.getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
                Host.idle();
                return;
            }
        }
        // The failure message lists the screen's texts so that a wrong label can be seen.
        throw new AssertionError("no button " + text + " in\n" + Host.texts(root));
    }

    /** Scrolls the form's list to the row showing this text and returns the row {@code below} rows under it. */
    public static View row(Activity form, String text, int below) {
        ListView list = form.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // A ListView holds only its visible rows as children, so each position is selected in
            // turn and the current children are searched. The bound keeps j + below inside the
            // shown children: with 5 children and below 1, only j 0 to 3 are checked.
            list.setSelection(i);
            Host.idle();
            for (int j = 0; j + below < list.getChildCount(); j++) {
                if (Host.texts(list.getChildAt(j)).contains(text)) {
                    return list.getChildAt(j + below);
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static View row(Activity form, String text) {
        return row(form, text, 0);
    }

    /** Types into the text dialog the field opens, and confirms it. */
    static void enter(View field, String text) {
        field.performClick();
        Host.idle();
        // The field opens a dialog holding one EditText. Its text is set directly and the positive
        // button confirms it.
        Host.find(Host.dialog().getWindow().getDecorView(), EditText.class).setText(text);
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The camera of the scanner screen shows a code: one preview frame with it drawn in. */
    static void showCode(Activity scanner, BarcodeFormat format, String code) {
        // The camera's preview size sets both the size the code is drawn at and the size of the
        // frame.
        Camera camera = Host.find(scanner.getWindow().getDecorView(), CameraPreview.class).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            BitMatrix m = new MultiFormatWriter().encode(code, format, size.width, size.height);
            // A YUV 4:2:0 frame is width*height luma bytes plus half as many chroma bytes; 640x480
            // gives 460800 bytes. Only the luma plane is filled, with 0 for dark modules and 255
            // for light ones.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
        } catch (Exception e) {
            // Encoding errors, such as a code invalid for the format, fail the test directly.
            throw new AssertionError(e);
        }
    }

    /** A paired CPCL printer (it reports no name), Bluetooth on. */
    static void pairPrinter() {
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Exactly one bonded device is set, so the app has a single printer to choose from.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(PRINTER)));
    }

    /** Prints on the screen the visit opened: picks the printer if asked, declines the copy; returns what the printer got. */
    static String print(Activity visit) throws Exception {
        Activity print = Host.next(visit);
        // Progress dialogs are skipped; the wait ends at the first dialog that needs an answer.
        Host.waitFor(() -> Host.dialog().isShowing() && !(Host.dialog() instanceof ProgressDialog));
        // A dialog with a list is the printer chooser, and its first entry is taken. Otherwise
        // this step is skipped.
        if (((AlertDialog) Host.dialog()).getListView() != null) {
            shadowOf(((AlertDialog) Host.dialog()).getListView()).performItemClick(0);
        }
        // The copy question is answered negatively, and the test then waits for the print screen
        // to finish before reading the output.
        Host.waitFor(() -> Host.texts(Host.dialog().getWindow().getDecorView()).contains("kopię"));
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(print::isFinishing);
        // For PRINTER this reads printer-00-11-22-33-44-55.txt. ISO-8859-1 maps each byte to one
        // char, so the raw printer bytes survive.
        File out = new File(App.getInstance().getFilesDir(), "printer-" + PRINTER.replace(':', '-') + ".txt");
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The rows a query gives, as "a|b" lines. */
    public static String query(String sql) {
        // The database is opened read-only, so queries cannot change what the app wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath("CompanionSFA.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined with '|' and every row ends with '\n'. The row (1005, 0,
                    // 'Prosi o plakaty') gives "1005|0|Prosi o plakaty\n", and no rows give an
                    // empty string.
                    sb.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                sb.append('\n');
            }
        }
        db.close();
        return sb.toString();
    }

    @Test
    public void questionnaireIsAnsweredInEveryKindOfRowAndWritten() {
        // Visit 1's answers are stored under localization_id 701, as the query below expects.
        Activity visit = openVisit(1);
        press(visit.getWindow().getDecorView(), "Ankieta");
        Host.runForResult(visit, form -> {
            // The dependant spinner stays disabled until the question it depends on is answered
            // yes.
            assertFalse(Host.find(row(form, "Gdzie stoi lodówka?"), SearchableSpinner.class).isEnabled());
            row(form, "Czy sklep ma lodówkę").findViewById(R.id.listItemRadioRBYes).performClick();
            Host.find(row(form, "Gdzie stoi lodówka?"), SearchableSpinner.class).performClick();
            // The spinner opens a dialog whose list item at position 2 is chosen.
            Host.find(Host.dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 0);
            View shelves = row(form, "Liczba półek");
            press(shelves, "+");
            press(shelves, "+");
            enter(row(form, "Uwagi kierownika").findViewById(R.id.listItemTextfieldETAnswer), "Prosi o plakaty");
            // The date picker takes a zero-based month, so 2026, 11, 24 is stored as 2026-12-24.
            row(form, "Data następnej").findViewById(R.id.listItemTextfieldETAnswer).performClick();
            ((DatePickerDialog) Host.dialog()).updateDate(2026, 11, 24);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            // 7 and 30 are stored zero-padded as 07:30.
            row(form, "Godzina otwarcia").findViewById(R.id.listItemTextfieldETAnswer).performClick();
            ((TimePickerDialog) Host.dialog()).updateTime(7, 30);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            ((EditText) row(form, "Cena mleka").findViewById(R.id.listItemTextfieldETAnswer)).setText("3.49");
            View phone = row(form, "Telefon kierownika");
            // A long click on the phone field starts ACTION_CALL with the number as tel: data,
            // which is checked and not run.
            phone.findViewById(R.id.listItemTextfieldETAnswer).performLongClick();
            Intent call = shadowOf(form).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL + " tel:601 222 333", call.getAction() + " " + call.getData());
            // The phone row's scanner button opens the scanner, and the QR text shown to it is
            // stored as an answer.
            phone.findViewById(R.id.listItemButtonScanner).performClick();
            Host.runForResult(form, scanner -> showCode(scanner, BarcodeFormat.QR_CODE, "NAKLEJKA-0701"));
            press(form.getWindow().getDecorView(), "Zapisz");
        });
        // Rows are ordered by question id; answers not given by a number show answer_num 0.
        assertEquals("1002|1|\n1003|2|\n1004|2|\n1005|0|Prosi o plakaty\n1008|0|2026-12-24\n1009|0|07:30\n1010|0|\n1016|0|NAKLEJKA-0701\n1017|0|3.49\n",
                query("select question_id, answer_num, answer_text from general_answers_tab where localization_id=701 order by question_id"));
        press(visit.getWindow().getDecorView(), "Zapisz");
        // The questionnaire is complete, so the missing-data message names only the remaining
        // sections.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(visit.getString(R.string.missing_data_in_sections_fill_in_section, "Produkty, POS, gratisy")));
    }

    /** A required answer missing: back to the form, or a working copy that leaves the section unfilled; a "no" hides its dependant. */
    @Test
    public void invalidQuestionnaireGoesBackOrIsKeptAsAWorkingCopy() {
        Activity visit = openVisit(1);
        View screen = visit.getWindow().getDecorView();
        String missing = visit.getString(R.string.missing_data_in_sections_fill_in_section, "ankieta, Produkty, POS, gratisy");
        press(screen, "Ankieta");
        Host.runForResult(visit, form -> {
            // The first save, with required answers missing, asks whether to go back or keep a
            // working copy. The positive answer returns to the form, which stays open.
            press(form.getWindow().getDecorView(), "Zapisz");
            assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(form.getString(R.string.enter_highlighted_data_or_save_as_working_copy)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertFalse(form.isFinishing());
            press(form.getWindow().getDecorView(), "Zapisz");
            // The negative answer keeps a working copy: the form closes and question 1002 is
            // stored with 0.
            Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        });
        assertEquals("1002|0\n", query("select question_id, answer_num from general_answers_tab where question_id=1002"));
        press(screen, "Zapisz");
        // A working copy still leaves the questionnaire listed as missing.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(missing));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        press(screen, "Ankieta");
        Host.runForResult(visit, form -> {
            row(form, "Czy sklep ma lodówkę").findViewById(R.id.listItemRadioRBYes).performClick();
            Host.find(row(form, "Gdzie stoi lodówka?"), SearchableSpinner.class).performClick();
            Host.find(Host.dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
            // Switching back to no disables the dependant spinner again, and the spinner's stored
            // answer becomes 0.
            row(form, "Czy sklep ma lodówkę").findViewById(R.id.listItemRadioRBNo).performClick();
            assertFalse(Host.find(row(form, "Gdzie stoi lodówka?"), SearchableSpinner.class).isEnabled());
            press(form.getWindow().getDecorView(), "Zapisz");
        });
        assertEquals("1002|2\n1003|0\n", query("select question_id, answer_num from general_answers_tab where question_id in (1002, 1003) order by 1"));
        press(screen, "Zapisz");
        // After a valid save, the questionnaire drops out of the missing list.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(missing.replace("ankieta, ", "")));
    }

    @Test
    public void productsAreSearchedScannedAndSummedUpBeforeSaving() {
        Activity visit = openVisit(1);
        press(visit.getWindow().getDecorView(), "Produkty");
        Host.runForResult(visit, form -> {
            ListView list = form.findViewById(R.id.listView);
            SearchPanel search = form.findViewById(R.id.searchPanel);
            Host.find(search, EditText.class).setText("maslo");
            // The search panel's second child runs the search. The third child is clicked later,
            // before the scan and before all products are answered.
            search.getChildAt(1).performClick();
            Host.idle();
            assertEquals(3, list.getCount());
            // A long click opens the product's detail screen. Its dialog lists name, price,
            // percentage, code and description, one per line.
            list.getChildAt(0).performLongClick();
            Host.next(form);
            assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Masło ekstra 200 g\n6.99\n5%\n5901234123471\nMasło 82%"));
            search.getChildAt(2).performClick();
            press(form.getWindow().getDecorView(), "Skanuj");
            // The EAN-13 code drawn to the scanner marks the scanned product's row yes, without
            // changing the number of rows shown.
            Host.runForResult(form, scanner -> showCode(scanner, BarcodeFormat.EAN_13, "5901234123464"));
            assertEquals(3, list.getCount());
            assertTrue(((RadioButton) row(form, "Jogurt", 1).findViewById(R.id.listItemRadioRBYes)).isChecked());
            search.getChildAt(2).performClick();
            Host.idle();
            for (String name : new String[] {"Mleko", "Masło", "Ser", "Kefir"}) {
                // The row below each name holds its yes and no buttons. Names starting with M get
                // no and the others get yes.
                row(form, name, 1).findViewById(name.startsWith("M") ? R.id.listItemRadioRBNo : R.id.listItemRadioRBYes).performClick();
            }
            // Two rows under Kefir is its quantity picker.
            press(row(form, "Kefir", 2), "+");
            press(form.getWindow().getDecorView(), "Zapisz");
            String summary = Host.texts(Host.dialog().getWindow().getDecorView());
            // The summary counts answered products over all and over mandatory ones, then lists
            // the unavailable products, mandatory ones under their threshold and others under
            // their category.
            assertTrue(summary, summary.contains("Wszystkie 3/5\nObowiązkowe 0/2\nProdukty niedostępne:\nMleko 3,2% 1 l\nMasło ekstra 200 g\n"
                    + "Niedostępne produkty obowiązkowe:\nPróg: 10\n - Mleko 3,2% 1 l\n\nBez kategorii\n - Masło ekstra 200 g"));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        // The self-join pairs each product's answer to question 1011 with its answer to 1012,
        // giving one line per product.
        assertEquals("101|2|0\n102|1|0\n103|2|0\n104|1|0\n105|1|1\n", query("select a.product_id, a.answer_num, b.answer_num from product_answers_tab a "
                + "join product_answers_tab b using (product_id) where a.question_id=1011 and b.question_id=1012 order by 1"));
    }

    /** Gratis and POS WZ: quantities held to stock, "print WZ?" numbers and prints the document, deleting it clears both; no quantity, no WZ. */
    @Test
    public void gratisAndPosWzAreNumberedPrintedAndDeleted() throws Exception {
        pairPrinter();
        Activity visit = openVisit(1);
        GregorianCalendar today = new GregorianCalendar();
        // %ty and %tm give the two-digit year and month of today, so the expected WZ number
        // follows the current date.
        wz(visit, "Gratisy", "Długopis", "Magnes", String.format("WZG/07/%ty/%tm/007", today, today), "gratis", -5, "ugopis z logo100");
        wz(visit, "POS", "Plakat", "Wobbler", String.format("WZP/07/%ty/%tm/003", today, today), "pos", -6, "Plakat A25");
    }

    /**
     * Runs one section's WZ cycle. It fills and saves the section, prints and checks the WZ,
     * deletes it, saves again with emptied quantities and finally checks the stock limit once
     * more.
     */
    private static void wz(Activity visit, String section, String first, String second, String number, String table, int qty, String line) throws Exception {
        View screen = visit.getWindow().getDecorView();
        press(screen, section);
        Host.runForResult(visit, form -> {
            typeOverStock(form, first);
            press(row(form, second), "+");
            press(form.getWindow().getDecorView(), "Zapisz");
            // A save with quantities asks whether to print a WZ. Accepting it numbers the document
            // and starts printing.
            assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(form.getString(R.string.message_should_print_wz)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        String printed = print(visit);
        // The number must end a printed line with CRLF, and the item line must appear in the
        // output.
        assertTrue(printed.contains(number + "\r\n") && printed.contains(line));
        assertTrue(Host.texts(screen).contains(number));
        // The delete icon sits beside the document's text in the same parent. The positive answer
        // confirms the deletion.
        ViewGroup doc = (ViewGroup) Host.find(visit.findViewById(R.id.visitDocumentsGroupInnerLay), TextView.class).getParent();
        Host.find(doc, ImageView.class).performClick();
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Host.texts(screen).contains(number));
        // Deleting the WZ resets both quantities to 0.
        assertEquals("0\n0\n", query("select answer_num from " + table + "_answers_tab where question_id=" + qty));
        press(screen, section);   // saved with the quantities emptied: no WZ is numbered or printed
        Host.runForResult(visit, form -> {
            // Each quantity field is emptied; the empty field is stored as -1.
            for (String item : new String[] {first, second}) {
                ((EditText) row(form, item).findViewById(R.id.listItemNumberPickerETNumber)).setText("");
            }
            press(form.getWindow().getDecorView(), "Zapisz");
        });
        assertEquals("-1\n-1\n", query("select answer_num from " + table + "_answers_tab where question_id=" + qty));
        assertEquals(FormActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());   // the newest
        assertFalse(Host.texts(screen).contains(number.substring(0, 4)));
        press(screen, section);   // the emptied rows give no stock back
        Host.runForResult(visit, form -> {
            // After the emptied save, the quantity is still capped at the stock, so emptied rows
            // return nothing to it.
            typeOverStock(form, first);
            form.finish();
        });
    }

    /** Types 150 in the item's quantity; the field holds the stock (5 posters, 100 of the others). */
    private static void typeOverStock(Activity form, String item) {
        EditText typed = row(form, item).findViewById(R.id.listItemNumberPickerETNumber);
        typed.setText("150");
        // Typing 150 is held to the stock: 5 for Plakat and 100 for every other item.
        assertEquals(item.equals("Plakat") ? "5" : "100", typed.getText().toString());
    }

    /** The phone's GPS reports a fix. */
    static void fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.24);
        fix.setLongitude(21.09);
        // The fix is stamped with the current time, so the visit does not treat it as stale.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.idle();
    }

    /** Logs in and opens the visit to correct (project 2, forced start position given), as the user does there; location is on. */
    public static void correctVisit(Consumer<Activity> user) {
        // The camera, location and storage permissions are granted before login, and both location
        // providers are enabled, so the corrected visit can take a fix and open its screens.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, true);
        }
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // The correction list opens from the view tagged toCorrectBtn, and its first visit is
        // opened.
        main.getWindow().getDecorView().findViewWithTag("toCorrectBtn").performClick();
        Host.idle();
        Activity list = Host.next(main);
        ListView visits = list.findViewById(R.id.mainListViewPlannedVisits);
        visits.performItemClick(visits.getChildAt(0), 0, visits.getItemIdAtPosition(0));
        Host.runForResult(list, visit -> {
            // The opening dialog is confirmed, then the screen started from the visit receives a
            // fix. The callback runs only once no dialog is showing.
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.runForResult(visit, wait -> fix());
            Host.waitFor(() -> !Host.dialog().isShowing());
            user.accept(visit);
        });
    }

    /** The list of a form embedded in the visit. */
    static ListView embedded(Activity visit, int placeholder) {
        // The placeholder's first child is the embedded form's ListView.
        return (ListView) ((ViewGroup) visit.findViewById(placeholder)).getChildAt(0);
    }

    @Test
    public void shopQuestionsAreAnsweredInTheVisitAndWrittenWithIt() {
        Activity visit = openVisit(1);
        ListView shop = embedded(visit, R.id.locFormFragmentPlaceholder);
        // The embedded shop form shows exactly these two questions.
        assertEquals("Opis dojazdu\nPowierzchnia sklepu (m²)\n", Host.texts(shop));
        enter(shop.getChildAt(0).findViewById(R.id.listItemTextfieldETAnswer), "Brama od podwórza");
        ((EditText) shop.getChildAt(1).findViewById(R.id.listItemTextfieldETAnswer)).setText("85.5");
        // Hiding the embedded form writes both shop answers under localization 701.
        press(visit.getWindow().getDecorView(), "Ukryj");
        assertEquals("1006|Brama od podwórza\n1007|85.5\n", query("select question_id, answer_text from localization_answers_tab where localization_id=701 order by 1"));
    }

    /** "Shop closed": the sections then go unchecked (here the photos missing), only the closed-shop form is validated and written. */
    @Test
    public void closedShopValidatesOnlyItsFormAndSkipsTheSections() {
        correctVisit(visit -> {
            View screen = visit.getWindow().getDecorView();
            press(screen, "Zdjęcia");
            // The first photo is deleted and the grid saved, so the visit lacks the photos it
            // needs.
            Host.runForResult(visit, photos -> {
                ((ViewGroup) photos.findViewById(R.id.photosGrid)).getChildAt(0).findViewById(R.id.photoIMGDelete).performClick();
                Host.click(photos.getWindow().getDecorView(), R.id.photosBTSave);
            });
            // With the shop open, the save is refused with the photos message.
            press(screen, "Zapisz");
            assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(visit.getString(R.string.e_photos)));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            ListView closed = embedded(visit, R.id.locClosedFragmentPlaceholder);
            // Answering yes to the closed-shop question and giving a reason lets the save through
            // despite the missing photos.
            closed.getChildAt(0).findViewById(R.id.listItemRadioRBYes).performClick();
            enter(closed.getChildAt(1).findViewById(R.id.listItemTextfieldETAnswer), "Remont");
            press(screen, "Zapisz");
            assertTrue(visit.isFinishing());
        });
        // Only the closed-shop answers, 2007 and 2008, are written, and the visit report is marked
        // validated.
        assertEquals("2007|1|\n2008|0|Remont\n", query("select question_id, answer_num, answer_text from general_answers_tab where localization_id=712 and question_id>2006 order by 1"));
        assertEquals("1\n", query("select validated from visit_reports_tab where _id=9601"));
    }
}
