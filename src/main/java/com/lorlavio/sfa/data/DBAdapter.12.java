package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Project;
import java.util.List;

public class DBAdapter {

	private SQLiteDatabase mDb;

	/**
	 * Lines go first, then the header, in one transaction. On any exception the transaction ends
	 * without being marked successful, so both deletes roll back together and nothing is thrown to
	 * the caller.
	 */
	public void deleteOrder(int id)
	{
		try
		{		
			mDb.beginTransaction();
			mDb.delete("order_lines_tab", "order_id=" + id, null);
			mDb.delete("orders_tab", "_id=" + id, null);
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (Exception ex) {
			mDb.endTransaction();
			logErr("Usuwanie zam\u00f3wia" + id);
		}
	}
	
	/**
	 * usuwa zamowienie z orders_tab oraz order_lines_tab określone przez projectId oraz localizationId
	 * oraz zwraca liczbę usuniętych zamówień 
	 */
	public int deleteOrders(int projectId, int localizationId)
	{
		Cursor cursor = null;
		
		try
		{		
			mDb.beginTransaction();
			
			cursor = mDb.query(false, "orders_tab", null, "project_id=" + projectId + " AND localization_id=" + localizationId, 
					null, null, null, null, null);
			
			// The early return leaves the transaction open without marking it successful.
			// endTransaction is never called on this path.
			if (cursor.getCount() == 0)
			{
				cursor.close();
				return 0;
			}
			
			// Each matching order's lines are deleted one by one by _id before the headers go. The
			// header delete below uses the project and localization filter, not these ids.
			if (cursor.moveToFirst())
			{
				do{
					int orderId;
					
					orderId = cursor.getInt(cursor.getColumnIndex("_id"));
					mDb.delete("order_lines_tab", "order_id=" + orderId, null);	
					
				} while (cursor.moveToNext());				
			}		
			cursor.close();
			
			// rowsDeleted counts header rows only. For example, 2 orders holding 5 lines between
			// them give 2.
			int rowsDeleted =  mDb.delete("orders_tab", "project_id=" + projectId + " AND localization_id=" + localizationId, null);

			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			
			return rowsDeleted;
		} catch (Exception ex)
		{
			if (cursor != null)
				cursor.close();
			mDb.endTransaction();
			logErr("Usuwanie zam\u00f3wie\u0144 podczas anulowania formatki wizyty: projekt" + projectId + " lok. " + localizationId);
		}
		return 0;
	}
	
	/**
	 * True when at least one line for this order and product exists. The distinct query over
	 * project_id only needs a non-zero count.
	 */
	public boolean orderLineExists(long orderId, final int productId)
	{
		boolean lineExists = false;
			
		Cursor cursor = mDb.query(true, "order_lines_tab", new String[] {"project_id"}, 
				"order_id=" + orderId + " AND product_id=" + productId, null, null, null, null, null);
		
		lineExists = cursor.getCount() != 0;
		cursor.close();		
		return lineExists;			
	}	
	
	/** Zapisuje naglowek zamowienia oraz linie z listy orderLines.
	 * jesli dane zamowienie zawiera juz orderLine o danym productId to updatuje jego ilosc i pozostale wartosci
	 * jesli dane zamowienie nie zawiera orderLine o danym productId to insertuje nowego orderLine
	 * 
	 * @param projectId
	 * @param localizationId
	 * @param order
	 * @param orderLines
	 * @throws Exception 
	 */
	public void insertUpdateOrderWithLines(int projectId, int localizationId, Order order, List<OrderLine> orderLines) throws Exception{
		int size;
		boolean isOrderHeaderUpdate = false;
		
		size = orderLines.size();
		OrderLine orderLine = null;
		Long l_orderId;
		
		try{
			mDb.beginTransaction();
			// isOrderHeaderUpdate flips only after the header call returns. The catch uses it to
			// say whether the header or a line failed.
			l_orderId = insertUpdateOrder(projectId, localizationId, order);
			isOrderHeaderUpdate = true;
			
			ContentValues cVal = new ContentValues();
			
			// cVal is reused across lines and cleared on each pass, so no values leak from the
			// previous line. order_id and product_id are the upsert key.
			for (int i = 0; i < size; i ++){
				orderLine = orderLines.get(i);
				cVal.clear();
				cVal.put("quantity"
						, orderLine.qty);
				cVal.put("order_id", l_orderId);
				cVal.put("order_product_discount", orderLine.discountInt);
				cVal.put("project_id", projectId);
				cVal.put("localization_id", localizationId);
				// Existing lines, matched by order_id and product_id, are updated in place. Lines
				// present in the table but absent from orderLines are left as they are.
				if (!orderLineExists(l_orderId, orderLine.productId)){					
					cVal.put("order_id", l_orderId);	
					cVal.put("product_id", orderLine.productId);	
					mDb.insertOrThrow("order_lines_tab", null, cVal);
				}else{					
					mDb.update("order_lines_tab", cVal, "order_id=" + l_orderId + " AND product_id=" + orderLine.productId, null);
				}
			}	
			/* zapisuje emaile sklepu */
			deleteOrderShopEmails(l_orderId.intValue(), projectId, localizationId);
			if (order.shops != null && order.shops.length > 0)
			{
				for (String email: order.shops)
					insertOrderShopEmail(projectId, localizationId, l_orderId.intValue(), email);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			
		}
		catch (Exception e){
			mDb.endTransaction();
			
			if (!isOrderHeaderUpdate){
				logErr("Zapis naglowka zam\u00f3wienia" + ", projekt " + projectId + ", lokalizacja " + localizationId + ". " + e.getMessage());	
			}else{
				// orderLine is the last line that was attempted, which is the one that failed. If
				// the list was empty, orderLine is still null here.
				logErr("Zapis linii zam\u00f3wienia" + ", projekt " + projectId + ", lokalizacja " + localizationId + ", productId " + orderLine.productId + ". " + e.getMessage());
			}
		
			throw e;
		}
		
	}
	
	/**
	 * zwraca cursor zawierajacy wszystkie produkty dla orderHeader z polem OrderProductDiscount z order_lines_tab lub 0
	 * 	kolejnosc produktow jak w products_tab
	 * @param project
	 * @param loc
	 * @param headerOrderId
	 */
	public Cursor getOrderLines(Project project, Localization loc, Integer headerOrderId){		
		Cursor cursor;
		String sortString, id_orderSubmit;
		
		boolean isMarketingProductWithRules; 
		boolean isMarketingNetworkProduct;
		
		sortString = " ORDER BY tp.my_rowid";
		
		if (headerOrderId == null)
			id_orderSubmit =  "0";
		else
			id_orderSubmit = headerOrderId.toString();
		
		
		// marked comes from localization rules when this localization has its own rules. Otherwise
		// it comes from network rules for network projects with a non-zero id_network. Otherwise
		// it comes from products_tab.is_marked. Localization rules take precedence.
		isMarketingProductWithRules = localizationHasCustomRules(project.id, loc.id);
		isMarketingNetworkProduct = project.options.networkProject && loc.id_network != 0;
		
		String sqlQuery = 
			"SELECT tp.*, tu.name unit" + ", COALESCE(tol.quantity, 0) AS quantity" + ","
    			+ " COALESCE(tol.order_product_discount, 0) AS order_product_discount"
			    + (isMarketingProductWithRules ? (", COALESCE(tnm.id_item IS NOT NULL, 0)" + " marked") : 
		    	isMarketingNetworkProduct ? (", COALESCE(tnm.id_item IS NOT NULL, 0)" + " marked") : 
		    		", COALESCE(tp.is_marked, 0) marked")	
			+ " FROM "
				+ "products_tab tp JOIN units_tab tu ON tp.unit_id = tu._id"				
				+ " LEFT JOIN order_lines_tab tol ON tp.project_id = tol.project_id"
				+ " AND tp._id = tol.product_id AND tol.order_id = " + id_orderSubmit
				+ (isMarketingProductWithRules ? (" LEFT JOIN localization_rules_tab tnm " 
						+ " ON ( tp._id = tnm.id_item AND tnm.item_type" 
						+ " = " + LocalizationRule.TYPE_MARKED_PRODUCT 
						+ " AND tnm.project_id = tp.project_id"
						+ " AND tnm.localization_id = " + loc.id + " )" ) : 
				isMarketingNetworkProduct ? (" LEFT JOIN network_rules_tab tnm " 
						+ " ON ( tp._id = tnm.id_item AND tnm.item_type" 
						+ " = " + NetworkRule.TYPE_MARKED_PRODUCT 
						+ " AND tnm.project_id = tp.project_id"
						+ " AND tnm.id_network = " + loc.id_network + " )" ) : "")
			
			+ " WHERE tp.project_id = " + project.id
			+ " AND tp.id_report = 0"	
			+ sortString;
		
		cursor = mDb.rawQuery(sqlQuery, null);		
	
		return cursor;
	}



	/**
	 * uzywane w przypadku wyszukiwania
	 * @param projectId
	 * @param orderHeaderId
	 * @param needle
	 */
	public Cursor getOrderLinesFiltered(int projectId, int orderHeaderId, String needle){		
		Cursor cursor;
		String sortString;
		
		needle = needle.trim();
		sortString = " order by tp.my_rowid;";
		
		String sqlQuery = 
			"select tp.*, tu.name unit" + ", tol.quantity from " 
					+ "products_tab tp, units_tab tu "
				+ " left join order_lines_tab tol on ("
					+ "tp.project_id = tol.project_id and tp._id = tol.product_id = tol.trademark = tol.category"
					+ " and tol.localization_id = " + orderHeaderId + " )"
			+ " where tp.project_id = " + projectId 
				+ " and tp.unit_id = tu._id"
				+ " and (tp.name_search like ? or (tp.ean) like (?))"
			+ sortString;
		
		cursor = mDb.rawQuery(sqlQuery, new String[] {"%" + simplyfyString(needle) + "%", "%" + needle + "%"});		
	
		return cursor;
	}


	/**
	 * ZWRACA KURSOR ZE WSZYSTKIMI PRODUKTAMI ISTNIEJĄCYMI W ORDER (ILOŚĆ > 0). UŁOŻONE WŁAŚNIE WG KOLEJNOŚCI DODANIA DO TABELI
	 * @param orderHeaderId
	 */
	public Cursor getOrderLinesAllExisting(int orderHeaderId){
		Cursor cursor;
		String sortString;
		
		sortString = " order by rowid;";
		
		String sqlQuery = 
			"select product_id, quantity from order_lines_tab "
			+ "where order_id = " + orderHeaderId + " "
				+ " and quantity > 0" + sortString;
		
		cursor = mDb.rawQuery(sqlQuery, null);
		
		return cursor;
			
	}

	/**
	 * insertuje adres email sklepu dla zamówienia orderId
	 */
	public void insertOrderShopEmail(int projectId, int localizationId, int orderId, String email)
	{
		try {
			ContentValues signedUpForOrderConfirmation = new ContentValues();
			signedUpForOrderConfirmation.put("order_id", orderId);
			signedUpForOrderConfirmation.put("project_id", projectId);
			signedUpForOrderConfirmation.put("localization_id", localizationId);
			signedUpForOrderConfirmation.put("email", email);
			
			mDb.insertOrThrow("order_emails_tab", null, signedUpForOrderConfirmation);
		} catch (Exception e) {
			logErr("Zapis emaila do sklepu dla danego zam\u00f3wienia" + ", projekt " + projectId + ", lokalizacja " + localizationId + ", zam\u00f3wienie " + orderId + ". " + e.getMessage());
		}
	}

	/**
	 * zwraca listę adresów emailowych do zamówienia
	 */
	public String[] getOrderShopEmails(int projectId, int localizationId, int orderId)
	{
		// Results follow the cursor order with no ORDER BY. An order without emails yields an
		// empty array, not null.
		String query = "SELECT * FROM order_emails_tab WHERE project_id = " + projectId 
							+ " AND localization_id = " + localizationId + " AND order_id = " + orderId;
		String[] results;
		Cursor cursor;
		
		cursor = mDb.rawQuery(query, null);
		results = new String[cursor.getCount()];
		
		int i = 0;
		while (cursor.moveToNext())
		{
			results[i] = cursor.getString(cursor.getColumnIndex("email"));
			i ++;
		}		
		
		cursor.close();
		return results;
	}

	public void deleteOrderShopEmails(int orderId, int projectId, int localizationId){
		try {
			mDb.delete("order_emails_tab", "project_id = " + projectId + " AND localization_id = " + localizationId + " AND order_id = " + orderId, null);
		} catch (Exception ex) {
			logErr("Usuwanie emaili zamowienia " + orderId);
		}
	}
	
	/* DOCUMENTS */
	public boolean documentExists(int receipt, int number) {
		boolean documentExists = false;
		String WHERE = "receipt=" + receipt 
				+ " AND doc_number=" + number;
		
		Cursor cursor = mDb.query(true, "documents_tab", new String[] {"doc_number"}, WHERE, null, null, null, null, null);
		
		documentExists = cursor.getCount() != 0;
		
		cursor.close();
		
		return documentExists;
	}

	public void insertUpdateDocumentHeader(Document doc) throws Exception {
		
		try {
			ContentValues args = new ContentValues();
			args.put("doc_number_full", doc.numberFull);
			args.put("project_id", doc.projectId);
			args.put("localization_id", doc.locId);
			args.put("draw_date", doc.drawDate);
			args.put("actual_creation_date", doc.actualCreationDate);
			args.put("sell_date", doc.sellDate);
			args.put("payment_date", doc.paymentDate);
			args.put("payment_way", doc.paymentWay);
			args.put("payment_term", doc.paymentTerm);
			args.put("col_shop_was_edited", doc.shopWasEdited);
			args.put("status", doc.status);
			args.put("discount_rate", doc.discountRate);
			args.put("net", doc.netAmount);
			args.put("gross", doc.grossAmount);
			
			args.put("inv_name", doc.inv_name);
			args.put("inv_street", doc.inv_street);
			args.put("inv_street_no", doc.inv_street_no);
			args.put("inv_flat_no", doc.inv_flat_no);
			args.put("inv_zipcode", doc.inv_zipcode);
			args.put("inv_city", doc.inv_city);
			args.put("inv_city_name", doc.inv_city_name);
			args.put("taxno", doc.tax_no);
			
			// receipt and doc_number are written only on insert. An update never changes the key
			// of an existing row.
			if (!documentExists(doc.receipt, doc.number))
			{				
				args.put("receipt", doc.receipt);
				args.put("doc_number", doc.number);
				
				mDb.insertOrThrow("documents_tab", null, args);
			} else {
				String WHERE = "receipt=" + doc.receipt 
						+ " AND doc_number=" + doc.number;
				mDb.update("documents_tab", args, WHERE, null);
			}
		} catch (Exception e) {
			logErr("Zapis " + ((doc.receipt == 1) ? "paragonu" : "faktury/WZ") + " nr. " + doc.number + ". " + e.getMessage());
			
			throw e;
		}
	}
	
	/**
	 * net and gross are stored as strings, the same as in the header upsert.
	 */
	public void updateDocumentHeaderSummaries(int receipt, int number, String net, String gross) {
		
		ContentValues args = new ContentValues();
		args.put("net", net);
		args.put("gross", gross);
		
		String WHERE = "receipt=" + receipt
				+ " AND doc_number=" + number;

		mDb.update("documents_tab", args, WHERE, null);	
	}

	/**
	 * Returns null when no row has this key. The cursor is closed on both paths.
	 */
	public Document getDocument(int receipt, int number) {
		Document doc;
		Cursor c;
		
		String WHERE = "receipt=" + receipt
				+ " AND doc_number=" + number;
		
		c = mDb.query("documents_tab", null, WHERE, null, null, null, null);
		
		if (c.moveToFirst()) {
			String doc_number_full = c.getString(c.getColumnIndex("doc_number_full"));
			int project_id = c.getInt(c.getColumnIndex("project_id"));
			int localization_id = c.getInt(c.getColumnIndex("localization_id"));
			long draw_date = c.getLong(c.getColumnIndex("draw_date"));
			long actualCreationDate = c.getLong(c.getColumnIndex("actual_creation_date"));
			long sell_date = c.getLong(c.getColumnIndex("sell_date"));
			long payment_date = c.getLong(c.getColumnIndex("payment_date"));
			int payment_way = c.getInt(c.getColumnIndex("payment_way"));
			int payment_term = c.getInt(c.getColumnIndex("payment_term"));
			boolean shopWasEdited = c.getInt(c.getColumnIndex("col_shop_was_edited")) > 0;	
			int status = c.getInt(c.getColumnIndex("status"));
			int discountRate = c.getInt(c.getColumnIndex("discount_rate"));
			String net = c.getString(c.getColumnIndex("net"));
			String gross = c.getString(c.getColumnIndex("gross"));
			
			String inv_name = c.getString(c.getColumnIndex("inv_name"));		
			String inv_street = c.getString(c.getColumnIndex("inv_street"));		
			String inv_street_no = c.getString(c.getColumnIndex("inv_street_no"));	
			String inv_flat_no = c.getString(c.getColumnIndex("inv_flat_no"));
			String inv_zipcode = c.getString(c.getColumnIndex("inv_zipcode"));
			int inv_city = c.getInt(c.getColumnIndex("inv_city"));
			String inv_city_name = c.getString(c.getColumnIndex("inv_city_name"));
			String tax_no = c.getString(c.getColumnIndex("taxno"));
			
			
			c.close();
			
			doc = new Document(receipt, number, doc_number_full, project_id,
					localization_id, draw_date, sell_date, payment_date, 
					payment_way, payment_term, shopWasEdited, status, discountRate, net, gross,
					inv_name, inv_street, inv_street_no, inv_flat_no, inv_zipcode, inv_city, inv_city_name, tax_no,
					actualCreationDate);
			
			return doc;
		} else {
			c.close();
			return null;
		}
	}

	/**
	 * Only receipt, number, number, gross and status are filled in. The other Document fields keep
	 * their defaults. Newest documents come first.
	 */
	public Document[] getDocuments(int projectId, int localizationId) {
		Document[] docs;
		Cursor c;
		
		String WHERE = "project_id=" + projectId + " AND "
						+ "localization_id=" + localizationId;
		
		c = mDb.query("documents_tab", null, WHERE, null, null, null, "actual_creation_date desc");
		
		docs = new Document[c.getCount()];
		
		if (c.moveToFirst()) {
			int i = 0;
			do {
				int receipt = c.getInt(c.getColumnIndex("receipt"));
				int number = c.getInt(c.getColumnIndex("doc_number"));
				String numberFull = c.getString(c.getColumnIndex("doc_number_full"));
				String gross = c.getString(c.getColumnIndex("gross"));
				int status = c.getInt(c.getColumnIndex("status"));
				
				docs[i] = new Document();
				
				docs[i].receipt = receipt;
				docs[i].number = number;
				docs[i].numberFull = numberFull;
				docs[i].grossAmount = gross;
				docs[i].status = status;
				
				i++;
			} while (c.moveToNext());
		}
		
		c.close();
		
		return docs;
	}

	public int setDocumentStatus(int receipt, int number, int status) {
		
		ContentValues args = new ContentValues();
		args.put("status", status);
		
		String WHERE = "receipt=" + receipt
				+ " AND doc_number=" + number;

		int updateCount = mDb.update("documents_tab", args, WHERE, null);
		return updateCount;
	}
	
	/**
	 * An aggregate query always returns one row. When no document matches, max is NULL and getInt
	 * reads 0, so the next number can be result + 1, giving 1.
	 */
	public int getLastDocNo(int receipt) {
		int result = 0;
		
		Cursor c = mDb.query("documents_tab", new String[] {"max (doc_number) max_no"}, 
				"receipt=" + receipt, null, null, null, null);
		
		if (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("max_no"));
			c.close();
		} else {
			c.close();
		}
		
		return result;
	}


	/**
	 * zwraca maksymalny nr. dokumentu (paragonu/faktury) z przypisanym projectId
	 */
	public int getLastDocNo(int receipt, int projectId) {
		int result = 0;
		
		Cursor c = mDb.query("documents_tab", new String[] {"max (doc_number) max_no"}, 
				"receipt=" + receipt + " AND project_id=" + projectId, null, null, null, null);
		
		if (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("max_no"));
			c.close();
		} else {
			c.close();
		}
		
		return result;
	}

	/**
	 * The null branch is never reached, because the aggregate always returns a row. With no
	 * documents, this returns 0 rather than null.
	 */
	public Long getLastDocDrawDate(int receipt) {
		long result = 0;
		
		Cursor c = mDb.query("documents_tab", new String[] {"max (draw_date) max_date"}, 
				"receipt=" + receipt, null, null, null, null);
		
		if (c.moveToFirst()) {
			result = c.getLong(c.getColumnIndex("max_date"));
			c.close();
		} else {
			c.close();
			return null;
		}
		
		return result;
	}
	
	/**
	 * When visitId is given, that visit is excluded from the max, so a visit re-saving itself does
	 * not count its own number. A null visitId scans every visit.
	 */
	public int getLastGratisWzNo(Integer visitId) {
		int result = 0;
		
		String WHERE = null;
		
		if (visitId != null) 
			WHERE = "_id != " + visitId;
		
		Cursor c = mDb.query("visit_reports_tab", new String[] {"max (wz_gratis_no) max_no"}, 
				WHERE, null, null, null, null);
		
		if (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("max_no"));
			c.close();
		} else {
			c.close();
		}
		
		return result;
	}
	
	public int getLastPosWzNo(Integer visitId) {
		int result = 0;
		
		String WHERE = null;
		
		if (visitId != null)
			WHERE = "_id != " + visitId;
		
		Cursor c = mDb.query("visit_reports_tab", new String[] {"max (wz_pos_no)" + " max_no"}, 
				WHERE, null, null, null, null);
		
		if (c.moveToFirst()) {
			result = c.getInt(c.getColumnIndex("max_no"));
			c.close();
		} else {
			c.close();
		}
		
		return result;
	}

	/* DOCUMENT LINES */
	public boolean documentLineExists(int receipt, int number, int productId) {
		boolean lineExists = false;
		String WHERE = "receipt=" + receipt 
						+ " AND doc_number=" + number
						+ " AND product_id=" + productId;
		
		Cursor cursor = mDb.query(true, "document_lines_tab", new String[] {"product_id"}, WHERE, null, null, null, null, null);
		
		lineExists = cursor.getCount() != 0;
		
		cursor.close();
		
		return lineExists;
	}
	
	/**
	 * Rebuilds the document's lines from the scratch table in one transaction: upsert the header,
	 * drop the old lines, copy every temp row, then empty the temp table. Any failure rolls
	 * everything back and is rethrown.
	 */
	public void insertUpdateDocumentWithLines(Document doc) throws Exception {
		Cursor cursor = null;
		
		try {
			mDb.beginTransaction();
			
			insertUpdateDocumentHeader(doc);
			
			String WHERE = "receipt=" + doc.receipt 
						+ " AND doc_number=" + doc.number;

			// Old lines are removed first, so products missing from the temp table do not survive.
			mDb.delete("document_lines_tab", WHERE, null);
			
			// The whole temp table is copied with no filter. It must hold only this document's
			// lines when this runs.
			cursor = mDb.query(false, "document_temp_lines_tab", null, null, null, null, null, null, null);
			
			int col_project_id       = cursor.getColumnIndex("project_id");
			int col_product_id       = cursor.getColumnIndex("product_id");
			int col_quantity         = cursor.getColumnIndex("quantity");
			int col_netto_discount   = cursor.getColumnIndex("netto_discount");
			int col_brutto_discount  = cursor.getColumnIndex("brutto_discount");
			int col_netto_base       = cursor.getColumnIndex("netto_base");
			int col_brutto_base      = cursor.getColumnIndex("brutto_base");
			int col_base_pice        = cursor.getColumnIndex("base_pice");
			int col_discount_price   = cursor.getColumnIndex("discount_price");
			int col_vat_rate         = cursor.getColumnIndex("vat_rate");
			
			String sCol_netto_discount = "";
			String sCol_brutto_discount = "";
			
			ContentValues args = new ContentValues();
			
			if (cursor.moveToFirst()) {
			
				do {
					sCol_netto_discount  = cursor.getString(col_netto_discount);
					sCol_brutto_discount = cursor.getString(col_brutto_discount);
					
					args.clear();
					
					args.put("receipt", doc.receipt);
					args.put("doc_number", doc.number);
					args.put("project_id", cursor.getInt(col_project_id));
					args.put("product_id", cursor.getInt(col_product_id));
					args.put("quantity", cursor.getInt(col_quantity));
					args.put("netto_discount", sCol_netto_discount);
					// The discount strings are stored as received and also parsed into *_val
					// floats. A null or non-numeric value makes parseFloat throw and aborts the
					// whole save.
					args.put("netto_discount_val", Float.parseFloat(sCol_netto_discount));
					args.put("brutto_discount", sCol_brutto_discount);
					args.put("brutto_discount_val", Float.parseFloat(sCol_brutto_discount));
					args.put("netto_base", cursor.getString(col_netto_base));
					args.put("brutto_base", cursor.getString(col_brutto_base));
					args.put("base_pice", cursor.getString(col_base_pice));
					args.put("discount_price", cursor.getString(col_discount_price));
					args.put("vat_rate", cursor.getInt(col_vat_rate));
					
					mDb.insertOrThrow("document_lines_tab", null, args);
				} while (cursor.moveToNext());				
			}
			
			cursor.close();
			
			// The temp table is cleared only on success. After a failure its rows remain and can
			// be retried.
			mDb.delete("document_temp_lines_tab", null, null);
			
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			
			
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			mDb.endTransaction();
			throw e;
		}
	}

}
