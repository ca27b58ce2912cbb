package com.lorlavio.sfa.data;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {

	/**
	 * Opens and creates the local SQLite schema. The statements below use SQLite's type names and
	 * composite key syntax as given, and rely on SQLite's loose column typing.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		@Override
		public void onCreate( SQLiteDatabase _db ) {
			_db.execSQL( "create table fields_tab ("
					+ "code_name text primary key, "
					+ "required integer not null, "
					+ "name text not null); " );
			
			
			_db.execSQL( "create table provinces_tab ("
					+ "_id integer not null primary key, "
					+ "name text not null, "
					+ "name_search text "
					+ "); " );
			
			// Subprovince ids are unique only within their province. Deleting a province removes
			// its subprovinces when foreign keys are enforced.
			_db.execSQL( "create table subprovinces_tab ("
					+ "province_id integer not null references provinces_tab(_id) on delete cascade, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "name_search text, "
					+ "primary key(province_id, _id)); " );

			_db.execSQL( "create table towns_tab ("
					+ "_id integer not null primary key, "
					+ "name text not null, "
					+ "name_search text not null); " );
			// This indexes name, not name_search, so only lookups on name use it.
			_db.execSQL("CREATE INDEX if not exists table_towns_index1 on towns_tab (name);");
			
			_db.execSQL( "create table localization_categories_tab ("
					+ "_id integer primary key, "
					+ "name text not null); " );
			
			_db.execSQL( "create table units_tab ("
					+ "_id integer primary key, "
					+ "name text not null); " );
			
			_db.execSQL( "create table clients_tab ("
					+ "_id integer primary key, "
					+ "name text not null); " );
			
			// Region ids are unique per client. Deleting a client removes its regions, and through
			// the subregions_tab key that follows, their subregions as well.
			_db.execSQL( "create table regions_tab ("
					+ "client_id integer not null references clients_tab(_id) on delete cascade, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(client_id, _id)); " );
			
			// The foreign key uses the pair (client_id, region_id), so a subregion always belongs
			// to a region of the same client.
			_db.execSQL( "create table subregions_tab ("
					+ "client_id integer not null, "
					+ "region_id integer not null, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(client_id, region_id, _id ), "
					+ "foreign key(client_id, region_id) references regions_tab(client_id, _id) on delete cascade); " );
			
			_db.execSQL( "create table localization_types_tab ("
					+ "client_id integer not null references clients_tab(_id) on delete cascade, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(client_id, _id)); " );
			
			// Unlike most child tables, this reference has no cascade. When foreign keys are
			// enforced, a client that still has projects cannot be deleted.
			_db.execSQL( "create table projects_tab ("
					+ "client_id integer not null references clients_tab(_id), "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "reload_lists integer , "
					+ "gratis_has_items integer , "
					+ "gratis_has_questions integer , "
					+ "pos_has_items integer , "
					+ "pos_has_questions integer , "
					+ "products_has_items integer , "
					+ "products_has_questions integer , "
					+ "products_name text , "
					+ "has_general_questions integer , "
					+ "has_localiz_questions integer , "
					+ "has_invoices integer , "
					+ "has_receipts integer , "
					+ "delayed_payments integer , "
					+ "has_orders integer , "
					+ "dist_required integer , "
					+ "dist_email_required integer , "
					+ "order_to_shop integer , "
					+ "order_to_shop_email_required integer , "
					+ "order_to_shop_contact_person_required integer , "
					+ "order_one_email_required integer , "
					+ "order_edit_invoice_address integer , "
					+ "order_delivery_date integer , "
					+ "has_photos integer , "
					+ "min_photos integer , "
					+ "has_rabats integer , "
					+ "has_targets integer , "
					+ "no_disk_photos integer , "
					+ "change_sell_prices integer , "
					+ "change_order_prices integer , "
					+ "payments_history integer , "
					+ "overdue_totals integer , "
					+ "print_kp integer , "
					+ "has_wz integer , "
					+ "has_kilometers integer, "
					+ "has_kilometers_start integer, "
					+ "gratis_wz integer , "
					+ "pos_wz integer , "
					+ "no_invoice integer , "
					+ "no_bill integer , "
					+ "no_wz integer , "
					+ "gratis_wz_data_name text,"
					+ "gratis_wz_data_city text,"
					+ "gratis_wz_data_code text,"
					+ "gratis_wz_data_email text,"
					+ "gratis_wz_data_krs text,"
					+ "gratis_wz_data_nip text,"
					+ "gratis_wz_data_regon text,"
					+ "gratis_wz_data_street text,"
					+ "gratis_wz_data_www text,"
					+ "gratis_wz_data_telefon text,"
					+ "has_store integer , "
					+ "has_promo integer , "
					+ "collect_entrance integer , "
					+ "entrance_default integer , "
					+ "network_proj integer , "
					+ "new_localiz integer , "
					+ "not_scheduled integer , "
					+ "show_week_schedule integer , "
					+"project_pattern_id integer , "
					+"project_forced_visit_location integer , "
					+ "project_invoice_number_format text, "
					+ "project_fakegps_user_notification integer , "
					+ "project_photo_watermark_data integer , "
					+ "project_show_survey_time integer , "
					+ "company_data_name text,"
					+ "company_data_street text,"
					+ "company_data_code text,"
					+ "company_data_city text,"
					+ "company_data_nip text,"
					+ "company_data_regon text,"
					+ "company_data_www text,"
					+ "company_data_email text,"
					+ "company_data_telefon text,"
					+ "company_data_konto text,"
					+ "name_search text not null, "
					+ "force_first_photo integer , "
					+ "shelf_recognition_photo integer , "
					+ "products_scanner integer , "
					+ "products_summary integer , "
					+ "products_summary_sections text , "
					+ "products_availability_question integer , "
					+ "products_summary_count_type text , "
					+ "connected_project integer , "
					+ "connected_sections text , "
					+ "project_work_time_reporting integer , "
					+ "project_print_report integer , "
					+ "project_print_report_logo text , "
					+ "project_print_report_products integer , "
					+ "project_print_report_header text , "
					+ "project_print_report_footer text , "

					+ "project_photo_quality integer , "
					+ "project_photo_size integer , "
					+ "project_delete_photos integer , "
					+ "project_work_time_geo_forced integer , "
					+ "project_work_time_logout_forced integer , "
					+ "work_time_localization_forced integer , "
					+ "products_summary_type integer , "

					+"primary key(_id)); " );
			
			// There is no foreign key here, so rows stay when their project is deleted. There is
			// one row per project and question pair.
			_db.execSQL( "create table project_extra_questions_tab ("
					+ "project_id integer not null, "
					+ "question_id integer not null, "
					+ "is_closed_shop_question integer not null, "
					+" primary key (project_id, question_id) "
					+" ); " );
			
			// Fields are keyed per project by code_name, and they are removed with their project.
			_db.execSQL( "create table project_fields_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "code_name text not null, "
					+ "required integer, "
					+ "disabled integer, "
					+ "primary key(project_id, code_name)); " );
			_db.execSQL("CREATE INDEX if not exists table_project_fields_index1 on project_fields_tab (project_id);");

			// id_report is part of the key, so the same product _id can exist several times in one
			// project, once per id_report. Because id_report defaults to 0, rows inserted without
			// it all share report 0 and collide on (project_id, _id).
			_db.execSQL( "create table products_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "name text not null, "
					+ "id_report integer default 0, "
					+ "unit_id integer references units_tab(_id), "
					+ "client_id integer references clients_tab(_id), "
					+ "ean integer, "
					+ "base_pice real not null, "
					+ "vat_rate integer not null, "
					+ "my_rowid integer, "
					+ "img text, "
					+ "is_marked integer not null, "
					+ "name_search text not null, "
					+ "description text, "
					+ "trademark text, "
					+ "category text, "
					+ "primary key(project_id, _id, id_report )); " );
			_db.execSQL("CREATE INDEX if not exists table_products_index1 on products_tab (project_id);");

			_db.execSQL( "create table poss_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, "
					+ "client_id integer references clients_tab(_id), "
					+ "my_rowid integer, "
					+ "name_search text not null, "
					+ "primary key(project_id, _id, id_report)); " );
			_db.execSQL("CREATE INDEX if not exists table_poss_index1 on poss_tab (project_id);");

			// _id alone is the primary key here, so promo ids are unique across all projects. This
			// differs from the per-project ids in the tables around it.
			_db.execSQL( "create table promos_tab ("
					+ "id_project integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer primary key, "
					+ "id_network integer not null, "
					+ "promo_text text not null); " );
			_db.execSQL("CREATE INDEX if not exists table_promos_index1 on promos_tab (id_project);");

			_db.execSQL( "create table gratiss_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, "
					+ "client_id integer references clients_tab(_id), "
					+ "my_rowid integer, "
					+ "name_search text not null, "
					+ "primary key(project_id, _id, id_report)); " );
			_db.execSQL("CREATE INDEX if not exists table_gratiss_index1 on gratiss_tab (project_id);");
			
			// The primary key leaves out id_report, so a project holds at most one stock row per
			// product id, while the foreign key still matches one specific (project_id, _id,
			// id_report) product row. A second stock row for the same product under another
			// id_report is rejected as a duplicate.
			_db.execSQL( "create table products_store_tab ("
					+ "project_id integer not null, "
					+ "_id integer not null , "
					+ "id_report integer default 0, "
					+ "quantity real not null , "
					+ "primary key(project_id, _id), "
					+ "foreign key(project_id, _id, id_report) references products_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_products_store_index1 on products_store_tab (project_id);");

			// This follows the same rule as products_store_tab. There is one stock row per gratis
			// id per project, whatever its id_report.
			_db.execSQL( "create table gratis_store_tab ("
					+ "project_id integer not null, "
					+ "_id integer not null , "
					+ "id_report integer default 0 , "
					+ "quantity real not null , "
					+ "primary key(project_id, _id), "
					+ "foreign key(project_id, _id, id_report) references gratiss_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_gratis_store_index1 on gratis_store_tab (project_id);");

			// This follows the same rule as products_store_tab. There is one stock row per POS id
			// per project, whatever its id_report.
			_db.execSQL( "create table pos_store_tab ("
					+ "project_id integer not null, "
					+ "_id integer not null , "
					+ "id_report integer default 0 , "
					+ "quantity real not null , "
					+ "primary key(project_id, _id), "
					+ "foreign key(project_id, _id, id_report) references poss_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_pos_store_index1 on pos_store_tab (project_id);");

			_db.execSQL( "create table questions_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, " 
					+ "type integer not null, " 
					+ "question_for integer not null, "
					+ "client_id integer references clients_tab(_id), "
					+ "top_question_id integer, "
					+ "min integer default 0, "
					+ "max integer default 0, "
					+ "min_length integer default 0, "
					+ "max_length integer default 0, "
					+ "default_value_num integer default -1, "
					+ "default_value_text text, "
					+ "marked integer default 0, "
					+ "required integer default 0, "
					+ "copy_answer integer default 0, "
					+ "read_only integer default 0, "
					+ "id_group integer default 0, "
					+ "name_group text, "
					+ "my_rowid integer, "
					+ "top_answer_id integer, "
					+ "scanner integer default 0, "
					+ "print integer default 0, "
					+ "primary key(project_id, _id, id_report)); " );
			// Index 1 covers only the project_id prefix, which index 2 and index 3 also cover.
			// Index 4 serves lookups by id_group alone.
			_db.execSQL("CREATE INDEX if not exists table_questions_index1 on questions_tab (project_id);");
			_db.execSQL("CREATE INDEX if not exists table_questions_index2 on questions_tab (project_id, question_for );");
			_db.execSQL("CREATE INDEX if not exists table_questions_index3 on questions_tab (project_id, question_for, id_group );");
			_db.execSQL("CREATE INDEX if not exists table_questions_index4 on questions_tab (id_group );");
			
			// Options are keyed by (project_id, question_id, _id) without id_report, so option ids
			// must be unique per question across all of its id_report versions. The cascade from
			// questions_tab still goes through the id_report that is stored.
			_db.execSQL( "create table question_options_tab ("
					+ "project_id integer not null, "
					+ "question_id integer not null, "
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, "
					+ "primary key(project_id, question_id, _id), "
					+ "foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_question_options_index1 on question_options_tab (project_id, question_id);");
			
			// SQLite does not add an implicit NOT NULL to primary key columns of an ordinary
			// table, so localization_id and product_id may be NULL. Rows with NULL in the key do
			// not conflict with one another.
			_db.execSQL( "create table products_thresholds_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "localization_id integer, "
					+ "product_id integer, "
					+ "product_threshold text, "
					+ "primary key(project_id, localization_id, product_id)); " );

			_db.execSQL( "create table networks_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(project_id, _id));" );
			_db.execSQL("CREATE INDEX if not exists table_networks_index1 on networks_tab (project_id);");
			
			// A row is keyed by (project_id, _id), so the same localization _id may repeat across
			// projects. Deleting a town in city_id or inv_city removes the localizations that
			// point at it, and that in turn cascades to their visits, rules and initial answers.
			_db.execSQL( "create table localizations_tab (" 
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "client_id integer not null, "
					+ "name text not null, "
					+ "city_id integer not null references towns_tab(_id) on delete cascade, "
					+ "street text not null, "
					+ "street_no text, "
					+ "flat_no text, " 
					+ "description text, "
					+ "zipcode text, "
					+ "taxno text, "
					+ "phone text, "
					+ "contact_person text, "
					+ "email text, "
					+ "id_network integer default 0, "
					+ "id_localization_category integer default 0 references localization_categories_tab(_id) , "
					+ "id_localization_type integer default 0, "
					+ "client_localization_number text, "
					+ "id_province integer default 0 references provinces_tab(_id) , "
					+ "id_subprovince integer default 0, "
					+ "id_region integer default 0, "
					+ "id_subregion integer default 0, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, " 
					+ "inv_zipcode text, "
					+ "inv_city integer default 0 references towns_tab(_id) on delete cascade,"
					+ "note text, "
					+ "uuid text, "
					+ "sent integer default 0, "
					+ "street_search text not null, "
					+ "name_search text not null, "
					+ "out_of_plan integer default 1, "
					+ "delayed_payments integer default 0, "
					+ "history_synced integer default 0, "
					+ "new_loc_used integer default 0, "
					+ "l_lat real default 0.0, "
					+ "l_lng real default 0.0, "
					+ "foreign key(project_id, id_network) references networks_tab(project_id, _id) ,"
					+ "foreign key(id_province, id_subprovince) references subprovinces_tab(province_id, _id) ,"
					+ "foreign key(client_id, id_localization_type) references localization_types_tab(client_id, _id) ,"
					+ "foreign key(client_id, id_region) references regions_tab(client_id, _id) ,"
					+ "foreign key(client_id, id_region, id_subregion) references subregions_tab(client_id, region_id, _id) ,"
					+ "primary key(project_id, _id)); " );
			_db.execSQL("CREATE INDEX if not exists table_localizations_index1 on localizations_tab (id_province, id_subprovince);");
			_db.execSQL("CREATE INDEX if not exists table_localizations_index2 on localizations_tab (project_id);");
			_db.execSQL("CREATE INDEX if not exists table_localizations_index3 on localizations_tab (project_id, id_network);");
			// The primary key starts with project_id, so lookups by _id alone need this separate
			// index.
			_db.execSQL("CREATE INDEX if not exists table_localizations_index4 on localizations_tab (_id);");

			
			// Each initial answer is tied to both a localization and a specific question version.
			// Deleting either of them removes the answer.
			_db.execSQL( "create table question_initial_answers_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "question_id integer not null, "
					+ "localization_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer default -1, "
					+ "answer_text text, "
					+ "primary key(project_id, question_id, localization_id), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade,"
					+ "foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_question_initial_answers_index1 on question_initial_answers_tab (project_id, question_id);");
			_db.execSQL("CREATE INDEX if not exists table_question_initial_answers_index2 on question_initial_answers_tab (project_id, localization_id);");
			
			// Visit ids are unique only within a (project_id, localization_id) pair. Visits are
			// removed with their localization.
			_db.execSQL( "create table visit_reports_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "localization_id integer not null, "
					+ "_id integer not null, "
					+ "status integer default 0, "
					+ "need_update integer default 0, "
					+ "date integer default 0, "
					+ "creation_date integer default 0, "
					+ "start_date integer default 0, "
					+ "end_date integer default 0, "
					+ "edit_date integer default 0, "
					+ "validated integer default 0, "
					+ "start_lat real default 0, "
					+ "start_lon real default 0, "
					+ "start_acc real default 0, "
					+ "start_from_gps text default 0, "
					+ "start_timestamp int default 0, "
					+ "end_lat real default 0, "
					+ "end_lon real default 0, "
					+ "end_acc real default 0, "
					+ "end_from_gps integer default 0, "
					+ "end_timestamp integer default 0, "
					+ "start_hour text default null, "
					+ "end_hour text default null, "
					+ "note text, "
					+ "project_pattern_id integer, "
					+ "my_rowid integer, "
					+ "note_search text, "
					+ "v_order integer, "
					+ "is_geo integer not null default 0, "
					+ "no_gps_msg integer not null default 0, "
					+ "wz_gratis_no integer, "
					+ "wz_gratis_no_full string, "
					+ "wz_gratis_print_count integer, "
					+ "wz_pos_no integer, "
					+ "wz_pos_no_full string, "
					+ "wz_pos_print_count integer, "
					+ "recent_pos_questionaire integer not null default 0, "
					+ "recent_pos_avaibility integer not null default 0, "
					+ "recent_pos_products integer not null default 0, "
					+ "recent_pos_gratises integer not null default 0, "
					+ "recent_pos_poss integer not null default 0, "
					+ "validated_questionaire integer default null, "
					+ "validated_avaibility integer default null, "
					+ "validated_products integer default null, "
					+ "validated_gratises integer default null, "
					+ "validated_poss integer default null, "
					+ "primary key(project_id, localization_id, _id), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade ); " );
			_db.execSQL("CREATE INDEX if not exists table_visit_reports_index1 on visit_reports_tab (project_id, status);");
			_db.execSQL("CREATE INDEX if not exists table_visit_reports_index2 on visit_reports_tab (status);");
			_db.execSQL("CREATE INDEX if not exists table_visit_reports_index3 on visit_reports_tab (v_order);");
			
			_db.execSQL( "create table distributors_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(project_id, _id));" );
			_db.execSQL("CREATE INDEX if not exists table_distributors_index1 on distributors_tab (project_id);");
			
			// There is one rule row per (network, item, item_type). The rule goes away when its
			// network or its project is deleted.
			_db.execSQL( "create table network_rules_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "id_network integer not null, "
					+ "id_item integer not null, "
					+ "item_type integer not null, "
					+ "foreign key(project_id, id_network) references networks_tab(project_id, _id) on delete cascade,"
					+ "primary key(project_id, id_network, id_item, item_type));" );
			// Index 1 serves lookups from an item to its networks. Index 2 serves the same lookup
			// when the item type is unknown.
			_db.execSQL("CREATE INDEX if not exists table_network_rules_index1 on network_rules_tab (project_id, id_item, item_type);");
			_db.execSQL("CREATE INDEX if not exists table_network_rules_index2 on network_rules_tab (project_id, id_item);");
			
			// This mirrors network_rules_tab, but the rules attach to a single localization, and
			// they go away when that localization goes.
			_db.execSQL( "CREATE TABLE localization_rules_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "localization_id integer not null, "
					+ "id_item integer not null, "
					+ "item_type integer not null, "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade,"
					+ "primary key(project_id, localization_id, id_item, item_type));" );

			_db.execSQL("CREATE INDEX if not exists table_localization_rules_index1 on localization_rules_tab (project_id, id_item, item_type);");
			_db.execSQL("CREATE INDEX if not exists table_localization_rules_index2 on localization_rules_tab (project_id, id_item);");
			
			// level is text and is unique per project, so each project has one discount row per
			// level string.
			_db.execSQL( "create table discounts_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "level text not null, "
					+ "percent real not null, "
					+ "type int not null, "
					+ "primary key(project_id, level));" );
			_db.execSQL("CREATE INDEX if not exists table_discounts_rules_index1 on discounts_tab (project_id);");
			
			// The primary key leaves out id_report, so one localization keeps a single answer per
			// question. general_answers_tab below adds id_report to its key and so can keep one
			// answer per report.
			_db.execSQL( "create table localization_answers_tab ("
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "prev_answer_text text, "
					+ "primary key(project_id, question_id, localization_id), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_localization_answers_index1 on localization_answers_tab (project_id, localization_id);");

			// With id_report in the key, the same question can be answered once for each report at
			// one localization. For example, reports 0 and 5 for question 12 give two rows.
			_db.execSQL( "create table general_answers_tab ("
					+ "project_id integer not null, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "localization_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "prev_answer_text text, "
					+ "primary key(project_id, question_id, localization_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_general_answers_index1 on general_answers_tab (project_id, localization_id);");
			
			// collection and id_report are part of the key, so the same photo _id may appear in
			// several collections and reports at one localization. collection is nullable, and
			// rows with NULL in it never conflict on the key.
			_db.execSQL( "create table photos_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "_id integer not null, "
					+ "collection text, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "id_report integer default 0, "
					+ "path text not null, "
					+ "description text, "
					+ "from_camera integer default 0, "
					+ "lat real default null, "
					+ "lon real default null, "
					+ "sent integer default 0, "
					+ "timestamp text, "
					+ "original integer default 0, "
					+ "primary key(project_id, localization_id, _id, collection, id_report), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id)); " );
			_db.execSQL("CREATE INDEX if not exists table_photos_index1 on photos_tab (project_id, localization_id, collection);");
			
			// This table has the same shape and key as photos_tab, so a row can be moved between
			// the two tables column for column.
			_db.execSQL( "create table photos_deleted_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "_id integer not null, "
					+ "collection text, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "id_report integer default 0, "
					+ "path text not null, "
					+ "description text, "
					+ "from_camera integer default 0, "
					+ "lat real default null, "
					+ "lon real default null, "
					+ "sent integer default 0, "
					+ "timestamp text, "
					+ "original integer default 0, "
					+ "primary key(project_id, localization_id, _id, collection, id_report), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id)); " );
			_db.execSQL("CREATE INDEX if not exists table_deleted_photos_index1 on photos_deleted_tab (project_id, localization_id, collection);");
			
			// AUTOINCREMENT means SQLite never reuses an order _id, even after rows are deleted.
			// Ids come from the sqlite_sequence table.
			_db.execSQL( "create table orders_tab ("
					+ "_id integer primary key autoincrement not null, "
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "distributor_id integer, "
					+ "email integer, "
					+ "notes text, "
					+ "contact_person text, "
					+ "shop text, "
					+ "shop_email integer, "
					+ "delivery_date text, "
					+ "foreign key(project_id, distributor_id) references distributors_tab(project_id, _id));" );
			_db.execSQL("CREATE INDEX if not exists table_order_index1 on orders_tab (project_id, localization_id);");
			
			// There is no foreign key to orders_tab here, so email rows remain when their order is
			// deleted.
			_db.execSQL( "create table order_emails_tab ("
					+ "_id integer primary key autoincrement not null, "
					+ "order_id integer not null, "
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "email text );" );
			
			// Each product appears once per order. Lines are removed when their order or their
			// project is deleted.
			_db.execSQL( "create table order_lines_tab ("
					+ "order_id integer not null references orders_tab(_id) on delete cascade, "
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "product_id integer not null, "
					+ "id_report integer default 0, "
					+ "quantity integer not null default 0, "
					+ "order_product_discount integer not null default 0, "
					+ "primary key(order_id, product_id), "
					+ "foreign key(project_id, product_id, id_report ) references products_tab(project_id, _id, id_report));" );
			_db.execSQL("CREATE INDEX if not exists table_order_lines_index1 on order_lines_tab (project_id, localization_id);");
			
			
			_db.execSQL( "create table product_answers_tab ("
					+ "project_id integer not null, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "localization_id integer not null, "
					+ "product_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "primary key(project_id, localization_id, product_id, question_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, product_id, id_report) REFERENCES products_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_product_answers_index1 on product_answers_tab (project_id, localization_id);");
			
			_db.execSQL( "create table pos_answers_tab ("
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "pos_id integer not null, "
					+ "id_report integer default 0, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "question_id integer not null, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "primary key(project_id, localization_id, pos_id, question_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, pos_id, id_report) REFERENCES poss_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_pos_answers_index1 on pos_answers_tab (project_id, localization_id);");
			
			_db.execSQL( "create table gratis_answers_tab ("
					+ "project_id integer not null, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "localization_id integer not null, "
					+ "gratis_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "primary key(project_id, localization_id, gratis_id, question_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, gratis_id, id_report) REFERENCES gratiss_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_gratis_answers_index1 on gratis_answers_tab (project_id, localization_id);");

			// Numbering is keyed by the pair (receipt, doc_number), so receipts and other
			// documents keep separate number sequences. For example, receipt 1 with number 7 and
			// receipt 0 with number 7 can both exist.
			_db.execSQL( "create table documents_tab ("
					+ "receipt integer not null, "
					+ "doc_number integer not null, "
					+ "doc_number_full text not null,"
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "draw_date integer not null, "
					+ "actual_creation_date integer not null, "
					+ "sell_date integer not null, "
					+ "payment_date integer not null, "
					+ "payment_way integer not null, "
					+ "payment_term integer not null, "
					+ "col_shop_was_edited integer default 0, "
					+ "status integer default 0, "
					+ "discount_rate integer default 0, "
					+ "net text not null, "
					+ "gross text not null, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, "
					+ "inv_zipcode text, "
					+ "inv_city integer,"
					+ "inv_city_name text,"
					+ "taxno text,"
					+ "primary key(receipt, doc_number));" );
			_db.execSQL("CREATE INDEX if not exists table_documents_index1 on documents_tab (project_id, localization_id);");
			// This serves listing documents by kind and status without knowing the project.
			_db.execSQL("CREATE INDEX if not exists table_documents_index2 on documents_tab (receipt, status);");

			// Lines point at their document through (receipt, doc_number) with no cascade. When
			// foreign keys are enforced, a document's lines must be deleted before the document
			// itself.
			_db.execSQL( "create table document_lines_tab ("
					+ "receipt integer not null, "
					+ "doc_number integer not null, "
					+ "product_id integer not null, "
					+ "quantity integer not null, "
					+ "id_report integer default 0, "
					+ "netto_discount text not null, "
					+ "netto_discount_val real, "
					+ "brutto_discount text not null, "
					+ "brutto_discount_val real, "
					+ "netto_base text not null, "
					+ "brutto_base text not null, "
					+ "base_pice text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "project_id integer not null, "
					+ "primary key(receipt, doc_number, product_id), "
					+ "foreign key(receipt, doc_number) references documents_tab(receipt, doc_number), "
					+ "foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));" );
			_db.execSQL("CREATE INDEX if not exists table_document_lines_index1 on document_lines_tab (receipt, doc_number);");
			_db.execSQL("CREATE INDEX if not exists table_document_lines_index2 on document_lines_tab (project_id, product_id);");
			// This index serves grouping one document's lines by VAT rate.
			_db.execSQL("CREATE INDEX if not exists table_document_lines_index3 on document_lines_tab (receipt, doc_number, vat_rate);");
			
			// The key is product_id alone, so the temporary lines hold at most one line per
			// product id across all projects at any time.
			_db.execSQL( "create table document_temp_lines_tab ("
					+ "product_id integer not null, "
					+ "quantity integer not null, "
					+ "id_report integer default 0, "
					+ "netto_discount text not null, "
					+ "brutto_discount text not null, "
					+ "netto_base text not null, "
					+ "brutto_base text not null, "
					+ "base_pice text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "project_id integer not null, "
					+ "primary key(product_id), "
					+ "foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));" );
			
			// Past documents are keyed by the full text number and not by an integer sequence.
			_db.execSQL( "create table past_documents_tab ("
					+ "receipt integer not null, "
					+ "doc_number_full text not null,"
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "draw_date integer not null, "
					+ "sell_date integer not null, "
					+ "payment_date integer not null, "
					+ "payment_way integer not null, "
					+ "net text not null, "
					+ "gross text not null, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, "
					+ "inv_zipcode text, "
					+ "inv_city_name text,"
					+ "taxno text,"
					+ "is_paid integer not null,"
					+ "overdue integer not null,"
					+ "primary key(receipt, doc_number_full));" );
			_db.execSQL("CREATE INDEX if not exists table_past_documents_index1 on past_documents_tab (project_id, localization_id);");
			_db.execSQL("CREATE INDEX if not exists table_past_documents_index2 on past_documents_tab (receipt, doc_number_full);");

			_db.execSQL( "create table past_document_lines_tab ("
					+ "product_id integer not null, "
					+ "product_name text not null, "
					+ "unit_name text not null, "
					+ "receipt integer not null, "
					+ "doc_number_full text not null, "
					+ "quantity integer not null, "
					+ "netto_discount text not null, "
					+ "brutto_discount text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "primary key(receipt, doc_number_full, product_id));" );
			_db.execSQL("CREATE INDEX if not exists table_past_document_lines_index1 on past_document_lines_tab (receipt, doc_number_full);");
			
			// This table has no primary key, so the same document can be recorded more than once.
			_db.execSQL( "create table deleted_documents_tab ("
					+ "receipt integer not null default 0, "
					+ "doc_number integer not null, "
					+ "doc_number_full text not null,"
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "draw_date integer not null, "
					+ "sell_date integer not null, "
					+ "payment_date integer not null, "
					+ "payment_way integer not null, "
					+ "payment_term integer not null, "
					+ "col_shop_was_edited integer default 0, "
					+ "status integer default 0, "
					+ "discount_rate integer default 0, "
					+ "net text not null, "
					+ "gross text not null, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, "
					+ "inv_zipcode text, "
					+ "inv_city integer default 0,"
					+ "inv_city_name text, "
					+ "taxno text"
					+ ");" );
			
			
			// Past orders are keyed only by their text doc_number, across all projects.
			_db.execSQL( "create table past_orders_tab ("
					+ "doc_number text not null,"
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "notes text not null, "
					+ "company text not null, "
					+ "email integer not null, "
					+ "email_success integer not null, "
					+ "gross text not null, "
					+ "net text not null, "
					+ "date integer not null, "
					+ "primary key(doc_number));" );
			_db.execSQL("CREATE INDEX if not exists table_past_documents_index1 on past_orders_tab (project_id, localization_id);");

			_db.execSQL( "create table past_order_lines_tab ("
					+ "product_id integer not null, "
					+ "doc_number text not null, "
					+ "product_name text not null, "
					+ "unit_name text not null, "
					+ "quantity integer not null, "
					+ "netto_discount text not null, "
					+ "brutto_discount text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "primary key(doc_number, product_id));" );
			
			// SQLite accepts table constraints written one after another without a comma between
			// them, as primary key and foreign key are written here. Only the localization
			// reference cascades, so a row is removed with its localization but not directly when
			// its project is deleted.
			_db.execSQL( "create table worktimes_tab ("
							+ "_id integer not null, "
							+ "project_id integer not null, "
							+ "localization_id integer not null, "
							+ "freq integer not null, "
							+ "hours float null, "
							+ "is_reported integer not null, "
							+ "date integer not null, "
							+ "week_day integer not null, "
							+ "primary key(_id) "
							+ "foreign key(project_id) REFERENCES projects_tab(_id), "
							+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id) on delete cascade " +
							"); " );
			
			// Targets are removed when their project is deleted. The text columns hold values that
			// are already formatted, and the _val columns hold the matching numbers.
			_db.execSQL( "create table targets_tab ("
					+ "_id integer not null, "
					+ "project_id integer not null, "
					+ "tar_name text not null, "
					+ "tar_kind integer not null, "
					+ "tar_crit integer not null, "
					+ "tar_date text not null, "
					+ "tar_total text not null, "
					+ "tar_target text not null, "
					+ "tar_percent text not null, "
					+ "tar_percent_val real not null, "
					+ "tar_expected_val real not null, "
					+ "tar_days_total integer not null, "
					+ "tar_days_passed integer not null, "
					+ "tar_message text not null, "
					+ "tar_d_value text not null, "
					+ "tar_d_exp text not null, "
					+ "tar_d_range_comp integer not null, "
					+ "tar_d_ok integer not null, "
					+ "tar_w_value text not null, "
					+ "tar_w_range_comp integer not null, "
					+ "tar_w_ok integer not null, "
					+ "tar_m_value text not null, "
					+ "tar_m_range_comp integer not null, "
					+ "tar_m_ok integer not null, "
					+ "primary key(_id) "
					+ "foreign key(project_id) REFERENCES projects_tab(_id) on delete cascade " +
					"); " );
			
			// There is no reference to any project. tm_shown starts at 0 for each new message.
			_db.execSQL( "create table targets_messages_tab ("
					+ "_id integer not null, "
					+ "tm_msg text not null, "
					+ "tm_date text not null, "
					+ "tm_days_passed int not null, "
					+ "tm_days_total int not null, "
					+ "tm_shown integer not null default 0, "
					+ "primary key(_id)"
					+ ");" );

			// There is one row per id_messenger_target. um_shown and um_confirm both start at 0.
			_db.execSQL( "create table user_messages_tab ("
			        + "id_messenger_target integer not null, "
			        + "id_messenger integer not null, "
					+ "id_user integer not null, "
					+ "um_username text not null, "
					+ "um_subject text not null, "
					+ "um_content text not null, "
					+ "um_date_from text not null, "
					+ "um_date_to text not null, "
					+ "um_shown integer not null default 0, "
					+ "um_confirm integer not null default 0, "
					+ "um_confirm_date text, "
					+ "primary key(id_messenger_target)"
					+ ");" );

			// There is one row per id_repofile. project_id defaults to 0 and has no foreign key,
			// so it may name no project at all.
			_db.execSQL("create table user_files_tab ("
			+ "id_repofile integer not null, "
			+ "repofile_name text not null, "
			+ "repofile_description text not null, "
			+ "size integer default 0, "
			+ "project_id integer not null default 0, "
			+ "repofile_p_name text not null, "
			+ "repofile_id_category integer not null default 0, "
			+ "repofile_category_name text not null, "
			+ "timestamp text not null, "
			+ "repofile_url text not null, "
			+ "primary key(id_repofile)"
			+ ");" );
		}
		
	}
	
}
