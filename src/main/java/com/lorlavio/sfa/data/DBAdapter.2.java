package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.datadefs.Subregion;
import java.util.ArrayList;

public class DBAdapter {

	private SQLiteDatabase mDb;
	private Resources mRes;
	private boolean mFirstSynchronization = false;

	/**
	 * Every condition is required: a row counts only if _id, client_id and region_id all match, so
	 * the same _id under another region or client is a separate subregion.
	 */
	public boolean subregionExists(int id_client, int id_create,
			int id_update) {
		boolean ret;
		Cursor cr = mDb.query(true, "subregions_tab", new String[] { "_id" },
				"_id" + "=" + id_update + " AND " + "client_id" + "=" + id_client
						+ " AND " + "region_id" + "=" + id_create, null, null,
				null, null, null);
		ret = cr.getCount() != 0;
		cr.close();
		return ret;
	}

	/*
	 * IsertOrThrow + rzucanie wyjątków
	 */
	public void insertSubregions(int id_client, Subregion[] subregions) throws Exception {
		int n = subregions.length;
		Subregion subregion = null;
		ContentValues cv = new ContentValues();
		try{
			mDb.beginTransaction();

			// Each client gets a placeholder subregion with _id 0 and region_id 0, named from
			// R.string.select2, inserted only once because subregionExists guards it.
			if(!subregionExists(id_client, 0, 0)){
				cv.clear();
				cv.put("_id", 0);
				cv.put("region_id", 0);
				cv.put("client_id", id_client);
				cv.put("name", mRes.getString(R.string.select2));
				mDb.insertOrThrow("subregions_tab", null, cv);
			}

			{
				Cursor regions = mDb.query(true, "regions_tab", new String[]{"_id"},
						"client_id" + "=" + id_client, null, null, null, null, null);
				final int KEY_ROWID_NUM = regions.getColumnIndex("_id");

				// Each of the client's regions also gets its own _id 0 placeholder subregion, so
				// every region has a selectable first entry even before any real subregions
				// arrive.
				if (regions.moveToFirst()){
					do{
						int r = regions.getInt(KEY_ROWID_NUM);
						if(!subregionExists(id_client, r, 0)){
							cv.clear();
							cv.put("_id", 0);
							cv.put("region_id", r);
							cv.put("client_id", id_client);
							cv.put("name", mRes.getString(R.string.select2));
							mDb.insertOrThrow("subregions_tab", null, cv);
						}
					} while (regions.moveToNext());
				}
				regions.close();
			}

			for(int i=0; i<n; i++){
				subregion = subregions[i];
				// An entry with exists == false is a deletion: the row matching _id, client and
				// region is removed and nothing is written for it.
				if(!subregion.exists){
					mDb.delete("subregions_tab", "_id" + "=" + subregion.id + " AND "
							+ "client_id" + "=" + id_client + " AND " + "region_id" + "="
							+ subregion.id_region, null);
					continue;
				}

				cv.clear();
				cv.put("region_id", subregion.id_region);
				cv.put("_id", subregion.id);
				cv.put("client_id", id_client);
				cv.put("name", subregion.name);

				// mFirstSynchronization skips the existence check and always inserts, so on a
				// first sync a subregion already in the table makes insertOrThrow raise a
				// constraint error and the whole transaction is rolled back.
				if(mFirstSynchronization || !subregionExists(id_client, subregion.id_region,
						subregion.id))
					mDb.insertOrThrow("subregions_tab", null, cv);
				else
					mDb.update("subregions_tab", cv, "_id" + "=" + subregion.id + " AND "
							+ "client_id" + "=" + id_client + " AND " + "region_id" + "="
							+ subregion.id_region, null);
			}

			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}catch(SQLiteConstraintException e){
			mDb.endTransaction();
			// subregion is still null if the failure came from a placeholder insert before the
			// loop, so building this message can itself throw NullPointerException.
			logErr("! Sync SQLiteConstraintExc., Subregion clientId " + id_client
					+ ", region_id " + subregion.id_region + ", id " + subregion.id);
			throw e;
		}
	}
	public Cursor getSubregionsCursor(int id_client, int id_region){
		// Rows come back ordered by rowid, which is insertion order, so the placeholders inserted
		// first come first for a region.
		return mDb.query("subregions_tab", null, "client_id" + "=" + id_client
				+ " and " + "region_id" + "=" + id_region, null, null, null, "rowid");
	}
	

	
	public boolean localizationTypeExists(int id_client, int id_type) {
		boolean ret;
		Cursor cr = mDb.query(true, "localization_types_tab", new String[] { "_id" },
				"_id" + "=" + id_type + " AND " + "client_id" + "=" + id_client, null, null,
				null, null, null);
		ret = cr.getCount() != 0;
		cr.close();
		return ret;
	}
	
	public void insertLocalizationTypes(int id_client, BasicEntity[] localizationTypes)
			throws Exception {
		int n = localizationTypes.length;
		BasicEntity localizationType = null;
		ContentValues cv = new ContentValues();
		try{
			mDb.beginTransaction();

			// Each client gets one placeholder localization type with _id 0, named from
			// R.string.select2, inserted only if it is missing.
			if(!localizationTypeExists(id_client, 0)){
				cv.clear();
				cv.put("_id", 0);
				cv.put("client_id", id_client);
				cv.put("name", mRes.getString(R.string.select2));
				mDb.insertOrThrow("localization_types_tab", null, cv);
			}

			for(int i=0; i<n; i++){

				localizationType = localizationTypes[i];

				// exists == false means the type is deleted for this client and skipped.
				if(!localizationType.exists){
					mDb.delete("localization_types_tab", "_id" + "=" + localizationType.id + " AND "
							+ "client_id" + "=" + id_client, null);
					continue;
				}

				cv.clear();
				cv.put("_id", localizationType.id);
				cv.put("client_id", id_client);
				cv.put("name", localizationType.name);

				// Insert when first synchronizing or when the row is missing; otherwise update the
				// row keyed by _id and client_id.
				if(mFirstSynchronization || !localizationTypeExists(id_client, localizationType.id))
					mDb.insertOrThrow("localization_types_tab", null, cv);
				else
					mDb.update("localization_types_tab", cv, "_id" + "=" + localizationType.id + " AND "
							+ "client_id" + "=" + id_client, null);
			}

			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}catch(SQLiteConstraintException e){
			mDb.endTransaction();
			// localizationType is null if the placeholder insert failed, so this message can then
			// throw NullPointerException.
			logErr("! Sync SQLiteConstraintExc., LocalizationType clientId " + id_client
					+ ", id " + localizationType.id);
			throw e;
		}

	}
	public Cursor getLocalizationTypesCursor(int id_client){
		return mDb.query("localization_types_tab", null, "client_id" + "=" + id_client , null,
				null, null, null);
	}

	//********************* Projekty ********************************
	
	public boolean projectExists(int id) {
		boolean ret;
		Cursor cur = mDb.query(true, "projects_tab", new String[] {"_id"},
				"_id" + "=" + id, null, null, null, null, null);
		ret = cur.getCount()!=0;
		cur.close();
		return ret;
	}
	
	public void removeAllPromos(){
		mDb.delete("promos_tab", null, null);
	}

	/**
	 * Deletes every stored project whose _id is not among the incoming projects; an empty array
	 * deletes all projects. Ids are collected first and deleted only after the cursor is closed,
	 * so rows are not removed while the cursor is still walking them.
	 */
	private void deleteNonExistingProjects(Project [] projects){
		Cursor cr = mDb.query(false, "projects_tab", new String[] {"_id"},
				null, null, null, null, null, null);
		
		ArrayList<Integer> ids_to_delete = new ArrayList<Integer>();
		if (cr.moveToFirst()){
			do {
				int rowid = cr.getInt(cr.getColumnIndex("_id"));
				boolean found = false;
				for(Project p:projects){
					if(p.id == rowid){
						found = true;
						break;
					}
				}
				if(!found){
					ids_to_delete.add(rowid);
				}
			} while (cr.moveToNext());
			cr.close();
			for(Integer id_p:ids_to_delete){
				Log.v("yar",">>>>>>>> deleteNonExistingProjects " + id_p);
				mDb.delete("projects_tab", "_id" + "=" + id_p, null);
			}
			return;
		}
		cr.close();
	}
	
	public void insertProjects(Project[] projects) throws Exception {

		int n = projects.length;
		Project project = null;
		String context = null;
		ContentValues cv = new ContentValues();
		try{
			mDb.beginTransaction();

			// Stale projects are removed inside the same transaction, so a constraint failure
			// later in the loop restores them too.
			deleteNonExistingProjects(projects);

			for(int i=0; i<n; i++) {
				project = projects[i];

				cv.clear();
				cv.put("_id", project.id);
				cv.put("client_id", project.id_client);
				cv.put("name", project.name);
				cv.put("reload_lists", project.options.reloadLists);
				cv.put("gratis_has_items", project.options.gratis.hasItems);
				cv.put("gratis_has_questions", project.options.gratis.hasQuestions);
				cv.put("pos_has_items", project.options.pos.hasItems);
				cv.put("pos_has_questions", project.options.pos.hasQuestions);
				cv.put("products_has_items", project.options.products.hasItems);
				cv.put("products_has_questions", project.options.products.hasQuestions);
				cv.put("products_name", project.options.productsName);
				// The same key is put twice; the second put only overwrites the first with the
				// same value.
				cv.put("products_name", project.options.productsName);
				cv.put("has_general_questions", project.options.hasGeneralQuestions);
				cv.put("has_localiz_questions", project.options.hasLocalizationQuestions);

				cv.put("has_invoices", project.options.hasInvoices);
				cv.put("has_receipts", project.options.hasReceipts);
				cv.put("delayed_payments", project.options.delayedPayments);
				cv.put("has_orders", project.options.hasOrders);
				cv.put("dist_required", project.options.distRequired);
				cv.put("dist_email_required", project.options.distEmailRequired);
				cv.put("order_to_shop", project.options.orderToShop);
				cv.put("order_to_shop_email_required", project.options.orderToShopEmailRequired);
				cv.put("order_to_shop_contact_person_required", project.options.orderToShopContactPersonRequired);
				cv.put("order_one_email_required", project.options.oneMailRequired);
				cv.put("order_edit_invoice_address", project.options.orderEditInvoiceAddress);
				cv.put("order_delivery_date", project.options.orderDeliveryDate);
				cv.put("has_photos", project.options.hasPhotos);
				cv.put("min_photos", project.options.minPhotos);
				cv.put("has_rabats", project.options.hasRabats);
				cv.put("has_targets", project.options.hasTargets);
				cv.put("no_disk_photos", project.options.noDiskPhotos);
				cv.put("change_order_prices", project.options.changeOrderPrices);
				cv.put("change_sell_prices", project.options.changeSellPrices);
				cv.put("payments_history", project.options.paymentsHistory);
				cv.put("overdue_totals", project.options.overdueTotals);
				cv.put("print_kp", project.options.printKP);
				cv.put("has_wz", project.options.hasWZ);
				cv.put("gratis_wz", project.options.gratisWZ);
				cv.put("pos_wz", project.options.posWZ);

				cv.put("project_forced_visit_location", project.options.forcedVisitLocation);
				// A null or empty format is stored as an empty string rather than SQL NULL.
				cv.put("project_invoice_number_format", TextUtils.isEmpty(project.options.invoice_number_format) ?
						"" : project.options.invoice_number_format);
				cv.put("project_fakegps_user_notification", project.options.fakegps_user_notification);
				cv.put("force_first_photo", project.options.forceFirstPhoto);
				cv.put("shelf_recognition_photo", project.options.shelfRecognition);
				cv.put("products_scanner", project.options.products_scanner);
				cv.put("products_summary", project.options.products_summary);
				cv.put("products_summary_sections", project.options.products_summary_sections_str);
				cv.put("products_availability_question", project.options.products_availability_question);
				cv.put("products_summary_count_type", project.options.products_summary_count_type);
				cv.put("connected_project", project.options.connected_project);
				cv.put("connected_sections", project.options.conncted_sections_str);
				cv.put("project_photo_watermark_data", project.options.photo_watermark_data);
				cv.put("project_show_survey_time", project.options.showProjectReportWorkTime);
				cv.put("has_kilometers", project.options.hasKilometers);
				cv.put("has_kilometers_start", project.options.hasKilometersStart);

				// When invoice_options or either data block is null, those columns are left out of
				// cv, so an update keeps the stored values and an insert uses the column defaults.
				if(project.invoice_options != null){
					cv.put("no_invoice", project.invoice_options.no_invoice);
					cv.put("no_bill", project.invoice_options.no_bill);
					cv.put("no_wz", project.invoice_options.no_wz);
				}

				if(project.options.gratisWZdata != null){
					cv.put("gratis_wz_data_city", project.options.gratisWZdata.miasto);
					cv.put("gratis_wz_data_code", project.options.gratisWZdata.kod);
					cv.put("gratis_wz_data_email", project.options.gratisWZdata.email);
					cv.put("gratis_wz_data_krs", project.options.gratisWZdata.krs);
					cv.put("gratis_wz_data_name", project.options.gratisWZdata.nazwa);
					cv.put("gratis_wz_data_nip", project.options.gratisWZdata.nip);
					cv.put("gratis_wz_data_regon", project.options.gratisWZdata.regon);
					cv.put("gratis_wz_data_street", project.options.gratisWZdata.ulica);
					cv.put("gratis_wz_data_www", project.options.gratisWZdata.www);
					cv.put("gratis_wz_data_telefon", project.options.gratisWZdata.telefon);
				}

				if(project.options.invoice_data != null){
					cv.put("company_data_city", project.options.invoice_data.miasto);
					cv.put("company_data_code", project.options.invoice_data.kod);
					cv.put("company_data_email", project.options.invoice_data.email);
					cv.put("company_data_konto", project.options.invoice_data.konto);
					cv.put("company_data_name", project.options.invoice_data.nazwa);
					cv.put("company_data_nip", project.options.invoice_data.nip);
					cv.put("company_data_regon", project.options.invoice_data.regon);
					cv.put("company_data_street", project.options.invoice_data.ulica);
					cv.put("company_data_www", project.options.invoice_data.www);
					cv.put("company_data_telefon", project.options.invoice_data.telefon);
				}

				cv.put("has_store", project.options.hasStore);
				cv.put("has_promo", project.options.hasPromo);
				cv.put("network_proj", project.options.networkProject);
				cv.put("new_localiz", project.options.newLocalization);
				cv.put("not_scheduled", project.options.notScheduled);
				cv.put("show_week_schedule", project.options.showWeekSchedule);
				cv.put("project_pattern_id", project.options.projectPattern);
				cv.put("name_search", simplyfyString(project.name));
				cv.put("project_work_time_reporting", project.options.work_time_reporting);
				cv.put("project_print_report", project.options.print_report);
				cv.put("project_print_report_logo", project.options.print_report_logo);
				cv.put("project_print_report_products", project.options.print_report_products);
				cv.put("project_print_report_header", project.options.print_report_header);
				cv.put("project_print_report_footer", project.options.print_report_footer);
				cv.put("project_photo_quality", project.options.photo_quality);
				cv.put("project_photo_size", project.options.photo_size);
				cv.put("project_delete_photos",
						project.options.project_report_fix_photo_del_enabled ? 1 : 0);
				cv.put("project_work_time_geo_forced", project.options.work_time_geo_forced ? 1 : 0);
				cv.put("project_work_time_logout_forced",
						project.options.work_time_logout_forced ? 1 : 0);
				cv.put("work_time_localization_forced",
						project.options.work_time_localization_forced ? 1 : 0);
				cv.put("products_summary_type", project.options.products_summary_type);

				// Insert when first synchronizing or when the project is missing, otherwise update
				// by _id.
				if(mFirstSynchronization || !projectExists(project.id)) {
					mDb.insertOrThrow("projects_tab", null, cv);
				}
				else {
					mDb.update("projects_tab", cv, "_id" + "=" + project.id, null);
				}

				// Fields and extra questions are fully replaced on every sync of a project; these
				// calls run inside the outer transaction, where SQLite nests them.
				insertProjectFields(project.id, project.fields);
				insertProjectExtraQuestions(project.id, project.options.closedShopId, project.options.closedShopInfo);

				// With reloadLists set, all gratis, POS, product, answer and question rows for the
				// project are deleted so the lists can be downloaded again. context records which
				// deletion was running, for the error log.
				if(project.options.reloadLists) {
					context = "Gratis";
					deleteGratis(project.id);
					context = "POS";
					deletePos(project.id);
					context = "Product";
					deleteProducts(project.id);
					context = "QuestionAnswer";
					deleteQuestionAnswers(project.id);
					context = "Question";
					deleteQuestions(project.id);

					context = null;
				}
			}

			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e){
			mDb.endTransaction();
			// project is null if the failure came from deleteNonExistingProjects before the loop,
			// so this message can then throw NullPointerException.
			logErr("! Sync SQLiteConstraintExc., Project id " + project.id
					+ (context !=null?(" podczas usuwania " + context + " (z powodu reloadList) "):""));
			throw e;
		}
	}

	/*
	 * insertOrThrow try-catch
	 */
	public void insertProjectFields(int project_id, ProjectField[] project_fields) throws Exception {

		int n = project_fields.length;
		ProjectField pf = null;
		ContentValues cv = new ContentValues();
		try{
			mDb.beginTransaction();

			// All fields of the project are deleted first, so the incoming array becomes the
			// complete set; an empty array leaves none.
			mDb.delete("project_fields_tab", "project_id" + "=" + project_id, null);

			for(int i=0; i<n; i++){

				pf = project_fields[i];
				cv.clear();
				cv.put("project_id", project_id);
				cv.put("code_name", pf.code_name);
				cv.put("required", pf.required);
				cv.put("disabled", pf.disabled);

				mDb.insertOrThrow("project_fields_tab", null, cv);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}catch(SQLiteConstraintException e){
			mDb.endTransaction();
			// pf is null if the failure occurred before the first field, so this message can then
			// throw NullPointerException.
			logErr("! Sync SQLiteConstraintExc., ProjectField project_id " + project_id
					+ ", code_name " + pf.code_name);
			throw e;
		}

	}

	/**
	 * Replaces the project's extra questions: the closed-shop question gets
	 * is_closed_shop_question 1 and each info question gets 0. This uses insert rather than
	 * insertOrThrow, so a failed row is skipped and no exception is raised.
	 */
	protected void insertProjectExtraQuestions(int projectId, Integer closedShopId, Integer[] infos) {
		ContentValues cv = new ContentValues();
		// Remove existing
		mDb.delete("project_extra_questions_tab",
				"project_id" + "= ?", new String[]{projectId+""});

		cv.put("project_id", projectId);

		if (closedShopId != null) {
			cv.put("question_id", closedShopId);
			cv.put("is_closed_shop_question", 1);
			mDb.insert("project_extra_questions_tab", null, cv);
		}
		if (infos != null) {
			// cv is reused; each pass overwrites question_id and the flag, and project_id stays
			// set from above.
			for (Integer questionId : infos) {
				cv.put("question_id", questionId);
				cv.put("is_closed_shop_question", 0);
				mDb.insert("project_extra_questions_tab", null, cv);
			}
		}
	}

	/*
	 * usuwa Wszystkie produkty dla danego projektu
	 */
	public void deleteProducts(int project_id) {
		mDb.delete("products_tab", "project_id" + "=" + project_id, null);
	}
	public boolean productExists(int id_projekt, int id_produkt) {
		boolean ret;
		Cursor cr = mDb.query(true, "products_tab", new String[] { "_id" },
				"project_id" + "=" + id_projekt + " AND " + "_id" + "=" + id_produkt, null, null,
				null, null, null);
		ret = cr.getCount() != 0;
		cr.close();
		return ret;
	}
	/**
	 * Same check as productExists plus a match on id_report.
	 */
	public boolean productReportExists(int id_projekt, int id_produkt, int id_report) {
		boolean ret;
		Cursor cr = mDb.query(true, "products_tab", new String[] { "_id" },
				"project_id" + "=" + id_projekt + " AND " + "_id" + "=" + id_produkt 
				+ " AND " + "id_report" + "=" + id_report, null, null,
				null, null, null);
		ret = cr.getCount() != 0;
		cr.close();
		return ret;
	}
	/*
	 * IsertOrThrow + rzucanie wyjątków
	 * 
	 */
	public void insertProducts(int projekt_id, Product[] produkty) throws Exception {
		int n = produkty.length;
		Product produkt = null;
		ContentValues cv = new ContentValues();
		try{
			mDb.beginTransaction();

			for(int i=0; i<n; i++){
				produkt = produkty[i];
				// exists == false deletes the product from this project and writes nothing for it.
				if(!produkt.exists){
					mDb.delete("products_tab", "_id" + "=" + produkt.id + " AND " + "project_id" + "="
							+ projekt_id, null);
					continue;
				}
				cv.clear();

				cv.put("project_id", projekt_id);
				cv.put("_id", produkt.id);
				cv.put("name", produkt.name);
				cv.put("unit_id", produkt.unit);
				cv.put("client_id", produkt.id_client);
				cv.put("ean", produkt.ean);
				cv.put("base_pice", produkt.base_price);
				cv.put("vat_rate", produkt.vat);
				cv.put("is_marked", produkt.is_marked);
				cv.put("trademark", produkt.trademark);
				cv.put("category", produkt.category);
				if(produkt.imgFileName != null)
					cv.put("img", produkt.imgFileName);
				else
					cv.putNull("img");
				if(produkt.description != null)
					cv.put("description", produkt.description);
				else
					cv.putNull("description");
				cv.put("name_search", simplyfyString(produkt.name));

				if(mFirstSynchronization || !productExists(projekt_id, produkt.id))
				{
					// my_rowid is the product's position in the incoming array, for example 0 for
					// the first; it is set only on insert, so updated rows keep their earlier
					// value.
					cv.put("my_rowid", i);
					mDb.insertOrThrow("products_tab", null, cv);
				}
				else
					mDb.update("products_tab", cv, "project_id" + "=" + projekt_id + " AND " + "_id" + "="
							+ produkt.id, null);

			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}catch(SQLiteConstraintException e){
			mDb.endTransaction();
			// produkt is null if the failure happened before the first product was read.
			logErr("! Sync SQLiteConstraintExc., Product project_id " + projekt_id
					+ ", id " + produkt.id);
			throw e;
		}
	}

}
