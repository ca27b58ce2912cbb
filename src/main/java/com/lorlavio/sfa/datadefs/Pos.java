/*
 * Point-of-sale entity tied to a client id. The constructor leaves id_report at zero.
 */
package com.lorlavio.sfa.datadefs;

public class Pos extends BasicEntity {
    public int id_client;
    public int id_report;
    public Pos(int id, String name, int id_client, boolean active){
        super(id,name, active);
        this.id_client = id_client;
    }
}
