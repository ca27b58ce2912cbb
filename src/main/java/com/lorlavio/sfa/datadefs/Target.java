/*
 * Public-field record of one target for a project: name, message, date, target, total and percent
 * strings, day counts, kind and criterion codes, and three parallel value, ok and range groups
 * tagged m, d and w. It has no logic; expected and percent values also appear as floats.
 */
package com.lorlavio.sfa.datadefs;

public class Target {
    public int id;
    public int id_project;
    public String tar_name;
    public String tar_message;
    public String tar_date;
    public String tar_target;
    public String tar_total;
    public String tar_percent;
    public int tar_days_passed;
    public int tar_days_total;

    public int tar_kind;
    public int tar_crit;

    public String tar_m_value;
    public boolean tar_m_ok;
    public boolean tar_m_range_comp;
    public String tar_d_value;
    public boolean tar_d_ok;
    public boolean tar_d_range_comp;
    public String tar_w_value;
    public boolean tar_w_ok;
    public boolean tar_w_range_comp;
    public String tar_d_exp;
    public float tar_expected_val;
    public float tar_percent_val;
}
