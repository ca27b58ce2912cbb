/*
 * Earlier order for a location and project, with its number, amounts as strings, company, email
 * flags, notes and lines.
 */
package com.lorlavio.sfa.datadefs;

/**
 * PastOrder
 * Past Order definition
 */
public class PastOrder {
  public int localization_id;
  public int project_id;
  public long order_date;
  public String order_number;
  public String net_amount;
  public String gross_amount;
  
  public String order_company;
  public boolean order_email;
  public boolean order_email_success;
  public String order_notes;
  
  public PastDocumentLine[] document_lines;
}
