package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.lorlavio.sfa.datadefs.Company;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.GratisWzData;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.datadefs.ProjectInvoiceOptions;
import com.lorlavio.sfa.datadefs.ProjectItemOptions;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.VisitReport;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access over one SQLiteDatabase held in mDb. Every method dereferences mDb directly, so it
 * must be set and open before any call or a NullPointerException follows.
 */
public class DBAdapter {

    private SQLiteDatabase mDb = null;

    /**
     * Empties every per-user table in one transaction, so a failure part way leaves the previous
     * user's data intact. Tables are cleared children first, answers, lines and store entries
     * before the headers and dictionaries they point to, so that foreign key checks do not fire on
     * rows that are still referenced.
     */
    public void deleteAllUserData() {
        Log.v("yar", "DB deleteAllUserData");
        // Holds the display label of the table being cleared, so the catch block can log which
        // delete broke the constraint. Set it before each delete when adding a table.
        String table = null;
        try {
            mDb.beginTransaction();

            table = "Rabaty";
            mDb.delete("discounts_tab", null, null);

            table = "Reguły sieci";
            mDb.delete("network_rules_tab", null, null);

            table = "Reguły lokalizacji";
            mDb.delete("localization_rules_tab", null, null);

            table = "Raporty";
            mDb.delete("visit_reports_tab", null, null);

            table = "Odpowiedzi do pytan";
            mDb.delete("question_initial_answers_tab", null, null);

            table = "Odpowiedzi do lokalizacji";
            mDb.delete("localization_answers_tab", null, null);

            table = "Odpowiedzi do ankiet";
            mDb.delete("general_answers_tab", null, null);

            table = "Odpowiedzi do produktów";
            mDb.delete("product_answers_tab", null, null);

            table = "Odpowiedzi do posów";
            mDb.delete("pos_answers_tab", null, null);

            table = "Odpowiedzi do gratisów";
            mDb.delete("gratis_answers_tab", null, null);

            table = "Zdjęcia";
            mDb.delete("photos_tab", null, null);
            mDb.delete("photos_deleted_tab", null, null);

            // Must stay ahead of orders_tab; swapping the two would make the orders delete hit
            // rows still referenced by order lines.
            table = "Linie zamówień"; // deleted before tab of orders
            mDb.delete("order_lines_tab", null, null);

            table = "Zamówienia";
            mDb.delete("orders_tab", null, null);

            // Both line tables must be cleared before documents_tab for the same reason as order
            // lines before orders.
            table = "Linie dokumentów"; // deleted before tab of document headers
            mDb.delete("document_temp_lines_tab", null, null);
            mDb.delete("document_lines_tab", null, null);

            table = "Dokumenty";
            mDb.delete("documents_tab", null, null);
            mDb.delete("deleted_documents_tab", null, null);

            table = "Trasówki";
            mDb.delete("worktimes_tab", null, null);

            table = "Targety";
            mDb.delete("targets_tab", null, null);

            table = "Wiadomości do targetów";
            mDb.delete("targets_messages_tab", null, null);

            table = "Lokalizacje";
            mDb.delete("localizations_tab", null, null);

            table = "Sieci";
            mDb.delete("networks_tab", null, null);

            table = "Dystrybutorzy";
            mDb.delete("distributors_tab", null, null);

            table = "Pytania do nieczynnego sklepu";
            mDb.delete("project_extra_questions_tab", null, null);

            table = "Opcje pytan";
            mDb.delete("question_options_tab", null, null);

            table = "Pytania";
            mDb.delete("questions_tab", null, null);

            table = "Magazyn POS";
            mDb.delete("pos_store_tab", null, null);

            table = "Magazyn gratis";
            mDb.delete("gratis_store_tab", null, null);

            table = "Magazyn produktow";
            mDb.delete("products_store_tab", null, null);

            table = "Gratisy";
            mDb.delete("gratiss_tab", null, null);

            table = "POSy";
            mDb.delete("poss_tab", null, null);

            table = "Produkty";
            mDb.delete("products_tab", null, null);

            table = "Project Fields";
            mDb.delete("project_fields_tab", null, null);

            table = "Projekty";
            mDb.delete("projects_tab", null, null);

            table = "Typy lokalizacji";
            mDb.delete("localization_types_tab", null, null);

            table = "Podregiony";
            mDb.delete("subregions_tab", null, null);

            table = "Regiony";
            mDb.delete("regions_tab", null, null);

            // Clients go last because projects and other rows above refer to them.
            table = "Klienci";
            mDb.delete("clients_tab", null, null);

            // Only reached when every delete succeeded; without it endTransaction would roll
            // everything back.
            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            Log.v("yar", "DB deleteAllUserData - zakonczone poprawnie.");

        } catch (SQLiteConstraintException ex) {
            // Ending without setTransactionSuccessful rolls back every delete done so far, then
            // the exception is rethrown so the caller sees the sync failure. Other exception types
            // skip this block and leave the transaction open.
            mDb.endTransaction();
            logErr("! Sync (usuwanie danych poprzedniego usera), tabela: " + table);
            throw ex;
        }
        Log.v("yar", "end");
    }

    /**
     * Looks up a field definition by code name. Returns null when no row matches; with several
     * matches only the first row is used. Any non-zero required value counts as true.
     */
    public Field getField(String codeName) {
        Cursor cursor = mDb.query("fields_tab", null, "code_name = ?", new String[]{String.valueOf(codeName)}, null, null, null);
        if (cursor.moveToFirst()) {
            boolean required = cursor.getInt(cursor.getColumnIndex("required")) > 0;
            String name = cursor.getString(cursor.getColumnIndex("name"));

            cursor.close();
            return new Field(codeName, name, required);
        }

        cursor.close();
        return null;
    }

    /**
     * Loads projects sorted by name, either all of them (projectId null) or just the one with that
     * _id. The array is sized from the row count, so no rows give an empty array, never null.
     */
    public Project[] getProjects(Integer projectId) {

        String where = null;
        String[] whereArgs = null;
        if (projectId != null) {
            where = "_id=?";
            whereArgs = new String[]{projectId.toString()};
        }
        Cursor cursor = mDb.query("projects_tab", null, where, whereArgs, null, null, "name");
        Project[] projects = new Project[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int clientId = cursor.getInt(cursor.getColumnIndex("client_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                boolean gratisHasItems = cursor.getInt(cursor.getColumnIndex("gratis_has_items")) > 0;
                boolean gratisHasQuestions = cursor.getInt(cursor.getColumnIndex("gratis_has_questions")) > 0;
                boolean posHasItems = cursor.getInt(cursor.getColumnIndex("pos_has_items")) > 0;
                boolean posHasQuestions = cursor.getInt(cursor.getColumnIndex("pos_has_questions")) > 0;
                boolean productsHasItems = cursor.getInt(cursor.getColumnIndex("products_has_items")) > 0;
                boolean productsHasQuestions = cursor.getInt(cursor.getColumnIndex("products_has_questions")) > 0;

                ProjectOptions options = new ProjectOptions();
                options.hasGeneralQuestions = cursor.getInt(cursor.getColumnIndex("has_general_questions")) > 0;
                options.hasLocalizationQuestions = cursor.getInt(cursor.getColumnIndex("has_localiz_questions")) > 0;
                options.hasInvoices = cursor.getInt(cursor.getColumnIndex("has_invoices")) > 0;
                options.hasReceipts = cursor.getInt(cursor.getColumnIndex("has_receipts")) > 0;
                options.delayedPayments = cursor.getInt(cursor.getColumnIndex("delayed_payments")) > 0;
                options.hasOrders = cursor.getInt(cursor.getColumnIndex("has_orders")) > 0;
                options.distRequired = cursor.getInt(cursor.getColumnIndex("dist_required")) > 0;
                options.distEmailRequired = cursor.getInt(cursor.getColumnIndex("dist_email_required")) > 0;
                options.orderToShop = cursor.getInt(cursor.getColumnIndex("order_to_shop")) > 0;
                options.orderToShopEmailRequired = cursor.getInt(cursor.getColumnIndex("order_to_shop_email_required")) > 0;
                options.orderToShopContactPersonRequired = cursor.getInt(cursor.getColumnIndex("order_to_shop_contact_person_required")) > 0;
                options.oneMailRequired = cursor.getInt(cursor.getColumnIndex("order_one_email_required")) > 0;
                options.orderEditInvoiceAddress = cursor.getInt(cursor.getColumnIndex("order_edit_invoice_address")) > 0;
                options.orderDeliveryDate = cursor.getInt(cursor.getColumnIndex("order_delivery_date")) > 0;
                options.hasPhotos = cursor.getInt(cursor.getColumnIndex("has_photos")) > 0;
                options.minPhotos = cursor.getInt(cursor.getColumnIndex("min_photos"));
                options.hasRabats = cursor.getInt(cursor.getColumnIndex("has_rabats")) > 0;
                options.hasTargets = cursor.getInt(cursor.getColumnIndex("has_targets")) > 0;
                options.noDiskPhotos = cursor.getInt(cursor.getColumnIndex("no_disk_photos")) > 0;

                options.changeOrderPrices = cursor.getInt(cursor.getColumnIndex("change_order_prices")) > 0;
                options.changeSellPrices = cursor.getInt(cursor.getColumnIndex("change_sell_prices")) > 0;

                options.paymentsHistory = cursor.getInt(cursor.getColumnIndex("payments_history")) > 0;
                options.overdueTotals = cursor.getInt(cursor.getColumnIndex("overdue_totals")) > 0;
                options.hasStore = cursor.getInt(cursor.getColumnIndex("has_store")) > 0;
                options.hasPromo = cursor.getInt(cursor.getColumnIndex("has_promo")) > 0;
                options.networkProject = cursor.getInt(cursor.getColumnIndex("network_proj")) > 0;
                options.reloadLists = cursor.getInt(cursor.getColumnIndex("reload_lists")) > 0;

                options.newLocalization = cursor.getInt(cursor.getColumnIndex("new_localiz")) > 0;
                options.notScheduled = cursor.getInt(cursor.getColumnIndex("not_scheduled")) > 0;

                options.showWeekSchedule = cursor.getInt(cursor.getColumnIndex("show_week_schedule")) > 0;
                options.printKP = cursor.getInt(cursor.getColumnIndex("print_kp")) > 0;

                options.hasWZ = cursor.getInt(cursor.getColumnIndex("has_wz")) > 0;
                options.gratisWZ = cursor.getInt(cursor.getColumnIndex("gratis_wz")) > 0;
                options.posWZ = cursor.getInt(cursor.getColumnIndex("pos_wz")) > 0;


                options.productsName = cursor.getString(cursor.getColumnIndex("products_name"));

                options.forcedVisitLocation = cursor.getInt(cursor.getColumnIndex("project_forced_visit_location"));
                options.invoice_number_format = cursor.getString(cursor.getColumnIndex("project_invoice_number_format"));
                options.fakegps_user_notification = cursor.getInt(cursor.getColumnIndex("project_fakegps_user_notification"));

                options.forceFirstPhoto = cursor.getInt(cursor.getColumnIndex("force_first_photo")) > 0;
                options.shelfRecognition = cursor.getInt(cursor.getColumnIndex("shelf_recognition_photo"));

                options.products_scanner = cursor.getInt(cursor.getColumnIndex("products_scanner")) > 0;

                options.products_summary = cursor.getInt(cursor.getColumnIndex("products_summary")) > 0;
                options.products_summary_sections_str = cursor.getString(cursor.getColumnIndex("products_summary_sections"));
                options.products_availability_question = cursor.getInt(cursor.getColumnIndex("products_availability_question"));
                options.products_summary_count_type = cursor.getString(cursor.getColumnIndex("products_summary_count_type"));

                options.connected_project = cursor.getInt(cursor.getColumnIndex("connected_project"));
                options.conncted_sections_str = cursor.getString(cursor.getColumnIndex("connected_sections"));

                options.photo_watermark_data = cursor.getInt(cursor.getColumnIndex("project_photo_watermark_data"));

                options.showProjectReportWorkTime = cursor.getInt(cursor.getColumnIndex("project_show_survey_time")) > 0;
                options.work_time_reporting = cursor.getInt(cursor.getColumnIndex("project_work_time_reporting")) > 0;

                options.print_report = cursor.getInt(cursor.getColumnIndex("project_print_report")) > 0;
                options.print_report_logo = cursor.getString(cursor.getColumnIndex("project_print_report_logo"));
                options.print_report_products = cursor.getInt(cursor.getColumnIndex("project_print_report_products"));
                options.print_report_header = cursor.getString(cursor.getColumnIndex("project_print_report_header"));
                options.print_report_footer = cursor.getString(cursor.getColumnIndex("project_print_report_footer"));

                options.photo_quality = cursor.getInt(cursor.getColumnIndex("project_photo_quality"));
                options.photo_size = cursor.getInt(cursor.getColumnIndex("project_photo_size"));
                // These four flags count only an exact value of 1, unlike the "> 0" test used for
                // the other flags, so a stored 2 reads as false here.
                options.project_report_fix_photo_del_enabled = cursor.getInt(cursor.getColumnIndex("project_delete_photos")) == 1;
                options.work_time_geo_forced = cursor.getInt(cursor.getColumnIndex("project_work_time_geo_forced")) == 1;
                options.work_time_logout_forced = cursor.getInt(cursor.getColumnIndex("project_work_time_logout_forced")) == 1;
                options.work_time_localization_forced = cursor.getInt(cursor.getColumnIndex("work_time_localization_forced")) == 1;
                options.products_summary_type = cursor.getInt(cursor.getColumnIndex("products_summary_type"));


                ProjectInvoiceOptions invoice_options = new ProjectInvoiceOptions();
                invoice_options.no_invoice = cursor.getInt(cursor.getColumnIndex("no_invoice"));
                invoice_options.no_bill = cursor.getInt(cursor.getColumnIndex("no_bill"));
                invoice_options.no_wz = cursor.getInt(cursor.getColumnIndex("no_wz"));

                String wz_name = cursor.getString(cursor.getColumnIndex("gratis_wz_data_name"));
                String wz_city = cursor.getString(cursor.getColumnIndex("gratis_wz_data_city"));
                String wz_code = cursor.getString(cursor.getColumnIndex("gratis_wz_data_code"));
                String wz_email = cursor.getString(cursor.getColumnIndex("gratis_wz_data_email"));
                String wz_krs = cursor.getString(cursor.getColumnIndex("gratis_wz_data_krs"));
                String wz_nip = cursor.getString(cursor.getColumnIndex("gratis_wz_data_nip"));
                String wz_regon = cursor.getString(cursor.getColumnIndex("gratis_wz_data_regon"));
                String wz_streeet = cursor.getString(cursor.getColumnIndex("gratis_wz_data_street"));
                String wz_www = cursor.getString(cursor.getColumnIndex("gratis_wz_data_www"));
                String wz_telefon = cursor.getString(cursor.getColumnIndex("gratis_wz_data_telefon"));

                options.gratisWZdata = new GratisWzData(wz_name,
                        wz_streeet,
                        wz_code,
                        wz_city,
                        wz_nip,
                        wz_krs,
                        wz_regon,
                        wz_telefon,
                        wz_www,
                        wz_email);

                // the krs slot carries the account number for the company data
                wz_name = cursor.getString(cursor.getColumnIndex("company_data_name"));
                wz_city = cursor.getString(cursor.getColumnIndex("company_data_city"));
                wz_code = cursor.getString(cursor.getColumnIndex("company_data_code"));
                wz_email = cursor.getString(cursor.getColumnIndex("company_data_email"));
                wz_krs = cursor.getString(cursor.getColumnIndex("company_data_konto"));
                wz_nip = cursor.getString(cursor.getColumnIndex("company_data_nip"));
                wz_regon = cursor.getString(cursor.getColumnIndex("company_data_regon"));
                wz_streeet = cursor.getString(cursor.getColumnIndex("company_data_street"));
                wz_www = cursor.getString(cursor.getColumnIndex("company_data_www"));
                wz_telefon = cursor.getString(cursor.getColumnIndex("company_data_telefon"));

                options.invoice_data = new Company(wz_name,
                        wz_streeet,
                        wz_code,
                        wz_city,
                        wz_nip,
                        wz_krs,
                        wz_regon,
                        wz_telefon,
                        wz_www,
                        wz_email);


                options.hasKilometers = cursor.getInt(cursor.getColumnIndex("has_kilometers")) > 0;
                options.hasKilometersStart = cursor.getInt(cursor.getColumnIndex("has_kilometers_start")) > 0;

                // A NULL pattern id stays null; getInt would turn it into 0, so the null check
                // must come first.
                int colIndex = cursor.getColumnIndex("project_pattern_id");
                options.projectPattern = cursor.isNull(colIndex) ? null : Integer.valueOf(cursor.getInt(colIndex));

                options.gratis = new ProjectItemOptions(gratisHasItems, gratisHasQuestions);
                options.pos = new ProjectItemOptions(posHasItems, posHasQuestions);
                options.products = new ProjectItemOptions(productsHasItems, productsHasQuestions);

                // One extra query per project for its fields. The project id is an int from the
                // cursor, so concatenating it into the where clause cannot inject text. Fields
                // come back in the table's own order.
                Cursor fieldCursor = mDb.query("project_fields_tab", null, "project_id = " + id, null, null, null, null);
                ProjectField[] fields = new ProjectField[fieldCursor.getCount()];

                if (fieldCursor.moveToFirst()) {
                    int f = 0;
                    do {
                        String codeName = fieldCursor.getString(fieldCursor.getColumnIndex("code_name"));
                        boolean required = fieldCursor.getInt(fieldCursor.getColumnIndex("required")) > 0;
                        boolean disabled = fieldCursor.getInt(fieldCursor.getColumnIndex("disabled")) > 0;

                        fields[f] = new ProjectField(codeName, required, disabled);
                        f++;
                    } while (fieldCursor.moveToNext());
                }

                fieldCursor.close();

                projects[i] = new Project(id, name, clientId, options, fields);
                // invoice_options is not a constructor argument and is set right after
                // construction, so every returned project carries it.
                projects[i].invoice_options = invoice_options;
                i++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        return projects;
    }

    /**
     * Convenience overload that returns all projects.
     */
    public Project[] getProjects() {
        return this.getProjects(null);
    }

    /**
     * True when at least one project has kilometers enabled. Loads every project with all its
     * fields, so it costs a full projects read.
     */
    public boolean hasAnyProjectKilometersEnabled() {
        Project cur_pr[];
        boolean has_kilo;

        has_kilo = false;
        cur_pr = getProjects();
        for (Project pr : cur_pr)
            if (pr.options.hasKilometers)
                has_kilo = true;

        return has_kilo;
    }


    /**
     * True only when some project enables start kilometers and some project, not necessarily the
     * same one, enables kilometers. This does two full project loads.
     */
    public boolean hasAnyProjectKilometersStartEnabled() {
        Project cur_pr[];
        boolean has_kilo;

        has_kilo = false;
        cur_pr = getProjects();
        for (Project pr : cur_pr)
            if (pr.options.hasKilometersStart)
                has_kilo = true;

        // start kilometers only count when kilometers are enabled in any project
        if (!hasAnyProjectKilometersEnabled())
            return false;

        return has_kilo;
    }

    /**
     * Returns the project with this id, or null when none exists.
     */
    public Project getProject(int projectId) {
        Project[] projects = getProjects(Integer.valueOf(projectId));
        if (projects.length > 0)
            return projects[0];

        return null;
    }

    /**
     * Returns ids of projects whose has_promo column equals 1. Other non-zero values do not match,
     * although getProjects treats them as promo enabled. Gives an empty list when none match.
     */
    public List<Integer> getProjectIdsWithPromoEnabled() {
        Cursor cursor = mDb.query("projects_tab", new String[]{"_id"}, "has_promo = ?", new String[]{String.valueOf(1)}, null, null, null);

        List<Integer> result = new ArrayList<Integer>(cursor.getCount());
        while (cursor.moveToNext()) {
            result.add(cursor.getInt(0));
        }

        cursor.close();
        return result;
    }



    /**
     * Inserts the report when visitReportExists says there is no match for project, report and
     * localization; otherwise updates that row. Nullable validated_* values are written as SQL
     * NULL on purpose, so an update clears earlier values instead of leaving them.
     */
    public void insertUpdateVisitReport(VisitReport rep) {    // czesc wizyty - polaczony z visitReportExists
        String error = "";

        ContentValues cv = new ContentValues();
        cv.put("_id", rep.id_report);
        cv.put("status", rep.status);
        cv.put("date", rep.visit_date);
        cv.put("creation_date", rep.creat_date);
        cv.put("start_date", rep.start_date);
        cv.put("end_date", rep.end_date);
        cv.put("edit_date", rep.edit_date);
        cv.put("start_hour", rep.start_hour);
        cv.put("end_hour", rep.end_hour);
        cv.put("project_pattern_id", rep.id_project_pattern);
        cv.put("validated", rep.validated ? 1 : 0);
        cv.put("start_lat", rep.start_lat);
        cv.put("start_lon", rep.start_lon);
        cv.put("start_acc", rep.start_acc);
        cv.put("start_from_gps", rep.start_from_gps ? 1 : 0);
        cv.put("start_timestamp", rep.start_timestamp);
        cv.put("end_lat", rep.end_lat);
        cv.put("end_lon", rep.end_lon);
        cv.put("end_acc", rep.end_acc);
        cv.put("end_from_gps", rep.end_from_gps ? 1 : 0);
        cv.put("end_timestamp", rep.end_timestamp);
        cv.put("no_gps_msg", rep.no_gps_msg);

        cv.put("wz_gratis_no", rep.no_wz_gratis);
        cv.put("wz_gratis_no_full", rep.no_wz_gratis_full);
        cv.put("wz_gratis_print_count", rep.wz_gratis_print_count);
        cv.put("wz_pos_no", rep.no_wz_pos);
        cv.put("wz_pos_no_full", rep.no_wz_pos_full);
        cv.put("wz_pos_print_count", rep.wz_pos_print_count);

        cv.put("recent_pos_questionaire", rep.recent_pos_questionare);
        cv.put("recent_pos_avaibility", rep.recent_pos_avaibility);
        cv.put("recent_pos_products", rep.recent_pos_products);
        cv.put("recent_pos_gratises", rep.recent_pos_gratises);
        cv.put("recent_pos_poss", rep.recent_pos_poss);

        if (rep.validated_questionare == null)
            cv.putNull("validated_questionaire");
        else
            cv.put("validated_questionaire", rep.validated_questionare);

        if (rep.validated_avaibility == null)
            cv.putNull("validated_avaibility");
        else
            cv.put("validated_avaibility", rep.validated_avaibility);

        if (rep.validated_products == null)
            cv.putNull("validated_products");
        else
            cv.put("validated_products", rep.validated_products);

        if (rep.validated_gratises == null)
            cv.putNull("validated_gratises");
        else
            cv.put("validated_gratises", rep.validated_gratises);

        if (rep.validated_poss == null)
            cv.putNull("validated_poss");
        else
            cv.put("validated_poss", rep.validated_poss);


        // project_id and localization_id go in only on insert; an update never moves a report to
        // another project or localization. insertOrThrow surfaces constraint errors such as a
        // duplicate _id instead of quietly returning -1.
        if (!visitReportExists(rep.id_project, rep.id_report, rep.id_localization)) {
            cv.put("project_id", rep.id_project);
            cv.put("localization_id", rep.id_localization);
            cv.put("_id", rep.id_report);
            mDb.insertOrThrow("visit_reports_tab", null, cv);
        } else {
            // The matching condition is stored in a variable named error; it is only the where
            // clause for the update.
            error = "project_id=" + rep.id_project + " AND localization_id=" + rep.id_localization
                    + " AND _id=" + rep.id_report;
            mDb.update("visit_reports_tab", cv, error, null);
        }
    }


    /**
     * Sets the status on every report for this project and localization, whatever the report id.
     * Use the four-argument overload to change just one report.
     */
    public void updateVisitStatus(int id_project, int id_localization, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);

        mDb.update("visit_reports_tab", cv, "project_id=" + id_project + " AND localization_id="
                + id_localization, null);
    }


    /**
     * Like the overload above, but limited to the single report with this _id.
     */
    public void updateVisitStatus(int id_project, int id_localization, int status, int id_report) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);

        mDb.update("visit_reports_tab", cv, "project_id=" + id_project + " AND localization_id="
                + id_localization + " AND _id=" + id_report, null);
    }


}
