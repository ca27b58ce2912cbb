/*
 * Flat line record with ids, names, quantity and VAT rate as ints and every price as a string,
 * copied unchanged from the constructor arguments.
 */
package com.lorlavio.sfa.datadefs;

/**
 * DocumentLine Simple Structure definition
 */
public class DocumentLineSimple {

  /**
   * Arguments arrive as netto_base, brutto_base, netto_discount, brutto_discount, an order that
   * differs from the field listing, so positional callers must follow this signature.
   */
  public DocumentLineSimple(int product_id_, String product_name_, int unit_id_,
	      String unit_name_, int qty_,
	      String base_price_, String discount_price_, 
	      String netto_base_, String brutto_base_,
	      String netto_discount_, String brutto_discount_, int vat_rate_) {
    product_id= product_id_;
    product_name= product_name_;
    unit_id= unit_id_;
    unit_name= unit_name_;
    qty= qty_;
    
    base_price = base_price_;
    discount_price=discount_price_;
    netto_base= netto_base_;
    netto_discount= netto_discount_;
    brutto_base= brutto_base_;
    brutto_discount= brutto_discount_;
    vat_rate= vat_rate_;
  }

  public int product_id;
  public String product_name;
  public int unit_id;
  public String unit_name;

  public int qty;

  public int vat_rate;
  
  public String base_price;
  public String discount_price;
  public String netto_base;
  public String netto_discount;
  public String brutto_base;

  public String brutto_discount;

}
