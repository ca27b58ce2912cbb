package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.Gratis;
import com.lorlavio.sfa.datadefs.Pos;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.StoreItem;
import java.util.ArrayList;

public class DBAdapter {

	private SQLiteDatabase mDb;
	private boolean mFirstSynchronization = false;

	/**
	 * Upserts one batch of report products in a single transaction. Rows are matched on project,
	 * _id and id_report. A row whose exists flag is false is deleted, and any other row is
	 * inserted or updated. An empty list commits with no change.
	 */
	public void insertReportProducts(int projectId, ArrayList<Product> products) throws Exception {
		Product product = null;
		try {
			final int n = products.size();
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			for(int i = 0; i < n; i++) {

				product = products.get(i);
				if(!product.exists) {
					mDb.delete("products_tab",
							"_id" + "=" + product.id + " AND "
									+ "project_id" + "=" + projectId + " AND "
									+ "id_report" + "=" + product.id_report,
							null);
				} else {
					// The same ContentValues is reused for every row. Clearing it stops my_rowid,
					// set by an earlier insert, from reaching an update and overwriting that row's
					// stored position.
					values.clear();
					values.put("project_id", projectId);
					values.put("_id", product.id);
					values.put("id_report", product.id_report);
					values.put("name", product.name);
					values.put("unit_id", product.unit);
					values.put("client_id", product.id_client);
					values.put("ean", product.ean);
					values.put("base_pice", product.base_price);
					values.put("vat_rate", product.vat);
					values.put("is_marked", product.is_marked);
					values.put("trademark", product.trademark);
					values.put("category", product.category);
					// img is written as an explicit null, so an update clears an image that was
					// stored before.
					if(product.imgFileName != null)
						values.put("img", product.imgFileName);
					else
						values.putNull("img");
					if(product.description != null)
						values.put("description", product.description);
					else
						values.putNull("description");
					values.put("name_search", simplyfyString(product.name));
					// During the first synchronization the existence query is skipped and every
					// row is inserted. A duplicate key in that batch then throws and rolls back
					// the whole batch.
					if (mFirstSynchronization || !productReportExists(projectId, product.id, product.id_report)) {
						// my_rowid stores the row's position in the incoming batch, for example 0
						// for the first item. Only inserts set it, so updated rows keep their
						// earlier position.
						values.put("my_rowid", i);
						mDb.insertOrThrow("products_tab", null, values);
					} else {
						mDb.update("products_tab", values,
								"project_id" + "=" + projectId + " AND "
										+ "_id" + "=" + product.id + " AND "
										+ "id_report" + "=" + product.id_report, null);
					}
				}
			}
			// Marking the transaction successful before ending it is what commits the batch.
			// Ending it without this mark rolls every delete and insert back.
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			// Ending the transaction without marking it successful undoes every row of the batch,
			// including the deletes. The exception is then rethrown to the caller.
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Product project_id "+projectId+", id "+product.id);
			throw e;
		}
	}
	public void deletePos(int projectId)
	{
		mDb.delete("poss_tab", "project_id" + "=" + projectId, null);
	}
	/**
	 * Returns true when at least one poss_tab row has this project and _id, whatever its id_report
	 * is.
	 */
	public boolean posExists(int projectId, int productId) {
		Cursor cur = mDb.query(true, "poss_tab", new String[] {"_id"},
				"project_id" + "=" + projectId
						+ " AND "+"_id"+"="+productId, null, null, null, null,
				null);
		int i = cur.getCount();
		cur.close();
		if (i == 0)
			return false;
		else
			return true;
	}
	/**
	 * Like posExists, but id_report must also match, which is the key used by the report upsert.
	 */
	public boolean posReportExists(int projectId, int posId, int idReport) {
		Cursor cur = mDb.query(true, "poss_tab", new String[] {"_id"},
				"project_id" + "=" + projectId
						+ " AND "+"_id"+"="+posId
						+" AND "+"id_report"+"="+idReport, null, null, null, null,
				null);
		int i = cur.getCount();
		cur.close();
		if (i == 0)
			return false;
		else
			return true;
	}
	/**
	 * Upserts poss_tab rows keyed by project and _id only, ignoring id_report. The rules otherwise
	 * match insertReportProducts: delete when exists is false, and all of it in one transaction.
	 */
	public void insertPoses(int projectId, Pos[] posess) throws Exception {
		final int n = posess.length;
		Pos pos = null;

		try {
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			pos = null;
			for(int i = 0; i < n; i++) {

				pos = posess[i];
				if(!pos.exists) {
					mDb.delete("poss_tab", "_id" + "=" + pos.id + " AND "
							+ "project_id" + "=" + projectId, null);
				} else {
					values.clear();
					values.put("project_id", projectId);
					values.put("_id", pos.id);
					values.put("name", pos.name);
					values.put("client_id", pos.id_client);
					values.put("name_search", simplyfyString(pos.name));
					if (mFirstSynchronization || !posExists(projectId, pos.id)) {
						// The batch index is kept as the display order for new rows only.
						values.put("my_rowid", i);
						mDb.insertOrThrow("poss_tab", null, values);
					} else {
						mDb.update("poss_tab", values, "project_id" + "=" + projectId
								+ " AND " + "_id" + "=" + pos.id, null);
					}
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Product project_id "+ projectId + ", id " + pos.id);
			throw e;
		}
	}
	/**
	 * The report variant matches on id_report as well, so the same _id can hold one row per
	 * report.
	 */
	public void insertReportPoses(int projectId, ArrayList<Pos> posess) throws Exception {
		Pos pos = null;
		try {
			final int n = posess.size();
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			for(int i = 0; i < n; i++) {

				pos = posess.get(i);
				if(!pos.exists) {
					mDb.delete("poss_tab", "_id" + "=" + pos.id + " AND "
							+ "project_id" + "=" + projectId + " AND "
							+ "id_report" + "=" + pos.id_report,
							null);
				} else {
					values.clear();
					values.put("project_id", projectId);
					values.put("_id", pos.id);
					values.put("id_report", pos.id_report);
					values.put("name", pos.name);
					values.put("client_id", pos.id_client);
					values.put("name_search", simplyfyString(pos.name));
					if (mFirstSynchronization || !posReportExists(projectId, pos.id, pos.id_report)) {
						values.put("my_rowid", i);
						mDb.insertOrThrow("poss_tab", null, values);
					} else {
						mDb.update("poss_tab", values, "project_id" + "=" + projectId
										+ " AND " + "_id" + "=" + pos.id + " AND "
										+ "id_report" + "=" + pos.id_report, null);
					}
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Product project_id "+projectId+", id "+pos.id);
			throw e;
		}
	}

	public void deleteGratis(int projectId)
	{
		mDb.delete("gratiss_tab", "project_id" + "=" + projectId, null);
	}
	/**
	 * Returns true when at least one gratiss_tab row has this project and _id, whatever its
	 * id_report is.
	 */
	public boolean gratisExists(int projectId, int productId) {
		Cursor cur = mDb.query(true,
				"gratiss_tab", new String[] {"_id"},
				"project_id" + "=" + projectId
						+ " AND "+"_id"+"="+productId, null, null, null, null,
				null);
		int i = cur.getCount();
		cur.close();
		if (i == 0)
			return false;
		else
			return true;
	}
	/**
	 * Like gratisExists, but id_report must also match, which is the key used by the report
	 * upsert.
	 */
	public boolean gratisReportExists(int projectId, int gratisId, int idReport) {
		Cursor cur = mDb.query(true,
				"gratiss_tab", new String[] {"_id"},
				"project_id" + "=" + projectId
						+ " AND "+"_id"+"="+ gratisId
						+" AND "+"id_report"+"="+idReport, null, null, null, null,
				null);
		int i = cur.getCount();
		cur.close();
		if (i == 0)
			return false;
		else
			return true;
	}
	/**
	 * Upserts gratiss_tab rows keyed by project and _id, with the same delete, insert and update
	 * rules as insertPoses.
	 */
	public void insertGratises(int projectId, Gratis[] gratises) throws Exception {
		final int n = gratises.length;
		Gratis gratis = null;

		try {
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			gratis = null;
			for(int i = 0; i < n; i++) {

				gratis = gratises[i];
				if(!gratis.exists) {
					mDb.delete("gratiss_tab", "_id" + "=" + gratis.id + " AND "
							+ "project_id" + "=" + projectId, null);
				} else {
					values.clear();
					values.put("project_id", projectId);
					values.put("_id", gratis.id);
					values.put("name", gratis.name);
					values.put("client_id", gratis.id_client);
					values.put("name_search", simplyfyString(gratis.name));
					if (mFirstSynchronization || !gratisExists(projectId, gratis.id)) {
						values.put("my_rowid", i);
						mDb.insertOrThrow("gratiss_tab", null, values);
					} else {
						mDb.update("gratiss_tab", values, "project_id" + "=" + projectId
								+ " AND " + "_id" + "=" + gratis.id, null);
					}
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Gratis project_id "+ projectId + ", id " + gratis.id);
			throw e;
		}
	}

	/**
	 * The report variant of insertGratises, keyed on project, _id and id_report.
	 */
	public void insertReportGratises(int projectId, ArrayList<Gratis> gratises) throws Exception {
		Gratis gratis = null;
		try {
			final int n = gratises.size();
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			for(int i = 0; i < n; i++) {

				gratis = gratises.get(i);
				if(!gratis.exists) {
					mDb.delete("gratiss_tab", "_id" + "=" + gratis.id + " AND "
							+ "project_id" + "=" + projectId + " AND "
							+ "id_report" + "=" + gratis.id_report,
							null);
				} else {
					values.clear();
					values.put("project_id", projectId);
					values.put("_id", gratis.id);
					values.put("id_report", gratis.id_report);
					values.put("name", gratis.name);
					values.put("client_id", gratis.id_client);
					values.put("name_search", simplyfyString(gratis.name));
					if (mFirstSynchronization || !gratisReportExists(projectId, gratis.id, gratis.id_report)) {
						values.put("my_rowid", i);
						mDb.insertOrThrow("gratiss_tab", null, values);
					} else {
						mDb.update("gratiss_tab", values, "project_id" + "=" + projectId
								+ " AND " + "_id" + "=" + gratis.id + " AND "
								+ "id_report" + "=" + gratis.id_report, null);
					}
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Gratis project_id "+projectId+", id "+gratis.id);
			throw e;
		}
	}

	/**
	 * Replaces the whole stock list of the project. The old rows are deleted inside the same
	 * transaction, so a failed insert restores them. An empty array leaves the project with no
	 * stock rows.
	 */
	public void insertProductsStore(int projectId, StoreItem pss[]) throws Exception {
		final int n = pss.length;
		StoreItem ps = null;
		try {
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			// The delete must come before the inserts. Otherwise an _id already stored for this
			// project could collide with an incoming one.
			mDb.delete("products_store_tab", "project_id"+"="+projectId, null);
			ps = null;
			for(int i = 0; i < n; i++) {
				ps = pss[i];
				values.clear();
				values.put("project_id", projectId);
				values.put("_id", ps.id);
				values.put("quantity", ps.qty);
				mDb.insertOrThrow("products_store_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., ProductsStore project_id "+ projectId + ", id " + ps.id);
			throw e;
		}
	}
	/**
	 * A full replace of pos_store_tab for the project, with the same rules as insertProductsStore.
	 */
	public void insertPosStore(int projectId, StoreItem pss[]) throws Exception {
		final int n = pss.length;
		StoreItem ps = null;
		try {
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			mDb.delete("pos_store_tab", "project_id"+"="+projectId, null);
			ps = null;
			for(int i = 0; i < n; i++) {
				ps = pss[i];
				values.clear();
				values.put("project_id", projectId);
				values.put("_id", ps.id);
				values.put("quantity", ps.qty);
				mDb.insertOrThrow("pos_store_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., POSStore project_id "+projectId+", id "+ps.id);
			throw e;
		}
	}
	/**
	 * A full replace of gratis_store_tab for the project, with the same rules as
	 * insertProductsStore.
	 */
	public void insertGratisStore(int projectId, StoreItem pss[]) throws Exception {
		final int n = pss.length;
		StoreItem ps = null;
		try {
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			mDb.delete("gratis_store_tab", "project_id"+"="+projectId, null);
			ps = null;
			for(int i = 0; i < n; i++) {
				ps = pss[i];
				values.clear();
				values.put("project_id", projectId);
				values.put("_id", ps.id);
				values.put("quantity", ps.qty);
				mDb.insertOrThrow("gratis_store_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., GratisStore project_id "+projectId+", id "+ps.id);
			throw e;
		}
	}

	public void deleteQuestions(int projectId) {

		mDb.delete("questions_tab", "project_id" + "="+projectId, null);
	}
	public boolean questionExists(int projectId, int questionId) {

		Cursor cur = mDb.query(true,
				"questions_tab", new String[] {"_id"},
				"project_id" + "=" + projectId
						+ " AND "+"_id"+"="+questionId, null, null, null, null,
				null);
		int i = cur.getCount();
		cur.close();
		if (i == 0)
			return false;
		else
			return true;
	}
	/**
	 * This overload also matches id_report. insertQuestions calls the two-argument form, so its
	 * updates match every report row of that _id.
	 */
	public boolean questionExists(int projectId, int questionId, int idReport) {

		Cursor cur = mDb.query(true,
				"questions_tab", new String[] {"_id"},
				"project_id" + "=" + projectId
						+ " AND "+"_id"+"="+questionId
						+" AND "+"id_report"+"="+idReport, null, null, null, null,
				null);
		int i = cur.getCount();
		cur.close();
		if (i == 0)
			return false;
		else
			return true;
	}
	/**
	 * Upserts questions and their options in one transaction. A NumberFormatException from a
	 * non-numeric default_value rolls back the whole batch, like a constraint error does.
	 */
	public void insertQuestions(int projectId, Question[] questions) throws Exception {
		final int n = questions.length;
		Question question = null;

		try {
			ContentValues values = new ContentValues();
			mDb.beginTransaction();
			question = null;
			for(int i = 0; i < n; i++) {

				question = questions[i];
				if(!question.exists) {
					mDb.delete("questions_tab", "_id" + "=" + question.id + " AND "
							+ "project_id" + "=" + projectId, null);
				} else {
					values.clear();
					values.put("project_id", projectId);
					values.put("_id", question.id);
					values.put("name", question.name);
					values.put("client_id", question.id_client);
					values.put("id_report", question.id_report);
					if(question.id_question_top != null)
						values.put("top_question_id", question.id_question_top);
					else
						values.putNull("top_question_id");
					if(question.id_answer_top != null)
						values.put("top_answer_id", question.id_answer_top);
					else
						values.putNull("top_answer_id");
					values.put("type", question.type);
					values.put("question_for", question.question_for);
					values.put("min", question.min);
					values.put("max", question.max);
					values.put("min_length", question.min_length);
					values.put("max_length", question.max_length);
					// types 1 and 4 keep a numeric default, type 3 keeps both numeric and text
					if(question.type == 1 || question.type == 4)
						values.put("default_value_num", Integer.parseInt(question.default_value == null ? "0" : question.default_value));
					else if(question.type == 3)
					{
						// For type 3 a null default becomes -1 in the numeric column, while the
						// text column stays null.
						values.put("default_value_num", Integer.parseInt(question.default_value == null ? "-1" : question.default_value));
						values.put("default_value_text", question.default_value);
					}
					else
						values.put("default_value_text", question.default_value);
					values.put("marked", question.marked);
					values.put("required", question.required);
					values.put("copy_answer", question.copy_answer);
					values.put("read_only", question.read_only);
					values.put("id_group", question.id_group);
					values.put("name_group", question.name_group);
					values.put("scanner", question.scanner);
					values.put("print", question.print);
					// The existence check ignores id_report. A question is therefore updated in
					// place even when the incoming id_report differs, and the update rewrites
					// id_report.
					if (mFirstSynchronization || !questionExists(projectId, question.id)) {
						values.put("my_rowid", i);
						mDb.insertOrThrow("questions_tab", null, values);
					} else {
						mDb.update("questions_tab", values, "project_id" + "=" + projectId
								+ " AND " + "_id" +"="+question.id, null);
					}
					// Options are written inside this same transaction, so a failure there also
					// undoes the question rows. A null or empty option array skips this step.
					if (question.values != null && question.values.length > 0)
						insertQuestionOptions(projectId, question.id, question.values);
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}catch (SQLiteConstraintException e){
			// Ending the transaction without marking it successful discards every question and
			// option of this batch before the exception is rethrown.
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Question project_id "+ projectId + ", id " + question.id + " e: " + e);
			throw e;
		}catch (NumberFormatException e)
		{
			mDb.endTransaction();
			logErr("! Sync, Question, z\u0142a warto\u015b\u0107 numeryczna pola default_value. project_id "+ projectId + ", id " + question.id);
			throw e;
		}

	}

}
