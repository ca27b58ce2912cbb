package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.LocalizationThresholds;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.sfa.datadefs.PastOrder;
import com.lorlavio.sfa.datadefs.ProductThreshold;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DBAdapter {
    private SQLiteDatabase mDb;

    private SQLiteDatabase mLogDb;

    /**
     * Returns each distinct VAT rate on the document once, in ascending order, counting only lines
     * with positive quantity. The array is sized from the cursor count, so a document with no such
     * lines gives an empty array.
     */
    public int[] getPastDocumentTaxRates(int year, String documentNumber) {
        // The year is joined into the SQL as a number, while the document number is bound as an
        // argument because it is text.
        Cursor c = mDb.query(true,
                "past_document_lines_tab",
                new String[]{"vat_rate"},
                "receipt=" + year + " AND doc_number_full= ?  AND quantity>0",
                new String[]{documentNumber},
                "vat_rate",
                null,
                "vat_rate",
                null);

        int[] tab = new int[c.getCount()];
        if (c.moveToFirst()) {
            int i = 0;
            do {
                tab[i] = c.getInt(c.getColumnIndex("vat_rate"));
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return tab;
    }

    /**
     * The quantity filter used by getPastDocumentTaxRates is not applied here, so lines with zero
     * or negative quantity at this rate are also summed.
     */
    public BigDecimal[] getPastDocTaxRateSumaries(int year, String documentNumber, int taxRate) {
        Cursor c = mDb.query(false,
                "past_document_lines_tab",
                new String[]{"netto_discount", "brutto_discount"},
                "receipt=" + year + " AND doc_number_full= ?  AND vat_rate=" + taxRate,
                new String[]{documentNumber},
                null,
                null,
                null,
                null);

        return getSummariesFromCursor(c);
    }

    /**
     * Orders come back newest first. The array is exactly the row count, so no entries are left
     * null.
     */
    public PastOrder[] getPastOrders(int project, int customer) {
        Cursor c = mDb.query("past_orders_tab",
                null,
                "project_id=" + project + " AND localization_id=" + customer,
                null,
                null,
                null,
                "date desc");
        PastOrder[] pastOrders = new PastOrder[c.getCount()];
        int index_company = c.getColumnIndex("company");
        int index_number = c.getColumnIndex("doc_number");
        int index_gross = c.getColumnIndex("gross");
        int index_date = c.getColumnIndex("date");

        if (c.moveToFirst()) {
            int i = 0;
            do {
                pastOrders[i] = new PastOrder();
                pastOrders[i].order_company = c.getString(index_company);
                pastOrders[i].order_number = c.getString(index_number);
                pastOrders[i].gross_amount = c.getString(index_gross);
                pastOrders[i].order_date = c.getLong(index_date);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return pastOrders;
    }

    /**
     * Returns the first row matching the document number, or null when there is none.
     */
    public PastOrder getPastOrder(String orderId) {
        Cursor c = mDb.query("past_orders_tab",
                null,
                "doc_number= ?",
                new String[]{orderId},
                null,
                null,
                null);

        if (!c.moveToNext()) {
            c.close();
            return null;
        }

        PastOrder pt = new PastOrder();

        int index_order_number = c.getColumnIndex("doc_number");
        int index_project_id = c.getColumnIndex("project_id");
        int index_localization_id = c.getColumnIndex("localization_id");
        int index_issue_date = c.getColumnIndex("date");
        int index_order_notes = c.getColumnIndex("notes");
        int index_order_company = c.getColumnIndex("company");
        int index_order_email = c.getColumnIndex("email");
        int index_order_email_success = c.getColumnIndex("email_success");
        int index_gross = c.getColumnIndex("gross");
        int index_net = c.getColumnIndex("net");

        pt.order_number = c.getString(index_order_number);
        pt.project_id = c.getInt(index_project_id);
        pt.localization_id = c.getInt(index_localization_id);
        pt.order_date = c.getLong(index_issue_date);
        pt.order_notes = c.getString(index_order_notes);
        // A null company becomes an empty string so callers can use it without a null check. The
        // other text fields keep null as it is stored.
        pt.order_company = c.isNull(index_order_company) ? "" : c.getString(index_order_company);
        // Email flags are stored as integers, and only the value 1 counts as true.
        pt.order_email = c.getInt(index_order_email) == 1;
        pt.order_email_success = c.getInt(index_order_email_success) == 1;
        pt.gross_amount = c.getString(index_gross);
        pt.net_amount = c.getString(index_net);

        c.close();
        return pt;
    }

    /**
     * Lines are ordered by product name. Each amount is parsed from its stored text, so a null or
     * non-numeric value there throws while the rows are read.
     */
    public PastDocumentLine[] getPastOrderLines(String documentNumber) {

        String sql = "SELECT * FROM past_order_lines_tab WHERE doc_number = ?  ORDER BY product_name;";
        String[] selectionArgs = {documentNumber};
        Cursor c = mDb.rawQuery(sql, selectionArgs);

        int index = 0;
        PastDocumentLine[] pastDocumentLines = new PastDocumentLine[c.getCount()];

        while (c.moveToNext()) {
            PastDocumentLine pTemp = new PastDocumentLine();

            pTemp.product_id = c.getInt(c.getColumnIndex("product_id"));
            pTemp.product_name = c.getString(c.getColumnIndex("product_name"));

            pTemp.brutto_discount = new BigDecimal(c.getString(c.getColumnIndex("brutto_discount")));
            // setScale returns a new BigDecimal and the result is not assigned, so the stored
            // value keeps the scale it was parsed with; "12.5" stays at scale 1.
            pTemp.brutto_discount.setScale(2, BigDecimal.ROUND_HALF_UP);

            pTemp.netto_discount = new BigDecimal(c.getString(c.getColumnIndex("netto_discount")));
            pTemp.netto_discount.setScale(2, BigDecimal.ROUND_HALF_UP);

            pTemp.discount_price = new BigDecimal(c.getString(c.getColumnIndex("discount_price")));
            pTemp.discount_price.setScale(2, BigDecimal.ROUND_HALF_UP);

            pTemp.vat_rate = c.getInt(c.getColumnIndex("vat_rate"));
            pTemp.qty = c.getInt(c.getColumnIndex("quantity"));
            pTemp.unit_name = c.getString(c.getColumnIndex("unit_name"));

            pastDocumentLines[index++] = pTemp;
        }
        c.close();
        return pastDocumentLines;
    }


    /**
     * All thresholds are written in one transaction: if any insert throws, endTransaction runs
     * without setTransactionSuccessful, so the whole batch, including the delete below, is rolled
     * back and the exception is rethrown.
     */
    public void insertProductsThresholds(int projectId, List<LocalizationThresholds> localizationProductThresholds) {
        final int localizationsCount = localizationProductThresholds.size();
        int productsCount;
        try {
            mDb.beginTransaction();
            // This clears document_temp_lines_tab, not products_thresholds_tab, so thresholds
            // already stored and not in the new list stay in place.
            mDb.delete("document_temp_lines_tab", null, null);
            ContentValues initialValues = new ContentValues();
            for (int i = 0; i < localizationsCount; i++) {
                LocalizationThresholds slpt = localizationProductThresholds.get(i);
                productsCount = slpt.items.size();
                for (int j = 0; j < productsCount; j++) {

                    ProductThreshold spt = slpt.items.get(j);
                    // One ContentValues is reused for every row, so it is cleared first to keep
                    // values from the previous product out.
                    initialValues.clear();
                    initialValues.put("project_id", projectId);
                    initialValues.put("localization_id", slpt.idLocalizationType);
                    initialValues.put("product_id", spt.productId);
                    initialValues.put("product_threshold", spt.thresholdLevel);
                    // CONFLICT_REPLACE lets a repeated project, localization and product overwrite
                    // the earlier row instead of failing the batch.
                    mDb.insertWithOnConflict("products_thresholds_tab", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (Exception ex) {
            mDb.endTransaction();
            throw ex;
        }
    }

    /**
     * Returns an empty list when nothing matches. Both ids are bound as string arguments rather
     * than joined into the SQL.
     */
    public ArrayList<ProductThreshold> getProductsThresholds(int projectId, int localizationId) {

        String sql = "SELECT * FROM products_thresholds_tab WHERE project_id = ?  AND localization_id = ? ORDER BY localization_id";
        String[] args = {String.valueOf(projectId), String.valueOf(localizationId)};

        Cursor cursor = mDb.rawQuery(sql, args);

        ArrayList<ProductThreshold> thresholds = new ArrayList<>();

        while (cursor.moveToNext()) {
            ProductThreshold productThreshold = new ProductThreshold();
            productThreshold.productId = cursor.getInt(cursor.getColumnIndex("product_id"));
            productThreshold.thresholdLevel = cursor.getString(cursor.getColumnIndex("product_threshold"));

            thresholds.add(productThreshold);
        }
        cursor.close();
        return thresholds;
    }

    public void log(int type) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", App.getUser_2().id);
        // Timestamps are stored as whole seconds cast to int, the unit every timestamp filter in
        // this class compares against.
        cv.put("timestamp", (int) (System.currentTimeMillis() / 1000L));
        cv.put("type", type);

        mLogDb.insert("log_tab", null, cv);
    }

    /**
     * Same as log(int) with a message added. Log rows go to the separate log database, not the
     * main data database.
     */
    public void log(int type, String message) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", App.getUser_2().id);
        cv.put("timestamp", (int) (System.currentTimeMillis() / 1000L));

        cv.put("type", type);
        cv.put("message", message);

        mLogDb.insert("log_tab", null, cv);
    }

    public void logErr(String message) {
        // Errors are also written to logcat under this tag, in addition to the stored row.
        Log.e("yar", message);

        ContentValues cv = new ContentValues();
        cv.put("user_id", App.getUser_2().id);
        cv.put("timestamp", (int) (System.currentTimeMillis() / 1000L));

        cv.put("type", LogEntry.TYPE_ERROR);
        cv.put("message", message);

        mLogDb.insert("log_tab", null, cv);
    }

    /**
     * Returns the newest error entry with double quotes in its message escaped as backslash-quote,
     * or null when the log holds no error.
     */
    public LogEntry getLastError() {
        Cursor c = mLogDb.query("log_tab", null,
                "type = " + LogEntry.TYPE_ERROR,
                null, null, null,
                "timestamp DESC");

        if (c.moveToFirst()) {
            int userId = c.getInt(c.getColumnIndex("user_id"));
            int timestamp = c.getInt(c.getColumnIndex("timestamp"));
            // Unlike getLastLogEntries, the message is not checked for null here, so an error row
            // with no message fails on replace.
            String message = c.getString(c.getColumnIndex("message")).replace("\"", "\\\"");
            c.close();
            return new LogEntry(timestamp, userId, LogEntry.TYPE_ERROR, message);
        }

        c.close();

        return null;
    }

    /**
     * The caller owns the returned cursor and must close it. Entries stamped exactly at the given
     * timestamp are not included.
     */
    public Cursor getLogEntriesSince(int timestamp) {
        return mLogDb.query(true, "log_tab", null,
                "timestamp>" + timestamp, null, null, null,
                "timestamp desc", null);
    }

    public LogEntry[] getLastLogEntries(int maxEntries, int limitTStart, int limitTEnd) {
        // Both time bounds are exclusive: an entry stamped exactly at limitTStart or limitTEnd is
        // left out.
        Cursor c = mLogDb.query(true, "log_tab", null,
                "timestamp>" + limitTStart + " AND timestamp<" + limitTEnd, null, null, null,
                "timestamp desc", null);
        // The array length is the smaller of maxEntries and the row count, and the loop stops at
        // either bound, so with 50 rows and maxEntries 20 only the 20 newest entries are returned.
        // maxEntries of zero or less gives an empty array without writing.
        LogEntry[] logEntries = new LogEntry[maxEntries < c.getCount() ? maxEntries : c.getCount()];

        int index = 0;
        if (c.moveToFirst()) {
            do {
                int tstamp = c.getInt(c.getColumnIndex("timestamp"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                int type = c.getInt(c.getColumnIndex("type"));
                String message = c.getString(c.getColumnIndex("message"));

                // escape double quotes in the message
                if (message != null && message.length() > 0) {
                    message = message.replace("\"", "\\\"");
                }

                logEntries[index++] = new LogEntry(tstamp, userId, type, message);
            } while (c.moveToNext() && index < maxEntries);
        }

        c.close();
        return logEntries;
    }

    public void deleteOldLogEntries() {
        GregorianCalendar current = new GregorianCalendar();
        current.add(Calendar.DAY_OF_YEAR, -30);
        // The cutoff is 30 days before now in seconds, matching the seconds stored by log, so a
        // row written 31 days ago is deleted and one written 29 days ago is kept.
        mLogDb.delete("log_tab", "timestamp < " + (int) (current.getTimeInMillis() / 1000L), null);
    }

    // replaces accented characters with their plain counterparts and lowercases the result
    private String simplyfyString(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            Character replacement = accents.get(chars[i]);
            if (replacement != null) {
                chars[i] = replacement;
            }
        }
        return new String(chars).toLowerCase();
    }

    /**
     * Holds the schema statements. Most tables use composite keys that begin with project_id, and
     * references to projects_tab cascade on delete, so deleting a project removes its rows in
     * those tables.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        /**
         * The primary key is (project_id, _id), so the same localization id can appear in
         * different projects. The search columns are not null, so every insert must fill them.
         */
        private static final String TABLE_LOCALIZATIONS_CREATE = "create table localizations_tab (project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, client_id integer not null, name text not null, city_id integer not null references towns_tab(_id) on delete cascade, street text not null, street_no text, flat_no text, description text, zipcode text, taxno text, phone text, contact_person text, email text, id_network integer default 0, id_localization_category integer default 0 references localization_categories_tab(_id) , id_localization_type integer default 0, client_localization_number text, id_province integer default 0 references provinces_tab(_id) , id_subprovince integer default 0, id_region integer default 0, id_subregion integer default 0, inv_name text, inv_street text, inv_street_no text, inv_flat_no text, inv_zipcode text, inv_city integer default 0 references towns_tab(_id) on delete cascade,note text, uuid text, sent integer default 0, street_search text not null, name_search text not null, out_of_plan integer default 1, delayed_payments integer default 0, history_synced integer default 0, new_loc_used integer default 0, l_lat real default 0.0, l_lng real default 0.0, foreign key(project_id, id_network) references networks_tab(project_id, _id) ,foreign key(id_province, id_subprovince) references subprovinces_tab(province_id, _id) ,foreign key(client_id, id_localization_type) references localization_types_tab(client_id, _id) ,foreign key(client_id, id_region) references regions_tab(client_id, _id) ,foreign key(client_id, id_region, id_subregion) references subregions_tab(client_id, region_id, _id) ,primary key(project_id, _id)); ";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX1 = "CREATE INDEX if not exists table_localizations_index1 on localizations_tab (id_province, id_subprovince);";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX2 = "CREATE INDEX if not exists table_localizations_index2 on localizations_tab (project_id);";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX3 = "CREATE INDEX if not exists table_localizations_index3 on localizations_tab (project_id, id_network);";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX4 = "CREATE INDEX if not exists table_localizations_index4 on localizations_tab (_id);";

        private static final String TABLE_DELETED_PHOTOS_CREATE = "create table photos_deleted_tab (project_id integer not null references projects_tab(_id) on delete cascade, localization_id integer not null, _id integer not null, collection text, id_photo integer default 0, org_id integer default 0, id_report integer default 0, path text not null, description text, from_camera integer default 0, lat real default null, lon real default null, sent integer default 0, timestamp text, original integer default 0, primary key(project_id, localization_id, _id, collection, id_report), foreign key(project_id, localization_id) references localizations_tab(project_id, _id)); ";
        private static final String TABLE_DELETED_PHOTOS_CREATE_INDEX1 = "CREATE INDEX if not exists table_deleted_photos_index1 on photos_deleted_tab (project_id, localization_id, collection);";

        /**
         * A document is identified by (receipt, doc_number). The amounts net and gross are stored
         * as text, which is why callers parse them as BigDecimal.
         */
        private static final String TABLE_DOCUMENTS_CREATE = "create table documents_tab (receipt integer not null, doc_number integer not null, doc_number_full text not null,project_id integer not null references projects_tab(_id) on delete cascade, localization_id integer not null, draw_date integer not null, actual_creation_date integer not null, sell_date integer not null, payment_date integer not null, payment_way integer not null, payment_term integer not null, col_shop_was_edited integer default 0, status integer default 0, discount_rate integer default 0, net text not null, gross text not null, inv_name text, inv_street text, inv_street_no text, inv_flat_no text, inv_zipcode text, inv_city integer,inv_city_name text,taxno text,primary key(receipt, doc_number));";
        private static final String TABLE_DOCUMENTS_CREATE_INDEX1 = "CREATE INDEX if not exists table_documents_index1 on documents_tab (project_id, localization_id);";
        private static final String TABLE_DOCUMENTS_CREATE_INDEX2 = "CREATE INDEX if not exists table_documents_index2 on documents_tab (receipt, status);";

        /**
         * This table has no primary key, so the same document can be recorded as deleted more than
         * once.
         */
        private static final String TABLE_DELETED_DOCUMENTS_CREATE = "create table deleted_documents_tab (receipt integer not null default 0, doc_number integer not null, doc_number_full text not null,project_id integer not null, localization_id integer not null, draw_date integer not null, sell_date integer not null, payment_date integer not null, payment_way integer not null, payment_term integer not null, col_shop_was_edited integer default 0, status integer default 0, discount_rate integer default 0, net text not null, gross text not null, inv_name text, inv_street text, inv_street_no text, inv_flat_no text, inv_zipcode text, inv_city integer default 0,inv_city_name text, taxno text);";

        private static final String TABLE_DOCUMENT_LINES_CREATE = "create table document_lines_tab (receipt integer not null, doc_number integer not null, product_id integer not null, quantity integer not null, id_report integer default 0, netto_discount text not null, netto_discount_val real, brutto_discount text not null, brutto_discount_val real, netto_base text not null, brutto_base text not null, base_pice text not null, discount_price text not null, vat_rate integer not null, project_id integer not null, primary key(receipt, doc_number, product_id), foreign key(receipt, doc_number) references documents_tab(receipt, doc_number), foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));";
        private static final String TABLE_DOCUMENT_LINES_CREATE_INDEX1 = "CREATE INDEX if not exists table_document_lines_index1 on document_lines_tab (receipt, doc_number);";
        private static final String TABLE_DOCUMENT_LINES_CREATE_INDEX2 = "CREATE INDEX if not exists table_document_lines_index2 on document_lines_tab (project_id, product_id);";
        private static final String TABLE_DOCUMENT_LINES_CREATE_INDEX3 = "CREATE INDEX if not exists table_document_lines_index3 on document_lines_tab (receipt, doc_number, vat_rate);";

        /**
         * The key is product_id alone, so this table holds at most one line per product.
         */
        private static final String TABLE_DOCUMENT_TEMP_LINES_CREATE = "create table document_temp_lines_tab (product_id integer not null, quantity integer not null, id_report integer default 0, netto_discount text not null, brutto_discount text not null, netto_base text not null, brutto_base text not null, base_pice text not null, discount_price text not null, vat_rate integer not null, project_id integer not null, primary key(product_id), foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));";

        private static final String TABLE_DISTRIBUTORS_CREATE = "create table distributors_tab (project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, name text not null, primary key(project_id, _id));";
        private static final String TABLE_DISTRIBUTORS_CREATE_INDEX1 = "CREATE INDEX if not exists table_distributors_index1 on distributors_tab (project_id);";

        private static final String TABLE_LOCALIZATION_RULES_CREATE = "CREATE TABLE localization_rules_tab (project_id integer not null references projects_tab(_id) on delete cascade,localization_id integer not null, id_item integer not null, item_type integer not null, foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade,primary key(project_id, localization_id, id_item, item_type));";
        private static final String TABLE_LOCALIZATION_RULES_CREATE_INDEX1 = "CREATE INDEX if not exists table_localization_rules_index1 on localization_rules_tab (project_id, id_item, item_type);";

        private static final String TABLE_DISCOUNTS_CREATE = "create table discounts_tab (project_id integer not null references projects_tab(_id) on delete cascade,level text not null, percent real not null, type int not null, primary key(project_id, level));";
        private static final String TABLE_DISCOUNTS_CREATE_INDEX1 = "CREATE INDEX if not exists table_discounts_rules_index1 on discounts_tab (project_id);";

        private static final String TABLE_CLIENTS_CREATE = "create table clients_tab (_id integer primary key, name text not null); ";
        private static final String TABLE_FIELDS_CREATE = "create table fields_tab (code_name text primary key, required integer not null, name text not null); ";
        private static final String TABLE_LOCALIZATION_CATEGORIES_CREATE = "create table localization_categories_tab (_id integer primary key, name text not null); ";

        private static final String TABLE_GRATISS_CREATE = "create table gratiss_tab (project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, id_report integer default 0, name text not null, client_id integer references clients_tab(_id), my_rowid integer, name_search text not null, primary key(project_id, _id, id_report)); ";
        private static final String TABLE_GRATISS_CREATE_INDEX1 = "CREATE INDEX if not exists table_gratiss_index1 on gratiss_tab (project_id);";

        private static final String TABLE_GENERAL_ANSWERS_CREATE = "create table general_answers_tab (project_id integer not null, id_photo integer default 0, org_id integer default 0, localization_id integer not null, question_id integer not null, id_report integer default 0, answer_num integer, answer_text text, prev_answer_text text, primary key(project_id, question_id, localization_id, id_report), foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)); ";
        private static final String TABLE_GENERAL_ANSWERS_CREATE_INDEX1 = "CREATE INDEX if not exists table_general_answers_index1 on general_answers_tab (project_id, localization_id);";

        /**
         * id_report is not part of the primary key here, unlike general_answers_tab, so one answer
         * is kept per question and localization whatever the report.
         */
        private static final String TABLE_LOCALIZATION_ANSWERS_CREATE = "create table localization_answers_tab (project_id integer not null, localization_id integer not null, question_id integer not null, id_report integer default 0, answer_num integer, answer_text text, prev_answer_text text, primary key(project_id, question_id, localization_id), foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)); ";
        private static final String TABLE_LOCALIZATION_ANSWERS_CREATE_INDEX1 = "CREATE INDEX if not exists table_localization_answers_index1 on localization_answers_tab (project_id, localization_id);";

        private static final String TABLE_GRATIS_ANSWERS_CREATE = "create table gratis_answers_tab (project_id integer not null, id_photo integer default 0, org_id integer default 0, localization_id integer not null, gratis_id integer not null, question_id integer not null, id_report integer default 0, answer_num integer, answer_text text, primary key(project_id, localization_id, gratis_id, question_id, id_report), foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), foreign key(project_id, gratis_id, id_report) REFERENCES gratiss_tab(project_id, _id, id_report), foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)); ";
        private static final String TABLE_GRATIS_ANSWERS_CREATE_INDEX1 = "CREATE INDEX if not exists table_gratis_answers_index1 on gratis_answers_tab (project_id, localization_id);";

        /**
         * The key is (project_id, _id) without id_report, so a gratis has one stock quantity
         * across reports. Deleting the referenced gratis row removes its stock row.
         */
        private static final String TABLE_GRATIS_STORE_CREATE = "create table gratis_store_tab (project_id integer not null, _id integer not null , id_report integer default 0 , quantity real not null , primary key(project_id, _id), foreign key(project_id, _id, id_report) references gratiss_tab(project_id, _id, id_report) on delete cascade); ";
        private static final String TABLE_GRATIS_STORE_CREATE_INDEX1 = "CREATE INDEX if not exists table_gratis_store_index1 on gratis_store_tab (project_id);";
    }
}
