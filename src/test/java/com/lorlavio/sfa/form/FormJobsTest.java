package com.lorlavio.sfa.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lorlavio.sfa.App;
import com.lorlavio.sfa.Host;
import com.lorlavio.sfa.MainActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.camera.CameraPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit's forms (jobs 14-18): opened from a planned visit as a user opens them, answered through their rows. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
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
    static Activity openVisit(int position) {
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        visits.performItemClick(visits.getChildAt(position), position, visits.getItemIdAtPosition(position));
        Activity visit = Host.next(main);
        Host.closePopups();
        return visit;
    }

    /** Clicks the button showing this text. */
    static void press(View root, String text) {
        for (View v : root.getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no button " + text + " in\n" + Host.texts(root));
    }

    /** Scrolls the form's list to the row showing this text and returns the row {@code below} rows under it. */
    static View row(Activity form, String text, int below) {
        ListView list = form.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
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

    static View row(Activity form, String text) {
        return row(form, text, 0);
    }

    /** Types into the text dialog the field opens, and confirms it. */
    static void enter(View field, String text) {
        field.performClick();
        Host.idle();
        Host.find(Host.dialog().getWindow().getDecorView(), EditText.class).setText(text);
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The camera of the scanner screen shows a code: one preview frame with it drawn in. */
    static void showCode(Activity scanner, BarcodeFormat format, String code) {
        Camera camera = Host.find(scanner.getWindow().getDecorView(), CameraPreview.class).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            BitMatrix m = new MultiFormatWriter().encode(code, format, size.width, size.height);
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The rows a query gives, as "a|b" lines. */
    static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath("CompanionSFA.db").getPath(), null, 0);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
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
        Activity visit = openVisit(1);
        press(visit.getWindow().getDecorView(), "Ankieta");
        Host.runForResult(visit, form -> {
            View fridge = row(form, "Gdzie stoi lodówka?");
            assertFalse(Host.find(fridge, com.lorlavio.ui.SearchableSpinner.class).isEnabled());
            row(form, "Czy sklep ma lodówkę").findViewById(R.id.listItemRadioRBYes).performClick();
            fridge = row(form, "Gdzie stoi lodówka?");
            Host.find(fridge, com.lorlavio.ui.SearchableSpinner.class).performClick();
            ListView options = Host.find(Host.dialog().getWindow().getDecorView(), ListView.class);
            Host.idle();
            options.performItemClick(null, 2, 0);
            View shelves = row(form, "Liczba półek");
            press(shelves, "+");
            press(shelves, "+");
            enter(row(form, "Uwagi kierownika").findViewById(R.id.listItemTextfieldETAnswer), "Prosi o plakaty");
            row(form, "Data następnej").findViewById(R.id.listItemTextfieldETAnswer).performClick();
            ((DatePickerDialog) Host.dialog()).updateDate(2026, 11, 24);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            row(form, "Godzina otwarcia").findViewById(R.id.listItemTextfieldETAnswer).performClick();
            ((TimePickerDialog) Host.dialog()).updateTime(7, 30);
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            ((EditText) row(form, "Cena mleka").findViewById(R.id.listItemTextfieldETAnswer)).setText("3.49");
            View phone = row(form, "Telefon kierownika");
            phone.findViewById(R.id.listItemTextfieldETAnswer).performLongClick();
            Intent call = shadowOf(form).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL + " tel:601 222 333", call.getAction() + " " + call.getData());
            phone.findViewById(R.id.listItemButtonScanner).performClick();
            Host.runForResult(form, scanner -> showCode(scanner, BarcodeFormat.QR_CODE, "NAKLEJKA-0701"));
            press(form.getWindow().getDecorView(), "Zapisz");
        });
        assertEquals("1002|1|\n1003|2|\n1004|2|\n1005|0|Prosi o plakaty\n1008|0|2026-12-24\n1009|0|07:30\n1010|0|\n1016|0|NAKLEJKA-0701\n1017|0|3.49\n",
                query("select question_id, answer_num, answer_text from general_answers_tab where project_id=1 and localization_id=701 order by question_id"));
    }

    @Test
    public void invalidQuestionnaireGoesBackOrIsKeptAsAWorkingCopy() {
        Activity visit = openVisit(1);
        View screen = visit.getWindow().getDecorView();
        press(screen, "Ankieta");
        Host.runForResult(visit, form -> {
            press(form.getWindow().getDecorView(), "Zapisz");
            System.out.println("DIALOG1 " + Host.texts(Host.dialog().getWindow().getDecorView()));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertFalse(form.isFinishing());
            press(form.getWindow().getDecorView(), "Zapisz");
            Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        });
        System.out.println("ROWS " + query("select question_id, answer_num, answer_text from general_answers_tab where project_id=1 and localization_id=701 order by question_id"));
        press(screen, "Zapisz");
        System.out.println("DIALOG2 " + Host.texts(Host.dialog().getWindow().getDecorView()));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        press(screen, "Ankieta");
        Host.runForResult(visit, form -> {
            View fridge = row(form, "Czy sklep ma lodówkę");
            fridge.findViewById(R.id.listItemRadioRBYes).performClick();
            assertTrue(Host.find(row(form, "Gdzie stoi lodówka?"), com.lorlavio.ui.SearchableSpinner.class).isEnabled());
            row(form, "Czy sklep ma lodówkę").findViewById(R.id.listItemRadioRBNo).performClick();
            assertFalse(Host.find(row(form, "Gdzie stoi lodówka?"), com.lorlavio.ui.SearchableSpinner.class).isEnabled());
            press(form.getWindow().getDecorView(), "Zapisz");
        });
        System.out.println("ROWS2 " + query("select question_id, answer_num, answer_text from general_answers_tab where project_id=1 and localization_id=701 order by question_id"));
        press(screen, "Zapisz");
        System.out.println("DIALOG3 " + Host.texts(Host.dialog().getWindow().getDecorView()));
    }

    @Test
    public void productsAreSearchedScannedAndSummedUpBeforeSaving() {
        Activity visit = openVisit(1);
        press(visit.getWindow().getDecorView(), "Produkty");
        Host.runForResult(visit, form -> {
            ListView list = form.findViewById(R.id.listView);
            com.lorlavio.ui.SearchPanel search = form.findViewById(R.id.searchPanel);
            Host.find(search, EditText.class).setText("maslo");
            search.getChildAt(1).performClick();
            Host.idle();
            assertEquals(3, list.getCount());
            list.getChildAt(0).performLongClick();
            Host.next(form);
            assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("6.99\n5%\n5901234123471\nMasło 82%"));
            search.getChildAt(2).performClick();
            press(form.getWindow().getDecorView(), "Skanuj");
            Host.runForResult(form, scanner -> showCode(scanner, BarcodeFormat.EAN_13, "5901234123464"));
            assertEquals(3, list.getCount());
            assertTrue(((android.widget.RadioButton) row(form, "Jogurt", 1).findViewById(R.id.listItemRadioRBYes)).isChecked());
            search.getChildAt(2).performClick();
            Host.idle();
            for (String name : new String[] {"Mleko", "Masło", "Ser", "Kefir"}) {
                row(form, name, 1).findViewById(name.startsWith("M") ? R.id.listItemRadioRBNo : R.id.listItemRadioRBYes).performClick();
            }
            press(row(form, "Kefir", 2), "+");
            press(form.getWindow().getDecorView(), "Zapisz");
            System.out.println("SUMMARY " + Host.texts(Host.dialog().getWindow().getDecorView()));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        System.out.println("ROWS " + query("select product_id, question_id, answer_num, answer_text from product_answers_tab where project_id=1 and localization_id=701 order by product_id, question_id"));
    }

    @Test
    public void exploreGratis() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(device));
        shadowOf(adapter).setEnabled(true);
        Activity visit = openVisit(1);
        press(visit.getWindow().getDecorView(), "Gratisy");
        Host.runForResult(visit, form -> {
            ListView list = form.findViewById(R.id.listView);
            System.out.println("GRATIS count=" + list.getCount() + "\n" + Host.texts(list));
            View pen = row(form, "Długopis");
            ((EditText) pen.findViewById(R.id.listItemNumberPickerETNumber)).setText("150");
            System.out.println("PEN " + Host.texts(pen));
            press(row(form, "Magnes"), "+");
            press(form.getWindow().getDecorView(), "Zapisz");
            System.out.println("ASK " + Host.texts(Host.dialog().getWindow().getDecorView()));
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        System.out.println("ROWS " + query("select * from gratis_answers_tab"));
        Activity print = Host.next(visit);
        System.out.println("PRINT " + print);
        Host.waitFor(() -> Host.dialog() != null && Host.dialog().isShowing() && !(Host.dialog() instanceof android.app.ProgressDialog));
        System.out.println("P1 " + Host.texts(Host.dialog().getWindow().getDecorView()));
        shadowOf(((android.app.AlertDialog) Host.dialog()).getListView()).performItemClick(0);
        Host.waitFor(() -> print.isFinishing() || !(Host.dialog() instanceof android.app.ProgressDialog));
        System.out.println("P2 " + Host.texts(Host.dialog().getWindow().getDecorView()) + print.isFinishing());
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> print.isFinishing() || !(Host.dialog() instanceof android.app.ProgressDialog));
        System.out.println("P3 " + Host.texts(Host.dialog().getWindow().getDecorView()) + print.isFinishing());
        System.out.println("ERR " + App.getInstance().getDb().getLastError());
        java.io.File out = new java.io.File(App.getInstance().getFilesDir(), "printer-00-11-22-33-44-55.txt");
        System.out.println("PRINTED " + (out.exists() ? new String(java.nio.file.Files.readAllBytes(out.toPath()), "ISO-8859-1") : "none"));
        System.out.println("VISIT " + Host.texts(visit.getWindow().getDecorView()));
    }
}
