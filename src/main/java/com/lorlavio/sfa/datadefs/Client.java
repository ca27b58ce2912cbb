/*
 * Entity with lookup arrays; its constructor starts at id 0, null name and exists false.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Client
 * Client entity
 */
public class Client extends BasicEntity {
  public BasicEntity[] localization_types;
  public BasicEntity[] regions;
  public Subregion[] subregions;

  public Client() {
    super(0, null, false);
  }
}
