/*
 * Holds ten strings of company identity and contact data, copied unchanged from the constructor in
 * parameter order. Unlike Company, it has krs where Company has konto, and it has no empty
 * constructor.
 */
package com.lorlavio.sfa.datadefs;

/**
 * GratisWzData
 * Data for gratis WZ
 */
public class GratisWzData {
	/**
	 * Constructor 
	 */
	public GratisWzData(String nazwa, String ulica, String kod, String miasto, String nip, String krs, String regon,
			String telefon, String www, String email) {
		this.nazwa= nazwa;
		this.ulica= ulica;
		this.kod= kod;
		this.miasto= miasto;
		this.nip= nip;
		this.krs= krs;
		this.regon= regon;
		this.telefon= telefon;
		this.www= www;
		this.email= email;
	}

	public String nazwa;
	public String ulica;
	public String kod;
	public String miasto;
	public String nip;
	public String krs;
	public String regon;
	public String telefon;
	public String www;
	public String email;
}
