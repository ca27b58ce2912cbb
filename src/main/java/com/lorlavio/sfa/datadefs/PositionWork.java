/*
 * Work-time position point. It copies coordinates from a Position, or uses zero placeholders when
 * none is given, then stamps the current time and attaches the working hour, point type and
 * report, project and location ids. toString lists every field on one line.
 */
package com.lorlavio.sfa.datadefs;

// pozycje pracy uzytkownika, przyklejone do Position
public class PositionWork {
    public int timestamp;
    public String pos_lon;
    public String pos_lat;
    public boolean from_gps;
    public float accuracy;
    public int ph; // working hour
    public String point_type;

    public int id_report;
    public int id_proj;
    public int id_loc;

    public PositionWork(Position pos, String pointType, int hh, int reportID,  int projID, int locID)
    {
        // A null pos gives string coordinates "0.0", from_gps false and accuracy 0 instead of
        // nulls.
        if (pos !=null) {
            this.timestamp = pos.timestamp;
            pos_lat = pos.pos_lat;
            pos_lon = pos.pos_lon;
            from_gps = pos.from_gps;
            accuracy = pos.pos_acc;
        }
        else
        {
            this.timestamp = 0;
            pos_lat = "0.0";
            pos_lon = "0.0";
            from_gps = false;
            accuracy = 0;
        }

        // Runs after both branches, so timestamp always ends as the current Unix time in whole
        // seconds and replaces any value copied from pos; for example 1700000000123 ms becomes
        // 1700000000.
        this.timestamp = (int)(System.currentTimeMillis()/1000);

        this.ph = hh;
        this.point_type = pointType;
        this.id_report = reportID;
        this.id_proj = projID;
        this.id_loc = locID;
    }

    @Override
    public String toString() {
        return "PositionWork{" +
                "timestamp=" + timestamp +
                ", pos_lon='" + pos_lon + '\'' +
                ", pos_lat='" + pos_lat + '\'' +
                ", from_gps=" + from_gps +
                ", accuracy=" + accuracy +
                ", ph=" + ph +
                ", point_type='" + point_type + '\'' +
                ", id_report=" + id_report +
                ", id_proj=" + id_proj +
                ", id_loc=" + id_loc +
                '}';
    }
}
