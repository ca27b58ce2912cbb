/*
 * Flat document record with dates as int and amounts as strings. Its constructor copies the
 * arguments, converting only the three date values. Neither constructor sets document_lines, so it
 * stays null until assigned.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Document Simple definition
 */
public class DocumentSimple {

  public DocumentSimple(int receipt_, String number_full_,
	  long draw_date_, long sell_date_, long payment_date_,
	  int payment_way_, int payment_term_, boolean shop_was_edited_,
	  int status_, int discount_rate_, String net_amount_, String gross_amount_,
	  String inv_name_, String inv_street_, String inv_street_no_, String inv_flat_no_,
	  String inv_zipcode_, String inv_city_name_,
	  String taxno_) {
    receipt= receipt_;
    number_full= number_full_;
    // Each long date is divided by 1000 with truncation, then narrowed to int, so 1700000000999
    // becomes 1700000000; a quotient above Integer.MAX_VALUE wraps to another value on the cast.
    draw_date= (int)(draw_date_/1000);
    sell_date= (int)(sell_date_/1000);
    payment_date= (int)(payment_date_/1000);
    payment_way= payment_way_;
    payment_term= payment_term_;
    shop_was_edited= shop_was_edited_;
    status= status_;
    discount_rate= discount_rate_;
    net_amount= net_amount_;
    gross_amount= gross_amount_;
    inv_name= inv_name_;
    inv_street= inv_street_;
    inv_street_no= inv_street_no_;
    inv_flat_no= inv_flat_no_;
    inv_zipcode= inv_zipcode_;
    inv_city_name= inv_city_name_;
    taxno= taxno_;
  }

  /**
   * Leaves every field at zero, false or null for setting one by one.
   */
  public DocumentSimple() {}

   
  public int receipt;
  public String number_full;
  public int draw_date;
  public int sell_date;
  public int payment_date;
  public int payment_way;
  public int payment_term;
  public boolean shop_was_edited;
  public int status;
  public int discount_rate;
  public String net_amount;
  public String gross_amount;

  public String inv_name;
  public String inv_street;
  public String inv_street_no;
  public String inv_flat_no;
  public String inv_zipcode;
  public String inv_city_name;
  public String taxno;

  public DocumentLineSimple[] document_lines;

}
