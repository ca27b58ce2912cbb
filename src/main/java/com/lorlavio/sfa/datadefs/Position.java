/*
 * Location fix with a timestamp, longitude and latitude kept as strings, a GPS-source flag and an
 * accuracy value.
 */
package com.lorlavio.sfa.datadefs;

public class Position {

    public int timestamp;
    public String pos_lon;
    public String pos_lat;
    public boolean from_gps;
    public float pos_acc;

    public Position(int timestamp, String pos_lon, String pos_lat, boolean from_gps, float pos_acc)
    {
        this.timestamp = timestamp;
        this.pos_lon = pos_lon;
        this.pos_lat = pos_lat;
        this.from_gps = from_gps;
        this.pos_acc = pos_acc;
    }
    /**
     * Leaves both coordinates null and the numbers at zero.
     */
    public Position()    {    }
}
