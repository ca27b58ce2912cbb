/*
 * Named entity with a client id set by its constructor; id_report stays 0 until assigned.
 */
package com.lorlavio.sfa.datadefs;

/**
 * Gratis
 * Gratis definition
 */
public class Gratis extends BasicEntity {
	public int id_report;
	public int id_client;

	public Gratis(int id_gratis, String gratis_name, int client_id, boolean exists) {
		super(id_gratis, gratis_name, exists);
		this.id_client= client_id;
	}
}
