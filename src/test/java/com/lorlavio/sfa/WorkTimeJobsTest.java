/*
 * Drives work-time reporting from the main screen's header clock icon. Each test logs in and feeds
 * simulated GPS fixes through fix. It opens the state picker with tapClock, picks an entry with
 * choose, and then checks the offered states, App's current work state and the SaveGpsWorkBreak
 * uploads that the Host's server recorded. setUp builds a fresh Host and grants both location
 * permissions before any fix is simulated, and tearDown stops that Host after every test. The
 * tests cover the start, break and end sequence, the rule tying work start to a chosen shop, and
 * the failures that must leave the state unchanged.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorlavio.sfa.datadefs.TimeReport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/** The header's clock icon reports start work, break and end work to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeJobsTest {
    /**
     * Built anew for every test. Its server records each upload by request name and can be set to
     * refuse one.
     */
    private Host host;
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before login so that the fixes simulated through
        // lm reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A fix as the phone's GPS delivers it 5 minutes after the last one, taken minutesAgo minutes ago. */
    static void fix(LocationManager lm, double lat, double lng, int minutesAgo) {
        // The shadow clock is moved forward 5 minutes before each fix, so successive fixes get
        // strictly later elapsed-realtime stamps. With minutesAgo 20, the wall time set is 20
        // minutes before the advanced clock, which is how the stale-fix case is built.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis() - minutesAgo * 60000L);
        // Elapsed realtime is read after the advance, so it agrees with the clock the app reads.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        Host.idle();
    }

    /** Taps the clock icon; returns the states offered, or null when another dialog shows instead. */
    static List<TimeReport> tapClock(Activity screen) {
        screen.findViewById(R.id.headerBarIMGTimeReport).performClick();
        Host.idle();
        AlertDialog d = (AlertDialog) Host.dialog();
        // A dialog without a list means a warning was shown instead of the state picker (no
        // network, GPS off or a stale fix). The caller then reads its text through dialogText.
        if (d.getListView() == null) {
            return null;
        }
        List<TimeReport> offered = new ArrayList<>();
        ListAdapter items = d.getListView().getAdapter();
        // Every adapter item is collected in order, so callers can compare the whole offered
        // sequence with List.of.
        for (int i = 0; i < items.getCount(); i++) {
            offered.add((TimeReport) items.getItem(i));
        }
        return offered;
    }

    /** Chooses the offered state and waits until the stand-in has answered. */
    private void choose(TimeReport state) {
        AlertDialog d = (AlertDialog) Host.dialog();
        // The upload count is taken before the click so that the wait below can tell when a new
        // SaveGpsWorkBreak request has arrived.
        int before = host.server.getUploads("SaveGpsWorkBreak").size();
        List<TimeReport> offered = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++) {
            offered.add((TimeReport) d.getListView().getAdapter().getItem(i));
        }
        // The click position is the state's index among the offered items, so the caller must pass
        // a state the dialog lists.
        shadowOf(d.getListView()).performItemClick(offered.indexOf(state));
        // The wait ends on a new upload or on the dialog being replaced, because warnings such as
        // the localization alert replace the picker without uploading anything.
        Host.waitFor(() -> host.server.getUploads("SaveGpsWorkBreak").size() > before || Host.dialog() != d);
        Host.idle();
    }

    private String dialogText() {
        return Host.texts(Host.dialog().getWindow().getDecorView());
    }

    @Test
    public void startBreakAndEndWorkReachTheStandIn() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        // A fresh fix must exist before the clock is tapped; without one, the third test shows a
        // GPS warning instead of the picker.
        fix(lm, 52.2297, 21.0122, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.headerBarIMGTimeReport).getVisibility());

        // With no state yet, only WORK_START is offered. After it, break start and work end are
        // offered, and during a break only break end.
        assertEquals(List.of(TimeReport.WORK_START), tapClock(main));
        choose(TimeReport.WORK_START);
        assertEquals(List.of(TimeReport.BREAK_START, TimeReport.WORK_END), tapClock(main));
        choose(TimeReport.BREAK_START);
        assertEquals(List.of(TimeReport.BREAK_END), tapClock(main));
        choose(TimeReport.BREAK_END);
        // Ending a break returns the current state to WORK_START rather than to a state of its
        // own.
        assertEquals(TimeReport.WORK_START, App.getCurrentWorkState());
        tapClock(main);
        choose(TimeReport.WORK_END);

        assertEquals(TimeReport.WORK_END, App.getCurrentWorkState());
        List<String> sent = new ArrayList<>();
        // Every upload must carry the fix's latitude and user 7, and the point types must arrive
        // in the order they were chosen.
        for (JsonObject o : host.server.getUploads("SaveGpsWorkBreak")) {
            sent.add(o.get("point_type").getAsString());
            assertEquals("52.2297", o.get("pos_lat").getAsString());
            assertEquals(7, o.get("_user").getAsInt());
        }
        assertEquals(List.of("work_start", "break_start", "break_end", "work_end"), sent);
    }

    @Test
    public void forcedLocalizationNeedsTheChosenShopWithin1KmAndWarnsOnLeavingIt() {
        // With this account, starting work from the main screen is refused with
        // alert_localization_required until a shop has been chosen.
        MainActivity main = Host.startLoggedIn("ewa", "ewa123");
        fix(lm, 52.2297, 21.0122, 0);
        tapClock(main);
        choose(TimeReport.WORK_START);
        assertTrue(dialogText().contains(app.getString(R.string.alert_localization_required)));

        // Opening the first planned visit makes its shop the chosen one, and the clock is then
        // tapped on the visit screen.
        shadowOf((ListView) main.findViewById(R.id.mainListViewPlannedVisits)).performItemClick(0);
        Host.runForResult(main, visit -> {
            tapClock(visit);
            choose(TimeReport.WORK_START);
            // The fix from the main screen lies too far from the shop, so the distance alert shows
            // and nothing is uploaded.
            assertTrue(dialogText().contains(app.getString(R.string.alert_localization_distance)));
            // A fix at the shop lets the second WORK_START through.
            fix(lm, 52.2371, 20.9962, 0);
            tapClock(visit);
            choose(TimeReport.WORK_START);
            visit.finish();
        });
        assertEquals(TimeReport.WORK_START, App.getCurrentWorkState());
        List<JsonObject> sent = host.server.getUploads("SaveGpsWorkBreak");
        // Only the accepted start is uploaded, and it carries the shop's id_loc.
        assertEquals(1, sent.size());
        assertEquals(771, sent.get(0).get("id_loc").getAsInt());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fix a few metres from the shop raises no notification 30031. Moving back to the first
        // position raises one whose text names the shop.
        fix(lm, 52.2372, 20.9963, 0);
        assertEquals(null, shadowOf(nm).getNotification(30031));
        fix(lm, 52.2297, 21.0122, 0);
        assertTrue(shadowOf(nm).getNotification(30031).extras.getString(Notification.EXTRA_TEXT).contains("Hala Mirowska"));
    }

    @Test
    public void noNetworkNoGpsOldFixOrARefusalLeaveTheStateAsItWas() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored after the no-network case.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each failing precondition shows a warning dialog instead of the picker, so tapClock
        // returns null.
        assertEquals(null, tapClock(main));
        assertTrue(dialogText().contains(app.getString(R.string.network_not_available)));
        shadowOf(cm).setActiveNetworkInfo(network);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(null, tapClock(main));
        assertTrue(dialogText().contains(app.getString(R.string.time_report_dialog_gps_info)));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // A fix stamped 20 minutes before the clock counts as stale and yields gps_info2.
        fix(lm, 52.2297, 21.0122, 20);
        assertEquals(null, tapClock(main));
        assertTrue(dialogText().contains(app.getString(R.string.time_report_dialog_gps_info2)));

        fix(lm, 52.2297, 21.0122, 0);
        // The server refuses the next SaveGpsWorkBreak with this message. The app shows the
        // message and the state stays NONE.
        host.server.refuse("SaveGpsWorkBreak", "Praca już rozpoczęta");
        tapClock(main);
        choose(TimeReport.WORK_START);
        assertTrue(Host.waitFor(() -> dialogText().contains("Praca już rozpoczęta")));
        assertEquals(TimeReport.NONE, App.getCurrentWorkState());

        // A null message lifts the refusal, so this WORK_START is accepted and counted.
        host.server.refuse("SaveGpsWorkBreak", null);
        tapClock(main);
        choose(TimeReport.WORK_START);
        // After host.stop, the WORK_END request gets no valid answer. The bad-response message
        // shows, the state stays WORK_START and only the single accepted upload remains.
        host.stop();
        tapClock(main);
        choose(TimeReport.WORK_END);
        assertTrue(Host.waitFor(() -> dialogText().contains("Serwer zwrocil bledna odpowiedz")));
        assertEquals(TimeReport.WORK_START, App.getCurrentWorkState());
        assertEquals(1, host.server.getUploads("SaveGpsWorkBreak").size());
    }
}
