/*
 * Robolectric tests of work the app does without being asked: storing location readings, reporting
 * uncaught errors and spotting mock-location apps. Each test gets a fresh Host, whose backend
 * server tearDown stops, and the Robolectric Application. Its files directory holds the
 * .stacktrace files that stackTraces lists. Readings are pushed into the LocationManager through
 * WorkTimeJobsTest's helper and read back from the GPS database. Crash and mock-location reports
 * are read from the server's "crash" uploads.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** What the app does unasked: location fixes, crash reports and the mock-location check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Host host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Only files whose names end in .stacktrace are counted; the crash tests use the count to see
     * whether a trace is still waiting or has been sent.
     */
    private File[] stackTraces() {
        return app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
    }

    @Test
    public void locationFixesAreStoredWhileTheHomeScreenIsOpen() {
        // Both location permissions are granted before MainActivity starts; the second reading
        // then replaces the first as the last stored position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        WorkTimeJobsTest.fix(lm, 52.2297, 21.0122, 0);
        WorkTimeJobsTest.fix(lm, 52.2301, 21.0130, 0);
        assertEquals("52.2301", App.getInstance().getGpsDb().getLastPosition().pos_lat);
        // A fix older than the last one stored is not taken.
        WorkTimeJobsTest.fix(lm, 50.0, 19.0, 30);
        assertEquals("52.2301", App.getInstance().getGpsDb().getLastPosition().pos_lat);

        // Pausing, stopping and destroying MainActivity ends the updates, so the reading sent
        // afterwards leaves the stored latitude at 52.2301.
        Host.controller(main).pause().stop().destroy();
        WorkTimeJobsTest.fix(lm, 52.4, 16.9, 0);
        assertEquals("52.2301", App.getInstance().getGpsDb().getLastPosition().pos_lat);
    }

    @Test
    public void anUncaughtErrorLeavesItsStackTraceWhichTheNextScreenReports() throws Exception {
        // MainActivity is started with no intent first; the worker thread's uncaught exception
        // must then leave exactly one trace file holding the exception's type and message.
        Host.start(MainActivity.class, null);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Awaria w tle");
        });
        worker.start();
        worker.join();
        File[] traces = stackTraces();
        assertEquals(1, traces.length);
        assertTrue(new String(Files.readAllBytes(traces[0].toPath()), "UTF-8").contains("IllegalStateException: Awaria w tle"));

        // Starting ApplicationInfoDialogActivity sends the waiting trace; the test waits until the
        // file is gone, then checks the first crash upload for the message and this package's
        // name.
        Host.start(ApplicationInfoDialogActivity.class, null);
        assertTrue(Host.waitFor(() -> stackTraces().length == 0));
        JsonObject report = host.server.getUploads("crash").get(0);
        assertTrue(report.get("stacktrace").getAsString().contains("Awaria w tle"));
        assertEquals(app.getPackageName(), report.get("package_name").getAsString());
    }

    @Test
    public void mockLocationIsReportedAndTheUserAskedToRemoveIt() {
        // Installs a package that requests ACCESS_MOCK_LOCATION and turns the secure mock-location
        // setting on.
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.example.fakegps";
        fake.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(app.getPackageManager()).installPackage(fake);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");

        MainActivity main = Host.start(MainActivity.class, null);
        // Logging in runs the synchronisation screen, whose closing question is accepted;
        // MainActivity then shows the mock-location warning, and its positive button starts the
        // system's application list.
        Host.runForResult(main, synchro -> {
            Host.logIn(synchro, "ewa", "ewa123");
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(main.getString(R.string.using_mock_gps)));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The report arrives as a crash upload carrying the login and a debug text that lists the
        // package names found, and its trace file is still on disk.
        JsonObject report = host.server.getUploads("crash").get(0);
        assertEquals("ewa", report.get("login").getAsString());
        assertTrue(report.get("debug").getAsString().contains("Wykryto fake gps\n\nNazwy paczek aplikacji:\ncom.example.fakegps"));
        assertEquals(1, stackTraces().length);
    }
}
