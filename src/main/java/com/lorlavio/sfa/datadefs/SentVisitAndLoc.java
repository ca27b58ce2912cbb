/*
 * Bundles one visit's report data with its location data and everything gathered during the visit:
 * orders, item quantities, answers, documents and invoice details. All fields are public and set
 * directly. The nested types are inner (non-static) classes, so each instance needs an enclosing
 * SentVisitAndLoc; getSimpleAnswer and getSimpleItemAnswer create answers tied to this object.
 * FullProductItem is the only place that computes anything, deriving discounted and gross prices
 * from an OrderLine when it is constructed.
 */
package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

public class SentVisitAndLoc {
    public String uuid;
    //----- visit data ----------------
    public int id_report;
    public String session_id;
    public String note;
    public int report_status;
    public int no_gps_msg;
    public String report_start_hour;
    public int report_start_date;
    public String report_end_hour;
    public int report_end_date;
    public long report_start_timestamp;
    public long report_end_timestamp;
    public double report_start_lat;
    public double report_start_lon;
    public float report_start_acc;
    public int report_start_from_gps;
    public double report_end_lat;
    public double report_end_lon;
    public float report_end_acc;
    public int report_end_from_gps;
    public int report_edit_date;
    //----- loc data ------------------
    public int id_loc;
    public int id_network;
    public String name;
    public String street;
    public String street_no;
    public String flat_no;
    public String zipcode;
    public String city;
    public String contact_person;
    public String phone;
    public String email;
    public String description;
    public int id_proj;
    public int id_province;
    public int id_region;
    public int id_subprovince;
    public int id_subregion;
    public int id_loc_type;
    public int id_loc_cat;
    public String cl_loc_no;
    public int id_city;
    
    /**
     * Boxed Integer fields such as this one and the print counts may stay null, unlike the
     * primitive int fields, which default to 0.
     */
    public Integer id_project_pattern;
    public SimpleOrder[] orders;
    public ItemWithQty[] poses;
    public ItemWithQty[] gratises;

    public ItemWithQty[] products;
    public ItemWithQty[] products_avail;

    public SimpleAnswer[] loc_answers;
    public SimpleAnswer[] qstnr_answers;
    
    public SimpleItemAnswer[] prod_answers;
    public SimpleItemAnswer[] grat_answers;
    public SimpleItemAnswer[] pos_answers;
    
    public int report_visit_date;
    public DocumentSimple[] documents;
    public int user_id;
    public int report_creat_date;

    public Integer wz_pos_print_count;
    public Integer wz_gratis_print_count;

    public String wz_pos_no_full;
    public String wz_gratis_no_full;
    public DocumentSimple[] deleted_documents;

    public String inv_name;
    public String taxno;
    public String inv_street;
    public String inv_street_no;
    public String inv_flat_no;
    public String inv_zipcode;
    public int inv_city;
    public String inv_city_name;

    /**
     * One order and its lines; the constructor starts gross and net amounts at 0, and nothing in
     * this class adds the line totals in, so the caller has to set them.
     */
    public class SimpleOrder {
        public int id_order;
        public int id_distrib;
        public boolean email;
        public String notes;
        public String contact_person;
        public String[] shops;
        public boolean shop_email;
        public String delivery_date;

        public FullProductItem[] fullProductItems;

        public float gross_amount; // brutto
        public float net_amount; // netto

        public SimpleOrder(int id_order, int id_distrib, boolean email, String notes, String contact_person, String[] shops, boolean shop_email, String delivery_date) {
            this.id_order = id_order;
            this.id_distrib = id_distrib;
            this.email = email;
            this.notes = notes;
            this.contact_person = contact_person;
            this.shops = shops;
            this.shop_email = shop_email;
            this.delivery_date = delivery_date;

            this.gross_amount = 0;
            this.net_amount = 0;
        }
    }

    public class SimpleAnswer {
        public int qid;
        public int t;
        public String answ;
        public String prevAnsw;

        /**
         * Both factory paths pass an empty previous answer, so only direct construction sets one.
         */
        public SimpleAnswer(int qid, int t, String answ, String prevAnsw) {
            this.qid = qid;
            this.t = t;
            this.answ = answ;
            this.prevAnsw = prevAnsw;
        }
    }

    /**
     * Adds an item id and passes "" as previous answer; the constructor takes (qid, iid, t, answ),
     * a different order from the superclass's (qid, t, answ, prevAnsw).
     */
    public class SimpleItemAnswer extends SimpleAnswer {
        public int iid;

        public SimpleItemAnswer(int qid, int iid, int t, String answ) {
            super(qid, t, answ, "");
            this.iid = iid;
        }
    }

    public class FullProductItem {
        public int product_id;
        public String product_name;
        public String unit_name;
        public int unit_id;
        public int qty;
        public int discount;

        public float vat_rate;
        public float base_price;
        public float discount_price;

        public float netto_base;
        public float netto_discount;

        public float brutto_base;
        public float brutto_discount;

        /**
         * Derives prices from an order line. Example: price 10.00, discount 15, VAT 23, qty 3
         * gives discount_price 8.50, netto_base 30.0, netto_discount 25.5, brutto_base 36.90 and
         * brutto_discount 31.37 (25.5 × 1.23 = 31.365, rounded half-up). Net totals are plain
         * float products and are not rounded; only the discounted unit price and gross totals get
         * rounded to two decimals.
         */
        public FullProductItem(OrderLine ol) {
            this.product_id = ol.productId;
            this.product_name = ol.name;
            this.unit_name = ol.unit;
            this.unit_id = ol.unitId;
            this.qty = ol.qty;

            this.discount = ol.discountInt;
            // Integer percent to fraction, e.g. 15 becomes 0.15.
            float discountProc = this.discount / 100f;
            this.vat_rate = ol.tax;

            BigDecimal tax_rate = new BigDecimal(vat_rate);
            // Turns a percent rate into a multiplier, e.g. 23 becomes 1.23; dividing by 100 always
            // terminates, so divide needs no rounding mode.
            BigDecimal tax_rate_forMultiply = tax_rate.divide(new BigDecimal(100.0)).add(new BigDecimal(1));

            base_price = ol.orginalPrice;
            BigDecimal discount_factor = new BigDecimal(base_price).multiply(new BigDecimal(discountProc));
            discount_price = new BigDecimal(base_price).subtract(discount_factor).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

            netto_base = ol.orginalPrice * qty;
            netto_discount = discount_price * qty;

            // With a zero rate the gross totals are copied from the net ones, so they stay
            // unrounded like the net values.
            if (vat_rate == 0) {
                brutto_base = netto_base;
                brutto_discount = netto_discount;
            } else {
                brutto_base = new BigDecimal(netto_base).multiply(tax_rate_forMultiply).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                brutto_discount = new BigDecimal(netto_discount).multiply(tax_rate_forMultiply).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        }
    }

    /**
     * Pairs an item id with an integer quantity; the poses, gratises, products and products_avail
     * arrays all use it.
     */
    public class ItemWithQty {
        public int id;
        public int qty;

        public ItemWithQty(int id, int qty) {
            this.id = id;
            this.qty = qty;
        }
    }

    /**
     * Inner classes cannot be created without an outer instance, so these methods build answers
     * bound to this object; a plain SimpleAnswer gets an empty previous answer.
     */
    public SimpleAnswer getSimpleAnswer(int id_qstnr, int question_type, String answer_text) {
        return new SimpleAnswer(id_qstnr, question_type, answer_text, "");
    }

    public SimpleItemAnswer getSimpleItemAnswer(int id_qstnr, int id_item, int question_type, String answer_text) {
        return new SimpleItemAnswer(id_qstnr, id_item, question_type, answer_text);
    }
}
