/*
 * Plain data holder for one work-time entry of a project at a location, with frequency, hours,
 * reported flag, date and weekday.
 */
package com.lorlavio.sfa.datadefs;

public class Worktime {

    public int id, id_project, id_localization, freq, is_reported, date, week_day;
    public float hours;

    /**
     * Hours arrive as an int and are widened into the float field.
     */
    public Worktime(int id, int project, int localization, int freq, int hours, int is_reported, int date, int week_day) {
        super();
        this.id = id;
        this.id_project = project;
        this.id_localization = localization;
        this.freq = freq;
        this.hours = hours;
        this.is_reported = is_reported;
        this.date = date;
        this.week_day = week_day;
    }

}
