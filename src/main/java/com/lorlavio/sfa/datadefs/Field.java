/*
 * Describes one input of a form by server code name, display name and required flag, plus an error
 * slot. The constants supply code names that fit code_name, such as PHONE.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Field
 * Field for new localization form
 */
public class Field {
	public static final String PHONE = "telefon";
	public static final String EMAIL = "email";
	public static final String TOWN = "adres_miasto";
	public static final String POSTCODE = "adres_kod";
	public static final String STREET = "adres_ulica";
	public static final String HOUSE_NO = "adres_numer_domu";
	public static final String FLAT_NO = "adres_nr_lok";
	public static final String NAME = "nazwa_lokalizacji";
	public static final String LOC_TYPE = "typ_lokalizacji";
	public static final String LOC_CAT = "kategoria_lokalizacji";
	public static final String CLIENT_LOC_NO = "numer_lokalizacji_klienta";
	public static final String TAX_CODE = "nip";
	public static final String CONTACT_PERSON = "osoba_kontaktowa";
	public static final String DESCRIPTION = "opis_lokalizacji";
	public static final String DATE_OF_VISIT = "data_ankiety";
	public static final String START_HOUR = "godzina_rozpoczecia";
	public static final String END_HOUR = "godzina_zakonczenia";
	public static final String DATE_OF_FILLING = "data_wypelnienia_ankiety";
	public static final String NETWORK= "siec";
	public static final String NOTE = "notatka";
	public static final String REGION = "region";
	public static final String SUBREGION = "podregion";
	public static final String PROVINCE = "wojewodztwo";
	public static final String SUBPROVINCE = "powiat";

	public String code_name; // np: "telefon" - nazwe dla serwera
	public String name; // np: "Telefon" - nazwa dla uzytkownika
	public boolean required; // czy jest obowiazkowe, tez inf dla uzytkownika
	/**
	 * The constructor never sets this, so it starts null.
	 */
	public ResponseItem error; // czy blad

	/**
	 * Constructor
	 * Creates field object with given parameters
	 */
	public Field(String code_name, String name, boolean required) {
		this.code_name = code_name;
		this.name = name;
		this.required = required;
	}
}
