/*
 * Six integer invoice settings grouped as no_ and date_ pairs for invoice, bill and wz. The
 * constructor sets each one to 0.
 */
package com.lorlavio.sfa.datadefs;

public class ProjectInvoiceOptions {
    public int no_invoice;
    public int no_bill;
    public int no_wz;
    public int date_invoice;
    public int date_bill;
    public int date_wz;

    public ProjectInvoiceOptions ()
    {
        no_invoice = 0;
        no_bill = 0;
        no_wz = 0;
        date_invoice = 0;
        date_bill = 0;
        date_wz = 0;
    }

}
