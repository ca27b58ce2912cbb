/*
 * Record of a numeric code and text, with a boxed id that may be null.
 */
package com.lorlavio.sfa.datadefs;

public class ResponseItem {
    public Integer id;
    public int code;
    public String text;
}
