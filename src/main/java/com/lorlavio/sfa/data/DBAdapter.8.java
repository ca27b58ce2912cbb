package com.lorlavio.sfa.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.VisitReport;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBAdapter {

    private SQLiteDatabase mDb;

    /**
     * Visits of one project marked to correct, ordered by date, then visit order, location name
     * and insertion row.
     */
    public Cursor getNoCorrectReportsCursor(int project_id) {
        String filter = " and tv.project_id = " + project_id;
        String sql = "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id "
                + filter
                + " and tv.status = "
                + (int) VisitReport.STATUS_TO_CORRECT
                + " ORDER BY tv.date, tv.v_order, tl.name, tv.my_rowid";
        // The caller owns the returned cursor and must close it.
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Visits marked to correct across all projects. Rows of the same date are ordered by project
     * name before visit order.
     */
    public Cursor getNoCorrectReportsAllProjectsCursor() {
        String sql = "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt, projects_tab tp"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.project_id = tp._id "
                + "and tl.city_id = tt._id "
                + " and tv.status = "
                + (int) VisitReport.STATUS_TO_CORRECT
                + " ORDER BY tv.date, tp.name, tv.v_order, tl.name, tv.my_rowid";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Planned visits of one project, with no date limit and no need_update check.
     */
    public Cursor getTodayReportsCursor(int projectId) {

        String filter = " and tv.project_id = " + projectId;
        String sql = "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id "
                + filter
                + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " ORDER BY tv.date, tv.v_order, tl.name, tv.my_rowid";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Today's local midnight; planned visits before it count as overdue, and onlyFuture selects
     * the ones from midnight on instead.
     */
    public Cursor getTodayReportsCursor(int projectId, boolean onlyFuture) {
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        // Integer division drops the milliseconds Date keeps after setSeconds(0); for example
        // 12345 becomes 12000, so the bound is a whole second.
        date = (date / 1000) * 1000;

        String filter = " and tv.project_id = " + projectId;
        String filterDate = " and tv.date < " + date;
        // The two date filters split planned visits into disjoint sets, below the boundary and at
        // or above it, so the two result sets never overlap.
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        String sql = "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id "
                + filter
                + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " and tv.need_update = 0"
                + filterDate
                + " ORDER BY tv.date, tv.v_order, tl.name, tv.my_rowid";

        return this.mDb.rawQuery(sql, null);
    }

    public Cursor getTodayReportsAllProjectsCursor(boolean onlyFuture) {

        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        date = (date / 1000) * 1000;
        String filterDate = " and tv.date < " + date;
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        String sql = "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name "
                + "town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt, projects_tab tp"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.project_id = tp._id "
                + "and tl.city_id = tt._id "
                + "and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " and tv.need_update = 0"
                + filterDate
                + " ORDER BY tv.date, tp.name, tv.v_order, tl.name, tv.my_rowid";


        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Planned visits of all projects, with no date limit and no need_update check.
     */
    public Cursor getTodayReportsAllProjectsCursor() {
        String sql = "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name "
                + "town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt, projects_tab tp"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.project_id = tp._id "
                + "and tl.city_id = tt._id "
                + "and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " ORDER BY tv.date, tp.name, tv.v_order, tl.name, tv.my_rowid";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Projects set up for a location, each with its visit report if one exists. The left join
     * keeps projects that have no report, whose tv columns are then null.
     */
    public Cursor getProjectsForLocation(int localizationId, boolean showOnlyNotScheduledProjects) {
        String sql = "select tp._id, tp.name, tv.status, tv.is_geo is_geo, tv._id id_report "
                + " from localizations_tab tl, projects_tab tp "
                + " left join visit_reports_tab tv "
                + " on (tl.project_id = tv.project_id and tl._id = tv.localization_id)"
                + " where tl.project_id = tp._id"
                + " and tl._id = " + localizationId;
        if (showOnlyNotScheduledProjects) {
            sql = sql + " and tp.not_scheduled=1";
        }
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Projects at the location that either have a planned visit with no pending update, or are
     * marked not_scheduled. GROUP BY returns one row per project.
     */
    public Cursor getProjectsForLocationWithPlannedVisitsOrNotScheduled(int localizationId) {
        String sql = "select DISTINCT tp._id, tp.name, tv.status, tv.is_geo is_geo, tv._id id_report, tv.note note, tv.date date "
                + " from projects_tab tp"
                + " left join localizations_tab tl"
                + " left join visit_reports_tab tv"
                + " where (tl._id = " + localizationId
                + " and tv.project_id = tp._id"
                + " and tv.localization_id = tl._id"
                + " and tv.status = 0"
                + " and tv.need_update = 0) or "
                + " (tl._id = " + localizationId
                + " and tl.project_id = tp._id"
                + " and tp.not_scheduled = 1)"
                + " GROUP BY tp._id";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Date-limited variant. Both OR branches apply need_update and the date filter on tv.
     */
    public Cursor getProjectsForLocationWithPlannedVisitsOrNotScheduled(int localizationId, boolean onlyFuture) {
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        date = (date / 1000) * 1000;
        String filterDate = " and tv.date < " + date;
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        String sql = "select DISTINCT tp._id, tp.name, tv.status, tv.is_geo is_geo, tv._id id_report, tv.note note, tv.date date "
                + " from projects_tab tp"
                + " left join localizations_tab tl"
                + " left join visit_reports_tab tv"
                + " where (tl._id = " + localizationId
                + " and tv.project_id = tp._id"
                + " and tv.localization_id = tl._id"
                + " and tv.status = 0"
                + " and tv.need_update = 0" + filterDate + ") or "
                + " (tl._id = " + localizationId
                + " and tl.project_id = tp._id"
                + " and tp.not_scheduled = 0"
                + " and tv.need_update = 0" + filterDate + ")"
                + " GROUP BY tp._id";
        return this.mDb.rawQuery(sql, null);
    }


    /**
     * Search over visits to correct. When projectId is null, every project is searched and the
     * project id and name columns are added to the result.
     */
    public Cursor getNoCorrectReportsCursor(Integer projectId, String searchstr) {
        List<String> selectionArgsList = new ArrayList<String>();
        // Must agree with the FROM clause built below: tp is selected only when projects_tab is
        // joined, which happens only when projectId is null.
        String filter = (projectId != null) ? "" : "tp._id proj_id, tp.name project, ";
        filter = "select tl._id, tl.name location, " + filter;
        // Surrounding whitespace is removed so that it does not become part of the LIKE pattern.
        if (searchstr != null) {
            searchstr = searchstr.trim();
        }
        String sql = filter
                + "tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt";
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + ", projects_tab tp ";
        }
        sql = sql
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id " + " and tv.status = "
                + (int) VisitReport.STATUS_TO_CORRECT;
        if (projectId != null) {
            sql = sql + " and tl.project_id = " + projectId;
        } else {
            sql = sql + " and tl.project_id = tp._id";
        }
        // Each "?" must have exactly one entry in selectionArgsList, in the same order. That is
        // four arguments for a single project and five across all projects; a mismatch makes the
        // query fail.
        sql = sql + " and ( tl.name_search like ? " + " or tt.name_search like ? or tl.street_search like ?";
        // The same simplified term, wrapped in %...%, matches anywhere in each *_search column.
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        if (projectId != null) {
            sql = sql + "";
        } else {
            // The project name is searched only when projects_tab is part of the join.
            sql = sql + " or tp.name_search like ?";
            selectionArgsList.add("%" + simplyfyString(searchstr)
                    + "%");
        }
        // The closing parenthesis groups the ORed LIKE tests so that they are ANDed with the
        // status and project conditions.
        sql = sql + " or tv.note_search like ?) order by tv.v_order, tv.my_rowid;";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        return this.mDb.rawQuery(sql,
                (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]));
    }

    /**
     * Planned visits matching searchstr, limited to the span before or after today's midnight.
     * When projectId is null, all projects are searched.
     */
    public Cursor getTodayReportsCursor(Integer projectId, String searchstr, boolean onlyFuture) {
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        date = (date / 1000) * 1000;
        String filterDate = " and tv.date < " + date;
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        List<String> selectionArgsList = new ArrayList<String>();
        String filter = (projectId != null) ? "" : "tp._id proj_id, tp.name project, ";
        filter = "select tl._id, tl.name location, " + filter;
        if (searchstr != null) {
            searchstr = searchstr.trim();
        }
        String sql = filter
                + "tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt";
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + ", projects_tab tp ";
        }
        sql = sql
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id " + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED + " and tv.need_update = 0";
        if (projectId != null) {
            sql = sql + " and tl.project_id = " + projectId;
        } else {
            sql = sql + " and tl.project_id = tp._id";
        }
        sql = sql + " and ( tl.name_search like ? " + " or tt.name_search like ? or tl.street_search like ?";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + " or tp.name_search like ?";
            selectionArgsList.add("%" + simplyfyString(searchstr)
                    + "%");
        }
        // filterDate sits outside the LIKE group, so it applies whatever column matched the
        // search.
        sql = sql + " or tv.note_search like ?)" + filterDate + " order by tv.v_order, tv.my_rowid;";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");

        return this.mDb.rawQuery(sql,
                (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]));
    }

    /**
     * Same search over planned visits as the overload above, but with no date limit and no
     * need_update check.
     */
    public Cursor getTodayReportsCursor(Integer projectId, String searchstr) {
        List<String> selectionArgsList = new ArrayList<String>();
        String filter = (projectId != null) ? "" : "tp._id proj_id, tp.name project, ";
        filter = "select tl._id, tl.name location, " + filter;
        if (searchstr != null) {
            searchstr = searchstr.trim();
        }
        String sql = filter
                + "tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt";
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + ", projects_tab tp ";
        }
        sql = sql
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id " + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED;
        if (projectId != null) {
            sql = sql + " and tl.project_id = " + projectId;
        } else {
            sql = sql + " and tl.project_id = tp._id";
        }
        sql = sql + " and ( tl.name_search like ? " + " or tt.name_search like ? or tl.street_search like ?";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + " or tp.name_search like ?";
            selectionArgsList.add("%" + simplyfyString(searchstr)
                    + "%");
        }
        sql = sql + " or tv.note_search like ?) order by tv.v_order, tv.my_rowid;";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        return this.mDb.rawQuery(sql,
                (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]));
    }

    /**
     * Past visits are any with a status above planned, plus visits to correct that were already
     * validated. A null projectId covers all projects.
     */
    public Cursor getPastVisitsCursor(Integer projectId) {
        String filterProjId = (projectId != null) ? " AND v.project_id = " + projectId : "";

        String sql = "SELECT DISTINCT l._id, l.name location, p._id proj_id, p.name project"
                + ", t.name town, l.street street, l.street_no street_no, l.flat_no flat_no"
                + ", v.status, v.validated, v.is_geo, v._id id_report, v.start_date start_date, v.edit_date edit_date"
                + ", CASE WHEN o.project_id IS NULL THEN 0 ELSE 1 END AS has_order"
                + ", CASE WHEN d.doc_number IS NULL THEN 0 ELSE 1 END AS has_doc"
                + " FROM localizations_tab l "
                + " JOIN visit_reports_tab v ON l.project_id = v.project_id "
                + " AND l._id = v.localization_id "
                + " JOIN towns_tab t ON l.city_id = t._id "
                + " JOIN projects_tab p ON l.project_id = p._id "
                + " LEFT JOIN orders_tab o ON v.localization_id = o.localization_id AND v.project_id = o.project_id"
                + " LEFT JOIN documents_tab d ON v.localization_id = d.localization_id AND v.project_id = d.project_id"
                + " WHERE v.status > " + (int) VisitReport.STATUS_PLANNED + filterProjId
                + " OR (v.status == " + (int) VisitReport.STATUS_TO_CORRECT + " AND v.validated =1" + filterProjId + ")"
                + " ORDER BY v.start_date DESC;";

        return this.mDb.rawQuery(sql, null);
    }

    public Cursor getPastVisitsAllProjectsCursor() {
        return getPastVisitsCursor(null);
    }

    /**
     * Count of the same visit set as getPastVisitsCursor, with both OR branches limited to
     * projectId.
     */
    public int getPastVisitsNumber(Integer projectId) {

        String sql = "select count(*) count "
                + " from visit_reports_tab tv"
                + " where (tv.status > " + (int) VisitReport.STATUS_PLANNED
                + " AND tv.project_id == " + projectId + ")"
                + " OR (tv.status == " + (int) VisitReport.STATUS_TO_CORRECT + " AND tv.validated =1"
                + " AND tv.project_id == " + projectId + ")";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        // With no row the count stays 0; the cursor is closed before returning.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    public int getPastVisitsNumber() {

        String sql = "select count(*) count "
                + " from visit_reports_tab tv"
                + " where tv.status > " + (int) VisitReport.STATUS_PLANNED
                + " OR (tv.status == " + (int) VisitReport.STATUS_TO_CORRECT + " AND tv.validated =1)";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    /**
     * Counts visits at one location and project stored with status 1.
     */
    public int getSavedVisitsCount(int locationId, int projectId) {
        Cursor mCursor =
                mDb.query(true, "visit_reports_tab", new String[]{"COUNT(*) AS count"},
                        "project_id = " + projectId + " AND localization_id = "
                                + locationId + " AND status=1", null,
                        null, null, null, null);
        int count = 0;
        if (mCursor.moveToFirst()) {
            count = mCursor.getInt(0);
        }
        mCursor.close();
        return count;
    }

    /**
     * Counts visits with status 1 that are not yet validated, across all projects.
     */
    public int getNotValidatedVisitsCount() {
        Cursor mCursor =
                mDb.query(true, "visit_reports_tab", new String[]{"COUNT(*) AS count"},
                        "validated=0 AND status=1", null,
                        null, null, null, null);
        int count = 0;
        if (mCursor.moveToFirst()) {
            count = mCursor.getInt(0);
        }
        mCursor.close();
        return count;
    }

    /**
     * Validated visits that are neither planned nor sent, ordered by my_rowid, with location
     * columns and both town names. Those with a sending problem are included.
     */
    public Cursor getVisitsToSendCursorAll() {
        String sql = "select  tl.*, tv._id visit_id, tv.status, tv.date, tv.creation_date, "
                + "tv.start_date, tv.end_date, tv.edit_date, tv.is_geo, tv.start_lat, "
                + "tv.start_lon, tv.start_acc, tv.start_from_gps, "
                + "tv.start_timestamp, tv.end_lat, tv.end_lon, tv.end_acc, "
                + "tv.end_from_gps, tv.end_timestamp, tv.no_gps_msg, tv.start_hour, "
                + "tv.end_hour, tv.project_pattern_id, tv.wz_gratis_no_full, "
                + "tv.wz_gratis_print_count, tv.wz_pos_no_full, tv.wz_pos_print_count, "
                + "tv.need_update need_update, tt1.name city , tt2.name inv_city_name "
                + " from localizations_tab tl,"
                + "visit_reports_tab tv left join towns_tab tt1 on tl.city_id = tt1._id "
                + " left join towns_tab tt2 on tl.inv_city = tt2._id "
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tv.status != " + (int) VisitReport.STATUS_PLANNED + " and tv.status != "
                + (int) VisitReport.STATUS_SENT + " and tv.validated = 1  order by tv.my_rowid;";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Same as getVisitsToSendCursorAll, but visits whose earlier sending failed are skipped.
     */
    public Cursor getVisitsToSendCursorNotWrong() {
        String sql = "select  tl.*, tv._id visit_id, tv.status, tv.date, tv.creation_date, "
                + "tv.start_date, tv.end_date, tv.edit_date, tv.is_geo, tv.start_lat, "
                + "tv.start_lon, tv.start_acc, tv.start_from_gps, "
                + "tv.start_timestamp, tv.end_lat, tv.end_lon, tv.end_acc, "
                + "tv.end_from_gps, tv.end_timestamp, tv.no_gps_msg, tv.start_hour, "
                + "tv.end_hour, tv.project_pattern_id, tv.wz_gratis_no_full, "
                + "tv.wz_gratis_print_count, tv.wz_pos_no_full, tv.wz_pos_print_count, "
                + "tv.need_update need_update, tt1.name city , tt2.name inv_city_name "
                + " from localizations_tab tl,"
                + "visit_reports_tab tv left join towns_tab tt1 on tl.city_id = tt1._id "
                + " left join towns_tab tt2 on tl.inv_city = tt2._id "
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tv.status != " + (int) VisitReport.STATUS_PLANNED + " and tv.status != "
                + (int) VisitReport.STATUS_SENT + " and tv.status != "
                + (int) VisitReport.STATUS_PROBLEM_SENDING + " and tv.validated = 1"
                + "  order by tv.my_rowid;";
        return this.mDb.rawQuery(sql, null);
    }

    public int getNumberOfDoneReportsAll() {
        String sql = "select count(*) count " + " from visit_reports_tab"
                + " where status = " + (int) VisitReport.STATUS_DONE + ";";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    public int getNumberOfSentReportsAll() {
        String sql = "select count(*) count " + " from visit_reports_tab"
                + " where status = " + (int) VisitReport.STATUS_SENT + ";";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    public int getNumberOfErrorSendingReportsAll() {

            String sql = "select count(*) count " + " from visit_reports_tab"
                    + " where status = " + (int) VisitReport.STATUS_PROBLEM_SENDING + ";";
            Cursor cursor = this.mDb.rawQuery(sql, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            return count;

    }

    /**
     * Removes every visit report whose status is a sending problem, in all projects.
     */
    public void deleteErrorSendingReportsAll() {
        this.mDb.delete("visit_reports_tab", "status = " + (int) VisitReport.STATUS_PROBLEM_SENDING, null);
    }

    /**
     * Not sent means done, or having failed to send, for the given project.
     */
    public int getNumberOfNotSentReports(int projectId) {
        String sql = "select count(*) count "
                + " from visit_reports_tab"
                + " where project_id = " + projectId
                + " and (status = " + (int) VisitReport.STATUS_DONE
                + " or status = " + (int) VisitReport.STATUS_PROBLEM_SENDING + ");";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    public int getNumberOfSentReports(int projectId) {
        String sql = "select count(*) count "
                + " from visit_reports_tab"
                + " where project_id = " + projectId
                + " and status = " + (int) VisitReport.STATUS_SENT
                + ";";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Counts distinct non-planned visits that have at least one document for their location and
     * project. A null projectId counts all projects and passes no bound argument.
     */
    public int getNumberOfReportsWithDoc(Integer projectId) {
        String filterProjId = (projectId != null) ? " AND v.project_id = ? " : "";
        String[] selectionArg = (projectId != null) ? new String[]{projectId.toString()} : null;

        // COUNT(DISTINCT) keeps a visit with several documents from being counted more than once.
        String sql = "SELECT COUNT( DISTINCT v._id) count  "
                + " FROM visit_reports_tab v"
                + " JOIN documents_tab d USING(project_id, localization_id)"
                + " WHERE v.status != " + (int) VisitReport.STATUS_PLANNED
                + filterProjId;
        Cursor cursor = this.mDb.rawQuery(sql, selectionArg);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    /**
     * Like getNumberOfReportsWithDoc, but matched against orders_tab.
     */
    public int getNumberOfReportsWithOrder(Integer projectId) {
        String filterProjId = (projectId != null) ? " AND v.project_id = ? " : "";
        String[] selectionArg = (projectId != null) ? new String[]{projectId.toString()} : null;

        String sql = "SELECT COUNT( DISTINCT v._id) count  "
                + " FROM visit_reports_tab v"
                + " JOIN orders_tab o USING(project_id, localization_id)"
                + " WHERE v.status != " + (int) VisitReport.STATUS_PLANNED
                + filterProjId;
        Cursor cursor = this.mDb.rawQuery(sql, selectionArg);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

}
