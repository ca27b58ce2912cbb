package com.lorlavio.sfa;

import static com.lorlavio.sfa.SyncJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's lists, project choice, schedule, search and the bottom buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Only visible views with non-empty text contribute, one line each, so a hidden button simply
     * drops out of the joined string.
     */
    static String screen(MainActivity main) {
        return Host.texts(main.getWindow().getDecorView());
    }

    static void choose(Spinner projects, int position) {
        projects.setSelection(position);
        // The selection listener runs through the main looper, so idling here lets the lists
        // refresh before the caller asserts.
        Host.idle();
    }

    @Test
    public void listsFollowTheProjectScheduleAndSearch() {
        MainActivity main = SyncJobsTest.firstLogIn();
        SyncJobsTest.sendKm("100");
        View root = main.getWindow().getDecorView();
        Spinner projects = main.findViewById(R.id.mainProjSelectBarSPSelectProject);
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        // Position 0 is the all-projects entry, so spinner positions are offset from project ids:
        // choosing position 1 below yields id 2.
        assertEquals("Wszystkie|Audyt półek|Sprzedaż nabiału|", rows(projects, 0));
        assertEquals("Orlen Stacja nr 12|Sklep Pod Lipą|Delikatesy Mazur|", rows(visits, R.id.visitListItemTVLocName));
        // The screen text doubles as the failure message, so a mismatch prints everything shown.
        assertTrue(screen(main), screen(main).contains("Odbierz\nWyślij\nOdbyte wizyty\nKomunikaty (2)\nPliki\nDokumenty\nCele\nO aplikacji\nDo poprawy (1)\n"));

        choose(projects, 1);
        assertEquals(2, App.getSelectedProjectId());
        assertEquals("Orlen Stacja nr 12|", rows(visits, R.id.visitListItemTVLocName));
        // With this project the Dokumenty and Do poprawy labels are gone from the run of buttons.
        assertTrue(screen(main).contains("Wizyty planowe (1):\nOdbierz\nWyślij\nOdbyte wizyty\nKomunikaty (2)\nPliki\nCele\nO aplikacji\n"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainNewShop).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainOutOfPlan).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainSchedule).getVisibility());

        choose(projects, 2);
        assertEquals("Sklep Pod Lipą|Delikatesy Mazur|", rows(visits, R.id.visitListItemTVLocName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainOutOfPlan).getVisibility());
        assertTrue(screen(main).contains("Dokumenty\nCele\nZestawienie\n"));
        Host.click(root, R.id.mainSchedule);
        ListView schedule = main.findViewById(R.id.mainListViewSchedule);
        assertEquals(View.GONE, visits.getVisibility());
        assertEquals(View.VISIBLE, schedule.getVisibility());
        // The schedule gives each of the project's two visits a weekday row.
        assertEquals("Poniedziałek|Środa|", rows(schedule, R.id.scheduleListItemTVWeekDay));
        assertEquals("Sklep Pod Lipą|Delikatesy Mazur|", rows(schedule, R.id.schedulelistItemTVLocalization));
        Host.click(root, R.id.mainVisits);
        assertEquals(View.VISIBLE, visits.getVisibility());

        // Host.type sets the text without idling the looper; the filter is asserted only after the
        // search icon is clicked.
        Host.type(root, R.id.mainETSearch, "mazur");
        Host.click(root, R.id.mainIMGSearch);
        assertEquals("Delikatesy Mazur|", rows(visits, R.id.visitListItemTVLocName));
        // The search term outlives a project change: back on all projects only the match stays,
        // until clear brings back all three.
        choose(projects, 0);
        assertEquals("Delikatesy Mazur|", rows(visits, R.id.visitListItemTVLocName));
        Host.click(root, R.id.mainIMGClear);
        assertEquals("Orlen Stacja nr 12|Sklep Pod Lipą|Delikatesy Mazur|", rows(visits, R.id.visitListItemTVLocName));
    }

    @Test
    public void viewMode2SplitsTodaysAndOldVisits() {
        // Another account, whose home screen shows today's and overdue visits in two separate
        // lists.
        MainActivity main = Host.startLoggedIn("marta", "marta123");
        View root = main.getWindow().getDecorView();
        ListView visits = main.findViewById(R.id.mainListViewPlannedVisits);
        ListView old = main.findViewById(R.id.mainListViewOldVisits);
        assertEquals("Żabka Floriańska|", rows(visits, R.id.visitListItemTVLocName));
        assertTrue(screen(main), screen(main).contains("Dzisiaj\nZaległe\n") && screen(main).contains("Wizyty na dziś (1):\n"));
        // The two lists replace each other: opening the overdue list hides today's, and the visits
        // button reverses both.
        Host.click(root, R.id.mainOldVisits);
        assertEquals(View.GONE, visits.getVisibility());
        assertEquals("Spożywczy u Basi|", rows(old, R.id.visitListItemTVLocName));
        assertTrue(screen(main), screen(main).contains("Wizyty zaległe (1):\n"));
        Host.click(root, R.id.mainVisits);
        assertEquals(View.VISIBLE, visits.getVisibility());
        assertEquals(View.GONE, old.getVisibility());
    }
}
