/*
 * Pairs a messenger target id with a confirmation date string.
 */
package com.lorlavio.sfa.datadefs;

public class SimpleMessage {
    public Integer id_messenger_targets;
    public String confirm_date;
}
