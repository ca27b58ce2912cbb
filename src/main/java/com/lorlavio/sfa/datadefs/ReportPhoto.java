/*
 * Public-field record holding a photo id, answer text and org id, without question id.
 */
package com.lorlavio.sfa.datadefs;

public class ReportPhoto {
    public int id_photo;
    public String answer_text;
    public int org_id;
}
