package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.VisitReport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter {
	private SQLiteDatabase mDb;

	/**
	 * This counts document and report pairs that share a localization and project, where the
	 * report was sent. A localization with several documents is counted once per document.
	 */
	public int getNumberOfSentDocuments(int idProject) {
        String queryStr =
                "select count(*) count " +
                " from visit_reports_tab tv, documents_tab td " +
                " where tv.project_id = "+ idProject +
                " and tv.localization_id = td.localization_id" +
                " and tv.project_id = td.project_id" +
                " and tv.status = "+ (int) VisitReport.STATUS_SENT + ";";

		Cursor cursor= mDb.rawQuery(queryStr, null);
        int returnVal = 0;
        if (cursor.moveToFirst())
            returnVal = cursor.getInt(cursor.getColumnIndex("count"));
        cursor.close();

        return returnVal;
	}
	
	/**
	 * The caller owns the returned cursor and must close it. Planned reports are left out, and the
	 * newest documents come first.
	 */
	public Cursor getDocumentsCursor(int idProject) {
        String queryStr =
                "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, " +
                "td.doc_number_full, td.gross, tv.status " +
                "from localizations_tab tl, documents_tab td, visit_reports_tab tv, towns_tab tt " +
                "where tl.project_id = tv.project_id " +
                "and tl._id = tv.localization_id " +
                "and tl.city_id = tt._id " +
                "and tl._id = td.localization_id " +
                "and tl.project_id = td.project_id " +
                "and tv.project_id = "+ idProject +
                " and tv.status != "+ (int) VisitReport.STATUS_PLANNED +
                " order by td.actual_creation_date desc;";
		
		return mDb.rawQuery(queryStr, null);
	}

    public Cursor getDocumentsAllProjectsCursor() {
        String queryStr =
                "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, " +
                        "td.doc_number_full, td.gross, tv.status " +
                        "from localizations_tab tl, documents_tab td, visit_reports_tab tv, towns_tab tt, projects_tab tp " +
                        "where tl.project_id = tv.project_id " +
                        "and tl._id = tv.localization_id " +
                        "and tl.city_id = tt._id " +
                        "and tl.project_id = tp._id " +
                        "and tl._id = td.localization_id " +
                        "and tl.project_id = td.project_id" +
                        " and tv.status != "+ (int) VisitReport.STATUS_PLANNED +
                        " order by td.actual_creation_date desc;";

        return mDb.rawQuery(queryStr, null);
    }

	/**
	 * This count spans all projects, and only reports that are not planned are included.
	 */
	public int getDocumentsNumber() {
        String queryStr =
                "select count(*) count " +
                " from documents_tab td, visit_reports_tab tv" +
                " where td.project_id = tv.project_id" +
                " and td.localization_id = tv.localization_id" +
                " and tv.status != "+ (int) VisitReport.STATUS_PLANNED +
                ";";

		Cursor cursor= mDb.rawQuery(queryStr, null);
		int returnVal = 0;
		if (cursor.moveToFirst())
			returnVal = cursor.getInt(cursor.getColumnIndex("count"));
		cursor.close();

		return returnVal;
	}
	
	public void insertUpdateDocumentLinesTemp(ArrayList<DocumentLine> lines) throws Exception {
		int num = lines.size();
		DocumentLine line = null;
		
		try {
			mDb.beginTransaction();
			
			// The draft table is emptied before the new lines are written, all inside one
			// transaction. A failed insert therefore rolls back the delete as well, and the
			// previous draft survives.
			mDb.delete("document_temp_lines_tab", null, null);
			ContentValues values = new ContentValues();

			for (int i=0; i < num; i++) {
				line = lines.get(i);
	            // Lines with zero or negative quantity are dropped, so the draft only ever holds
	            // lines with positive quantity.
	            if (line.qty > 0) {
					values.clear();
					values.put("product_id", line.productId);
					values.put("quantity", line.qty);
					values.put("project_id", line.projectId);
					// The amounts are stored as BigDecimal strings, which keeps their exact scale.
					// If any of these fields is null, this throws a NullPointerException and the
					// whole transaction rolls back.
					values.put("netto_discount", line.nettoDiscount.toString());
					values.put("brutto_discount", line.bruttoDiscount.toString());
					values.put("netto_base", line.nettoBase.toString());
					values.put("brutto_base", line.bruttoBase.toString());
					// The column is spelled base_pice. getDocumentLinesTemp reads it under that
					// exact name, so the two must be renamed together.
					values.put("base_pice", line.basePrice.toString());
					values.put("discount_price", line.discountPrice.toString());
					values.put("vat_rate", line.vatRate);

					mDb.insertOrThrow("document_temp_lines_tab", null, values);
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			
	    } catch(Exception e){
	    	mDb.endTransaction();
	    	// This can throw a NullPointerException when the failure happens before the first line
	    	// is read, because line is still null at that point. That exception would then replace
	    	// the original one.
	    	logErr("Zapis linii tymczasowej, productId "+ line.productId +
	    			". "+ e.getMessage());
	        throw e;
	    }
	}

	public Cursor getDocumentLinesTemp(int projectId) {
		// A product with no draft line still appears, because of the left join, with null draft
		// columns. Products are listed in my_rowid order.
		String queryStr = "select tp.*, tu._id unit_id, tu.name unit_name, tdl.quantity, tdl.netto_discount, tdl.brutto_discount, " +
                "tdl.netto_base, tdl.brutto_base, tdl.base_pice doc_line_base_price, tdl.discount_price " +
				"from products_tab tp, units_tab tu " +
				" left join document_temp_lines_tab tdl on (tp.project_id = tdl.project_id and tp._id = tdl.product_id)" +
				" where tp.project_id = " + projectId +
				" and tp.unit_id = tu._id" +
				" order by tp.my_rowid;";
		return mDb.rawQuery(queryStr, null);
	}

	public int getProductAvailableQtyWithTemp(int projectId, int productId) {
		int val = 0, sum1 = 0, sum2 = 0;

		Cursor cursor = mDb.query(false,
				"products_store_tab", new String[] {"quantity"},
				"project_id=" +projectId+ " AND _id=" +productId,
				null, null, null, null, null);
		if (cursor.moveToFirst())
			val = cursor.getInt(cursor.getColumnIndex("quantity"));
		cursor.close();

		// Grouping by project and product yields at most one row here. With no document lines
		// there is no row, so sum1 stays 0.
		cursor = mDb.query(false,
				"document_lines_tab", new String[] {"sum(quantity) sum"},
				"project_id=" +projectId+ " AND product_id=" +productId,
				null, "project_id, product_id", null, null, null);
		if (cursor.moveToFirst())
			sum1 = cursor.getInt(cursor.getColumnIndex("sum"));
		cursor.close();

		// The draft table is filtered by product only, not by project, and only the first row is
		// read. This relies on the draft holding lines of one project, which holds after
		// insertUpdateDocumentLinesTemp because it wipes the table before writing.
		cursor = mDb.query(false,
				"document_temp_lines_tab", new String[] {"quantity"},
				"product_id=" +productId,
				null, null, null, null, null);
		if (cursor.moveToFirst())
			sum2 = cursor.getInt(cursor.getColumnIndex("quantity"));
		cursor.close();

		// Stock left to allocate, e.g. 10 in store, 4 on saved document lines and 3 on the current
		// draft gives 3. The result can go negative, because no step caps it at zero.
		return val - sum1 - sum2;
	}

	public int[] getDocumentTaxRatesTemp() {
		Cursor cursor = mDb.query(true, 
				"document_temp_lines_tab", new String[] {"vat_rate"}, 
				"quantity>0", 
				null, "vat_rate", null, "vat_rate", null);

		// The array is sized from the row count, so an empty draft gives a zero-length array. The
		// distinct query plus group by yields each VAT rate once, in ascending order.
		int[] parray = new int[cursor.getCount()];
		int i = 0;

		if (cursor.moveToFirst()) {
            do {
            	parray[i++] = cursor.getInt(cursor.getColumnIndex("vat_rate"));
            } while(cursor.moveToNext());
        }
        cursor.close();

		return parray;
	}

	/**
	 * The rows go to getSummariesFromCursor, which takes ownership of the cursor.
	 */
	public BigDecimal[] getDocTaxRateSumariesTemp(int taxRate) {
		Cursor cursor = mDb.query(false,
				"document_temp_lines_tab", new String []{
                    "netto_discount", "brutto_discount"
                },
				"vat_rate="+ taxRate,
				null, null, null, null, null);
		return getSummariesFromCursor(cursor);
	}

	public BigDecimal[] getDocSummariesTemp() {
		Cursor cursor = mDb.query(false,
				"document_temp_lines_tab", new String []{
                        "netto_discount", "brutto_discount"
                },
                null, null, null, null, null, null);
		return getSummariesFromCursor(cursor);
	}

	public void clearDocLinesTemp() {
		mDb.delete("document_temp_lines_tab", null, null);
	}

    public Cursor getStoreProducts(int projectId) {
        String queryStr = "select tp.*, tu.name unit, ts.quantity" +
                " from products_tab tp, units_tab tu, products_store_tab ts " +
                " where tp.project_id = " + projectId +
                " and tp.unit_id = tu._id" +
                " and tp.project_id = ts.project_id" +
                " and tp._id = ts._id" +
                " and ts.quantity > 0 order by tp.my_rowid;";
        return mDb.rawQuery(queryStr, null);
    }

	public Bundle getProductSoldSummaryData(int idProject, int idProduct) {
		int qty = 0;
		float netto = 0;
		float brutto = 0;

		Cursor cursor = mDb.query(false,
				"document_lines_tab", new String []{
						"sum(quantity) qty", "sum(netto_discount_val) netto", "sum(brutto_discount_val) brutto",
				},
				"project_id=" +idProject+ " AND product_id=" +idProduct,
				null, "project_id, product_id", null, null, null);

		if (cursor.moveToFirst()) {
			qty = cursor.getInt(cursor.getColumnIndex("qty"));
			netto = cursor.getFloat(cursor.getColumnIndex("netto"));
			brutto = cursor.getFloat(cursor.getColumnIndex("brutto"));
		}
		cursor.close();

		Bundle bundle = new Bundle();
		bundle.putInt("qty", qty);
		bundle.putFloat("netto", netto);
		bundle.putFloat("brutto", brutto);
		return bundle;
	}

	/**
	 * Only order lines with positive quantity are summed per product. Products without such lines
	 * are left out because of the inner join. Note that the order lines are not filtered by
	 * project.
	 */
	public Cursor getOrderProducts(int projectId) {
        String queryStr = "SELECT p.*, u.name unit, SUM(ol.quantity) AS quantity" +
                " FROM products_tab p " +
                " JOIN units_tab u ON p.unit_id = u._id" +
                " JOIN order_lines_tab ol ON p._id = ol.product_id" +
                " WHERE p.project_id = " + projectId +
                " AND ol.quantity > 0" +
                " GROUP BY p._id" +
                " ORDER BY p.my_rowid" +
                ";";
        return mDb.rawQuery(queryStr, null);
    }

    public Cursor getGratisList(Project proj, Localization loc, int idReport) {
        // Localization rules win over network rules. Network rules apply only to network projects
        // whose localization has a nonzero network id. With neither, every gratis in the project
        // for this report is returned.
        boolean hasLocRule = localizationHasCustomRules(proj.id, loc.id);
		boolean hasNetRule = proj.options.networkProject && loc.id_network != 0;

        String queryStr =
                "select tg.* " +
                        " from gratiss_tab tg";
        if (hasLocRule) queryStr += ", localization_rules_tab tn";
        else if (hasNetRule) queryStr += ", network_rules_tab tn";

        queryStr += " where tg.project_id";
        if (hasLocRule) queryStr += " = tn.project_id";
		else if (hasNetRule) queryStr += " = tn.project_id";
		else queryStr += " = " + proj.id;
        // id_report is not prefixed with a table alias. It must stay unambiguous, so neither rule
        // table may gain a column with that name.
        queryStr += " AND id_report=" + idReport;

        if (hasLocRule)
            queryStr += " and tg._id = tn.id_item and tn.item_type = " + LocalizationRule.TYPE_GRATIS +
                    " and tg.project_id = " + proj.id +
                    " and tn.localization_id = " + loc.id;
        else if (hasNetRule)
            queryStr += " and tg._id = tn.id_item and tn.item_type = " + NetworkRule.TYPE_GRATIS +
					" and tg.project_id = " + proj.id +
					" and tn.id_network = " + loc.id_network;

		queryStr += " order by tg.my_rowid;";
        return mDb.rawQuery(queryStr, null);
    }

	public int getGratisAvailableQty(int projectId, int gratisId) {

		int val = 0, sum = 0;

		Cursor cursor = mDb.query(false,
				"gratis_store_tab", new String[] {"quantity"},
				"project_id=" +projectId+ " AND _id=" + gratisId,
				null, null, null, null, null);
		if (cursor.moveToFirst())
			val = cursor.getInt(cursor.getColumnIndex("quantity"));
		cursor.close();

		// question_id -5 holds the entered gratis quantity
		String queryStr =
                "SELECT COALESCE(SUM(answer_num), 0) AS sum" +
                        " FROM gratis_answers_tab ans " +
                        " WHERE ans.project_id = " + projectId +
                        " " +
                        " AND ans.gratis_id = " + gratisId +
                        " " +
                        " AND ans.question_id = -5";
		cursor= mDb.rawQuery(queryStr, null);
		if (cursor.moveToFirst())
			sum = cursor.getInt(cursor.getColumnIndex("sum"));
		cursor.close();

		return val - sum;
	}

    /**
     * This only zeroes the entered quantities. Other answers for the localization are kept.
     */
    public void deleteGratisEnteredQties(int projectId, int locId) {
        String queryStr =
                " UPDATE gratis_answers_tab SET answer_num = 0" +
                        " WHERE project_id = " + projectId +
                        " " +
                        " AND localization_id = " + locId +
                        " " +
                        " AND question_id = -5";
        mDb.execSQL(queryStr);
    }

	public Cursor getGratisQuestionsWithAnswers(int projectId, int locId, int gratisId, int idReport) {
		String queryStr =
                "select tq.*, ta.answer_num, ta.answer_text " +
                        "from questions_tab tq, gratis_answers_tab ta " +
                        "where tq.project_id = ta.project_id " +
                        "and tq._id = ta.question_id " +
                        "and tq.project_id="+ projectId +
				" and tq.question_for=2" +
				" and ta.localization_id=" + locId +
				" and ta.gratis_id=" + gratisId +
				" and ta.id_report=" + idReport +
				" and tq.id_report=" + idReport +
                        " order by tq.my_rowid;";

		return mDb.rawQuery(queryStr, null);
	}

	public Cursor getGratisQuestionsWithAnswersAll(int projectId, int locId) {
        String queryStr =
                "select tq.*, ta.answer_num, ta.answer_text, ta.gratis_id " +
                        "from questions_tab tq, gratis_answers_tab ta " +
                        "where tq.project_id = ta.project_id " +
                        "and tq._id = ta.question_id " +
                        "and tq.project_id="+ projectId +
                        " and tq.question_for=2" +
                        " and ta.localization_id=" + locId +
						" AND tq.id_report= ta.id_report" +
                        " order by tq.my_rowid;";

		return mDb.rawQuery(queryStr, null);
	}

    public Cursor getGratisQuestionsWithAnswersAll(int projectId, int locId, int idReport) {
        String queryStr =
                "select tq.*, ta.answer_num, ta.answer_text, ta.gratis_id " +
                        "from questions_tab tq, gratis_answers_tab ta " +
                        "where tq.project_id = ta.project_id " +
                        "and tq._id = ta.question_id " +
                        "and tq.project_id="+ projectId +
                        " and tq.question_for=2" +
                        " and ta.localization_id=" + locId +
                        " AND tq.id_report= ta.id_report" +
                        " and ta.id_report=" + idReport +
                        " order by tq.my_rowid;";

        return mDb.rawQuery(queryStr, null);
    }

    public boolean gratisAnswerExists(int idProject, int idLocalization, int idGratis,
                                      int questionId, int idReport) {
        int count = 0;
        // This is a plain count query. It runs inside the caller's transaction when one is open.
        Cursor cursor = mDb.query(true,
                "gratis_answers_tab", new String[] {"project_id"},
                "project_id=" + idProject + " AND question_id" +
                        "=" + questionId + " AND localization_id=" + idLocalization +
                        " AND gratis_id=" + idGratis +
                        " AND id_report=" + idReport,
                null, null, null, null, null);
        count = cursor.getCount();
        cursor.close();

        return count != 0;
    }

	public void insertUpdateSimpleGratisQtyAndAnswers(int idProject, int idLocalization, int idGratis,
                                                      int questionId, int answerInt, String answerStr,
                                            int idReport, int idPhoto, int idOrg) throws Exception {
		try {
			mDb.beginTransaction();
			ContentValues values = new ContentValues();
			values.clear();
			values.put("answer_num", answerInt);
			// An empty or null text leaves answer_text out. A new row then gets the column
			// default, and an update keeps the old text.
			if (answerStr != null && answerStr.length() > 0)
				values.put("answer_text", answerStr);

			// This check-then-write sequence is kept inside the transaction. Since the table is
			// not shown to have a unique key, that is what keeps one row per project, question,
			// localization, gratis and report.
			if (gratisAnswerExists(idProject, idLocalization, idGratis, questionId, idReport) == false) {
				values.put("project_id", idProject);
				values.put("localization_id", idLocalization);
				values.put("question_id", questionId);
				values.put("gratis_id", idGratis);
                values.put("id_report", idReport);
				values.put("id_photo", idPhoto);
				values.put("org_id", idOrg);
				mDb.insertOrThrow("gratis_answers_tab", null, values);
			} else {
				mDb.update("gratis_answers_tab", values, "project_id=" + idProject +
                        " AND question_id=" + questionId + " AND localization_id" +
                        "=" + idLocalization + " AND gratis_id=" + idGratis +
                        " AND id_report=" + idReport, null);
			}

			mDb.setTransactionSuccessful();
			mDb.endTransaction();

		} catch(Exception e){
			mDb.endTransaction();
			logErr("Zapis ilosci i odpowiedzi do gratisow, projekt "+ idProject +", lokalizacja "+ idLocalization +
					", id gratisu "+ idGratis +" id pytania "+ questionId +
					". "+ e.getMessage());
			throw e;
		}
	}

    public void insertUpdateGratisQtyAndAnswers(int projectId, int localizationId, List<Question> questions) throws Exception {
        int num = questions.size();
        Question question = null;

        try {
            mDb.beginTransaction();
            ContentValues values = new ContentValues();

            for (int i = 0; i < num; i++) {
                // id_group is stored as the gratis id, and each question carries its own report
                // id.
                question = questions.get(i);

                values.clear();
                values.put("answer_num", question.answerInt);
                // Unlike the single-answer variant, a null text is written as-is here, so an
                // update can clear the stored text.
                values.put("answer_text", question.answerText);

                if (gratisAnswerExists(projectId, localizationId, question.id_group, question.id,
                        question.id_report) == false) {
                    values.put("project_id", projectId);
                    values.put("localization_id", localizationId);
                    values.put("id_report", question.id_report);
                    values.put("question_id", question.id);
                    values.put("gratis_id", question.id_group);
                    mDb.insertOrThrow("gratis_answers_tab", null, values);
                } else {
                    mDb.update("gratis_answers_tab", values, "project_id=" + projectId +
                            " AND question_id=" + question.id + " AND localization_id" +
                            "=" + localizationId + " AND gratis_id=" + question.id_group +
                            " AND id_report=" + question.id_report, null);
                }
            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();

        } catch(Exception e){
            mDb.endTransaction();
            // When the failure happens before the first question is read, question is still null,
            // and this line throws a NullPointerException instead.
            logErr("Zapis ilosci i odpowiedzi do gratisow, projekt "+ projectId +", lokalizacja "+ localizationId +
                    ", id gratisu "+ question.id_group +" id pytania "+ question.id +
                    ". "+ e.getMessage());
            throw e;
        }
    }

    public void deleteGratisAnswers(int idProject, int idLocalization) {
        mDb.delete("gratis_answers_tab", "project_id=" +idProject+ " AND "+
                "localization_id="+ idLocalization, null);
    }

	/**
	 * This returns true when the entered gratis quantities for the localization add up to a
	 * nonzero total. Positive and negative entries that cancel out read as none.
	 */
	public boolean hasAnyGratisQty(Integer projectId, Integer locId) {
		boolean hasAnyValue = false;

		String queryStr =
				"SELECT COALESCE(SUM(answer_num), 0) AS sum" +
						" FROM gratis_answers_tab ans " +
						" WHERE ans.project_id = " + projectId +
						" " +
						" AND ans.localization_id = " + locId +
						" " +
						" AND ans.question_id = -5";
		Cursor cursor = mDb.rawQuery(queryStr, null);
		if (cursor.moveToFirst()) {
			hasAnyValue = cursor.getInt(0) != 0;
		}
		cursor.close();

		return hasAnyValue;
	}

    //region pos
	public Cursor getPosList(Project proj, Localization loc, int idReport) {
        // This follows the same rule precedence as getGratisList: localization rules first, then
        // network rules, then the whole project.
        boolean hasLocRule = localizationHasCustomRules(proj.id, loc.id);
        boolean hasNetRule = proj.options.networkProject && loc.id_network != 0;

        String queryStr =
                "select tg.* " +
                        " from poss_tab tg";
        if (hasLocRule) queryStr += ", localization_rules_tab tn";
		else if (hasNetRule) queryStr += ", network_rules_tab tn";

        queryStr += " where tg.project_id";
        if (hasLocRule) queryStr += " = tn.project_id";
		else if (hasNetRule) queryStr += " = tn.project_id";
		else queryStr += " = " + proj.id;
        queryStr += " AND id_report=" + idReport;

        if (hasLocRule)
            queryStr += " and tg._id = tn.id_item and tn.item_type = " + LocalizationRule.TYPE_POS +
					" and tg.project_id = " + proj.id +
                    " and tn.localization_id = " + loc.id;
		else if (hasNetRule)
			queryStr += " and tg._id = tn.id_item and tn.item_type = " + NetworkRule.TYPE_POS +
					" and tg.project_id = " + proj.id +
					" and tn.id_network = " + loc.id_network;

		queryStr += " order by tg.my_rowid;";
        return mDb.rawQuery(queryStr, null);
    }

	public int getPosAvailableQty(int projectId, int posId) {

		int val = 0, sum = 0;

		Cursor cursor = mDb.query(false,
				"pos_store_tab", new String[] {"quantity"},
				"project_id=" +projectId+ " AND _id=" + posId,
				null, null, null, null, null);
		if (cursor.moveToFirst())
			val = cursor.getInt(cursor.getColumnIndex("quantity"));
		cursor.close();

		// question_id -6 holds the entered POS quantity
		String queryStr =
				"SELECT COALESCE(SUM(answer_num), 0) AS sum" +
						" FROM pos_answers_tab ans " +
						" WHERE ans.project_id = " + projectId +
						" " +
						" AND ans.pos_id = " + posId +
						" " +
						" AND ans.question_id = -6";
		cursor= mDb.rawQuery(queryStr, null);
		if (cursor.moveToFirst())
			sum = cursor.getInt(cursor.getColumnIndex("sum"));
		cursor.close();

		return val - sum;
	}

	public void deletePosEnteredQties(int projectId, int locId) {
		String queryStr =
				" UPDATE pos_answers_tab SET answer_num = 0" +
						" WHERE project_id = " + projectId +
						" " +
						" AND localization_id = " + locId +
						" " +
						" AND question_id = -6";
		mDb.execSQL(queryStr);
	}

	public Cursor getPosQuestionsWithAnswers(int projectId, int locId, int posId, int idReport) {
		String queryStr =
                "select tq.*, ta.answer_num, ta.answer_text " +
                        "from questions_tab tq, pos_answers_tab ta " +
                        "where tq.project_id = ta.project_id " +
                        "and tq._id = ta.question_id " +
                        "and tq.project_id="+ projectId +
				" and tq.question_for=3" +
				" and ta.localization_id=" + locId +
				" and ta.pos_id=" + posId +
				" and ta.id_report=" + idReport +
				" and tq.id_report=" + idReport +
                        " order by tq.my_rowid;";

		return mDb.rawQuery(queryStr, null);
	}

	public Cursor getPosQuestionsWithAnswersAll(int projectId, int locId) {
        String queryStr =
                "select tq.*, ta.answer_num, ta.answer_text, ta.pos_id " +
                        "from questions_tab tq, pos_answers_tab ta " +
                        "where tq.project_id = ta.project_id " +
                        "and tq._id = ta.question_id " +
                        "and tq.project_id="+ projectId +
                        " and tq.question_for=3" +
                        " and ta.localization_id=" + locId +
						" AND tq.id_report= ta.id_report" +
                        " order by tq.my_rowid;";

		return mDb.rawQuery(queryStr, null);
	}

	public Cursor getPosQuestionsWithAnswersAll(int projectId, int locId, int idReport) {
		String queryStr =
				"select tq.*, ta.answer_num, ta.answer_text, ta.pos_id " +
						"from questions_tab tq, pos_answers_tab ta " +
						"where tq.project_id = ta.project_id " +
						"and tq._id = ta.question_id " +
						"and tq.project_id="+ projectId +
						" and tq.question_for=3" +
						" and ta.localization_id=" + locId +
						" AND tq.id_report= ta.id_report" +
						" and ta.id_report=" + idReport +
						" order by tq.my_rowid;";

		return mDb.rawQuery(queryStr, null);
	}
	//endregion
}
