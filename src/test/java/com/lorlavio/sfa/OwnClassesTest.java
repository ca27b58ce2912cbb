/*
 * Checks three small app classes under the Robolectric application context: the NIP validator, the
 * postcode field and the GPS position store.
 */
package com.lorlavio.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlavio.sfa.data.GpsDBAdapter;
import com.lorlavio.sfa.datadefs.Position;
import com.lorlavio.sfa.validator.Nip;
import com.lorlavio.ui.EditTextPostcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own small parts that were missing: NIP check, postcode field, position store. */
@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

    @Test
    public void nipChecksItsCheckDigit() {
        // With the NIP weights 6,5,7,2,3,4,5,6,7 the first nine digits sum to 225, and 225 mod 11
        // is 5, the last digit; changing it to 6 or dropping a digit must fail.
        assertTrue(Nip.isValid("5260250995"));
        assertFalse(Nip.isValid("5260250996"));
        assertFalse(Nip.isValid("526025099"));
        assertFalse(Nip.isValid(null));
    }

    @Test
    public void postcodeFieldGivesBackWhatItWasSet() {
        EditTextPostcode postcode = new EditTextPostcode(App.getInstance());
        postcode.setText("02-222");
        assertEquals("02-222", postcode.getText());
    }

    @Test
    public void gpsDbGivesTheNewestPosition() {
        GpsDBAdapter db = App.getInstance().getGpsDb();
        db.insertPosition(new Position(1000, "21.01", "52.22", true, 5f));
        // The newest timestamp is inserted second, so the result goes by timestamp rather than
        // insertion order; the constructor takes longitude before latitude, as the asserts show.
        db.insertPosition(new Position(3000, "19.94", "50.06", false, 40f));
        db.insertPosition(new Position(2000, "16.93", "52.41", true, 8f));
        Position last = db.getLastPosition();
        assertEquals(3000, last.timestamp);
        assertEquals("50.06", last.pos_lat);
        assertEquals("19.94", last.pos_lon);
        assertFalse(last.from_gps);
        assertEquals(40f, last.pos_acc, 0f);
    }
}
