package com.lorlavio.util.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lorlavio.sfa.datadefs.Rabat;

import java.math.BigDecimal;

import org.junit.Test;

/** The discount tier a document's or order's net total earns, as the lines screens ask for it. */
public class DiscountSelectorTest {

    @Test
    public void picksTheHighestLevelNotAboveTheTotal() {
        Rabat five = new Rabat("500", 5, Rabat.TYPE_AUTO);
        Rabat two = new Rabat("100", 2, Rabat.TYPE_AUTO);
        // The tiers are passed highest first, so the pick must not depend on array order.
        DiscountSelector selector = new DiscountSelector(new Rabat[] { five, two });
        // Levels are inclusive. 100 earns 2%, and 99.99 earns nothing, as does an empty tier list.
        assertNull(selector.findDiscount(new BigDecimal("99.99")));
        assertEquals(two, selector.findDiscount(new BigDecimal("100")));
        assertEquals(two, selector.findDiscount(new BigDecimal("499.99")));
        assertEquals(five, selector.findDiscount(new BigDecimal("10000")));
        assertNull(new DiscountSelector(new Rabat[0]).findDiscount(new BigDecimal("10000")));
    }

    @Test
    public void refusesMixedDiscountTypes() {
        try {
            // An auto tier mixed with a manual one throws in the constructor.
            new DiscountSelector(new Rabat[] { new Rabat("100", 2, Rabat.TYPE_AUTO), new Rabat("0", 10, Rabat.TYPE_MANUAL) });
            fail();
        } catch (MultipleDiscountTypesException e) {
            // the lines screens then warn and go on without discounts
        }
    }
}
