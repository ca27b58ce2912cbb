package com.lorlavio.sfa.datadefs;

/**
 * Message record with date, text, a shown flag and nullable day counts.
 */
public class TargetsMessage {
    public Integer id;
    public String date;
    public String msg;
    public boolean shown;
    public Integer days_passed;
    public Integer days_total;
}
