package com.lorlavio.sfa.data;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Nested SQLite open helper of DBAdapter. It holds the SQL statements that create the tables and
// indexes, and a constructor that passes its arguments on to the base helper.
public class DBAdapter {

	/**
	 * Open helper for the app's SQLite database. Each constant below is one DDL statement. Tables
	 * that carry foreign keys name their parent with the same column tuple as the parent's key, so
	 * a key change on a parent table must also be made in every child that references it.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper
	{
        /**
         * Arguments go to SQLiteOpenHelper unchanged. The version number decides whether the base
         * class calls the create or the upgrade callback, so editing a statement here only reaches
         * existing installs if the version is raised as well.
         */
        public DBOpenHelper( Context context,
							 String name,
							 SQLiteDatabase.CursorFactory factory,
							 int version ) {
			super( context, name, factory, version );
		}

		/**
		 * Localization types are keyed per client. The same _id may exist under two clients, so
		 * lookups need both columns. Deleting a client removes its types only when SQLite foreign
		 * key enforcement is switched on for the connection.
		 */
		private static final String TABLE_LOCALIZATION_TYPES_CREATE =
				"create table localization_types_tab ("
						+ "client_id integer not null references clients_tab(_id) on delete cascade"
						+ ", _id integer not null, name text not null"
						+ ", primary key(client_id, _id)"
						+ "); ";

		/**
		 * Leads with project_id, so it also serves lookups filtered by project_id alone. A query
		 * filtered only by id_item cannot use it.
		 */
		private static final String TABLE_LOCALIZATION_RULES_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_localization_rules_index2 on localization_rules_tab (project_id, id_item);";

        /**
         * Network ids are unique only within a project. The pair (project_id, _id) is the target
         * of the composite foreign key in network_rules_tab.
         */
        private static final String TABLE_NETWORKS_CREATE =
				"create table networks_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",_id integer not null, name text not null"
						+ ", primary key(project_id, _id)"
						+ ");";

		/**
		 * A rule ties one item of a given item_type to a network. Both item_type and id_item are
		 * in the key, so the same numeric id under two types gives two rows. Deleting either the
		 * project or the network removes the rule when foreign keys are enforced.
		 */
		private static final String TABLE_NETWORK_RULES_CREATE =
				"create table network_rules_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",id_network integer not null, id_item integer not null, item_type integer not null"
                        + ", foreign key(project_id, id_network) references networks_tab(project_id, _id) on delete cascade"
						+ ",primary key(project_id, id_network, id_item, item_type)"
						+ ");";

		/**
		 * Redundant for lookups by project_id alone, since the primary key already starts with
		 * that column. It still adds a cost on every write.
		 */
		private static final String TABLE_NETWORKS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_networks_index1 on networks_tab (project_id);";

		/**
		 * Matches a lookup of one item within a project by both id and type. The composite key
		 * cannot serve this, because it starts with id_network.
		 */
		private static final String TABLE_NETWORK_RULES_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_network_rules_index1 on network_rules_tab (project_id, id_item, item_type);";

		/**
		 * Serves lookups by item regardless of type.
		 */
		private static final String TABLE_NETWORK_RULES_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_network_rules_index2 on network_rules_tab (project_id, id_item);";

		/**
		 * Holds no foreign keys. Rows are not removed when their order or project is deleted, so
		 * callers must clear them explicitly.
		 */
		private static final String TABLE_ORDER_CREATE_EMAILS =
				"create table order_emails_tab ("
						+ "_id integer primary key autoincrement not null"
						+ ", order_id integer not null"
						+ ", project_id integer not null"
						+ ", localization_id integer not null"
						+ ", email text "
						+ ");";

		/**
		 * distributor_id may be null. Under SQLite rules, a composite foreign key with any null
		 * column is not checked, so an order without a distributor passes. The email and
		 * shop_email columns are declared integer, so they hold a number or flag rather than an
		 * address.
		 */
		private static final String TABLE_ORDERS_CREATE =
				"create table orders_tab ("
						+ "_id integer primary key autoincrement not null"
						+ ", project_id integer not null references projects_tab(_id) on delete cascade"
						+ ", localization_id integer not null"
                        + ", distributor_id integer"
                        + ", email integer"
                        + ", notes text"
                        + ", contact_person text"
                        + ", shop text"
                        + ", shop_email integer"
                        + ", delivery_date text"
                        + ", foreign key(project_id, distributor_id) references distributors_tab(project_id, _id)"
						+ ");";

		/**
		 * One row per product per order. Adding the same product again violates the (order_id,
		 * product_id) key, so callers must update the quantity instead.
		 */
		private static final String TABLE_ORDER_LINES_CREATE =
				"create table order_lines_tab ("
						+ "order_id integer not null references orders_tab(_id) on delete cascade"
						+ ", project_id integer not null references projects_tab(_id) on delete cascade"
						+ ", localization_id integer not null"
						+ ", product_id integer not null"
						+ ", id_report integer default 0"
						+ ", quantity integer not null default 0"
                        + ", order_product_discount integer not null default 0"
						+ ", primary key(order_id, product_id)"
						+ ", foreign key(project_id, product_id, id_report ) references products_tab(project_id, _id, id_report)"
						+ ");";

		/**
		 * Lets a project and localization lookup reach order lines without joining orders_tab.
		 */
		private static final String TABLE_ORDER_LINES_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_order_lines_index1 on order_lines_tab (project_id, localization_id);";

		/**
		 * Matches per-location order listings. The autoincrement key alone cannot serve these.
		 */
		private static final String TABLE_ORDERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_order_index1 on orders_tab (project_id, localization_id);";

		/**
		 * Document identity is the pair (receipt, doc_number_full), not the number alone. The same
		 * number may appear once as a receipt and once as an invoice.
		 */
		private static final String TABLE_PAST_DOCUMENTS_CREATE =
				"create table past_documents_tab ("
						+ "receipt integer not null, doc_number_full text not null"
                        + ",project_id integer not null, localization_id integer not null"
						+ ", draw_date integer not null, sell_date integer not null"
                        + ", payment_date integer not null, payment_way integer not null"
						+ ", net text not null, gross text not null"
						+ ", inv_name text, inv_street text, inv_street_no text, inv_flat_no text"
                        + ", inv_zipcode text, inv_city_name text"
						+ ",taxno text"
                        + ",is_paid integer not null"
						+ ",overdue integer not null"
						+ ",primary key(receipt, doc_number_full)"
						+ ");";

		/**
		 * Serves per-location history screens.
		 */
		private static final String TABLE_PAST_DOCUMENTS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_past_documents_index1 on past_documents_tab (project_id, localization_id);";

		/**
		 * Has the same columns, in the same order, as the primary key.
		 */
		private static final String TABLE_PAST_DOCUMENTS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_past_documents_index2 on past_documents_tab (receipt, doc_number_full);";

		/**
		 * doc_number alone is the key, so order numbers must be unique across all projects and
		 * localizations.
		 */
		private static final String TABLE_PAST_ORDERS_CREATE =
				"create table past_orders_tab ("
						+ "doc_number text not null"
                        + ",project_id integer not null, localization_id integer not null"
						+ ", notes text not null, company text not null"
                        + ", email integer not null"
                        + ", email_success integer not null"
						+ ", gross text not null, net text not null"
						+ ", date integer not null"
						+ ", primary key(doc_number)"
						+ ");";

		private static final String TABLE_PAST_ORDERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_past_documents_index1 on past_orders_tab (project_id, localization_id);";

		/**
		 * Lines hang off a past document through (receipt, doc_number_full). No foreign key links
		 * them, so deleting a document leaves its lines unless they are removed too.
		 */
		private static final String TABLE_PAST_DOCUMENT_LINES_CREATE =
				"create table past_document_lines_tab ("
						+ "product_id integer not null, product_name text not null, unit_name text not null"
						+ ", receipt integer not null, doc_number_full text not null, quantity integer not null"
                        + ", netto_discount text not null, brutto_discount text not null"
						+ ", discount_price text not null"
						+ ", vat_rate integer not null"
						+ ", primary key(receipt, doc_number_full, product_id)"
						+ ");";

		/**
		 * Has the same leading columns as the primary key.
		 */
		private static final String TABLE_PAST_DOCUMENT_LINES_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_past_document_lines_index1 on past_document_lines_tab (receipt, doc_number_full);";

		/**
		 * Each product appears at most once per past order. Lines are linked only by doc_number,
		 * and nothing deletes them when the order is removed.
		 */
		private static final String TABLE_PAST_ORDER_LINES_CREATE =
				"create table past_order_lines_tab ("
						+ "product_id integer not null, doc_number text not null, product_name text not null"
						+ ", unit_name text not null, quantity integer not null"
                        + ", netto_discount text not null, brutto_discount text not null"
						+ ", discount_price text not null"
						+ ", vat_rate integer not null"
						+ ", primary key(doc_number, product_id)"
						+ ");";

		/**
		 * The key includes collection and id_report, so the same photo _id may repeat across
		 * collections and reports.
		 */
		private static final String TABLE_PHOTOS_CREATE =
				"create table photos_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade, localization_id integer not null"
						+ ", _id integer not null, collection text, id_photo integer default 0, org_id integer default 0, id_report integer default 0"
						+ ", path text not null, description text, from_camera integer default 0"
						+ ", lat real default null, lon real default null"
						+ ", sent integer default 0, timestamp text, original integer default 0"
						+ ", primary key(project_id, localization_id, _id, collection, id_report)"
						+ ", foreign key(project_id, localization_id) references localizations_tab(project_id, _id)"
						+ "); ";

		/**
		 * Matches listing the photos of one collection at one location.
		 */
		private static final String TABLE_PHOTOS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_photos_index1 on photos_tab (project_id, localization_id, collection);";

		/**
		 * Points of sale are versioned by id_report. The pair (project_id, _id) alone is not
		 * unique, which is why pos_store_tab and pos_answers_tab carry id_report in their foreign
		 * keys.
		 */
		private static final String TABLE_POSS_CREATE =
				"create table poss_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, id_report integer default 0"
						+ ", name text not null, client_id integer references clients_tab(_id), my_rowid integer"
						+ ", name_search text not null"
						+ ", primary key(project_id, _id, id_report)"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_POSS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_poss_index1 on poss_tab (project_id);";

		/**
		 * An answer is unique per location, point of sale, question and report. Three composite
		 * foreign keys check the question, the point of sale and the location. None of them
		 * cascades, so parents can be deleted only after their answers are removed, when
		 * enforcement is on.
		 */
		private static final String TABLE_POS_ANSWERS_CREATE =
				"create table pos_answers_tab ("
						+ "project_id integer not null, localization_id integer not null"
						+ ", pos_id integer not null, id_report integer default 0, id_photo integer default 0, org_id integer default 0"
						+ ", question_id integer not null, answer_num integer, answer_text text"
						+ ", primary key(project_id, localization_id, pos_id, question_id, id_report)"
						+ ", foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, pos_id, id_report) REFERENCES poss_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
						+ "); ";

		/**
		 * Serves loading every point-of-sale answer of one visit location.
		 */
		private static final String TABLE_POS_ANSWERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_pos_answers_index1 on pos_answers_tab (project_id, localization_id);";

		/**
		 * The key (project_id, _id) leaves out id_report, so only one stock row exists per point
		 * of sale, even though the foreign key names a specific report version.
		 */
		private static final String TABLE_POS_STORE_CREATE =
				"create table pos_store_tab ("
						+ "project_id integer not null, _id integer not null , id_report integer default 0"
						+ " , quantity real not null "
						+ ", primary key(project_id, _id), foreign key(project_id, _id, id_report) references poss_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_POS_STORE_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_pos_store_index1 on pos_store_tab (project_id);";

		/**
		 * Like points of sale, products are versioned by id_report. Child tables must match all
		 * three key columns.
		 */
		private static final String TABLE_PRODUCTS_CREATE =
				"create table products_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",_id integer not null, name text not null, id_report integer default 0"
						+ ", unit_id integer references units_tab(_id), client_id integer references clients_tab(_id)"
						+ ", ean integer, base_pice real not null, vat_rate integer not null"
						+ ", my_rowid integer, img text, is_marked integer not null, name_search text not null"
                        + ", description text"
                        + ", trademark text"
                        + ", category text"
						+ ", primary key(project_id, _id, id_report )"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_PRODUCTS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_products_index1 on products_tab (project_id);";

		/**
		 * There is one stock row per product, whatever the id_report. The foreign key still names
		 * a report version and cascades from it.
		 */
		private static final String TABLE_PRODUCTS_STORE_CREATE =
				"create table products_store_tab ("
						+ "project_id integer not null, _id integer not null , id_report integer default 0"
						+ ", quantity real not null "
						+ ", primary key(project_id, _id), foreign key(project_id, _id, id_report) references products_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_PRODUCTS_STORE_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_products_store_index1 on products_store_tab (project_id);";

        /**
         * localization_id and product_id are nullable key columns. Rows with nulls there are not
         * deduplicated by the primary key. The threshold is kept as text.
         */
        private static final String TABLE_PRODUCTS_THRESHOLDS_CREATE =
                "create table products_thresholds_tab ("
                        + "project_id integer not null references projects_tab(_id) on delete cascade"
                        + ",localization_id integer, product_id integer, product_threshold text"
                        + ", primary key(project_id, localization_id, product_id)"
                        + "); ";

		/**
		 * Mirrors pos_answers_tab for products: one answer per location, product, question and
		 * report version, checked by three non-cascading foreign keys.
		 */
		private static final String TABLE_PRODUCT_ANSWERS_CREATE =
				"create table product_answers_tab ("
						+ "project_id integer not null, id_photo integer default 0, org_id integer default 0"
						+ ", localization_id integer not null, product_id integer not null, question_id integer not null"
						+ ", id_report integer default 0"
						+ ", answer_num integer, answer_text text"
						+ ", primary key(project_id, localization_id, product_id, question_id, id_report)"
						+ ", foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, product_id, id_report) REFERENCES products_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
						+ "); ";

		/**
		 * Serves loading every product answer of one visit location.
		 */
		private static final String TABLE_PRODUCT_ANSWERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_product_answers_index1 on product_answers_tab (project_id, localization_id);";

		/**
		 * One row per project, keyed by _id alone, so project ids must be unique across clients.
		 * Nearly all columns are nullable feature flags or settings. Readers must treat null as a
		 * possible value. name_search is the only column apart from the key fields that is
		 * required.
		 */
		private static final String TABLE_PROJECTS_CREATE =
				"create table projects_tab ("
						+ "client_id integer not null references clients_tab(_id), _id integer not null, name text not null"
						+ ", reload_lists integer "
						+ ", gratis_has_items integer "
						+ ", gratis_has_questions integer "
						+ ", pos_has_items integer "
						+ ", pos_has_questions integer "
						+ ", products_has_items integer "
						+ ", products_has_questions integer "
						+ ", products_name text "
						+ ", has_general_questions integer "
						+ ", has_localiz_questions integer "
						+ ", has_invoices integer "
						+ ", has_receipts integer "
						+ ", delayed_payments integer "
						+ ", has_orders integer "
                        + ", dist_required integer "
                        + ", dist_email_required integer "
                        + ", order_to_shop integer "
                        + ", order_to_shop_email_required integer "
                        + ", order_to_shop_contact_person_required integer "
                        + ", order_one_email_required integer "
                        + ", order_edit_invoice_address integer "
                        + ", order_delivery_date integer "
						+ ", has_photos integer "
						+ ", min_photos integer "
						+ ", has_rabats integer "
						+ ", has_targets integer "
						+ ", no_disk_photos integer "
						+ ", change_sell_prices integer "
						+ ", change_order_prices integer "
						+ ", payments_history integer "
						+ ", overdue_totals integer "
						+ ", print_kp integer "
                        + ", has_wz integer "
                        + ", has_kilometers integer"
                        + ", has_kilometers_start integer"
                        + ", gratis_wz integer "
                        + ", pos_wz integer "
                        + ", no_invoice integer "
                        + ", no_bill integer "
                        + ", no_wz integer "
                        + ", gratis_wz_data_name text"
                        + ",gratis_wz_data_city text"
                        + ",gratis_wz_data_code text"
                        + ",gratis_wz_data_email text"
                        + ",gratis_wz_data_krs text"
                        + ",gratis_wz_data_nip text"
                        + ",gratis_wz_data_regon text"
                        + ",gratis_wz_data_street text"
                        + ",gratis_wz_data_www text"
                        + ",gratis_wz_data_telefon text"
						+ ",has_store integer "
						+ ", has_promo integer "
						+ ", collect_entrance integer "
						+ ", entrance_default integer "
						+ ", network_proj integer "
						+ ", new_localiz integer "
						+ ", not_scheduled integer "
						+ ", show_week_schedule integer "
						+ ", project_pattern_id integer "
						+ ", project_forced_visit_location integer "
						+ ", project_invoice_number_format text"
						+ ", project_fakegps_user_notification integer "
						+ ", project_photo_watermark_data integer "
						+ ", project_show_survey_time integer "
						+ ", company_data_name text"
						+ ",company_data_street text"
						+ ",company_data_code text"
						+ ",company_data_city text"
						+ ",company_data_nip text"
						+ ",company_data_regon text"
						+ ",company_data_www text"
						+ ",company_data_email text"
						+ ",company_data_telefon text"
						+ ",company_data_konto text"
						+ ",name_search text not null"
						+ ", force_first_photo integer "
						+ ", shelf_recognition_photo integer "
						+ ", products_scanner integer "
						+ ", products_summary integer "
						+ ", products_summary_sections text "
						+ ", products_availability_question integer "
						+ ", products_summary_count_type text "
						+ ", connected_project integer "
						+ ", connected_sections text "
						+ ", project_work_time_reporting integer "
						+ ", project_print_report integer "
						+ ", project_print_report_logo text "
						+ ", project_print_report_products integer "
						+ ", project_print_report_header text "
						+ ", project_print_report_footer text "
						+ ", project_photo_quality integer "
						+ ", project_photo_size integer "
						+ ", project_delete_photos integer "
						+ ", project_work_time_geo_forced integer "
						+ ", project_work_time_logout_forced integer "
						+ ", work_time_localization_forced integer "
						+ ", products_summary_type integer "
						+ ", primary key(_id)"
						+ "); ";

		/**
		 * Holds per-project field settings, one row per code_name.
		 */
		private static final String TABLE_PROJECT_FIELDS_CREATE =
				"create table project_fields_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",code_name text not null, required integer, disabled integer"
						+ ", primary key(project_id, code_name)"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_PROJECT_FIELDS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_project_fields_index1 on project_fields_tab (project_id);";

		/**
		 * Has no foreign key, so rows stay after their project is deleted.
		 */
		private static final String TABLE_PROJECT_EXTRA_QUESTIONS_CREATE =
				"create table project_extra_questions_tab ("
						+ "project_id integer not null"
						+ ", question_id integer not null"
						+ ", is_closed_shop_question integer not null"
						+ ",  primary key (project_id, question_id) "
						+ " ); ";

		/**
		 * _id is an integer primary key, so it is the rowid and is unique across all projects.
		 * id_network is not checked against networks_tab.
		 */
		private static final String TABLE_PROMOS_CREATE =
				"create table promos_tab ("
						+ "id_project integer not null references projects_tab(_id) on delete cascade"
						+ ",_id integer primary key, id_network integer not null, promo_text text not null"
						+ "); ";
		/**
		 * Serves loading all promotions of one project.
		 */
		private static final String TABLE_PROMOS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_promos_index1 on promos_tab (id_project);";

		/**
		 * _id is an integer primary key, so it doubles as the rowid. name_search may be null here,
		 * unlike in towns_tab.
		 */
		private static final String TABLE_PROVINCES_CREATE =
				"create table provinces_tab ("
						+ "_id integer not null primary key"
						+ ", name text not null, name_search text "
						+ "); ";

		/**
		 * Questions are versioned by id_report. Every child refers to the triple (project_id, _id,
		 * id_report).
		 */
		private static final String TABLE_QUESTIONS_CREATE =
				"create table questions_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, id_report integer default 0"
						+ ", name text not null, type integer not null, question_for integer not null, client_id integer references clients_tab(_id)"
                        + ", top_question_id integer, min integer default 0, max integer default 0"
						+ ", min_length integer default 0, max_length integer default 0"
						+ ", default_value_num integer default -1, default_value_text text"
                        + ", marked integer default 0, required integer default 0"
						+ ", copy_answer integer default 0, read_only integer default 0, id_group integer default 0"
                        + ", name_group text, my_rowid integer, top_answer_id integer"
                        + ", scanner integer default 0"
                        + ", print integer default 0"
                        + ", primary key(project_id, _id, id_report)"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_questions_index1 on questions_tab (project_id);";

		/**
		 * Matches listing the questions of one kind within a project.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_questions_index2 on questions_tab (project_id, question_for );";

		/**
		 * Adds the group for grouped question screens. It also covers the two-column prefix of
		 * index2.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX3 =
				"CREATE INDEX if not exists table_questions_index3 on questions_tab (project_id, question_for, id_group );";

		/**
		 * Serves lookups by group without a project.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX4 =
				"CREATE INDEX if not exists table_questions_index4 on questions_tab (id_group );";

		/**
		 * The key leaves out id_report, so only one initial answer exists per question and
		 * location, even though the foreign key names a report version.
		 */
		private static final String TABLE_QUESTION_INITIAL_ANSWERS_CREATE =
				"create table question_initial_answers_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",question_id integer not null, localization_id integer not null, id_report integer default 0, answer_num integer default -1, answer_text text"
						+ ", primary key(project_id, question_id, localization_id)"
						+ ", foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade"
						+ ",foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Matches the leading columns of the primary key.
		 */
		private static final String TABLE_QUESTION_INITIAL_ANSWERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_question_initial_answers_index1 on question_initial_answers_tab (project_id, question_id);";

		/**
		 * Serves loading initial answers for one location.
		 */
		private static final String TABLE_QUESTION_INITIAL_ANSWERS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_question_initial_answers_index2 on question_initial_answers_tab (project_id, localization_id);";

		/**
		 * The key (project_id, question_id, _id) leaves out id_report, so option ids must be
		 * unique per question across versions. Options are removed with their question when
		 * enforcement is on.
		 */
		private static final String TABLE_QUESTION_OPTIONS_CREATE =
				"create table question_options_tab ("
						+ "project_id integer not null, question_id integer not null, _id integer not null, id_report integer default 0"
						+ ", name text not null"
						+ ", primary key(project_id, question_id, _id)"
						+ ", foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Matches the leading columns of the primary key.
		 */
		private static final String TABLE_QUESTION_OPTIONS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_question_options_index1 on question_options_tab (project_id, question_id);";

		/**
		 * Regions are keyed per client, like localization types.
		 */
		private static final String TABLE_REGIONS_CREATE =
				"create table regions_tab ("
						+ "client_id integer not null references clients_tab(_id) on delete cascade"
						+ ", _id integer not null, name text not null"
						+ ", primary key(client_id, _id)"
						+ "); ";

		/**
		 * Subprovince ids are unique only within a province. Subprovinces cascade from the
		 * province.
		 */
		private static final String TABLE_SUBPROVINCES_CREATE =
				"create table subprovinces_tab ("
						+ "province_id integer not null references provinces_tab(_id) on delete cascade"
						+ ", _id integer not null"
						+ ", name text not null, name_search text"
						+ ", primary key(province_id, _id)"
						+ "); ";

		/**
		 * Is keyed under both client and region, and cascades through the region's composite key.
		 */
		private static final String TABLE_SUBREGIONS_CREATE =
				"create table subregions_tab ("
						+ "client_id integer not null, region_id integer not null"
						+ ", _id integer not null, name text not null"
						+ ", primary key(client_id, region_id, _id )"
						+ ", foreign key(client_id, region_id) references regions_tab(client_id, _id) on delete cascade"
						+ "); ";

		/**
		 * name_search is required here, unlike in provinces and subprovinces.
		 */
		private static final String TABLE_TOWNS_CREATE =
				"create table towns_tab ("
						+ "_id integer not null primary key"
						+ ", name text not null, name_search text not null"
						+ "); ";

		/**
		 * Supports lookups and ordering by the raw name, not by name_search.
		 */
		private static final String TABLE_TOWNS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_towns_index1 on towns_tab (name);";

		/**
		 * Target figures such as tar_total and tar_percent are kept as text. tar_percent_val and
		 * tar_expected_val hold the numeric forms.
		 */
		private static final String TABLE_TARGETS_CREATE =
				"create table targets_tab ("
						+ "_id integer not null, project_id integer not null, "
						+ "tar_name text not null, tar_kind integer not null, tar_crit integer not null, tar_date text not null"
						+ ", tar_total text not null, tar_target text not null, tar_percent text not null, tar_percent_val real not null"
						+ ", tar_expected_val real not null, tar_days_total integer not null, tar_days_passed integer not null"
						+ ", tar_message text not null"
						+ ", tar_d_value text not null, tar_d_exp text not null, tar_d_range_comp integer not null, tar_d_ok integer not null"
						+ ", tar_w_value text not null, tar_w_range_comp integer not null, tar_w_ok integer not null"
						+ ", tar_m_value text not null, tar_m_range_comp integer not null, tar_m_ok integer not null"
						+ ", primary key(_id) foreign key(project_id) REFERENCES projects_tab(_id) on delete cascade"
						+ " ); ";

		/**
		 * Rows are keyed by _id alone. tm_shown defaults to 0, so a new message starts as not
		 * shown.
		 */
		private static final String TABLE_TARGETS_MESSAGES_CREATE =
				"create table targets_messages_tab ("
						+ "_id integer not null, tm_msg text not null, tm_date text not null, tm_days_passed int not null"
						+ ", tm_days_total int not null, tm_shown integer not null default 0"
						+ ", primary key(_id)"
						+ ");";

		/**
		 * _id is an integer primary key and so the rowid. Products refer to it through unit_id.
		 */
		private static final String TABLE_UNITS_CREATE =
				"create table units_tab ("
						+ "_id integer primary key, name text not null"
						+ "); ";

		/**
		 * project_id defaults to 0 when none is given.
		 */
		private static final String TABLE_USER_FILES_CREATE =
				"create table user_files_tab ("
						+ "id_repofile integer not null"
						+ ", repofile_name text not null"
						+ ", repofile_description text not null"
						+ ", size integer default 0"
						+ ", project_id integer not null default 0"
						+ ", repofile_p_name text not null"
						+ ", repofile_id_category integer not null default 0"
						+ ", repofile_category_name text not null"
						+ ", timestamp text not null"
						+ ", repofile_url text not null"
						+ ", primary key(id_repofile)"
						+ ");";


		/**
		 * Rows are keyed by the message target id. um_shown and um_confirm default to 0, and
		 * um_confirm_date stays null until the message is confirmed.
		 */
		private static final String TABLE_USER_MESSAGES_CREATE =
				"create table user_messages_tab ("
						+ "id_messenger_target integer not null"
						+ ", id_messenger integer not null, id_user integer not null"
						+ ", um_username text not null, "
						+ "um_subject text not null, um_content text not null" +
						", um_date_from text not null, um_date_to text not null"
						+ ", um_shown integer not null default 0, um_confirm integer not null default 0"
						+ ", um_confirm_date text"
						+ ", primary key(id_messenger_target)"
						+ ");";

		/**
		 * hours is nullable, so a null means no hours were recorded, as opposed to zero hours.
		 */
		private static final String TABLE_WORKTIMES_CREATE =
				"create table worktimes_tab ("
						+ "_id integer not null, project_id integer not null,"
						+ " localization_id integer not null, freq integer not null,"
						+ " hours float null, is_reported integer not null, date integer not null,"
						+ " week_day integer not null"
						+ ", primary key(_id)"
						+ " foreign key(project_id) REFERENCES projects_tab(_id)"
						+ ", foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
						+ " on delete cascade ); ";

		/**
		 * A visit is keyed per project and location. Visits cascade from both the project and the
		 * location.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE =
				"create table visit_reports_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",localization_id integer not null, _id integer not null"
						+ ", status integer default 0, need_update integer default 0"
                        + ", date integer default 0, creation_date integer default 0, start_date integer default 0"
                        + ", end_date integer default 0, edit_date integer default 0"
						+ ", validated integer default 0"
                        + ", start_lat real default 0, start_lon real default 0, start_acc real default 0, start_from_gps text default 0, start_timestamp int default 0,"
                        + " end_lat real default 0, end_lon real default 0, end_acc real default 0, end_from_gps integer default 0, end_timestamp integer default 0"
                        + ", start_hour text default null, end_hour text default null"
						+ ", note text"
						+ ", project_pattern_id integer"
						+ ", my_rowid integer"
						+ ", note_search text"
						+ ", v_order integer"
						+ ", is_geo integer not null default 0, no_gps_msg integer not null default 0"
						+ ", wz_gratis_no integer, wz_gratis_no_full string, wz_gratis_print_count integer"
                        + ", wz_pos_no integer, wz_pos_no_full string, wz_pos_print_count integer"
						+ ", recent_pos_questionaire integer not null default 0, recent_pos_avaibility integer not null default 0"
						+ ", recent_pos_products integer not null default 0, recent_pos_gratises integer not null default 0"
						+ ", recent_pos_poss integer not null default 0"
                        + ", validated_questionaire integer default null, validated_avaibility integer default null"
                        + ", validated_products integer default null, validated_gratises integer default null"
                        + ", validated_poss integer default null"
						+ ", primary key(project_id, localization_id, _id)"
						+ ", foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade"
						+ " ); ";

		/**
		 * Matches filtering the visits of a project by status.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_visit_reports_index1 on visit_reports_tab (project_id, status);";

		/**
		 * Serves status checks across all projects.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_visit_reports_index2 on visit_reports_tab (status);";

		/**
		 * Supports ordering visits by v_order.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE_INDEX3 =
				"CREATE INDEX if not exists table_visit_reports_index3 on visit_reports_tab (v_order);";

	}
}
