/*
 * Session and account data for a logged-in user: ids, names, document counters, company invoice
 * data, helpdesk contacts, logo links and view settings. session_id starts null until assigned.
 */
package com.lorlavio.sfa.datadefs;

/**
 * LoginUser
 * Login User definition
 */
public class LoginUser {
  public int id;
  public long timestamp;
  public String session_id= null;
  public String name;
  public String surname;
  public String url;
  public ResponseItem error;
  public String no_ph;
  
  public int no_invoice;
  public int no_wz;
  public int no_pos_wz;
  public int no_gratis_wz;
  public int no_bill;

  public Company invoice_data;

  public String helpdesk_phone;
  public String helpdesk_email;
  
  public String logo_url;
  public String logo_pcx_url;

  public String date_invoice;
  public String date_bill;
  
  public boolean reload_logo;
  public boolean localization_priority;
  public int localization_view_mode;
}
