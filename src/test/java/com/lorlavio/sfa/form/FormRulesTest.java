/*
 * Checks through Robolectric that the answer to a questionnaire's required yes/no question turns
 * its dependants on and off. It checks this in the list view, through a searchable spinner, and in
 * the Form model, through question 1010. Visit 701 and then its Ankieta form open in nested
 * runForResult callbacks, and the inner screen finishes before the outer one. A fresh Host is made
 * before each test and stopped after it.
 */
package com.lorlavio.sfa.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorlavio.sfa.DocumentJobsTest;
import com.lorlavio.sfa.Host;
import com.lorlavio.sfa.MainActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.ui.SearchableSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The questionnaire's dependencies as a visit shows them: a top question's answer shows or hides its dependants. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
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
    public void dependantQuestionsFollowTheirTopAnswer() {
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        DocumentJobsTest.tapVisit(main, 701);
        Host.runForResult(main, visit -> {
            Host.button(visit.getWindow().getDecorView(), "Ankieta").performClick();
            Host.runForResult(visit, screen -> {
                Form form = ((FormActivity) screen).formFragment.getForm();
                ListView list = screen.findViewById(R.id.listView);
                // "Czy sklep ma lodówkę?" (required) leads "Gdzie stoi lodówka?" and "Zdjęcie lodówki" on a yes
                assertFalse(form.isValid());
                assertFalse(Host.find(list, SearchableSpinner.class).isEnabled());
                assertTrue(form.findQuestionById(1010).isDisabled());

                // The first RadioButton that Host finds is taken as the top question's yes, and
                // its parent row also holds the no button used below.
                RadioButton yes = Host.find(list, RadioButton.class);
                yes.performClick();
                assertTrue(Host.find(list, SearchableSpinner.class).isEnabled());
                assertFalse(form.findQuestionById(1010).isDisabled());

                ((View) yes.getParent()).findViewById(R.id.listItemRadioRBNo).performClick();
                assertFalse(Host.find(list, SearchableSpinner.class).isEnabled());
                assertTrue(form.findQuestionById(1010).isDisabled());
                assertTrue(form.isValid());
                screen.finish();
            });
            visit.finish();
        });
    }
}
