/*
 * Same shape as LocalizationRule but keyed by network id, with the same five TYPE_ codes 1 to 5.
 */
package com.lorlavio.sfa.datadefs;

/**
 * NetworkRule
 * Network Rule definition
 */
public class NetworkRule {
  public int id_network;
  public int id_item;
  public byte item_type;
  public boolean exists;

  public static int TYPE_PRODUCT = 1;
  public static int TYPE_GRATIS = 2;
  public static int TYPE_POS = 3;
  public static int TYPE_QUESTION = 4;
  public static int TYPE_MARKED_PRODUCT = 5;
}
