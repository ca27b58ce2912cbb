/*
 * Picks the tiered discount whose threshold level is the highest one not above a given value. The
 * constructor indexes the discounts by level in a sorted map and rejects any set that mixes r_type
 * values. findDiscount then walks the levels in ascending order.
 */
package com.lorlavio.util.discount;

import com.lorlavio.sfa.datadefs.Rabat;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class DiscountSelector {
    protected final TreeMap<BigDecimal, Rabat> discounts = new TreeMap<>();
    private int type;

    public DiscountSelector(Rabat[] discounts) {
        for (Rabat discount : discounts) {
            // type starts at 0, so the first nonzero r_type becomes the required type for the
            // rest.
            if (type == 0) {
                type = discount.r_type;
            }
            else if (type != discount.r_type) {
                this.discounts.clear();
                throw new MultipleDiscountTypesException("Niedozwolne jest mieszanie różnych typów rabatów.");
            }
            // Two discounts with an equal level share one key, so the later one replaces the
            // earlier.
            this.discounts.put(discount.level, discount);
        }
    }

    public Rabat findDiscount(BigDecimal inputValue) {
        Rabat foundDiscount = null;
        for (Map.Entry<BigDecimal, Rabat> entry : discounts.entrySet()) {
            // A result below 1 means level is at most the input. With levels 100, 200 and 500 and
            // an input of 250, the loop keeps 100, then 200, and stops at 500. An input below
            // every level, or an empty map, gives null.
            if (entry.getValue().level.compareTo(inputValue) < 1) foundDiscount = entry.getValue();
            else break;
        }
        return foundDiscount;
    }
}
