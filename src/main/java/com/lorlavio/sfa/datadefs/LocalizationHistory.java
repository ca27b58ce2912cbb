/*
 * Groups past invoices, overdue invoices and past orders for one location and project.
 */
package com.lorlavio.sfa.datadefs;

/**
 * LocalizationHistory
 * Localization History definition
 */
public class LocalizationHistory {
  public int localization_id;
  public int project_id;
  public PastDocument[] past_invoices;
  public PastDocument[] overdue_invoices;
  public PastOrder[] past_orders;
}
