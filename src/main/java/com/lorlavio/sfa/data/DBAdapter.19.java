package com.lorlavio.sfa.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlavio.sfa.App;

public class DBAdapter {

    static private class DBOpenHelper extends SQLiteOpenHelper {

		// Drops every table of the main database, recreates the schema and clears the logged-in user.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dependent tables such as lines, answers and entered quantities are dropped before
            // the tables they point at. With foreign keys on, dropping a parent first can fail or
            // cascade, so new tables must keep child-before-parent order here.
            db.execSQL("DROP TABLE IF EXISTS past_orders_tab");
            db.execSQL("DROP TABLE IF EXISTS past_order_lines_tab");

            db.execSQL("DROP TABLE IF EXISTS past_documents_tab");
            db.execSQL("DROP TABLE IF EXISTS past_document_lines_tab");

			db.execSQL("DROP TABLE IF EXISTS deleted_documents_tab");

            db.execSQL("DROP TABLE IF EXISTS document_temp_lines_tab");

			db.execSQL("DROP TABLE IF EXISTS document_lines_tab");
			db.execSQL("DROP TABLE IF EXISTS documents_tab");

			db.execSQL("DROP TABLE IF EXISTS pos_entered_qty_tab");
			db.execSQL("DROP TABLE IF EXISTS gratis_entered_qty_tab");

			db.execSQL("DROP TABLE IF EXISTS gratis_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS pos_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS product_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS order_emails_tab");

			db.execSQL("DROP TABLE IF EXISTS order_lines_tab");
			db.execSQL("DROP TABLE IF EXISTS orders_tab");
			db.execSQL("DROP TABLE IF EXISTS photos_tab");
			db.execSQL("DROP TABLE IF EXISTS photos_deleted_tab");
			db.execSQL("DROP TABLE IF EXISTS products_avail_qty_tab");
			db.execSQL("DROP TABLE IF EXISTS general_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS localization_answers_tab");

			db.execSQL("DROP TABLE IF EXISTS worktimes_tab");

			db.execSQL("DROP TABLE IF EXISTS targets_tab");
			db.execSQL("DROP TABLE IF EXISTS targets_messages_tab");

			db.execSQL("DROP TABLE IF EXISTS user_messages_tab");
			db.execSQL("DROP TABLE IF EXISTS user_files_tab");

			db.execSQL("DROP TABLE IF EXISTS promos_tab");
			db.execSQL("DROP TABLE IF EXISTS discounts_tab");

			db.execSQL("DROP TABLE IF EXISTS network_rules_tab");
			db.execSQL("DROP TABLE IF EXISTS localization_rules_tab");
			db.execSQL("DROP TABLE IF EXISTS distributors_tab");
			db.execSQL("DROP TABLE IF EXISTS visit_reports_tab");
			db.execSQL("DROP TABLE IF EXISTS question_initial_answers_tab");
            db.execSQL("DROP TABLE IF EXISTS localizations_tab");
            db.execSQL("DROP TABLE IF EXISTS networks_tab");
			db.execSQL("DROP TABLE IF EXISTS question_options_tab");
			db.execSQL("DROP TABLE IF EXISTS questions_tab");
			db.execSQL("DROP TABLE IF EXISTS pos_store_tab");
			db.execSQL("DROP TABLE IF EXISTS gratis_store_tab");
			db.execSQL("DROP TABLE IF EXISTS products_store_tab");
            db.execSQL("DROP TABLE IF EXISTS gratiss_tab");
            db.execSQL("DROP TABLE IF EXISTS poss_tab");
            db.execSQL("DROP TABLE IF EXISTS products_tab");
            db.execSQL("DROP TABLE IF EXISTS project_fields_tab");
            db.execSQL("DROP TABLE IF EXISTS projects_tab");
			db.execSQL("DROP TABLE IF EXISTS project_extra_questions_tab");
            db.execSQL("DROP TABLE IF EXISTS localization_types_tab");
            db.execSQL("DROP TABLE IF EXISTS subregions_tab");
            db.execSQL("DROP TABLE IF EXISTS regions_tab");
            db.execSQL("DROP TABLE IF EXISTS clients_tab");
			db.execSQL("DROP TABLE IF EXISTS units_tab");
			db.execSQL("DROP TABLE IF EXISTS localization_categories_tab");
			db.execSQL("DROP TABLE IF EXISTS towns_tab");
			db.execSQL("DROP TABLE IF EXISTS subprovinces_tab");
			db.execSQL("DROP TABLE IF EXISTS provinces_tab");
            db.execSQL("DROP TABLE IF EXISTS fields_tab");
            db.execSQL("DROP TABLE IF EXISTS products_thresholds_tab");

            // The schema is rebuilt only after every drop has run, so onCreate meets no leftover
            // tables.
            onCreate(db);

			// The rebuilt database holds no data for the logged-in user, so that user is cleared
			// as well.
			App.clearUser();
		}

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
                // With recursive triggers on, a REPLACE that deletes a conflicting row also fires
                // that table's delete triggers, and triggers may re-enter themselves.
                db.execSQL("PRAGMA recursive_triggers=ON;");
            }
        }
	}

    /**
     * The log is kept in its own database with its own version, so raising the main schema version
     * and wiping it leaves the log untouched, and the reverse.
     */
    private static class LogDBOpenHelper extends SQLiteOpenHelper {
        private static final String TABLE_LOG_CREATE =
                "create table log_tab (user_id integer not null, timestamp integer not null, type integer not null, message text);";
        private static final String TABLE_LOG_CREATE_INDEX1 = "CREATE INDEX if not exists table_log_index1 on log_tab (type);";
        /**
         * The two indexes cover the log's lookup columns, type and timestamp. "if not exists"
         * makes re-running these statements harmless.
         */
        private static final String TABLE_LOG_CREATE_INDEX2 = "CREATE INDEX if not exists table_log_index2 on log_tab (timestamp);";

        public LogDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_LOG_CREATE);
            db.execSQL(TABLE_LOG_CREATE_INDEX1);
            db.execSQL(TABLE_LOG_CREATE_INDEX2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade throws the log away and starts a fresh, empty one.
            db.execSQL("DROP TABLE IF EXISTS log_tab");
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
                db.execSQL("PRAGMA recursive_triggers=ON;");
            }
        }
    }

	/**
	 * thereAreAnswers starts false, and idClosedShopQuestion stays null until it is set.
	 */
	public static final class ClosedShopQuestionInfo {
		public boolean thereAreAnswers = false;
		public Integer idClosedShopQuestion;
	}
}
