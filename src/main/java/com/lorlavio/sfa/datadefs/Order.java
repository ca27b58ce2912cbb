/*
 * Order header for a distributor with delivery and contact data. The no-argument constructor gives
 * orderId null, distributor 0, email true and empty notes.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Order
 * Order definition
 */
public class Order {
  /**
   * Boxed so it can be null, as the no-argument constructor sets it.
   */
  public Integer orderId;
  public int distributorId;
  public String distributorName;
  public String[] shops;
  public String shop;
  public String deliveryDate;
  public String contactPerson;

  public boolean email;
  public boolean shopEmail;
  public String notes;

  public Order(Integer id, int distributorId, boolean email, String notes) {
    this.orderId= id;
    this.distributorId= distributorId;
    this.email= email;
    this.notes= notes;
  }

  public Order() {
    this.orderId= null;
    this.distributorId= 0;
    this.email= true;
    this.notes= "";
  }

}
