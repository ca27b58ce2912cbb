package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.VisitReport;
import java.util.ArrayList;

public class DBAdapter {

    private SQLiteDatabase mDb;

    /**
     * Returns cursor with columns: _id, location, town, street, street_no, flat_no, network_name, id_network
     */
    public Cursor getNotPlannedVisitsCursor(
            Integer projectId,
            boolean outOfPlanOnly,
            String searchText,
            String addressSearch,
            String taxNo,
            boolean orderNetworkAsc,
            boolean orderNetworkDesc,
            boolean orderStreetAsc,
            boolean orderStreetDesc,
            boolean orderCityAsc,
            boolean orderCityDesc,
            long dateTimestamp,
            boolean dateIsFiled) {

        ArrayList<String> queryparamsArray = new ArrayList<>();

        // Locations with no visit report come through the left join with a null status, so this
        // keeps both unvisited locations and those whose report is still planned.
        final String nullLocationStatus = "(tv.status is null or tv.status = " + VisitReport.STATUS_PLANNED + ")";

        String queryText = "select distinct  tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tn.name as network_name, tl.id_network from localizations_tab tl " +
                " left join towns_tab tt on tl.city_id = tt._id" +
                " left join networks_tab tn on (tl.project_id = tn.project_id and tl.id_network = tn._id) " +
                " left join visit_reports_tab tv on (tl.project_id = tv.project_id and tl._id = tv.localization_id) " +
                " where " + nullLocationStatus;

        if (projectId != null)
            queryText += " and tl.project_id = " + projectId;

        if (outOfPlanOnly)
            queryText += " and tl.out_of_plan = 1 ";

        if (addressSearch != null) {
            queryText += " and (( (tt.name_search like ?) )  or ((tl.street_search like ?)) )";
            // Both address placeholders get the same simplified pattern, wrapped in % so it
            // matches anywhere in the town or street search column.
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
        }
        if (searchText != null) {
            // The search text is matched against the location name, the network name and the
            // client location number. It takes three copies of the pattern, one per placeholder.
            queryText += " and (( (tl.name_search like ?))  or  ( (tn.name like ?)) or  ( (tl.client_localization_number like ?)) )";
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
        }
        if (taxNo != null) {
            queryText += " and tl.taxno = ? ";
            queryparamsArray.add(taxNo);
        }

        // A timestamp of 0 or less turns the date filter off. Otherwise dateIsFiled keeps visits
        // on or after the timestamp, and its absence keeps visits strictly before it. Rows with no
        // visit report have a null date and fail both comparisons.
        if (dateTimestamp > 0L) {
            if (dateIsFiled) {
                queryText += " and tv.date >= " + dateTimestamp;
            } else {
                queryText += " and tv.date < " + dateTimestamp;
            }
        }

        // The ordering clauses are appended after every filter because ORDER BY has to close the
        // statement. Network ordering also sorts by location name within each network.
        if (orderNetworkAsc)
            queryText += " order by tn.name asc, tl.name asc";
        if (orderNetworkDesc)
            queryText += " order by tn.name desc, tl.name desc";
        if (orderStreetAsc)
            queryText += " order by tl.street asc";
        if (orderStreetDesc)
            queryText += " order by tl.street desc";
        if (orderCityAsc)
            queryText += " order by tt.name asc";
        if (orderCityDesc)
            queryText += " order by tt.name desc";

        // The bind array must match the "?" placeholders in order: two for the address, then three
        // for the search text, then one for the tax number. Reordering the blocks above would bind
        // values to the wrong placeholders. When none of the three filters is set, the query has
        // no placeholders and null is passed instead.
        if (searchText == null && addressSearch == null && taxNo == null)
            return mDb.rawQuery(queryText, null);
        else
            return mDb.rawQuery(queryText, queryparamsArray.toArray(new String[queryparamsArray.size()]));
    }

    /**
     * returns cursor with columns: _id, location, town, street, street_no, flat_no, network_name, id_network
     */
    public Cursor getPlannedVisitsCursor(
            Integer projectId,
            boolean outOfPlanOnly,
            String searchText,
            String addressSearch,
            String taxNo,
            boolean orderNetworkAsc,
            boolean orderNetworkDesc,
            boolean orderStreetAsc,
            boolean orderStreetDesc,
            boolean orderCityAsc,
            boolean orderCityDesc,
            long dateTimestamp,
            boolean dateIsFiled) {
        ArrayList<String> queryparamsArray = new ArrayList<>();
        String queryText = "select distinct  tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tn.name as network_name, tl.id_network from localizations_tab tl " +
                " left join towns_tab tt on tl.city_id = tt._id" +
                " left join networks_tab tn on (tl.project_id = tn.project_id and tl.id_network = tn._id) " +
                " left join visit_reports_tab tv on (tl.project_id = tv.project_id and tl._id = tv.localization_id) " +
                " where (tl._id = tv.localization_id AND tv.status = " + VisitReport.STATUS_PLANNED + ") " +
                "AND tv.need_update = 0";
        if (projectId != null)
            queryText += " and tl.project_id = " + projectId;
        if (outOfPlanOnly)
            queryText += " and tl.out_of_plan = 1 ";
        if (addressSearch != null) {
            queryText += " and (( (tt.name_search like ?) )  or ((tl.street_search like ?)) )";
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
        }
        if (searchText != null) {
            queryText += " and (( (tl.name_search like ?))  or  ( (tn.name like ?)) or  ( (tl.client_localization_number like ?)) )";
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
        }
        if (taxNo != null) {
            queryText += " and tl.taxno = ? ";
            queryparamsArray.add(taxNo);
        }

        if (dateTimestamp > 0L) {
            if (dateIsFiled) {
                queryText += " and tv.date >= " + dateTimestamp;
            } else {
                queryText += " and tv.date < " + dateTimestamp;
            }
        }

        if (orderNetworkAsc)
            queryText += " order by tn.name asc, tl.name asc";
        if (orderNetworkDesc)
            queryText += " order by tn.name desc, tl.name desc";
        if (orderStreetAsc)
            queryText += " order by tl.street asc";
        if (orderStreetDesc)
            queryText += " order by tl.street desc";
        if (orderCityAsc)
            queryText += " order by tt.name asc";
        if (orderCityDesc)
            queryText += " order by tt.name desc";

        // The placeholders follow the same rule as in getNotPlannedVisitsCursor: address (2),
        // search (3), then tax number (1).
        if (searchText == null && addressSearch == null && taxNo == null)
            return mDb.rawQuery(queryText, null);
        else
            return mDb.rawQuery(queryText, queryparamsArray.toArray(new String[queryparamsArray.size()]));
    }

    /**
     * @return cursor with data: location town streetstreet_no flat_no _id freq hours is_reported date week_day
     */
    public Cursor getWorktimesCursor(int projectId) {
        // The inner joins drop worktimes whose location or town row is missing. Rows are ordered
        // by worktime date, oldest first.
        String queryText = "select tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no,  tw._id, tw.freq freq , tw.hours hours , tw.is_reported is_reported , tw.date date , tw.week_day week_day " +
                " from localizations_tab tl, worktimes_tab tw, towns_tab tt where tl.project_id = tw.project_id and tl._id = tw.localization_id and tl.city_id = tt._id and tw.project_id = " + projectId + " order by tw.date asc;";
        return mDb.rawQuery(queryText, null);
    }

    /**
     * @return cursor with data: location town streetstreet_no flat_no project _id freq hours is_reported date week_day
     */
    public Cursor getWorktimesAllProjectsCursor() {
        // This works like getWorktimesCursor across every project. Rows with the same date are
        // ordered by project name.
        String queryText = "select tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tp.name project,  tw._id, tw.freq freq , tw.hours hours , tw.is_reported is_reported , tw.date date , tw.week_day week_day " +
                " from localizations_tab tl, worktimes_tab tw, towns_tab tt, projects_tab tp where tl.project_id = tw.project_id and tl._id = tw.localization_id and tl.city_id = tt._id and tw.project_id = tp._id order by tw.date asc, tp.name asc;";
        return mDb.rawQuery(queryText, null);
    }

    public int getWorktimesWithHoursCount() {
        int worktimesCount = 0;

        // Only worktimes with positive hours are counted. COUNT always returns one row, so the
        // result is 0 when there are none.
        Cursor cursor = mDb.query("worktimes_tab", new String[]{"COUNT(DISTINCT _id)"}, "hours > 0", null, null, null, null);
        if (cursor.moveToFirst())
            worktimesCount = cursor.getInt(0);

        cursor.close();
        return worktimesCount;
    }

    /**
     * @param id product id
     * @return product with id =id or null if not found
     */
    public Product getProductForDialog(int id) {
        Product product = null;

        String queryText = "select tp.project_id , tp._id , tp.client_id , tp.unit_id , tp.name , tp.ean , tp.base_pice , tp.vat_rate , tp.img , tp.description , tp.trademark , tp.category from " +
                "products_tab tp where  tp._id = " + id;

        Cursor cursor = mDb.rawQuery(queryText, null);
        // Returns null when no product has this id. vat_rate is narrowed to a byte, so it is
        // expected to fit in that range.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                product = new Product(id,
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("client_id")),
                        cursor.getInt(cursor.getColumnIndex("unit_id")),
                        cursor.getString(cursor.getColumnIndex("ean")),
                        cursor.getFloat(cursor.getColumnIndex("base_pice")),
                        (byte) cursor.getInt(cursor.getColumnIndex("vat_rate")),
                        true,
                        cursor.getString(cursor.getColumnIndex("img")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("trademark")),
                        cursor.getString(cursor.getColumnIndex("category")));
            }
        }
        cursor.close();
        return product;
    }

    /**
     * @param mProj may be null to get regardless of the project
     * @return Localization with all data or null if not found localization with this id and proj_id
     */
    public Localization getLocalization(Integer mProj, int id) {
        Localization l = null;
        String query_cond = "";
        // When no project is given, the returned Localization gets id_proj 0, and the project
        // filter is left out of the query.
        int q_proj_id = 0;
        if (mProj != null) {
            query_cond = " and tl.project_id = " + mProj;
            q_proj_id = mProj;
        }
        String queryText = "select tl.*, tt.name city, tn.name network, tp.name province, tsp.name subprovince, tr.name region, tsr.name subregion, " +
                "tlc.name localization_category, tlt.name localization_type, tt_two.name inv_city_name, " +
                "tl.delayed_payments, " +
                " tl.history_synced " +
                " from localizations_tab tl " +
                " left join towns_tab tt on tl.city_id = tt._id " +
                " left join towns_tab tt_two on tl.inv_city = tt_two._id " +
                " left join networks_tab tn on (tl.project_id = tn.project_id and tl.id_network = tn._id)" +
                " left join localization_categories_tab tlc on tl.id_localization_category = tlc._id" +
                " left join localization_types_tab tlt on (tl.id_localization_type = tlt._id and tl.client_id = tlt.client_id) " +
                " left join provinces_tab tp on tl.id_province = tp._id " +
                " left join subprovinces_tab tsp on (tl.id_province = tsp.province_id and tl.id_subprovince = tsp._id) " +
                " left join regions_tab tr on (tl.id_region = tr._id and tl.client_id = tr.client_id) " +
                " left join subregions_tab tsr on (tl.id_region = tsr.region_id and tl.id_subregion = tsr._id and tl.client_id = tsr.client_id) " +
                " where tl._id = " + id + query_cond + ";";

        Cursor cursor = mDb.rawQuery(queryText, null);

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                l = new Localization();
                l.id_client = cursor.getInt(cursor.getColumnIndex("client_id"));
                l.id_proj = q_proj_id;
                l.city = cursor.getString(cursor.getColumnIndex("city"));
                l.client_localization_number = cursor.getString(cursor.getColumnIndex("client_localization_number"));
                l.flat_no = cursor.getString(cursor.getColumnIndex("flat_no"));
                l.description = cursor.getString(cursor.getColumnIndex("description"));
                l.id = id;
                l.id_city = cursor.getInt(cursor.getColumnIndex("city_id"));
                l.id_localization_category = cursor.getInt(cursor.getColumnIndex("id_localization_category"));
                l.id_localization_type = cursor.getInt(cursor.getColumnIndex("id_localization_type"));
                l.id_network = cursor.getInt(cursor.getColumnIndex("id_network"));
                l.id_province = cursor.getInt(cursor.getColumnIndex("id_province"));
                l.id_region = cursor.getInt(cursor.getColumnIndex("id_region"));
                l.id_subprovince = cursor.getInt(cursor.getColumnIndex("id_subprovince"));
                l.id_subregion = cursor.getInt(cursor.getColumnIndex("id_subregion"));
                l.inv_city = cursor.getInt(cursor.getColumnIndex("inv_city"));
                l.inv_city_name = cursor.getString(cursor.getColumnIndex("inv_city_name"));
                l.inv_flat_no = cursor.getString(cursor.getColumnIndex("inv_flat_no"));
                l.inv_name = cursor.getString(cursor.getColumnIndex("inv_name"));
                l.inv_street = cursor.getString(cursor.getColumnIndex("inv_street"));
                l.inv_street_no = cursor.getString(cursor.getColumnIndex("inv_street_no"));
                l.inv_zipcode = cursor.getString(cursor.getColumnIndex("inv_zipcode"));
                // Names from the left-joined lookup tables are read only when their id is
                // positive. Otherwise they are set to an empty string, so callers get "" rather
                // than the join's null.
                l.localization_category = l.id_localization_category > 0 ? cursor.getString(cursor.getColumnIndex("localization_category")) : "";
                l.localization_type = l.id_localization_type > 0 ? cursor.getString(cursor.getColumnIndex("localization_type")) : "";
                l.name = cursor.getString(cursor.getColumnIndex("name"));
                l.network = l.id_network > 0 ? cursor.getString(cursor.getColumnIndex("network")) : "";
                l.phone = cursor.getString(cursor.getColumnIndex("phone"));
                l.contact_person = cursor.getString(cursor.getColumnIndex("contact_person"));
                l.email = cursor.getString(cursor.getColumnIndex("email"));
                l.province = l.id_province > 0 ? cursor.getString(cursor.getColumnIndex("province")) : "";
                l.region = l.id_region > 0 ? cursor.getString(cursor.getColumnIndex("region")) : "";
                l.street = cursor.getString(cursor.getColumnIndex("street"));
                l.street_no = cursor.getString(cursor.getColumnIndex("street_no"));
                l.subprovince = l.id_subprovince > 0 ? cursor.getString(cursor.getColumnIndex("subprovince")) : "";
                l.subregion = l.id_subregion > 0 ? cursor.getString(cursor.getColumnIndex("subregion")) : "";
                l.taxno = cursor.getString(cursor.getColumnIndex("taxno"));
                l.zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
                l.note = cursor.getString(cursor.getColumnIndex("note"));
                l.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                l.delayed_payments = cursor.getInt(cursor.getColumnIndex("delayed_payments"));
                // history_synced is true only for the stored value 1.
                l.history_synced = (cursor.getInt(cursor.getColumnIndex("history_synced")) == 1);
                l.l_lat = cursor.getDouble(cursor.getColumnIndex("l_lat"));
                l.l_lng = cursor.getDouble(cursor.getColumnIndex("l_lng"));
            }
        }
        cursor.close();
        // The custom rule check runs a second query, so it waits until the first cursor is closed.
        // It is done only when a location was found.
        if (l != null)
            l.has_custom_rules = this.localizationHasCustomRules(mProj, id);
        return l;
    }

    private boolean localizationHasCustomRules(Integer mProj, int localizationId) {
        boolean locationHasCustomRules = false;
        // Without a project there is nothing to match in localization_rules_tab, so this reports
        // no custom rules.
        if (mProj == null)
            return locationHasCustomRules;

        Cursor cursor = mDb.query("localization_rules_tab", new String[]{"COUNT(*)"}, "project_id = ? AND localization_id = ?", new String[]{mProj + "", localizationId + ""}, null, null, null);
        // COUNT(*) always yields exactly one row, so the moveToFirst result is not checked.
        cursor.moveToFirst();
        locationHasCustomRules = cursor.getInt(0) > 0;
        cursor.close();
        return locationHasCustomRules;
    }

    public Localization[] getLocalizationsNeedingHistorySync() {
        Localization[] locations;
        // Picks locations whose project has payments_history enabled, that have a planned visit
        // and whose payment history is not yet synced. Only the id and project id are filled in.
        String query = "SELECT l.* FROM localizations_tab l " +
                " JOIN visit_reports_tab v ON ( " +
                " v.project_id = l.project_id" +
                " AND v.localization_id = l._id" +
                " ) " +
                "JOIN projects_tab p " +
                "ON ( " +
                " l.project_id = p._id" +
                " ) " +
                " WHERE p.payments_history = 1 " +
                " AND v.status = " + VisitReport.STATUS_PLANNED +
                " AND l.history_synced = 0";

        Cursor cursor = mDb.rawQuery(query, null);
        // The array is sized from the row count before iterating, so every slot gets filled.
        locations = new Localization[cursor.getCount()];
        int idx_id = cursor.getColumnIndex("_id");
        int proj_id_idx = cursor.getColumnIndex("project_id");
        int i = 0;
        while (cursor.moveToNext()) {
            Localization loc = new Localization();
            loc.id = cursor.getInt(idx_id);
            loc.id_proj = cursor.getInt(proj_id_idx);
            locations[i++] = loc;
        }
        cursor.close();
        return locations;
    }

    /**
     * Returns ids of all projects that have a localization.
     *
     * @param visitAlways if true, only projects marked as not scheduled are returned
     * @return array of `projectId`'s, has length of 0 if localization is not present in any project, one element arrays and more for multiproject locations
     */
    public int[] getProjectsWithLocalization(int localizationId, boolean visitAlways) {

        int[] projects;

        String query = "SELECT tl.project_id " +
                " FROM localizations_tab tl " +
                " JOIN projects_tab p ON tl.project_id=p._id " +
                " WHERE tl._id=?";
        // With visitAlways set, only projects flagged not_scheduled are kept. An empty array means
        // the location is in none of them.
        if (visitAlways)
            query = query + " AND p.not_scheduled=1";

        Cursor cursor = mDb.rawQuery(query, new String[]{"" + localizationId});
        projects = new int[cursor.getCount()];

        int i = 0;
        if (cursor.moveToFirst()) {
            int colIdx = cursor.getColumnIndex("project_id");
            do {
                projects[i++] = cursor.getInt(colIdx);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return projects;
    }


    /**
     * Returns new localizations that were used and not yet sent to the server.
     */
    public Localization[] getNewLocalizations(int user_id) {
        // Only locations that have a uuid, are unsent and have actually been used are returned.
        // Each is then fully reloaded through getLocalization with its own project id.
        Cursor cursor = mDb.query("localizations_tab", new String[]{"project_id", "_id"}, "uuid IS NOT NULL AND sent=0 AND new_loc_used=1", null, null, null, null);

        Localization[] newLocalizations = new Localization[cursor.getCount()];
        int cursorIdx = 0;
        if (cursor.moveToFirst()) {
            do {
                int localId = cursor.getInt(cursor.getColumnIndex("_id"));
                int projId = cursor.getInt(cursor.getColumnIndex("project_id"));
                // The row comes from this same table with this project id, so getLocalization
                // finds it. That is why user_id is set without a null check.
                newLocalizations[cursorIdx] = this.getLocalization(projId, localId);
                newLocalizations[cursorIdx].user_id = user_id;
                cursorIdx++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        return newLocalizations;
    }

    /**
     * Checks whether are new localizations that were not sent to server.
     */
    public boolean newLocalizationsExist() {
        boolean newExist = false;

        // Unlike getNewLocalizations and updateNewLocsSent, this check does not require
        // new_loc_used. An unsent location that was never used still counts here.
        Cursor cursor = mDb.query(true, "localizations_tab", new String[]{"_id"}, "uuid IS NOT NULL AND sent=0", null, null, null, null, null);
        if (cursor.getCount() != 0)
            newExist = true;

        cursor.close();
        return newExist;
    }

    public void updateNewLocsSent() {
        // The same condition as getNewLocalizations is used, so only the locations just returned
        // by it get marked as sent.
        String where = "uuid IS NOT NULL AND sent=0 AND new_loc_used=1";
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        mDb.update("localizations_tab", values, where, null);
    }

    /**
     * Returns all questions (optionally for a localization) for the project, reads NetworkRules table and applies its rules if configured to do.
     *
     * @return cursor with all question columns plus answer_num and answer_text
     */
    public Cursor getQuestionsWithInitialAnswers(Project project, Localization localization, byte questionFor, int localVisitId) {
        // The order of the checks sets the priority. A visit-specific questionnaire wins first,
        // then per-location rules, then the plain project set when the project is not network
        // based or the location has no network, and network rules last.
        if (localVisitId > 0)
            return getQuestionsWithInitialAnswersSimple(project.id, localization.id, questionFor, localVisitId);
        else if (localization.has_custom_rules) {
            // The per-location and network variants take the project from
            // App.getSelectedProjectId() rather than project.id.
            return getQuestionsWithInitialAnswersLoc(App.getSelectedProjectId(), localization.id, questionFor);
        } else if (!project.options.networkProject || localization.id_network == 0) {
            return getQuestionsWithInitialAnswersSimple(project.id, localization.id, questionFor, localVisitId);
        } else
            return getQuestionsWithInitialAnswersNet(App.getSelectedProjectId(), localization.id, questionFor, localization.id_network);
    }

    /**
     * @return cursor with all question columns plus answer_num and answer_text
     */
    protected Cursor getQuestionsWithInitialAnswersSimple(int projectId, int localizationId, byte questionFor, int localVisitId) {
        // Extra project questions are left out by the left join with an IS NULL check. id_report
        // equals localVisitId, so 0 selects the project's base questions. Initial answers attach
        // only for this location and stay null when there are none.
        String query = "SELECT tq.*, ta.answer_num, ta.answer_text FROM questions_tab tq " +
                "LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id AND tq._id = ta.question_id AND ta.localization_id=" + localizationId + " ) " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + projectId + " AND tq.question_for=" + questionFor + " AND tq.id_report=" + localVisitId + " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

    /**
     * @return cursor with all question columns plus answer_num and answer_text, limited by the network rules
     */
    protected Cursor getQuestionsWithInitialAnswersNet(int projectId, int localizationId, byte questionFor, int networkId) {
        // Only questions with a question-type network rule for this network are returned, and only
        // from the base set (id_report 0).
        String query = "SELECT tq.*, ta.answer_num, ta.answer_text FROM questions_tab tq, network_rules_tab tn " +
                "LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id AND tq._id = ta.question_id AND ta.localization_id=" + localizationId + " ) " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = tn.project_id AND tq._id = tn.id_item AND tn.item_type = " + NetworkRule.TYPE_QUESTION + " AND tq.project_id=" + projectId +
                " AND tq.question_for=" + questionFor + " AND tq.id_report= 0 AND tn.id_network=" + networkId + " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

    /**
     * @return cursor with all question columns plus answer_num and answer_text, limited by the localization rules
     */
    protected Cursor getQuestionsWithInitialAnswersLoc(int projectId, int localizationId, byte questionFor) {
        // This works like the network variant, but the rules come from localization_rules_tab
        // keyed by this location.
        String query = "SELECT tq.*, ta.answer_num, ta.answer_text FROM questions_tab tq, localization_rules_tab tn " +
                "LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id AND tq._id = ta.question_id AND ta.localization_id=" + localizationId + " ) " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = tn.project_id AND tq._id = tn.id_item AND tn.item_type = " + NetworkRule.TYPE_QUESTION + " AND tq.project_id=" + projectId +
                " AND tq.question_for=" + questionFor + " AND tq.id_report= 0 AND tn.localization_id=" + localizationId + " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

    /**
     * Returns all question groups for a project and with network specific settings.
     *
     * @param questionnaire_id if not null, only groups of this report are returned
     */
    public Cursor getQuestionsGroups(Project project, Localization localization, byte questionFor, Integer questionnaire_id) {
        Cursor cursor;
        // The group selection follows the same priority as getQuestionsWithInitialAnswers, with a
        // given questionnaire id taking the first place.
        if (questionnaire_id != null)
            cursor = this.getQuestionsGroupsReport(project.id, questionFor, questionnaire_id);
        else if (localization.has_custom_rules) {
            cursor = this.getQuestionsGroupsLoc(project.id, questionFor, localization.id);
        } else if (!project.options.networkProject || localization.id_network == 0) {
            cursor = this.getQuestionsGroupsSimple(project.id, questionFor);
        } else {
            cursor = this.getQuestionsGroupsNet(project.id, questionFor, localization.id_network);
        }
        return cursor;
    }

    /**
     * @return 0: id_group, 1: name_group, 2: number of questions
     */
    protected Cursor getQuestionsGroupsReport(int projectId, byte questionFor, int questionnaire_id) {
        // Each group carries the number of its questions. Groups are ordered by the position of
        // their first question, so they appear in questionnaire order.
        String query = "SELECT tq.id_group, tq.name_group, count(*) number FROM questions_tab tq " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + projectId + " AND tq.question_for=" + questionFor + " AND tpeq.question_id IS NULL " +
                " AND tq.id_report=" + questionnaire_id + " GROUP BY id_group ORDER BY MIN(my_rowid) ASC;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

}
