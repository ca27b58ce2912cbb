/*
 * Earlier document for a location and project, with dates as long, amounts as strings, the invoice
 * address and its lines; is_paid starts false.
 */
package com.lorlavio.sfa.datadefs;

/**
 * PastDocument
 * Past Document definition
 */
public class PastDocument {
  public int receipt;
  public String number_full;
  public long draw_date;
  public long sell_date;
  public long payment_date;
  public int payment_way;

  public String net_amount;
  public String gross_amount;
  
  public boolean is_paid= false;
  
  public String inv_name;
  public String inv_street;
  public String inv_street_no;
  public String inv_flat_no;
  public String inv_zipcode;
  public String inv_city_name;
  public String taxno;
  
  public int project_id;
  public int localization_id;
 
  /**
   * A separate flag, not derived from is_paid in this class.
   */
  public boolean overdue;
  
  public PastDocumentLine[] document_lines;
}
