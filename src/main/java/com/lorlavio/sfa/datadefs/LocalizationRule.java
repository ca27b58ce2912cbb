/*
 * Links a location id to an item id; the TYPE_ statics supply codes 1 to 5 that fit item_type's
 * byte range.
 */
package com.lorlavio.sfa.datadefs;

/**
 * LocalizationRule
 * Localization Rule definition
 */
public class LocalizationRule {
  public int id_localization;
  public int id_item;
  public byte item_type;
  public boolean exists;
  public static int TYPE_PRODUCT = 1;
  public static int TYPE_GRATIS = 2;
  public static int TYPE_POS = 3;
  public static int TYPE_QUESTION = 4;
  public static int TYPE_MARKED_PRODUCT = 5;
  
}
