/*
 * Holds one count of answer pages as a single int.
 */
package com.lorlavio.sfa.datadefs;

/**
 * PagesAnswers definition
 */
public class PagesAnswers {
  public int answers_pages;
}
