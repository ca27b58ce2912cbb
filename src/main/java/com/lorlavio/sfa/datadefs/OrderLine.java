/*
 * Serializable order line holding float prices and amounts for one product. The constructor stores
 * the given totals as is and copies basePrice into orginalPrice. setQty then rebuilds basePrice
 * and every total from orginalPrice, the discount percent, the quantity and the tax percent.
 */
package com.lorlavio.sfa.datadefs;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * OrderLine
 * Order Line definition
 */
public class OrderLine implements Serializable {
  public int productId;
  public String name;
  public boolean marked;

  public int qty;
  public float basePrice;
  public float orginalPrice;
  public float discount;
  public int discountInt;

  public float tax;

  public float netValue;
  public float taxValue;
  public float grossValue;

  public String unit;
  public int unitId;
  public String ean;
  public String trademark, category;

  public OrderLine(int id, String name, boolean marked, int qty, float basePrice, float tax,
      float netValue, float taxValue, float grossValue, String unit, int discount, int unitId,
      String ean, String trademark, String category) {
    productId= id;	
    this.name= name;
    this.marked= marked;

    this.qty= qty;
    this.basePrice= basePrice;
    this.orginalPrice= basePrice;
    this.tax= tax;

    this.netValue= netValue;
    this.taxValue= taxValue;
    this.grossValue= grossValue;

    this.unit= unit;
    this.unitId= unitId;

    this.discountInt= discount;
    this.discount= (float) discount / 100;
    
    this.ean= ean;
    this.trademark= trademark;
    this.category= category;
    
  }

  public void setQty(int value) {
    this.qty= value;
    recalc();
  }

  /**
   * Always starts from orginalPrice, so repeated calls never compound the discount. For example,
   * orginalPrice 10, discountInt 15, qty 2 and tax 23 give base 10 - 1.5 = 8.50, net 17.00, tax
   * 17.00 × 0.23 = 3.91 and gross 20.91. new BigDecimal(float) keeps the float's exact binary
   * value, which the setScale calls then round.
   */
  private void recalc() {
    this.discount= ((float)this.discountInt / 100);
    BigDecimal bd_discount= new BigDecimal(this.discountInt);
    bd_discount= bd_discount.divide(new BigDecimal(100));
    
    BigDecimal bd_orginal= new BigDecimal(this.orginalPrice);

    BigDecimal bd_base= bd_orginal.subtract(bd_orginal.multiply(bd_discount));
    bd_base= bd_base.setScale(2, BigDecimal.ROUND_HALF_UP);
    this.basePrice= bd_base.floatValue();
    
    BigDecimal bd_qty= new BigDecimal(this.qty);
    BigDecimal bd_net= bd_base.multiply(bd_qty);
    bd_net= bd_net.setScale(2, BigDecimal.ROUND_HALF_UP);
    this.netValue= bd_net.floatValue();
    
    BigDecimal bd_tax= new BigDecimal(tax);
    bd_tax= bd_tax.divide(new BigDecimal(100));
    BigDecimal bd_taxVal= bd_net.multiply(bd_tax);
    bd_taxVal= bd_taxVal.setScale(2, BigDecimal.ROUND_HALF_UP);
    this.taxValue= bd_taxVal.floatValue();

    // Both parts already have two decimals, so the sum needs no further rounding.
    BigDecimal bd_gross= bd_net.add(bd_taxVal);
    this.grossValue= bd_gross.floatValue();
  }
}
