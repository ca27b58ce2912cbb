package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.sfa.datadefs.Target;
import com.lorlavio.sfa.datadefs.TargetsMessage;
import com.lorlavio.sfa.datadefs.UserFile;
import com.lorlavio.sfa.datadefs.Worktime;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DBAdapter  - klasa obslugujaca baze danych ( SQLite )
 */
public class DBAdapter {

	private SQLiteDatabase mDb;
	private boolean mFirstSynchronization = false;
	private Resources mRes;


	public void setMessageShown(int idMessenger) throws Exception {
		try {
			ContentValues cv = new ContentValues();
			cv.put("um_shown", 1);
			
			mDb.update("user_messages_tab", cv, "id_messenger = ?", new String[] {""+idMessenger});
		} catch(SQLiteConstraintException e) {
			logErr("! setMessageShown id_messenger_target " + idMessenger);
			throw e;
		}
	}
		

	public void setMessageConfirm(int idMessenger) throws Exception {
		try {
			ContentValues cv = new ContentValues();
			cv.put("um_shown", 1);
			cv.put("um_confirm", 1);
			// The confirmation time uses the device's local time zone and default locale.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("um_confirm_date", format.format(new Date()));
			
			mDb.update("user_messages_tab", cv, "id_messenger = ?", new String[] {""+idMessenger});
		} catch(SQLiteConstraintException e) {
			logErr("! setMessageConfirm id_messenger_target " + idMessenger);
			throw e;
		}
	}
		
	/**
	 * Same as setMessageConfirm but selects rows by id_messenger_target, which may match several
	 * rows.
	 */
	public void setMessageConfirmByTargetId(int idMessengerTarget) throws Exception {
		try {
			ContentValues cv = new ContentValues();
			cv.put("um_shown", 1);
			cv.put("um_confirm", 1);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put("um_confirm_date", format.format(new Date()));
			
			mDb.update("user_messages_tab", cv, "id_messenger_target = ?", new String[] {""+idMessengerTarget});
		} catch(SQLiteConstraintException e) {
			logErr("! setMessageConfirm id_messenger_target " + idMessengerTarget);
			throw e;
		}
	}
		
	/**
	 * Moves every confirmed message (um_confirm 1) to state 2, so already-sent confirmations are
	 * not picked up again.
	 */
	public void setMessageConfirmSended() throws Exception {
		try {
			ContentValues cv = new ContentValues();
			cv.put("um_shown", 1);
			cv.put("um_confirm", 2);
			
			mDb.update("user_messages_tab", cv, "um_confirm = ?", new String[] {"1"});
		} catch(SQLiteConstraintException e) {
			logErr("! setMessageConfirmSended");
			throw e;
		}
	}
		
		
	/**
	 * Appends rows without clearing the table; callers that want a replacement call clearUserFiles
	 * first. A duplicate id_repofile aborts and rolls back the whole batch.
	 */
	public void insertUserFiles(UserFile[] userFiles) throws Exception {
		int count = userFiles.length;
		UserFile userFile = null;
		
		try {
			ContentValues initialValues = new ContentValues();
			mDb.beginTransaction();

			for(int i=0; i<count; i++) {
                userFile = userFiles[i];
				initialValues.clear();
				initialValues.put("id_repofile", userFile.id_repofile);
				initialValues.put("repofile_name", userFile.rf_name);
				initialValues.put("repofile_description", userFile.rf_desc);
				initialValues.put("size", userFile.rf_size);
				initialValues.put("project_id", userFile.id_project);
				initialValues.put("repofile_p_name", userFile.p_name);
				initialValues.put("repofile_id_category", userFile.id_filecategory);
				initialValues.put("repofile_category_name", userFile.fc_name);
				initialValues.put("timestamp", userFile.mtime);	
				initialValues.put("repofile_url", userFile.rf_url);	

				mDb.insertOrThrow("user_files_tab", null, initialValues);
			}
	            
			mDb.setTransactionSuccessful();
            mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			// If the array is empty no insert runs, so userFile is still null here only when the
			// failure happens before the loop.
			logErr("! Sync SQLiteConstraintExc., UserFiles id_repofile " + userFile.id_repofile);
			throw e;
		}
	}


	public void clearUserFiles() {
		try {
			mDb.delete("user_files_tab", null, null);
		} catch(SQLiteConstraintException e) {
			logErr("! Sync SQLiteConstraintExc., UserFiles delete ");
		}		
	}
		
	public UserFile[] getUserFiles() {
		Cursor cursor = mDb.query("user_files_tab", null, null, null, null, null, "timestamp DESC");
		// The array is sized from the row count, so an empty table yields an empty array, never
		// null.
		UserFile[] projects = new UserFile[cursor.getCount()];
		
		if(cursor.moveToFirst()) {
			int i = 0;
			do {	
				UserFile project = new UserFile();
				project.id_repofile = cursor.getInt(cursor.getColumnIndex("id_repofile"));
				project.rf_name = cursor.getString(cursor.getColumnIndex("repofile_name"));
				project.rf_desc = cursor.getString(cursor.getColumnIndex("repofile_description"));
				project.rf_size = cursor.getInt(cursor.getColumnIndex("size"));
				project.id_project = cursor.getInt(cursor.getColumnIndex("project_id"));
				project.p_name = cursor.getString(cursor.getColumnIndex("repofile_p_name"));
				project.id_filecategory = cursor.getInt(cursor.getColumnIndex("repofile_id_category"));
				project.fc_name = cursor.getString(cursor.getColumnIndex("repofile_category_name"));
				
				project.mtime = cursor.getString(cursor.getColumnIndex("timestamp"));
				
				project.rf_url = cursor.getString(cursor.getColumnIndex("repofile_url"));
				projects[i] = project;
				i++;
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		return projects;	
	}

	public UserFile[] getUserFilesCategories() {
		// Grouping by category name yields one row per category; the non-grouped columns come from
		// an arbitrary row of that group, so only the category fields are meaningful.
		Cursor cursor = mDb.query("user_files_tab", null, null, null, "repofile_category_name", null, "repofile_id_category ASC");
		UserFile[] projects = new UserFile[cursor.getCount()];

		if(cursor.moveToFirst()) {
			int i = 0;
			do {
				UserFile project = new UserFile();
				project.id_repofile = cursor.getInt(cursor.getColumnIndex("id_repofile"));
				project.rf_name = cursor.getString(cursor.getColumnIndex("repofile_name"));
				project.rf_desc = cursor.getString(cursor.getColumnIndex("repofile_description"));
				project.rf_size = cursor.getInt(cursor.getColumnIndex("size"));
				project.id_project = cursor.getInt(cursor.getColumnIndex("project_id"));
				project.p_name = cursor.getString(cursor.getColumnIndex("repofile_p_name"));
				project.id_filecategory = cursor.getInt(cursor.getColumnIndex("repofile_id_category"));
				project.fc_name = cursor.getString(cursor.getColumnIndex("repofile_category_name"));

				project.mtime = cursor.getString(cursor.getColumnIndex("timestamp"));

				project.rf_url = cursor.getString(cursor.getColumnIndex("repofile_url"));
				projects[i] = project;
				i++;
			} while(cursor.moveToNext());
		}

		cursor.close();
		return projects;
	}

	/**
	 * Exactly one sort key is used, with timestamp winning over size and size over name; with none
	 * set, the order is unspecified. direction is appended raw, so it must be "ASC" or "DESC".
	 */
	public UserFile[] getUserFilesSorted(int sortBy, boolean byName, boolean byTimestamp, boolean bySize, String direction, int category) {

		String sortQuery = null;
		String selectionQuery;
		String[] selectionChoice;

		if (byTimestamp) {
			sortQuery = "timestamp "+direction;
		} else if (bySize) {
			sortQuery = "size "+direction;
		} else if (byName) {
			sortQuery = "repofile_name "+direction;
		}

		Cursor cursor;
		// A negative value means no filter on the project (sortBy) or on the category.

		if (sortBy > -1 && category < 0) {
			selectionQuery = "project_id = ?";
			selectionChoice = new String[] { ""+sortBy };
			cursor = mDb.query("user_files_tab", null, selectionQuery, selectionChoice, null, null, sortQuery);
		} else if (sortBy < 0 && category > -1) {
			selectionQuery = "repofile_id_category = ?";
			selectionChoice = new String[] { ""+category };
			cursor = mDb.query("user_files_tab", null, selectionQuery, selectionChoice, null, null, sortQuery);
		} else if (sortBy > -1 && category > -1) {
			selectionQuery = "repofile_id_category = ? AND project_id = ?";
			selectionChoice = new String[] { ""+category, ""+sortBy };
			cursor = mDb.query("user_files_tab", null, selectionQuery, selectionChoice, null, null, sortQuery);
		} else {
			cursor = mDb.query("user_files_tab", null, null, null, null, null, sortQuery);
		}

		UserFile[] projects = new UserFile[cursor.getCount()];

		if(cursor.moveToFirst()) {
			int i = 0;
			do {
				UserFile project = new UserFile();
				project.id_repofile = cursor.getInt(cursor.getColumnIndex("id_repofile"));
				project.rf_name = cursor.getString(cursor.getColumnIndex("repofile_name"));
				project.rf_desc = cursor.getString(cursor.getColumnIndex("repofile_description"));
				project.rf_size = cursor.getInt(cursor.getColumnIndex("size"));
				project.id_project = cursor.getInt(cursor.getColumnIndex("project_id"));
				project.p_name = cursor.getString(cursor.getColumnIndex("repofile_p_name"));
				project.id_filecategory = cursor.getInt(cursor.getColumnIndex("repofile_id_category"));
				project.fc_name = cursor.getString(cursor.getColumnIndex("repofile_category_name"));

				project.mtime = cursor.getString(cursor.getColumnIndex("timestamp"));

				project.rf_url = cursor.getString(cursor.getColumnIndex("repofile_url"));
				projects[i] = project;
				i++;
			} while(cursor.moveToNext());
		}

		cursor.close();
		return projects;
	}
		
		
	public void insertWorktimes(Worktime[] whs) throws Exception {
		int count = whs.length;
		Worktime wh = null;
		
		try {
			ContentValues initialValues = new ContentValues();
			mDb.beginTransaction();
				
			// The whole table is replaced on every call; the delete is inside the transaction, so
			// a failed insert restores the previous rows. An empty array leaves the table empty.
			mDb.delete("worktimes_tab", null, null);
				
			for(int i=0; i<count; i++) {
				wh = whs[i];
				initialValues.clear();
				initialValues.put("_id", wh.id);
				initialValues.put("project_id", wh.id_project);
				initialValues.put("localization_id", wh.id_localization);
				initialValues.put("freq", wh.freq);	
				initialValues.put("hours", wh.hours);
				initialValues.put("is_reported", wh.is_reported);
				initialValues.put("date", wh.date);
				initialValues.put("week_day", wh.week_day);
				
				mDb.insertOrThrow("worktimes_tab", null, initialValues);
			}
		            
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Worktime project_id " + wh.id_project + ", id " + wh.id);
			throw e;
		}
	}
		
	public void insertTargets(Target[] ts) throws Exception {
		int count = ts.length;
		Target t = null;
		
		try {
			ContentValues initialValues = new ContentValues();
			mDb.beginTransaction();
				
			// Same full replacement as for worktimes: the delete and inserts commit together or
			// not at all.
			mDb.delete("targets_tab", null, null);

			for(int i=0; i<count; i++) {
				t = ts[i];
				initialValues.clear();
				initialValues.put("_id", t.id);
				initialValues.put("project_id", t.id_project);
				initialValues.put("tar_name", t.tar_name);
				initialValues.put("tar_kind", t.tar_kind);	
				initialValues.put("tar_crit", t.tar_crit);
				initialValues.put("tar_date", t.tar_date);	
				initialValues.put("tar_total", t.tar_total);	
				initialValues.put("tar_target", t.tar_target);	
				initialValues.put("tar_percent", t.tar_percent);	
				initialValues.put("tar_percent_val", t.tar_percent_val);	
				initialValues.put("tar_expected_val", t.tar_expected_val);
				initialValues.put("tar_days_total", t.tar_days_total);
				initialValues.put("tar_days_passed", t.tar_days_passed);
				initialValues.put("tar_message", t.tar_message);	
				initialValues.put("tar_d_value", t.tar_d_value);
				initialValues.put("tar_d_exp", t.tar_d_exp);
				initialValues.put("tar_d_range_comp", t.tar_d_range_comp);
				initialValues.put("tar_d_ok", t.tar_d_ok);	
				initialValues.put("tar_w_value", t.tar_w_value);
				initialValues.put("tar_w_range_comp", t.tar_w_range_comp);
				initialValues.put("tar_w_ok", t.tar_w_ok);
				initialValues.put("tar_m_value", t.tar_m_value);
				initialValues.put("tar_m_range_comp", t.tar_m_range_comp);
				initialValues.put("tar_m_ok", t.tar_m_ok);
				
				mDb.insertOrThrow("targets_tab", null, initialValues);
			}
			          
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Target project_id " + t.id_project + ", id " + t.id);
			throw e;
		}
	}
		
		
	public int getTargetsCount() {
		Cursor cursor = mDb.query("targets_tab", new String[] {"_id"}, null, null, null, null, null);
		int result = cursor.getCount();
		cursor.close();
		return result;
	}
		
		
	/**
	 * Inner join: targets whose project_id has no row in projects_tab are left out of the cursor.
	 * The caller must close the returned cursor.
	 */
	public Cursor getTargetsCursor() {
		return mDb.rawQuery("\tSELECT t.*, p.name as p_name" + 
							"\tFROM targets_tab t " + 
							"JOIN projects_tab p ON t.project_id = p._id" + 
							"\tORDER BY project_id ASC, tar_name ASC", null);
	}
		
	public void insertTargetsMessage(TargetsMessage itm) throws Exception {
		if(itm != null) {
			if(!targetsMessageExists(itm.date)) {
				
				try {
					// The delete runs before beginTransaction, so a failed insert leaves the table
					// empty. Only one targets message is ever kept, and a message whose date is
					// already present is skipped entirely.
					mDb.delete("targets_messages_tab", null, null);
					
					ContentValues initialValues = new ContentValues();
					mDb.beginTransaction();
					
					initialValues.put("tm_msg", itm.msg);
					initialValues.put("tm_date", itm.date);
					initialValues.put("tm_days_passed", itm.days_passed);
					initialValues.put("tm_days_total", itm.days_total);
					
					mDb.insertOrThrow("targets_messages_tab", null, initialValues);
		           
					mDb.setTransactionSuccessful();
					mDb.endTransaction();
				} catch(SQLiteConstraintException e) {
					mDb.endTransaction();
					logErr("! Sync SQLiteConstraintExc., Targets message date " + itm.date);
					throw e;
				}
			}
		}
	}
		
	public TargetsMessage getLatestTargetsMessage() {
		// Ordering by _id descending with limit "1" returns the most recently inserted message;
		// null is returned when the table is empty.
		Cursor cursor = mDb.query(true, "targets_messages_tab", null, null, null, null, null, "_id DESC", "1");
		TargetsMessage tm = null;
			
		if(cursor.moveToFirst()) {
			tm = new TargetsMessage();
			tm.id = cursor.getInt(cursor.getColumnIndex("_id"));	
			tm.date = cursor.getString(cursor.getColumnIndex("tm_date"));
			tm.days_passed = cursor.getInt(cursor.getColumnIndex("tm_days_passed"));
			tm.days_total = cursor.getInt(cursor.getColumnIndex("tm_days_total"));
			tm.msg = cursor.getString(cursor.getColumnIndex("tm_msg"));
			// Any non-zero tm_shown value is read as shown.
			tm.shown = (cursor.getInt(cursor.getColumnIndex("tm_shown")) == 0) ? false : true;
		}	
		cursor.close();

		return tm;
	}
		
	public void updateTargetsMessage(TargetsMessage tm) {
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("tm_date", tm.date);
		initialValues.put("tm_days_passed", tm.days_passed);
		initialValues.put("tm_days_total", tm.days_total);
		initialValues.put("tm_msg", tm.msg);
		initialValues.put("tm_shown", tm.shown);
		
		// tm.id must be non-null; a message built by getLatestTargetsMessage satisfies this.
		mDb.update("targets_messages_tab", initialValues, "_id=?",new String[] {tm.id.toString()});
	}
		
	public boolean targetsMessageExists(String date) throws Exception {
		// LIKE matches the date as a pattern, so "%" or "_" in the date widen the match.
		Cursor cursor = mDb.query("targets_messages_tab", new String[] {"_id"}, "tm_date LIKE ?", new String[] {date}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}	
	
	
	/**
	 * The caller owns and must close the returned cursor.
	 */
	public Cursor getDistributorsCursor(int idProject) {
		return mDb.query("distributors_tab", null, "project_id="+idProject, null, null, null, null);
	}
	
	
	public boolean distributorExists(int idProject, int idDistributor) {
		Cursor c = mDb.query(true, "distributors_tab", new String[] {"_id"}, "project_id="+idProject+" AND _id="+idDistributor, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count != 0;
	}
	
	public void insertDistributors(int idProject, BasicEntity[] distribs) throws Exception {
		int count = distribs.length;
		BasicEntity distrib = null;
		
		try {
			ContentValues cv = new ContentValues();
			mDb.beginTransaction();
			
			// Each project always gets a placeholder distributor with id 0, named from the select2
			// string resource, so a list built from this table starts with a "select" entry. It is
			// inserted only once per project.
			if(!distributorExists(idProject, 0)) {
				cv.clear();
				cv.put("_id", 0);
				cv.put("project_id", idProject);
				cv.put("name", mRes.getString(R.string.select2));
				
				mDb.insertOrThrow("distributors_tab", null, cv);
			}
			
			for(int i=0; i<count; i++) {
				distrib = distribs[i];

				// Entries flagged as not existing are removed rather than stored, so one array
				// carries both deletions and upserts for the project.
				if(!distrib.exists) {
					// usuwamy z BD
					mDb.delete("distributors_tab", "_id="+distrib.id+" AND project_id="+idProject, null);
				} else {
					cv.clear();
					cv.put("project_id", idProject);
					cv.put("_id", distrib.id);	
					cv.put("name", distrib.name);

					// On the first synchronization the existence check is skipped and every row is
					// inserted directly; a duplicate id then raises a constraint exception and
					// rolls back the whole batch.
					if(!mFirstSynchronization && distributorExists(idProject, distrib.id)) {
						mDb.update("distributors_tab", cv, "project_id="+idProject+" AND _id="+distrib.id, null);
					} else {
						mDb.insertOrThrow("distributors_tab", null, cv);
					}
				}
			}
				
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Distributor project_id " + idProject + ", id " + distrib.id);
			throw e;
		}
	}
	
	
	public boolean networkRuleExists(int idProject, int idNetwork, int idItem, int itemType) {
		Cursor c = mDb.query(true, "network_rules_tab", new String[] {"id_network"}, "project_id="+idProject+" AND id_network="+idNetwork+" AND id_item="+idItem+" AND item_type="+itemType, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count != 0;
	}
	
	public void insertNetworkRules(int idProject, NetworkRule[] networkRules) throws Exception {
		int count = networkRules.length;
		NetworkRule nr = null;
		try {
			ContentValues cv = new ContentValues();
			mDb.beginTransaction();
		
			for(int i=0; i<count; i++) {
				nr = networkRules[i];
				
				if(!nr.exists) {
					// usuwamy z BD
					mDb.delete("network_rules_tab", 
							"project_id="+idProject+
							" AND id_network="+nr.id_network+
							" AND id_item="+nr.id_item+
							" AND item_type="+ nr.item_type, null);
				} else {
					cv.clear();
					cv.put("project_id", idProject);
					cv.put("id_network", nr.id_network);
					cv.put("id_item", nr.id_item);
					cv.put("item_type", nr.item_type);	
					
					// Rules have no id of their own; the four columns together identify a rule,
					// and an existing match is left untouched instead of being inserted twice.
					if(!networkRuleExists(idProject, nr.id_network, nr.id_item, nr.item_type)) {
						mDb.insertOrThrow("network_rules_tab", null, cv);
					}
				}
			}
			
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., NetworkRule project_id " + idProject + ", network_id " + nr.id_network + ", item_id " + nr.id_item + ", item_type " + nr.item_type);
			throw e;
		}
	}


	public void deleteLocalizationRules(int projectId, int localizationId) {
		mDb.delete("localization_rules_tab", "project_id = ? AND localization_id = ?", new String[]{projectId + "", localizationId +""});
	}

	public void insertLocalizationRules(int projectId, LocalizationRule[] localizationRules) throws Exception {
		LocalizationRule lr = null;
		try {
			ContentValues cv = new ContentValues();
			mDb.beginTransaction();

			int count = localizationRules.length;
			for(int i=0; i < count; i++) {
				lr = localizationRules[i];

				if(!lr.exists) {
					// usuwamy z BD
					mDb.delete("localization_rules_tab",
							"project_id="+projectId+
									" AND localization_id="+lr.id_localization+
									" AND id_item="+lr.id_item+
									" AND item_type="+ lr.item_type, null);
				} else {
					cv.clear();
					cv.put("project_id", projectId);
					cv.put("localization_id", lr.id_localization);
					cv.put("id_item", lr.id_item);
					cv.put("item_type", lr.item_type);

					// Unlike network rules, there is no existence check here, so a rule already
					// stored for the same project, localization, item and type reaches
					// insertOrThrow again; any constraint failure rolls back the batch and is
					// rethrown.
					mDb.insertOrThrow("localization_rules_tab", null, cv);
				}
			}

			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., LocalizationRule project_id " + projectId + ", localization_id " + lr.id_localization + ", item_id " + lr.id_item + ", item_type " + lr.item_type);
			throw e;
		}
	}


	private void deleteRabats(int idProject) {
		mDb.delete("discounts_tab", "project_id=" + idProject, null);
	}
	
	public void insertRabats(int idProject, Rabat[] rabats) throws Exception {
		// The delete runs before and outside the transaction, so if an insert later fails, the
		// project's old discounts are already gone and are not restored by the rollback.
		deleteRabats(idProject);
		
		try {
			ContentValues cv = new ContentValues();
			mDb.beginTransaction();
			
			for(Rabat r : rabats) {
				cv.clear();
				cv.put("project_id", idProject);
				// The level is stored as text via toString, so level must not be null.
				cv.put("level", r.level.toString());
				cv.put("percent", r.percent);
				cv.put("type", r.r_type);
				
				mDb.insertOrThrow("discounts_tab", null, cv);
			}
				
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch(SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Rabat project_id " + idProject);
			throw e;
		}
	}
	
	
	/**
	 * Throws SQLException when no question with this id exists in the project, so callers must not
	 * treat the absence as a default type.
	 */
	public int getQuestionType(int idProject, int questionId) {
		Cursor c = mDb.query(true, "questions_tab", new String[] {"type"}, "project_id="+idProject+" AND _id="+questionId, null, null, null, null, null);
		
		if(c.getCount() != 0) {
			if(c.moveToFirst()) {
				int type = c.getInt(c.getColumnIndex("type"));
				c.close();
				return type;
			}
		}
		
		c.close();
		throw new SQLException("Brak Question projectId="+idProject+" questionId="+questionId);
	}
}
