/*
 * Public-field record pairing a POS id with question, answer, photo and org ids.
 */
package com.lorlavio.sfa.datadefs;

public class ReportPOS {
    public int id_photo;
    public int pos_id;
    public int question_id;
    public int answer_id;
    public String answer_text;
    public int org_id;
}
