/*
 * Public-field record pairing a product id with question, answer, photo and org ids.
 */
package com.lorlavio.sfa.datadefs;

public class ReportProduct {
    public int id_photo;
    public int product_id;
    public int question_id;
    public int answer_id;
    public String answer_text;
    public int org_id;
}
