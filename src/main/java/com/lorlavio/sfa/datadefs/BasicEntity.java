/*
 * Base record of an integer id, a name and an exists flag, which the two-argument constructor sets
 * true; toString returns the bare name.
 */
package com.lorlavio.sfa.datadefs;

/**
 * BasicEntity
 * Basic Entity class
 */
public class BasicEntity {
  public int id;
  public String name;
  public boolean exists;
  
  public BasicEntity(int id, String name) {
    this.id= id;
    this.name= name;
    exists= true;
  }

  public BasicEntity(int id, String name, boolean exists) {
    this.id= id;
    this.name= name;
    this.exists= exists;
  }
  
  public String toString() {
    return name;
  }
}
