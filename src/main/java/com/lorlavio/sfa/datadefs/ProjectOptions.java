/*
 * Per-project feature switches and settings: mostly booleans, plus counts, print texts, invoice
 * data and product summary settings. Fields with no initializer take Java defaults, so a freshly
 * built object has every boolean false except hasTargets. The products summary sections are kept
 * as a semicolon-separated string. setProductsSummarySections writes products_summary_sections_str
 * from an Integer array. getProductsSummarySections parses it back into ProductsSummarySection
 * values, and hasProductsSummarySection checks membership through that parse.
 */
package com.lorlavio.sfa.datadefs;

import java.util.ArrayList;
import java.util.List;

public class ProjectOptions {

    public boolean hasReceipts = false;
    public boolean hasInvoices;
    public boolean delayedPayments = false;
    public boolean hasPromo = false;

    /**
     * Null unless assigned, so reading their flags needs a null check.
     */
    public ProjectItemOptions products;
    public ProjectItemOptions gratis;
    public ProjectItemOptions pos;
    public boolean hasGeneralQuestions;
    public boolean hasPhotos;
    public boolean hasStore;
    public boolean hasOrders;
    public boolean distRequired = false;
    public boolean distEmailRequired = false;
    public boolean orderToShop = false;
    public boolean orderToShopEmailRequired = false;
    public boolean orderToShopContactPersonRequired = false;
    public boolean orderDeliveryDate = false;

    public int minPhotos = 0;

    public boolean newLocalization;
    public boolean reloadLists;
    public boolean hasRabats;
    public boolean changeSellPrices = false;
    public boolean changeOrderPrices = false;

    public boolean paymentsHistory = false;
    public boolean overdueTotals = false;
    public boolean showWeekSchedule = false;
    public boolean notScheduled; // dodatkowy statyczny dodatek do kalendarza - punkty spoza harmonogramu
    public boolean hasLocalizationQuestions; // opcja pytań w lokalizacji

    public String[] connected_sections = null;
    public String conncted_sections_str;
    public Integer projectPattern = null; //id projektu używanego do wzorca podczas tworzenia nowego raportu

    public boolean printKP = false;
    public String print_report_header;
    public String print_report_logo;
    public String print_report_footer;
    public int print_report_products;

    public String invoice_number_format;
    public String invoice_data_string;      // c/p Company.Invoice_Data_...
    public Company invoice_data;

    public boolean hasWZ = false;
    public boolean gratisWZ = false;
    public boolean posWZ = false;
    public boolean oneMailRequired = false; // wymagany tylko jeden email (dla drugiego notyfikacja)

    public GratisWzData gratisWZdata = null;

    public boolean hasKilometers = false;
    public boolean hasKilometersStart = false;

    public Integer closedShopId = null;
    public Integer[] closedShopInfo = null;

    /**
     * The only boolean that starts true.
     */
    public boolean hasTargets = true;
    public boolean noDiskPhotos = false;

    public boolean orderEditInvoiceAddress = false;
    public int forcedVisitLocation = 0;

    public int fakegps_user_notification = 0; //do jakiego typu uzytkownikow powiadomienia beda leciec
    public boolean forceFirstPhoto = false;
    public int shelfRecognition = 0;
    public boolean products_scanner = false;
    public boolean networkProject = false;
    public String productsName;
    public boolean products_summary = false;
    /**
     * This array and products_summary_sections_str are separate fields. setProductsSummarySections
     * takes an array but writes only the string, and the getters read only the string.
     */
    public Integer[] products_summary_sections = null;
    public String products_summary_sections_str;
    public String products_summary_count_type;
    public int products_summary_type;
    public boolean project_report_fix_photo_del_enabled;
    public int products_availability_question = 0;
    public int connected_project = 0;

    public int photo_watermark_data = 0;
    public int photo_quality;
    public int photo_size;

    /**
     * True when either invoices or WZ are enabled; gratisWZ and posWZ do not count.
     */
    public boolean hasDocuments() {
        return hasInvoices || hasWZ;
    }

    public boolean showProjectReportWorkTime = false;
    public boolean work_time_reporting = false;
    public boolean work_time_geo_forced;
    public boolean work_time_localization_forced;
    public boolean work_time_logout_forced;
    public boolean print_report = false;           // raporty ogólne

    /**
     * Summary section kinds, each bound to the integer key stored in
     * products_summary_sections_str.
     */
    public enum ProductsSummarySection {
        TOTAL_ALL(1),               // wszystkie produkty
        MUST_ALL(2),                // wszystkie MUST HAVE
        TOTAL_CATEGORIES(3),        // wszystkie produkty pogrupowane po kategoriach
        MUST_CATEGORIES(4),         // wszystkie MUST HAVE pogrupowane po kategoriach
        TOTAL_LACK(5),              // wszystkie produkty pogrupowane po kategoriach i zaznaczonych pomijanych (bez wybranego delete_on_visit)
        MUST_LACK(6);               // wszystkie MUST HAVE pogrupowane po kategoriach i braki (dla PPD)

        private final Integer key;

        ProductsSummarySection(Integer key) {
            this.key = key;
        }

        /**
         * Linear scan over the six values. It returns null for an unknown key such as 9, and for a
         * null key because equals(null) is false.
         */
        public static ProductsSummarySection fromKey(Integer key) {
            for (ProductsSummarySection value : ProductsSummarySection.values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }

            return null;
        }
    }

    /**
     * Reparses the string on every call, so a change to products_summary_sections_str is seen at
     * once.
     */
    public boolean hasProductsSummarySection(ProductsSummarySection type) {
        return getProductsSummarySections().contains(type);
    }

    public List<ProductsSummarySection> getProductsSummarySections() {
        List<ProductsSummarySection> result = new ArrayList<>();

        // A null string gives an empty list; the Integer array field is not consulted.
        if (products_summary_sections_str != null) {
            // String.split drops trailing empty tokens, so "1;" yields just "1".
            String[] keysStr = products_summary_sections_str.split(";");

            for (String t : keysStr) {
                // Handles each token on its own: "1;4;9" gives TOTAL_ALL and MUST_CATEGORIES
                // because 9 maps to no section, and "2;2" gives MUST_ALL twice.
                try {
                    ProductsSummarySection type = ProductsSummarySection.fromKey(Integer.parseInt(t));

                    if (type != null) {
                        result.add(type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * A null array writes an empty string, which later parses to an empty list. Keys are not
     * checked against the enum, so 9 is stored and then dropped on read.
     */
    public void setProductsSummarySections(Integer[] keys) {
        StringBuilder result = new StringBuilder();

        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                Integer key = keys[i];

                if (key != null) {
                    result.append(key);

                    // The separator depends on array position, not on whether a later key is
                    // non-null. {1, null, 3} gives "1;3" while {1, null} gives "1;", which still
                    // parses to just 1.
                    if (i < keys.length - 1) {
                        result.append(";");
                    }
                }
            }
        }

        products_summary_sections_str = result.toString();
    }
}
