/*
 * Holds one priced line of a document as BigDecimal values. One constructor takes every net, gross
 * and rounded price ready-made; the other derives them from a base price, quantity and VAT rate
 * using the shared constant one. Both set vatAmount to bruttoDiscount minus nettoDiscount.
 */
package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

/**
 * DocumentLine definition
 */
public class DocumentLine {

  public DocumentLine(int configViaUUCP, int docNum, int prodId,
		      String prodName, int unitId, String unitName, int projectId, int quantity, int availQty,
		      BigDecimal bp, BigDecimal dp, BigDecimal nb, BigDecimal nd, BigDecimal bb, BigDecimal bd, int vatRate) {
    
    docNumber= docNum;
    productId= prodId;
    name= prodName;
    this.unitId= unitId;
    this.unitName= unitName;
    this.projectId= projectId;
    qty= quantity;
    availableQty= availQty;

    this.basePrice= bp;
    this.discountPrice= dp;
    this.nettoBase= nb;
    this.nettoDiscount= nd;
    this.bruttoBase= bb;
    this.bruttoDiscount= bd;
    vatAmount= bruttoDiscount.subtract(nettoDiscount);

    this.vatRate= vatRate;
    // Going through Float.toString gives the short decimal form, so 23 becomes 0.23f, then the
    // string "0.23", then exactly 0.23 at scale 2. A direct new BigDecimal(float) would keep the
    // long binary expansion instead.
    String str= Float.toString(vatRate / 100.0f);
    BigDecimal bd_vat= new BigDecimal(str);
    vat= bd_vat.setScale(2, BigDecimal.ROUND_HALF_UP);
  }

  public DocumentLine(int configViaUUCP, int docNum, int prodId, String prodName,
		      int unitId, String unitName, int projectId, int quantity, int availQty, BigDecimal bp, int vatRate) {

    docNumber= docNum;
    productId= prodId;
    name= prodName;
    this.unitId= unitId;
    this.unitName= unitName;
    this.projectId= projectId;
    qty= quantity;
    availableQty= availQty;
    this.vatRate= vatRate;
    String str= Float.toString(vatRate / 100.0f);
    BigDecimal bd_vat= new BigDecimal(str);
    vat= bd_vat.setScale(2, BigDecimal.ROUND_HALF_UP);
    
    BigDecimal bd_qty= new BigDecimal(qty);
    bd_qty= bd_qty.setScale(2, BigDecimal.ROUND_HALF_UP);
    
    basePrice= bp;    
    str= basePrice.toString();    
    BigDecimal bd_price= new BigDecimal(str);
    // The discount values are the base values rounded to two places; no discount is applied here.
    discountPrice= bd_price.setScale(2, BigDecimal.ROUND_HALF_UP);
    nettoBase= basePrice.multiply(bd_qty);
    nettoBase= nettoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
    str= nettoBase.toString();
    BigDecimal bd_netto= new BigDecimal(str);
    nettoDiscount= bd_netto.setScale(2, BigDecimal.ROUND_HALF_UP);
    // With configViaUUCP equal to 1, gross is computed from the unrounded base price; otherwise it
    // comes from nettoBase, already rounded to cents. For example, base 0.125, qty 1 and VAT 23
    // give 0.15375, rounded to 0.15, on the first path, but 0.13 × 1.23 = 0.1599, rounded to 0.16,
    // on the second.
    if (configViaUUCP == 1) {
      bruttoBase= basePrice.multiply(one.add(vat)).multiply(bd_qty);
    } else {
      bruttoBase= nettoBase.multiply(one.add(vat));
    }
    bruttoBase= bruttoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
    str= bruttoBase.toString();
    BigDecimal bd_brutto= new BigDecimal(str);
    bruttoDiscount= bd_brutto.setScale(2, BigDecimal.ROUND_HALF_UP);
    vatAmount= bruttoDiscount.subtract(nettoDiscount);
  }

  public int docNumber;
  public int productId;
  public String name;
  public int unitId;
  public String unitName;
  public int projectId;
  public int qty;
  public int availableQty;

  public int vatRate;
  public BigDecimal vat;
  /**
   * Shared 1.00, added to vat to give the gross multiplier, for example 1.23.
   */
  public static BigDecimal one;
  static {
    one= new BigDecimal(1);
    one= one.setScale(2, BigDecimal.ROUND_HALF_UP);
  }
  public BigDecimal basePrice;
  public BigDecimal discountPrice;
  public BigDecimal nettoBase;
  public BigDecimal nettoDiscount;
  public BigDecimal bruttoBase;
  public BigDecimal bruttoDiscount;
  public BigDecimal vatAmount;

  public boolean error;
}
