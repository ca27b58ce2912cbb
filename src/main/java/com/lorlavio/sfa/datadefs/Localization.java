/*
 * Mutable location record extending BasicEntity with contact, address, region, invoice-address,
 * type and coordinate fields; the constructor starts it at id 0, null name and exists false.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Localization definition
 */
public class Localization extends BasicEntity {
	public Localization() {
		super(0, null, false);
	}

	public String description, phone, email, city, zipcode, street, street_no, flat_no, contact_person;
	public int id_network, id_region, id_subregion, id_province, id_subprovince, id_client;
	public String network, region, subregion, province, subprovince;
	public String note;
	/**
	 * New instances default to out_of_plan 1 and delayed_payments 0, and their coordinates to 0.
	 */
	public int out_of_plan= (int)1, delayed_payments= (int)0;
	public boolean history_synced;
	public String taxno;
	public int user_id;
	public int id_proj;
	public boolean has_custom_rules;
	public boolean new_loc_used;
	public double l_lat= 0;
	public double l_lng= 0;
	public LocalizationRule[] listing_rules;
	public String uuid;
	public int id_city;
	public String inv_name;
	public String inv_street;
	public String inv_street_no;
	public String inv_flat_no;
	public String inv_zipcode;
	public int inv_city;
	public String inv_city_name;
	// Typ lokalizacji
	public String localization_type;
	public int id_localization_type;
	public String localization_category;
	public int id_localization_category;
	public String client_localization_number;
	
	/**
	 * True only when a uuid is set and id is negative; an id of 0 or above, or a null uuid, gives
	 * false.
	 */
	public boolean existsOnlyInApp() {
		if(uuid!=null && id<0) {
			return true;
		}
		else {
			return false;
		}
	}
}
