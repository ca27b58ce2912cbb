/*
 * Holds one count of city pages as a single int.
 */
package com.lorlavio.sfa.datadefs;

/**
 * PagesCities definition
 */
public class PagesCities {
  public int cities_pages;
}
