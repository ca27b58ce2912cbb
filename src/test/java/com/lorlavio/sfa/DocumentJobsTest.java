package com.lorlavio.sfa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrorio.ui.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static VisitActivity openVisit(MainActivity main, int locId) {
        ListView list = main.findViewById(R.id.mainListViewPlannedVisits);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == locId) {
                shadowOf(list).performItemClick(i);
            }
        }
        VisitActivity visit = (VisitActivity) Host.next(main);
        shadowOf(main).clearNextStartedActivities();
        return visit;
    }

    static String show(Dialog d) {
        return d == null ? "null" : d.isShowing() + ":" + Host.texts(d.getWindow().getDecorView());
    }

    static void pair(String mac, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        pair("00:11:22:33:44:55", null);
        VisitActivity visit = openVisit(main, 701);
        Host.click(visit.getWindow().getDecorView(), R.id.visitTVAddDocument);
        System.out.println("D1 " + show(Host.dialog()));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        System.out.println("D2 " + show(Host.dialog()));
        Host.runForResult(visit, doc -> {
            System.out.println("DOC " + Host.texts(doc.getWindow().getDecorView()));
            ((View) doc.findViewById(R.id.documentIMGAddProducts).getParent()).performClick();
            Host.runForResult(doc, lines -> {
                System.out.println("LINES " + Host.texts(lines.getWindow().getDecorView()));
                System.out.println("LD " + show(Host.dialog()));
                ListView lv = lines.findViewById(R.id.documentLinesListView);
                System.out.println("count " + lv.getCount() + " children " + lv.getChildCount());
                View row = lv.getAdapter().getView(0, null, lv);
                NumberPicker np = row.findViewById(R.id.documentLineNPQuantity);
                np.mETNumberText.setText("999");
                System.out.println("NP " + np.getValue());
                Host.click(lines.getWindow().getDecorView(), R.id.documentLinesBTSave);
                System.out.println("LD2 " + show(Host.dialog()));
            });
            System.out.println("DOC2 " + Host.texts(doc.getWindow().getDecorView()));
            Host.click(doc.getWindow().getDecorView(), R.id.documentBTSave);
            System.out.println("DD " + show(Host.dialog()));
            Host.runForResult(doc, print -> {
                Host.waitFor(() -> Host.dialog() != null && Host.dialog().isShowing() && !(Host.dialog() instanceof android.app.ProgressDialog));
                System.out.println("P1 " + show(Host.dialog()));
                shadowOf(((android.app.AlertDialog) Host.dialog()).getListView()).performItemClick(0);
                for (int k = 0; k < 4 && !print.isFinishing(); k++) {
                    Dialog prev = Host.dialog();
                    Host.waitFor(() -> print.isFinishing() || (Host.dialog() != prev && Host.dialog().isShowing() && !(Host.dialog() instanceof android.app.ProgressDialog)));
                    System.out.println("P" + (k + 2) + " " + show(Host.dialog()));
                    if (!print.isFinishing()) Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
                }
                System.out.println("RESULT " + shadowOf(print).getResultCode());
            });
        });
        System.out.println("VISIT " + Host.texts(visit.getWindow().getDecorView()));
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer-00-11-22-33-44-55.txt");
        System.out.println("PRINTED " + (out.exists() ? new String(Files.readAllBytes(out.toPath()), "ISO-8859-1") : "none"));
    }
}
