package com.lorlavio.sfa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        DocumentJobsTest.pair("00:11:22:33:44:55", "LK-P30");
        VisitActivity visit = DocumentJobsTest.openVisit(main, 701);
        Host.click(visit.getWindow().getDecorView(), R.id.visitBTPrint);
        Host.runForResult(visit, print -> {
            Host.waitFor(() -> Host.dialog() != null && Host.dialog().isShowing() && !(Host.dialog() instanceof android.app.ProgressDialog));
            System.out.println("P1 " + DocumentJobsTest.show(Host.dialog()));
            shadowOf(((AlertDialog) Host.dialog()).getListView()).performItemClick(0);
            Host.waitFor(() -> print.isFinishing() || !(Host.dialog() instanceof android.app.ProgressDialog));
            System.out.println("P2 " + DocumentJobsTest.show(Host.dialog()) + " " + print.isFinishing());
        });
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer-00-11-22-33-44-55.txt");
        System.out.println("PRINTED " + (out.exists() ? new String(Files.readAllBytes(out.toPath()), "ISO-8859-1") : "none"));
        System.out.println("ERR " + App.getInstance().getDb().getLastError().message);
    }
}
