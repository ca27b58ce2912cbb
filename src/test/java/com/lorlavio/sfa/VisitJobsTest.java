package com.lorlavio.sfa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static void dump(android.view.View v, String ind) {
        System.out.println("XX " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    static void fix(double lat, double lon) {
        android.location.LocationManager lm = (android.location.LocationManager) App.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        Host.idle();
    }

    static String t(android.app.Dialog d) { return d == null ? null : Host.texts(d.getWindow().getDecorView()).replace("\n", " | "); }

    /** The entry of the form row labelled so. */
    static android.view.View field(android.app.Dialog form, String label) {
        android.widget.LinearLayout inner = form.findViewById(R.id.newLocalizDialogInnerLayout);
        for (int i = 0; i < inner.getChildCount(); i++) {
            android.view.ViewGroup row = (android.view.ViewGroup) inner.getChildAt(i);
            if (((android.widget.TextView) row.getChildAt(0)).getText().toString().equals(label)) return row.getChildAt(row.getChildCount() - 1);
        }
        throw new AssertionError(label);
    }

    static void send(MainActivity main) {
        main.getWindow().getDecorView().findViewWithTag("sendBtn").performClick();
        Host.idle();
        Activity send = Host.next(main);
        System.out.println("XX send dlg " + t(Host.dialog()));
        if (Host.dialog().isShowing() && !(Host.dialog() instanceof android.app.ProgressDialog)) Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> send.isFinishing() || !(Host.dialog() instanceof android.app.ProgressDialog) && Host.dialog().isShowing());
        System.out.println("XX send dlg " + t(Host.dialog()));
        if (!send.isFinishing()) Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void explore() {
        android.location.LocationManager lm = (android.location.LocationManager) App.getInstance().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        android.view.View btn = main.getWindow().getDecorView().findViewWithTag("toCorrectBtn");
        btn.performClick();
        Host.idle();
        Activity nc = Host.next(main);
        ListView lv = nc.findViewById(R.id.mainListViewPlannedVisits);
        shadowOf(lv).performItemClick(0);
        Host.runForResult(nc, visit -> {
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.runForResult(visit, loc -> {
                System.out.println("XX loc dlg " + t(Host.dialog()));
                fix(52.25, 21.1);
            });
            Host.waitFor(() -> !(Host.dialog() instanceof android.app.ProgressDialog) || !Host.dialog().isShowing());
            System.out.println("XX visit dlg " + t(Host.dialog()) + " fin " + visit.isFinishing());
            System.out.println("XX gps " + host.server.getUploads("SaveGpsCheck"));
            Host.click(visit.getWindow().getDecorView(), R.id.visitBTSave);
            System.out.println("XX save dlg " + t(Host.dialog()) + " fin " + visit.isFinishing());
            if (shadowOf(visit).peekNextStartedActivityForResult() != null) {
                Host.runForResult(visit, loc -> {
                    System.out.println("XX loc dlg " + t(Host.dialog()));
                    fix(52.26, 21.2);
                });
            }
            System.out.println("XX visit dlg " + t(Host.dialog()) + " fin " + visit.isFinishing());
            visit.finish();
        });
        nc.finish();
        System.out.println("XX rep " + new com.google.gson.Gson().toJson(App.getInstance().getDb().getVisitReport(2, 712, 9601)));
        send(main);
        System.out.println("XX visits " + host.server.getUploads("SaveVisit"));
    }
}
