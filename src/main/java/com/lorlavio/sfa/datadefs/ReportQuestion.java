/*
 * Public-field record linking a question id to an answer id, text, photo and org.
 */
package com.lorlavio.sfa.datadefs;

public class ReportQuestion {
    public int id_photo;
    public int question_id;
    public int answer_id;
    public String answer_text;
    public int org_id;
}
