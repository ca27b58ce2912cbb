package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.DocumentLineSimple;
import com.lorlavio.sfa.datadefs.DocumentSimple;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.sfa.datadefs.VisitReport;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DBAdapter {
    private SQLiteDatabase mDb;

    public void insertUpdateDocumentLines(int receipt, int doc_number,
            ArrayList<DocumentLine> docLines) throws Exception {
        // The ContentValues object is reused for every line and cleared first, so values from one
        // line never leak into the next.
        int docLinesSize = docLines.size();
        DocumentLine docLine = null;
        try {
            ContentValues initialValues = new ContentValues();
            for (int ii = 0; ii < docLinesSize; ii++) {
                docLine = docLines.get(ii);
                initialValues.clear();
                initialValues.put("quantity", docLine.qty);
                initialValues.put("project_id", docLine.projectId);
                // Each discount amount is stored twice. The text column keeps the exact BigDecimal
                // value, which the summary methods sum. The _val column holds a float copy of the
                // same amount.
                initialValues.put("netto_discount", docLine.nettoDiscount.toString());
                initialValues.put("netto_discount_val", docLine.nettoDiscount.floatValue());
                initialValues.put("brutto_discount", docLine.bruttoDiscount.toString());
                initialValues.put("brutto_discount_val", docLine.bruttoDiscount.floatValue());
                initialValues.put("netto_base", docLine.nettoBase.toString());
                initialValues.put("brutto_base", docLine.bruttoBase.toString());
                initialValues.put("base_pice", docLine.basePrice.toString());
                initialValues.put("discount_price", docLine.discountPrice.toString());
                initialValues.put("vat_rate", docLine.vatRate);

                // The key columns (receipt, doc_number, product_id) go into the values only on
                // insert. On update the WHERE clause already fixes them, so they are never
                // rewritten.
                if (!documentLineExists(receipt, doc_number,
                        docLine.productId)) {
                    // A line that is not yet stored and has a quantity of 0 or less is skipped.
                    // The table therefore never gains rows with no quantity.
                    if (docLine.qty > 0) {
                        initialValues.put("receipt", receipt);
                        initialValues.put("doc_number", doc_number);
                        initialValues.put("product_id", docLine.productId);
                        mDb.insertOrThrow("document_lines_tab", null,
                                initialValues);
                    }
                } else {
                    // For a stored line, a positive quantity overwrites its values. A quantity of
                    // 0 or less removes the row instead.
                    if (docLine.qty > 0) {
                        mDb.update("document_lines_tab", initialValues,
                                "receipt=" + receipt + " AND doc_number="
                                        + doc_number + " AND "
                                        + "product_id=" + docLine.productId, null);
                    } else {
                        // ilosc zerowa - istniejaca linia jest usuwana
                        mDb.delete("document_lines_tab",
                                "receipt=" + receipt + " AND doc_number="
                                        + doc_number + " AND "
                                        + "product_id=" + docLine.productId, null);
                    }
                }
            }
        } catch (Exception ex) {
            // The error is logged with the document and product, then rethrown so the caller can
            // roll back or report it. Lines processed before the failure are not undone here.
            logErr("Zapis linii " + (receipt == 1 ? "paragonu" : "faktury/wz") + " nr. " + doc_number +
                    ", productId " + docLine.productId + ". " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * The caller owns the returned cursor and must close it. The left join returns every product
     * of the project, not only the document's lines. Products not on the document have null
     * quantity and amount columns.
     */
    public Cursor getDocumentLines(int receipt, int doc_number, int projectId) {
        Cursor cursor = mDb
                .rawQuery(
                        "select tp.*, tu._id unit_id, tu.name unit_name, "
                                + "tdl.quantity, tdl.netto_discount, tdl.brutto_discount, "
                                + "tdl.netto_base, tdl.brutto_base, tdl.base_pice doc_line_base_price, tdl.discount_price "
                                + " from products_tab tp, units_tab tu "
                                + " left join document_lines_tab tdl on "
                                + "(tp.project_id = tdl.project_id and tp._id = tdl.product_id and tdl.receipt="
                                + receipt + " and tdl.doc_number="
                                + doc_number + ") "
                                + "where tp.project_id = "
                                + projectId +
                                " and tp.unit_id = tu._id "
                                + " order by tp.my_rowid;",
                        null);
        return cursor;
    }

    /**
     * With both receipt and doc_number given, lines are joined from document_lines_tab for that
     * document. If either is null, document_temp_lines_tab is joined with no document condition.
     * The result has one row per matching product, and the caller must close the cursor.
     */
    public Cursor getDocumentLinesFiltered(Integer receipt, Integer doc_number,
            int projectId, String filter) {
        // The filter must not be null. Leading and trailing spaces are dropped so they do not
        // break the LIKE match.
        filter = filter.trim();// Usuwam ewentualne spacje
        String rawQuery = null;
        if (receipt != null && doc_number != null) {
            // istniejacy dokument - linie z tabeli linii dokumentow
            rawQuery = "select tp.*, tu._id unit_id, tu.name unit_name, "
                    + "tdl.quantity, tdl.netto_discount, tdl.brutto_discount, "
                    + "tdl.netto_base, tdl.brutto_base, tdl.base_pice doc_line_base_price, tdl.discount_price "
                    + " from products_tab tp, units_tab tu "
                    + " left join " + "document_lines_tab"
                    + " tdl on "
                    + "(tp.project_id = tdl.project_id and tp._id = tdl.product_id";
            // This leaves the join condition open. The closing parenthesis is added below for both
            // branches.
            rawQuery += " and tdl.receipt=" + receipt + " and tdl.doc_number="
                    + doc_number;
        } else { // brak dokumentu - linie z tabeli tymczasowej
            rawQuery = "select tp.*, tu._id unit_id, tu.name unit_name, "
                    + "tdl.quantity, tdl.netto_discount, tdl.brutto_discount, "
                    + "tdl.netto_base, tdl.brutto_base, tdl.base_pice doc_line_base_price, tdl.discount_price "
                    + " from products_tab tp, units_tab tu "
                    + " left join " + "document_temp_lines_tab"
                    + " tdl on "
                    + "(tp.project_id = tdl.project_id and tp._id = tdl.product_id";
        }
        // Both branches end here, so the join condition and WHERE clause stay the same for the
        // document table and the temporary table.
        rawQuery += ") where tp.project_id = "
                + projectId
                + " and tp.unit_id = tu._id and "
                + "(tp.name_search like ? or (tp.ean) like (?) or (tp.trademark) like (?) "
                + "or (tp.category) like (?)) "
                + "order by tp.my_rowid;";
        // The EAN is matched against the trimmed filter as typed. Name, trademark and category are
        // matched against simplyfyString(filter). The four arguments must stay in the same order
        // as the four placeholders.
        Cursor cursor = mDb
                .rawQuery(
                        rawQuery,
                        new String[] { "%" + simplyfyString(filter) + "%",
                                "%" + filter + "%",
                                "%" + simplyfyString(filter) + "%",
                                "%" + simplyfyString(filter) + "%" });
        return cursor;
    }

    /**
     * Unlike the cursor version, this is an inner join, so only products that have a stored line
     * on the document are returned, in product order. No lines gives an empty array, not null.
     */
    public DocumentLineSimple[] getDocumentLines(int receipt, int doc_number) {
        Cursor cursor = mDb.rawQuery("select tp._id product_id, tp.name product_name, "
                + " tu._id unit_id, tu.name unit_name, "
                + "tdl.quantity, tdl.netto_discount, tdl.brutto_discount, "
                + "tdl.netto_base, tdl.brutto_base, tdl.base_pice, tdl.discount_price, "
                + "tdl.vat_rate "
                + "from products_tab tp, units_tab tu, document_lines_tab tdl "
                + "where tp.unit_id = tu._id and "
                + "tp.project_id = tdl.project_id and "
                + "tp._id = tdl.product_id " + "and tdl.receipt=" + receipt
                + " and tdl.doc_number=" + doc_number
                + " order by tp.my_rowid;", null);
        // The array is sized from the row count, and each row fills exactly one slot.
        DocumentLineSimple[] dls = new DocumentLineSimple[cursor.getCount()];
        int productIdIdx = cursor.getColumnIndex("product_id");
        int productNameIdx = cursor.getColumnIndex("product_name");
        int unitIdIdx = cursor.getColumnIndex("unit_id");
        int unitNameIdx = cursor.getColumnIndex("unit_name");
        int quantityIdx = cursor.getColumnIndex("quantity");
        int nettoDiscountIdx = cursor.getColumnIndex("netto_discount");
        int bruttoDiscountIdx = cursor.getColumnIndex("brutto_discount");
        int nettoBaseIdx = cursor.getColumnIndex("netto_base");
        int bruttoBaseIdx = cursor.getColumnIndex("brutto_base");
        int basePriceIdx = cursor.getColumnIndex("base_pice");
        int discPriceIdx = cursor.getColumnIndex("discount_price");
        int vatRateIdx = cursor.getColumnIndex("vat_rate");

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                dls[i] = new DocumentLineSimple(
                        cursor.getInt(productIdIdx), cursor
                                .getString(productNameIdx),
                        cursor.getInt(unitIdIdx), cursor
                                .getString(unitNameIdx),
                        cursor.getInt(quantityIdx), cursor
                                .getString(basePriceIdx),
                        cursor.getString(discPriceIdx), cursor
                                .getString(nettoBaseIdx),
                        cursor.getString(bruttoBaseIdx), cursor
                                .getString(nettoDiscountIdx), cursor
                                .getString(bruttoDiscountIdx), cursor
                                .getInt(vatRateIdx));
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dls;
    }

    /**
     * Metoda zwraca dostępną ilość dla produktu.
     */
    public int getProductAvailableQty(int projectId, int productId) {
        int prod_on_store = 0;// ilość w magazynie (z tabeli store)
        int prod_sold = 0;// suma ilości z dotychczasowych dokumentów
        int availableQty = 0;// ilość dostępna (bezpośrednio do sprzedaży)
        Cursor c = mDb.query(false,
                "products_store_tab",
                new String[] { "quantity" },
                "project_id=" + projectId + " AND _id=" + productId, null,
                null, null, null, null);

        // A product with no stock row counts as 0 in stock.
        if (c.moveToFirst()) {
            int qtyIdx = c.getColumnIndex("quantity");
            prod_on_store = c.getInt(qtyIdx);
        }
        c.close();

        c = mDb.query(false, "document_lines_tab", new String[] {
                "sum(quantity) sum",

        }, "project_id=" + projectId + " AND product_id=" + productId, null,
                "project_id, product_id", null, null, null);

        // With no lines the grouped query returns no row, so the sold quantity stays 0.
        if (c.moveToFirst()) {
            int sumIdx = c.getColumnIndex("sum");
            prod_sold = c.getInt(sumIdx);
        }
        c.close();
        availableQty = prod_on_store - prod_sold;
        return availableQty;
    }

    /**
     * Returns each distinct VAT rate used on the document in ascending order. Only lines with a
     * positive quantity count. A document without such lines gives an empty array.
     */
    public int[] getDocumentTaxRates(int receipt, int docNumber) {
        Cursor cursor = mDb.query(true,
                "document_lines_tab",
                new String[] { "vat_rate" },
                "receipt=" + receipt + " AND doc_number=" + docNumber
                        + " AND quantity>0", null,
                "vat_rate", null, "vat_rate", null);
        int[] taxRates = new int[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int taxRateIndex = cursor.getColumnIndex("vat_rate");
            int i = 0;
            do {
                taxRates[i] = cursor.getInt(taxRateIndex);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return taxRates;
    }

    /**
     * Sums the exact text amounts of all rows and rounds only the totals to 2 places, half up. Tax
     * is gross minus net after rounding. For example, net 10.005 and gross 12.304 give 10.01,
     * 12.30 and tax 2.29. The cursor is closed here. The returned order is net, tax, gross.
     */
    private BigDecimal[] getSummariesFromCursor(Cursor c) {
        BigDecimal net = new BigDecimal(0);
        BigDecimal gross = new BigDecimal(0);
        int nettoDiscountIdx = c.getColumnIndex("netto_discount");
        int bruttoDiscountIdx = c.getColumnIndex("brutto_discount");

        if (c.moveToFirst()) {
            do {
                BigDecimal net_val = new BigDecimal(c.getString(nettoDiscountIdx));
                BigDecimal grs_val = new BigDecimal(c.getString(bruttoDiscountIdx));
                net = net.add(net_val);
                gross = gross.add(grs_val);
            } while (c.moveToNext());
        }
        c.close();

        net = net.setScale(2, BigDecimal.ROUND_HALF_UP);// round(2)
        gross = gross.setScale(2, BigDecimal.ROUND_HALF_UP);// round(2)

        BigDecimal tax = gross.subtract(net);
        tax = tax.setScale(2, BigDecimal.ROUND_HALF_UP);// round(2)
        return new BigDecimal[] { net, tax, gross };
    }

    /**
     * Totals for one VAT rate of the document. Lines are not filtered by quantity, unlike
     * getDocumentTaxRates.
     */
    public BigDecimal[] getDocTaxRateSumaries(int receipt, int doc_number,
            int taxRate) {
        Cursor c = mDb.query(false, "document_lines_tab",
                new String[] { "netto_discount", "brutto_discount" },
                "receipt=" + receipt + " AND doc_number=" + doc_number
                + " AND vat_rate=" + taxRate, null, null, null,
                null, null);
        return getSummariesFromCursor(c);
    }

    /**
     * Totals over all lines of the document, in the same net, tax, gross order.
     */
    public BigDecimal[] getDocSummaries(int receipt, int doc_number) {
        Cursor c = mDb.query(false, "document_lines_tab",
                new String[] { "netto_discount", "brutto_discount" },
                "receipt=" + receipt + " AND doc_number=" + doc_number,
                null, null, null, null, null);
        return getSummariesFromCursor(c);
    }

    /**
     * Metoda zwraca wszystkie faktury i paragony dla projektu i lokalizacji([ <br>
     * pobiera dodatkowo dla wszystkich dokumentow pozycje<br>
     * ]).
     *
     * @param projectId
     *            - id projektu
     * @param locId
     *            - id lokalizacji
     * @return tablica dokumentów
     */
    public DocumentSimple[] getDocumentsAllExisting(int projectId, int locId) {
        int ii = 0;
        // Documents come sorted by receipt descending, then by number ascending, and the array
        // keeps that order.
        Cursor cursor = mDb.query(
                "documents_tab",
                null,
                "project_id=" + projectId + " AND localization_id=" + locId,
                null, null, null, "receipt desc, doc_number asc");
        // With no documents this returns null rather than an empty array, so callers must check
        // for null.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        DocumentSimple[] docs = new DocumentSimple[cursor.getCount()];
        Cursor cursor2 = null;
        if (cursor.moveToFirst()) {
            do {
                int docReceiptIdx = cursor.getColumnIndex("receipt");
                int docNumberIdx = cursor.getColumnIndex("doc_number");
                int docNumberFullIdx = cursor.getColumnIndex("doc_number_full");
                int docStatusIdx = cursor.getColumnIndex("status");
                int docDrawDateIdx = cursor.getColumnIndex("draw_date");
                int docSellDateIdx = cursor.getColumnIndex("sell_date");
                int docPayDateIdx = cursor.getColumnIndex("payment_date");
                int docPayWayIdx = cursor.getColumnIndex("payment_way");
                int docPayTermIdx = cursor.getColumnIndex("payment_term");
                int docShopWasEditedIdx = cursor.getColumnIndex("col_shop_was_edited");
                int docDiscountRateIdx = cursor.getColumnIndex("discount_rate");

                int docNetIdx = cursor.getColumnIndex("net");
                int docGrossIdx = cursor.getColumnIndex("gross");
                int docInvNameIdx = cursor.getColumnIndex("inv_name");
                int docInvStreetIdx = cursor.getColumnIndex("inv_street");
                int docInvStreetNoIdx = cursor.getColumnIndex("inv_street_no");
                int docInvFlatNoIdx = cursor.getColumnIndex("inv_flat_no");
                int docInvZipcodeIdx = cursor.getColumnIndex("inv_zipcode");
                int docInvCityNameIdx = cursor.getColumnIndex("inv_city_name");
                int docInvTaxnoIdx = cursor.getColumnIndex("taxno");

                int receipt = cursor.getInt(docReceiptIdx);
                int docNumber = cursor.getInt(docNumberIdx);
                String docNumberFull = cursor.getString(docNumberFullIdx);
                int docStatus = cursor.getInt(docStatusIdx);
                long docDrawDate = cursor.getLong(docDrawDateIdx);
                long docSellDate = cursor.getLong(docSellDateIdx);
                long docPayDate = cursor.getLong(docPayDateIdx);
                int docPayWay = cursor.getInt(docPayWayIdx);
                int docPayTerm = cursor.getInt(docPayTermIdx);
                boolean col_shop_was_edited = cursor.getInt(docShopWasEditedIdx) > 0;
                int docDiscountRate = cursor.getInt(docDiscountRateIdx);
                String net = cursor.getString(docNetIdx);
                String gross = cursor.getString(docGrossIdx);
                String invName = cursor.getString(docInvNameIdx);
                String invStreet = cursor.getString(docInvStreetIdx);
                String invStreetNo = cursor.getString(docInvStreetNoIdx);
                String invFlatNo = cursor.getString(docInvFlatNoIdx);
                String invZipcode = cursor.getString(docInvZipcodeIdx);
                String invCityName = cursor.getString(docInvCityNameIdx);
                String tax_no = cursor.getString(docInvTaxnoIdx);

                docs[ii] = new DocumentSimple(receipt, docNumberFull,
                        docDrawDate, docSellDate, docPayDate, docPayWay,
                        docPayTerm, col_shop_was_edited, docStatus,
                        docDiscountRate, net, gross, invName,
                        invStreet, invStreetNo, invFlatNo,
                        invZipcode, invCityName, tax_no);

                // Lines here are ordered by their insertion order in document_lines_tab (rowid).
                // The other line queries order them by product order (my_rowid).
                String rawQuery = "select tp._id product_id, tp.name product_name, "
                        + " tu._id unit_id, tu.name unit_name, "
                        + "tdl.quantity, tdl.netto_discount, tdl.brutto_discount, "
                        + "tdl.netto_base, tdl.brutto_base, tdl.base_pice, tdl.discount_price, "
                        + "tdl.vat_rate "
                        + "from products_tab tp, units_tab tu, document_lines_tab tdl "
                        + "where tp.unit_id = tu._id and "
                        + "tp.project_id = tdl.project_id and "
                        + "tp._id = tdl.product_id " + "and tdl.receipt="
                        + receipt + " and tdl.doc_number=" + docNumber
                        + " order by tdl.rowid;";
                // A second query runs for each document while the outer cursor stays open. It is
                // closed before moving to the next document.
                cursor2 = mDb.rawQuery(rawQuery, null);
                docs[ii].document_lines = new DocumentLineSimple[cursor2
                        .getCount()];
                int productIdIdx = cursor2.getColumnIndex("product_id");
                int productNameIdx = cursor2.getColumnIndex("product_name");
                int unitIdIdx = cursor2.getColumnIndex("unit_id");
                int unitNameIdx = cursor2.getColumnIndex("unit_name");
                int quantityIdx = cursor2.getColumnIndex("quantity");
                int nettoDiscountIdx = cursor2.getColumnIndex("netto_discount");
                int bruttoDiscountIdx = cursor2
                        .getColumnIndex("brutto_discount");
                int nettoBaseIdx = cursor2.getColumnIndex("netto_base");
                int bruttoBaseIdx = cursor2.getColumnIndex("brutto_base");
                int basePriceIdx = cursor2.getColumnIndex("base_pice");
                int discPriceIdx = cursor2.getColumnIndex("discount_price");
                int vatRateIdx = cursor2.getColumnIndex("vat_rate");

                if (cursor2.moveToFirst()) {
                    int i = 0;
                    do {
                        docs[ii].document_lines[i] = new DocumentLineSimple(
                                cursor2.getInt(productIdIdx), cursor2
                                        .getString(productNameIdx),
                                cursor2.getInt(unitIdIdx), cursor2
                                        .getString(unitNameIdx),
                                cursor2.getInt(quantityIdx), cursor2
                                        .getString(basePriceIdx),
                                cursor2.getString(discPriceIdx), cursor2
                                        .getString(nettoBaseIdx),
                                cursor2.getString(bruttoBaseIdx), cursor2
                                        .getString(nettoDiscountIdx), cursor2
                                        .getString(bruttoDiscountIdx), cursor2
                                        .getInt(vatRateIdx));
                        i++;
                    } while (cursor2.moveToNext());
                }
                cursor2.close();
                ii++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return docs;
    }

    /**
     * Same shape and null-on-empty rule as getDocumentsAllExisting, read from
     * deleted_documents_tab. Lines are not loaded, and doc_number is not passed to DocumentSimple.
     */
    public DocumentSimple[] getDeletedDocumentsAllExisting(int projectId,
            int locId) {
        int ii = 0;
        Cursor c = mDb.query("deleted_documents_tab",
                null, "project_id=" + projectId + " AND localization_id="
                        + locId, null, null, null,
                "receipt desc, doc_number asc");
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        DocumentSimple[] docs = new DocumentSimple[c.getCount()];
        int docReceiptIdx;
        int docNumberFullIdx;
        int docStatusIdx;
        int docDrawDateIdx;
        int docSellDateIdx;
        int docPayDateIdx;
        int docPayWayIdx;
        int docPayTermIdx;
        int docShopWasEditedIdx;
        int docDiscountRateIdx;
        int docNetIdx;
        int docGrossIdx;
        int docInvNameIdx;
        int docInvStreetIdx;
        int docInvStreetNoIdx;
        int docInvFlatNoIdx;
        int docInvZipcodeIdx;
        int docInvCityNameIdx;
        int docInvTaxnoIdx;

        if (c.moveToFirst()) {
            do {
                docReceiptIdx = c.getColumnIndex("receipt");
                docNumberFullIdx = c.getColumnIndex("doc_number_full");
                docStatusIdx = c.getColumnIndex("status");
                docDrawDateIdx = c.getColumnIndex("draw_date");
                docSellDateIdx = c.getColumnIndex("sell_date");
                docPayDateIdx = c.getColumnIndex("payment_date");
                docPayWayIdx = c.getColumnIndex("payment_way");
                docPayTermIdx = c.getColumnIndex("payment_term");
                docShopWasEditedIdx = c.getColumnIndex("col_shop_was_edited");
                docDiscountRateIdx = c.getColumnIndex("discount_rate");

                docNetIdx = c.getColumnIndex("net");
                docGrossIdx = c.getColumnIndex("gross");

                docInvNameIdx = c.getColumnIndex("inv_name");
                docInvStreetIdx = c.getColumnIndex("inv_street");
                docInvStreetNoIdx = c.getColumnIndex("inv_street_no");
                docInvFlatNoIdx = c.getColumnIndex("inv_flat_no");
                docInvZipcodeIdx = c.getColumnIndex("inv_zipcode");
                docInvCityNameIdx = c.getColumnIndex("inv_city_name");
                docInvTaxnoIdx = c.getColumnIndex("taxno");

                docs[ii] = new DocumentSimple(c.getInt(docReceiptIdx), c
                        .getString(docNumberFullIdx), c
                        .getLong(docDrawDateIdx), c.getLong(docSellDateIdx),
                        c.getLong(docPayDateIdx), c.getInt(docPayWayIdx), c
                                .getInt(docPayTermIdx), c
                                .getInt(docShopWasEditedIdx) > 0, c
                                .getInt(docStatusIdx), c
                                .getInt(docDiscountRateIdx), c
                                .getString(docNetIdx), c
                                .getString(docGrossIdx), c
                                .getString(docInvNameIdx), c
                                .getString(docInvStreetIdx), c
                                .getString(docInvStreetNoIdx), c
                                .getString(docInvFlatNoIdx), c
                                .getString(docInvZipcodeIdx), c
                                .getString(docInvCityNameIdx), c
                                .getString(docInvTaxnoIdx));

                ii++;
            } while (c.moveToNext());
        }
        c.close();
        return docs;
    }

    /**
     * Metoda usuwa dokument.
     *
     * @param receipt
     *            - receipt dokumentu
     * @param docNumber
     *            - nr dokumentu
     * @return - zwraca liczbę usuniętych rekordów (powinno być 1)
     */
    public int deleteDocument(int receipt, int docNumber) {
        // The copy into the deleted table, the line delete and the document delete run in one
        // transaction. A failure in any step rolls back all three and returns 0.
        try {
            mDb.beginTransaction();
            // The document is read before anything is deleted so that its copy can still be made.
            Document doc = this.getDocument(receipt, docNumber);
            // skopiuj dokument do tabeli usunietych
            insertDocumentDeleted(doc);
            // usun linie
            mDb.delete("document_lines_tab", "receipt="
                    + receipt + " AND doc_number=" + docNumber, null);
            // usun dokument
            int retVal = mDb.delete("documents_tab",
                    "receipt=" + receipt + " AND doc_number=" + docNumber,
                    null);
            // Only after setTransactionSuccessful does endTransaction commit. On the error path
            // endTransaction alone rolls back.
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
            return retVal;
        } catch (Exception ex) {
            mDb.endTransaction();
            logErr("Usuwanie dokumentu (kopiowanie do tabeli usunietych), " +
                    (receipt == 1 ? "paragon" : "faktura/wz") + " nr. " + docNumber +
                    " " + ex.getMessage());

            return 0;
        }
    }

    /**
     * Metoda usuwa dokumenty (faktury i paragony) dla projektu i lokalizacji.
     *
     * @param projectId
     *            - id projektu
     * @param locId
     *            - id lokalizacji
     * @return - zwraca liczbę usuniętych dokumentów
     */
    public int deleteDocuments(int projectId, int locId) {
        int retVal = 0;
        Cursor c = null;
        try {
            mDb.beginTransaction();
            c = mDb.query("documents_tab", null,
                    "project_id=" + projectId + " AND localization_id="
                            + locId, null, null, null, null);
            // With nothing to delete, the transaction is ended without being marked successful,
            // which only discards an empty transaction.
            if (c.getCount() == 0) {
                c.close();
                mDb.endTransaction();
                return 0;
            }
            int docReceiptIdx;
            int docNumberIdx;

            if (c.moveToFirst()) {
                do {
                    docReceiptIdx = c.getColumnIndex("receipt");
                    docNumberIdx = c.getColumnIndex("doc_number");
                    int receipt = c.getInt(docReceiptIdx);
                    int docNumber = c.getInt(docNumberIdx);
                    // usun linie
                    mDb.delete("document_lines_tab",
                            "receipt=" + receipt + " AND doc_number="
                                    + docNumber, null);

                } while (c.moveToNext());
            }
            c.close();
            // usun dokumenty
            retVal = mDb.delete("documents_tab",
                    "project_id=" + projectId + " AND localization_id=" + locId,
                    null);
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
            return retVal;
        } catch (Exception ex) {
            if (c != null)
                c.close();
            mDb.endTransaction();
            logErr("Usuwanie dokument\u00f3w podczas anulowania formatki wizyty: projekt" +
                    projectId + " lok. " + locId);
            return 0;
        }

    }

    /**
     * Copies the document header into deleted_documents_tab, keeping its receipt and doc_number.
     * Errors are logged and rethrown so that deleteDocument rolls back its transaction.
     */
    public void insertDocumentDeleted(Document doc) throws Exception {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("doc_number_full", doc.numberFull);
            initialValues.put("project_id", doc.projectId);
            initialValues.put("localization_id", doc.locId);
            initialValues.put("draw_date", doc.drawDate);
            initialValues.put("sell_date", doc.sellDate);
            initialValues.put("payment_date", doc.paymentDate);
            initialValues.put("payment_way", doc.paymentWay);
            initialValues.put("payment_term", doc.paymentTerm);
            initialValues.put("col_shop_was_edited", doc.shopWasEdited);
            initialValues.put("status", doc.status);
            initialValues.put("discount_rate", doc.discountRate);
            initialValues.put("net", doc.netAmount);
            initialValues.put("gross", doc.grossAmount);
            initialValues.put("inv_name", doc.inv_name);
            initialValues.put("inv_street", doc.inv_street);
            initialValues.put("inv_street_no", doc.inv_street_no);

            initialValues.put("inv_flat_no", doc.inv_flat_no);
            initialValues.put("inv_zipcode", doc.inv_zipcode);
            initialValues.put("inv_city", doc.inv_city);
            initialValues.put("inv_city_name", doc.inv_city_name);
            // Nr dokumentu
            initialValues.put("receipt", doc.receipt);
            initialValues.put("doc_number", doc.number);

            // Nr identyfikacyjny NIP
            initialValues.put("taxno", doc.tax_no);

            mDb.insertOrThrow("deleted_documents_tab", null,
                    initialValues);
        } catch (Exception ex) {
            logErr("Zapis usunietego " + (doc.receipt == 1 ? "paragonu" : "faktury/wz") +
                    " nr. " + doc.number + ". " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Discounts for the project are returned sorted by level. No rows gives an empty array.
     */
    public Rabat[] getDiscounts(int projectId) {
        Cursor c = mDb.query("discounts_tab", null,
                "project_id = " + projectId, null, null, null, "level");
        Rabat[] discounts = new Rabat[c.getCount()];

        int levelIdx;
        int percentIdx;
        int typeIdx;
        if (c.moveToFirst()) {
            levelIdx = c.getColumnIndex("level");
            percentIdx = c.getColumnIndex("percent");
            typeIdx = c.getColumnIndex("type");
            int i = 0;
            do {
                String level = c.getString(levelIdx);
                float percent = c.getFloat(percentIdx);
                int type = c.getInt(typeIdx);
                discounts[i] = new Rabat(level, percent, type);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return discounts;
    }

    /**
     * Counts joined pairs, not distinct documents. Each document in the project is counted once
     * for every visit report at the same location that has status done or problem sending.
     */
    public int getNumberOfNotSentDocuments(int projectId) {
        int retVal = 0;
        String query = "select count(*) count " +
                " from " + "visit_reports_tab" + " tv, "
                + "documents_tab" + " td " +
                " where tv.project_id = " + projectId +
                " and tv.localization_id = td.localization_id " +
                "and tv.project_id = td.project_id " +
                "and (tv.status = " + (int) VisitReport.STATUS_DONE
                + " or tv.status = " + (int) VisitReport.STATUS_PROBLEM_SENDING + ");";
        Cursor c = mDb.rawQuery(query, null);
        if (c.moveToFirst()) {
            int countIdx = c.getColumnIndex("count");
            retVal = c.getInt(countIdx);
        }
        c.close();
        return retVal;
    }

}
