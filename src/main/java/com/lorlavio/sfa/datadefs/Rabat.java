/*
 * Serializable discount tier holding a two-decimal threshold level, a percent and an auto or
 * manual type.
 */
package com.lorlavio.sfa.datadefs;

import java.io.Serializable;
import java.math.BigDecimal;

public class Rabat implements Serializable {

    public static final int TYPE_AUTO = 1;
    public static final int TYPE_MANUAL = 2;


    public BigDecimal level;
    public float percent;
    public int r_type = TYPE_AUTO;

    /**
     * Parses level from text and rounds it half up to two places, so "12.345" becomes 12.35 and
     * "5" becomes 5.00. Malformed text makes BigDecimal throw NumberFormatException.
     */
    public Rabat(String level, float percent, int type) {
        this.level = new BigDecimal(level);
        this.level = this.level.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.percent = percent;
        this.r_type = type;
    }
}
