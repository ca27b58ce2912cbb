package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.PastDocument;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.sfa.datadefs.PastOrder;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.VisitReport;

import java.math.BigDecimal;
import java.util.List;

public class DBAdapter {

	private SQLiteDatabase mDb;

	/** Save answer on a POS for a simple question
	 * @param projectId
	 * @param localizationId
	 * @param posId
	 * @param questionId
	 * @param answerInt
	 * @param answerText
	 * @param reportId
	 * @param photoId
	 * @param organizationId
	 * @throws Exception 
	 */
	public void insertUpdateSimplePosQtyAndAnswers(int projectId, int localizationId, int posId,
			int questionId, int answerInt, String answerText, int reportId, int photoId, int organizationId) throws Exception {

		try {
			mDb.beginTransaction();
		
			ContentValues dataValues = new ContentValues();
			
			dataValues.clear();
			dataValues.put("answer_num", answerInt);
				
			// A null or empty text is not put, so an update keeps the stored answer_text and an
			// insert leaves the column at its default.
			if (answerText != null && answerText.length() > 0)
				dataValues.put("answer_text", answerText);
			
			// The existence check runs inside the transaction, so the check and the following
			// insert or update are committed together.
			if (!posAnswerExists(projectId, localizationId, posId, questionId, reportId))
			{
				dataValues.put("project_id", projectId);
				dataValues.put("localization_id", localizationId);
				dataValues.put("question_id", questionId);
				dataValues.put("pos_id", posId);
				dataValues.put("id_report", reportId);
				// Photo and organization ids are written only when the row is first created;
				// updates change just the answer columns.
				dataValues.put("id_photo", photoId);
				dataValues.put("org_id", organizationId);
			
				mDb.insertOrThrow("pos_answers_tab", null, dataValues);
			}
			else
			{
				// The row key is project, question, localization, POS and report; photoId and
				// organizationId take no part in matching.
				mDb.update("pos_answers_tab", dataValues, 
						"project_id=" + projectId 
						+ " AND question_id=" + questionId
						+ " AND localization_id=" + localizationId 
						+ " AND pos_id=" + posId
						+ " AND id_report=" + reportId,
						null);			
			}
		
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
		catch (Exception ex)
		{	
			// Ends the transaction without marking it successful, which rolls back the insert or
			// update before the exception is rethrown.
			mDb.endTransaction();
			logErr("Zapis ilosci i odpowiedzi do posow, projekt " + projectId + ", lokalizacja " + localizationId + ", id posu " + posId + " id pytania " + questionId + ". " + ex.getMessage());
			throw ex;
		}
	}
	
	public void insertUpdatePosQtyAndAnswers(int projectId, int localizationId, List<Question> questions) throws Exception {
		
		int listSize = questions.size();
		Question question = null;
		
		try
		{
			mDb.beginTransaction();

			ContentValues dataValues = new ContentValues();
			
			int i = 0;
			while (i < listSize)
			{
				question = questions.get(i);
			
				dataValues.clear();
				dataValues.put("answer_num", question.answerInt);
				// Unlike the single-answer save, answer_text is always put here, so a null text
				// overwrites the stored one on update.
				dataValues.put("answer_text", question.answerText);
	
				// For this bulk save, the question's id_group is used as the POS id and id_report
				// as the report id.
				if (!posAnswerExists(projectId, localizationId, question.id_group, question.id, question.id_report))
				{
					dataValues.put("project_id", projectId);
					dataValues.put("localization_id", localizationId);
					dataValues.put("id_report", question.id_report);
					dataValues.put("question_id", question.id);
					dataValues.put("pos_id", question.id_group);
				
					mDb.insertOrThrow("pos_answers_tab", null, dataValues);
				}
				else
				{
					mDb.update("pos_answers_tab", dataValues,
						"project_id=" + projectId + " AND question_id=" + question.id + " AND localization_id=" + localizationId + " AND pos_id=" + question.id_group + " AND id_report=" + question.id_report, null);
				}
	
				++i;
			}
			
			// Any failing question rolls back every question in the list, not only the one that
			// failed.
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}
		catch (Exception ex)
		{
			mDb.endTransaction();
			// question is still null when the failure happens before the first question is read,
			// for example in beginTransaction.
			logErr("Zapis ilosci i odpowiedzi do posow, projekt " + projectId + ", lokalizacja " + localizationId + ", id posu " + question.id_group + " id pytania " + question.id + ". " + ex.getMessage());
			throw ex;
		}
	}
	
	
	/** Check if pos-related answer exists
	 * @param projectId
	 * @param localizationId
	 * @param posId
	 * @param questionId
	 * @param reportId
	 * @return
	 */
	public boolean posAnswerExists(int projectId, int localizationId, int posId, int questionId, int reportId) {
		
		// Only the presence of a row matters; the distinct single column keeps the result small.
		Cursor cursor = mDb.query(true, "pos_answers_tab", new String[] { "project_id" },
				"project_id=" + projectId + " AND question_id=" + questionId + " AND localization_id=" + localizationId + " AND pos_id=" + posId + " AND id_report=" + reportId,
				null, null, null, null, null);
		
		int rowsCount = cursor.getCount();
		cursor.close();
		
		return (rowsCount != 0);
	}
	
	/** Delete POS-related answers for given localization
	 * @param projectId
	 * @param localizationId
	 */
	public void deletePosAnswers(int projectId, int localizationId) {
		
		mDb.delete("pos_answers_tab", "project_id=" + projectId + " AND localization_id=" + localizationId, null);
	}
	
	/** Check if quantities of POS exist for given localization
	 * @param projectId
	 * @param localizationId
	 * @return
	 */
	public boolean hasAnyPosQty(Integer projectId, Integer localizationId) {
	
		// Sums answer_num only over rows with question_id -6, so other POS answers never count;
		// COALESCE turns an empty match into 0, so no rows gives false.
		String sql = "SELECT COALESCE(SUM(answer_num), 0) AS sum FROM pos_answers_tab ans " +
				" WHERE ans.project_id = " + projectId +
				"  AND ans.localization_id = " + localizationId +
				"  AND ans.question_id = -6";
		Cursor cursor = mDb.rawQuery(sql, null);
		
		boolean val = false;
		
		if (cursor.moveToFirst()) {
			val = cursor.getInt(0) != 0;
		}
		
		cursor.close();
		
		return val;
	}
	
	/** Delete all user-gathered data.
	 * 
	 */
	public void deleteAllUserGatheredData() {
		
		// All deletes share one transaction, so either every table is cleared or none is. An
		// exception here skips endTransaction, leaving the transaction open.
		mDb.beginTransaction();
		
		mDb.delete("deleted_documents_tab", null, null);
		mDb.delete("document_temp_lines_tab", null, null);
		mDb.delete("document_lines_tab", null, null);
		mDb.delete("documents_tab", null, null);
		
		mDb.delete("order_lines_tab", null, null);
		mDb.delete("orders_tab", null, null);
		
		mDb.delete("general_answers_tab", null, null);
		mDb.delete("localization_answers_tab", null, null);
		mDb.delete("product_answers_tab", null, null);
		mDb.delete("photos_tab", null, null);
		mDb.delete("photos_deleted_tab", null, null);
		mDb.delete("gratis_answers_tab", null, null);
		mDb.delete("pos_answers_tab", null, null);
		
		mDb.delete("user_messages_tab", null, null);
		
		// delete localizations and towns with negative IDs
		mDb.delete("localizations_tab", "_id<0", null);
		mDb.delete("towns_tab", "_id<0", null);
		
		// delete all visit reports except those with "planned" status
		mDb.delete("visit_reports_tab", "status != " + (int) VisitReport.STATUS_PLANNED, null);
		
		mDb.delete("worktimes_tab", null, null);
		
		// delete local rules before deleting localizations and networks
		mDb.delete("localization_rules_tab", null, null);
		
		mDb.delete("localizations_tab", null, null);
		
		mDb.delete("network_rules_tab", null, null);
		mDb.delete("networks_tab", null, null);

		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}
	
	/** Check if any product questions defined for given project
	 * @param projectId
	 * @return
	 */
	public boolean productQuestionsExist(int projectId) {
		
		Cursor cursor = mDb.query(true, "questions_tab", new String[] { "_id" },
				"project_id=" + projectId + " AND question_for=1",
				null, null, null, null, null);
		
		int rowsCount = cursor.getCount();
		cursor.close();
		
		return (rowsCount != 0);
	}
	
	/** Check if any questions still have no answer.
	 * @param projectId
	 * @param localizationId
	 * @param gratisType
	 * @param idNetwork
	 * @param onlyRequired
	 * @return
	 */
	public boolean unansweredQuestionsExist(int projectId, int localizationId, int gratisType, Integer idNetwork, boolean onlyRequired) {
		
		Cursor cursor;
		String sql;
		String s1 = "";
		
		boolean useCustomLocalizationRules = localizationHasCustomRules(projectId, localizationId);
		
		if (onlyRequired)
		{
			s1 = " AND tq.required > 0 ";
		}
		
		// Localization rules take precedence over network rules; the network filter is used only
		// when the localization has no custom rules of its own.
		if (useCustomLocalizationRules)
		{
			sql = "select tq.* from questions_tab tq, localization_rules_tab tn "
					+ "where tq.project_id = tn.project_id and tq._id = tn.id_item "
					+ "and tn.item_type = " + LocalizationRule.TYPE_QUESTION + " "
					+ "and tq.project_id=" + projectId + " and tq.question_for=" + gratisType + s1 + " AND tq.read_only = 0 "
					+ " and tn.localization_id=" + localizationId + ";";
			
			cursor = mDb.rawQuery(sql, null);
		}
		else 
		{
			if (idNetwork != null)
			{
				sql = "select tq.* from questions_tab tq, network_rules_tab tn "
						+ "where tq.project_id = tn.project_id and tq._id = tn.id_item "
						+ "and tn.item_type = " + NetworkRule.TYPE_QUESTION + " "
						+ "and tq.project_id=" + projectId + " and tq.question_for=" + gratisType + s1 + " AND tq.read_only = 0 "
						+ " and tn.id_network=" + idNetwork + ";";
				
				cursor = mDb.rawQuery(sql, null);
			}
			else 
			{
				sql = "select tq._id from questions_tab tq "
						+ " where tq.project_id=" + projectId + " and tq.question_for=" + gratisType + s1 + " AND tq.read_only = 0 ;";
				
				cursor = mDb.rawQuery(sql, null);
			}			
		}
		
		int rowsCount = cursor.getCount();
		cursor.close();
		
		// No applicable questions means nothing can be unanswered, so the answer tables are not
		// read at all.
		if (rowsCount == 0)
			return false;
		
		// Only question_for values 1 to 4 map to an answer table; any other value leaves the table
		// name empty for the query below.
		String table = "";
		switch (gratisType)
		{
			case 1:
				table = "product_answers_tab";
				break;
			case 2:
				table = "gratis_answers_tab";
				break;
			case 3:
				table = "pos_answers_tab";
				break;
			case 4:
				table = "general_answers_tab";
				break;
			default:
				break;
		}
		
		// Any answer row for this project and localization counts, whatever its question_id, so a
		// single stored answer makes this return false even if other questions have none.
		cursor = mDb.query(true, table, new String[] { "question_id" },
				"project_id=" + projectId + " AND localization_id=" + localizationId,
				null, null, null, null, null);
		
		rowsCount = cursor.getCount();
		cursor.close();
		
		return (rowsCount == 0) ? true : false;
	}
	
	/** Check if any questions of given report still have no answer.
	 * @param projectId
	 * @param localizationId
	 * @param reportId
	 * @param gratisType
	 * @param idNetwork
	 * @param onlyRequired
	 * @return
	 */
	public boolean unansweredQuestionsExist(int projectId, int localizationId, int reportId, int gratisType, Integer idNetwork, boolean onlyRequired) {
		
		Cursor cursor;
		String sql;
		String s1 = "";
		
		boolean useCustomLocalizationRules = localizationHasCustomRules(projectId, localizationId);
		
		if (onlyRequired)
		{
			s1 = " AND tq.required > 0 ";
		}
		
		if (useCustomLocalizationRules)
		{
			sql = "select tq.* from questions_tab tq, localization_rules_tab tn "
					+ "where tq.project_id = tn.project_id and tq._id = tn.id_item "
					+ "and tn.item_type = " + LocalizationRule.TYPE_QUESTION + " "
					+ "and tq.project_id=" + projectId + " and tq.question_for=" + gratisType + s1 + " AND tq.read_only = 0 "
					+ " and tn.localization_id=" + localizationId + ";";
			
			cursor = mDb.rawQuery(sql, null);
		}
		else 
		{
			if (idNetwork != null)
			{
				sql = "select tq.* from questions_tab tq, network_rules_tab tn "
						+ "where tq.project_id = tn.project_id and tq._id = tn.id_item "
						+ "and tn.item_type = " + NetworkRule.TYPE_QUESTION + " "
						+ "and tq.project_id=" + projectId + " and tq.question_for=" + gratisType + s1 + " AND tq.read_only = 0 "
						+ " and tn.id_network=" + idNetwork + ";";
				
				cursor = mDb.rawQuery(sql, null);
			}
			else 
			{
				sql = "select tq._id from questions_tab tq "
						+ " where tq.project_id=" + projectId + " and tq.question_for=" + gratisType + s1 + " AND tq.read_only = 0 ;";
				
				cursor = mDb.rawQuery(sql, null);
			}			
		}
		
		int rowsCount = cursor.getCount();
		cursor.close();
		
		if (rowsCount == 0)
			return false;
		
		String table = "";
		switch (gratisType)
		{
			case 1:
				table = "product_answers_tab";
				break;
			case 2:
				table = "gratis_answers_tab";
				break;
			case 3:
				table = "pos_answers_tab";
				break;
			case 4:
				table = "general_answers_tab";
				break;
			default:
				break;
		}
		
		// Same check as the overload without a report, narrowed to answers stored under this
		// report id.
		cursor = mDb.query(true, table, new String[] { "question_id" },
				"project_id=" + projectId + " AND localization_id=" + localizationId + " AND id_report=" + reportId,
				null, null, null, null, null);
		
		rowsCount = cursor.getCount();
		cursor.close();
		
		return (rowsCount == 0) ? true : false;
	}
	
	/** Check if any unanswered questions of given QuestionType exists for given localization and network.
	 * If localization has custom questions prepared, check only those.
	 * @param projectId
	 * @param localizationId
	 * @param gratisType
	 * @param idNetwork
	 * @return
	 */
	public boolean unansweredQuestionsExist(int projectId, int localizationId, int gratisType, Integer idNetwork) {
		
		return unansweredQuestionsExist(projectId, localizationId, gratisType, idNetwork, false);
	}
	
	/** Save the given PastDocument and its lines(PastDocumentLines). Any existing document (with the same receipt and 
	 * full document number) will be overwritten.
	 * @param inv
	 */
	public void insertPastDocument(PastDocument inv) {
		
		// Deleting first makes this an overwrite: re-saving the same receipt and full number
		// replaces the header and all of its lines.
		deletePastDocument(inv.receipt, inv.number_full);
		
		ContentValues dataValues = new ContentValues();
		
		// insert main invoice fields
		dataValues.put("receipt", inv.receipt);
		dataValues.put("doc_number_full", inv.number_full);
		dataValues.put("project_id", inv.project_id);
		dataValues.put("localization_id", inv.localization_id);
		dataValues.put("draw_date", inv.draw_date);
		dataValues.put("sell_date", inv.sell_date);
		dataValues.put("payment_date", inv.payment_date);
		dataValues.put("payment_way", inv.payment_way);
		dataValues.put("net", inv.net_amount);
		dataValues.put("gross", inv.gross_amount);
		dataValues.put("inv_name", inv.inv_name);
		dataValues.put("inv_street", inv.inv_street);
		dataValues.put("inv_street_no", inv.inv_street_no);
		dataValues.put("inv_flat_no", inv.inv_flat_no);
		dataValues.put("inv_zipcode", inv.inv_zipcode);
		dataValues.put("inv_city_name", inv.inv_city_name);
		dataValues.put("taxno", inv.taxno);
		dataValues.put("is_paid", inv.is_paid);
		dataValues.put("overdue", inv.overdue);

		// insert returns -1 on failure rather than throwing, so a rejected header still lets its
		// lines be written.
		mDb.insert("past_documents_tab", null, dataValues);
		
		// insert invoice lines
		for (PastDocumentLine il : inv.document_lines) {

			dataValues = new ContentValues();
			dataValues.put("product_id", il.product_id);
			dataValues.put("product_name", il.product_name);
			dataValues.put("unit_name", il.unit_name);
			dataValues.put("receipt", inv.receipt);
			dataValues.put("doc_number_full", inv.number_full);
			dataValues.put("quantity", il.qty);
			// Discounts and price are stored as BigDecimal strings so no precision is lost;
			// getPastDocumentLines parses them back.
			dataValues.put("netto_discount", il.netto_discount.toString());
			dataValues.put("brutto_discount", il.brutto_discount.toString());
			dataValues.put("discount_price", il.discount_price.toString());
			dataValues.put("vat_rate", il.vat_rate);

			mDb.insert("past_document_lines_tab", null, dataValues);
		}
	}
	
	/** Delete given PastDocument and its PastDocument lines
	 * @param receipt
	 * @param docNumber
	 */
	public void deletePastDocument(int receipt, String docNumber) {

		mDb.delete("past_document_lines_tab", "receipt = ? AND doc_number_full = ? ",
				new String[] { receipt + "", docNumber });
		
		mDb.delete("past_documents_tab", "receipt = ? AND doc_number_full = ? ",
				new String[] { receipt + "", docNumber });
	}
	
	/** Save the given PastOrder and its lines(PastDocumentLines). Any existing order (with the same 
	 * order number) will be overwritten.
	 * @param po
	 */
	public void insertPastOrder(PastOrder po) {
		
		// Orders are keyed only by order number, so the same number under another project or
		// localization is also replaced.
		deletePastOrder(po.order_number);
		
		ContentValues dataValues = new ContentValues();
		
		// insert main order fields
		dataValues.put("doc_number", po.order_number);
		dataValues.put("project_id", po.project_id);
		dataValues.put("localization_id", po.localization_id);
		dataValues.put("notes", po.order_notes);
		dataValues.put("company", po.order_company);
		dataValues.put("email", po.order_email);
		dataValues.put("email_success", po.order_email_success);
		dataValues.put("net", po.net_amount);
		dataValues.put("gross", po.gross_amount);
		dataValues.put("date", po.order_date);
		
		mDb.insert("past_orders_tab", null, dataValues);
		
		// insert order lines
		for (PastDocumentLine il : po.document_lines) {

			dataValues = new ContentValues();
			dataValues.put("product_id", il.product_id);
			dataValues.put("product_name", il.product_name);
			dataValues.put("unit_name", il.unit_name);
			dataValues.put("doc_number", po.order_number);
			dataValues.put("quantity", il.qty);
			dataValues.put("netto_discount", il.netto_discount.toString());
			dataValues.put("brutto_discount", il.brutto_discount.toString());
			dataValues.put("discount_price", il.discount_price.toString());
			dataValues.put("vat_rate", il.vat_rate);

			mDb.insert("past_order_lines_tab", null, dataValues);
		}
	}
	
	/** Delete given PastOrder and its lines (PastDocumentLines)
	 * @param docNumber
	 */
	public void deletePastOrder(String docNumber) {

		mDb.delete("past_order_lines_tab", "doc_number = ? ", new String[] { docNumber });
		mDb.delete("past_orders_tab", "doc_number = ? ", new String[] { docNumber });
	}
	
	/** Delete all invoices, their lines, orders and their lines for
	 * given localization
	 * @param projectId
	 * @param localizationId
	 */
	public void deleteHistory(int projectId, int localizationId) {
		
		// Each document is deleted through deletePastDocument so that its lines go with it; those
		// lines carry no project or localization of their own.
		String sql = "SELECT * FROM past_documents_tab WHERE project_id = " + projectId + " AND localization_id = " + localizationId;
		Cursor cursor = mDb.rawQuery(sql, null);
		
		int cInnvoiceNumberFull = cursor.getColumnIndex("doc_number_full");
		int cInvoiceReceipt  = cursor.getColumnIndex("receipt");
		String innvoiceNumberFull;
		int innvoiceReceipt;
		
		while (cursor.moveToNext()) {
			innvoiceNumberFull = cursor.getString(cInnvoiceNumberFull);
			innvoiceReceipt = cursor.getInt(cInvoiceReceipt);
			
			deletePastDocument(innvoiceReceipt, innvoiceNumberFull);
		}
		
		cursor.close();
		
		sql = "SELECT * FROM past_orders_tab WHERE project_id = " + projectId + " AND localization_id = " + localizationId;
		cursor = mDb.rawQuery(sql, null);
		int cOrderNumber = cursor.getColumnIndex("doc_number");
		
		String orderNumber;
		while (cursor.moveToNext()) {
			orderNumber = cursor.getString(cOrderNumber);
			
			deletePastOrder(orderNumber);
		}
		
		cursor.close();
		
		// Clearing history marks the localization as not synced; updateHistory sets it back after
		// saving.
		updateLocHistorySyncStatus(projectId, localizationId, false);
	}
	
	/** Update the HISTORY_SYNCED field in given localization
	 */
	public void updateLocHistorySyncStatus(int projectId, int localizationId, boolean synced) {
		
		String s = " UPDATE localizations_tab SET history_synced = " + (synced ? "1" : "0")
				+ " WHERE project_id = " + projectId + " AND _id = " + localizationId;
		mDb.execSQL(s);
	}
	
	/** Save invoices and orders for given Localization 
	 * @param lh the LocalizationHistory (with all the info on invoices, orders and products)
	 */
	public void updateHistory(LocalizationHistory lh) {
		
		// Old history is removed first, so documents missing from the new data do not linger. None
		// of these steps share a transaction, so a failure midway leaves a partial history.
		deleteHistory(lh.project_id, lh.localization_id);
		
		// save all invoices
		if (lh.past_invoices != null)
		{
			for (PastDocument inv : lh.past_invoices) {
				
				// Incoming documents and orders are tagged with the history's project and
				// localization before saving, overriding any values they came with.
				inv.project_id = lh.project_id;
				inv.localization_id = lh.localization_id;
				
				insertPastDocument(inv);
			}
		}

		// save all orders
		if (lh.past_orders != null)
		{
			for (PastOrder po : lh.past_orders) {
				po.project_id = lh.project_id;
				po.localization_id = lh.localization_id;
				
				// Seconds are multiplied as long, e.g. 1700000000 s becomes 1700000000000 ms, so
				// no int overflow occurs.
				po.order_date = po.order_date * 1000L;				//convert 'time' received as seconds from 1970 year to java time in millis
				
				insertPastOrder(po);
			}
		}
		
		// mark as synced
		updateLocHistorySyncStatus(lh.project_id, lh.localization_id, true);
	}
	
	/** Get basic info on invoices for the given localization 
	 * @param projectId
	 * @param localizationId
	 * @return
	 */
	public PastDocument[] getPastDocuments(int projectId, int localizationId) {
		
		Cursor cursor = mDb.query("past_documents_tab", null, 
				"project_id=" + projectId + " AND localization_id=" + localizationId,
				null, null, null, "draw_date desc");
		// The array is sized from the row count, so it fills exactly and is empty when the
		// localization has no documents.
		PastDocument[] ia = new PastDocument[cursor.getCount()];
		
		int cReceipt = cursor.getColumnIndex("receipt");
		int cDocumentNumberFull = cursor.getColumnIndex("doc_number_full");
		int cGross = cursor.getColumnIndex("gross");
		int cIsPaid = cursor.getColumnIndex("is_paid");
		int cOverdue = cursor.getColumnIndex("overdue");
		
		int index = 0;
		if (cursor.moveToFirst()) 
		{
			do
			{
				ia[index] = new PastDocument();
				ia[index].receipt = cursor.getInt(cReceipt);
				ia[index].number_full = cursor.getString(cDocumentNumberFull);
				ia[index].gross_amount = cursor.getString(cGross);
				// Any stored value other than 1, including 0, reads as false.
				ia[index].is_paid = cursor.getInt(cIsPaid) == 1 ? true : false;
				ia[index].overdue = cursor.getInt(cOverdue) == 1 ? true : false; 
				
				++index;
			}
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return ia;
	}
	
	/** Get the PastDocument with the given receipt flag and full document number 
	 * @param receipt
	 * @param numberFull
	 * @return the document, or null if not found
	 */
	public PastDocument getPastDocument(int receipt, String numberFull) {
		
		Cursor cursor = mDb.query("past_documents_tab", null, 
				"receipt=" + receipt + " AND doc_number_full= ?",
				new String[] { numberFull }, null, null, null);
		
		// Only the first match is read; more than one row with the same receipt and number is not
		// expected, since insertPastDocument deletes before inserting.
		if (cursor.moveToNext() == false)
		{
			cursor.close();
			return null;
		}
		
		PastDocument it = new PastDocument();
		
		int cgeTOWN_NAME = cursor.getColumnIndex("inv_city_name");
				
		int cReceipt = cursor.getColumnIndex("receipt");
		int cDocumentNumberFull = cursor.getColumnIndex("doc_number_full");
		int cGross = cursor.getColumnIndex("gross");
		int cNet = cursor.getColumnIndex("net");
		int cDrawDate = cursor.getColumnIndex("draw_date");
		int cSellDate = cursor.getColumnIndex("sell_date");
		int cPaymentDate = cursor.getColumnIndex("payment_date");
		int cInvoiceCustomerName = cursor.getColumnIndex("inv_name");
		int cInvoiceCustomerAddressStreet = cursor.getColumnIndex("inv_street");
		int cInvoiceCustomerAddressStreetNumber = cursor.getColumnIndex("inv_street_no");
		int cInvoiceCustomerAddressZipcode = cursor.getColumnIndex("inv_zipcode");
		int cInvoiceCustomerTaxno = cursor.getColumnIndex("taxno");
		
		int cIsPaid = cursor.getColumnIndex("is_paid");
		int cOverdue  = cursor.getColumnIndex("overdue");
		
		it.receipt = cursor.getInt(cReceipt);
		it.number_full = cursor.getString(cDocumentNumberFull);
		it.gross_amount = cursor.getString(cGross);
		it.net_amount = cursor.getString(cNet);
		it.draw_date = cursor.getInt(cDrawDate);
		it.sell_date = cursor.getInt(cSellDate);
		it.payment_date = cursor.getInt(cPaymentDate);
		it.inv_city_name = cursor.getString(cgeTOWN_NAME);
		it.inv_name = cursor.getString(cInvoiceCustomerName);
		it.inv_street = cursor.getString(cInvoiceCustomerAddressStreet);
		it.inv_street_no = cursor.getString(cInvoiceCustomerAddressStreetNumber);
		it.inv_zipcode = cursor.getString(cInvoiceCustomerAddressZipcode);
		it.taxno = cursor.getString(cInvoiceCustomerTaxno);
		it.is_paid = cursor.getInt(cIsPaid) == 1 ? true : false;
		it.overdue = cursor.getInt(cOverdue) == 1 ? true : false; 
				
		cursor.close();
		
		return it;
	}
	
	/** Get all PastDocumentLines for a given PastDocument, sorted by product name.
	 * @param receipt
	 * @param documentNumberFull
	 * @return
	 */
	public PastDocumentLine[] getPastDocumentLines(int receipt, String documentNumberFull) {
		
		// The receipt is an int and is concatenated; the document number, a free string, is passed
		// as a bound argument.
		String sql = "SELECT * FROM past_document_lines_tab WHERE receipt = " + receipt + " AND doc_number_full = ?  ORDER BY product_name;";
		Cursor cursor = mDb.rawQuery(sql, new String[] { documentNumberFull });

		PastDocumentLine items[] = new PastDocumentLine[cursor.getCount()];
		
		PastDocumentLine il;
		int i = 0;
		
		while (cursor.moveToNext()) 
		{
			il = new PastDocumentLine();
			
			il.product_id = cursor.getInt(cursor.getColumnIndex("product_id"));
			il.product_name = cursor.getString(cursor.getColumnIndex("product_name"));
			
			// A null stored value makes new BigDecimal throw, so every line must have been saved
			// with all three amounts.
			il.brutto_discount = new BigDecimal(cursor.getString(cursor.getColumnIndex("brutto_discount")));
			// Values are rounded half-up to 2 decimals for display, e.g. 12.345 becomes 12.35 and
			// 12.344 becomes 12.34.
			il.brutto_discount = il.brutto_discount.setScale(2, BigDecimal.ROUND_HALF_UP);
			
			il.netto_discount  = new BigDecimal(cursor.getString(cursor.getColumnIndex("netto_discount")));
			il.netto_discount = il.netto_discount.setScale(2, BigDecimal.ROUND_HALF_UP);
			
			il.discount_price = new BigDecimal(cursor.getString(cursor.getColumnIndex("discount_price")));
			il.discount_price = il.discount_price.setScale(2, BigDecimal.ROUND_HALF_UP);
			
			il.vat_rate = cursor.getInt(cursor.getColumnIndex("vat_rate"));
			il.qty = cursor.getInt(cursor.getColumnIndex("quantity"));
			il.unit_name = cursor.getString(cursor.getColumnIndex("unit_name"));
			
			items[i++] = il;
		}
		
		cursor.close();
		
		return items;
	}
	
}
