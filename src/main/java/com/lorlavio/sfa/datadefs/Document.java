/*
 * Mutable record of one sales document: numbering, project and location ids, dates, payment
 * choice, status, amounts as strings and invoice address fields. The document kind is held in
 * receipt, which getType returns. The TYPE_ constants give codes 0 to 5, and the status constants
 * give codes 0 and 1.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Document definition
 */
public class Document {

  public static final int TYPE_INVOICE= 0;
  public static final int TYPE_RECEIPT= 1;
  public static final int TYPE_WZ= 2;
  public static final int TYPE_WZ_GRATIS= 3;
  public static final int TYPE_WZ_POS= 4;
  public static final int TYPE_REPORT_AUDIT= 5;
  
  /**
   * Each restricted array holds only the first entry of its full array, so index 0 names the same
   * choice in both; these arrays are public and non-final, so any code can replace them.
   */
  public static String[] WAY_OF_PAYMENT= { "gotówka", "przelew", "karta kredytowa" };
  public static String[] WAY_OF_PAYMENT_NO_DELAYED= { "gotówka" };
  public static String[] PAYMENT_TERM= { "zapłacono", "7 dni", "14 dni", "30 dni" };
  public static String[] PAYMENT_TERM_NO_DELAYED= { "zapłacono" };

  public static final int STATUS_CREATED= 0;
  public static final int STATUS_PRINTED= 1;

  /**
   * Parameter order differs from field order: actualCreationDate comes last, and the short names n
   * and g become netAmount and grossAmount. The empty constructor leaves all fields at zero, false
   * or null.
   */
  public Document(int receipt, int number, String numberFull, int projectId,
		  int locId,
		  long drawDate, long sellDate, long paymentDate,
		  int paymentWay, int paymentTerm, boolean shopWasEdited,
		  int status, int discountRate, String n, String g,
		  String invName, String invStreet, String invStreetNo,
		  String invFlatNo,
		  String invZipcode, int invCity, String invCityName,
		  String taxNo, long actualCreationDate) {
    this.receipt= receipt;
    this.number= number;
    this.numberFull= numberFull;
    this.projectId= projectId;
    this.locId= locId;
    this.drawDate= drawDate;
    this.sellDate= sellDate;
    this.paymentDate= paymentDate;
    this.actualCreationDate= actualCreationDate;
    this.paymentWay= paymentWay;
    this.paymentTerm= paymentTerm;
    this.shopWasEdited= shopWasEdited;
    this.status= status;
    this.discountRate= discountRate;
    this.netAmount= n;
    this.grossAmount= g;
    this.inv_name= invName;
    this.inv_street= invStreet;
    this.inv_street_no= invStreetNo;
    this.inv_flat_no= invFlatNo;
    this.inv_zipcode= invZipcode;
    this.inv_city= invCity;
    this.inv_city_name= invCityName;
    this.tax_no= taxNo;
  }

  public Document() {}

  /**
   * Returns the receipt field unchanged; there is no separate type field.
   */
  public int getType() {
    return receipt;
  }

  
  public int receipt;
  public int number;
  public String numberFull;
  public int projectId;
  public int locId;

  public long drawDate;
  public long sellDate;
  public long paymentDate;
  public long actualCreationDate;

  public int paymentWay;
  public int paymentTerm;
  public boolean shopWasEdited;
  public int status;
  
  public int discountRate;
  public String netAmount;
  public String grossAmount;

  public String inv_name;
  public String inv_street;
  public String inv_street_no;
  public String inv_flat_no;
  public String inv_zipcode;
  public int inv_city;
  public String inv_city_name;
  public String tax_no;
}
