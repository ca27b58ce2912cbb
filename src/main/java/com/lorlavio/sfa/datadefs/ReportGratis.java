/*
 * Public-field record pairing a gratis id with question, answer, photo and org ids.
 */
package com.lorlavio.sfa.datadefs;

public class ReportGratis {
    public int id_photo;
    public int gratis_id;
    public int question_id;
    public int answer_id;
    public String answer_text;
    public int org_id;
}
