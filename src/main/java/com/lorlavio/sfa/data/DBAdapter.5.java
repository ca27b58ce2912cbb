package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.NewMessage;
import com.lorlavio.sfa.datadefs.VisitReport;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class DBAdapter {

	private SQLiteDatabase mDb;

	
	/**
	 * query if Visit Report exists -
	 * @param project_id
	 * @param localization_id
	 * @return true exists
	 */
	public boolean visitReportExists(int project_id, int localization_id) {

		  // Any matching row counts; the ids are placed into the SQL text directly as numbers.
		  Cursor cursor = mDb.query(true, "visit_reports_tab",
				        new String[] { "_id" },  					        
				        "project_id" + "=" + project_id +
						" AND " + "localization_id" + "=" + localization_id,
						null, null, null, null, null); 

       int count =  cursor.getCount();
	   cursor.close();

	   return count!=0;
	}
	
	/**
	 * 
	 * @return number of 'to correct' visits
	 */
	public int getNoCorrectVisitsNumber(){
		
		// Counts only rows whose status equals STATUS_TO_CORRECT; the result is 0 when none match.
		String query = "select count(*) count "
				+" from "+"visit_reports_tab"+" tv where tv."+"status"+" == "+VisitReport.STATUS_TO_CORRECT+";";
		int ret = 0;
		Cursor cursor = mDb.rawQuery(query, null);     
		
		if(cursor.moveToFirst()){
		
			ret = cursor.getInt(cursor.getColumnIndex( "count"));
		}
		
		cursor.close();
		return ret;
		
	}

	/**
	 * Returns null when no row matches all three ids; the cursor is closed on both paths.
	 */
	public VisitReport getVisitReport(int project_id, int localization_id, int visit_report_id){
		
		
        Cursor cursor = mDb.query("visit_reports_tab", 
			       										null, 
			       										"project_id"+" = "+project_id +" and "       			       										
			      										+"localization_id"+"="+localization_id 
			      										+ " and "+"_id"+"="+visit_report_id,
			      										null, null, null, null);
        
		if(cursor.moveToFirst()){
			
			int _id = cursor.getInt(cursor.getColumnIndex("_id"));
			// status is narrowed to a byte, so stored values outside -128..127 wrap.
			byte status = (byte)cursor.getInt(cursor.getColumnIndex("status"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
			String note = cursor.getString(cursor.getColumnIndex("note"));
			
			
			VisitReport ret = new VisitReport(project_id,
											 localization_id,
											 _id,
											 status,
											 date,
											 creationDate,
											 note);
			
			ret.is_geo = cursor.getInt(cursor.getColumnIndex("is_geo"));
			ret.no_gps_msg = cursor.getInt(cursor.getColumnIndex("no_gps_msg"));
			ret.validated = cursor.getInt(cursor.getColumnIndex("validated")) ==1;
			ret.need_update = cursor.getInt(cursor.getColumnIndex("need_update"));
			ret.start_date = cursor.getLong(cursor.getColumnIndex("start_date"));
			ret.end_date = cursor.getLong(cursor.getColumnIndex("end_date"));
			ret.edit_date = cursor.getLong(cursor.getColumnIndex("edit_date"));
			ret.start_hour = cursor.getString(cursor.getColumnIndex("start_hour"));
			ret.end_hour = cursor.getString(cursor.getColumnIndex("end_hour"));
			ret.start_lat = cursor.getDouble(cursor.getColumnIndex("start_lat"));
			ret.start_lon = cursor.getDouble(cursor.getColumnIndex("start_lon"));
			ret.start_acc = cursor.getFloat(cursor.getColumnIndex("start_acc"));
			ret.start_from_gps = cursor.getInt(cursor.getColumnIndex("start_from_gps"))==1;
			ret.start_timestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
			ret.end_lat = cursor.getDouble(cursor.getColumnIndex("end_lat"));
			ret.end_lon = cursor.getDouble(cursor.getColumnIndex("end_lon"));
			ret.end_acc = cursor.getFloat(cursor.getColumnIndex("end_acc"));
			ret.end_from_gps =cursor.getInt(cursor.getColumnIndex("end_from_gps"))==1;
			ret.end_timestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
			ret.no_wz_gratis_full = cursor.getString(cursor.getColumnIndex("wz_gratis_no_full"));
			ret.no_wz_gratis = cursor.getInt(cursor.getColumnIndex("wz_gratis_no"));
			ret.wz_gratis_print_count = cursor.getInt(cursor.getColumnIndex("wz_gratis_print_count"));
			ret.no_wz_pos_full = cursor.getString(cursor.getColumnIndex("wz_pos_no_full"));
			ret.no_wz_pos = cursor.getInt(cursor.getColumnIndex("wz_pos_no"));
			ret.wz_pos_print_count = cursor.getInt(cursor.getColumnIndex("wz_pos_print_count"));
			

			ret.recent_pos_questionare = cursor.getInt(cursor.getColumnIndex("recent_pos_questionaire"));
			ret.recent_pos_avaibility = cursor.getInt(cursor.getColumnIndex("recent_pos_avaibility"));
			ret.recent_pos_products = cursor.getInt(cursor.getColumnIndex("recent_pos_products"));
			ret.recent_pos_gratises = cursor.getInt(cursor.getColumnIndex("recent_pos_gratises"));
			ret.recent_pos_poss = cursor.getInt(cursor.getColumnIndex("recent_pos_poss"));
			

			 int col_idx_validated_questionaire = cursor.getColumnIndex( "validated_questionaire");
			 int col_idx_validated_avaibility = cursor.getColumnIndex( "validated_avaibility");
			 int col_idx_validated_products = cursor.getColumnIndex( "validated_products");
	    	 int col_idx_validated_gratises = cursor.getColumnIndex( "validated_gratises");
			 int col_idx_validated_poss = cursor.getColumnIndex( "validated_poss");
			
		    
			// The per-section validation flags are three-state: a NULL column gives null (not yet
			// decided), 1 gives true, anything else false.
			ret.validated_questionare = cursor.isNull(col_idx_validated_questionaire)?null:cursor.getInt(col_idx_validated_questionaire)==1;
			ret.validated_avaibility = cursor.isNull(col_idx_validated_avaibility)?null:cursor.getInt(col_idx_validated_avaibility)==1;
			ret.validated_products = cursor.isNull(col_idx_validated_products)?null:cursor.getInt(col_idx_validated_products)==1;
			ret.validated_gratises = cursor.isNull(col_idx_validated_gratises)?null:cursor.getInt(col_idx_validated_gratises)==1;
			ret.validated_poss = cursor.isNull(col_idx_validated_poss)?null:cursor.getInt(col_idx_validated_poss)==1;
			
			

			cursor.close();
			return ret;
		}
		cursor.close();	
		return null;
	}

	/**
	 * get not updated version of VisitReport
	 * @param project_id
	 * @param localization_id
	 * @return  not updated version of VisitReport
	 */
	public VisitReport getNormalVisitReport(int project_id, int localization_id){
		
		
        // Matches only rows with need_update 0, so rows loaded through insertVisitReportsToCorrect
        // are never returned here.
        Cursor cursor = mDb.query("visit_reports_tab", 
			                      null, 
			                      "project_id"+" = "+project_id +" and "       			       										
			      				  +"localization_id"+"="+localization_id+" and "+"need_update"+"=0", null, null, null, null);
        
		if(cursor.moveToFirst()){
			
			int _id = cursor.getInt(cursor.getColumnIndex("_id"));
			byte status = (byte)cursor.getInt(cursor.getColumnIndex("status"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
			String note = cursor.getString(cursor.getColumnIndex("note"));
			
			
			VisitReport ret = new VisitReport(project_id,
											 localization_id,
											 _id,
											 status,
											 date,
											 creationDate,
											 note);
			
			ret.is_geo = cursor.getInt(cursor.getColumnIndex("is_geo"));
			ret.no_gps_msg = cursor.getInt(cursor.getColumnIndex("no_gps_msg"));
			ret.validated = cursor.getInt(cursor.getColumnIndex("validated")) ==1;
			ret.need_update = cursor.getInt(cursor.getColumnIndex("need_update"));
			ret.start_date = cursor.getLong(cursor.getColumnIndex("start_date"));
			ret.end_date = cursor.getLong(cursor.getColumnIndex("end_date"));
			ret.edit_date = cursor.getLong(cursor.getColumnIndex("edit_date"));
			ret.start_hour = cursor.getString(cursor.getColumnIndex("start_hour"));
			ret.end_hour = cursor.getString(cursor.getColumnIndex("end_hour"));
			ret.start_lat = cursor.getDouble(cursor.getColumnIndex("start_lat"));
			ret.start_lon = cursor.getDouble(cursor.getColumnIndex("start_lon"));
			ret.start_acc = cursor.getFloat(cursor.getColumnIndex("start_acc"));
			ret.start_from_gps = cursor.getInt(cursor.getColumnIndex("start_from_gps"))==1;
			ret.start_timestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
			ret.end_lat = cursor.getDouble(cursor.getColumnIndex("end_lat"));
			ret.end_lon = cursor.getDouble(cursor.getColumnIndex("end_lon"));
			ret.end_acc = cursor.getFloat(cursor.getColumnIndex("end_acc"));
			ret.end_from_gps =cursor.getInt(cursor.getColumnIndex("end_from_gps"))==1;
			ret.end_timestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
			ret.no_wz_gratis_full = cursor.getString(cursor.getColumnIndex("wz_gratis_no_full"));
			ret.no_wz_gratis = cursor.getInt(cursor.getColumnIndex("wz_gratis_no"));
			ret.wz_gratis_print_count = cursor.getInt(cursor.getColumnIndex("wz_gratis_print_count"));
			ret.no_wz_pos_full = cursor.getString(cursor.getColumnIndex("wz_pos_no_full"));
			ret.no_wz_pos = cursor.getInt(cursor.getColumnIndex("wz_pos_no"));
			ret.wz_pos_print_count = cursor.getInt(cursor.getColumnIndex("wz_pos_print_count"));
			

			ret.recent_pos_questionare = cursor.getInt(cursor.getColumnIndex("recent_pos_questionaire"));
			ret.recent_pos_avaibility = cursor.getInt(cursor.getColumnIndex("recent_pos_avaibility"));
			ret.recent_pos_products = cursor.getInt(cursor.getColumnIndex("recent_pos_products"));
			ret.recent_pos_gratises = cursor.getInt(cursor.getColumnIndex("recent_pos_gratises"));
			ret.recent_pos_poss = cursor.getInt(cursor.getColumnIndex("recent_pos_poss"));
			

			 int col_idx_validated_questionaire = cursor.getColumnIndex( "validated_questionaire");
			 int col_idx_validated_avaibility = cursor.getColumnIndex( "validated_avaibility");
			 int col_idx_validated_products = cursor.getColumnIndex( "validated_products");
	    	 int col_idx_validated_gratises = cursor.getColumnIndex( "validated_gratises");
			 int col_idx_validated_poss = cursor.getColumnIndex( "validated_poss");
			
		    
			ret.validated_questionare = cursor.isNull(col_idx_validated_questionaire)?null:cursor.getInt(col_idx_validated_questionaire)==1;
			ret.validated_avaibility = cursor.isNull(col_idx_validated_avaibility)?null:cursor.getInt(col_idx_validated_avaibility)==1;
			ret.validated_products = cursor.isNull(col_idx_validated_products)?null:cursor.getInt(col_idx_validated_products)==1;
			ret.validated_gratises = cursor.isNull(col_idx_validated_gratises)?null:cursor.getInt(col_idx_validated_gratises)==1;
			ret.validated_poss = cursor.isNull(col_idx_validated_poss)?null:cursor.getInt(col_idx_validated_poss)==1;
			
			

			cursor.close();
			return ret;
		}
		cursor.close();	
		return null;
	}
	
	
	/**
	 * 
	 * @param project_id
	 * @param localization_id
	 * @return first VisitReport for the project and localization, or null
	 */
	public VisitReport getVisitReport(int project_id, int localization_id){
		
		
        // With no ordering the first matching row is whichever SQLite returns first, so with
        // several reports for the pair the choice is not fixed.
        Cursor cursor = mDb.query("visit_reports_tab", 
			                      null, 
			                      "project_id"+" = "+project_id +" and "       			       										
			      				  +"localization_id"+"="+localization_id,null, null, null, null);
        
		if(cursor.moveToFirst()){
			
			int _id = cursor.getInt(cursor.getColumnIndex("_id"));
			byte status = (byte)cursor.getInt(cursor.getColumnIndex("status"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
			String note = cursor.getString(cursor.getColumnIndex("note"));
			
			
			VisitReport ret = new VisitReport(project_id,
											 localization_id,
											 _id,
											 status,
											 date,
											 creationDate,
											 note);
			
			ret.is_geo = cursor.getInt(cursor.getColumnIndex("is_geo"));
			ret.no_gps_msg = cursor.getInt(cursor.getColumnIndex("no_gps_msg"));
			ret.validated = cursor.getInt(cursor.getColumnIndex("validated")) ==1;
			ret.need_update = cursor.getInt(cursor.getColumnIndex("need_update"));
			ret.start_date = cursor.getLong(cursor.getColumnIndex("start_date"));
			ret.end_date = cursor.getLong(cursor.getColumnIndex("end_date"));
			ret.edit_date = cursor.getLong(cursor.getColumnIndex("edit_date"));
			ret.start_hour = cursor.getString(cursor.getColumnIndex("start_hour"));
			ret.end_hour = cursor.getString(cursor.getColumnIndex("end_hour"));
			
			ret.start_lat = cursor.getDouble(cursor.getColumnIndex("start_lat"));
			ret.start_lon = cursor.getDouble(cursor.getColumnIndex("start_lon"));
			ret.start_acc = cursor.getFloat(cursor.getColumnIndex("start_acc"));
			ret.start_from_gps = cursor.getInt(cursor.getColumnIndex("start_from_gps"))==1;
			ret.start_timestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
			ret.end_lat = cursor.getDouble(cursor.getColumnIndex("end_lat"));
			ret.end_lon = cursor.getDouble(cursor.getColumnIndex("end_lon"));
			ret.end_acc = cursor.getFloat(cursor.getColumnIndex("end_acc"));
			ret.end_from_gps =cursor.getInt(cursor.getColumnIndex("end_from_gps"))==1;
			ret.end_timestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
			
			ret.no_wz_gratis_full = cursor.getString(cursor.getColumnIndex("wz_gratis_no_full"));
			ret.no_wz_gratis = cursor.getInt(cursor.getColumnIndex("wz_gratis_no"));
			ret.wz_gratis_print_count = cursor.getInt(cursor.getColumnIndex("wz_gratis_print_count"));
			ret.no_wz_pos_full = cursor.getString(cursor.getColumnIndex("wz_pos_no_full"));
			ret.no_wz_pos = cursor.getInt(cursor.getColumnIndex("wz_pos_no"));
			ret.wz_pos_print_count = cursor.getInt(cursor.getColumnIndex("wz_pos_print_count"));

			
					
			ret.recent_pos_questionare = cursor.getInt(cursor.getColumnIndex("recent_pos_questionaire"));
			ret.recent_pos_avaibility = cursor.getInt(cursor.getColumnIndex("recent_pos_avaibility"));
			ret.recent_pos_products = cursor.getInt(cursor.getColumnIndex("recent_pos_products"));
			ret.recent_pos_gratises = cursor.getInt(cursor.getColumnIndex("recent_pos_gratises"));
			ret.recent_pos_poss = cursor.getInt(cursor.getColumnIndex("recent_pos_poss"));
			

			 int col_idx_validated_questionaire = cursor.getColumnIndex( "validated_questionaire");
			 int col_idx_validated_avaibility = cursor.getColumnIndex( "validated_avaibility");
			 int col_idx_validated_products = cursor.getColumnIndex( "validated_products");
	    	 int col_idx_validated_gratises = cursor.getColumnIndex( "validated_gratises");
			 int col_idx_validated_poss = cursor.getColumnIndex( "validated_poss");
			
		    
			ret.validated_questionare = cursor.isNull(col_idx_validated_questionaire)?null:cursor.getInt(col_idx_validated_questionaire)==1;
			ret.validated_avaibility = cursor.isNull(col_idx_validated_avaibility)?null:cursor.getInt(col_idx_validated_avaibility)==1;
			ret.validated_products = cursor.isNull(col_idx_validated_products)?null:cursor.getInt(col_idx_validated_products)==1;
			ret.validated_gratises = cursor.isNull(col_idx_validated_gratises)?null:cursor.getInt(col_idx_validated_gratises)==1;
			ret.validated_poss = cursor.isNull(col_idx_validated_poss)?null:cursor.getInt(col_idx_validated_poss)==1;
			
			

			cursor.close();
			return ret;
		}
		cursor.close();	
		return null;
	}
	
	
	/**
	 * used for creating temporary Visit Reports id
	 * @return minimal id from a Visit Reports. If id <=0 - return id else return 0
	 */
	public int getMinimalVisitId(){
		Cursor cursor = 
		  mDb.query("visit_reports_tab",
				    new String[] { "_id" },
				    null, null, null, null, "_id");	

		int ret = 0 ;
		if(cursor.moveToFirst()){

			ret = cursor.getInt(cursor.getColumnIndex( "_id"));


		}
		// Local temporary reports use ids at or below zero, so only a non-positive smallest id is
		// returned; with no rows, or only positive ids, the result is 0. Example: ids {-3, 5, 9}
		// give -3; ids {5, 9} give 0.
		ret = ret <=0?ret:0;
        cursor.close();
		return ret;
		
	}

	
	/**
	 * 
	 * @param id_project
	 * @param id_report
	 * @param id_localization
	 * @return true exists
	 */
	public boolean visitReportExists(int id_project, int id_report, int id_localization){
		// Matches on all three ids, the same key used for update in insertVisitReportsToCorrect.
		Cursor cursor = 
		  mDb.query(true, "visit_reports_tab",
				    new String[] {"_id" },
				    "project_id"+"="+id_project+" AND "
				    +"_id"+"="+id_report+" AND "
				    +"localization_id"+"="+id_localization, 
				    null, null, null, null, null);	
	
		int ret = cursor.getCount();
		cursor.close();
		return ret!=0;
		
	}
	/**
	 * 
	 * @param visit_reports
	 * @throws Exception
	 */
	 public void insertVisitReportsToCorrect(VisitReport[] visit_reports) throws Exception {

		 GregorianCalendar gc = new GregorianCalendar();
		 SimpleDateFormat 	sdf = new SimpleDateFormat("yyyy-MM-dd");
		 VisitReport vr = null;
		 int idx = 0 ;
		 int visit_reports_length = visit_reports.length;
		  try{
				ContentValues initialValues = new ContentValues();

				/// delete all previous visits to correct
				mDb.delete("visit_reports_tab", "status"+"="+VisitReport.STATUS_TO_CORRECT, null);

				// The delete above runs before beginTransaction, so it commits on its own; if the
				// loop later fails, the old 'to correct' rows are already gone while the new ones
				// roll back.
				mDb.beginTransaction();
			    for(;idx<visit_reports_length;idx++){
			    	
			    	vr = visit_reports[idx];
			    	initialValues.clear();
			    	
			    	initialValues.put("project_id", vr.id_project);
			    	initialValues.put("_id", vr.id_report);
			    	// Reports to correct are always stored with need_update 1, which keeps them
			    	// out of getNormalVisitReport, which reads need_update 0 only.
			    	initialValues.put("need_update", 1);
			    	initialValues.put("localization_id", vr.id_localization);
			    	initialValues.put("status", vr.status);
			    	initialValues.put("is_geo", vr.is_geo);
			    	initialValues.put("note", vr.note);
			    	// my_rowid keeps the position in the incoming array, so the server order can
			    	// be restored; it restarts at 0 on every call.
			    	initialValues.put("my_rowid", idx);
			    	
			    	initialValues.put("note_search",
			    	simplyfyString(vr.note));
			    	
			    	// v_order and date are put only when present; on an update an absent value
			    	// leaves the stored column untouched.
			    	if(vr.v_order != null) initialValues.put( "v_order", vr.v_order);
			    	if(vr.r_date != null){
		    			// r_date must be in yyyy-MM-dd form; it is parsed in the default time
		    			// zone, so date holds local midnight of that day in milliseconds.
		    			gc.setTime(sdf.parse(vr.r_date));
			    		initialValues.put("date", gc.getTimeInMillis());
			    	}

			    	// Rows left after the delete (another status with the same project, id and
			    	// localization) are overwritten in place rather than inserted, since inserting
			    	// the same key again would raise a constraint error.
			    	if(!visitReportExists(vr.id_project, vr.id_report, vr.id_localization))
		    		      mDb.insertOrThrow("visit_reports_tab", null,initialValues);		    
			    	else{ 
			    		mDb.update("visit_reports_tab", initialValues, 
					    					"project_id"+"="+vr.id_project+" AND "
					    				   +"_id"+"="+vr.id_report+" AND "
					    				   +"localization_id"+"="+vr.id_localization,null);
					}
			    }
				mDb.setTransactionSuccessful();
			    mDb.endTransaction();
			}
			catch(SQLiteConstraintException e){
				mDb.endTransaction();
				// vr is the report being written when the error hit, so the log names the
				// offending row; it is still null only if the exception came before the first row
				// was taken.
				logErr("! Sync SQLiteConstraintExc., TodayReport project_id "+vr.id_project+", id "+vr.id_report);
				throw e;
			}
	}


	/**
	 * 
	 * @param visit_reports
	 * @throws Exception
	 */
	 public void insertVisitReports(VisitReport[] visit_reports) throws Exception {

		 GregorianCalendar gc = new GregorianCalendar();
		 SimpleDateFormat 	sdf = new SimpleDateFormat("yyyy-MM-dd");

		 VisitReport vr = null;
		 int idx = 0 ;
		 int visit_reports_length = visit_reports.length;
		  try{
				ContentValues initialValues = new ContentValues();
				// Here the delete of planned rows is inside the transaction, so a failed insert
				// restores them together with the rollback of the new rows.
				mDb.beginTransaction();
				
				mDb.delete("visit_reports_tab", "status"+"="+VisitReport.STATUS_PLANNED, null);
				
			    for(;idx<visit_reports_length;idx++){
			    	
			    	vr = visit_reports[idx];
			    	initialValues.clear();
			    	
			    	initialValues.put("project_id", vr.id_project);
			    	initialValues.put("_id", vr.id_report);
			    	initialValues.put("localization_id", vr.id_localization);
			    	initialValues.put("status", vr.status);
			    	initialValues.put("is_geo", vr.is_geo);
			    	initialValues.put("note", vr.note);
			    	initialValues.put("my_rowid", idx);
			    	
			    	initialValues.put("note_search",
			    	simplyfyString(vr.note));
			    	
			    	if(vr.v_order != null) initialValues.put( "v_order", vr.v_order);
			    	if(vr.r_date != null){
		    			gc.setTime(sdf.parse(vr.r_date));
			    		initialValues.put("date", gc.getTimeInMillis());
			    	}

		    		// Only planned rows were deleted, so a row of any other status with the same
		    		// key makes insertOrThrow fail and rolls back the whole batch, including the
		    		// delete.
		    		mDb.insertOrThrow("visit_reports_tab", null,initialValues);		    

			    }
				mDb.setTransactionSuccessful();
			    mDb.endTransaction();
			}
			catch(SQLiteConstraintException e){
				mDb.endTransaction();
				logErr("! Sync SQLiteConstraintExc., TodayReport project_id "+vr.id_project+", id "+vr.id_report);
				throw e;
			}
	}
	
	 public void updateVisitWzNumbers(VisitReport vr){
		 ContentValues values = new ContentValues();
		 
		 values.put("wz_gratis_no_full", vr.no_wz_gratis_full);
		 values.put("wz_gratis_no", vr.no_wz_gratis);
		 values.put("wz_gratis_print_count", vr.wz_gratis_print_count);

		 values.put("wz_pos_no_full", vr.no_wz_pos_full);
		 values.put("wz_pos_no", vr.no_wz_pos);
		 values.put("wz_pos_print_count", vr.wz_pos_print_count);
		 // Only _id is matched here, unlike the other lookups that also match project and
		 // localization, so every row with this report id gets the new numbers.
		 mDb.update("visit_reports_tab", values, "_id"
				    +" = ?", new String[]{Integer.toString(vr.id_report)});


	}

	
	 /**
	  * 
	  * @param user_messages
	  * @throws Exception
	  */
	 public void insertMessages(NewMessage[] user_messages) throws Exception {
		 	
		 NewMessage msg = null;
		 int idx = 0 ;
		 int user_messages_length = user_messages.length;
		  try{
				ContentValues initialValues = new ContentValues();

				mDb.beginTransaction();
				// Every message is deleted and reloaded on each call, so local shown and confirm
				// states are reset to 0 and null for all messages.
				mDb.delete("user_messages_tab", null, null);// delete all messages

			    for(;idx<user_messages_length;idx++){
			    	
			    	msg= user_messages[idx];
			    	initialValues.clear();
			    	
			    	initialValues.put("id_messenger_target", msg.id_messenger_targets);
			    	initialValues.put("id_messenger", msg.id_messenger);
			    	initialValues.put("id_user", msg.id_user);
			    	initialValues.put("um_username", msg.username);
			    	initialValues.put("um_subject", msg.subject);

			    	initialValues.put("um_content", msg.content);
			    	initialValues.put("um_date_from", msg.dateFrom);
			    	initialValues.put("um_date_to", msg.dateTo);
			    	
			    	// New messages start as not shown and not confirmed with no confirm date.
			    	initialValues.put("um_shown", 0);// new message
			    	initialValues.put("um_confirm", 0);
			    	initialValues.putNull("um_confirm_date");
			    	
			    	
		    		mDb.insertOrThrow("user_messages_tab", null,initialValues);		    
			    	

			    }
				mDb.setTransactionSuccessful();
			    mDb.endTransaction();
			}
			catch(SQLiteConstraintException e){
				// msg is the message being inserted when the constraint failed; the transaction is
				// ended without success, so the delete above is rolled back too.
				mDb.endTransaction();
				logErr("! Sync SQLiteConstraintExc., Messages id_messenger_target "+msg.id_messenger_targets );
				throw e;
			}
	}

}
