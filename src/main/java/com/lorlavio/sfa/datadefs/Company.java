/*
 * Holds ten company string fields, filled either by the ten-argument constructor, which takes them
 * in declaration order, or left null by the empty constructor for setting one by one.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Company definition
 */
public class Company {
  public String nazwa;
  public String ulica;
  public String kod;
  public String miasto;
  public String nip;
  public String konto;
  public String regon;
  public String telefon;
  public String www;
  public String email;

  /**
   * Constructor, have 2 possibilities: 
   * 	- creates company's object with parameters
   * 	- creates empty company's object 
   */
  public Company() {};
  
  /**
   * Every argument is stored as is, so a null argument leaves that field null.
   */
  public Company(String nazwa, String ulica, String kod, String miasto, String nip,
	  String konto, String regon, String telefon, String www, String email) {
    this.nazwa= nazwa;
    this.ulica= ulica;
    this.kod= kod;
    this.miasto= miasto;
    this.nip= nip;
    this.konto= konto;
    this.regon= regon;
    this.telefon= telefon;
    this.www= www;
    this.email= email;
  }
  
}
