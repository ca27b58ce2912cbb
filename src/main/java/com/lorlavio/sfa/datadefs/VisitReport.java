/*
 * Plain data holder for one visit report: project, location and report ids, a status byte,
 * timestamps, per-section validation state and positions, the product, POS, gratis and question
 * lists, document numbers with print counts, and start and end times with coordinates. Both
 * constructors set the same six core fields, and the second also sets the note. Every other field
 * keeps its Java default or initializer until something assigns it directly.
 */
package com.lorlavio.sfa.datadefs;

import java.util.ArrayList;

public class VisitReport {
    /**
     * Status values run from -1 to 3 and go into the status field; the constructors store whatever
     * byte they are given without checking it against these.
     */
    public static byte STATUS_TO_CORRECT = -1;
    public static byte STATUS_PLANNED = 0;
    public static byte STATUS_DONE = 1;
    public static byte STATUS_PROBLEM_SENDING = 2;
    public static byte STATUS_SENT = 3;

    public int id_report;
    public int id_project;
    public int id_localization;
    public byte status;
    public long visit_date;
    public long creat_date;
    public long start_date = 0;
    public long end_date = 0;
    public long edit_date = 0;
    public boolean validated = false;
    public Integer id_project_pattern = null;
    public Integer v_order = null;
    public int is_geo = 0;
    public int no_gps_msg = 0;
    public String note;
    public int need_update;
    public Integer no_wz_pos;
    public Integer no_wz_gratis;
    public int recent_pos_questionare = 0;
    public int recent_pos_avaibility = 0;
    public int recent_pos_products = 0;
    public int recent_pos_gratises = 0;
    public int recent_pos_poss = 0;
    /**
     * Boxed flags start as null, so a section that has not been set stays distinct from an
     * explicit true or false.
     */
    public Boolean validated_questionare = null;
    public Boolean validated_avaibility = null;
    public Boolean validated_products = null;
    public Boolean validated_gratises = null;
    public Boolean validated_poss = null;
    /**
     * The constructors do not create these lists, so they stay null until assigned.
     */
    public ArrayList<Product> products;
    public ArrayList<Pos> pos;
    public ArrayList<Gratis> gratis;
    public ArrayList<Question> questions;
    public int wz_pos_print_count;
    public int wz_gratis_print_count;
    public String no_wz_pos_full;
    public String no_wz_gratis_full;

    public String start_hour;
    public String end_hour;
    public String r_date;
    public boolean start_from_gps;
    public boolean end_from_gps;
    public double start_lon;
    public double start_lat;
    public double end_lon;
    public double end_lat;
    public long start_timestamp;
    public long end_timestamp;
    public float start_acc;
    public float end_acc;

    /**
     * Arguments come in project, localization, report order, which differs from the field
     * declarations, so callers must follow this signature.
     */
    public VisitReport(int id_project, int id_localization, int id_report, byte status, long visit_date, long creat_date) {
        super();
        this.id_report = id_report;
        this.id_localization = id_localization;
        this.id_project = id_project;
        this.status = status;
        this.visit_date = visit_date;
        this.creat_date = creat_date;
    }

    public VisitReport(int id_project, int id_localization, int id_report, byte status, long visit_date, long creat_date, String note) {
        super();
        this.id_report = id_report;
        this.id_localization = id_localization;
        this.id_project = id_project;
        this.status = status;
        this.visit_date = visit_date;
        this.creat_date = creat_date;
        this.note = note;
    }

}
