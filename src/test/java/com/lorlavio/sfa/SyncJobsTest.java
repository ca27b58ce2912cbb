package com.lorlavio.sfa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static void dump(String tag) {
        System.out.println("=== " + tag);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println(" dlg " + d.getClass().getSimpleName() + " showing=" + d.isShowing() + ": " + Host.texts(d.getWindow().getDecorView()).replace('\n', '|'));
        }
    }

    @Test
    public void explore3() {
        MainActivity main = Host.start(MainActivity.class, null);
        Host.runForResult(main, synchro -> {
            Host.logIn(synchro, "stary", "stary123");
            dump("after login");
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        dump("after result");
        Host.waitFor(() -> !Host.dialog().isShowing());
        dump("after download");
        java.io.File f = new java.io.File(App.getAppFolder(), "update.apk");
        System.out.println("apk " + f + " " + f.length());
        android.content.pm.PackageInstaller pi = main.getPackageManager().getPackageInstaller();
        System.out.println("sessions " + pi.getAllSessions());
        for (android.content.pm.PackageInstaller.SessionInfo si : pi.getAllSessions()) {
            System.out.println(" s " + si.getSessionId());
        }
    }

    @Test
    public void explore2() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        android.widget.ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        visits.performItemClick(null, 0, visits.getAdapter().getItemId(0));
        Host.runForResult(main, visit -> {
            dump("visit open");
            System.out.println("visit: " + Host.texts(visit.getWindow().getDecorView()).replace('\n', '|'));
            Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
            dump("visit saved");
            System.out.println("finishing " + visit.isFinishing());
        });
        System.out.println("done " + App.getInstance().getDb().getNumberOfDoneReportsAll());
        System.out.println("main: " + Host.texts(main.getWindow().getDecorView()).replace('\n', '|'));
    }

    @Test
    public void explore() {
        MainActivity main = Host.start(MainActivity.class, null);
        Host.runForResult(main, synchro -> {
            Host.logIn(synchro, Host.USER, Host.PASSWORD);
            dump("after login");
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        dump("after sync");
        Dialog km = Host.dialog();
        Host.find(km.getWindow().getDecorView(), android.widget.EditText.class).setText("4321");
        Host.press(km, DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> host.server.getUploads("SaveKilometers").size() > 0 && !(Host.dialog() instanceof android.app.ProgressDialog));
        Host.idle();
        dump("after km");
        System.out.println("uploads " + host.server.getUploads("SaveKilometers"));
        System.out.println("lastError " + App.getInstance().getDb().getLastError());
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(main.getDatabasePath("CompanionSFA.db").getPath(), null, 0);
        android.database.Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null);
        while (c.moveToNext()) System.out.println(c.getString(0) + " " + android.database.DatabaseUtils.queryNumEntries(db, c.getString(0)));
        System.out.println("main: " + Host.texts(main.getWindow().getDecorView()).replace('\n', '|'));
    }
}
