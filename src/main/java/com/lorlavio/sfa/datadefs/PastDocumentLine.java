/*
 * One line of an earlier document or order, with ids, names, quantity, VAT rate and three
 * BigDecimal amounts.
 */
package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

/**
 * PastDocumentLine
 * Past Document Line definition
 */
public class PastDocumentLine {
  public int receipt;
  public String number_full;
  public int product_id;
  public String product_name;
  public int unit_id;
  public String unit_name;
  public int qty;
  public int vat_rate;
  public BigDecimal brutto_discount;
  public BigDecimal discount_price;

  public BigDecimal netto_discount;
}
