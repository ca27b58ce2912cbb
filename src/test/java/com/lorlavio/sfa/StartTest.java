/*
 * Tests the app's start in Robolectric: Host.startLoggedIn for a successful logon, and, for a
 * failed one, a step-by-step path from MainActivity into the SynchroActivity it starts. A new Host
 * is made before each test and stopped after it.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: a first start with no user opens the logon dialog; logging in fills the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void firstStartLogsInAndShowsTodaysVisits() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        // Three planned visits in the list, with the same count shown in parentheses in the
        // header.
        assertEquals(3, visits.getCount());
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Wizyty planowe (3)"));
    }

    @Test
    public void wrongPasswordShowsTheLogonErrorAndTheDialogAgain() {
        MainActivity main = Host.start(MainActivity.class, null);
        // The intent MainActivity started is passed to Host.start, so SynchroActivity runs with
        // the extras main gave it.
        Intent started = shadowOf(main).getNextStartedActivity();
        SynchroActivity synchro = Host.start(SynchroActivity.class, started);
        View logon = Host.dialog().findViewById(R.id.logonDialogLayout);
        Host.logIn(synchro, Host.USER, "zle-haslo");
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(synchro.getString(R.string.logon_error)));
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.dialog().isShowing());
        // The same layout instance (==) shows that the first logon dialog is shown again, not a
        // new one. The activity stays open so the user can retry.
        assertTrue(Host.dialog().findViewById(R.id.logonDialogLayout) == logon);
        assertTrue(!synchro.isFinishing());
    }
}
