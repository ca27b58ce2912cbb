/*
 * Visit-start fix holding the same coordinate fields as Position plus user, report, project and
 * location ids, all at Java defaults.
 */
package com.lorlavio.sfa.datadefs;

public class PositionVisitStart {
    public int timestamp;
    public String pos_lon;
    public String pos_lat;
    public boolean from_gps;
    public float pos_acc;

    public int user_id;
    public int id_report;
    public int id_proj;
    public int id_loc;

}
