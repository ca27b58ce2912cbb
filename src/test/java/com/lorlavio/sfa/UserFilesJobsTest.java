/*
 * Logs in, opens the files screen from the home screen and checks its list: the sort and category
 * spinners reorder and filter the entries, and clicking an entry downloads the file and starts an
 * ACTION_VIEW intent on a local file with the expected text. The host is then stopped inside the
 * test, and clicking a file not yet downloaded shows the download-error dialog and opens nothing.
 * A new Host is built before the test and stopped after it, so tearDown stops it a second time
 * here.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorlavio.sfa.datadefs.UserFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The company's files, listed by category and sort order, downloaded from the stand-in and opened. */
@RunWith(RobolectricTestRunner.class)
public class UserFilesJobsTest {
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
     * Reads rf_name from the UserFile behind a list row; the cast fails if the adapter holds items
     * of another type.
     */
    private static String name(ListView list, int position) {
        return ((UserFile) list.getItemAtPosition(position)).rf_name;
    }

    @Test
    public void filesAreListedByCategoryDownloadedAndOpened() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        main.getWindow().getDecorView().findViewWithTag("filesBtn").performClick();
        Host.runForResult(main, files -> {
            ListView list = files.findViewById(R.id.userFilesList);
            Spinner sort = files.findViewById(R.id.userFilesSPSort);
            // Sort position 1 gives both files with cennik.txt first, and position 2 still leads
            // with cennik.txt, which is all that is checked after the switch.
            sort.setSelection(1);
            Host.idle();
            assertEquals(2, list.getCount());
            assertEquals("cennik.txt", name(list, 0));
            assertEquals("planogram.txt", name(list, 1));
            sort.setSelection(2);
            Host.idle();
            assertEquals("cennik.txt", name(list, 0));

            Spinner category = files.findViewById(R.id.userFilesSPCategory);
            // Category position 2 narrows the list to planogram.txt alone.
            category.setSelection(2);
            Host.idle();
            assertEquals(1, list.getCount());
            assertEquals("planogram.txt", name(list, 0));

            // Activities started earlier are cleared, so the next one seen is the one this click
            // starts.
            shadowOf(files).clearNextStartedActivities();
            shadowOf(list).performItemClick(0);
            // The viewer starts only after a download, so the test polls for it instead of
            // checking at once.
            assertTrue(Host.waitFor(() -> shadowOf(files).peekNextStartedActivity() != null));
            Intent open = shadowOf(files).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The intent's data path names the downloaded file on local storage; its UTF-8 text
            // must match the served file, and any I/O error fails the test.
            try {
                assertEquals("Półka 1: woda 1,5 l\nPółka 2: napoje 0,5 l\n",
                        new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }

            // With the stand-in stopped, a file not yet downloaded stays missing and the user is told.
            host.stop();
            // Category 0 shows both files again; the row of cennik.txt is found by name because
            // its position depends on the sort still selected.
            category.setSelection(0);
            Host.idle();
            int cennik = name(list, 0).equals("cennik.txt") ? 0 : 1;
            shadowOf(list).performItemClick(cennik);
            // The error is read from the dialog's views, and polling allows for the failed
            // request.
            assertTrue(Host.waitFor(() -> Host.texts(Host.dialog().getWindow().getDecorView())
                    .contains(files.getString(R.string.user_files_download_error))));
            // Nothing is started for a download that failed.
            assertEquals(null, shadowOf(files).getNextStartedActivity());
            // No user action closes the files screen in this test, so it is finished by hand.
            files.finish();
        });
    }
}
