/*
 * Public-field row for one product in a totals summary: quantity, integer tax, unit price, the
 * netto, brutto and tax sums, and a category. The constructor copies each argument unchanged and
 * computes nothing, so the caller must pass sums that agree with the quantity, price and tax.
 */
package com.lorlavio.sfa.datadefs;

public class SummaryLine {
    public int productId;
    public String productName;
    public String unit;
    public int qty;
    public int tax;
    public float unitPrice;
    public float nettoSum;
    public float bruttoSum;
    public float taxSum;
    public String category;

    public SummaryLine(int productId, String productName, String unit, int qty, int tax, float unitPrice, float nettoSum, float bruttoSum, float taxSum, String category) {
        this.productId = productId;
        this.productName = productName;
        this.unit = unit;
        this.qty = qty;
        this.tax = tax;
        this.unitPrice = unitPrice;
        this.nettoSum = nettoSum;
        this.bruttoSum = bruttoSum;
        this.taxSum = taxSum;
        this.category = category;
    }
}
