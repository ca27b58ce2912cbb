/*
 * Collects the text names of database columns (the COL_ constants) and tables (the TABLE_
 * constants) in one place, so code can refer to a constant instead of repeating a literal. The
 * class holds no state and has no methods. Each member is a static final String set from a
 * literal, so Java treats it as a compile-time constant and copies its text into every class that
 * reads it; changing a value means recompiling those classes. Several constants share one value
 * and so name the same column. Some pairs look alike but differ in word order or spelling, and
 * those name different columns.
 */
package com.lorlavio.sfa.data;

/**
 * No constructor is declared, so the default public one exists. An instance carries nothing, and
 * every member is reached through the class name.
 */
public class DBNamesStatics {
/**
 * Three separate identifier columns are named here: "_id" with its leading underscore, "my_rowid"
 * and "rowid". None of them shares a value with another.
 */
public final static String COL_ID = "_id";
public final static String COL_MY_ROWID = "my_rowid";
public final static String COL_ROWID = "rowid";

public final static String COL_PATH = "path";
public final static String COL_IMG = "img";

/**
 * COL_USER_ID ("user_id") and COL_ID_USER (further down, "id_user") are different strings.
 * Swapping one for the other in a query addresses a different column.
 */
public final static String COL_USER_ID = "user_id";
/**
 * In several names the words run in the opposite order to the value: PHOTO_ID is "id_photo",
 * REPORT_ID is "id_report" and ITEM_ID is "id_item". When matching against schema text, search by
 * the value, not the constant name.
 */
public final static String COL_PHOTO_ID = "id_photo";
public final static String COL_UUID = "uuid";
public final static String COL_PHOTO_ORG_ID = "org_id";
/**
 * COL_VALIDATED is the plain "validated" column. It is separate from the five VALIDATED_ columns
 * lower down, which each carry a suffix.
 */
public final static String COL_VALIDATED = "validated";
public final static String COL_TIMESTAMP = "timestamp";
public final static String COL_REPORT_ID = "id_report";
public final static String COL_DISABLED = "disabled";
public final static String COL_MESSAGE = "message";
public final static String COL_ITEM_ID = "id_item";

/**
 * The six price values form brutto/netto pairs over three stems: base, discount and discount_val.
 * COL_DISCOUNT_PRICE and COL_BASE_PRICE that follow are separate columns, not members of those
 * pairs.
 */
public final static String COL_BRUTTO_BASE = "brutto_base";
public final static String COL_NETTO_BASE = "netto_base";
public final static String COL_BRUTTO_DISCOUNT = "brutto_discount";
public final static String COL_NETTO_DISCOUNT = "netto_discount";
public final static String COL_BRUTTO_DISCOUNT_VAL = "brutto_discount_val";
public final static String COL_NETTO_DISCOUNT_VAL = "netto_discount_val";
public final static String COL_DISCOUNT_PRICE = "discount_price";
public final static String COL_BASE_PRICE = "base_pice";
public final static String COL_VAT_RATE = "vat_rate";
public final static String COL_DISCOUNT_RATE = "discount_rate";
public final static String COL_FREQ = "freq";
public final static String COL_TYPE = "type";
public final static String COL_ITEM_TYPE = "item_type";

/**
 * Text answers have current, previous and default columns. Numeric answers have only current and
 * default, so there is no "prev_answer_num" constant to pair with COL_PREV_ANSWER_TEXT.
 */
public final static String COL_ANSWER_TEXT = "answer_text";
public final static String COL_PREV_ANSWER_TEXT = "prev_answer_text";
public final static String COL_DEFAULT_VALUE_TEXT = "default_value_text";
public final static String COL_ANSWER_NUM = "answer_num";
public final static String COL_DEFAULT_VALUE_NUM = "default_value_num";
public final static String COL_REQUIRED = "required";
public final static String COL_MIN_LENGTH = "min_length";
public final static String COL_MAX_LENGTH = "max_length";
public final static String COL_MIN = "min";
public final static String COL_MAX = "max";
public final static String COL_PRODUCT_ID = "product_id";
public final static String COL_QUESTION_ID = "question_id";
public final static String COL_UNIT_ID = "unit_id";
public final static String COL_GROSS = "gross";
public final static String COL_ORIGINAL = "original";
public final static String COL_ORDER_ID = "order_id";
public final static String COL_CODE_NAME = "code_name";
/**
 * COL_MARKED ("marked") and COL_IS_MARKED ("is_marked") are two distinct columns, not aliases.
 */
public final static String COL_MARKED = "marked";
public final static String COL_IS_MARKED = "is_marked";
public final static String COL_CITY_ID = "city_id";
/**
 * Three of these names have "_search" companions: COL_STREET_SEARCH just below, COL_NOTE_SEARCH
 * and COL_NAME_SEARCH. Each companion is a column of its own.
 */
public final static String COL_NAME = "name";
public final static String COL_STREET = "street";
public final static String COL_STREET_NO = "street_no";
public final static String COL_STREET_SEARCH = "street_search";
public final static String COL_FLAT_NO = "flat_no";
public final static String COL_ZIPCODE = "zipcode";
public final static String COL_TAXNO = "taxno";
public final static String COL_ID_USER = "id_user";
public final static String COL_DATE = "date";
public final static String COL_SENT = "sent";
public final static String COL_TRADEMARK = "trademark";
public final static String COL_READ_ONLY = "read_only";
public final static String COL_ID_GROUP = "id_group";
public final static String COL_NAME_GROUP = "name_group";
public final static String COL_IS_PAID = "is_paid";
public final static String COL_START_DATE = "start_date";
public final static String COL_END_DATE = "end_date";
/**
 * COL_PRODUCT_NAME ("product_name") differs by one letter from COL_PRODUCTS_NAME ("products_name")
 * further down. The two name different columns.
 */
public final static String COL_PRODUCT_NAME = "product_name";
public final static String COL_LEVEL = "level";
public final static String COL_POS_ID = "pos_id";
public final static String COL_GRATIS_ID = "gratis_id";
public final static String COL_PRODUCTS_SUMMARY = "products_summary";
/**
 * The value is the full word "quantity", not the abbreviation in the constant name.
 */
public final static String COL_QTY = "quantity";
public final static String COL_MIN_PHOTOS = "min_photos";
public final static String COL_PRODUCT_THRESHOLD = "product_threshold";
public final static String COL_DESCRIPTION = "description";
/**
 * COL_NUMBER shares the value "doc_number" with COL_DOC_NUMBER lower down, so both constants
 * select the same column. The compiler sees no link between them, so editing only one would make
 * them diverge without any error.
 */
public final static String COL_NUMBER = "doc_number";
public final static String COL_NUMBER_FULL = "doc_number_full";
public final static String COL_RECEIPT = "receipt";
public final static String COL_PRODUCTS_SCANNER = "products_scanner";
public final static String COL_STATUS = "status";
public final static String COL_IS_REPORTED = "is_reported";
public final static String COL_OVERDUE_TOTALS = "overdue_totals";
public final static String COL_HAS_LOCALIZ_QUESTIONS = "has_localiz_questions";
public final static String COL_HAS_RABATS = "has_rabats";
public final static String COL_HAS_PHOTOS = "has_photos";
public final static String COL_HAS_PROMO = "has_promo";
public final static String COL_HAS_RECEIPTS = "has_receipts";
public final static String COL_HAS_STORE = "has_store";
public final static String COL_HAS_TARGETS = "has_targets";
public final static String COL_HISTORY_SYNCED = "history_synced";
public final static String COL_NEED_UPDATE = "need_update";
public final static String COL_COLLECTION = "collection";
public final static String COL_CATEGORY = "category";
public final static String COL_COMPANY = "company";
/**
 * The INV_ group holds seven address columns. COL_INV_CITY and COL_INV_CITY_NAME are two separate
 * columns.
 */
public final static String COL_HAS_WZ = "has_wz";
public final static String COL_INV_NAME = "inv_name";
public final static String COL_INV_CITY = "inv_city";
public final static String COL_INV_CITY_NAME = "inv_city_name";
public final static String COL_INV_ZIPCODE = "inv_zipcode";
public final static String COL_INV_STREET = "inv_street";
public final static String COL_INV_STREET_NO = "inv_street_no";
public final static String COL_INV_FLAT_NO = "inv_flat_no";
/**
 * The WZ_POS_ and WZ_GRATIS_ groups are parallel triplets with the same suffixes: no, no_full and
 * print_count.
 */
public final static String COL_WZ_POS_NO = "wz_pos_no";
public final static String COL_WZ_POS_NO_FULL = "wz_pos_no_full";
public final static String COL_WZ_POS_PRINT_COUNT = "wz_pos_print_count";
public final static String COL_WZ_GRATIS_NO = "wz_gratis_no";
public final static String COL_WZ_GRATIS_NO_FULL = "wz_gratis_no_full";
public final static String COL_WZ_GRATIS_PRINT_COUNT = "wz_gratis_print_count";
public final static String COL_NO_WZ = "no_wz";
/**
 * COL_ID_NETWORK, COL_NETWORK_ID and COL_PROMO_ID_NETWORK all hold "id_network", so any of them
 * selects the same column. If one value is changed, the other two still point at the old column.
 */
public final static String COL_ID_NETWORK = "id_network";
public final static String COL_NETWORK_ID = "id_network";
/**
 * These four flags pair POS and GRATIS with has_items and has_questions.
 * COL_PRODUCTS_HAS_QUESTIONS and COL_PRODUCTS_HAS_ITEMS further down follow the same pattern.
 */
public final static String COL_POS_HAS_ITEMS = "pos_has_items";
public final static String COL_POS_HAS_QUESTIONS = "pos_has_questions";
public final static String COL_GRATIS_HAS_ITEMS = "gratis_has_items";
public final static String COL_GRATIS_HAS_QUESTIONS = "gratis_has_questions";
public final static String COL_NET = "net";
public final static String COL_PHONE = "phone";
public final static String COL_SCANNER = "scanner";
public final static String COL_QUESTION_FOR = "question_for";
public final static String COL_TOP_QUESTION_ID = "top_question_id";
public final static String COL_TOP_ANSWER_ID = "top_answer_id";
/**
 * Plain "lon"/"lat" are distinct from "l_lat"/"l_lng" (COL_L_LAT, COL_L_LNG) and from the
 * start_/end_ pairs further down. Note that the longitude spelling is "lon" here but "lng" in the
 * l_ pair.
 */
public final static String COL_GPS_LONGITUDE = "lon";
public final static String COL_GPS_LATITUDE = "lat";
public final static String COL_NO_GPS_MSG = "no_gps_msg";
public final static String COL_DRAW_DATE = "draw_date";
public final static String COL_EAN = "ean";
public final static String COL_EMAIL = "email";
/**
 * The COMPANY_DATA_ group and the GRATIS_WZ_DATA_ group share nine suffixes. In both groups the
 * PHONE constant maps to a value ending "_telefon". Only the company group has a KONTO column, and
 * only the gratis group has a KRS column.
 */
public final static String COL_COMPANY_DATA_NAME = "company_data_name";
public final static String COL_COMPANY_DATA_CODE = "company_data_code";
public final static String COL_COMPANY_DATA_CITY = "company_data_city";
public final static String COL_COMPANY_DATA_STREET = "company_data_street";
public final static String COL_COMPANY_DATA_PHONE = "company_data_telefon";
public final static String COL_COMPANY_DATA_EMAIL = "company_data_email";
public final static String COL_COMPANY_DATA_WWW = "company_data_www";
public final static String COL_COMPANY_DATA_NIP = "company_data_nip";
public final static String COL_COMPANY_DATA_REGON = "company_data_regon";
public final static String COL_COMPANY_DATA_KONTO = "company_data_konto";
public final static String COL_NOTES = "notes";
/**
 * The value starts "work_time_" with no "project_" prefix. COL_PROJECT_FORCED_GEO and
 * COL_PROJECT_FORCED_LOGOUT, by contrast, start with "project_work_time_". Any query built from
 * these constants contains the value as written, whatever the constant's name suggests.
 */
public final static String COL_PROJECT_FORCED_LOCALIZATION = "work_time_localization_forced";
public final static String COL_NOTE = "note";
public final static String COL_NOTE_SEARCH = "note_search";
public final static String COL_CLIENT_ID = "client_id";
public final static String COL_PAYMENT_WAY = "payment_way";
public final static String COL_PAYMENT_TERM = "payment_term";
/**
 * Together with the company group above, these give two separate sets of company columns. They are
 * told apart only by the prefix "gratis_wz_data_" versus "company_data_".
 */
public final static String COL_GRATIS_WZ_DATA_NAME = "gratis_wz_data_name";
public final static String COL_GRATIS_WZ_DATA_CODE = "gratis_wz_data_code";
public final static String COL_GRATIS_WZ_DATA_CITY = "gratis_wz_data_city";
public final static String COL_GRATIS_WZ_DATA_STREET = "gratis_wz_data_street";
public final static String COL_GRATIS_WZ_DATA_PHONE = "gratis_wz_data_telefon";
public final static String COL_GRATIS_WZ_DATA_EMAIL = "gratis_wz_data_email";
public final static String COL_GRATIS_WZ_DATA_WWW = "gratis_wz_data_www";
public final static String COL_GRATIS_WZ_DATA_NIP = "gratis_wz_data_nip";
public final static String COL_GRATIS_WZ_DATA_REGON = "gratis_wz_data_regon";
public final static String COL_GRATIS_WZ_DATA_KRS = "gratis_wz_data_krs";
public final static String COL_GRATIS_WZ = "gratis_wz";
public final static String COL_POS_WZ = "pos_wz";
/**
 * COL_DELIVERY_DATE ("delivery_date") and COL_ORDER_DELIVERY_DATE ("order_delivery_date") are
 * separate columns.
 */
public final static String COL_DELIVERY_DATE = "delivery_date";
public final static String COL_DIST_REQUIRED = "dist_required";
public final static String COL_HAS_KILOMETERS = "has_kilometers";
public final static String COL_HAS_KILOMETERS_START = "has_kilometers_start";
public final static String COL_DELAYED_PAYMENTS = "delayed_payments";
public final static String COL_PROJECT_SHOW_SURVEY_TIME = "project_show_survey_time";
/**
 * In the TAR_ group, the letters D, M and W each get a VALUE, an OK and a RANGE_COMP column. Only
 * D also has an EXP column, so there are ten per-letter constants in all. TAR_DAYS_PASSED and
 * TAR_DAYS_TOTAL are distinct from the TM_ columns of the same shape below.
 */
public final static String COL_TAR_TOTAL = "tar_total";
public final static String COL_TAR_DAYS_PASSED = "tar_days_passed";
public final static String COL_TAR_DAYS_TOTAL = "tar_days_total";
public final static String COL_TAR_EXPECTED_VAL = "tar_expected_val";
public final static String COL_TAR_PERCENT = "tar_percent";
public final static String COL_TAR_PERCENT_VAL = "tar_percent_val";
public final static String COL_TAR_D_EXP = "tar_d_exp";
public final static String COL_TAR_D_VALUE = "tar_d_value";
public final static String COL_TAR_D_OK = "tar_d_ok";
public final static String COL_TAR_D_RANGE_COMP = "tar_d_range_comp";
public final static String COL_TAR_M_VALUE = "tar_m_value";
public final static String COL_TAR_M_OK = "tar_m_ok";
public final static String COL_TAR_M_RANGE_COMP = "tar_m_range_comp";
public final static String COL_TAR_W_VALUE = "tar_w_value";
public final static String COL_TAR_W_OK = "tar_w_ok";
public final static String COL_TAR_W_RANGE_COMP = "tar_w_range_comp";
public final static String COL_TAR_CRIT = "tar_crit";
public final static String COL_TAR_KIND = "tar_kind";
public final static String COL_TAR_NAME = "tar_name";
public final static String COL_TAR_TARGET = "tar_target";
public final static String COL_TAR_DATE = "tar_date";
public final static String COL_TAR_MESSAGE = "tar_message";
/**
 * The five TM_ columns all carry the "tm_" prefix in their values. That prefix keeps
 * "tm_days_passed" apart from "tar_days_passed".
 */
public final static String COL_TM_DATE = "tm_date";
public final static String COL_TM_MSG = "tm_msg";
public final static String COL_TM_SHOWN = "tm_shown";
public final static String COL_TM_DAYS_PASSED = "tm_days_passed";
public final static String COL_TM_DAYS_TOTAL = "tm_days_total";
/**
 * Region and province ids come in both word orders: COL_REGION_ID is "region_id" while
 * COL_ID_REGION is "id_region", and COL_PROVINCE_ID and COL_ID_PROVINCE are likewise two strings.
 * Each pair therefore names two columns, not one.
 */
public final static String COL_ID_SUBREGION = "id_subregion";
public final static String COL_CONTACT_PERSON = "contact_person";
public final static String COL_ID_REPOFILE = "id_repofile";
public final static String COL_REGION_ID = "region_id";
public final static String COL_SUM = "sum";
public final static String COL_PROVINCE_ID = "province_id";
public final static String COL_IS_GEO = "is_geo";
public final static String COL_CLIENT_LOCALIZATION_NUMBER = "client_localization_number";
public final static String COL_ID_LOCALIZATION_TYPE = "id_localization_type";
public final static String COL_LOCALIZATION_ID = "localization_id";
public final static String COL_ID_MESSENGER = "id_messenger";
public final static String COL_ID_REGION = "id_region";
public final static String COL_ID_PROVINCE = "id_province";
public final static String COL_ID_MESSENGER_TARGET = "id_messenger_target";
public final static String COL_ID_SUBPROVINCE = "id_subprovince";
public final static String COL_ID_LOCALIZATION_CATEGORY = "id_localization_category";
public final static String COL_SHOW_WEEK_SCHEDULE = "show_week_schedule";
public final static String COL_L_LAT = "l_lat";
public final static String COL_L_LNG = "l_lng";
public final static String COL_WEEK_DAY = "week_day";
public final static String COL_VISIT_ORDER = "v_order";
public final static String COL_OUT_OF_PLAN = "out_of_plan";
public final static String COL_ACTUAL_CREATION_DATE = "actual_creation_date";
public final static String COL_CREATION_DATE = "creation_date";
public final static String COL_EDIT_DATE = "edit_date";
/**
 * The REPOFILE_ values carry a "repofile_" prefix, except COL_REPOFILE_SIZE. Its value is the bare
 * "size", so it matches any column called size.
 */
public final static String COL_REPOFILE_NAME = "repofile_name";
public final static String COL_REPOFILE_DESCRIPTION = "repofile_description";
public final static String COL_REPOFILE_CATEGORY_NAME = "repofile_category_name";
public final static String COL_REPOFILE_ID_CATEGORY = "repofile_id_category";
public final static String COL_REPOFILE_SIZE = "size";
public final static String COL_REPOFILE_P_NAME = "repofile_p_name";
/**
 * "public static final" here and "public final static" elsewhere mean the same thing. Java ignores
 * modifier order, and both forms appear all through the class.
 */
public static final String COL_REPOFILE_URL = "repofile_url";
public static final String COL_PAYMENT_DATE = "payment_date";
public final static String COL_ORDER_TO_SHOP = "order_to_shop";
public final static String COL_PROMO_TEXT = "promo_text";
/**
 * This is the third constant holding "id_network", alongside COL_ID_NETWORK and COL_NETWORK_ID.
 */
public final static String COL_PROMO_ID_NETWORK = "id_network";
/**
 * COL_PROMO_ID_PROJECT ("id_project") and COL_PROJECT_ID ("project_id") are different strings and
 * so name different columns.
 */
public final static String COL_PROMO_ID_PROJECT = "id_project";
public final static String COL_SELL_DATE = "sell_date";
public final static String COL_NAME_SEARCH = "name_search";
public final static String COL_EMAIL_SUCCESS = "email_success";
public final static String COL_CONNECTED_PROJECT = "connected_project";
public final static String COL_PROJECT_FORCED_GEO = "project_work_time_geo_forced";
public final static String COL_HAS_GENERAL_QUESTIONS = "has_general_questions";
public final static String COL_PERCENT = "percent";
public final static String COL_NEW_LOCALIZ = "new_localiz";
public final static String COL_PROJECT_FAKEGPS_USER_NOTIFICATION = "project_fakegps_user_notification";
public final static String COL_PRODUCTS_NAME = "products_name";
public final static String COL_PROJECT_WORK_TIME_REPORTING = "project_work_time_reporting";
public final static String COL_PRINT = "print";
public final static String COL_PRINT_KP = "print_kp";
public final static String COL_UNIT_NAME = "unit_name";
public final static String COL_PRODUCTS_AVAILABILITY_QUESTION = "products_availability_question";
/**
 * Despite the PROJECT_ in its name, the value has no "project_" prefix. It is the plain
 * "products_summary_type".
 */
public final static String COL_PROJECT_PRODUCTS_SUMMARY_TYPE = "products_summary_type";
public final static String COL_START_FROM_GPS = "start_from_gps";
public final static String COL_END_FROM_GPS = "end_from_gps";
public final static String COL_HOURS = "hours";
public final static String COL_ORDER_EDIT_INVOICE_ADDRESS = "order_edit_invoice_address";
/**
 * Start and end readings are kept in parallel columns for lon, lat and acc (COL_START_GPS_ACCURACY
 * and COL_END_GPS_ACCURACY below). The START_HOUR/END_HOUR and START_TIMESTAMP/END_TIMESTAMP pairs
 * follow the same start_/end_ scheme.
 */
public final static String COL_START_GPS_LONGITUDE = "start_lon";
public final static String COL_START_GPS_LATITUDE = "start_lat";
public final static String COL_END_GPS_LONGITUDE = "end_lon";
public final static String COL_END_GPS_LATITUDE = "end_lat";
public final static String COL_ORDER_ONE_EMAIL_REQUIRED = "order_one_email_required";
public final static String COL_SHOP = "shop";
public final static String COL_START_GPS_ACCURACY = "start_acc";
public final static String COL_END_GPS_ACCURACY = "end_acc";
public final static String COL_START_HOUR = "start_hour";
public final static String COL_END_HOUR = "end_hour";
public final static String COL_START_TIMESTAMP = "start_timestamp";
public final static String COL_END_TIMESTAMP = "end_timestamp";
public final static String COL_PROJECT_PRINT_REPORT = "project_print_report";
public final static String COL_PAYMENTS_HISTORY = "payments_history";
public final static String COL_PROJECT_PRINT_REPORT_PRODUCTS = "project_print_report_products";
public final static String COL_CHANGE_SELL_PRICES = "change_sell_prices";
public final static String COL_CHANGE_ORDER_PRICES = "change_order_prices";
public final static String COL_OVERDUE = "overdue";
public final static String COL_FORCE_FIRST_PHOTO = "force_first_photo";

public final static String COL_ORDER_TO_SHOP_EMAIL_REQUIRED = "order_to_shop_email_required";
public final static String COL_SHOP_EMAIL = "shop_email";
public final static String COL_ORDER_TO_SHOP_CONTACT_PERSON_REQUIRED = "order_to_shop_contact_person_required";
/**
 * The UM_ group holds eight columns, each value starting "um_". Both UM_CONFIRM and
 * UM_CONFIRM_DATE exist as separate columns.
 */
public final static String COL_UM_USERNAME = "um_username";
public final static String COL_UM_CONTENT = "um_content";
public final static String COL_UM_DATE_FROM = "um_date_from";
public final static String COL_UM_DATE_TO = "um_date_to";
public final static String COL_UM_SHOWN = "um_shown";
public final static String COL_UM_SUBJECT = "um_subject";
public final static String COL_UM_CONFIRM = "um_confirm";
public final static String COL_UM_CONFIRM_DATE = "um_confirm_date";
/**
 * Each RECENT_POS_ value can be turned into its matching VALIDATED_ value by replacing
 * "recent_pos_" with "validated_"; for example, "recent_pos_poss" becomes "validated_poss". The
 * suffixes are spelled as they appear in the values, which differs from the constant names for the
 * availability and questionnaire pair, so match on the value.
 */
public final static String COL_RECENT_POS_QUESTIONARE = "recent_pos_questionaire";
public final static String COL_RECENT_POS_POSS = "recent_pos_poss";
public final static String COL_RECENT_POS_AVAILBILITY = "recent_pos_avaibility";
public final static String COL_RECENT_POS_PRODUCTS = "recent_pos_products";
public final static String COL_RECENT_POS_GRATISES = "recent_pos_gratises";
public final static String COL_PRODUCTS_SUMMARY_SECTIONS = "products_summary_sections";
public final static String COL_PRODUCTS_HAS_QUESTIONS = "products_has_questions";
public final static String COL_PRODUCTS_HAS_ITEMS = "products_has_items";
public final static String COL_NEW_LOC_USED = "new_loc_used";
public final static String COL_IS_CLOSED_SHOP_QUESTION = "is_closed_shop_question";
public final static String COL_RELOAD_LISTS = "reload_lists";
public final static String COL_PROJECT_PHOTO_QUALITY = "project_photo_quality";
public final static String COL_PROJECT_PHOTO_SIZE = "project_photo_size";
public final static String COL_PROJECT_PHOTO_WATERMARK_DATA = "project_photo_watermark_data";
public final static String COL_NOT_SCHEDULED = "not_scheduled";
public final static String COL_NO_INVOICE = "no_invoice";
public final static String COL_NO_BILL = "no_bill";
public final static String COL_PRODUCTS_SUMMARY_COUNT_TYPE = "products_summary_count_type";
public final static String COL_SHELF_RECOGNITION_PHOTO = "shelf_recognition_photo";
public final static String COL_CONNECTED_SECTIONS = "connected_sections";
public final static String COL_DIST_EMAIL_REQUIRED = "dist_email_required";
/**
 * Unlike the other values, this one keeps the "col_" prefix inside the column name itself.
 */
public final static String COL_SHOP_WAS_EDITED = "col_shop_was_edited";
/**
 * This has the same value as COL_NUMBER, so the two constants refer to one column.
 */
public final static String COL_DOC_NUMBER = "doc_number";
public final static String COL_DISTRIBUTOR_ID = "distributor_id";
public static final String COL_ORDER_PRODUCT_DISCOUNT = "order_product_discount";
/**
 * COL_ENTRANCE_DEFAULT and COL_COLLECT_ENTRANCE, near the end of the column list, are separate
 * columns.
 */
public static final String COL_ENTRANCE_DEFAULT = "entrance_default";
public static final String COL_PROJECT_PRINT_REPORT_LOGO = "project_print_report_logo";
public static final String COL_PROJECT_PRINT_REPORT_HEADER = "project_print_report_header";
public static final String COL_PROJECT_PRINT_REPORT_FOOTER = "project_print_report_footer";
public static final String COL_FROM_CAMERA  = "from_camera";
/**
 * These five VALIDATED_ values mirror the RECENT_POS_ set above, suffix for suffix.
 */
public final static String COL_VALIDATED_POSS = "validated_poss";
public final static String COL_VALIDATED_AVAILBILITY = "validated_avaibility";
public final static String COL_VALIDATED_GRATISES = "validated_gratises";
public final static String COL_VALIDATED_PRODUCTS = "validated_products";
public final static String COL_VALIDATED_QUESTIONARE = "validated_questionaire";
public final static String COL_PROJECT_FORCED_LOGOUT = "project_work_time_logout_forced";
public final static String COL_PROJECT_PATTERN_ID = "project_pattern_id";
public final static String COL_PROJECT_DELETE_PHOTOS = "project_delete_photos";
public static final String COL_HAS_INVOICES = "has_invoices";
public static final String COL_PROJECT_INVOICE_NUMBER_FORMAT = "project_invoice_number_format";
public static final String COL_HAS_ORDERS = "has_orders";
public static final String COL_NETWORK_PROJ = "network_proj";
public static final String COL_ORDER_DELIVERY_DATE = "order_delivery_date";
public static final String COL_COPY_ANSWER = "copy_answer";
public static final String COL_PROJECT_FORCED_VISIT_LOCATION = "project_forced_visit_location";
/**
 * COL_PROJECT_ID is "project_id", distinct from "id_project" held by COL_PROMO_ID_PROJECT.
 */
public static final String COL_PROJECT_ID = "project_id";
public static final String COL_NO_DISK_PHOTOS = "no_disk_photos";

public final static String COL_COLLECT_ENTRANCE = "collect_entrance";

/**
 * Every table value ends in "_tab", and no two table constants share a value. No column value ends
 * in "_tab", so a table name and a column name never coincide.
 */
public final static String TABLE_TOWNS = "towns_tab";
public final static String TABLE_NETWORKS = "networks_tab";
public final static String TABLE_GRATISS = "gratiss_tab";
public final static String TABLE_FIELDS = "fields_tab";
public final static String TABLE_POSS = "poss_tab";
public final static String TABLE_LOCALIZATIONS = "localizations_tab";
public final static String TABLE_LOCALIZATION_CATEGORIES = "localization_categories_tab";
public final static String TABLE_LOCALIZATION_TYPES = "localization_types_tab";
public final static String TABLE_LOCALIZATION_RULES = "localization_rules_tab";
public final static String TABLE_PRODUCTS = "products_tab";
public final static String TABLE_CLIENTS = "clients_tab";
public final static String TABLE_PRODUCTS_THRESHOLDS = "products_thresholds_tab";
public final static String TABLE_PRODUCTS_STORE = "products_store_tab";
public final static String TABLE_POS_ANSWERS = "pos_answers_tab";
public final static String TABLE_UNITS = "units_tab";
public final static String TABLE_PRODUCT_ANSWERS = "product_answers_tab";
public final static String TABLE_ORDER_LINES = "order_lines_tab";
/**
 * Four tables have PAST_ counterparts: order lines, orders, documents and document lines. Each
 * pair is two separate tables, not aliases.
 */
public final static String TABLE_PAST_ORDER_LINES = "past_order_lines_tab";
public final static String TABLE_ORDERS = "orders_tab";
public final static String TABLE_PAST_ORDERS = "past_orders_tab";
public final static String TABLE_QUESTIONS = "questions_tab";
public final static String TABLE_USER_MESSAGES = "user_messages_tab";
public final static String TABLE_PHOTOS = "photos_tab";
public final static String TABLE_PROJECTS = "projects_tab";
public final static String TABLE_PROJECT_FIELDS = "project_fields_tab";
public final static String TABLE_GENERAL_ANSWERS = "general_answers_tab";
public final static String TABLE_WORKTIMES = "worktimes_tab";
public final static String TABLE_TARGETS = "targets_tab";
public final static String TABLE_GRATIS_ANSWERS = "gratis_answers_tab";
public final static String TABLE_GRATIS_ENTERED_QTY = "gratis_entered_qty_tab";
public final static String TABLE_USER_FILES = "user_files_tab";
public final static String TABLE_LOG = "log_tab";
public final static String TABLE_TARGETS_MESSAGES = "targets_messages_tab";
public final static String TABLE_SUBREGIONS = "subregions_tab";
public final static String TABLE_REGIONS = "regions_tab";
public final static String TABLE_PROVINCES = "provinces_tab";
public final static String TABLE_SUBPROVINCES = "subprovinces_tab";
public final static String TABLE_PAST_DOCUMENTS = "past_documents_tab";
public final static String TABLE_PAST_DOCUMENT_LINES = "past_document_lines_tab";
public final static String TABLE_DISCOUNTS = "discounts_tab";
public final static String TABLE_NETWORK_RULES = "network_rules_tab";
public final static String TABLE_GRATIS_STORE = "gratis_store_tab";
public final static String TABLE_PROMOS = "promos_tab";
public final static String TABLE_POS_ENTERED_QTY = "pos_entered_qty_tab";
public final static String TABLE_POS_STORE = "pos_store_tab";
public final static String TABLE_DOCUMENTS = "documents_tab";
public final static String TABLE_DOCUMENT_LINES = "document_lines_tab";
public final static String TABLE_LOCALIZATION_ANSWERS = "localization_answers_tab";
public final static String TABLE_PROJECT_EXTRA_QUESTIONS = "project_extra_questions_tab";
public final static String TABLE_PRODUCTS_AVAIL_QTY = "products_avail_qty_tab";
/**
 * The words in this value run opposite to the constant name ("photos_deleted_tab"), unlike
 * TABLE_DELETED_DOCUMENTS, whose value reads "deleted_documents_tab".
 */
public final static String TABLE_DELETED_PHOTOS = "photos_deleted_tab";
/**
 * This gives a third table of document lines, next to TABLE_DOCUMENT_LINES and
 * TABLE_PAST_DOCUMENT_LINES.
 */
public final static String TABLE_DOCUMENT_TEMP_LINES = "document_temp_lines_tab";
public final static String TABLE_ORDER_EMAILS = "order_emails_tab";
public final static String TABLE_DISTRIBUTORS = "distributors_tab";
public final static String TABLE_DELETED_DOCUMENTS = "deleted_documents_tab";
/**
 * These last three use the "public static final" order, which has the same effect as the "public
 * final static" form above.
 */
public static final String TABLE_QUESTION_INITIAL_ANSWERS = "question_initial_answers_tab";
public static final String TABLE_QUESTION_OPTIONS = "question_options_tab";
public static final String TABLE_VISIT_REPORTS = "visit_reports_tab";
}
