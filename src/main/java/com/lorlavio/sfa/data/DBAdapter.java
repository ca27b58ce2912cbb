package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Promo;
import com.lorlavio.sfa.datadefs.Subprovince;
import java.util.HashMap;
import android.text.TextUtils;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectField;
import com.lorlavio.sfa.datadefs.Subregion;
import java.util.ArrayList;
import com.lorlavio.sfa.datadefs.Gratis;
import com.lorlavio.sfa.datadefs.Pos;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.StoreItem;
import android.database.SQLException;
import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.QuestionInitialAnswer;
import com.lorlavio.sfa.datadefs.QuestionOption;
import com.lorlavio.sfa.datadefs.SimpleMessage;
import java.util.UUID;
import com.lorlavio.sfa.datadefs.NewMessage;
import com.lorlavio.sfa.datadefs.VisitReport;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.sfa.datadefs.Target;
import com.lorlavio.sfa.datadefs.TargetsMessage;
import com.lorlavio.sfa.datadefs.UserFile;
import com.lorlavio.sfa.datadefs.Worktime;
import java.util.Date;
import com.lorlavio.sfa.datadefs.Company;
import com.lorlavio.sfa.datadefs.GratisWzData;
import com.lorlavio.sfa.datadefs.ProjectInvoiceOptions;
import com.lorlavio.sfa.datadefs.ProjectItemOptions;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import java.util.List;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.Photo;
import java.util.Iterator;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.DocumentLineSimple;
import com.lorlavio.sfa.datadefs.DocumentSimple;
import java.math.BigDecimal;
import android.os.Bundle;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.lorlavio.sfa.datadefs.PastDocument;
import com.lorlavio.sfa.datadefs.PastDocumentLine;
import com.lorlavio.sfa.datadefs.PastOrder;
import android.database.sqlite.SQLiteOpenHelper;
import com.lorlavio.sfa.datadefs.LocalizationThresholds;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.ProductThreshold;
import java.util.Calendar;


/**
 * Wrapper class for creating, opening, updating previously created database and
 * getting and saving data
 * 
 */
public class DBAdapter {

	public static final String DATABASE_NAME = "CompanionSFA.db";

	/**
	 * Raising this number makes DBOpenHelper's onUpgrade run on the next open of an existing
	 * database.
	 */
	private static final int DATABASE_VERSION = 145;

	private static final String LOG_DATABASE_NAME = "CompanionLog.db";
	
	private static final int LOG_DATABASE_VERSION = 1;

	private final DBOpenHelper mDbHelper;

	private final LogDBOpenHelper mLogDbHelper;

	private SQLiteDatabase mDb;

	private SQLiteDatabase mLogDb;

	private boolean mFirstSynchronization = false;

	private Resources mRes;

	/**
	 * Mapping for special polish characters
	 */
	private final static HashMap<Character, Character> accents = new HashMap<Character, Character>() {
		{
			// Upper case
			put('\u0104', 'A');
			put('\u0118', 'E');
			put('\u0106', 'C');
			put('\u0141', 'L');
			put('\u0143', 'N');
			put('\u00D3', 'O');
			put('\u015A', 'S');
			put('\u017B', 'Z');
			put('\u0179', 'Z');

			// Lower case
			put('\u0105', 'a');
			put('\u0119', 'e');
			put('\u0107', 'c');
			put('\u0142', 'l');
			put('\u0144', 'n');
			put('\u00F3', 'o');
			put('\u015B', 's');
			put('\u017C', 'z');
			put('\u017A', 'z');
		}
	};

	public DBAdapter(Context context) {
		mDbHelper = new DBOpenHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		mLogDbHelper = new LogDBOpenHelper(context, LOG_DATABASE_NAME, null,
				LOG_DATABASE_VERSION);
		mRes = context.getResources();
	}

	/**
	 * This constructor does not set mRes, so methods that insert the "select" prompt rows read
	 * resources through it.
	 */
	public DBAdapter(Context context, boolean firstSynchronization) {
		mDbHelper = new DBOpenHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		mLogDbHelper = new LogDBOpenHelper(context, LOG_DATABASE_NAME, null,
				LOG_DATABASE_VERSION);
		mFirstSynchronization = firstSynchronization;
	}

	/**
	 * open must have succeeded first; both databases are closed together.
	 */
	public void close() {
		mDb.close();
		mLogDb.close();
	}

	/**
	 * Both the main database and the log database are opened writable. A failure in either
	 * propagates as SQLiteException.
	 */
	public void open() throws SQLiteException {
		mDb = mDbHelper.getWritableDatabase();
		mLogDb = mLogDbHelper.getWritableDatabase();
	}

	/**
	 * The current version is passed as both the old and the new version, so the helper's upgrade
	 * path runs without a version change. This must be called after open, because it uses mDb.
	 */
	public void clearDatabase() {
		mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
	}

	/**
	 * Check that the worktimes_tab table exists
	 */
	public boolean checkIntegrity() {
		// The result is true if the worktimes_tab table is listed in sqlite_master.
		Cursor cursor = mDb
				.rawQuery(
						"select DISTINCT tbl_name from sqlite_master where tbl_name = 'worktimes_tab'",
						null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Checks the existance of given field
	 * @param 	fieldCodeName	field's code name
	 * @return	true - field exists, false - field does not exist
	 */
	public boolean fieldExists(String fieldCodeName) {
		// The code name is passed as a bound argument, so quotes in it do not break the query.
		Cursor cursor = mDb.query(true, "fields_tab",
				new String[] { "code_name" }, "code_name=?",
				new String[] { String.valueOf(fieldCodeName) }, null, null, null, null);
		boolean fieldExists;
		int count = cursor.getCount();
		if (count != 0) {
			fieldExists = true;
		} else {
			fieldExists = false;
		}
		cursor.close();
		return fieldExists;
	}
	
	/**
	 * Save field specifications in fields_tab table
	 * @param fields	array containing field data
	 */
	public void insertFields(Field[] fields) throws Exception {
		Field field = null;
		int fieldsCount = fields.length;
		try{
			ContentValues cv = new ContentValues();
			mDb.beginTransaction();
			for (int i = 0; i < fieldsCount; i++) {
				field = fields[i];
				cv.clear();
				cv.put("code_name", field.code_name);
				cv.put("required", field.required);
				cv.put("name", field.name);
				// On the first synchronization the existence check is skipped and every row is
				// inserted. A row that is already present then fails with
				// SQLiteConstraintException, which rolls back the whole batch and is rethrown. On
				// later runs an existing code_name is updated in place.
				if (!mFirstSynchronization && fieldExists(field.code_name))
					mDb.update("fields_tab", cv, "code_name=?",
							new String[] { String.valueOf(field.code_name) });
				else
					mDb.insertOrThrow("fields_tab", null, cv);
			}
			mDb.setTransactionSuccessful();	
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Field " + field.code_name);
			throw e;
		}
	}

	/**
	 * Checks the existance of a given promo
	 * @param promo	promo to look for
	 * @param projectId	db id of the project
	 * @return	true - promo exists, false - promo does not exist
	 */
	public boolean promoExists(Promo promo, int projectId) {
		// The promo text is bound as an argument; network and project are numbers placed directly
		// into the query.
		Cursor cursor = mDb.query(true, "promos_tab",
				new String[] { "promo_text" },
				"promo_text= ? AND id_network=" + promo.id_network +" AND id_project="+projectId, new String[] { promo.promotion_desc },
				null, null, null, null);
		boolean promoExists;
		int count = cursor.getCount();
		if (count != 0) {
			promoExists = true;
		} else {
			promoExists = false;
		}
		cursor.close();
		return promoExists;
	}

	/**
	 * Save promo descriptions for a given project in promos_tab table
	 * @param projectId	db id of the project
	 * @param promos	array of promo data for update
	 */
	public void insertPromosForProject(int projectId, Promo[] promos) {
		ContentValues cv = new ContentValues();
		mDb.beginTransaction();
		Promo promo = null;
		try{
			for (int i = 0; i < promos.length; i++) {
				promo = promos[i];
				// Promos are keyed by text, network and project together. A promo already stored
				// under that key is skipped, never updated, so a repeated promo in the array is
				// inserted only once.
				if (promoExists(promo, projectId)) continue;
				cv.clear();
				cv.put("id_network", promo.id_network);
				cv.put("id_project", projectId);
				cv.put("promo_text", promo.promotion_desc);
				mDb.insertOrThrow("promos_tab", null, cv);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Promo proj " + projectId);
			throw e;
		}
	}

	/**
	 * Check if a province with the id_ value exists in provinces_tab table
	 */
	public boolean provinceExists(int id_) {
		Cursor cursor = mDb.query(true, "provinces_tab",
				new String[] { "_id" }, "_id=" + id_,
				null, null, null, null, null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * Insert the province list in provinces_tab table
	 * Make sure that select one field exists on the first position of the list
	 */
	public void insertProvinces(BasicEntity[] provinces) throws Exception {
		ContentValues values;
		BasicEntity province = null;
		int provincesSize = provinces.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			// Row 0 holds the "select" prompt. Its name_search of a single space sorts ahead of
			// real names in getProvincesCursor, which orders by name_search, so the prompt stays
			// at the top of the list.
			if (!provinceExists(0)) {
				values.clear();
				values.put("_id", 0);
				values.put("name", mRes.getString(R.string.select2));
				values.put("name_search", " ");
				mDb.insertOrThrow("provinces_tab", null, values);
			}
			for (int j = 0; j < provincesSize; j++) {
				province = provinces[j];
				// An entry marked as not existing removes its row and is never re-inserted in the
				// same pass.
				if (!province.exists) {
					mDb.delete("provinces_tab", "_id=" + province.id, null);
					continue;
				}
				values.clear();
				values.put("_id", province.id);
				values.put("name", province.name);
				values.put("name_search", simplyfyString(province.name));
				if (!mFirstSynchronization && provinceExists(province.id))
					mDb.update("provinces_tab", values, "_id=" + province.id,
							null);
				else
					mDb.insertOrThrow("provinces_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Province " + province.id);
			throw e;
		}
	}

	/**
	 * Get province cursor from provinces_tab table
	 */
	public Cursor getProvincesCursor() {
		return mDb.query("provinces_tab", null, null, null, 
				null, null, "name_search");
	}

	/**
	 * Check if a sub-province with id_ in provinceId exists in
	 * subprovinces_tab table
	 */
	public boolean subprovinceExists(Integer provinceId, Integer id_) {
		// Both ids are bound as strings; the two columns together identify a subprovince.
		Cursor cursor = mDb.query(true, "subprovinces_tab",
				new String[] { "_id" }, "_id=? AND province_id=?",
				new String[] { id_.toString(), provinceId.toString() }, 
				null, null, null, null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * Insert the sub-province list in subprovinces_tab table
	 * Make sure that select one field exists on the first position of the list
	 * for every province
	 */
	public void insertSubprovinces(Subprovince[] subprovinces)throws Exception {
		ContentValues values;
		Subprovince subprovince = null;
		int subprovincesSize = subprovinces.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			
			// Subprovinces are keyed by (_id, province_id). A prompt row with _id 0 is ensured for
			// province 0 and then for every province already stored, so insertProvinces must run
			// first for new provinces to get their own prompt.
			if (!subprovinceExists(0, 0)) {
				values.clear();
				values.put("_id", 0);
				values.put("province_id", 0);
				values.put("name", mRes.getString(R.string.select2));
				values.put("name_search", " ");
				mDb.insertOrThrow("subprovinces_tab", null, values);
			}
			Cursor cursor = mDb.query(true, "provinces_tab",
					new String[] { "_id" }, null,
					null, null, null, null, null);
			int column = cursor.getColumnIndex("_id");
			if (cursor.moveToFirst()) {
				do {
					int idprov = cursor.getInt(column);
					if (!subprovinceExists(idprov, 0)) {
						values.clear();
						values.put("_id", 0);
						values.put("province_id", idprov);
						values.put("name", mRes.getString(R.string.select2));
						values.put("name_search", " ");
						mDb.insertOrThrow("subprovinces_tab", null, values);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			for (int i = 0; i < subprovincesSize; i++) {
					subprovince = subprovinces[i];
					if (!subprovince.exists) {
						// Deletes and updates match both key columns, since the same _id may occur
						// under several provinces.
						mDb.delete("subprovinces_tab", "_id=" + subprovince.id + 
								" AND province_id=" + subprovince.id_province, null);
						continue;
					}
					values.clear();
					values.put("_id", subprovince.id);
					values.put("province_id", subprovince.id_province);
					values.put("name", subprovince.name);
					values.put("name_search", simplyfyString(subprovince.name));
					if (!mFirstSynchronization && subprovinceExists(subprovince.id_province, subprovince.id))
						mDb.update("subprovinces_tab", values, "_id=" + subprovince.id + 
								" AND province_id=" + subprovince.id_province,
								null);
					else
						mDb.insertOrThrow("subprovinces_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., SubProvince provinceId " + subprovince.id_province +
					", id " + subprovince.id);
			throw e;
		}
	}

	/**
	 * Get cursor with sub-provinces belonging to a province
	 */
	public Cursor getSubprovincesCursor(int provinceId) {
		return mDb.query("subprovinces_tab", null, "province_id=" + provinceId,
				null, null, null, "name_search");
	}

	/**
	 * Check if a town with the id_ value exists in towns_tab table
	 */
	public boolean townExists(Integer id_) {
		Cursor cursor = mDb.query(true, "towns_tab",
				new String[] { "_id" }, "_id=?", new String[] { id_.toString() },
				null, null, null, null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * Bulk insert custom towns to towns_tab table
	 */
	public void insertTowns(BasicEntity[] towns) throws Exception {
		ContentValues values;
		BasicEntity town = null;
		int townsSize = towns.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			// Town 0 is a blank row, not a prompt. It also keeps getMinimalTownId at or below 0
			// once towns are loaded.
			if (!townExists(0)) {
				values.clear();
				values.put("_id", 0);
				values.put("name", "");
				values.put("name_search", "");
				mDb.insertOrThrow("towns_tab", null, values);
			}
			for (int i = 0; i < townsSize; i++) {
				town = towns[i];
				if (!town.exists) {
					mDb.delete("towns_tab", "_id=" + town.id, null);
					continue;
				}
				values.clear();
				values.put("_id", town.id);
				values.put("name", town.name);
				values.put("name_search", simplyfyString(town.name));
				if (!mFirstSynchronization && townExists(town.id))
					mDb.update("towns_tab", values, "_id=" + town.id, null);
				else
					mDb.insertOrThrow("towns_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Town id " + town.id);
			throw e;
		}
	}

	/**
	 * Insert a single custom town to towns_tab table
	 * A town with id 0 gets an id one below the smallest non-positive id
	 */
	public void createTown(BasicEntity town) throws Exception {
		try{
			ContentValues values;
			values = new ContentValues();
			mDb.beginTransaction();
			if (town.id == 0) {
				// The new id is written back into the town object, so the caller sees the id that
				// was stored.
				town.id = getMinimalTownId() - 1;
			}
			values.clear();
			values.put("_id", town.id);
			values.put("name", town.name);
			values.put("name_search", simplyfyString(town.name));
			mDb.insertOrThrow("towns_tab", null, values);
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Town id " + town.id + " nazwa " + town.name);
			throw e;
		}			
	}

	/**
	 * Return custom towns with id_ id value
	 */
	public BasicEntity getTown(Integer id_) {
		BasicEntity town = null;
		Cursor cursor = mDb.query(true, "towns_tab", 
				null, 
				"_id=?" , 
				new String[] { id_.toString() }, null, null, null, null);
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			town = new BasicEntity(id, name);
		}
		cursor.close();
		return town;
	}
	
	/**
	 * Return the town whose name matches townName, ignoring case
	 */
	public BasicEntity getTown(String townName) {
		BasicEntity town = null;
		Cursor cursor = mDb.query(true, "towns_tab", 
				null, 
				"name_search = ? " , 
				new String[] { simplyfyString(townName) }, null, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				String name  = cursor.getString(cursor.getColumnIndex("name"));
				if (townName.toUpperCase().equals(name.toUpperCase())) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					town = new BasicEntity(id, name);
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		return town;
	}
	
	/**
	 * Return towns starting with partialName string
	 */
	public BasicEntity[] getTownsLike(String partialName) {
		BasicEntity[] result = null;
		// The pattern is partialName followed by a "%" wildcard, so only names that start with it
		// match. An empty partialName matches every town, including the id 0 row.
		Cursor cursor = mDb.query("towns_tab", null, 
				"name_search like ? ",
				new String[] { simplyfyString(partialName + "%") }, null, null, "name ASC");
		// The array is sized from the cursor count, so it is filled exactly and is empty rather
		// than null when nothing matches.
		result = new BasicEntity[cursor.getCount()];
		int i = 0;
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				result[i++] = new BasicEntity(id, name);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Get the smallest id in towns_tab table, or 0 if it is positive
	 * or the table is empty
	 */
	public int getMinimalTownId() {
		int minimalId = 0;
		Cursor cursor = mDb.query("towns_tab", new String[] { "_id" }, 
				null, null, null, null, "_id");
		if (cursor.moveToFirst()) {
			int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			if (rowId <= 0) minimalId = rowId;
		}
		cursor.close();
		return minimalId;
	}

	/**
	 * Check if the loc. category with id_ id exists in localization_categories_tab table
	 */
	public boolean locCatExists(int id_) {
		Cursor cursor = mDb.query(true, "localization_categories_tab",
				new String[] { "_id" }, "_id=" + id_,
				null, null, null, null, null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * Insert location categories list in localization_categories_tab table
	 * Make sure that select one field exists on the first position of the list
	 */
	public void insertLocCats(BasicEntity[] locCats) throws Exception {
		ContentValues values;
		BasicEntity locCat = null;
		int locCatsSize = locCats.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			if (!locCatExists(0)) {
				values.clear();
				values.put("_id", 0);
				values.put("name", mRes.getString(R.string.select2));
				mDb.insertOrThrow("localization_categories_tab", null, values);
			}
			for (int i = 0; i < locCatsSize; i++) {
				locCat = locCats[i];
				if (!locCat.exists) {
					mDb.delete("localization_categories_tab", "_id=" + locCat.id, null);
					continue;
				}
				values.clear();
				values.put("_id", locCat.id);
				values.put("name", locCat.name);
				if (!mFirstSynchronization && locCatExists(locCat.id))
					mDb.update("localization_categories_tab", values, "_id=" + locCat.id,
							null);
				else
					mDb.insertOrThrow("localization_categories_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Location category id " + locCat.id);
			throw e;
		}
	}

	/**
	 * Get loc. categories cursor from localization_categories_tab table
	 */
	public Cursor getLocCatsCursor() {
		return mDb.query("localization_categories_tab", null,
				null, null, null, null, null);
	}
	
	/**
	 * Check if the unit with id_ id exists in units_tab table
	 */
	public boolean unitExists(int id_) {
		Cursor cursor = mDb.query(true, "units_tab",
				new String[] { "_id" }, "_id=" + id_,
				null, null, null, null, null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * Insert units list in units_tab table
	 * Make sure that an empty unit with id 0 exists
	 */
	public void insertUnits(BasicEntity[] units) throws Exception {
		ContentValues values;
		BasicEntity unit = null;
		int unitsSize = units.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			// Unit 0 is a blank entry, so a reference to unit 0 always resolves to a row.
			if (!unitExists(0)) {
				values.clear();
				values.put("_id", 0);
				values.put("name", "");
				mDb.insertOrThrow("units_tab", null, values);
			}
			for (int i = 0; i < unitsSize; i++) {
				unit = units[i];
				if (!unit.exists) {
					mDb.delete("units_tab", "_id=" + unit.id, null);
					continue;
				}
				values.clear();
				values.put("_id", unit.id);
				values.put("name", unit.name);
				if (!mFirstSynchronization && unitExists(unit.id))
					mDb.update("units_tab", values, "_id=" + unit.id, null);
				else
					mDb.insertOrThrow("units_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Unit id " + unit.id);
			throw e;
		}
	}

	/**
	 * Check if the client with id_ id exists in clients_tab table
	 */
	public boolean clientExists(int id_) {
		Cursor cursor = mDb.query(true, "clients_tab",
				new String[] { "_id" }, "_id=" + id_, null, null, null, null,
				null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
	
	/**
	 * Insert client list in clients_tab table
	 */
	public void insertClients(BasicEntity[] clients) throws Exception {
		// Clients get no prompt row and no deletions. Every entry is written as it is given.
		ContentValues values;
		BasicEntity client = null;
		int clientsSize = clients.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			for (int i = 0; i < clientsSize; i++) {
				client = clients[i];
				values.clear();
				values.put("_id", client.id);
				values.put("name", client.name);
				if (!mFirstSynchronization && clientExists(client.id))
					mDb.update("clients_tab", values, "_id=" + client.id,
							null);
				else
					mDb.insertOrThrow("clients_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc."+ (client!=null?"Client id " + client.id:""));
			throw e;
		}
	}
	
	/**
	 * Check if the region with id id_ of client clientId exists
	 * in regions_tab
	 */
	public boolean regionExists(Integer clientId, Integer id_) {
		Cursor cursor = mDb.query(true, "regions_tab",
				new String[] { "_id" }, "_id=? AND client_id=?",
				new String[] { id_.toString(), clientId.toString() }, 
				null, null, null, null);
		boolean exists = false;
		int count = cursor.getCount();
		if (count != 0) {
			exists = true;
		}
		cursor.close();
		return exists;
	}
		
	/**
	 * bulk insert list of regions for client clientId
	 * in regions_tab table
	 * Make sure that select one field exists on the first position of the list
	 */
	public void insertRegions(int clientId, BasicEntity[] regions) throws Exception {
		ContentValues values;
		BasicEntity region = null;
		int regionsSize = regions.length;
		try{
			values = new ContentValues();
			mDb.beginTransaction();
			// The prompt row with _id 0 is ensured per client, because regions are keyed by client
			// and id.
			if (!regionExists(clientId, 0)) {
				values.clear();
				values.put("_id", 0);
				values.put("client_id", clientId);
				values.put("name", mRes.getString(R.string.select2));
				mDb.insertOrThrow("regions_tab", null, values);
			}
			for (int i = 0; i < regionsSize; i++) {
				region = regions[i];
				if (!region.exists) {
					mDb.delete("regions_tab", "_id=" + region.id + " AND client_id=" + clientId, null);
					continue;
				}
				values.clear();
				values.put("_id", region.id);
				values.put("client_id", clientId);
				values.put("name", region.name);
				if (!mFirstSynchronization && regionExists(clientId, region.id))
					mDb.update("regions_tab", values, "_id=" + region.id + 
							" AND client_id=" + clientId,
							null);
				else
					mDb.insertOrThrow("regions_tab", null, values);
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (SQLiteConstraintException e) {
			// The stack trace is logged before the rollback, in addition to the error log entry
			// written below.
			Log.v("yar", "SQLiteConstraintException " + Log.getStackTraceString(e));
			mDb.endTransaction();
			logErr("! Sync SQLiteConstraintExc., Region clientId " + clientId +
					", id " + region.id);
			throw e;
		}
	}

	public Cursor getRegionsCursor(int clientId) {
		// Ordering by rowid returns regions in insertion order. The prompt row, written before the
		// client's other regions in insertRegions, therefore comes first.
		return mDb.query("regions_tab", null, "client_id=" + clientId,
				null, null, null, "rowid");
	}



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


/**
 * Data access layer over one SQLite database; each sync insert method wraps its work in a
 * transaction and rolls it back by ending without marking success when a constraint error is
 * caught.
 */
    /**
     * When true, the sync upserts skip the existence lookup and always insert, so a row already
     * present makes insertOrThrow raise a constraint error.
     */

//<editor-fold defaultstate="collapsed" desc="questions">
    public void insertQuestion(int projectId, Question question) throws Exception {
        // A question flagged as not existing is deleted rather than written; its options in
        // question_options_tab are left as they are.
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            if (!question.exists) {
                mDb.delete("questions_tab", "_id=" + question.id + " AND project_id=" + projectId, null);
            } else {
                cv.clear();
                cv.put("project_id", projectId);
                cv.put("_id", question.id);
                cv.put("name", question.name);
                cv.put("client_id", question.id_client);
                cv.put("id_report", question.id_report);
                if (question.id_question_top != null) {
                    cv.put("top_question_id", question.id_question_top);
                } else {
                    cv.putNull("top_question_id");
                }
                if (question.id_answer_top != null) {
                    cv.put("top_answer_id", question.id_answer_top);
                } else {
                    cv.putNull("top_answer_id");
                }
                cv.put("type", question.type);
                cv.put("question_for", question.question_for);
                cv.put("min", question.min);
                cv.put("max", question.max);
                cv.put("min_length", question.min_length);
                cv.put("max_length", question.max_length);
                // types 1 and 4 store a numeric default, type 3 stores both numeric and text
                if (question.type == 1 || question.type == 4) {
                    // A null default becomes 0 for types 1 and 4; any non-numeric text throws
                    // NumberFormatException, which rolls back the transaction and is rethrown.
                    cv.put("default_value_num", Integer.parseInt(question.default_value == null ? "0" : question.default_value));
                } else if (question.type == 3) {
                    // For type 3 a null default becomes -1 in the numeric column while the text
                    // column stores null; a non-numeric default still throws here.
                    cv.put("default_value_num", Integer.parseInt(question.default_value == null ? "-1" : question.default_value));
                    cv.put("default_value_text", question.default_value);
                } else {
                    cv.put("default_value_text", question.default_value);
                }
                cv.put("marked", question.marked);
                cv.put("required", question.required);
                cv.put("copy_answer", question.copy_answer);
                cv.put("read_only", question.read_only);
                cv.put("id_group", question.id_group);
                cv.put("name_group", question.name_group);
                cv.put("scanner", question.scanner);
                cv.put("print", question.print);

                // The existence check matches on project, id and report, while the delete branch
                // above matches only on project and id.
                if (!mFirstSynchronization && questionExists(projectId, question.id, question.id_report)) {
                    mDb.update("questions_tab", cv, "project_id=" + projectId + " AND _id=" + question.id + " AND id_report=" + question.id_report, null);
                } else {
                    // my_rowid is set only on insert, so an update keeps the stored value.
                    cv.put("my_rowid", 1);
                    mDb.insertOrThrow("questions_tab", null, cv);
                }

                if (question.values != null && question.values.length > 0) {
                    // Options are replaced only when the list is non-empty; an empty or null list
                    // keeps whatever options were stored before.
                    insertQuestionOptions(projectId, question.id, question.values);
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., Question project_id " + projectId + ", id " + question.id);
            throw e;
        } catch (NumberFormatException e) {
            mDb.endTransaction();
            logErr("! Sync, Question, zła wartość numeryczna pola default_value. project_id " + projectId + ", id " + question.id);
            throw e;
        }
    }

    /**
     * Replaces all options of one question: existing rows are deleted first, then every given
     * option is inserted. When called from insertQuestion this runs as a nested transaction inside
     * that one.
     */
    public void insertQuestionOptions(int projectId, int questionId, QuestionOption[] questionPredefinedValues) throws Exception {
        int cnt = questionPredefinedValues.length;
        QuestionOption qpv = null;
        // qpv stays null until the first element is read; the catch below reads qpv.id, so a
        // failure before then would raise a NullPointerException instead of logging.
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            mDb.delete("question_options_tab", "question_id=" + questionId + " AND project_id=" + projectId, null);
            for (int index = 0; index < cnt; index++) {
                qpv = questionPredefinedValues[index];
                cv.clear();
                cv.put("project_id", projectId);
                cv.put("question_id", questionId);
                cv.put("_id", qpv.id);
                cv.put("name", qpv.name);

                mDb.insertOrThrow("question_options_tab", null, cv);
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., QuestionOptions project_id " + projectId + ", questionId " + questionId + ", id " + qpv.id);
            throw e;
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="networks">
    public void insertNetworks(int projectId, BasicEntity[] networks) throws Exception {
        int cnt = networks.length;
        BasicEntity network = null;
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            // wstaw pustą definicję sieci z indexem "0"
            if (!networkExists(projectId, 0)) {
                cv.clear();
                cv.put("_id", 0);
                cv.put("project_id", projectId);
                cv.put("name", mRes.getString(R.string.select2));
                mDb.insertOrThrow("networks_tab", null, cv);
            }

            for (int index = 0; index < cnt; index++) {
                network = networks[index];
                if (!network.exists) {
                    // wycofaj sieci, które nie powinny być widoczne
                    setNetworkZeroInLocalization(projectId, network.id);
                    mDb.delete("networks_tab", "_id=" + network.id + " AND project_id=" + projectId, null);
                } else {
                    cv.clear();
                    cv.put("project_id", projectId);
                    cv.put("_id", network.id);
                    cv.put("name", network.name);

                    if (!mFirstSynchronization && networkExists(projectId, network.id)) {
                        mDb.update("networks_tab", cv, "project_id=" + projectId + " AND _id=" + network.id, null);
                    } else {
                        mDb.insertOrThrow("networks_tab", null, cv);
                    }
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., Network project_id " + projectId + ", id " + network.id);
            throw e;
        }
    }

    /**
     * Unlike most queries here, the values are passed as bound arguments; the method returns true
     * when at least one row matches.
     */
    public boolean networkExists(Integer projectId, Integer networkId) {
        Cursor c = mDb.query(true, "networks_tab", new String[]{"_id"}, "project_id=? "
                        + " AND _id=?"
                , new String[]{projectId.toString(), networkId.toString()}, null, null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt != 0;
    }

    public Cursor getNetworksCursor(int projectId) {
        return mDb.query("networks_tab", null, "project_id=" + projectId, null, null, null, null);
    }

    /**
     * Reassigns every localization of the project that uses the given network to network 0.
     */
    public void setNetworkZeroInLocalization(int projectId, int networkId) {
        ContentValues cv = new ContentValues();
        cv.put("id_network", 0);

        mDb.update("localizations_tab", cv, "project_id=" + projectId
                + " AND id_network=" + networkId, null);
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="locations">
    public boolean localizationExists(int projectId, int localizationId) {
        Cursor c = mDb.query(true, "localizations_tab", new String[]{"_id"}, "project_id=" + projectId + " AND _id=" + localizationId, null, null, null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt != 0;
    }

    public Cursor getMessagesCursor() {
        return mDb.query("user_messages_tab", null, "um_shown = ?", new String[]{"0"}, null, null, "um_date_to DESC");
    }

    public Cursor getNotConfirmedMessagesCursor() {
        return mDb.query("user_messages_tab", null, "um_confirm = ?", new String[]{"0"}, null, null, "um_date_to DESC");
    }
    /**
     * The array is sized from the cursor count, so every slot is filled and an empty result yields
     * an empty array.
     */
    public SimpleMessage[] getSimpleConfirmedMessagesCursor() {
        Cursor cursor = mDb.query("user_messages_tab", null, "um_confirm = ?", new String[]{"1"}, null, null, "um_date_to DESC");
        SimpleMessage[] output = new SimpleMessage[cursor.getCount()];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                String confirmDate  =cursor.getString(cursor.getColumnIndex("um_confirm_date"));
                int messageTargetId = cursor.getInt(cursor.getColumnIndex("id_messenger_target"));
                SimpleMessage simpleMessage = new SimpleMessage();
                simpleMessage.id_messenger_targets=messageTargetId;
                simpleMessage.confirm_date = confirmDate;
                output[i]=simpleMessage;
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return output;
    }

    public Cursor getAllMessagesCursor() {
        return mDb.query("user_messages_tab", null, null, null, null, null, "um_date_to DESC");
    }

    /**
     * Returns the lowest id to base a new local localization on: the smallest of the table minimum
     * and the stored App minimum, capped at 0. Example: table minimum 15 and App minimum -3 give
     * -3; both positive gives 0.
     */
    public int getMinimalLocalizationId() {
        Cursor c = mDb.query("localizations_tab", new String[]{"_id"}, null, null, null, null, "_id");
        int rc = 0;
        if (c.moveToFirst()) {
            rc = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        rc = Math.min(rc, App.getMinimalLocalizationId());
        // Positive ids come from the server, so local ids are kept at or below zero.
        rc = rc > 0 ? 0 : rc;
        return rc;
    }

    public int getDistinctLocalizationsCount(){
        Cursor c = mDb.query("localizations_tab", new String[]{"COUNT(DISTINCT _id)"}, null, null, null, null, null);
        int rc = 0;
        if(c.moveToFirst()){
            rc = c.getInt(0);
        }
        c.close();
        return rc;
    }

    /**
     * Sync upsert of localizations; a withdrawn localization is deleted and a kept one has its
     * rules rebuilt from the sync data.
     */
    public void insertLocalizations(int projectId, int clientId, Localization[] localizations) throws Exception {
        int cnt = localizations.length;
        Localization localization = null;
        try {
            ContentValues cv8 = new ContentValues();
            mDb.beginTransaction();

            for (int index = 0; index < cnt; index++) {
                localization = localizations[index];
                // The rules of a deleted localization are not removed here.
                if (!localization.exists) {
                    // wycofaj lokalizacje, które nie powinny być widoczne
                    mDb.delete("localizations_tab", "_id=" + localization.id + " AND project_id=" + projectId, null);
                } else {
                    // The plain Exception thrown for a missing name or zero city is not caught
                    // below, so the transaction is left open on that path.
                    if (localization.name == null || localization.name.length() == 0) {
                        throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Nazwa = null lub pusta!");
                    }
                    if (localization.id_city == 0) {
                        throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Miasto = 0!");
                    }

                    cv8.clear();
                    cv8.put("project_id", projectId);
                    cv8.put("_id", localization.id);
                    cv8.put("client_id", clientId);
                    cv8.put("name", localization.name);
                    cv8.put("city_id", localization.id_city);
                    cv8.put("street", localization.street);
                    cv8.put("street_no", localization.street_no);
                    cv8.put("flat_no", localization.flat_no);
                    cv8.put("description", localization.description);
                    cv8.put("zipcode", localization.zipcode);
                    cv8.put("taxno", localization.taxno);
                    cv8.put("phone", localization.phone);
                    cv8.put("contact_person", localization.contact_person);
                    cv8.put("email", localization.email);
                    cv8.put("id_network", localization.id_network);
                    cv8.put("id_localization_category", localization.id_localization_category);
                    cv8.put("id_localization_type", localization.id_localization_type);
                    cv8.put("client_localization_number", localization.client_localization_number);
                    cv8.put("id_province", localization.id_province);
                    cv8.put("id_subprovince", localization.id_subprovince);
                    cv8.put("id_region", localization.id_region);
                    cv8.put("id_subregion", localization.id_subregion);
                    cv8.put("inv_name", localization.inv_name);
                    cv8.put("inv_street", localization.inv_street);
                    cv8.put("inv_street_no", localization.inv_street_no);
                    cv8.put("inv_flat_no", localization.inv_flat_no);
                    cv8.put("inv_zipcode", localization.inv_zipcode);
                    cv8.put("inv_city", localization.inv_city);
                    cv8.put("note", localization.note);
                    cv8.put("street_search", simplyfyString(localization.street));
                    cv8.put("name_search", simplyfyString(localization.name));
                    cv8.put("out_of_plan", localization.out_of_plan);
                    cv8.put("delayed_payments", localization.delayed_payments);
                    cv8.put("history_synced", localization.history_synced);
                    cv8.put("l_lat", localization.l_lat);
                    cv8.put("l_lng", localization.l_lng);

                    if (!mFirstSynchronization && localizationExists(projectId, localization.id)) {
                        mDb.update("localizations_tab", cv8, "project_id=" + projectId + " AND _id=" + localization.id, null);
                    } else {
                        mDb.insertOrThrow("localizations_tab", null, cv8);
                    }

                    // Existing rules are always deleted, so a null rule list leaves the
                    // localization with no rules.
                    deleteLocalizationRules(projectId, localization.id);
                    if (localization.listing_rules != null) {
                        for (LocalizationRule localizationRules : localization.listing_rules) {
                            // The rules take their localization id from the parent, overwriting
                            // any value they arrived with.
                            localizationRules.id_localization = localization.id;
                        }
                        insertLocalizationRules(projectId, localization.listing_rules);
                    }
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., Lokalizacja project_id " + projectId + ", id " + localization.id);
            throw e;
        }
    }

    /**
     * Creates or updates a localization from the device and returns its id. An id of 0 means new:
     * it gets the next id below the current minimum.
     */
    public int createUpdateLocalization(int projectId, int clientId, Localization localization) throws Exception {
        try {
            ContentValues cv8 = new ContentValues();
            mDb.beginTransaction();

            if (localization.id == 0) {
                // Example: with a minimum of -4 the new id is -5, and App then stores -5 so the
                // next new localization gets -6.
                localization.id = getMinimalLocalizationId() - 1;
                if (App.getMinimalLocalizationId() > localization.id) {
                    App.setMinimalLocalizationId(localization.id);
                }
            }
            // As with sync, these plain Exceptions are not caught and leave the transaction open.
            if (localization.name == null || localization.name.length() == 0) {
                throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Nazwa = null lub pusta!");
            }
            if (localization.id_city == 0) {
                throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Miasto = 0!");
            }

            cv8.clear();
            cv8.put("project_id", projectId);
            cv8.put("_id", localization.id);
            cv8.put("client_id", clientId);
            cv8.put("name", localization.name);
            cv8.put("name_search", simplyfyString(localization.name));
            cv8.put("city_id", localization.id_city);
            cv8.put("street", localization.street);
            cv8.put("street_search", simplyfyString(localization.street));
            cv8.put("street_no", localization.street_no);
            cv8.put("description", localization.description);
            cv8.put("flat_no", localization.flat_no);
            cv8.put("zipcode", localization.zipcode);
            cv8.put("taxno", localization.taxno);
            cv8.put("phone", localization.phone);
            cv8.put("contact_person", localization.contact_person);
            cv8.put("email", localization.email);
            cv8.put("id_network", localization.id_network);
            cv8.put("id_localization_category", localization.id_localization_category);
            cv8.put("id_localization_type", localization.id_localization_type);
            cv8.put("client_localization_number", localization.client_localization_number);
            cv8.put("id_province", localization.id_province);
            cv8.put("id_subprovince", localization.id_subprovince);
            cv8.put("id_region", localization.id_region);
            cv8.put("id_subregion", localization.id_subregion);
            cv8.put("inv_name", localization.inv_name);
            cv8.put("inv_street", localization.inv_street);
            cv8.put("inv_street_no", localization.inv_street_no);
            cv8.put("inv_flat_no", localization.inv_flat_no);
            cv8.put("inv_zipcode", localization.inv_zipcode);
            cv8.put("inv_city", localization.inv_city);
            cv8.put("note", localization.note);
            cv8.put("history_synced", localization.history_synced ? 1 : 0);
            cv8.put("l_lat", localization.l_lat);
            cv8.put("l_lng", localization.l_lng);

            // uuid and the project default for delayed payments are set only on insert; an update
            // keeps the stored uuid.
            if (!localizationExists(projectId, localization.id)) {
                cv8.put("uuid", UUID.randomUUID().toString());
                cv8.put("delayed_payments", getProject(projectId).options.delayedPayments ? 1 : 0);
                mDb.insertOrThrow("localizations_tab", null, cv8);
            } else {
                cv8.put("delayed_payments", localization.delayed_payments);
                mDb.update("localizations_tab", cv8, "project_id=" + projectId + " AND _id=" + localization.id, null);
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            return localization.id;
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Tworzenie lokalizacji (insert/update), Lokalizacja project_id " + projectId + ", id " + localization.id);
            throw e;
        }
    }

    /**
     * Updates only the editable address and contact fields; search columns, region, type and
     * coordinates keep their stored values, so name_search and street_search are not recomputed.
     */
    public int updateLocalization(int projectId, Localization localization) throws Exception {
        try {
            ContentValues cv9 = new ContentValues();
            mDb.beginTransaction();

            cv9.clear();
            cv9.put("name", localization.name);
            cv9.put("city_id", localization.id_city);
            cv9.put("street", localization.street);
            cv9.put("street_no", localization.street_no);
            cv9.put("description", localization.description);
            cv9.put("flat_no", localization.flat_no);
            cv9.put("zipcode", localization.zipcode);
            cv9.put("taxno", localization.taxno);
            cv9.put("phone", localization.phone);
            cv9.put("contact_person", localization.contact_person);
            cv9.put("email", localization.email);
            cv9.put("id_network", localization.id_network);
            cv9.put("id_localization_category", localization.id_localization_category);
            cv9.put("id_province", localization.id_province);
            cv9.put("id_subprovince", localization.id_subprovince);
            cv9.put("inv_name", localization.inv_name);
            cv9.put("inv_street", localization.inv_street);
            cv9.put("inv_street_no", localization.inv_street_no);
            cv9.put("inv_flat_no", localization.inv_flat_no);
            cv9.put("inv_zipcode", localization.inv_zipcode);
            cv9.put("inv_city", localization.inv_city);
            cv9.put("note", localization.note);

            mDb.update("localizations_tab", cv9, "project_id=" + projectId + " AND _id=" + localization.id, null);

            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            return localization.id;
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Modyfikacja lokalizacji, Lokalizacja project_id " + projectId + ", id " + localization.id);
            throw e;
        }
    }
    public void setNewLocalizationUsed(Integer id_localization, boolean newLocalizationUsed) {
        ContentValues cv = new ContentValues();
        cv.put("new_loc_used", newLocalizationUsed);
        // Matches on _id only, so every project's row with this id is changed.
        mDb.update("localizations_tab", cv, "_id = ?", new String[]{id_localization.toString()});
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="questionAnswers">
    public void deleteQuestionAnswers(int projectId) {
        mDb.delete("question_initial_answers_tab", "project_id=" + projectId, null);
    }

    public boolean questionAnswerExists(int projectId, int questionId, int localizationId) {
        Cursor c = mDb.query(true, "question_initial_answers_tab", new String[]{"localization_id"}, "project_id=" + projectId + " AND question_id=" + questionId + " AND localization_id=" + localizationId, null, null, null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt != 0;
    }

    /**
     * Upserts initial answers; the value column chosen depends on the stored question type, so the
     * questions must be synced first.
     */
    public void insertQuestionAnswers(int projectId, QuestionInitialAnswer[] questionInitialAnswers) throws Exception {
        int cnt = questionInitialAnswers.length;
        QuestionInitialAnswer qia = null;
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            for (int index = 0; index < cnt; index++) {
                qia = questionInitialAnswers[index];
                if (!qia.exists) {
                    mDb.delete(
                            "question_initial_answers_tab",
                            "question_id=" + qia.id_question + " AND project_id=" + projectId + " AND localization_id=" + qia.id_localization, null
                    );
                } else {
                    cv.clear();
                    cv.put("project_id", projectId);
                    cv.put("question_id", qia.id_question);
                    cv.put("localization_id", qia.id_localization);
                    int type = getQuestionType(projectId, qia.id_question);
                    if (type == 1 || type == 4) {
                        // For types 1 and 4 a null answer becomes 0; any other non-numeric text
                        // throws NumberFormatException, which is not a SQLException and so is not
                        // caught below.
                        cv.put("answer_num", Integer.parseInt(qia.answer == null ? "0" : qia.answer));
                    } else if (type == 3 && qia.answer != null) {
                        // For type 3 an unparsable answer is stored as 0 instead of failing, and a
                        // null answer falls through to the text column.
                        int x;
                        try {
                            x = Integer.parseInt(qia.answer);
                        } catch (NumberFormatException e) {
                            x = 0;
                        }
                        cv.put("answer_num", x);
                    } else {
                        cv.put("answer_text", qia.answer);
                    }

                    if (!mFirstSynchronization && questionAnswerExists(projectId, qia.id_question, qia.id_localization)) {
                        mDb.update("question_initial_answers_tab", cv, "project_id=" + projectId + " AND question_id=" + qia.id_question + " AND localization_id=" + qia.id_localization, null);
                    } else {
                        mDb.insertOrThrow("question_initial_answers_tab", null, cv);
                    }
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., QuestionAnswer project_id " + projectId + ", question_id " + qia.id_question + ", localization_id " + qia.id_localization);
            throw e;
        }
    }
//</editor-fold>




	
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


/**
 * DBAdapter  - klasa obslugujaca baze danych ( SQLite )
 */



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

/**
 * Data access over one SQLiteDatabase held in mDb. Every method dereferences mDb directly, so it
 * must be set and open before any call or a NullPointerException follows.
 */


    /**
     * Empties every per-user table in one transaction, so a failure part way leaves the previous
     * user's data intact. Tables are cleared children first, answers, lines and store entries
     * before the headers and dictionaries they point to, so that foreign key checks do not fire on
     * rows that are still referenced.
     */
    public void deleteAllUserData() {
        Log.v("yar", "DB deleteAllUserData");
        // Holds the display label of the table being cleared, so the catch block can log which
        // delete broke the constraint. Set it before each delete when adding a table.
        String table = null;
        try {
            mDb.beginTransaction();

            table = "Rabaty";
            mDb.delete("discounts_tab", null, null);

            table = "Reguły sieci";
            mDb.delete("network_rules_tab", null, null);

            table = "Reguły lokalizacji";
            mDb.delete("localization_rules_tab", null, null);

            table = "Raporty";
            mDb.delete("visit_reports_tab", null, null);

            table = "Odpowiedzi do pytan";
            mDb.delete("question_initial_answers_tab", null, null);

            table = "Odpowiedzi do lokalizacji";
            mDb.delete("localization_answers_tab", null, null);

            table = "Odpowiedzi do ankiet";
            mDb.delete("general_answers_tab", null, null);

            table = "Odpowiedzi do produktów";
            mDb.delete("product_answers_tab", null, null);

            table = "Odpowiedzi do posów";
            mDb.delete("pos_answers_tab", null, null);

            table = "Odpowiedzi do gratisów";
            mDb.delete("gratis_answers_tab", null, null);

            table = "Zdjęcia";
            mDb.delete("photos_tab", null, null);
            mDb.delete("photos_deleted_tab", null, null);

            // Must stay ahead of orders_tab; swapping the two would make the orders delete hit
            // rows still referenced by order lines.
            table = "Linie zamówień"; // deleted before tab of orders
            mDb.delete("order_lines_tab", null, null);

            table = "Zamówienia";
            mDb.delete("orders_tab", null, null);

            // Both line tables must be cleared before documents_tab for the same reason as order
            // lines before orders.
            table = "Linie dokumentów"; // deleted before tab of document headers
            mDb.delete("document_temp_lines_tab", null, null);
            mDb.delete("document_lines_tab", null, null);

            table = "Dokumenty";
            mDb.delete("documents_tab", null, null);
            mDb.delete("deleted_documents_tab", null, null);

            table = "Trasówki";
            mDb.delete("worktimes_tab", null, null);

            table = "Targety";
            mDb.delete("targets_tab", null, null);

            table = "Wiadomości do targetów";
            mDb.delete("targets_messages_tab", null, null);

            table = "Lokalizacje";
            mDb.delete("localizations_tab", null, null);

            table = "Sieci";
            mDb.delete("networks_tab", null, null);

            table = "Dystrybutorzy";
            mDb.delete("distributors_tab", null, null);

            table = "Pytania do nieczynnego sklepu";
            mDb.delete("project_extra_questions_tab", null, null);

            table = "Opcje pytan";
            mDb.delete("question_options_tab", null, null);

            table = "Pytania";
            mDb.delete("questions_tab", null, null);

            table = "Magazyn POS";
            mDb.delete("pos_store_tab", null, null);

            table = "Magazyn gratis";
            mDb.delete("gratis_store_tab", null, null);

            table = "Magazyn produktow";
            mDb.delete("products_store_tab", null, null);

            table = "Gratisy";
            mDb.delete("gratiss_tab", null, null);

            table = "POSy";
            mDb.delete("poss_tab", null, null);

            table = "Produkty";
            mDb.delete("products_tab", null, null);

            table = "Project Fields";
            mDb.delete("project_fields_tab", null, null);

            table = "Projekty";
            mDb.delete("projects_tab", null, null);

            table = "Typy lokalizacji";
            mDb.delete("localization_types_tab", null, null);

            table = "Podregiony";
            mDb.delete("subregions_tab", null, null);

            table = "Regiony";
            mDb.delete("regions_tab", null, null);

            // Clients go last because projects and other rows above refer to them.
            table = "Klienci";
            mDb.delete("clients_tab", null, null);

            // Only reached when every delete succeeded; without it endTransaction would roll
            // everything back.
            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            Log.v("yar", "DB deleteAllUserData - zakonczone poprawnie.");

        } catch (SQLiteConstraintException ex) {
            // Ending without setTransactionSuccessful rolls back every delete done so far, then
            // the exception is rethrown so the caller sees the sync failure. Other exception types
            // skip this block and leave the transaction open.
            mDb.endTransaction();
            logErr("! Sync (usuwanie danych poprzedniego usera), tabela: " + table);
            throw ex;
        }
        Log.v("yar", "end");
    }

    /**
     * Looks up a field definition by code name. Returns null when no row matches; with several
     * matches only the first row is used. Any non-zero required value counts as true.
     */
    public Field getField(String codeName) {
        Cursor cursor = mDb.query("fields_tab", null, "code_name = ?", new String[]{String.valueOf(codeName)}, null, null, null);
        if (cursor.moveToFirst()) {
            boolean required = cursor.getInt(cursor.getColumnIndex("required")) > 0;
            String name = cursor.getString(cursor.getColumnIndex("name"));

            cursor.close();
            return new Field(codeName, name, required);
        }

        cursor.close();
        return null;
    }

    /**
     * Loads projects sorted by name, either all of them (projectId null) or just the one with that
     * _id. The array is sized from the row count, so no rows give an empty array, never null.
     */
    public Project[] getProjects(Integer projectId) {

        String where = null;
        String[] whereArgs = null;
        if (projectId != null) {
            where = "_id=?";
            whereArgs = new String[]{projectId.toString()};
        }
        Cursor cursor = mDb.query("projects_tab", null, where, whereArgs, null, null, "name");
        Project[] projects = new Project[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int clientId = cursor.getInt(cursor.getColumnIndex("client_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                boolean gratisHasItems = cursor.getInt(cursor.getColumnIndex("gratis_has_items")) > 0;
                boolean gratisHasQuestions = cursor.getInt(cursor.getColumnIndex("gratis_has_questions")) > 0;
                boolean posHasItems = cursor.getInt(cursor.getColumnIndex("pos_has_items")) > 0;
                boolean posHasQuestions = cursor.getInt(cursor.getColumnIndex("pos_has_questions")) > 0;
                boolean productsHasItems = cursor.getInt(cursor.getColumnIndex("products_has_items")) > 0;
                boolean productsHasQuestions = cursor.getInt(cursor.getColumnIndex("products_has_questions")) > 0;

                ProjectOptions options = new ProjectOptions();
                options.hasGeneralQuestions = cursor.getInt(cursor.getColumnIndex("has_general_questions")) > 0;
                options.hasLocalizationQuestions = cursor.getInt(cursor.getColumnIndex("has_localiz_questions")) > 0;
                options.hasInvoices = cursor.getInt(cursor.getColumnIndex("has_invoices")) > 0;
                options.hasReceipts = cursor.getInt(cursor.getColumnIndex("has_receipts")) > 0;
                options.delayedPayments = cursor.getInt(cursor.getColumnIndex("delayed_payments")) > 0;
                options.hasOrders = cursor.getInt(cursor.getColumnIndex("has_orders")) > 0;
                options.distRequired = cursor.getInt(cursor.getColumnIndex("dist_required")) > 0;
                options.distEmailRequired = cursor.getInt(cursor.getColumnIndex("dist_email_required")) > 0;
                options.orderToShop = cursor.getInt(cursor.getColumnIndex("order_to_shop")) > 0;
                options.orderToShopEmailRequired = cursor.getInt(cursor.getColumnIndex("order_to_shop_email_required")) > 0;
                options.orderToShopContactPersonRequired = cursor.getInt(cursor.getColumnIndex("order_to_shop_contact_person_required")) > 0;
                options.oneMailRequired = cursor.getInt(cursor.getColumnIndex("order_one_email_required")) > 0;
                options.orderEditInvoiceAddress = cursor.getInt(cursor.getColumnIndex("order_edit_invoice_address")) > 0;
                options.orderDeliveryDate = cursor.getInt(cursor.getColumnIndex("order_delivery_date")) > 0;
                options.hasPhotos = cursor.getInt(cursor.getColumnIndex("has_photos")) > 0;
                options.minPhotos = cursor.getInt(cursor.getColumnIndex("min_photos"));
                options.hasRabats = cursor.getInt(cursor.getColumnIndex("has_rabats")) > 0;
                options.hasTargets = cursor.getInt(cursor.getColumnIndex("has_targets")) > 0;
                options.noDiskPhotos = cursor.getInt(cursor.getColumnIndex("no_disk_photos")) > 0;

                options.changeOrderPrices = cursor.getInt(cursor.getColumnIndex("change_order_prices")) > 0;
                options.changeSellPrices = cursor.getInt(cursor.getColumnIndex("change_sell_prices")) > 0;

                options.paymentsHistory = cursor.getInt(cursor.getColumnIndex("payments_history")) > 0;
                options.overdueTotals = cursor.getInt(cursor.getColumnIndex("overdue_totals")) > 0;
                options.hasStore = cursor.getInt(cursor.getColumnIndex("has_store")) > 0;
                options.hasPromo = cursor.getInt(cursor.getColumnIndex("has_promo")) > 0;
                options.networkProject = cursor.getInt(cursor.getColumnIndex("network_proj")) > 0;
                options.reloadLists = cursor.getInt(cursor.getColumnIndex("reload_lists")) > 0;

                options.newLocalization = cursor.getInt(cursor.getColumnIndex("new_localiz")) > 0;
                options.notScheduled = cursor.getInt(cursor.getColumnIndex("not_scheduled")) > 0;

                options.showWeekSchedule = cursor.getInt(cursor.getColumnIndex("show_week_schedule")) > 0;
                options.printKP = cursor.getInt(cursor.getColumnIndex("print_kp")) > 0;

                options.hasWZ = cursor.getInt(cursor.getColumnIndex("has_wz")) > 0;
                options.gratisWZ = cursor.getInt(cursor.getColumnIndex("gratis_wz")) > 0;
                options.posWZ = cursor.getInt(cursor.getColumnIndex("pos_wz")) > 0;


                options.productsName = cursor.getString(cursor.getColumnIndex("products_name"));

                options.forcedVisitLocation = cursor.getInt(cursor.getColumnIndex("project_forced_visit_location"));
                options.invoice_number_format = cursor.getString(cursor.getColumnIndex("project_invoice_number_format"));
                options.fakegps_user_notification = cursor.getInt(cursor.getColumnIndex("project_fakegps_user_notification"));

                options.forceFirstPhoto = cursor.getInt(cursor.getColumnIndex("force_first_photo")) > 0;
                options.shelfRecognition = cursor.getInt(cursor.getColumnIndex("shelf_recognition_photo"));

                options.products_scanner = cursor.getInt(cursor.getColumnIndex("products_scanner")) > 0;

                options.products_summary = cursor.getInt(cursor.getColumnIndex("products_summary")) > 0;
                options.products_summary_sections_str = cursor.getString(cursor.getColumnIndex("products_summary_sections"));
                options.products_availability_question = cursor.getInt(cursor.getColumnIndex("products_availability_question"));
                options.products_summary_count_type = cursor.getString(cursor.getColumnIndex("products_summary_count_type"));

                options.connected_project = cursor.getInt(cursor.getColumnIndex("connected_project"));
                options.conncted_sections_str = cursor.getString(cursor.getColumnIndex("connected_sections"));

                options.photo_watermark_data = cursor.getInt(cursor.getColumnIndex("project_photo_watermark_data"));

                options.showProjectReportWorkTime = cursor.getInt(cursor.getColumnIndex("project_show_survey_time")) > 0;
                options.work_time_reporting = cursor.getInt(cursor.getColumnIndex("project_work_time_reporting")) > 0;

                options.print_report = cursor.getInt(cursor.getColumnIndex("project_print_report")) > 0;
                options.print_report_logo = cursor.getString(cursor.getColumnIndex("project_print_report_logo"));
                options.print_report_products = cursor.getInt(cursor.getColumnIndex("project_print_report_products"));
                options.print_report_header = cursor.getString(cursor.getColumnIndex("project_print_report_header"));
                options.print_report_footer = cursor.getString(cursor.getColumnIndex("project_print_report_footer"));

                options.photo_quality = cursor.getInt(cursor.getColumnIndex("project_photo_quality"));
                options.photo_size = cursor.getInt(cursor.getColumnIndex("project_photo_size"));
                // These four flags count only an exact value of 1, unlike the "> 0" test used for
                // the other flags, so a stored 2 reads as false here.
                options.project_report_fix_photo_del_enabled = cursor.getInt(cursor.getColumnIndex("project_delete_photos")) == 1;
                options.work_time_geo_forced = cursor.getInt(cursor.getColumnIndex("project_work_time_geo_forced")) == 1;
                options.work_time_logout_forced = cursor.getInt(cursor.getColumnIndex("project_work_time_logout_forced")) == 1;
                options.work_time_localization_forced = cursor.getInt(cursor.getColumnIndex("work_time_localization_forced")) == 1;
                options.products_summary_type = cursor.getInt(cursor.getColumnIndex("products_summary_type"));


                ProjectInvoiceOptions invoice_options = new ProjectInvoiceOptions();
                invoice_options.no_invoice = cursor.getInt(cursor.getColumnIndex("no_invoice"));
                invoice_options.no_bill = cursor.getInt(cursor.getColumnIndex("no_bill"));
                invoice_options.no_wz = cursor.getInt(cursor.getColumnIndex("no_wz"));

                String wz_name = cursor.getString(cursor.getColumnIndex("gratis_wz_data_name"));
                String wz_city = cursor.getString(cursor.getColumnIndex("gratis_wz_data_city"));
                String wz_code = cursor.getString(cursor.getColumnIndex("gratis_wz_data_code"));
                String wz_email = cursor.getString(cursor.getColumnIndex("gratis_wz_data_email"));
                String wz_krs = cursor.getString(cursor.getColumnIndex("gratis_wz_data_krs"));
                String wz_nip = cursor.getString(cursor.getColumnIndex("gratis_wz_data_nip"));
                String wz_regon = cursor.getString(cursor.getColumnIndex("gratis_wz_data_regon"));
                String wz_streeet = cursor.getString(cursor.getColumnIndex("gratis_wz_data_street"));
                String wz_www = cursor.getString(cursor.getColumnIndex("gratis_wz_data_www"));
                String wz_telefon = cursor.getString(cursor.getColumnIndex("gratis_wz_data_telefon"));

                options.gratisWZdata = new GratisWzData(wz_name,
                        wz_streeet,
                        wz_code,
                        wz_city,
                        wz_nip,
                        wz_krs,
                        wz_regon,
                        wz_telefon,
                        wz_www,
                        wz_email);

                // the krs slot carries the account number for the company data
                wz_name = cursor.getString(cursor.getColumnIndex("company_data_name"));
                wz_city = cursor.getString(cursor.getColumnIndex("company_data_city"));
                wz_code = cursor.getString(cursor.getColumnIndex("company_data_code"));
                wz_email = cursor.getString(cursor.getColumnIndex("company_data_email"));
                wz_krs = cursor.getString(cursor.getColumnIndex("company_data_konto"));
                wz_nip = cursor.getString(cursor.getColumnIndex("company_data_nip"));
                wz_regon = cursor.getString(cursor.getColumnIndex("company_data_regon"));
                wz_streeet = cursor.getString(cursor.getColumnIndex("company_data_street"));
                wz_www = cursor.getString(cursor.getColumnIndex("company_data_www"));
                wz_telefon = cursor.getString(cursor.getColumnIndex("company_data_telefon"));

                options.invoice_data = new Company(wz_name,
                        wz_streeet,
                        wz_code,
                        wz_city,
                        wz_nip,
                        wz_krs,
                        wz_regon,
                        wz_telefon,
                        wz_www,
                        wz_email);


                options.hasKilometers = cursor.getInt(cursor.getColumnIndex("has_kilometers")) > 0;
                options.hasKilometersStart = cursor.getInt(cursor.getColumnIndex("has_kilometers_start")) > 0;

                // A NULL pattern id stays null; getInt would turn it into 0, so the null check
                // must come first.
                int colIndex = cursor.getColumnIndex("project_pattern_id");
                options.projectPattern = cursor.isNull(colIndex) ? null : Integer.valueOf(cursor.getInt(colIndex));

                options.gratis = new ProjectItemOptions(gratisHasItems, gratisHasQuestions);
                options.pos = new ProjectItemOptions(posHasItems, posHasQuestions);
                options.products = new ProjectItemOptions(productsHasItems, productsHasQuestions);

                // One extra query per project for its fields. The project id is an int from the
                // cursor, so concatenating it into the where clause cannot inject text. Fields
                // come back in the table's own order.
                Cursor fieldCursor = mDb.query("project_fields_tab", null, "project_id = " + id, null, null, null, null);
                ProjectField[] fields = new ProjectField[fieldCursor.getCount()];

                if (fieldCursor.moveToFirst()) {
                    int f = 0;
                    do {
                        String codeName = fieldCursor.getString(fieldCursor.getColumnIndex("code_name"));
                        boolean required = fieldCursor.getInt(fieldCursor.getColumnIndex("required")) > 0;
                        boolean disabled = fieldCursor.getInt(fieldCursor.getColumnIndex("disabled")) > 0;

                        fields[f] = new ProjectField(codeName, required, disabled);
                        f++;
                    } while (fieldCursor.moveToNext());
                }

                fieldCursor.close();

                projects[i] = new Project(id, name, clientId, options, fields);
                // invoice_options is not a constructor argument and is set right after
                // construction, so every returned project carries it.
                projects[i].invoice_options = invoice_options;
                i++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        return projects;
    }

    /**
     * Convenience overload that returns all projects.
     */
    public Project[] getProjects() {
        return this.getProjects(null);
    }

    /**
     * True when at least one project has kilometers enabled. Loads every project with all its
     * fields, so it costs a full projects read.
     */
    public boolean hasAnyProjectKilometersEnabled() {
        Project cur_pr[];
        boolean has_kilo;

        has_kilo = false;
        cur_pr = getProjects();
        for (Project pr : cur_pr)
            if (pr.options.hasKilometers)
                has_kilo = true;

        return has_kilo;
    }


    /**
     * True only when some project enables start kilometers and some project, not necessarily the
     * same one, enables kilometers. This does two full project loads.
     */
    public boolean hasAnyProjectKilometersStartEnabled() {
        Project cur_pr[];
        boolean has_kilo;

        has_kilo = false;
        cur_pr = getProjects();
        for (Project pr : cur_pr)
            if (pr.options.hasKilometersStart)
                has_kilo = true;

        // start kilometers only count when kilometers are enabled in any project
        if (!hasAnyProjectKilometersEnabled())
            return false;

        return has_kilo;
    }

    /**
     * Returns the project with this id, or null when none exists.
     */
    public Project getProject(int projectId) {
        Project[] projects = getProjects(Integer.valueOf(projectId));
        if (projects.length > 0)
            return projects[0];

        return null;
    }

    /**
     * Returns ids of projects whose has_promo column equals 1. Other non-zero values do not match,
     * although getProjects treats them as promo enabled. Gives an empty list when none match.
     */
    public List<Integer> getProjectIdsWithPromoEnabled() {
        Cursor cursor = mDb.query("projects_tab", new String[]{"_id"}, "has_promo = ?", new String[]{String.valueOf(1)}, null, null, null);

        List<Integer> result = new ArrayList<Integer>(cursor.getCount());
        while (cursor.moveToNext()) {
            result.add(cursor.getInt(0));
        }

        cursor.close();
        return result;
    }



    /**
     * Inserts the report when visitReportExists says there is no match for project, report and
     * localization; otherwise updates that row. Nullable validated_* values are written as SQL
     * NULL on purpose, so an update clears earlier values instead of leaving them.
     */
    public void insertUpdateVisitReport(VisitReport rep) {    // czesc wizyty - polaczony z visitReportExists
        String error = "";

        ContentValues cv = new ContentValues();
        cv.put("_id", rep.id_report);
        cv.put("status", rep.status);
        cv.put("date", rep.visit_date);
        cv.put("creation_date", rep.creat_date);
        cv.put("start_date", rep.start_date);
        cv.put("end_date", rep.end_date);
        cv.put("edit_date", rep.edit_date);
        cv.put("start_hour", rep.start_hour);
        cv.put("end_hour", rep.end_hour);
        cv.put("project_pattern_id", rep.id_project_pattern);
        cv.put("validated", rep.validated ? 1 : 0);
        cv.put("start_lat", rep.start_lat);
        cv.put("start_lon", rep.start_lon);
        cv.put("start_acc", rep.start_acc);
        cv.put("start_from_gps", rep.start_from_gps ? 1 : 0);
        cv.put("start_timestamp", rep.start_timestamp);
        cv.put("end_lat", rep.end_lat);
        cv.put("end_lon", rep.end_lon);
        cv.put("end_acc", rep.end_acc);
        cv.put("end_from_gps", rep.end_from_gps ? 1 : 0);
        cv.put("end_timestamp", rep.end_timestamp);
        cv.put("no_gps_msg", rep.no_gps_msg);

        cv.put("wz_gratis_no", rep.no_wz_gratis);
        cv.put("wz_gratis_no_full", rep.no_wz_gratis_full);
        cv.put("wz_gratis_print_count", rep.wz_gratis_print_count);
        cv.put("wz_pos_no", rep.no_wz_pos);
        cv.put("wz_pos_no_full", rep.no_wz_pos_full);
        cv.put("wz_pos_print_count", rep.wz_pos_print_count);

        cv.put("recent_pos_questionaire", rep.recent_pos_questionare);
        cv.put("recent_pos_avaibility", rep.recent_pos_avaibility);
        cv.put("recent_pos_products", rep.recent_pos_products);
        cv.put("recent_pos_gratises", rep.recent_pos_gratises);
        cv.put("recent_pos_poss", rep.recent_pos_poss);

        if (rep.validated_questionare == null)
            cv.putNull("validated_questionaire");
        else
            cv.put("validated_questionaire", rep.validated_questionare);

        if (rep.validated_avaibility == null)
            cv.putNull("validated_avaibility");
        else
            cv.put("validated_avaibility", rep.validated_avaibility);

        if (rep.validated_products == null)
            cv.putNull("validated_products");
        else
            cv.put("validated_products", rep.validated_products);

        if (rep.validated_gratises == null)
            cv.putNull("validated_gratises");
        else
            cv.put("validated_gratises", rep.validated_gratises);

        if (rep.validated_poss == null)
            cv.putNull("validated_poss");
        else
            cv.put("validated_poss", rep.validated_poss);


        // project_id and localization_id go in only on insert; an update never moves a report to
        // another project or localization. insertOrThrow surfaces constraint errors such as a
        // duplicate _id instead of quietly returning -1.
        if (!visitReportExists(rep.id_project, rep.id_report, rep.id_localization)) {
            cv.put("project_id", rep.id_project);
            cv.put("localization_id", rep.id_localization);
            cv.put("_id", rep.id_report);
            mDb.insertOrThrow("visit_reports_tab", null, cv);
        } else {
            // The matching condition is stored in a variable named error; it is only the where
            // clause for the update.
            error = "project_id=" + rep.id_project + " AND localization_id=" + rep.id_localization
                    + " AND _id=" + rep.id_report;
            mDb.update("visit_reports_tab", cv, error, null);
        }
    }


    /**
     * Sets the status on every report for this project and localization, whatever the report id.
     * Use the four-argument overload to change just one report.
     */
    public void updateVisitStatus(int id_project, int id_localization, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);

        mDb.update("visit_reports_tab", cv, "project_id=" + id_project + " AND localization_id="
                + id_localization, null);
    }


    /**
     * Like the overload above, but limited to the single report with this _id.
     */
    public void updateVisitStatus(int id_project, int id_localization, int status, int id_report) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);

        mDb.update("visit_reports_tab", cv, "project_id=" + id_project + " AND localization_id="
                + id_localization + " AND _id=" + id_report, null);
    }





    /**
     * Visits of one project marked to correct, ordered by date, then visit order, location name
     * and insertion row.
     */
    public Cursor getNoCorrectReportsCursor(int project_id) {
        String filter = " and tv.project_id = " + project_id;
        String sql = "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id "
                + filter
                + " and tv.status = "
                + (int) VisitReport.STATUS_TO_CORRECT
                + " ORDER BY tv.date, tv.v_order, tl.name, tv.my_rowid";
        // The caller owns the returned cursor and must close it.
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Visits marked to correct across all projects. Rows of the same date are ordered by project
     * name before visit order.
     */
    public Cursor getNoCorrectReportsAllProjectsCursor() {
        String sql = "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt, projects_tab tp"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.project_id = tp._id "
                + "and tl.city_id = tt._id "
                + " and tv.status = "
                + (int) VisitReport.STATUS_TO_CORRECT
                + " ORDER BY tv.date, tp.name, tv.v_order, tl.name, tv.my_rowid";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Planned visits of one project, with no date limit and no need_update check.
     */
    public Cursor getTodayReportsCursor(int projectId) {

        String filter = " and tv.project_id = " + projectId;
        String sql = "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id "
                + filter
                + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " ORDER BY tv.date, tv.v_order, tl.name, tv.my_rowid";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Today's local midnight; planned visits before it count as overdue, and onlyFuture selects
     * the ones from midnight on instead.
     */
    public Cursor getTodayReportsCursor(int projectId, boolean onlyFuture) {
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        // Integer division drops the milliseconds Date keeps after setSeconds(0); for example
        // 12345 becomes 12000, so the bound is a whole second.
        date = (date / 1000) * 1000;

        String filter = " and tv.project_id = " + projectId;
        String filterDate = " and tv.date < " + date;
        // The two date filters split planned visits into disjoint sets, below the boundary and at
        // or above it, so the two result sets never overlap.
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        String sql = "select tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id "
                + filter
                + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " and tv.need_update = 0"
                + filterDate
                + " ORDER BY tv.date, tv.v_order, tl.name, tv.my_rowid";

        return this.mDb.rawQuery(sql, null);
    }

    public Cursor getTodayReportsAllProjectsCursor(boolean onlyFuture) {

        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        date = (date / 1000) * 1000;
        String filterDate = " and tv.date < " + date;
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        String sql = "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name "
                + "town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt, projects_tab tp"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.project_id = tp._id "
                + "and tl.city_id = tt._id "
                + "and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " and tv.need_update = 0"
                + filterDate
                + " ORDER BY tv.date, tp.name, tv.v_order, tl.name, tv.my_rowid";


        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Planned visits of all projects, with no date limit and no need_update check.
     */
    public Cursor getTodayReportsAllProjectsCursor() {
        String sql = "select tl._id, tl.name location, tp._id proj_id, tp.name project, tt.name "
                + "town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt, projects_tab tp"
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.project_id = tp._id "
                + "and tl.city_id = tt._id "
                + "and tv.status = "
                + (int) VisitReport.STATUS_PLANNED
                + " ORDER BY tv.date, tp.name, tv.v_order, tl.name, tv.my_rowid";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Projects set up for a location, each with its visit report if one exists. The left join
     * keeps projects that have no report, whose tv columns are then null.
     */
    public Cursor getProjectsForLocation(int localizationId, boolean showOnlyNotScheduledProjects) {
        String sql = "select tp._id, tp.name, tv.status, tv.is_geo is_geo, tv._id id_report, tv.note note, tv.date date "
                + " from localizations_tab tl, projects_tab tp "
                + " left join visit_reports_tab tv "
                + " on (tl.project_id = tv.project_id and tl._id = tv.localization_id)"
                + " where tl.project_id = tp._id"
                + " and tl._id = " + localizationId;
        if (showOnlyNotScheduledProjects) {
            sql = sql + " and tp.not_scheduled=1";
        }
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Projects at the location that either have a planned visit with no pending update, or are
     * marked not_scheduled. GROUP BY returns one row per project.
     */
    public Cursor getProjectsForLocationWithPlannedVisitsOrNotScheduled(int localizationId) {
        String sql = "select DISTINCT tp._id, tp.name, tv.status, tv.is_geo is_geo, tv._id id_report, tv.note note, tv.date date "
                + " from projects_tab tp"
                + " left join localizations_tab tl"
                + " left join visit_reports_tab tv"
                + " where (tl._id = " + localizationId
                + " and tv.project_id = tp._id"
                + " and tv.localization_id = tl._id"
                + " and tv.status = 0"
                + " and tv.need_update = 0) or "
                + " (tl._id = " + localizationId
                + " and tl.project_id = tp._id"
                + " and tp.not_scheduled = 1)"
                + " GROUP BY tp._id";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Date-limited variant. Both OR branches apply need_update and the date filter on tv.
     */
    public Cursor getProjectsForLocationWithPlannedVisitsOrNotScheduled(int localizationId, boolean onlyFuture) {
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        date = (date / 1000) * 1000;
        String filterDate = " and tv.date < " + date;
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        String sql = "select DISTINCT tp._id, tp.name, tv.status, tv.is_geo is_geo, tv._id id_report, tv.note note, tv.date date "
                + " from projects_tab tp"
                + " left join localizations_tab tl"
                + " left join visit_reports_tab tv"
                + " where (tl._id = " + localizationId
                + " and tv.project_id = tp._id"
                + " and tv.localization_id = tl._id"
                + " and tv.status = 0"
                + " and tv.need_update = 0" + filterDate + ") or "
                + " (tl._id = " + localizationId
                + " and tl.project_id = tp._id"
                + " and tp.not_scheduled = 0"
                + " and tv.need_update = 0" + filterDate + ")"
                + " GROUP BY tp._id";
        return this.mDb.rawQuery(sql, null);
    }


    /**
     * Search over visits to correct. When projectId is null, every project is searched and the
     * project id and name columns are added to the result.
     */
    public Cursor getNoCorrectReportsCursor(Integer projectId, String searchstr) {
        List<String> selectionArgsList = new ArrayList<String>();
        // Must agree with the FROM clause built below: tp is selected only when projects_tab is
        // joined, which happens only when projectId is null.
        String filter = (projectId != null) ? "" : "tp._id proj_id, tp.name project, ";
        filter = "select tl._id, tl.name location, " + filter;
        // Surrounding whitespace is removed so that it does not become part of the LIKE pattern.
        if (searchstr != null) {
            searchstr = searchstr.trim();
        }
        String sql = filter
                + "tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt";
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + ", projects_tab tp ";
        }
        sql = sql
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id " + " and tv.status = "
                + (int) VisitReport.STATUS_TO_CORRECT;
        if (projectId != null) {
            sql = sql + " and tl.project_id = " + projectId;
        } else {
            sql = sql + " and tl.project_id = tp._id";
        }
        // Each "?" must have exactly one entry in selectionArgsList, in the same order. That is
        // four arguments for a single project and five across all projects; a mismatch makes the
        // query fail.
        sql = sql + " and ( tl.name_search like ? " + " or tt.name_search like ? or tl.street_search like ?";
        // The same simplified term, wrapped in %...%, matches anywhere in each *_search column.
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        if (projectId != null) {
            sql = sql + "";
        } else {
            // The project name is searched only when projects_tab is part of the join.
            sql = sql + " or tp.name_search like ?";
            selectionArgsList.add("%" + simplyfyString(searchstr)
                    + "%");
        }
        // The closing parenthesis groups the ORed LIKE tests so that they are ANDed with the
        // status and project conditions.
        sql = sql + " or tv.note_search like ?) order by tv.v_order, tv.my_rowid;";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        return this.mDb.rawQuery(sql,
                (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]));
    }

    /**
     * Planned visits matching searchstr, limited to the span before or after today's midnight.
     * When projectId is null, all projects are searched.
     */
    public Cursor getTodayReportsCursor(Integer projectId, String searchstr, boolean onlyFuture) {
        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long date = today.getTime();
        date = (date / 1000) * 1000;
        String filterDate = " and tv.date < " + date;
        if (onlyFuture) {
            filterDate = " and tv.date >= " + date;
        }
        List<String> selectionArgsList = new ArrayList<String>();
        String filter = (projectId != null) ? "" : "tp._id proj_id, tp.name project, ";
        filter = "select tl._id, tl.name location, " + filter;
        if (searchstr != null) {
            searchstr = searchstr.trim();
        }
        String sql = filter
                + "tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt";
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + ", projects_tab tp ";
        }
        sql = sql
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id " + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED + " and tv.need_update = 0";
        if (projectId != null) {
            sql = sql + " and tl.project_id = " + projectId;
        } else {
            sql = sql + " and tl.project_id = tp._id";
        }
        sql = sql + " and ( tl.name_search like ? " + " or tt.name_search like ? or tl.street_search like ?";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + " or tp.name_search like ?";
            selectionArgsList.add("%" + simplyfyString(searchstr)
                    + "%");
        }
        // filterDate sits outside the LIKE group, so it applies whatever column matched the
        // search.
        sql = sql + " or tv.note_search like ?)" + filterDate + " order by tv.v_order, tv.my_rowid;";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");

        return this.mDb.rawQuery(sql,
                (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]));
    }

    /**
     * Same search over planned visits as the overload above, but with no date limit and no
     * need_update check.
     */
    public Cursor getTodayReportsCursor(Integer projectId, String searchstr) {
        List<String> selectionArgsList = new ArrayList<String>();
        String filter = (projectId != null) ? "" : "tp._id proj_id, tp.name project, ";
        filter = "select tl._id, tl.name location, " + filter;
        if (searchstr != null) {
            searchstr = searchstr.trim();
        }
        String sql = filter
                + "tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tv.note note, tv.is_geo is_geo, tv.date date, tv._id id_report "
                + " from localizations_tab tl, visit_reports_tab tv, towns_tab tt";
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + ", projects_tab tp ";
        }
        sql = sql
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tl.city_id = tt._id " + " and tv.status = "
                + (int) VisitReport.STATUS_PLANNED;
        if (projectId != null) {
            sql = sql + " and tl.project_id = " + projectId;
        } else {
            sql = sql + " and tl.project_id = tp._id";
        }
        sql = sql + " and ( tl.name_search like ? " + " or tt.name_search like ? or tl.street_search like ?";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        if (projectId != null) {
            sql = sql + "";
        } else {
            sql = sql + " or tp.name_search like ?";
            selectionArgsList.add("%" + simplyfyString(searchstr)
                    + "%");
        }
        sql = sql + " or tv.note_search like ?) order by tv.v_order, tv.my_rowid;";
        selectionArgsList.add("%" + simplyfyString(searchstr)
                + "%");
        return this.mDb.rawQuery(sql,
                (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]));
    }

    /**
     * Past visits are any with a status above planned, plus visits to correct that were already
     * validated. A null projectId covers all projects.
     */
    public Cursor getPastVisitsCursor(Integer projectId) {
        String filterProjId = (projectId != null) ? " AND v.project_id = " + projectId : "";

        String sql = "SELECT DISTINCT l._id, l.name location, p._id proj_id, p.name project"
                + ", t.name town, l.street street, l.street_no street_no, l.flat_no flat_no"
                + ", v.status, v.validated, v.is_geo, v._id id_report, v.start_date start_date, v.edit_date edit_date"
                + ", CASE WHEN o.project_id IS NULL THEN 0 ELSE 1 END AS has_order"
                + ", CASE WHEN d.doc_number IS NULL THEN 0 ELSE 1 END AS has_doc"
                + " FROM localizations_tab l "
                + " JOIN visit_reports_tab v ON l.project_id = v.project_id "
                + " AND l._id = v.localization_id "
                + " JOIN towns_tab t ON l.city_id = t._id "
                + " JOIN projects_tab p ON l.project_id = p._id "
                + " LEFT JOIN orders_tab o ON v.localization_id = o.localization_id AND v.project_id = o.project_id"
                + " LEFT JOIN documents_tab d ON v.localization_id = d.localization_id AND v.project_id = d.project_id"
                + " WHERE v.status > " + (int) VisitReport.STATUS_PLANNED + filterProjId
                + " OR (v.status == " + (int) VisitReport.STATUS_TO_CORRECT + " AND v.validated =1" + filterProjId + ")"
                + " ORDER BY v.start_date DESC;";

        return this.mDb.rawQuery(sql, null);
    }

    public Cursor getPastVisitsAllProjectsCursor() {
        return getPastVisitsCursor(null);
    }

    /**
     * Count of the same visit set as getPastVisitsCursor, with both OR branches limited to
     * projectId.
     */
    public int getPastVisitsNumber(Integer projectId) {

        String sql = "select count(*) count "
                + " from visit_reports_tab tv"
                + " where (tv.status > " + (int) VisitReport.STATUS_PLANNED
                + " AND tv.project_id == " + projectId + ")"
                + " OR (tv.status == " + (int) VisitReport.STATUS_TO_CORRECT + " AND tv.validated =1"
                + " AND tv.project_id == " + projectId + ")";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        // With no row the count stays 0; the cursor is closed before returning.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    public int getPastVisitsNumber() {

        String sql = "select count(*) count "
                + " from visit_reports_tab tv"
                + " where tv.status > " + (int) VisitReport.STATUS_PLANNED
                + " OR (tv.status == " + (int) VisitReport.STATUS_TO_CORRECT + " AND tv.validated =1)";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    /**
     * Counts visits at one location and project stored with status 1.
     */
    public int getSavedVisitsCount(int locationId, int projectId) {
        Cursor mCursor =
                mDb.query(true, "visit_reports_tab", new String[]{"COUNT(*) AS count"},
                        "project_id = " + projectId + " AND localization_id = "
                                + locationId + " AND status=1", null,
                        null, null, null, null);
        int count = 0;
        if (mCursor.moveToFirst()) {
            count = mCursor.getInt(0);
        }
        mCursor.close();
        return count;
    }

    /**
     * Counts visits with status 1 that are not yet validated, across all projects.
     */
    public int getNotValidatedVisitsCount() {
        Cursor mCursor =
                mDb.query(true, "visit_reports_tab", new String[]{"COUNT(*) AS count"},
                        "validated=0 AND status=1", null,
                        null, null, null, null);
        int count = 0;
        if (mCursor.moveToFirst()) {
            count = mCursor.getInt(0);
        }
        mCursor.close();
        return count;
    }

    /**
     * Validated visits that are neither planned nor sent, ordered by my_rowid, with location
     * columns and both town names. Those with a sending problem are included.
     */
    public Cursor getVisitsToSendCursorAll() {
        String sql = "select  tl.*, tv._id visit_id, tv.status, tv.date, tv.creation_date, "
                + "tv.start_date, tv.end_date, tv.edit_date, tv.is_geo, tv.start_lat, "
                + "tv.start_lon, tv.start_acc, tv.start_from_gps, "
                + "tv.start_timestamp, tv.end_lat, tv.end_lon, tv.end_acc, "
                + "tv.end_from_gps, tv.end_timestamp, tv.no_gps_msg, tv.start_hour, "
                + "tv.end_hour, tv.project_pattern_id, tv.wz_gratis_no_full, "
                + "tv.wz_gratis_print_count, tv.wz_pos_no_full, tv.wz_pos_print_count, "
                + "tv.need_update need_update, tt1.name city , tt2.name inv_city_name "
                + " from localizations_tab tl,"
                + "visit_reports_tab tv left join towns_tab tt1 on tl.city_id = tt1._id "
                + " left join towns_tab tt2 on tl.inv_city = tt2._id "
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tv.status != " + (int) VisitReport.STATUS_PLANNED + " and tv.status != "
                + (int) VisitReport.STATUS_SENT + " and tv.validated = 1  order by tv.my_rowid;";
        return this.mDb.rawQuery(sql, null);
    }

    /**
     * Same as getVisitsToSendCursorAll, but visits whose earlier sending failed are skipped.
     */
    public Cursor getVisitsToSendCursorNotWrong() {
        String sql = "select  tl.*, tv._id visit_id, tv.status, tv.date, tv.creation_date, "
                + "tv.start_date, tv.end_date, tv.edit_date, tv.is_geo, tv.start_lat, "
                + "tv.start_lon, tv.start_acc, tv.start_from_gps, "
                + "tv.start_timestamp, tv.end_lat, tv.end_lon, tv.end_acc, "
                + "tv.end_from_gps, tv.end_timestamp, tv.no_gps_msg, tv.start_hour, "
                + "tv.end_hour, tv.project_pattern_id, tv.wz_gratis_no_full, "
                + "tv.wz_gratis_print_count, tv.wz_pos_no_full, tv.wz_pos_print_count, "
                + "tv.need_update need_update, tt1.name city , tt2.name inv_city_name "
                + " from localizations_tab tl,"
                + "visit_reports_tab tv left join towns_tab tt1 on tl.city_id = tt1._id "
                + " left join towns_tab tt2 on tl.inv_city = tt2._id "
                + " where tl.project_id = tv.project_id "
                + "and tl._id = tv.localization_id "
                + "and tv.status != " + (int) VisitReport.STATUS_PLANNED + " and tv.status != "
                + (int) VisitReport.STATUS_SENT + " and tv.status != "
                + (int) VisitReport.STATUS_PROBLEM_SENDING + " and tv.validated = 1"
                + "  order by tv.my_rowid;";
        return this.mDb.rawQuery(sql, null);
    }

    public int getNumberOfDoneReportsAll() {
        String sql = "select count(*) count " + " from visit_reports_tab"
                + " where status = " + (int) VisitReport.STATUS_DONE + ";";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    public int getNumberOfSentReportsAll() {
        String sql = "select count(*) count " + " from visit_reports_tab"
                + " where status = " + (int) VisitReport.STATUS_SENT + ";";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    public int getNumberOfErrorSendingReportsAll() {

            String sql = "select count(*) count " + " from visit_reports_tab"
                    + " where status = " + (int) VisitReport.STATUS_PROBLEM_SENDING + ";";
            Cursor cursor = this.mDb.rawQuery(sql, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            return count;

    }

    /**
     * Removes every visit report whose status is a sending problem, in all projects.
     */
    public void deleteErrorSendingReportsAll() {
        this.mDb.delete("visit_reports_tab", "status = " + (int) VisitReport.STATUS_PROBLEM_SENDING, null);
    }

    /**
     * Not sent means done, or having failed to send, for the given project.
     */
    public int getNumberOfNotSentReports(int projectId) {
        String sql = "select count(*) count "
                + " from visit_reports_tab"
                + " where project_id = " + projectId
                + " and (status = " + (int) VisitReport.STATUS_DONE
                + " or status = " + (int) VisitReport.STATUS_PROBLEM_SENDING + ");";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    public int getNumberOfSentReports(int projectId) {
        String sql = "select count(*) count "
                + " from visit_reports_tab"
                + " where project_id = " + projectId
                + " and status = " + (int) VisitReport.STATUS_SENT
                + ";";
        Cursor cursor = this.mDb.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Counts distinct non-planned visits that have at least one document for their location and
     * project. A null projectId counts all projects and passes no bound argument.
     */
    public int getNumberOfReportsWithDoc(Integer projectId) {
        String filterProjId = (projectId != null) ? " AND v.project_id = ? " : "";
        String[] selectionArg = (projectId != null) ? new String[]{projectId.toString()} : null;

        // COUNT(DISTINCT) keeps a visit with several documents from being counted more than once.
        String sql = "SELECT COUNT( DISTINCT v._id) count  "
                + " FROM visit_reports_tab v"
                + " JOIN documents_tab d USING(project_id, localization_id)"
                + " WHERE v.status != " + (int) VisitReport.STATUS_PLANNED
                + filterProjId;
        Cursor cursor = this.mDb.rawQuery(sql, selectionArg);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;

    }

    /**
     * Like getNumberOfReportsWithDoc, but matched against orders_tab.
     */
    public int getNumberOfReportsWithOrder(Integer projectId) {
        String filterProjId = (projectId != null) ? " AND v.project_id = ? " : "";
        String[] selectionArg = (projectId != null) ? new String[]{projectId.toString()} : null;

        String sql = "SELECT COUNT( DISTINCT v._id) count  "
                + " FROM visit_reports_tab v"
                + " JOIN orders_tab o USING(project_id, localization_id)"
                + " WHERE v.status != " + (int) VisitReport.STATUS_PLANNED
                + filterProjId;
        Cursor cursor = this.mDb.rawQuery(sql, selectionArg);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }




    /**
     * Returns cursor with columns: _id, location, town, street, street_no, flat_no, network_name, id_network
     */
    public Cursor getNotPlannedVisitsCursor(
            Integer projectId,
            boolean outOfPlanOnly,
            String searchText,
            String addressSearch,
            String taxNo,
            boolean orderNetworkAsc,
            boolean orderNetworkDesc,
            boolean orderStreetAsc,
            boolean orderStreetDesc,
            boolean orderCityAsc,
            boolean orderCityDesc,
            long dateTimestamp,
            boolean dateIsFiled) {

        ArrayList<String> queryparamsArray = new ArrayList<>();

        // Locations with no visit report come through the left join with a null status, so this
        // keeps both unvisited locations and those whose report is still planned.
        final String nullLocationStatus = "(tv.status is null or tv.status = " + VisitReport.STATUS_PLANNED + ")";

        String queryText = "select distinct  tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tn.name as network_name, tl.id_network from localizations_tab tl " +
                " left join towns_tab tt on tl.city_id = tt._id" +
                " left join networks_tab tn on (tl.project_id = tn.project_id and tl.id_network = tn._id) " +
                " left join visit_reports_tab tv on (tl.project_id = tv.project_id and tl._id = tv.localization_id) " +
                " where " + nullLocationStatus;

        if (projectId != null)
            queryText += " and tl.project_id = " + projectId;

        if (outOfPlanOnly)
            queryText += " and tl.out_of_plan = 1 ";

        if (addressSearch != null) {
            queryText += " and (( (tt.name_search like ?) )  or ((tl.street_search like ?)) )";
            // Both address placeholders get the same simplified pattern, wrapped in % so it
            // matches anywhere in the town or street search column.
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
        }
        if (searchText != null) {
            // The search text is matched against the location name, the network name and the
            // client location number. It takes three copies of the pattern, one per placeholder.
            queryText += " and (( (tl.name_search like ?))  or  ( (tn.name like ?)) or  ( (tl.client_localization_number like ?)) )";
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
        }
        if (taxNo != null) {
            queryText += " and tl.taxno = ? ";
            queryparamsArray.add(taxNo);
        }

        // A timestamp of 0 or less turns the date filter off. Otherwise dateIsFiled keeps visits
        // on or after the timestamp, and its absence keeps visits strictly before it. Rows with no
        // visit report have a null date and fail both comparisons.
        if (dateTimestamp > 0L) {
            if (dateIsFiled) {
                queryText += " and tv.date >= " + dateTimestamp;
            } else {
                queryText += " and tv.date < " + dateTimestamp;
            }
        }

        // The ordering clauses are appended after every filter because ORDER BY has to close the
        // statement. Network ordering also sorts by location name within each network.
        if (orderNetworkAsc)
            queryText += " order by tn.name asc, tl.name asc";
        if (orderNetworkDesc)
            queryText += " order by tn.name desc, tl.name desc";
        if (orderStreetAsc)
            queryText += " order by tl.street asc";
        if (orderStreetDesc)
            queryText += " order by tl.street desc";
        if (orderCityAsc)
            queryText += " order by tt.name asc";
        if (orderCityDesc)
            queryText += " order by tt.name desc";

        // The bind array must match the "?" placeholders in order: two for the address, then three
        // for the search text, then one for the tax number. Reordering the blocks above would bind
        // values to the wrong placeholders. When none of the three filters is set, the query has
        // no placeholders and null is passed instead.
        if (searchText == null && addressSearch == null && taxNo == null)
            return mDb.rawQuery(queryText, null);
        else
            return mDb.rawQuery(queryText, queryparamsArray.toArray(new String[queryparamsArray.size()]));
    }

    /**
     * returns cursor with columns: _id, location, town, street, street_no, flat_no, network_name, id_network
     */
    public Cursor getPlannedVisitsCursor(
            Integer projectId,
            boolean outOfPlanOnly,
            String searchText,
            String addressSearch,
            String taxNo,
            boolean orderNetworkAsc,
            boolean orderNetworkDesc,
            boolean orderStreetAsc,
            boolean orderStreetDesc,
            boolean orderCityAsc,
            boolean orderCityDesc,
            long dateTimestamp,
            boolean dateIsFiled) {
        ArrayList<String> queryparamsArray = new ArrayList<>();
        String queryText = "select distinct  tl._id, tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tn.name as network_name, tl.id_network from localizations_tab tl " +
                " left join towns_tab tt on tl.city_id = tt._id" +
                " left join networks_tab tn on (tl.project_id = tn.project_id and tl.id_network = tn._id) " +
                " left join visit_reports_tab tv on (tl.project_id = tv.project_id and tl._id = tv.localization_id) " +
                " where (tl._id = tv.localization_id AND tv.status = " + VisitReport.STATUS_PLANNED + ") " +
                "AND tv.need_update = 0";
        if (projectId != null)
            queryText += " and tl.project_id = " + projectId;
        if (outOfPlanOnly)
            queryText += " and tl.out_of_plan = 1 ";
        if (addressSearch != null) {
            queryText += " and (( (tt.name_search like ?) )  or ((tl.street_search like ?)) )";
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
            queryparamsArray.add("%" + simplyfyString(addressSearch) + "%");
        }
        if (searchText != null) {
            queryText += " and (( (tl.name_search like ?))  or  ( (tn.name like ?)) or  ( (tl.client_localization_number like ?)) )";
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
            queryparamsArray.add("%" + simplyfyString(searchText) + "%");
        }
        if (taxNo != null) {
            queryText += " and tl.taxno = ? ";
            queryparamsArray.add(taxNo);
        }

        if (dateTimestamp > 0L) {
            if (dateIsFiled) {
                queryText += " and tv.date >= " + dateTimestamp;
            } else {
                queryText += " and tv.date < " + dateTimestamp;
            }
        }

        if (orderNetworkAsc)
            queryText += " order by tn.name asc, tl.name asc";
        if (orderNetworkDesc)
            queryText += " order by tn.name desc, tl.name desc";
        if (orderStreetAsc)
            queryText += " order by tl.street asc";
        if (orderStreetDesc)
            queryText += " order by tl.street desc";
        if (orderCityAsc)
            queryText += " order by tt.name asc";
        if (orderCityDesc)
            queryText += " order by tt.name desc";

        // The placeholders follow the same rule as in getNotPlannedVisitsCursor: address (2),
        // search (3), then tax number (1).
        if (searchText == null && addressSearch == null && taxNo == null)
            return mDb.rawQuery(queryText, null);
        else
            return mDb.rawQuery(queryText, queryparamsArray.toArray(new String[queryparamsArray.size()]));
    }

    /**
     * @return cursor with data: location town streetstreet_no flat_no _id freq hours is_reported date week_day
     */
    public Cursor getWorktimesCursor(int projectId) {
        // The inner joins drop worktimes whose location or town row is missing. Rows are ordered
        // by worktime date, oldest first.
        String queryText = "select tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no,  tw._id, tw.freq freq , tw.hours hours , tw.is_reported is_reported , tw.date date , tw.week_day week_day " +
                " from localizations_tab tl, worktimes_tab tw, towns_tab tt where tl.project_id = tw.project_id and tl._id = tw.localization_id and tl.city_id = tt._id and tw.project_id = " + projectId + " order by tw.date asc;";
        return mDb.rawQuery(queryText, null);
    }

    /**
     * @return cursor with data: location town streetstreet_no flat_no project _id freq hours is_reported date week_day
     */
    public Cursor getWorktimesAllProjectsCursor() {
        // This works like getWorktimesCursor across every project. Rows with the same date are
        // ordered by project name.
        String queryText = "select tl.name location, tt.name town, tl.street street, tl.street_no street_no, tl.flat_no flat_no, tp.name project,  tw._id, tw.freq freq , tw.hours hours , tw.is_reported is_reported , tw.date date , tw.week_day week_day " +
                " from localizations_tab tl, worktimes_tab tw, towns_tab tt, projects_tab tp where tl.project_id = tw.project_id and tl._id = tw.localization_id and tl.city_id = tt._id and tw.project_id = tp._id order by tw.date asc, tp.name asc;";
        return mDb.rawQuery(queryText, null);
    }

    public int getWorktimesWithHoursCount() {
        int worktimesCount = 0;

        // Only worktimes with positive hours are counted. COUNT always returns one row, so the
        // result is 0 when there are none.
        Cursor cursor = mDb.query("worktimes_tab", new String[]{"COUNT(DISTINCT _id)"}, "hours > 0", null, null, null, null);
        if (cursor.moveToFirst())
            worktimesCount = cursor.getInt(0);

        cursor.close();
        return worktimesCount;
    }

    /**
     * @param id product id
     * @return product with id =id or null if not found
     */
    public Product getProductForDialog(int id) {
        Product product = null;

        String queryText = "select tp.project_id , tp._id , tp.client_id , tp.unit_id , tp.name , tp.ean , tp.base_pice , tp.vat_rate , tp.img , tp.description , tp.trademark , tp.category from " +
                "products_tab tp where  tp._id = " + id;

        Cursor cursor = mDb.rawQuery(queryText, null);
        // Returns null when no product has this id. vat_rate is narrowed to a byte, so it is
        // expected to fit in that range.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                product = new Product(id,
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("client_id")),
                        cursor.getInt(cursor.getColumnIndex("unit_id")),
                        cursor.getString(cursor.getColumnIndex("ean")),
                        cursor.getFloat(cursor.getColumnIndex("base_pice")),
                        (byte) cursor.getInt(cursor.getColumnIndex("vat_rate")),
                        true,
                        cursor.getString(cursor.getColumnIndex("img")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("trademark")),
                        cursor.getString(cursor.getColumnIndex("category")));
            }
        }
        cursor.close();
        return product;
    }

    /**
     * @param mProj may be null to get regardless of the project
     * @return Localization with all data or null if not found localization with this id and proj_id
     */
    public Localization getLocalization(Integer mProj, int id) {
        Localization l = null;
        String query_cond = "";
        // When no project is given, the returned Localization gets id_proj 0, and the project
        // filter is left out of the query.
        int q_proj_id = 0;
        if (mProj != null) {
            query_cond = " and tl.project_id = " + mProj;
            q_proj_id = mProj;
        }
        String queryText = "select tl.*, tt.name city, tn.name network, tp.name province, tsp.name subprovince, tr.name region, tsr.name subregion, " +
                "tlc.name localization_category, tlt.name localization_type, tt_two.name inv_city_name, " +
                "tl.delayed_payments, " +
                " tl.history_synced " +
                " from localizations_tab tl " +
                " left join towns_tab tt on tl.city_id = tt._id " +
                " left join towns_tab tt_two on tl.inv_city = tt_two._id " +
                " left join networks_tab tn on (tl.project_id = tn.project_id and tl.id_network = tn._id)" +
                " left join localization_categories_tab tlc on tl.id_localization_category = tlc._id" +
                " left join localization_types_tab tlt on (tl.id_localization_type = tlt._id and tl.client_id = tlt.client_id) " +
                " left join provinces_tab tp on tl.id_province = tp._id " +
                " left join subprovinces_tab tsp on (tl.id_province = tsp.province_id and tl.id_subprovince = tsp._id) " +
                " left join regions_tab tr on (tl.id_region = tr._id and tl.client_id = tr.client_id) " +
                " left join subregions_tab tsr on (tl.id_region = tsr.region_id and tl.id_subregion = tsr._id and tl.client_id = tsr.client_id) " +
                " where tl._id = " + id + query_cond + ";";

        Cursor cursor = mDb.rawQuery(queryText, null);

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                l = new Localization();
                l.id_client = cursor.getInt(cursor.getColumnIndex("client_id"));
                l.id_proj = q_proj_id;
                l.city = cursor.getString(cursor.getColumnIndex("city"));
                l.client_localization_number = cursor.getString(cursor.getColumnIndex("client_localization_number"));
                l.flat_no = cursor.getString(cursor.getColumnIndex("flat_no"));
                l.description = cursor.getString(cursor.getColumnIndex("description"));
                l.id = id;
                l.id_city = cursor.getInt(cursor.getColumnIndex("city_id"));
                l.id_localization_category = cursor.getInt(cursor.getColumnIndex("id_localization_category"));
                l.id_localization_type = cursor.getInt(cursor.getColumnIndex("id_localization_type"));
                l.id_network = cursor.getInt(cursor.getColumnIndex("id_network"));
                l.id_province = cursor.getInt(cursor.getColumnIndex("id_province"));
                l.id_region = cursor.getInt(cursor.getColumnIndex("id_region"));
                l.id_subprovince = cursor.getInt(cursor.getColumnIndex("id_subprovince"));
                l.id_subregion = cursor.getInt(cursor.getColumnIndex("id_subregion"));
                l.inv_city = cursor.getInt(cursor.getColumnIndex("inv_city"));
                l.inv_city_name = cursor.getString(cursor.getColumnIndex("inv_city_name"));
                l.inv_flat_no = cursor.getString(cursor.getColumnIndex("inv_flat_no"));
                l.inv_name = cursor.getString(cursor.getColumnIndex("inv_name"));
                l.inv_street = cursor.getString(cursor.getColumnIndex("inv_street"));
                l.inv_street_no = cursor.getString(cursor.getColumnIndex("inv_street_no"));
                l.inv_zipcode = cursor.getString(cursor.getColumnIndex("inv_zipcode"));
                // Names from the left-joined lookup tables are read only when their id is
                // positive. Otherwise they are set to an empty string, so callers get "" rather
                // than the join's null.
                l.localization_category = l.id_localization_category > 0 ? cursor.getString(cursor.getColumnIndex("localization_category")) : "";
                l.localization_type = l.id_localization_type > 0 ? cursor.getString(cursor.getColumnIndex("localization_type")) : "";
                l.name = cursor.getString(cursor.getColumnIndex("name"));
                l.network = l.id_network > 0 ? cursor.getString(cursor.getColumnIndex("network")) : "";
                l.phone = cursor.getString(cursor.getColumnIndex("phone"));
                l.contact_person = cursor.getString(cursor.getColumnIndex("contact_person"));
                l.email = cursor.getString(cursor.getColumnIndex("email"));
                l.province = l.id_province > 0 ? cursor.getString(cursor.getColumnIndex("province")) : "";
                l.region = l.id_region > 0 ? cursor.getString(cursor.getColumnIndex("region")) : "";
                l.street = cursor.getString(cursor.getColumnIndex("street"));
                l.street_no = cursor.getString(cursor.getColumnIndex("street_no"));
                l.subprovince = l.id_subprovince > 0 ? cursor.getString(cursor.getColumnIndex("subprovince")) : "";
                l.subregion = l.id_subregion > 0 ? cursor.getString(cursor.getColumnIndex("subregion")) : "";
                l.taxno = cursor.getString(cursor.getColumnIndex("taxno"));
                l.zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
                l.note = cursor.getString(cursor.getColumnIndex("note"));
                l.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                l.delayed_payments = cursor.getInt(cursor.getColumnIndex("delayed_payments"));
                // history_synced is true only for the stored value 1.
                l.history_synced = (cursor.getInt(cursor.getColumnIndex("history_synced")) == 1);
                l.l_lat = cursor.getDouble(cursor.getColumnIndex("l_lat"));
                l.l_lng = cursor.getDouble(cursor.getColumnIndex("l_lng"));
            }
        }
        cursor.close();
        // The custom rule check runs a second query, so it waits until the first cursor is closed.
        // It is done only when a location was found.
        if (l != null)
            l.has_custom_rules = this.localizationHasCustomRules(mProj, id);
        return l;
    }

    private boolean localizationHasCustomRules(Integer mProj, int localizationId) {
        boolean locationHasCustomRules = false;
        // Without a project there is nothing to match in localization_rules_tab, so this reports
        // no custom rules.
        if (mProj == null)
            return locationHasCustomRules;

        Cursor cursor = mDb.query("localization_rules_tab", new String[]{"COUNT(*)"}, "project_id = ? AND localization_id = ?", new String[]{mProj + "", localizationId + ""}, null, null, null);
        // COUNT(*) always yields exactly one row, so the moveToFirst result is not checked.
        cursor.moveToFirst();
        locationHasCustomRules = cursor.getInt(0) > 0;
        cursor.close();
        return locationHasCustomRules;
    }

    public Localization[] getLocalizationsNeedingHistorySync() {
        Localization[] locations;
        // Picks locations whose project has payments_history enabled, that have a planned visit
        // and whose payment history is not yet synced. Only the id and project id are filled in.
        String query = "SELECT l.* FROM localizations_tab l " +
                " JOIN visit_reports_tab v ON ( " +
                " v.project_id = l.project_id" +
                " AND v.localization_id = l._id" +
                " ) " +
                "JOIN projects_tab p " +
                "ON ( " +
                " l.project_id = p._id" +
                " ) " +
                " WHERE p.payments_history = 1 " +
                " AND v.status = " + VisitReport.STATUS_PLANNED +
                " AND l.history_synced = 0";

        Cursor cursor = mDb.rawQuery(query, null);
        // The array is sized from the row count before iterating, so every slot gets filled.
        locations = new Localization[cursor.getCount()];
        int idx_id = cursor.getColumnIndex("_id");
        int proj_id_idx = cursor.getColumnIndex("project_id");
        int i = 0;
        while (cursor.moveToNext()) {
            Localization loc = new Localization();
            loc.id = cursor.getInt(idx_id);
            loc.id_proj = cursor.getInt(proj_id_idx);
            locations[i++] = loc;
        }
        cursor.close();
        return locations;
    }

    /**
     * Returns ids of all projects that have a localization.
     *
     * @param visitAlways if true, only projects marked as not scheduled are returned
     * @return array of `projectId`'s, has length of 0 if localization is not present in any project, one element arrays and more for multiproject locations
     */
    public int[] getProjectsWithLocalization(int localizationId, boolean visitAlways) {

        int[] projects;

        String query = "SELECT tl.project_id " +
                " FROM localizations_tab tl " +
                " JOIN projects_tab p ON tl.project_id=p._id " +
                " WHERE tl._id=?";
        // With visitAlways set, only projects flagged not_scheduled are kept. An empty array means
        // the location is in none of them.
        if (visitAlways)
            query = query + " AND p.not_scheduled=1";

        Cursor cursor = mDb.rawQuery(query, new String[]{"" + localizationId});
        projects = new int[cursor.getCount()];

        int i = 0;
        if (cursor.moveToFirst()) {
            int colIdx = cursor.getColumnIndex("project_id");
            do {
                projects[i++] = cursor.getInt(colIdx);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return projects;
    }


    /**
     * Returns new localizations that were used and not yet sent to the server.
     */
    public Localization[] getNewLocalizations(int user_id) {
        // Only locations that have a uuid, are unsent and have actually been used are returned.
        // Each is then fully reloaded through getLocalization with its own project id.
        Cursor cursor = mDb.query("localizations_tab", new String[]{"project_id", "_id"}, "uuid IS NOT NULL AND sent=0 AND new_loc_used=1", null, null, null, null);

        Localization[] newLocalizations = new Localization[cursor.getCount()];
        int cursorIdx = 0;
        if (cursor.moveToFirst()) {
            do {
                int localId = cursor.getInt(cursor.getColumnIndex("_id"));
                int projId = cursor.getInt(cursor.getColumnIndex("project_id"));
                // The row comes from this same table with this project id, so getLocalization
                // finds it. That is why user_id is set without a null check.
                newLocalizations[cursorIdx] = this.getLocalization(projId, localId);
                newLocalizations[cursorIdx].user_id = user_id;
                cursorIdx++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        return newLocalizations;
    }

    /**
     * Checks whether are new localizations that were not sent to server.
     */
    public boolean newLocalizationsExist() {
        boolean newExist = false;

        // Unlike getNewLocalizations and updateNewLocsSent, this check does not require
        // new_loc_used. An unsent location that was never used still counts here.
        Cursor cursor = mDb.query(true, "localizations_tab", new String[]{"_id"}, "uuid IS NOT NULL AND sent=0", null, null, null, null, null);
        if (cursor.getCount() != 0)
            newExist = true;

        cursor.close();
        return newExist;
    }

    public void updateNewLocsSent() {
        // The same condition as getNewLocalizations is used, so only the locations just returned
        // by it get marked as sent.
        String where = "uuid IS NOT NULL AND sent=0 AND new_loc_used=1";
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        mDb.update("localizations_tab", values, where, null);
    }

    /**
     * Returns all questions (optionally for a localization) for the project, reads NetworkRules table and applies its rules if configured to do.
     *
     * @return cursor with all question columns plus answer_num and answer_text
     */
    public Cursor getQuestionsWithInitialAnswers(Project project, Localization localization, byte questionFor, int localVisitId) {
        // The order of the checks sets the priority. A visit-specific questionnaire wins first,
        // then per-location rules, then the plain project set when the project is not network
        // based or the location has no network, and network rules last.
        if (localVisitId > 0)
            return getQuestionsWithInitialAnswersSimple(project.id, localization.id, questionFor, localVisitId);
        else if (localization.has_custom_rules) {
            // The per-location and network variants take the project from
            // App.getSelectedProjectId() rather than project.id.
            return getQuestionsWithInitialAnswersLoc(App.getSelectedProjectId(), localization.id, questionFor);
        } else if (!project.options.networkProject || localization.id_network == 0) {
            return getQuestionsWithInitialAnswersSimple(project.id, localization.id, questionFor, localVisitId);
        } else
            return getQuestionsWithInitialAnswersNet(App.getSelectedProjectId(), localization.id, questionFor, localization.id_network);
    }

    /**
     * @return cursor with all question columns plus answer_num and answer_text
     */
    protected Cursor getQuestionsWithInitialAnswersSimple(int projectId, int localizationId, byte questionFor, int localVisitId) {
        // Extra project questions are left out by the left join with an IS NULL check. id_report
        // equals localVisitId, so 0 selects the project's base questions. Initial answers attach
        // only for this location and stay null when there are none.
        String query = "SELECT tq.*, ta.answer_num, ta.answer_text FROM questions_tab tq " +
                "LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id AND tq._id = ta.question_id AND ta.localization_id=" + localizationId + " ) " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + projectId + " AND tq.question_for=" + questionFor + " AND tq.id_report=" + localVisitId + " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

    /**
     * @return cursor with all question columns plus answer_num and answer_text, limited by the network rules
     */
    protected Cursor getQuestionsWithInitialAnswersNet(int projectId, int localizationId, byte questionFor, int networkId) {
        // Only questions with a question-type network rule for this network are returned, and only
        // from the base set (id_report 0).
        String query = "SELECT tq.*, ta.answer_num, ta.answer_text FROM questions_tab tq, network_rules_tab tn " +
                "LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id AND tq._id = ta.question_id AND ta.localization_id=" + localizationId + " ) " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = tn.project_id AND tq._id = tn.id_item AND tn.item_type = " + NetworkRule.TYPE_QUESTION + " AND tq.project_id=" + projectId +
                " AND tq.question_for=" + questionFor + " AND tq.id_report= 0 AND tn.id_network=" + networkId + " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

    /**
     * @return cursor with all question columns plus answer_num and answer_text, limited by the localization rules
     */
    protected Cursor getQuestionsWithInitialAnswersLoc(int projectId, int localizationId, byte questionFor) {
        // This works like the network variant, but the rules come from localization_rules_tab
        // keyed by this location.
        String query = "SELECT tq.*, ta.answer_num, ta.answer_text FROM questions_tab tq, localization_rules_tab tn " +
                "LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id AND tq._id = ta.question_id AND ta.localization_id=" + localizationId + " ) " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = tn.project_id AND tq._id = tn.id_item AND tn.item_type = " + NetworkRule.TYPE_QUESTION + " AND tq.project_id=" + projectId +
                " AND tq.question_for=" + questionFor + " AND tq.id_report= 0 AND tn.localization_id=" + localizationId + " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }

    /**
     * Returns all question groups for a project and with network specific settings.
     *
     * @param questionnaire_id if not null, only groups of this report are returned
     */
    public Cursor getQuestionsGroups(Project project, Localization localization, byte questionFor, Integer questionnaire_id) {
        Cursor cursor;
        // The group selection follows the same priority as getQuestionsWithInitialAnswers, with a
        // given questionnaire id taking the first place.
        if (questionnaire_id != null)
            cursor = this.getQuestionsGroupsReport(project.id, questionFor, questionnaire_id);
        else if (localization.has_custom_rules) {
            cursor = this.getQuestionsGroupsLoc(project.id, questionFor, localization.id);
        } else if (!project.options.networkProject || localization.id_network == 0) {
            cursor = this.getQuestionsGroupsSimple(project.id, questionFor);
        } else {
            cursor = this.getQuestionsGroupsNet(project.id, questionFor, localization.id_network);
        }
        return cursor;
    }

    /**
     * @return 0: id_group, 1: name_group, 2: number of questions
     */
    protected Cursor getQuestionsGroupsReport(int projectId, byte questionFor, int questionnaire_id) {
        // Each group carries the number of its questions. Groups are ordered by the position of
        // their first question, so they appear in questionnaire order.
        String query = "SELECT tq.id_group, tq.name_group, count(*) number FROM questions_tab tq " +
                "JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + projectId + " AND tq.question_for=" + questionFor + " AND tpeq.question_id IS NULL " +
                " AND tq.id_report=" + questionnaire_id + " GROUP BY id_group ORDER BY MIN(my_rowid) ASC;";
        Cursor cursor = mDb.rawQuery(query, null);
        return cursor;
    }



    // ====================================================================
    protected Cursor getQuestionsGroupsSimple(int idProject, byte questionFor) {

        String query = "SELECT tq.id_group, tq.name_group, count(*) number " +
                " FROM questions_tab tq" +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                                            " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tpeq.question_id IS NULL " +
                " GROUP BY id_group" +
                " ORDER BY MIN(my_rowid) ASC;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsGroupsNet(int idProject, byte questionFor, int idNetwork) {

        String query = "SELECT id_group, name_group, count(*) number " +
                " FROM questions_tab tq, network_rules_tab tn " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON " +
                                        "tq.project_id = tpeq.project_id" +
                                        " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.project_id = tn.project_id" +
                " AND tq._id = tn.id_item" +
                " AND tn.item_type = " + NetworkRule.TYPE_QUESTION +
                " AND tn.id_network=" + idNetwork +
                " AND tpeq.question_id IS NULL " +
                " GROUP BY tq.id_group" +
                " ORDER BY MIN(tq.my_rowid) ASC;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsGroupsLoc(int idProject, byte questionFor, int idLocalization) {

        String query = "SELECT id_group, name_group, count(*) number " +
                " FROM questions_tab tq, localization_rules_tab tn " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON " +
                    "tq.project_id = tpeq.project_id" +
                    " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.project_id = tn.project_id" +
                " AND tq._id = tn.id_item" +
                " AND tn.item_type = " + LocalizationRule.TYPE_QUESTION +
                " AND tn.localization_id=" + idLocalization +
                " AND tpeq.question_id IS NULL " +
                " GROUP BY tq.id_group" +
                " ORDER BY MIN(tq.my_rowid) ASC;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    // Localization rules take precedence over network rules; otherwise all project questions are used.
    public Cursor getQuestionsWithInitialAnswersGroup(Project project, Localization localization, Integer idGroup, byte questionFor, int idReport) {

        if (idReport > 0) {
            if(localization.has_custom_rules)
                return getQuestionsWithInitialAnswersGroupLoc(project.id, localization.id, questionFor, idGroup, idReport);
            if (project.options.networkProject && localization.id_network != 0)
                return getQuestionsWithInitialAnswersGroupNet(project.id, localization.id, questionFor, idGroup, localization.id_network, idReport);
            return getQuestionsWithInitialAnswersGroupSimple(project.id, localization.id, questionFor, idGroup, idReport);
        } else
            if(localization.has_custom_rules)
                return getQuestionsWithInitialAnswersGroupLoc(project.id, localization.id, questionFor, idGroup, 0);
            if (project.options.networkProject && localization.id_network != 0)
                return getQuestionsWithInitialAnswersGroupNet(project.id, localization.id, questionFor, idGroup, localization.id_network, 0);
            return getQuestionsWithInitialAnswersGroupSimple(project.id, localization.id, questionFor, idGroup, idReport);
    }
    // ====================================================================
    protected Cursor getQuestionsWithInitialAnswersGroupSimple(int idProject, int idLocalization, byte questionFor, Integer idGroup, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq" +
                " LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id" +
                " AND tq._id = ta.question_id" +
                " AND ta.localization_id=" + idLocalization + " ) " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.id_report=" + idReport;
        if(idGroup!= null) query +=" AND tq.id_group=" + idGroup;
            query += " AND tpeq.question_id IS NULL " +
                    " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsWithInitialAnswersGroupNet(int idProject, int idLocalization, byte questionFor, Integer idGroup, int idNetwork, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq, " +
                " network_rules_tab tn " +
                " LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id" +
                                                     " AND tq._id = ta.question_id" +
                                                     " AND ta.localization_id=" + idLocalization + " ) " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON " +
                        "(tq.project_id = tpeq.project_id" +
                         " AND tq._id = tpeq.question_id)" +
                " WHERE tq.project_id = tn.project_id" +
                        " AND tq._id = tn.id_item" +
                        " AND tn.item_type = " + NetworkRule.TYPE_QUESTION +
                        " AND tq.project_id=" + idProject +
                        " AND tq.question_for=" + questionFor +
                        " AND tq.id_report= " + idReport;
        if(idGroup!= null) query +=" AND tq.id_group=" + idGroup;
        query += " AND tn.id_network=" + idNetwork +
        " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsWithInitialAnswersGroupLoc(int idProject, int idLocalization, byte questionFor, Integer idGroup, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq, " +
                " localization_rules_tab tn " +
                " LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id" +
                                " AND tq._id = ta.question_id" +
                                " AND ta.localization_id=" + idLocalization + " ) " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                               " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = tn.project_id" +
                " AND tq._id = tn.id_item" +
                " AND tn.item_type = " + LocalizationRule.TYPE_QUESTION +
                " AND tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.id_report=" + idReport;
        if(idGroup!= null) query +=" AND tq.id_group=" + idGroup;
        query += " AND tn.localization_id=" + idLocalization +
                " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";


        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getQuestionOptions(int idProject, int idQuestion){
        return mDb.query("question_options_tab", null,
                "project_id=" + idProject +
                " and question_id=" + idQuestion
                , null, null, null, "_id");
    }
    // ====================================================================
    public boolean hasClosedShopQuestion(int idProject, int idLocalization, Integer idNetwork) {

        boolean hasClosedShopQuestion = false;

        String query = " SELECT COUNT(*) count " +
                " FROM questions_tab tq " +
                " JOIN projects_tab tp " +
                " ON tq.project_id = tp._id" +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                                    " AND tq._id = tpeq.question_id";

        if(localizationHasCustomRules(idProject, idLocalization)) {
            query+= " JOIN localization_rules_tab lr " +
                    " ON lr.project_id = tp._id AND lr.localization_id = " + idLocalization +
                    " AND lr.item_type = " + LocalizationRule.TYPE_QUESTION;
        } else if (idNetwork != null) {
            query+= " JOIN network_rules_tab nr " +
                    " ON nr.project_id = tp._id AND nr.id_network = " + idNetwork +
                    " AND nr.item_type = " + NetworkRule.TYPE_QUESTION;
        }

        query += " WHERE tq.project_id = " + idProject +
                " AND tpeq.is_closed_shop_question = 1 ";

        // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst needs no
        // emptiness check.
        Cursor cursor =  mDb.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        hasClosedShopQuestion = count > 0;

        return hasClosedShopQuestion;
    }
    // ====================================================================
    public ClosedShopQuestionInfo getClosedShopQuestionId(int idProject, int idLocalization) {

        ClosedShopQuestionInfo closedShopQuestionInfo = new ClosedShopQuestionInfo();

        // has_answers is 1 when a general answer exists for this localization, because the LEFT
        // JOIN leaves tga.question_id null otherwise.
        String query = "SELECT tq._id, (tga.question_id) IS NOT NULL AS has_answers" +
                            " FROM questions_tab tq " +
                            " JOIN projects_tab tp " +
                            " ON tq.project_id = tp._id" +
                            " LEFT JOIN general_answers_tab tga " +
                            " ON tq._id = tga.question_id" +
                                " AND tq.project_id = tga.project_id" +
                                " AND tga.localization_id=" + idLocalization +
                            " LEFT JOIN project_extra_questions_tab tpeq" +
                                " ON tq.project_id = tpeq.project_id" +
                                     " AND tq._id = tpeq.question_id" +
                            " WHERE tq.project_id=" + idProject +
                            " AND tpeq.is_closed_shop_question = 1 ";

        Cursor cursor =  mDb.rawQuery(query, null);
        if(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int hasAnswers = cursor.getInt(1);

            closedShopQuestionInfo.idClosedShopQuestion = id;
            closedShopQuestionInfo.thereAreAnswers = hasAnswers > 0;
        }
        cursor.close();

        return closedShopQuestionInfo;
    }
    // ====================================================================
    public Cursor getClosedShopQuestions(int idProject, int idLocalization) {

        String query = "SELECT tq.*, " +
                            " COALESCE(tga.answer_text, '') AS answer_text, " +
                            " COALESCE(tga.answer_num, 0) AS answer_num" +
                        " FROM questions_tab tq " +
                        " JOIN projects_tab tp " +
                        " ON tq.project_id = tp._id" +
                        " LEFT JOIN general_answers_tab tga " +
                        " ON tq._id = tga.question_id" +
                            " AND tq.project_id = tga.project_id" +
                            " AND tga.localization_id=" + idLocalization +
                        " LEFT JOIN project_extra_questions_tab tpeq" +
                            " ON tq.project_id = tpeq.project_id" +
                            " AND tq._id = tpeq.question_id" +
                        " WHERE tq.project_id=" + idProject +
                        " AND tpeq.is_closed_shop_question IS NOT NULL " +
                        " ORDER BY tpeq.is_closed_shop_question DESC, tq.my_rowid ASC ";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getLocalizationQuestionsWithAnswers(int idProject, int idLocalization, boolean exceptReadOnly, int idReport) {

        String query = "select tq.*, ta.answer_num, ta.answer_text, ta.prev_answer_text" +
                " from questions_tab tq, localization_answers_tab ta" +
                " where tq.project_id = ta.project_id and tq._id = ta.question_id and tq.project_id=" + idProject +
                " and ta.localization_id=" + idLocalization;
        if(exceptReadOnly) query += " and tq.read_only = 0 ";
        if(idReport > 0) query += " and tq.id_report=" + idReport;
        else query += " and tq.id_report=0";
        query += " order by tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public boolean localizationAnswerExists(int idProject, int idLocalization, int idQuestion){
        String where = "project_id=" + idProject +
                " AND question_id=" + idQuestion +
                " AND localization_id=" + idLocalization;
        Cursor cur = mDb.query(true, "localization_answers_tab", new String[]{"project_id"}, where, null, null, null, null, null);
        int  nRows = cur.getCount();
        cur.close();
        return nRows != 0;
    }
    // ====================================================================
    public String getLocalizationAnswer(int idProject, int idLocalization, int idQuestion){
        String ans = null;
        String where = "project_id=" + idProject +
                " AND question_id=" + idQuestion +
                " AND localization_id=" + idLocalization;
        Cursor cur = mDb.query(true, "question_initial_answers_tab", new String[]{"answer_text"}, where, null, null, null, null, null);
        if(cur.getCount() > 0) {
            cur.moveToFirst();
            ans = cur.getString(0);
        }
        cur.close();
        return ans;
    }
    // ====================================================================
    public void insertUpdateLocalizationAnswers(int idProject, int idLocalization, List<Question> forInsertUpdate) throws Exception {
        String where;
        int nQuestions = forInsertUpdate.size();
        Question question = null;
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < nQuestions; i++) {
                question = forInsertUpdate.get(i);

                String currAnswerText = getLocalizationAnswer(idProject, idLocalization, question.id);

                // The same ContentValues is reused for every question. Clearing it stops keys from
                // the previous iteration, such as the insert-only ids or prev_answer_text, from
                // leaking into this row.
                cv.clear();
                cv.put("answer_num", question.answerInt);
                cv.put("answer_text", question.answerText);

                // prev_answer_text is taken from the initial answer and set only when that text is
                // non-empty. On update, an existing prev_answer_text is left as it is otherwise.
                if(currAnswerText != null && currAnswerText.length() >0) {
                    cv.put("prev_answer_text", currAnswerText);
                }

                // The existence check runs inside the open transaction, so it sees rows inserted
                // earlier in this batch. A question listed twice is therefore updated the second
                // time rather than inserted again.
                if (!localizationAnswerExists(idProject, idLocalization, question.id)) {
                    cv.put("project_id", idProject);
                    cv.put("question_id", question.id);
                    cv.put("localization_id", idLocalization);
                    mDb.insertOrThrow("localization_answers_tab", null, cv);
                } else {
                    where = "project_id=" + idProject +
                            " AND question_id=" + question.id +
                            " AND localization_id=" + idLocalization;
                    mDb.update("localization_answers_tab", cv, where, null);
                }

            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        catch (Exception e){
            mDb.endTransaction();
            logErr("Zapis odpowiedzi do lokalizacji, projekt "+idProject+", lokalizacja "+idLocalization+", id pytania "+ question.id+". "+e.getMessage());
            throw e;
        }
    }
    // ====================================================================
    public boolean generalAnswerExists(int idProject, int idLocalization, int idQuestion, int idReport){
        String where = "project_id=" + idProject +
                " AND question_id=" + idQuestion +
                " AND localization_id=" + idLocalization +
                " AND id_report=" + idReport;
        Cursor cur = mDb.query(true, "general_answers_tab", new String[]{"project_id"}, where, null, null, null, null, null);
        int  nRows = cur.getCount();
        cur.close();
        return nRows != 0;
    }
    // ====================================================================
    public Cursor getGeneralQuestionsWithAnswers(int idProject, int idLocalization, int idGroup, int idReport) {

        String query = "SELECT  tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq," +
                " general_answers_tab ta" +
                " JOIN projects_tab tp  ON tq.project_id = tp._id" +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                                " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = ta.project_id" +
                " AND tq._id = ta.question_id" +
                " AND tq.project_id=" + idProject +
                " AND tq.id_group=" + idGroup +
                " AND tq.id_report= " + idReport +
                " AND ta.localization_id=" + idLocalization +
                " AND ta.id_report=" + idReport +
                " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getGeneralQuestionsWithAnswersAll(int idProject, int idLocalization) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                             " FROM questions_tab tq, " +
                                        "general_answers_tab ta " +
                             " JOIN projects_tab tp  ON tq.project_id = tp._id" +
                             " WHERE tq.project_id = ta.project_id" +
                                 " AND tq._id = ta.question_id" +
                                 " AND tq.project_id=" + idProject +
                                 " AND ta.localization_id=" + idLocalization +
                                 " AND tq.id_report= ta.id_report" +
                             " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getGeneralQuestionsWithAnswersAll(int idProject, int idLocalization, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text, ta.prev_answer_text" +
                             " FROM questions_tab tq, " +
                                        "general_answers_tab ta " +
                             " JOIN projects_tab tp  ON tq.project_id = tp._id" +
                             " WHERE tq.project_id = ta.project_id" +
                                 " AND tq._id = ta.question_id" +
                                 " AND tq.project_id=" + idProject +
                                 " AND ta.localization_id=" + idLocalization +
                                 " AND tq.id_report= ta.id_report" +
                                 " AND ta.id_report= " + idReport +
                            " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public int getQuestionareQuestionsCount(int idProject, int idLocalization, int idReport) {
        Project project =  App.getProject(idProject);
        Localization localization = getLocalization(idProject, idLocalization );

        // 4 selects questionnaire questions
        Cursor cursor = getQuestionsWithInitialAnswersGroup(project, localization, null, (byte) 4, idReport);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
    // ====================================================================
    public void insertUpdateSimpleGeneralAnswers(int idProject, int idLocalization, int idQuestion, int answerInt, String answerText, int idReport, int idPhoto, int idOrg) throws Exception {
        String where;
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();

            cv.clear();
            cv.put("answer_num", answerInt);

            if(answerText != null && answerText.length() >0) {
                cv.put("answer_text", answerText);
            }

            if (!generalAnswerExists(idProject, idLocalization, idQuestion, idReport)) {
                cv.put("project_id", idProject);
                cv.put("id_report", idReport);
                cv.put("question_id", idQuestion);
                cv.put("localization_id", idLocalization);
                cv.put("id_photo", idPhoto);
                cv.put("org_id", idOrg);
                mDb.insertOrThrow("general_answers_tab", null, cv);
            } else {
                where = "project_id=" + idProject +
                        " AND question_id=" + idQuestion +
                        " AND localization_id=" + idLocalization +
                        " AND id_report=" + idReport;
                mDb.update("general_answers_tab", cv, where, null);
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        catch (Exception e){
            mDb.endTransaction();
            logErr("Zapis odpowiedzi do ankiety, projekt "+idProject+", lokalizacja "+idLocalization+", id pytania "+ idQuestion+". "+e.getMessage());
            throw e;
        }
    }
    // ====================================================================
    public void insertUpdateGeneralAnswers(int idProject, int idLocalization, List<Question> forInsertUpdate) throws Exception {
        String where;
        int nQuestions = forInsertUpdate.size();
        Question question = null;
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < nQuestions; i++) {

                question = forInsertUpdate.get(i);

                // jesli pole tylko do odczytu to nie zapisuj
                if(!question.read_only) {

                    cv.clear();
                    cv.put("answer_num", question.answerInt);
                    cv.put("answer_text", question.answerText);

                    // Rows are matched on all four key columns. If idReport were left out of the
                    // check or the update, the code would overwrite answers that belong to another
                    // report.
                    if (!generalAnswerExists(idProject, idLocalization, question.id, question.id_report)) {
                        cv.put("project_id", idProject);
                        cv.put("question_id", question.id);
                        cv.put("localization_id", idLocalization);
                        cv.put("id_report", question.id_report);
                        mDb.insertOrThrow("general_answers_tab", null, cv);
                    } else {
                        where = "project_id=" + idProject +
                                " AND question_id=" + question.id +
                                " AND localization_id=" + idLocalization +
                                " AND id_report=" + question.id_report;
                        mDb.update("general_answers_tab", cv, where, null);
                    }
                }

            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        catch (Exception e){
            mDb.endTransaction();
            logErr("Zapis odpowiedzi do ankiety, projekt "+idProject+", lokalizacja "+idLocalization+", id pytania "+ question.id+". "+e.getMessage());
            throw e;
        }
    }
    // ====================================================================================================
    public void deleteGeneralAnswers(int idProject, int idLocalization) {
        String where = "project_id=" + idProject + " AND localization_id=" + idLocalization;
        mDb.delete("general_answers_tab", where, null);
    }
    // ====================================================================

    public static final class ClosedShopQuestionInfo {
        public Integer idClosedShopQuestion;
        public boolean thereAreAnswers = false;
    }

/**
 * Data-access layer over one SQLite handle; every method assumes mDb has been opened elsewhere
 * before use, otherwise the first call throws a NullPointerException.
 */


    /**
     * Returns the products of one project and report with unit name and an is_marked column.
     * Localization rules take precedence over network rules; with neither, all products of the
     * project are listed and is_marked comes from the product row itself.
     */
    public Cursor getProductsAvailQty(int projectId, int localizationId,Integer networkId, 
    							String filter, int repId)
    {
    	String sql;
    	String[] params = null;
    	// Checked first so that a localization with its own rules ignores networkId entirely, even
    	// when a network is given.
    	boolean custRules = localizationHasCustomRules(projectId,localizationId);
    	String where = " WHERE tp.project_id = "+projectId + " AND id_report = " + repId;
    	
    	// Only the user-typed filter is bound as a parameter; all ids are concatenated as
    	// integers, so params stays null when there is no filter.
    	if(filter!=null) {
    		filter = filter.trim();
    		where = where + " AND ( tp.name_search like ?  OR tp.ean LIKE ? )";
    		// The same simplified text is bound twice, once for the name search column and once
    		// for the EAN, so "abc" matches either field containing "abc".
    		params=new String[] { "%" + simplyfyString(filter)+ "%" , "%" + simplyfyString(filter)+ "%" };
    	}
    	String from =   " FROM products_tab tp JOIN units_tab tu ON tp.unit_id = tu._id" ;
   				
   		// The inner JOIN keeps only products listed for this localization; the second, LEFT JOIN
   		// to the same table finds marked products without dropping unmarked ones.
   		if (custRules) {
   			from =  " FROM products_tab tp JOIN units_tab tu ON tp.unit_id = tu._id " +
   					" JOIN localization_rules_tab tn " +
   					" ON ( tp._id = tn.id_item AND tn.item_type = " +
   					LocalizationRule.TYPE_PRODUCT + " AND tn.project_id = "+projectId+" AND " +
   					"tn.localization_id = " +  localizationId + " )";
   			sql = 
   				"SELECT tp._id, tp.name, tp.unit_id, tp.client_id,"+
   				"tp.ean, tp.base_pice, tp.vat_rate, tp.my_rowid, "+ 
   				"tp.img, tp.name_search, tp.trademark, tp.category, tu.name unit ";
   	    	// A product with no marking rule gets 0 here, otherwise its id, so any non-zero value
   	    	// means marked.
   	    	sql = sql + ", ifnull(tnm.id_item, 0) AS is_marked" ;
   	    	from = from + " LEFT JOIN localization_rules_tab tnm " + 
   	    	 			" ON ( tp._id = tnm.id_item AND tnm.item_type = " +
   	    	 			LocalizationRule.TYPE_MARKED_PRODUCT +
   	    	 			" AND tnm.project_id = "+projectId+" AND " +
   	    	 			"tnm.localization_id = " +  localizationId + " )";
   		} else if(networkId!=null) {
   			from =  " FROM products_tab tp JOIN units_tab tu ON tp.unit_id = tu._id " +
   					" JOIN network_rules_tab tn " +
   					" ON ( tp._id = tn.id_item AND tn.item_type = " +
   					NetworkRule.TYPE_PRODUCT + " AND tn.project_id = "+projectId+" AND " +
   					"tn.id_network = " +  networkId + " )";
   			sql = 
   				"SELECT tp._id, tp.name, tp.unit_id, tp.client_id,"+
   				"tp.ean, tp.base_pice, tp.vat_rate, tp.my_rowid, "+ 
   				"tp.img, tp.name_search, tp.trademark, tp.category, tu.name unit ";
   	    	sql = sql + ", ifnull(tnm.id_item, 0) AS is_marked" ;
   	    	from = from + " LEFT JOIN network_rules_tab tnm " + 
   	    	 			" ON ( tp._id = tnm.id_item AND tnm.item_type = " +
   	    	 			NetworkRule.TYPE_MARKED_PRODUCT +
   	    	 			" AND tnm.project_id = "+projectId+" AND " +
   	    	 			"tnm.id_network = " +  networkId + " )";
   		} else
   			sql = "SELECT tp._id, tp.name, tp.unit_id, tp.client_id,"+
   				"tp.ean, tp.base_pice, tp.vat_rate, tp.my_rowid, "+ 
   				"tp.img, tp.name_search, tp.trademark, tp.category, tu.name unit "+
   				", tp.is_marked";
   		// Ordering by my_rowid keeps the list in the stored row order rather than by name.
   		sql = sql + from + where + " ORDER BY tp.my_rowid;";
   		Cursor c = mDb.rawQuery(sql,params);
   		return c;

    }

    /**
     * Counts the same product set as getProductsAvailQty without the text filter, so the two can
     * disagree when a filter is applied.
     */
    public int getProductsCount(int projectId, Integer localizationId,Integer networkId,int repId)
    {
    	String sql;
    	boolean custRules = localizationHasCustomRules(projectId,localizationId);
    	String where = " WHERE tp.project_id = "+projectId + " AND tp.id_report = "+repId;
    	String from =  " FROM products_tab tp";
    	if (custRules) 
   			from =   " FROM products_tab tp JOIN localization_rules_tab tn " +
   					" ON ( tp._id = tn.id_item AND tn.item_type = " +
   					NetworkRule.TYPE_PRODUCT + " AND tn.project_id = "+projectId+" AND " +
   					"tn.localization_id = " +  localizationId + " )";
    	else  if (networkId != null) 
   			from =   " FROM products_tab tp JOIN network_rules_tab tn " +
   					" ON ( tp._id = tn.id_item AND tn.item_type = " +
   					NetworkRule.TYPE_PRODUCT + " AND tn.project_id = "+projectId+" AND " +
   					"tn.id_network = " +  networkId + " )";

    	sql = "SELECT COUNT(*) "  + from + where + ";";
    	Cursor c = mDb.rawQuery(sql,null);
    	// COUNT(*) always returns exactly one row, so moveToFirst is not checked.
    	c.moveToFirst();
    	int rv = c.getInt(0);
    	c.close();
    	return rv;
    }
    /**
     * Answers to product questions (question_for = 1) for one product, localization and report;
     * questions without a stored answer are not returned because of the inner join.
     */
    public Cursor getProductQuestionsWithAnswers(int projectId,int localizationId,int
    		productId,int repId) { 	
    	String sql = "select tq.*, ta.answer_num, ta.answer_text from "+ 
    				"questions_tab tq, product_answers_tab ta "+
    				"where tq.project_id = ta.project_id "+   
    				"and tq._id = ta.question_id "+
    				"and tq.project_id="+projectId+
    				" and tq.question_for=1"+
    				" and ta.localization_id="+localizationId+
    				" and ta.product_id="+productId+ " and ta.id_report = "+repId+ " and tq.id_report = "+repId+ " "+
    				"order by tq.my_rowid;"; 
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }

    /**
     * Variant without a report id: returns answers for all products across every report of the
     * localization, matching question and answer by report.
     */
    public Cursor getProductQuestionsWithAnswersAll (int projectId,int localizationId){
    	String sql = "select tq.*, ta.answer_num, ta.answer_text, ta.product_id from "+ 
		"questions_tab tq, product_answers_tab ta "+
		"where tq.project_id = ta.project_id "+   
		"and tq._id = ta.question_id "+
		"and tq.project_id="+projectId+
		" and tq.question_for=1"+
		" and ta.localization_id="+localizationId+" AND tq.id_report= ta.id_report "+
		"order by tq.my_rowid;"; 
		Cursor c = mDb.rawQuery(sql,null);
		return c;
    }

    public Cursor getProductQuestionsWithAnswersAll (int projectId,int localizationId,int reportId){
    	String sql = "select tq.*, ta.answer_num, ta.answer_text, ta.product_id from "+ 
		"questions_tab tq, product_answers_tab ta "+
		"where tq.project_id = ta.project_id "+   
		"and tq._id = ta.question_id "+
		"and tq.project_id="+projectId+
		" and tq.question_for=1"+
		" and ta.localization_id="+localizationId+" AND tq.id_report= ta.id_report "+
		" and ta.id_report="+reportId+
		" order by tq.my_rowid;"; 
		Cursor c = mDb.rawQuery(sql,null);
		return c;
    }
    
	/**
	 * Existence check on the full key project, question, localization, product and report; this
	 * combination is what the upsert methods treat as unique.
	 */
	public boolean productAnswerExists(int projectId, int localizationId,int productId, int questionId, int repId) {
		Cursor lcr = mDb.query(true, "product_answers_tab", 
				new String [] {"project_id"}, // query colums
				"project_id=" + projectId +" AND question_id=" + questionId + " AND " +
				"localization_id=" + localizationId + " AND product_id="+ productId +
				" AND id_report="+repId, 
				 null, null,null, null, null);							
			int result = lcr.getCount();
			lcr.close();
		return (result == 0)? false: true; 
	}

    /**
     * Inserts or updates a single product answer inside a transaction; on any failure the
     * transaction is ended without being marked successful, so nothing is kept, and the exception
     * is logged and rethrown.
     */
    public void insertUpdateSimpleProductQtyAndAnswers(int projectId, int localizationId,int pr,int question,
    		int answ,String answText,int repId,int photoId, int orgId) throws Exception
    {
		ContentValues initialValues;
		try{
			mDb.beginTransaction();
			initialValues = new ContentValues();
			initialValues.clear();
				
			initialValues.put("answer_num", answ);
			// An empty or null text is not written, so on update an existing answer_text is left
			// unchanged.
			if (answText!= null && answText.length()>0) {
				initialValues.put("answer_text",answText);
			}
				if (! productAnswerExists(projectId, localizationId, pr, question, repId)) {
					// insert
					initialValues.put("project_id", projectId);
					initialValues.put("localization_id", localizationId);
					initialValues.put("question_id", question);
					initialValues.put("product_id", pr);
					initialValues.put("id_report", repId);
					initialValues.put("id_photo",photoId);
					initialValues.put("org_id", orgId);
					
					mDb.insertOrThrow("product_answers_tab", null, initialValues);
				} else {
					// update
					mDb.update("product_answers_tab",initialValues, 
							"project_id=" + projectId+ " AND question_id=" + question   
							+ " AND localization_id=" + localizationId +
							" AND product_id="+ pr +
							" AND id_report=" + repId,
							null);
				}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (Exception e) {
			mDb.endTransaction();		
			this.logErr("Zapis ilosci i odpowiedzi do produktów, projekt " + projectId + ", lokalizacja "+localizationId + 
					" id produktu " + pr + " id pytania = " + question + ". "+ e.getMessage() );
			throw e;
		}
			
    }

    /**
     * Batch upsert of answers; one failing entry rolls back the whole list. Each Question carries
     * the product id in id_group and its own report id.
     */
    public void insertUpdateProductQtyAndAnswers(int projectId, int localizationId,List<Question> prms) throws Exception
    {
		ContentValues initialValues;
		Question l = null;
		int sz = prms.size();
		try{
			mDb.beginTransaction();
			initialValues = new ContentValues();
			for(int i=0; i<sz; i++){
				l = prms.get(i);
				initialValues.clear();
		
				initialValues.put("answer_num", l.answerInt);
				// Unlike the single-answer method, answer_text is always written, so a null here
				// clears stored text on update.
				initialValues.put("answer_text", l.answerText);
				
				if (! productAnswerExists(projectId, localizationId, l.id_group, l.id, l.id_report)) {
					// insert
					initialValues.put("project_id", projectId);
					initialValues.put("localization_id", localizationId);
					initialValues.put("id_report", l.id_report);
					initialValues.put("question_id", l.id);
					initialValues.put("product_id", l.id_group);
					mDb.insertOrThrow("product_answers_tab", null, initialValues);
				} else {
					// update
					mDb.update("product_answers_tab",initialValues, 
							"project_id=" + projectId+ " AND question_id=" + l.id   
							+ " AND localization_id=" + localizationId +
							" AND product_id="+ l.id_group +
							" AND id_report=" + l.id_report,
							null);
				}
			}
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (Exception e) {
			mDb.endTransaction();		
			// l is the entry that failed, or null if the failure came before the loop, in which
			// case building this message itself throws.
			this.logErr("Zapis ilosci i odpowiedzi do produktów, projekt " + projectId + ", lokalizacja "+localizationId + 
					" id produktu " + l.id_group + " id pytania = " + l.id + ". "+ e.getMessage() );
			throw e;
		}
			
    }
    /**
     * Removes answers for every report of the localization.
     */
    public void deleteProductAnswers(int projId, int localId) {
    	mDb.delete("product_answers_tab", "project_id=" + projId + " " +
    			"AND localization_id=" + localId,  null);
    }
    
    public Cursor getPromos(int projectId, int networkId) {
    	String sql = "select * from promos_tab where id_project=" + projectId +
    			" and id_network=" + networkId + ";";
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }

    /**
     * Photos of one collection and report in insertion order; all arguments must be non-null
     * because toString is called on them.
     */
    public Cursor getPhotos(Integer projectId, Integer localizationId, String collection,
    		Integer reportId) {
    	String[] values = new String[]{ projectId.toString(), localizationId.toString(), collection, reportId.toString()};
    	Cursor c = mDb.query("photos_tab", null, "project_id = ? AND localization_id = ? AND "
    			+"collection = ? "+ " AND id_report = ? ", values, null,null, "rowid");
    	return c;
    }

    public Cursor getPhotos(Integer projectId, Integer localizationId, String collection) {
    	String[] values = new String[]{ projectId.toString(), localizationId.toString(), collection};
    	Cursor c = mDb.query("photos_tab", null, "project_id = ? AND localization_id = ? AND "
    			+"collection = ? ", values, null,null, "rowid");
    	return c;
    }
    public Cursor getNotSentPhotos(int projectId, int localizationId) {
    	String sql = "select * from photos_tab where project_id=" + projectId +
    			" and localization_id=" + localizationId + " and sent = 0 "+ "order by _id;";
    			
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }
    public Cursor getNotSentPhotos(int projectId, int localizationId,int rId) {
    	String sql = "select * from photos_tab where project_id=" + projectId +
    			" and localization_id=" + localizationId + " and id_report="+rId+
    			" and sent = 0 "+ "order by _id;";
    			
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }
    /**
     * Only photos that are neither sent nor marked original, i.e. those taken locally on the
     * device.
     */
    public Cursor getLocalNotSentPhotos(int projectId, int localizationId) {
    	String sql = "select * from photos_tab where project_id=" + projectId +
    			" and localization_id=" + localizationId + " and sent = 0 and original = 0 "+
    			"order by _id;";
    			
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }
    public Cursor getLocalNotSentPhotos(int projectId, int localizationId,int rId) {
    	String sql = "select * from photos_tab where project_id=" + projectId +
    			" and localization_id=" + localizationId + " and id_report="+rId+
    			" and sent = 0 and original = 0 "+ "order by _id;";
    			
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }
    public Cursor getDeletedPhotos(int projectId, int localizationId, int rId) {
    	String sql = "select * from photos_deleted_tab where project_id=" + projectId +
    			" and localization_id=" + localizationId + " and id_report="+rId+
    			" order by _id;";
    			
    	Cursor c = mDb.rawQuery(sql,null);
    	return c;
    }

    public Cursor getDeletedPhotos(int projectId, int localizationId, String collection, int rId) {
    	String sql = "select * from photos_deleted_tab where project_id=" + projectId +
    			" and localization_id=" + localizationId + 
    			" and collection = ?" +
    			" and id_report="+rId+
    			" order by _id;";
    			
    	Cursor c = mDb.rawQuery(sql,new String[]{String.valueOf(collection)});
    	return c;
    }
    
    public void deletePhotosByCollection(int projectId, int localizationId,String collect) {
    	mDb.delete("photos_tab", "project_id=" + projectId + " AND " +
    			 "localization_id=" + localizationId +
    			 " AND collection= ?",new String[]{String.valueOf(collect)});
    }

    public void deletePhotosByCollection(int projectId, int localizationId,String collect,
    		int repId) {
    	mDb.delete("photos_tab", "project_id=" + projectId + " AND " +
    			 "localization_id=" + localizationId +
    			 " AND id_report="+ repId +
    			 " AND collection= ?",new String[]{String.valueOf(collect)});
    }

    public void deletePhotos(int projectId, int localizationId) {
    	mDb.delete("photos_tab", "project_id=" + projectId + " AND " +
    			 "localization_id=" + localizationId,null);
    }

    /**
     * Deletes every photo row with this path, whatever project or report it belongs to.
     */
    public void deleteSinglePhoto(String path) {
    	mDb.delete("photos_tab", "path= ?",new String[]{String.valueOf(path)});
    }
    /**
     * Writes photos either to photos_tab or, when del is true, to photos_deleted_tab. New photos
     * (org_id 0) take consecutive ids starting at photoId; others reuse org_id as _id.
     */
    public void insertPhotos(int photoId, int projectId, int localizationId,int repId, String collection,
    			List<Photo> photos,boolean del) throws Exception
    {
		ContentValues initialValues;
		Photo elem = null;
		try{
			initialValues = new ContentValues();
			mDb.beginTransaction();
			Iterator<Photo> iter = photos.iterator();
			while(iter.hasNext()) {  
				elem = iter.next();
				int rowId;
				initialValues.clear();
				if (elem.org_id == 0) {
					// photoId is a local copy, so the caller does not see how many ids were
					// consumed.
					rowId = photoId++;
				} else {
					rowId = elem.org_id;
				}
				
				initialValues.put("project_id", projectId);
				initialValues.put("localization_id", localizationId);
				initialValues.put("path", elem.path);
				initialValues.put("_id", rowId);
				initialValues.put("id_report", repId);
				initialValues.put("description", elem.description);
				initialValues.put("from_camera", elem.fromCamera);
				initialValues.put("collection", collection);
				initialValues.put("timestamp", elem.timestamp);
				initialValues.put("id_photo",elem.photo_id);
				initialValues.put("org_id",elem.org_id);
				// original is only written when positive, leaving the column default otherwise.
				if (elem.original > 0)
					initialValues.put("original",elem.original);
				if (elem.latitude != null)
					initialValues.put("lat", elem.latitude);
				if (elem.longitude != null)
					initialValues.put("lon", elem.longitude);
				// In delete mode only photos with a photo_id above 0 are recorded; others are
				// silently skipped.
				if (del) { 
					if (elem.photo_id > 0)
						mDb.insertOrThrow("photos_deleted_tab", null, initialValues);
				} else {
					mDb.insertOrThrow("photos_tab", null, initialValues);
				}
			}	
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (Exception e) {
			mDb.endTransaction();		
			this.logErr("Zapis zdjec, projekt " + projectId + ", lokalizacja "+localizationId +
					" sciezka " + (elem != null? elem.path:"") + 
					". "+ e.getMessage() );
			throw e;
		}
	}

    /**
     * Replaces a collection with photos flagged original, numbering _id from 1 in list order.
     */
    public void insertPhotosAsOriginal(int projectId, int localizationId, int repId,
    		String collection, List<Photo> photos) throws Exception {
	
		ContentValues initialValues;
		Photo elem = null;
		try{
			initialValues = new ContentValues();
			// at first delete all photos stored so far in this collection
			mDb.delete("photos_tab", "project_id=" + projectId + " AND " +
	    			"localization_id=" + localizationId +
	    			" AND collection= ?", new String[]{collection});
			
			mDb.beginTransaction();
			Iterator<Photo> iter = photos.iterator();
			int rowId = 1;
			while(iter.hasNext()) {  
				elem = iter.next();
				initialValues.clear();
				
				initialValues.put("project_id", projectId);
				initialValues.put("localization_id", localizationId);
				initialValues.put("path", elem.path);
				initialValues.put("_id", rowId);
				initialValues.put("id_report", repId);
				initialValues.put("description", elem.description);
				initialValues.put("from_camera", elem.fromCamera);
				initialValues.put("collection", collection);
				initialValues.put("timestamp", elem.timestamp);
				initialValues.put("original",1);
				initialValues.put("id_photo",elem.photo_id);
				initialValues.put("org_id",elem.org_id);

				if (elem.latitude != null)
					initialValues.put("lat", elem.latitude);
				if (elem.longitude != null)
					initialValues.put("lon", elem.longitude);
				
				// Skips a row whose _id already exists in this collection instead of failing on
				// the duplicate.
				if (! photoAnswerExists(projectId,localizationId,rowId,collection))
					mDb.insertOrThrow("photos_tab", null, initialValues);
				rowId++;
			}	
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		} catch (Exception e) {
			mDb.endTransaction();		
			this.logErr("Zapis zdjec, projekt " + projectId + ", lokalizacja "+localizationId +
					" sciezka " + (elem != null? elem.path:"") + 
					". "+ e.getMessage() );
			throw e;
		}
    	
    }

	public boolean photoAnswerExists(int projectId, int localizationId,int rowId, String collection) {
		Cursor lcr = mDb.query(true, "photos_tab", 
				new String [] {"project_id"}, // query colums
				"project_id=" + projectId +" AND localization_id=" + localizationId + " AND _id=" + rowId +
				" AND collection= ?", 
				new String[]{collection}, null,null, null, null);							
			int result = lcr.getCount();
			lcr.close();
		return (result == 0)? false: true; 
	}

	/**
	 * Marks every photo of the localization as sent, across all reports and collections.
	 */
	public void updatePhotoSent(int projectId, int localizationId) {
    	ContentValues updateVals = new ContentValues();

		updateVals.put("sent", 1);
        mDb.update("photos_tab", updateVals, "project_id=" + projectId + 
        		" AND localization_id=" + localizationId, null);
    }

    /**
     * Matches on timestamp as well as _id, so a row whose timestamp changed is not marked.
     */
    public void updatePhotoSent(int projectId, int localizationId,int rowId, String timeStamp) {
    	ContentValues updateVals = new ContentValues();

		updateVals.put("sent", 1);
        mDb.update("photos_tab", updateVals, "project_id=" + projectId + 
        		" AND localization_id=" + localizationId +
        		" AND _id=" + rowId + " AND timestamp= ?", 
        		new String[]{timeStamp});
    }

	
	
	/**
	 * Upserts an order: a null orderId inserts a new row and returns its rowid; otherwise the row
	 * with that id is updated and the same id returned, even if no row matched.
	 */
	public long insertUpdateOrder(int projectId, int
			localizationId,Order order) {
		ContentValues values = new ContentValues();
		long rowId;
		values.put("distributor_id", order.distributorId);
		values.put("email", order.email);
		values.put("notes", order.notes);
		values.put("contact_person", order.contactPerson);
		values.put("shop", order.shop);
		values.put("shop_email", order.shopEmail);
		values.put("delivery_date", order.deliveryDate);
		
		
		if (order.orderId==null) {
			values.put("project_id", projectId);
			values.put("localization_id", localizationId);
			rowId = mDb.insertOrThrow("orders_tab", null, values);
		} else {
			mDb.update("orders_tab",values,"_id="+order.orderId,null);
			rowId = order.orderId;
		}
		
		return rowId;
	}
	
	/**
	 * Returns null when orderId is null or no row exists; the cursor is closed on both paths.
	 */
	public Order getOrder(Integer orderId) {
		Order rv = null;
		if(orderId==null)
			return rv;
		Cursor c = mDb.query("orders_tab", null, "_id = "+orderId, null,
    			null, null, null);
		if(c.moveToFirst()) {
			int orderId_ = c.getInt(c.getColumnIndex("_id"));
	    	// Booleans are stored as integers; any positive value reads as true.
	    	boolean email_ = c.getInt(c.getColumnIndex("email"))>0?
	    			true:false;
	    	int distributorId = c.getInt(c.getColumnIndex("distributor_id"));
	    	String notes_ = c.getString(c.getColumnIndex("notes"));
	    	String contactPerson = c.getString(c.getColumnIndex("contact_person"));
	    	String shop_ = c.getString(c.getColumnIndex("shop"));
	    	boolean shopEmail_ = c.getInt(c.getColumnIndex("shop_email"))>0?
	    			true:false;
	    	String deliveryDate_ = c.getString(c.getColumnIndex("delivery_date"));
			c.close();
			rv = new Order(orderId_, distributorId, email_, notes_);
			rv.contactPerson = contactPerson;
			rv.shop = shop_;
			rv.shopEmail = shopEmail_;
			rv.deliveryDate = deliveryDate_;
		} else
			c.close();
		
		return rv;
	}
	
	/**
	 * The inner join drops orders whose distributor is missing or belongs to another project, so
	 * the array length may be smaller than the number of stored orders.
	 */
	public Order[] getVisitOrders(int projectId, int localizationId) {
		Order[] rv=null;
    	String sql =
    			"SELECT o.*, d.name distributor_name" +
    			" FROM orders_tab o" +
    			" JOIN distributors_tab d " +
    			"ON o.distributor_id = d._id AND o.project_id = d.project_id " +
    			"WHERE o.project_id = " + projectId +
    			" AND o.localization_id = " + localizationId +
    			" ORDER BY o._id ASC";
    	Cursor c = mDb.rawQuery(sql,null);
    	rv = new Order[c.getCount()];
    	int idx = 0;
    	while(c.moveToNext()) {
	    	int orderId_ = c.getInt(c.getColumnIndex("_id"));
	    	boolean email_ = c.getInt(c.getColumnIndex("email"))>0?
	    			true:false;
	    	int distributorId = c.getInt(c.getColumnIndex("distributor_id"));
	    	String notes_ = c.getString(c.getColumnIndex("notes"));
	    	String distributorName = c.getString(c.getColumnIndex("distributor_name"));
	    	String contactPerson = c.getString(c.getColumnIndex("contact_person"));
	    	String shop_ = c.getString(c.getColumnIndex("shop"));
	    	boolean shopEmail_ = c.getInt(c.getColumnIndex("shop_email"))>0?
	    			true:false;
	    	String deliveryDate_ = c.getString(c.getColumnIndex("delivery_date"));
	    	Order order = new Order(orderId_, distributorId, email_, notes_);
	    	order.distributorName = distributorName;
	    	order.contactPerson = contactPerson;
	    	order.shop = shop_;
	    	order.shopEmail = shopEmail_;
	    	order.deliveryDate = deliveryDate_;

	    	// Runs one extra query per order while the outer cursor is still open.
	    	order.shops = getOrderShopEmails(projectId, localizationId, orderId_);
	    	rv[idx++] = order;
		}
		c.close();
		
		return rv;
	}
	
	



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
                        " AND ans.question_id = -5" +
                        " AND ans.answer_num > 0";
		cursor= mDb.rawQuery(queryStr, null);
		if (cursor.moveToFirst())
			sum = cursor.getInt(cursor.getColumnIndex("sum"));
		cursor.close();

		return val - sum;
	}

    /**
     * Names and quantities entered at the localization for a gratis WZ (docType 3) or POS WZ (4),
     * in list order.
     */
    public Cursor getWzLines(int docType, int projectId, int locId) {
        String item = docType == 3 ? "gratis" : "pos";
        return mDb.rawQuery("SELECT tg.name, SUM(ta.answer_num) quantity FROM " + item + "s_tab tg JOIN " + item
                + "_answers_tab ta ON ta.project_id = tg.project_id AND ta." + item + "_id = tg._id WHERE tg.id_report = 0"
                + " AND ta.project_id = ? AND ta.localization_id = ? AND ta.question_id = ? GROUP BY tg._id ORDER BY tg.my_rowid",
                new String[] {"" + projectId, "" + locId, docType == 3 ? "-5" : "-6"});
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
	 * This returns true when a gratis quantity above zero is entered for the localization.
	 * An empty answer is stored as -1 and does not count.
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
						" AND ans.question_id = -5" +
						" AND ans.answer_num > 0";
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
						" AND ans.question_id = -6" +
						" AND ans.answer_num > 0";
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
	
		// Sums answer_num only over entered quantities (above zero) of question_id -6, so other POS
		// answers and empty ones (-1) never count; COALESCE turns an empty match into 0, so no rows gives false.
		String sql = "SELECT COALESCE(SUM(answer_num), 0) AS sum FROM pos_answers_tab ans " +
				" WHERE ans.project_id = " + projectId +
				"  AND ans.localization_id = " + localizationId +
				"  AND ans.question_id = -6" +
				"  AND ans.answer_num > 0";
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
		int cPaymentWay = cursor.getColumnIndex("payment_way");
		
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
		it.payment_way = cursor.getInt(cPaymentWay);
				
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
	



    /**
     * Returns each distinct VAT rate on the document once, in ascending order, counting only lines
     * with positive quantity. The array is sized from the cursor count, so a document with no such
     * lines gives an empty array.
     */
    public int[] getPastDocumentTaxRates(int year, String documentNumber) {
        // The year is joined into the SQL as a number, while the document number is bound as an
        // argument because it is text.
        Cursor c = mDb.query(true,
                "past_document_lines_tab",
                new String[]{"vat_rate"},
                "receipt=" + year + " AND doc_number_full= ?  AND quantity>0",
                new String[]{documentNumber},
                "vat_rate",
                null,
                "vat_rate",
                null);

        int[] tab = new int[c.getCount()];
        if (c.moveToFirst()) {
            int i = 0;
            do {
                tab[i] = c.getInt(c.getColumnIndex("vat_rate"));
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return tab;
    }

    /**
     * The quantity filter used by getPastDocumentTaxRates is not applied here, so lines with zero
     * or negative quantity at this rate are also summed.
     */
    public BigDecimal[] getPastDocTaxRateSumaries(int year, String documentNumber, int taxRate) {
        Cursor c = mDb.query(false,
                "past_document_lines_tab",
                new String[]{"netto_discount", "brutto_discount"},
                "receipt=" + year + " AND doc_number_full= ?  AND vat_rate=" + taxRate,
                new String[]{documentNumber},
                null,
                null,
                null,
                null);

        return getSummariesFromCursor(c);
    }

    /**
     * Orders come back newest first. The array is exactly the row count, so no entries are left
     * null.
     */
    public PastOrder[] getPastOrders(int project, int customer) {
        Cursor c = mDb.query("past_orders_tab",
                null,
                "project_id=" + project + " AND localization_id=" + customer,
                null,
                null,
                null,
                "date desc");
        PastOrder[] pastOrders = new PastOrder[c.getCount()];
        int index_company = c.getColumnIndex("company");
        int index_number = c.getColumnIndex("doc_number");
        int index_gross = c.getColumnIndex("gross");
        int index_date = c.getColumnIndex("date");

        if (c.moveToFirst()) {
            int i = 0;
            do {
                pastOrders[i] = new PastOrder();
                pastOrders[i].order_company = c.getString(index_company);
                pastOrders[i].order_number = c.getString(index_number);
                pastOrders[i].gross_amount = c.getString(index_gross);
                pastOrders[i].order_date = c.getLong(index_date);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return pastOrders;
    }

    /**
     * Returns the first row matching the document number, or null when there is none.
     */
    public PastOrder getPastOrder(String orderId) {
        Cursor c = mDb.query("past_orders_tab",
                null,
                "doc_number= ?",
                new String[]{orderId},
                null,
                null,
                null);

        if (!c.moveToNext()) {
            c.close();
            return null;
        }

        PastOrder pt = new PastOrder();

        int index_order_number = c.getColumnIndex("doc_number");
        int index_project_id = c.getColumnIndex("project_id");
        int index_localization_id = c.getColumnIndex("localization_id");
        int index_issue_date = c.getColumnIndex("date");
        int index_order_notes = c.getColumnIndex("notes");
        int index_order_company = c.getColumnIndex("company");
        int index_order_email = c.getColumnIndex("email");
        int index_order_email_success = c.getColumnIndex("email_success");
        int index_gross = c.getColumnIndex("gross");
        int index_net = c.getColumnIndex("net");

        pt.order_number = c.getString(index_order_number);
        pt.project_id = c.getInt(index_project_id);
        pt.localization_id = c.getInt(index_localization_id);
        pt.order_date = c.getLong(index_issue_date);
        pt.order_notes = c.getString(index_order_notes);
        // A null company becomes an empty string so callers can use it without a null check. The
        // other text fields keep null as it is stored.
        pt.order_company = c.isNull(index_order_company) ? "" : c.getString(index_order_company);
        // Email flags are stored as integers, and only the value 1 counts as true.
        pt.order_email = c.getInt(index_order_email) == 1;
        pt.order_email_success = c.getInt(index_order_email_success) == 1;
        pt.gross_amount = c.getString(index_gross);
        pt.net_amount = c.getString(index_net);

        c.close();
        return pt;
    }

    /**
     * Lines are ordered by product name. Each amount is parsed from its stored text, so a null or
     * non-numeric value there throws while the rows are read.
     */
    public PastDocumentLine[] getPastOrderLines(String documentNumber) {

        String sql = "SELECT * FROM past_order_lines_tab WHERE doc_number = ?  ORDER BY product_name;";
        String[] selectionArgs = {documentNumber};
        Cursor c = mDb.rawQuery(sql, selectionArgs);

        int index = 0;
        PastDocumentLine[] pastDocumentLines = new PastDocumentLine[c.getCount()];

        while (c.moveToNext()) {
            PastDocumentLine pTemp = new PastDocumentLine();

            pTemp.product_id = c.getInt(c.getColumnIndex("product_id"));
            pTemp.product_name = c.getString(c.getColumnIndex("product_name"));

            pTemp.brutto_discount = new BigDecimal(c.getString(c.getColumnIndex("brutto_discount")));
            // setScale returns a new BigDecimal and the result is not assigned, so the stored
            // value keeps the scale it was parsed with; "12.5" stays at scale 1.
            pTemp.brutto_discount.setScale(2, BigDecimal.ROUND_HALF_UP);

            pTemp.netto_discount = new BigDecimal(c.getString(c.getColumnIndex("netto_discount")));
            pTemp.netto_discount.setScale(2, BigDecimal.ROUND_HALF_UP);

            pTemp.discount_price = new BigDecimal(c.getString(c.getColumnIndex("discount_price")));
            pTemp.discount_price.setScale(2, BigDecimal.ROUND_HALF_UP);

            pTemp.vat_rate = c.getInt(c.getColumnIndex("vat_rate"));
            pTemp.qty = c.getInt(c.getColumnIndex("quantity"));
            pTemp.unit_name = c.getString(c.getColumnIndex("unit_name"));

            pastDocumentLines[index++] = pTemp;
        }
        c.close();
        return pastDocumentLines;
    }


    /**
     * All thresholds are written in one transaction: if any insert throws, endTransaction runs
     * without setTransactionSuccessful, so the whole batch, including the delete below, is rolled
     * back and the exception is rethrown.
     */
    public void insertProductsThresholds(int projectId, List<LocalizationThresholds> localizationProductThresholds) {
        final int localizationsCount = localizationProductThresholds.size();
        int productsCount;
        try {
            mDb.beginTransaction();
            // This clears document_temp_lines_tab, not products_thresholds_tab, so thresholds
            // already stored and not in the new list stay in place.
            mDb.delete("document_temp_lines_tab", null, null);
            ContentValues initialValues = new ContentValues();
            for (int i = 0; i < localizationsCount; i++) {
                LocalizationThresholds slpt = localizationProductThresholds.get(i);
                productsCount = slpt.items.size();
                for (int j = 0; j < productsCount; j++) {

                    ProductThreshold spt = slpt.items.get(j);
                    // One ContentValues is reused for every row, so it is cleared first to keep
                    // values from the previous product out.
                    initialValues.clear();
                    initialValues.put("project_id", projectId);
                    initialValues.put("localization_id", slpt.idLocalizationType);
                    initialValues.put("product_id", spt.productId);
                    initialValues.put("product_threshold", spt.thresholdLevel);
                    // CONFLICT_REPLACE lets a repeated project, localization and product overwrite
                    // the earlier row instead of failing the batch.
                    mDb.insertWithOnConflict("products_thresholds_tab", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (Exception ex) {
            mDb.endTransaction();
            throw ex;
        }
    }

    /**
     * Returns an empty list when nothing matches. Both ids are bound as string arguments rather
     * than joined into the SQL.
     */
    public ArrayList<ProductThreshold> getProductsThresholds(int projectId, int localizationId) {

        String sql = "SELECT * FROM products_thresholds_tab WHERE project_id = ?  AND localization_id = ? ORDER BY localization_id";
        String[] args = {String.valueOf(projectId), String.valueOf(localizationId)};

        Cursor cursor = mDb.rawQuery(sql, args);

        ArrayList<ProductThreshold> thresholds = new ArrayList<>();

        while (cursor.moveToNext()) {
            ProductThreshold productThreshold = new ProductThreshold();
            productThreshold.productId = cursor.getInt(cursor.getColumnIndex("product_id"));
            productThreshold.thresholdLevel = cursor.getString(cursor.getColumnIndex("product_threshold"));

            thresholds.add(productThreshold);
        }
        cursor.close();
        return thresholds;
    }

    public void log(int type) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", App.getLoginUser().id);
        // Timestamps are stored as whole seconds cast to int, the unit every timestamp filter in
        // this class compares against.
        cv.put("timestamp", (int) (System.currentTimeMillis() / 1000L));
        cv.put("type", type);

        mLogDb.insert("log_tab", null, cv);
    }

    /**
     * Same as log(int) with a message added. Log rows go to the separate log database, not the
     * main data database.
     */
    public void log(int type, String message) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", App.getLoginUser().id);
        cv.put("timestamp", (int) (System.currentTimeMillis() / 1000L));

        cv.put("type", type);
        cv.put("message", message);

        mLogDb.insert("log_tab", null, cv);
    }

    public void logErr(String message) {
        // Errors are also written to logcat under this tag, in addition to the stored row.
        Log.e("yar", message);

        ContentValues cv = new ContentValues();
        cv.put("user_id", App.getLoginUser().id);
        cv.put("timestamp", (int) (System.currentTimeMillis() / 1000L));

        cv.put("type", LogEntry.TYPE_ERROR);
        cv.put("message", message);

        mLogDb.insert("log_tab", null, cv);
    }

    /**
     * Returns the newest error entry with double quotes in its message escaped as backslash-quote,
     * or null when the log holds no error.
     */
    public LogEntry getLastError() {
        Cursor c = mLogDb.query("log_tab", null,
                "type = " + LogEntry.TYPE_ERROR,
                null, null, null,
                "timestamp DESC");

        if (c.moveToFirst()) {
            int userId = c.getInt(c.getColumnIndex("user_id"));
            int timestamp = c.getInt(c.getColumnIndex("timestamp"));
            // Unlike getLastLogEntries, the message is not checked for null here, so an error row
            // with no message fails on replace.
            String message = c.getString(c.getColumnIndex("message")).replace("\"", "\\\"");
            c.close();
            return new LogEntry(timestamp, userId, LogEntry.TYPE_ERROR, message);
        }

        c.close();

        return null;
    }

    /**
     * The caller owns the returned cursor and must close it. Entries stamped exactly at the given
     * timestamp are not included.
     */
    public Cursor getLogEntriesSince(int timestamp) {
        return mLogDb.query(true, "log_tab", null,
                "timestamp>" + timestamp, null, null, null,
                "timestamp desc", null);
    }

    public LogEntry[] getLastLogEntries(int maxEntries, int limitTStart, int limitTEnd) {
        // Both time bounds are exclusive: an entry stamped exactly at limitTStart or limitTEnd is
        // left out.
        Cursor c = mLogDb.query(true, "log_tab", null,
                "timestamp>" + limitTStart + " AND timestamp<" + limitTEnd, null, null, null,
                "timestamp desc", null);
        // The array length is the smaller of maxEntries and the row count, and the loop stops at
        // either bound, so with 50 rows and maxEntries 20 only the 20 newest entries are returned.
        // maxEntries of zero or less gives an empty array without writing.
        LogEntry[] logEntries = new LogEntry[maxEntries < c.getCount() ? maxEntries : c.getCount()];

        int index = 0;
        if (c.moveToFirst()) {
            do {
                int tstamp = c.getInt(c.getColumnIndex("timestamp"));
                int userId = c.getInt(c.getColumnIndex("user_id"));
                int type = c.getInt(c.getColumnIndex("type"));
                String message = c.getString(c.getColumnIndex("message"));

                // escape double quotes in the message
                if (message != null && message.length() > 0) {
                    message = message.replace("\"", "\\\"");
                }

                logEntries[index++] = new LogEntry(tstamp, userId, type, message);
            } while (c.moveToNext() && index < maxEntries);
        }

        c.close();
        return logEntries;
    }

    public void deleteOldLogEntries() {
        GregorianCalendar current = new GregorianCalendar();
        current.add(Calendar.DAY_OF_YEAR, -30);
        // The cutoff is 30 days before now in seconds, matching the seconds stored by log, so a
        // row written 31 days ago is deleted and one written 29 days ago is kept.
        mLogDb.delete("log_tab", "timestamp < " + (int) (current.getTimeInMillis() / 1000L), null);
    }

    // replaces accented characters with their plain counterparts and lowercases the result
    private String simplyfyString(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            Character replacement = accents.get(chars[i]);
            if (replacement != null) {
                chars[i] = replacement;
            }
        }
        return new String(chars).toLowerCase();
    }





	



    /**
     * The log is kept in its own database with its own version, so raising the main schema version
     * and wiping it leaves the log untouched, and the reverse.
     */
    private static class LogDBOpenHelper extends SQLiteOpenHelper {
        private static final String TABLE_LOG_CREATE =
                "create table log_tab (user_id integer not null, timestamp integer not null, type integer not null, message text);";
        private static final String TABLE_LOG_CREATE_INDEX1 = "CREATE INDEX if not exists table_log_index1 on log_tab (type);";
        /**
         * The two indexes cover the log's lookup columns, type and timestamp. "if not exists"
         * makes re-running these statements harmless.
         */
        private static final String TABLE_LOG_CREATE_INDEX2 = "CREATE INDEX if not exists table_log_index2 on log_tab (timestamp);";

        public LogDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_LOG_CREATE);
            db.execSQL(TABLE_LOG_CREATE_INDEX1);
            db.execSQL(TABLE_LOG_CREATE_INDEX2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade throws the log away and starts a fresh, empty one.
            db.execSQL("DROP TABLE IF EXISTS log_tab");
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
                db.execSQL("PRAGMA recursive_triggers=ON;");
            }
        }
    }


// Nested SQLite open helper of DBAdapter. It holds the SQL statements that create the tables and
// indexes, and a constructor that passes its arguments on to the base helper.
	/**
	 * Open helper for the app's SQLite database. Each constant below is one DDL statement. Tables
	 * that carry foreign keys name their parent with the same column tuple as the parent's key, so
	 * a key change on a parent table must also be made in every child that references it.
	 */
	/**
	 * Opens and creates the local SQLite schema. The statements below use SQLite's type names and
	 * composite key syntax as given, and rely on SQLite's loose column typing.
	 */
    /**
     * Holds the schema statements. Most tables use composite keys that begin with project_id, and
     * references to projects_tab cascade on delete, so deleting a project removes its rows in
     * those tables.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        /**
         * Arguments go to SQLiteOpenHelper unchanged. The version number decides whether the base
         * class calls the create or the upgrade callback, so editing a statement here only reaches
         * existing installs if the version is raised as well.
         */
        public DBOpenHelper( Context context,
							 String name,
							 SQLiteDatabase.CursorFactory factory,
							 int version ) {
			super( context, name, factory, version );
		}

		/**
		 * Localization types are keyed per client. The same _id may exist under two clients, so
		 * lookups need both columns. Deleting a client removes its types only when SQLite foreign
		 * key enforcement is switched on for the connection.
		 */
		private static final String TABLE_LOCALIZATION_TYPES_CREATE =
				"create table localization_types_tab ("
						+ "client_id integer not null references clients_tab(_id) on delete cascade"
						+ ", _id integer not null, name text not null"
						+ ", primary key(client_id, _id)"
						+ "); ";

		/**
		 * Leads with project_id, so it also serves lookups filtered by project_id alone. A query
		 * filtered only by id_item cannot use it.
		 */
		private static final String TABLE_LOCALIZATION_RULES_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_localization_rules_index2 on localization_rules_tab (project_id, id_item);";

        /**
         * Network ids are unique only within a project. The pair (project_id, _id) is the target
         * of the composite foreign key in network_rules_tab.
         */
        private static final String TABLE_NETWORKS_CREATE =
				"create table networks_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",_id integer not null, name text not null"
						+ ", primary key(project_id, _id)"
						+ ");";

		/**
		 * A rule ties one item of a given item_type to a network. Both item_type and id_item are
		 * in the key, so the same numeric id under two types gives two rows. Deleting either the
		 * project or the network removes the rule when foreign keys are enforced.
		 */
		private static final String TABLE_NETWORK_RULES_CREATE =
				"create table network_rules_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",id_network integer not null, id_item integer not null, item_type integer not null"
                        + ", foreign key(project_id, id_network) references networks_tab(project_id, _id) on delete cascade"
						+ ",primary key(project_id, id_network, id_item, item_type)"
						+ ");";

		/**
		 * Redundant for lookups by project_id alone, since the primary key already starts with
		 * that column. It still adds a cost on every write.
		 */
		private static final String TABLE_NETWORKS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_networks_index1 on networks_tab (project_id);";

		/**
		 * Matches a lookup of one item within a project by both id and type. The composite key
		 * cannot serve this, because it starts with id_network.
		 */
		private static final String TABLE_NETWORK_RULES_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_network_rules_index1 on network_rules_tab (project_id, id_item, item_type);";

		/**
		 * Serves lookups by item regardless of type.
		 */
		private static final String TABLE_NETWORK_RULES_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_network_rules_index2 on network_rules_tab (project_id, id_item);";

		/**
		 * Holds no foreign keys. Rows are not removed when their order or project is deleted, so
		 * callers must clear them explicitly.
		 */
		private static final String TABLE_ORDER_CREATE_EMAILS =
				"create table order_emails_tab ("
						+ "_id integer primary key autoincrement not null"
						+ ", order_id integer not null"
						+ ", project_id integer not null"
						+ ", localization_id integer not null"
						+ ", email text "
						+ ");";

		/**
		 * distributor_id may be null. Under SQLite rules, a composite foreign key with any null
		 * column is not checked, so an order without a distributor passes. The email and
		 * shop_email columns are declared integer, so they hold a number or flag rather than an
		 * address.
		 */
		private static final String TABLE_ORDERS_CREATE =
				"create table orders_tab ("
						+ "_id integer primary key autoincrement not null"
						+ ", project_id integer not null references projects_tab(_id) on delete cascade"
						+ ", localization_id integer not null"
                        + ", distributor_id integer"
                        + ", email integer"
                        + ", notes text"
                        + ", contact_person text"
                        + ", shop text"
                        + ", shop_email integer"
                        + ", delivery_date text"
                        + ", foreign key(project_id, distributor_id) references distributors_tab(project_id, _id)"
						+ ");";

		/**
		 * One row per product per order. Adding the same product again violates the (order_id,
		 * product_id) key, so callers must update the quantity instead.
		 */
		private static final String TABLE_ORDER_LINES_CREATE =
				"create table order_lines_tab ("
						+ "order_id integer not null references orders_tab(_id) on delete cascade"
						+ ", project_id integer not null references projects_tab(_id) on delete cascade"
						+ ", localization_id integer not null"
						+ ", product_id integer not null"
						+ ", id_report integer default 0"
						+ ", quantity integer not null default 0"
                        + ", order_product_discount integer not null default 0"
						+ ", primary key(order_id, product_id)"
						+ ", foreign key(project_id, product_id, id_report ) references products_tab(project_id, _id, id_report)"
						+ ");";

		/**
		 * Lets a project and localization lookup reach order lines without joining orders_tab.
		 */
		private static final String TABLE_ORDER_LINES_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_order_lines_index1 on order_lines_tab (project_id, localization_id);";

		/**
		 * Matches per-location order listings. The autoincrement key alone cannot serve these.
		 */
		private static final String TABLE_ORDERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_order_index1 on orders_tab (project_id, localization_id);";

		/**
		 * Document identity is the pair (receipt, doc_number_full), not the number alone. The same
		 * number may appear once as a receipt and once as an invoice.
		 */
		private static final String TABLE_PAST_DOCUMENTS_CREATE =
				"create table past_documents_tab ("
						+ "receipt integer not null, doc_number_full text not null"
                        + ",project_id integer not null, localization_id integer not null"
						+ ", draw_date integer not null, sell_date integer not null"
                        + ", payment_date integer not null, payment_way integer not null"
						+ ", net text not null, gross text not null"
						+ ", inv_name text, inv_street text, inv_street_no text, inv_flat_no text"
                        + ", inv_zipcode text, inv_city_name text"
						+ ",taxno text"
                        + ",is_paid integer not null"
						+ ",overdue integer not null"
						+ ",primary key(receipt, doc_number_full)"
						+ ");";

		/**
		 * Serves per-location history screens.
		 */
		private static final String TABLE_PAST_DOCUMENTS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_past_documents_index1 on past_documents_tab (project_id, localization_id);";

		/**
		 * Has the same columns, in the same order, as the primary key.
		 */
		private static final String TABLE_PAST_DOCUMENTS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_past_documents_index2 on past_documents_tab (receipt, doc_number_full);";

		/**
		 * doc_number alone is the key, so order numbers must be unique across all projects and
		 * localizations.
		 */
		private static final String TABLE_PAST_ORDERS_CREATE =
				"create table past_orders_tab ("
						+ "doc_number text not null"
                        + ",project_id integer not null, localization_id integer not null"
						+ ", notes text not null, company text not null"
                        + ", email integer not null"
                        + ", email_success integer not null"
						+ ", gross text not null, net text not null"
						+ ", date integer not null"
						+ ", primary key(doc_number)"
						+ ");";

		private static final String TABLE_PAST_ORDERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_past_documents_index1 on past_orders_tab (project_id, localization_id);";

		/**
		 * Lines hang off a past document through (receipt, doc_number_full). No foreign key links
		 * them, so deleting a document leaves its lines unless they are removed too.
		 */
		private static final String TABLE_PAST_DOCUMENT_LINES_CREATE =
				"create table past_document_lines_tab ("
						+ "product_id integer not null, product_name text not null, unit_name text not null"
						+ ", receipt integer not null, doc_number_full text not null, quantity integer not null"
                        + ", netto_discount text not null, brutto_discount text not null"
						+ ", discount_price text not null"
						+ ", vat_rate integer not null"
						+ ", primary key(receipt, doc_number_full, product_id)"
						+ ");";

		/**
		 * Has the same leading columns as the primary key.
		 */
		private static final String TABLE_PAST_DOCUMENT_LINES_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_past_document_lines_index1 on past_document_lines_tab (receipt, doc_number_full);";

		/**
		 * Each product appears at most once per past order. Lines are linked only by doc_number,
		 * and nothing deletes them when the order is removed.
		 */
		private static final String TABLE_PAST_ORDER_LINES_CREATE =
				"create table past_order_lines_tab ("
						+ "product_id integer not null, doc_number text not null, product_name text not null"
						+ ", unit_name text not null, quantity integer not null"
                        + ", netto_discount text not null, brutto_discount text not null"
						+ ", discount_price text not null"
						+ ", vat_rate integer not null"
						+ ", primary key(doc_number, product_id)"
						+ ");";

		/**
		 * The key includes collection and id_report, so the same photo _id may repeat across
		 * collections and reports.
		 */
		private static final String TABLE_PHOTOS_CREATE =
				"create table photos_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade, localization_id integer not null"
						+ ", _id integer not null, collection text, id_photo integer default 0, org_id integer default 0, id_report integer default 0"
						+ ", path text not null, description text, from_camera integer default 0"
						+ ", lat real default null, lon real default null"
						+ ", sent integer default 0, timestamp text, original integer default 0"
						+ ", primary key(project_id, localization_id, _id, collection, id_report)"
						+ ", foreign key(project_id, localization_id) references localizations_tab(project_id, _id)"
						+ "); ";

		/**
		 * Matches listing the photos of one collection at one location.
		 */
		private static final String TABLE_PHOTOS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_photos_index1 on photos_tab (project_id, localization_id, collection);";

		/**
		 * Points of sale are versioned by id_report. The pair (project_id, _id) alone is not
		 * unique, which is why pos_store_tab and pos_answers_tab carry id_report in their foreign
		 * keys.
		 */
		private static final String TABLE_POSS_CREATE =
				"create table poss_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, id_report integer default 0"
						+ ", name text not null, client_id integer references clients_tab(_id), my_rowid integer"
						+ ", name_search text not null"
						+ ", primary key(project_id, _id, id_report)"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_POSS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_poss_index1 on poss_tab (project_id);";

		/**
		 * An answer is unique per location, point of sale, question and report. Three composite
		 * foreign keys check the question, the point of sale and the location. None of them
		 * cascades, so parents can be deleted only after their answers are removed, when
		 * enforcement is on.
		 */
		private static final String TABLE_POS_ANSWERS_CREATE =
				"create table pos_answers_tab ("
						+ "project_id integer not null, localization_id integer not null"
						+ ", pos_id integer not null, id_report integer default 0, id_photo integer default 0, org_id integer default 0"
						+ ", question_id integer not null, answer_num integer, answer_text text"
						+ ", primary key(project_id, localization_id, pos_id, question_id, id_report)"
						+ ", foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, pos_id, id_report) REFERENCES poss_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
						+ "); ";

		/**
		 * Serves loading every point-of-sale answer of one visit location.
		 */
		private static final String TABLE_POS_ANSWERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_pos_answers_index1 on pos_answers_tab (project_id, localization_id);";

		/**
		 * The key (project_id, _id) leaves out id_report, so only one stock row exists per point
		 * of sale, even though the foreign key names a specific report version.
		 */
		private static final String TABLE_POS_STORE_CREATE =
				"create table pos_store_tab ("
						+ "project_id integer not null, _id integer not null , id_report integer default 0"
						+ " , quantity real not null "
						+ ", primary key(project_id, _id), foreign key(project_id, _id, id_report) references poss_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_POS_STORE_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_pos_store_index1 on pos_store_tab (project_id);";

		/**
		 * Like points of sale, products are versioned by id_report. Child tables must match all
		 * three key columns.
		 */
		private static final String TABLE_PRODUCTS_CREATE =
				"create table products_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",_id integer not null, name text not null, id_report integer default 0"
						+ ", unit_id integer references units_tab(_id), client_id integer references clients_tab(_id)"
						+ ", ean integer, base_pice real not null, vat_rate integer not null"
						+ ", my_rowid integer, img text, is_marked integer not null, name_search text not null"
                        + ", description text"
                        + ", trademark text"
                        + ", category text"
						+ ", primary key(project_id, _id, id_report )"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_PRODUCTS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_products_index1 on products_tab (project_id);";

		/**
		 * There is one stock row per product, whatever the id_report. The foreign key still names
		 * a report version and cascades from it.
		 */
		private static final String TABLE_PRODUCTS_STORE_CREATE =
				"create table products_store_tab ("
						+ "project_id integer not null, _id integer not null , id_report integer default 0"
						+ ", quantity real not null "
						+ ", primary key(project_id, _id), foreign key(project_id, _id, id_report) references products_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_PRODUCTS_STORE_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_products_store_index1 on products_store_tab (project_id);";

        /**
         * localization_id and product_id are nullable key columns. Rows with nulls there are not
         * deduplicated by the primary key. The threshold is kept as text.
         */
        private static final String TABLE_PRODUCTS_THRESHOLDS_CREATE =
                "create table products_thresholds_tab ("
                        + "project_id integer not null references projects_tab(_id) on delete cascade"
                        + ",localization_id integer, product_id integer, product_threshold text"
                        + ", primary key(project_id, localization_id, product_id)"
                        + "); ";

		/**
		 * Mirrors pos_answers_tab for products: one answer per location, product, question and
		 * report version, checked by three non-cascading foreign keys.
		 */
		private static final String TABLE_PRODUCT_ANSWERS_CREATE =
				"create table product_answers_tab ("
						+ "project_id integer not null, id_photo integer default 0, org_id integer default 0"
						+ ", localization_id integer not null, product_id integer not null, question_id integer not null"
						+ ", id_report integer default 0"
						+ ", answer_num integer, answer_text text"
						+ ", primary key(project_id, localization_id, product_id, question_id, id_report)"
						+ ", foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, product_id, id_report) REFERENCES products_tab(project_id, _id, id_report)"
						+ ", foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
						+ "); ";

		/**
		 * Serves loading every product answer of one visit location.
		 */
		private static final String TABLE_PRODUCT_ANSWERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_product_answers_index1 on product_answers_tab (project_id, localization_id);";

		/**
		 * One row per project, keyed by _id alone, so project ids must be unique across clients.
		 * Nearly all columns are nullable feature flags or settings. Readers must treat null as a
		 * possible value. name_search is the only column apart from the key fields that is
		 * required.
		 */
		private static final String TABLE_PROJECTS_CREATE =
				"create table projects_tab ("
						+ "client_id integer not null references clients_tab(_id), _id integer not null, name text not null"
						+ ", reload_lists integer "
						+ ", gratis_has_items integer "
						+ ", gratis_has_questions integer "
						+ ", pos_has_items integer "
						+ ", pos_has_questions integer "
						+ ", products_has_items integer "
						+ ", products_has_questions integer "
						+ ", products_name text "
						+ ", has_general_questions integer "
						+ ", has_localiz_questions integer "
						+ ", has_invoices integer "
						+ ", has_receipts integer "
						+ ", delayed_payments integer "
						+ ", has_orders integer "
                        + ", dist_required integer "
                        + ", dist_email_required integer "
                        + ", order_to_shop integer "
                        + ", order_to_shop_email_required integer "
                        + ", order_to_shop_contact_person_required integer "
                        + ", order_one_email_required integer "
                        + ", order_edit_invoice_address integer "
                        + ", order_delivery_date integer "
						+ ", has_photos integer "
						+ ", min_photos integer "
						+ ", has_rabats integer "
						+ ", has_targets integer "
						+ ", no_disk_photos integer "
						+ ", change_sell_prices integer "
						+ ", change_order_prices integer "
						+ ", payments_history integer "
						+ ", overdue_totals integer "
						+ ", print_kp integer "
                        + ", has_wz integer "
                        + ", has_kilometers integer"
                        + ", has_kilometers_start integer"
                        + ", gratis_wz integer "
                        + ", pos_wz integer "
                        + ", no_invoice integer "
                        + ", no_bill integer "
                        + ", no_wz integer "
                        + ", gratis_wz_data_name text"
                        + ",gratis_wz_data_city text"
                        + ",gratis_wz_data_code text"
                        + ",gratis_wz_data_email text"
                        + ",gratis_wz_data_krs text"
                        + ",gratis_wz_data_nip text"
                        + ",gratis_wz_data_regon text"
                        + ",gratis_wz_data_street text"
                        + ",gratis_wz_data_www text"
                        + ",gratis_wz_data_telefon text"
						+ ",has_store integer "
						+ ", has_promo integer "
						+ ", collect_entrance integer "
						+ ", entrance_default integer "
						+ ", network_proj integer "
						+ ", new_localiz integer "
						+ ", not_scheduled integer "
						+ ", show_week_schedule integer "
						+ ", project_pattern_id integer "
						+ ", project_forced_visit_location integer "
						+ ", project_invoice_number_format text"
						+ ", project_fakegps_user_notification integer "
						+ ", project_photo_watermark_data integer "
						+ ", project_show_survey_time integer "
						+ ", company_data_name text"
						+ ",company_data_street text"
						+ ",company_data_code text"
						+ ",company_data_city text"
						+ ",company_data_nip text"
						+ ",company_data_regon text"
						+ ",company_data_www text"
						+ ",company_data_email text"
						+ ",company_data_telefon text"
						+ ",company_data_konto text"
						+ ",name_search text not null"
						+ ", force_first_photo integer "
						+ ", shelf_recognition_photo integer "
						+ ", products_scanner integer "
						+ ", products_summary integer "
						+ ", products_summary_sections text "
						+ ", products_availability_question integer "
						+ ", products_summary_count_type text "
						+ ", connected_project integer "
						+ ", connected_sections text "
						+ ", project_work_time_reporting integer "
						+ ", project_print_report integer "
						+ ", project_print_report_logo text "
						+ ", project_print_report_products integer "
						+ ", project_print_report_header text "
						+ ", project_print_report_footer text "
						+ ", project_photo_quality integer "
						+ ", project_photo_size integer "
						+ ", project_delete_photos integer "
						+ ", project_work_time_geo_forced integer "
						+ ", project_work_time_logout_forced integer "
						+ ", work_time_localization_forced integer "
						+ ", products_summary_type integer "
						+ ", primary key(_id)"
						+ "); ";

		/**
		 * Holds per-project field settings, one row per code_name.
		 */
		private static final String TABLE_PROJECT_FIELDS_CREATE =
				"create table project_fields_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",code_name text not null, required integer, disabled integer"
						+ ", primary key(project_id, code_name)"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_PROJECT_FIELDS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_project_fields_index1 on project_fields_tab (project_id);";

		/**
		 * Has no foreign key, so rows stay after their project is deleted.
		 */
		private static final String TABLE_PROJECT_EXTRA_QUESTIONS_CREATE =
				"create table project_extra_questions_tab ("
						+ "project_id integer not null"
						+ ", question_id integer not null"
						+ ", is_closed_shop_question integer not null"
						+ ",  primary key (project_id, question_id) "
						+ " ); ";

		/**
		 * _id is an integer primary key, so it is the rowid and is unique across all projects.
		 * id_network is not checked against networks_tab.
		 */
		private static final String TABLE_PROMOS_CREATE =
				"create table promos_tab ("
						+ "id_project integer not null references projects_tab(_id) on delete cascade"
						+ ",_id integer primary key, id_network integer not null, promo_text text not null"
						+ "); ";
		/**
		 * Serves loading all promotions of one project.
		 */
		private static final String TABLE_PROMOS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_promos_index1 on promos_tab (id_project);";

		/**
		 * _id is an integer primary key, so it doubles as the rowid. name_search may be null here,
		 * unlike in towns_tab.
		 */
		private static final String TABLE_PROVINCES_CREATE =
				"create table provinces_tab ("
						+ "_id integer not null primary key"
						+ ", name text not null, name_search text "
						+ "); ";

		/**
		 * Questions are versioned by id_report. Every child refers to the triple (project_id, _id,
		 * id_report).
		 */
		private static final String TABLE_QUESTIONS_CREATE =
				"create table questions_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, id_report integer default 0"
						+ ", name text not null, type integer not null, question_for integer not null, client_id integer references clients_tab(_id)"
                        + ", top_question_id integer, min integer default 0, max integer default 0"
						+ ", min_length integer default 0, max_length integer default 0"
						+ ", default_value_num integer default -1, default_value_text text"
                        + ", marked integer default 0, required integer default 0"
						+ ", copy_answer integer default 0, read_only integer default 0, id_group integer default 0"
                        + ", name_group text, my_rowid integer, top_answer_id integer"
                        + ", scanner integer default 0"
                        + ", print integer default 0"
                        + ", primary key(project_id, _id, id_report)"
						+ "); ";

		/**
		 * Lookups by project_id alone are also covered by the primary key's leading column.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_questions_index1 on questions_tab (project_id);";

		/**
		 * Matches listing the questions of one kind within a project.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_questions_index2 on questions_tab (project_id, question_for );";

		/**
		 * Adds the group for grouped question screens. It also covers the two-column prefix of
		 * index2.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX3 =
				"CREATE INDEX if not exists table_questions_index3 on questions_tab (project_id, question_for, id_group );";

		/**
		 * Serves lookups by group without a project.
		 */
		private static final String TABLE_QUESTIONS_CREATE_INDEX4 =
				"CREATE INDEX if not exists table_questions_index4 on questions_tab (id_group );";

		/**
		 * The key leaves out id_report, so only one initial answer exists per question and
		 * location, even though the foreign key names a report version.
		 */
		private static final String TABLE_QUESTION_INITIAL_ANSWERS_CREATE =
				"create table question_initial_answers_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",question_id integer not null, localization_id integer not null, id_report integer default 0, answer_num integer default -1, answer_text text"
						+ ", primary key(project_id, question_id, localization_id)"
						+ ", foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade"
						+ ",foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Matches the leading columns of the primary key.
		 */
		private static final String TABLE_QUESTION_INITIAL_ANSWERS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_question_initial_answers_index1 on question_initial_answers_tab (project_id, question_id);";

		/**
		 * Serves loading initial answers for one location.
		 */
		private static final String TABLE_QUESTION_INITIAL_ANSWERS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_question_initial_answers_index2 on question_initial_answers_tab (project_id, localization_id);";

		/**
		 * The key (project_id, question_id, _id) leaves out id_report, so option ids must be
		 * unique per question across versions. Options are removed with their question when
		 * enforcement is on.
		 */
		private static final String TABLE_QUESTION_OPTIONS_CREATE =
				"create table question_options_tab ("
						+ "project_id integer not null, question_id integer not null, _id integer not null, id_report integer default 0"
						+ ", name text not null"
						+ ", primary key(project_id, question_id, _id)"
						+ ", foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade"
						+ "); ";

		/**
		 * Matches the leading columns of the primary key.
		 */
		private static final String TABLE_QUESTION_OPTIONS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_question_options_index1 on question_options_tab (project_id, question_id);";

		/**
		 * Regions are keyed per client, like localization types.
		 */
		private static final String TABLE_REGIONS_CREATE =
				"create table regions_tab ("
						+ "client_id integer not null references clients_tab(_id) on delete cascade"
						+ ", _id integer not null, name text not null"
						+ ", primary key(client_id, _id)"
						+ "); ";

		/**
		 * Subprovince ids are unique only within a province. Subprovinces cascade from the
		 * province.
		 */
		private static final String TABLE_SUBPROVINCES_CREATE =
				"create table subprovinces_tab ("
						+ "province_id integer not null references provinces_tab(_id) on delete cascade"
						+ ", _id integer not null"
						+ ", name text not null, name_search text"
						+ ", primary key(province_id, _id)"
						+ "); ";

		/**
		 * Is keyed under both client and region, and cascades through the region's composite key.
		 */
		private static final String TABLE_SUBREGIONS_CREATE =
				"create table subregions_tab ("
						+ "client_id integer not null, region_id integer not null"
						+ ", _id integer not null, name text not null"
						+ ", primary key(client_id, region_id, _id )"
						+ ", foreign key(client_id, region_id) references regions_tab(client_id, _id) on delete cascade"
						+ "); ";

		/**
		 * name_search is required here, unlike in provinces and subprovinces.
		 */
		private static final String TABLE_TOWNS_CREATE =
				"create table towns_tab ("
						+ "_id integer not null primary key"
						+ ", name text not null, name_search text not null"
						+ "); ";

		/**
		 * Supports lookups and ordering by the raw name, not by name_search.
		 */
		private static final String TABLE_TOWNS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_towns_index1 on towns_tab (name);";

		/**
		 * Target figures such as tar_total and tar_percent are kept as text. tar_percent_val and
		 * tar_expected_val hold the numeric forms.
		 */
		private static final String TABLE_TARGETS_CREATE =
				"create table targets_tab ("
						+ "_id integer not null, project_id integer not null, "
						+ "tar_name text not null, tar_kind integer not null, tar_crit integer not null, tar_date text not null"
						+ ", tar_total text not null, tar_target text not null, tar_percent text not null, tar_percent_val real not null"
						+ ", tar_expected_val real not null, tar_days_total integer not null, tar_days_passed integer not null"
						+ ", tar_message text not null"
						+ ", tar_d_value text not null, tar_d_exp text not null, tar_d_range_comp integer not null, tar_d_ok integer not null"
						+ ", tar_w_value text not null, tar_w_range_comp integer not null, tar_w_ok integer not null"
						+ ", tar_m_value text not null, tar_m_range_comp integer not null, tar_m_ok integer not null"
						+ ", primary key(_id) foreign key(project_id) REFERENCES projects_tab(_id) on delete cascade"
						+ " ); ";

		/**
		 * Rows are keyed by _id alone. tm_shown defaults to 0, so a new message starts as not
		 * shown.
		 */
		private static final String TABLE_TARGETS_MESSAGES_CREATE =
				"create table targets_messages_tab ("
						+ "_id integer not null, tm_msg text not null, tm_date text not null, tm_days_passed int not null"
						+ ", tm_days_total int not null, tm_shown integer not null default 0"
						+ ", primary key(_id)"
						+ ");";

		/**
		 * _id is an integer primary key and so the rowid. Products refer to it through unit_id.
		 */
		private static final String TABLE_UNITS_CREATE =
				"create table units_tab ("
						+ "_id integer primary key, name text not null"
						+ "); ";

		/**
		 * project_id defaults to 0 when none is given.
		 */
		private static final String TABLE_USER_FILES_CREATE =
				"create table user_files_tab ("
						+ "id_repofile integer not null"
						+ ", repofile_name text not null"
						+ ", repofile_description text not null"
						+ ", size integer default 0"
						+ ", project_id integer not null default 0"
						+ ", repofile_p_name text not null"
						+ ", repofile_id_category integer not null default 0"
						+ ", repofile_category_name text not null"
						+ ", timestamp text not null"
						+ ", repofile_url text not null"
						+ ", primary key(id_repofile)"
						+ ");";


		/**
		 * Rows are keyed by the message target id. um_shown and um_confirm default to 0, and
		 * um_confirm_date stays null until the message is confirmed.
		 */
		private static final String TABLE_USER_MESSAGES_CREATE =
				"create table user_messages_tab ("
						+ "id_messenger_target integer not null"
						+ ", id_messenger integer not null, id_user integer not null"
						+ ", um_username text not null, "
						+ "um_subject text not null, um_content text not null" +
						", um_date_from text not null, um_date_to text not null"
						+ ", um_shown integer not null default 0, um_confirm integer not null default 0"
						+ ", um_confirm_date text"
						+ ", primary key(id_messenger_target)"
						+ ");";

		/**
		 * hours is nullable, so a null means no hours were recorded, as opposed to zero hours.
		 */
		private static final String TABLE_WORKTIMES_CREATE =
				"create table worktimes_tab ("
						+ "_id integer not null, project_id integer not null,"
						+ " localization_id integer not null, freq integer not null,"
						+ " hours float null, is_reported integer not null, date integer not null,"
						+ " week_day integer not null"
						+ ", primary key(_id)"
						+ " foreign key(project_id) REFERENCES projects_tab(_id)"
						+ ", foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
						+ " on delete cascade ); ";

		/**
		 * A visit is keyed per project and location. Visits cascade from both the project and the
		 * location.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE =
				"create table visit_reports_tab ("
						+ "project_id integer not null references projects_tab(_id) on delete cascade"
						+ ",localization_id integer not null, _id integer not null"
						+ ", status integer default 0, need_update integer default 0"
                        + ", date integer default 0, creation_date integer default 0, start_date integer default 0"
                        + ", end_date integer default 0, edit_date integer default 0"
						+ ", validated integer default 0"
                        + ", start_lat real default 0, start_lon real default 0, start_acc real default 0, start_from_gps text default 0, start_timestamp int default 0,"
                        + " end_lat real default 0, end_lon real default 0, end_acc real default 0, end_from_gps integer default 0, end_timestamp integer default 0"
                        + ", start_hour text default null, end_hour text default null"
						+ ", note text"
						+ ", project_pattern_id integer"
						+ ", my_rowid integer"
						+ ", note_search text"
						+ ", v_order integer"
						+ ", is_geo integer not null default 0, no_gps_msg integer not null default 0"
						+ ", wz_gratis_no integer, wz_gratis_no_full string, wz_gratis_print_count integer"
                        + ", wz_pos_no integer, wz_pos_no_full string, wz_pos_print_count integer"
						+ ", recent_pos_questionaire integer not null default 0, recent_pos_avaibility integer not null default 0"
						+ ", recent_pos_products integer not null default 0, recent_pos_gratises integer not null default 0"
						+ ", recent_pos_poss integer not null default 0"
                        + ", validated_questionaire integer default null, validated_avaibility integer default null"
                        + ", validated_products integer default null, validated_gratises integer default null"
                        + ", validated_poss integer default null"
						+ ", primary key(project_id, localization_id, _id)"
						+ ", foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade"
						+ " ); ";

		/**
		 * Matches filtering the visits of a project by status.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE_INDEX1 =
				"CREATE INDEX if not exists table_visit_reports_index1 on visit_reports_tab (project_id, status);";

		/**
		 * Serves status checks across all projects.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE_INDEX2 =
				"CREATE INDEX if not exists table_visit_reports_index2 on visit_reports_tab (status);";

		/**
		 * Supports ordering visits by v_order.
		 */
		private static final String TABLE_VISIT_REPORTS_CREATE_INDEX3 =
				"CREATE INDEX if not exists table_visit_reports_index3 on visit_reports_tab (v_order);";


        /**
         * The primary key is (project_id, _id), so the same localization id can appear in
         * different projects. The search columns are not null, so every insert must fill them.
         */
        private static final String TABLE_LOCALIZATIONS_CREATE = "create table localizations_tab (project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, client_id integer not null, name text not null, city_id integer not null references towns_tab(_id) on delete cascade, street text not null, street_no text, flat_no text, description text, zipcode text, taxno text, phone text, contact_person text, email text, id_network integer default 0, id_localization_category integer default 0 references localization_categories_tab(_id) , id_localization_type integer default 0, client_localization_number text, id_province integer default 0 references provinces_tab(_id) , id_subprovince integer default 0, id_region integer default 0, id_subregion integer default 0, inv_name text, inv_street text, inv_street_no text, inv_flat_no text, inv_zipcode text, inv_city integer default 0 references towns_tab(_id) on delete cascade,note text, uuid text, sent integer default 0, street_search text not null, name_search text not null, out_of_plan integer default 1, delayed_payments integer default 0, history_synced integer default 0, new_loc_used integer default 0, l_lat real default 0.0, l_lng real default 0.0, foreign key(project_id, id_network) references networks_tab(project_id, _id) ,foreign key(id_province, id_subprovince) references subprovinces_tab(province_id, _id) ,foreign key(client_id, id_localization_type) references localization_types_tab(client_id, _id) ,foreign key(client_id, id_region) references regions_tab(client_id, _id) ,foreign key(client_id, id_region, id_subregion) references subregions_tab(client_id, region_id, _id) ,primary key(project_id, _id)); ";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX1 = "CREATE INDEX if not exists table_localizations_index1 on localizations_tab (id_province, id_subprovince);";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX2 = "CREATE INDEX if not exists table_localizations_index2 on localizations_tab (project_id);";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX3 = "CREATE INDEX if not exists table_localizations_index3 on localizations_tab (project_id, id_network);";
        private static final String TABLE_LOCALIZATIONS_CREATE_INDEX4 = "CREATE INDEX if not exists table_localizations_index4 on localizations_tab (_id);";

        private static final String TABLE_DELETED_PHOTOS_CREATE = "create table photos_deleted_tab (project_id integer not null references projects_tab(_id) on delete cascade, localization_id integer not null, _id integer not null, collection text, id_photo integer default 0, org_id integer default 0, id_report integer default 0, path text not null, description text, from_camera integer default 0, lat real default null, lon real default null, sent integer default 0, timestamp text, original integer default 0, primary key(project_id, localization_id, _id, collection, id_report), foreign key(project_id, localization_id) references localizations_tab(project_id, _id)); ";
        private static final String TABLE_DELETED_PHOTOS_CREATE_INDEX1 = "CREATE INDEX if not exists table_deleted_photos_index1 on photos_deleted_tab (project_id, localization_id, collection);";

        /**
         * A document is identified by (receipt, doc_number). The amounts net and gross are stored
         * as text, which is why callers parse them as BigDecimal.
         */
        private static final String TABLE_DOCUMENTS_CREATE = "create table documents_tab (receipt integer not null, doc_number integer not null, doc_number_full text not null,project_id integer not null references projects_tab(_id) on delete cascade, localization_id integer not null, draw_date integer not null, actual_creation_date integer not null, sell_date integer not null, payment_date integer not null, payment_way integer not null, payment_term integer not null, col_shop_was_edited integer default 0, status integer default 0, discount_rate integer default 0, net text not null, gross text not null, inv_name text, inv_street text, inv_street_no text, inv_flat_no text, inv_zipcode text, inv_city integer,inv_city_name text,taxno text,primary key(receipt, doc_number));";
        private static final String TABLE_DOCUMENTS_CREATE_INDEX1 = "CREATE INDEX if not exists table_documents_index1 on documents_tab (project_id, localization_id);";
        private static final String TABLE_DOCUMENTS_CREATE_INDEX2 = "CREATE INDEX if not exists table_documents_index2 on documents_tab (receipt, status);";

        /**
         * This table has no primary key, so the same document can be recorded as deleted more than
         * once.
         */
        private static final String TABLE_DELETED_DOCUMENTS_CREATE = "create table deleted_documents_tab (receipt integer not null default 0, doc_number integer not null, doc_number_full text not null,project_id integer not null, localization_id integer not null, draw_date integer not null, sell_date integer not null, payment_date integer not null, payment_way integer not null, payment_term integer not null, col_shop_was_edited integer default 0, status integer default 0, discount_rate integer default 0, net text not null, gross text not null, inv_name text, inv_street text, inv_street_no text, inv_flat_no text, inv_zipcode text, inv_city integer default 0,inv_city_name text, taxno text);";

        private static final String TABLE_DOCUMENT_LINES_CREATE = "create table document_lines_tab (receipt integer not null, doc_number integer not null, product_id integer not null, quantity integer not null, id_report integer default 0, netto_discount text not null, netto_discount_val real, brutto_discount text not null, brutto_discount_val real, netto_base text not null, brutto_base text not null, base_pice text not null, discount_price text not null, vat_rate integer not null, project_id integer not null, primary key(receipt, doc_number, product_id), foreign key(receipt, doc_number) references documents_tab(receipt, doc_number), foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));";
        private static final String TABLE_DOCUMENT_LINES_CREATE_INDEX1 = "CREATE INDEX if not exists table_document_lines_index1 on document_lines_tab (receipt, doc_number);";
        private static final String TABLE_DOCUMENT_LINES_CREATE_INDEX2 = "CREATE INDEX if not exists table_document_lines_index2 on document_lines_tab (project_id, product_id);";
        private static final String TABLE_DOCUMENT_LINES_CREATE_INDEX3 = "CREATE INDEX if not exists table_document_lines_index3 on document_lines_tab (receipt, doc_number, vat_rate);";

        /**
         * The key is product_id alone, so this table holds at most one line per product.
         */
        private static final String TABLE_DOCUMENT_TEMP_LINES_CREATE = "create table document_temp_lines_tab (product_id integer not null, quantity integer not null, id_report integer default 0, netto_discount text not null, brutto_discount text not null, netto_base text not null, brutto_base text not null, base_pice text not null, discount_price text not null, vat_rate integer not null, project_id integer not null, primary key(product_id), foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));";

        private static final String TABLE_DISTRIBUTORS_CREATE = "create table distributors_tab (project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, name text not null, primary key(project_id, _id));";
        private static final String TABLE_DISTRIBUTORS_CREATE_INDEX1 = "CREATE INDEX if not exists table_distributors_index1 on distributors_tab (project_id);";

        private static final String TABLE_LOCALIZATION_RULES_CREATE = "CREATE TABLE localization_rules_tab (project_id integer not null references projects_tab(_id) on delete cascade,localization_id integer not null, id_item integer not null, item_type integer not null, foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade,primary key(project_id, localization_id, id_item, item_type));";
        private static final String TABLE_LOCALIZATION_RULES_CREATE_INDEX1 = "CREATE INDEX if not exists table_localization_rules_index1 on localization_rules_tab (project_id, id_item, item_type);";

        private static final String TABLE_DISCOUNTS_CREATE = "create table discounts_tab (project_id integer not null references projects_tab(_id) on delete cascade,level text not null, percent real not null, type int not null, primary key(project_id, level));";
        private static final String TABLE_DISCOUNTS_CREATE_INDEX1 = "CREATE INDEX if not exists table_discounts_rules_index1 on discounts_tab (project_id);";

        private static final String TABLE_CLIENTS_CREATE = "create table clients_tab (_id integer primary key, name text not null); ";
        private static final String TABLE_FIELDS_CREATE = "create table fields_tab (code_name text primary key, required integer not null, name text not null); ";
        private static final String TABLE_LOCALIZATION_CATEGORIES_CREATE = "create table localization_categories_tab (_id integer primary key, name text not null); ";

        private static final String TABLE_GRATISS_CREATE = "create table gratiss_tab (project_id integer not null references projects_tab(_id) on delete cascade,_id integer not null, id_report integer default 0, name text not null, client_id integer references clients_tab(_id), my_rowid integer, name_search text not null, primary key(project_id, _id, id_report)); ";
        private static final String TABLE_GRATISS_CREATE_INDEX1 = "CREATE INDEX if not exists table_gratiss_index1 on gratiss_tab (project_id);";

        private static final String TABLE_GENERAL_ANSWERS_CREATE = "create table general_answers_tab (project_id integer not null, id_photo integer default 0, org_id integer default 0, localization_id integer not null, question_id integer not null, id_report integer default 0, answer_num integer, answer_text text, prev_answer_text text, primary key(project_id, question_id, localization_id, id_report), foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)); ";
        private static final String TABLE_GENERAL_ANSWERS_CREATE_INDEX1 = "CREATE INDEX if not exists table_general_answers_index1 on general_answers_tab (project_id, localization_id);";

        /**
         * id_report is not part of the primary key here, unlike general_answers_tab, so one answer
         * is kept per question and localization whatever the report.
         */
        private static final String TABLE_LOCALIZATION_ANSWERS_CREATE = "create table localization_answers_tab (project_id integer not null, localization_id integer not null, question_id integer not null, id_report integer default 0, answer_num integer, answer_text text, prev_answer_text text, primary key(project_id, question_id, localization_id), foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)); ";
        private static final String TABLE_LOCALIZATION_ANSWERS_CREATE_INDEX1 = "CREATE INDEX if not exists table_localization_answers_index1 on localization_answers_tab (project_id, localization_id);";

        private static final String TABLE_GRATIS_ANSWERS_CREATE = "create table gratis_answers_tab (project_id integer not null, id_photo integer default 0, org_id integer default 0, localization_id integer not null, gratis_id integer not null, question_id integer not null, id_report integer default 0, answer_num integer, answer_text text, primary key(project_id, localization_id, gratis_id, question_id, id_report), foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), foreign key(project_id, gratis_id, id_report) REFERENCES gratiss_tab(project_id, _id, id_report), foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)); ";
        private static final String TABLE_GRATIS_ANSWERS_CREATE_INDEX1 = "CREATE INDEX if not exists table_gratis_answers_index1 on gratis_answers_tab (project_id, localization_id);";

        /**
         * The key is (project_id, _id) without id_report, so a gratis has one stock quantity
         * across reports. Deleting the referenced gratis row removes its stock row.
         */
        private static final String TABLE_GRATIS_STORE_CREATE = "create table gratis_store_tab (project_id integer not null, _id integer not null , id_report integer default 0 , quantity real not null , primary key(project_id, _id), foreign key(project_id, _id, id_report) references gratiss_tab(project_id, _id, id_report) on delete cascade); ";
        private static final String TABLE_GRATIS_STORE_CREATE_INDEX1 = "CREATE INDEX if not exists table_gratis_store_index1 on gratis_store_tab (project_id);";

		@Override
		public void onCreate( SQLiteDatabase _db ) {
			_db.execSQL( "create table fields_tab ("
					+ "code_name text primary key, "
					+ "required integer not null, "
					+ "name text not null); " );
			
			
			_db.execSQL( "create table provinces_tab ("
					+ "_id integer not null primary key, "
					+ "name text not null, "
					+ "name_search text "
					+ "); " );
			
			// Subprovince ids are unique only within their province. Deleting a province removes
			// its subprovinces when foreign keys are enforced.
			_db.execSQL( "create table subprovinces_tab ("
					+ "province_id integer not null references provinces_tab(_id) on delete cascade, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "name_search text, "
					+ "primary key(province_id, _id)); " );

			_db.execSQL( "create table towns_tab ("
					+ "_id integer not null primary key, "
					+ "name text not null, "
					+ "name_search text not null); " );
			// This indexes name, not name_search, so only lookups on name use it.
			_db.execSQL("CREATE INDEX if not exists table_towns_index1 on towns_tab (name);");
			
			_db.execSQL( "create table localization_categories_tab ("
					+ "_id integer primary key, "
					+ "name text not null); " );
			
			_db.execSQL( "create table units_tab ("
					+ "_id integer primary key, "
					+ "name text not null); " );
			
			_db.execSQL( "create table clients_tab ("
					+ "_id integer primary key, "
					+ "name text not null); " );
			
			// Region ids are unique per client. Deleting a client removes its regions, and through
			// the subregions_tab key that follows, their subregions as well.
			_db.execSQL( "create table regions_tab ("
					+ "client_id integer not null references clients_tab(_id) on delete cascade, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(client_id, _id)); " );
			
			// The foreign key uses the pair (client_id, region_id), so a subregion always belongs
			// to a region of the same client.
			_db.execSQL( "create table subregions_tab ("
					+ "client_id integer not null, "
					+ "region_id integer not null, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(client_id, region_id, _id ), "
					+ "foreign key(client_id, region_id) references regions_tab(client_id, _id) on delete cascade); " );
			
			_db.execSQL( "create table localization_types_tab ("
					+ "client_id integer not null references clients_tab(_id) on delete cascade, "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(client_id, _id)); " );
			
			// Unlike most child tables, this reference has no cascade. When foreign keys are
			// enforced, a client that still has projects cannot be deleted.
			_db.execSQL( "create table projects_tab ("
					+ "client_id integer not null references clients_tab(_id), "
					+ "_id integer not null, "
					+ "name text not null, "
					+ "reload_lists integer , "
					+ "gratis_has_items integer , "
					+ "gratis_has_questions integer , "
					+ "pos_has_items integer , "
					+ "pos_has_questions integer , "
					+ "products_has_items integer , "
					+ "products_has_questions integer , "
					+ "products_name text , "
					+ "has_general_questions integer , "
					+ "has_localiz_questions integer , "
					+ "has_invoices integer , "
					+ "has_receipts integer , "
					+ "delayed_payments integer , "
					+ "has_orders integer , "
					+ "dist_required integer , "
					+ "dist_email_required integer , "
					+ "order_to_shop integer , "
					+ "order_to_shop_email_required integer , "
					+ "order_to_shop_contact_person_required integer , "
					+ "order_one_email_required integer , "
					+ "order_edit_invoice_address integer , "
					+ "order_delivery_date integer , "
					+ "has_photos integer , "
					+ "min_photos integer , "
					+ "has_rabats integer , "
					+ "has_targets integer , "
					+ "no_disk_photos integer , "
					+ "change_sell_prices integer , "
					+ "change_order_prices integer , "
					+ "payments_history integer , "
					+ "overdue_totals integer , "
					+ "print_kp integer , "
					+ "has_wz integer , "
					+ "has_kilometers integer, "
					+ "has_kilometers_start integer, "
					+ "gratis_wz integer , "
					+ "pos_wz integer , "
					+ "no_invoice integer , "
					+ "no_bill integer , "
					+ "no_wz integer , "
					+ "gratis_wz_data_name text,"
					+ "gratis_wz_data_city text,"
					+ "gratis_wz_data_code text,"
					+ "gratis_wz_data_email text,"
					+ "gratis_wz_data_krs text,"
					+ "gratis_wz_data_nip text,"
					+ "gratis_wz_data_regon text,"
					+ "gratis_wz_data_street text,"
					+ "gratis_wz_data_www text,"
					+ "gratis_wz_data_telefon text,"
					+ "has_store integer , "
					+ "has_promo integer , "
					+ "collect_entrance integer , "
					+ "entrance_default integer , "
					+ "network_proj integer , "
					+ "new_localiz integer , "
					+ "not_scheduled integer , "
					+ "show_week_schedule integer , "
					+"project_pattern_id integer , "
					+"project_forced_visit_location integer , "
					+ "project_invoice_number_format text, "
					+ "project_fakegps_user_notification integer , "
					+ "project_photo_watermark_data integer , "
					+ "project_show_survey_time integer , "
					+ "company_data_name text,"
					+ "company_data_street text,"
					+ "company_data_code text,"
					+ "company_data_city text,"
					+ "company_data_nip text,"
					+ "company_data_regon text,"
					+ "company_data_www text,"
					+ "company_data_email text,"
					+ "company_data_telefon text,"
					+ "company_data_konto text,"
					+ "name_search text not null, "
					+ "force_first_photo integer , "
					+ "shelf_recognition_photo integer , "
					+ "products_scanner integer , "
					+ "products_summary integer , "
					+ "products_summary_sections text , "
					+ "products_availability_question integer , "
					+ "products_summary_count_type text , "
					+ "connected_project integer , "
					+ "connected_sections text , "
					+ "project_work_time_reporting integer , "
					+ "project_print_report integer , "
					+ "project_print_report_logo text , "
					+ "project_print_report_products integer , "
					+ "project_print_report_header text , "
					+ "project_print_report_footer text , "

					+ "project_photo_quality integer , "
					+ "project_photo_size integer , "
					+ "project_delete_photos integer , "
					+ "project_work_time_geo_forced integer , "
					+ "project_work_time_logout_forced integer , "
					+ "work_time_localization_forced integer , "
					+ "products_summary_type integer , "

					+"primary key(_id)); " );
			
			// There is no foreign key here, so rows stay when their project is deleted. There is
			// one row per project and question pair.
			_db.execSQL( "create table project_extra_questions_tab ("
					+ "project_id integer not null, "
					+ "question_id integer not null, "
					+ "is_closed_shop_question integer not null, "
					+" primary key (project_id, question_id) "
					+" ); " );
			
			// Fields are keyed per project by code_name, and they are removed with their project.
			_db.execSQL( "create table project_fields_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "code_name text not null, "
					+ "required integer, "
					+ "disabled integer, "
					+ "primary key(project_id, code_name)); " );
			_db.execSQL("CREATE INDEX if not exists table_project_fields_index1 on project_fields_tab (project_id);");

			// id_report is part of the key, so the same product _id can exist several times in one
			// project, once per id_report. Because id_report defaults to 0, rows inserted without
			// it all share report 0 and collide on (project_id, _id).
			_db.execSQL( "create table products_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "name text not null, "
					+ "id_report integer default 0, "
					+ "unit_id integer references units_tab(_id), "
					+ "client_id integer references clients_tab(_id), "
					+ "ean integer, "
					+ "base_pice real not null, "
					+ "vat_rate integer not null, "
					+ "my_rowid integer, "
					+ "img text, "
					+ "is_marked integer not null, "
					+ "name_search text not null, "
					+ "description text, "
					+ "trademark text, "
					+ "category text, "
					+ "primary key(project_id, _id, id_report )); " );
			_db.execSQL("CREATE INDEX if not exists table_products_index1 on products_tab (project_id);");

			_db.execSQL( "create table poss_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, "
					+ "client_id integer references clients_tab(_id), "
					+ "my_rowid integer, "
					+ "name_search text not null, "
					+ "primary key(project_id, _id, id_report)); " );
			_db.execSQL("CREATE INDEX if not exists table_poss_index1 on poss_tab (project_id);");

			// _id alone is the primary key here, so promo ids are unique across all projects. This
			// differs from the per-project ids in the tables around it.
			_db.execSQL( "create table promos_tab ("
					+ "id_project integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer primary key, "
					+ "id_network integer not null, "
					+ "promo_text text not null); " );
			_db.execSQL("CREATE INDEX if not exists table_promos_index1 on promos_tab (id_project);");

			_db.execSQL( "create table gratiss_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, "
					+ "client_id integer references clients_tab(_id), "
					+ "my_rowid integer, "
					+ "name_search text not null, "
					+ "primary key(project_id, _id, id_report)); " );
			_db.execSQL("CREATE INDEX if not exists table_gratiss_index1 on gratiss_tab (project_id);");
			
			// The primary key leaves out id_report, so a project holds at most one stock row per
			// product id, while the foreign key still matches one specific (project_id, _id,
			// id_report) product row. A second stock row for the same product under another
			// id_report is rejected as a duplicate.
			_db.execSQL( "create table products_store_tab ("
					+ "project_id integer not null, "
					+ "_id integer not null , "
					+ "id_report integer default 0, "
					+ "quantity real not null , "
					+ "primary key(project_id, _id), "
					+ "foreign key(project_id, _id, id_report) references products_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_products_store_index1 on products_store_tab (project_id);");

			// This follows the same rule as products_store_tab. There is one stock row per gratis
			// id per project, whatever its id_report.
			_db.execSQL( "create table gratis_store_tab ("
					+ "project_id integer not null, "
					+ "_id integer not null , "
					+ "id_report integer default 0 , "
					+ "quantity real not null , "
					+ "primary key(project_id, _id), "
					+ "foreign key(project_id, _id, id_report) references gratiss_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_gratis_store_index1 on gratis_store_tab (project_id);");

			// This follows the same rule as products_store_tab. There is one stock row per POS id
			// per project, whatever its id_report.
			_db.execSQL( "create table pos_store_tab ("
					+ "project_id integer not null, "
					+ "_id integer not null , "
					+ "id_report integer default 0 , "
					+ "quantity real not null , "
					+ "primary key(project_id, _id), "
					+ "foreign key(project_id, _id, id_report) references poss_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_pos_store_index1 on pos_store_tab (project_id);");

			_db.execSQL( "create table questions_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, " 
					+ "type integer not null, " 
					+ "question_for integer not null, "
					+ "client_id integer references clients_tab(_id), "
					+ "top_question_id integer, "
					+ "min integer default 0, "
					+ "max integer default 0, "
					+ "min_length integer default 0, "
					+ "max_length integer default 0, "
					+ "default_value_num integer default -1, "
					+ "default_value_text text, "
					+ "marked integer default 0, "
					+ "required integer default 0, "
					+ "copy_answer integer default 0, "
					+ "read_only integer default 0, "
					+ "id_group integer default 0, "
					+ "name_group text, "
					+ "my_rowid integer, "
					+ "top_answer_id integer, "
					+ "scanner integer default 0, "
					+ "print integer default 0, "
					+ "primary key(project_id, _id, id_report)); " );
			// Index 1 covers only the project_id prefix, which index 2 and index 3 also cover.
			// Index 4 serves lookups by id_group alone.
			_db.execSQL("CREATE INDEX if not exists table_questions_index1 on questions_tab (project_id);");
			_db.execSQL("CREATE INDEX if not exists table_questions_index2 on questions_tab (project_id, question_for );");
			_db.execSQL("CREATE INDEX if not exists table_questions_index3 on questions_tab (project_id, question_for, id_group );");
			_db.execSQL("CREATE INDEX if not exists table_questions_index4 on questions_tab (id_group );");
			
			// Options are keyed by (project_id, question_id, _id) without id_report, so option ids
			// must be unique per question across all of its id_report versions. The cascade from
			// questions_tab still goes through the id_report that is stored.
			_db.execSQL( "create table question_options_tab ("
					+ "project_id integer not null, "
					+ "question_id integer not null, "
					+ "_id integer not null, "
					+ "id_report integer default 0, "
					+ "name text not null, "
					+ "primary key(project_id, question_id, _id), "
					+ "foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_question_options_index1 on question_options_tab (project_id, question_id);");
			
			// SQLite does not add an implicit NOT NULL to primary key columns of an ordinary
			// table, so localization_id and product_id may be NULL. Rows with NULL in the key do
			// not conflict with one another.
			_db.execSQL( "create table products_thresholds_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "localization_id integer, "
					+ "product_id integer, "
					+ "product_threshold text, "
					+ "primary key(project_id, localization_id, product_id)); " );

			_db.execSQL( "create table networks_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(project_id, _id));" );
			_db.execSQL("CREATE INDEX if not exists table_networks_index1 on networks_tab (project_id);");
			
			// A row is keyed by (project_id, _id), so the same localization _id may repeat across
			// projects. Deleting a town in city_id or inv_city removes the localizations that
			// point at it, and that in turn cascades to their visits, rules and initial answers.
			_db.execSQL( "create table localizations_tab (" 
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "client_id integer not null, "
					+ "name text not null, "
					+ "city_id integer not null references towns_tab(_id) on delete cascade, "
					+ "street text not null, "
					+ "street_no text, "
					+ "flat_no text, " 
					+ "description text, "
					+ "zipcode text, "
					+ "taxno text, "
					+ "phone text, "
					+ "contact_person text, "
					+ "email text, "
					+ "id_network integer default 0, "
					+ "id_localization_category integer default 0 references localization_categories_tab(_id) , "
					+ "id_localization_type integer default 0, "
					+ "client_localization_number text, "
					+ "id_province integer default 0 references provinces_tab(_id) , "
					+ "id_subprovince integer default 0, "
					+ "id_region integer default 0, "
					+ "id_subregion integer default 0, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, " 
					+ "inv_zipcode text, "
					+ "inv_city integer default 0 references towns_tab(_id) on delete cascade,"
					+ "note text, "
					+ "uuid text, "
					+ "sent integer default 0, "
					+ "street_search text not null, "
					+ "name_search text not null, "
					+ "out_of_plan integer default 1, "
					+ "delayed_payments integer default 0, "
					+ "history_synced integer default 0, "
					+ "new_loc_used integer default 0, "
					+ "l_lat real default 0.0, "
					+ "l_lng real default 0.0, "
					+ "foreign key(project_id, id_network) references networks_tab(project_id, _id) ,"
					+ "foreign key(id_province, id_subprovince) references subprovinces_tab(province_id, _id) ,"
					+ "foreign key(client_id, id_localization_type) references localization_types_tab(client_id, _id) ,"
					+ "foreign key(client_id, id_region) references regions_tab(client_id, _id) ,"
					+ "foreign key(client_id, id_region, id_subregion) references subregions_tab(client_id, region_id, _id) ,"
					+ "primary key(project_id, _id)); " );
			_db.execSQL("CREATE INDEX if not exists table_localizations_index1 on localizations_tab (id_province, id_subprovince);");
			_db.execSQL("CREATE INDEX if not exists table_localizations_index2 on localizations_tab (project_id);");
			_db.execSQL("CREATE INDEX if not exists table_localizations_index3 on localizations_tab (project_id, id_network);");
			// The primary key starts with project_id, so lookups by _id alone need this separate
			// index.
			_db.execSQL("CREATE INDEX if not exists table_localizations_index4 on localizations_tab (_id);");

			
			// Each initial answer is tied to both a localization and a specific question version.
			// Deleting either of them removes the answer.
			_db.execSQL( "create table question_initial_answers_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "question_id integer not null, "
					+ "localization_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer default -1, "
					+ "answer_text text, "
					+ "primary key(project_id, question_id, localization_id), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade,"
					+ "foreign key(project_id, question_id, id_report) references questions_tab(project_id, _id, id_report) on delete cascade); " );
			_db.execSQL("CREATE INDEX if not exists table_question_initial_answers_index1 on question_initial_answers_tab (project_id, question_id);");
			_db.execSQL("CREATE INDEX if not exists table_question_initial_answers_index2 on question_initial_answers_tab (project_id, localization_id);");
			
			// Visit ids are unique only within a (project_id, localization_id) pair. Visits are
			// removed with their localization.
			_db.execSQL( "create table visit_reports_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "localization_id integer not null, "
					+ "_id integer not null, "
					+ "status integer default 0, "
					+ "need_update integer default 0, "
					+ "date integer default 0, "
					+ "creation_date integer default 0, "
					+ "start_date integer default 0, "
					+ "end_date integer default 0, "
					+ "edit_date integer default 0, "
					+ "validated integer default 0, "
					+ "start_lat real default 0, "
					+ "start_lon real default 0, "
					+ "start_acc real default 0, "
					+ "start_from_gps text default 0, "
					+ "start_timestamp int default 0, "
					+ "end_lat real default 0, "
					+ "end_lon real default 0, "
					+ "end_acc real default 0, "
					+ "end_from_gps integer default 0, "
					+ "end_timestamp integer default 0, "
					+ "start_hour text default null, "
					+ "end_hour text default null, "
					+ "note text, "
					+ "project_pattern_id integer, "
					+ "my_rowid integer, "
					+ "note_search text, "
					+ "v_order integer, "
					+ "is_geo integer not null default 0, "
					+ "no_gps_msg integer not null default 0, "
					+ "wz_gratis_no integer, "
					+ "wz_gratis_no_full string, "
					+ "wz_gratis_print_count integer, "
					+ "wz_pos_no integer, "
					+ "wz_pos_no_full string, "
					+ "wz_pos_print_count integer, "
					+ "recent_pos_questionaire integer not null default 0, "
					+ "recent_pos_avaibility integer not null default 0, "
					+ "recent_pos_products integer not null default 0, "
					+ "recent_pos_gratises integer not null default 0, "
					+ "recent_pos_poss integer not null default 0, "
					+ "validated_questionaire integer default null, "
					+ "validated_avaibility integer default null, "
					+ "validated_products integer default null, "
					+ "validated_gratises integer default null, "
					+ "validated_poss integer default null, "
					+ "primary key(project_id, localization_id, _id), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade ); " );
			_db.execSQL("CREATE INDEX if not exists table_visit_reports_index1 on visit_reports_tab (project_id, status);");
			_db.execSQL("CREATE INDEX if not exists table_visit_reports_index2 on visit_reports_tab (status);");
			_db.execSQL("CREATE INDEX if not exists table_visit_reports_index3 on visit_reports_tab (v_order);");
			
			_db.execSQL( "create table distributors_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "_id integer not null, "
					+ "name text not null, "
					+ "primary key(project_id, _id));" );
			_db.execSQL("CREATE INDEX if not exists table_distributors_index1 on distributors_tab (project_id);");
			
			// There is one rule row per (network, item, item_type). The rule goes away when its
			// network or its project is deleted.
			_db.execSQL( "create table network_rules_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "id_network integer not null, "
					+ "id_item integer not null, "
					+ "item_type integer not null, "
					+ "foreign key(project_id, id_network) references networks_tab(project_id, _id) on delete cascade,"
					+ "primary key(project_id, id_network, id_item, item_type));" );
			// Index 1 serves lookups from an item to its networks. Index 2 serves the same lookup
			// when the item type is unknown.
			_db.execSQL("CREATE INDEX if not exists table_network_rules_index1 on network_rules_tab (project_id, id_item, item_type);");
			_db.execSQL("CREATE INDEX if not exists table_network_rules_index2 on network_rules_tab (project_id, id_item);");
			
			// This mirrors network_rules_tab, but the rules attach to a single localization, and
			// they go away when that localization goes.
			_db.execSQL( "CREATE TABLE localization_rules_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "localization_id integer not null, "
					+ "id_item integer not null, "
					+ "item_type integer not null, "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id) on delete cascade,"
					+ "primary key(project_id, localization_id, id_item, item_type));" );

			_db.execSQL("CREATE INDEX if not exists table_localization_rules_index1 on localization_rules_tab (project_id, id_item, item_type);");
			_db.execSQL("CREATE INDEX if not exists table_localization_rules_index2 on localization_rules_tab (project_id, id_item);");
			
			// level is text and is unique per project, so each project has one discount row per
			// level string.
			_db.execSQL( "create table discounts_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade,"
					+ "level text not null, "
					+ "percent real not null, "
					+ "type int not null, "
					+ "primary key(project_id, level));" );
			_db.execSQL("CREATE INDEX if not exists table_discounts_rules_index1 on discounts_tab (project_id);");
			
			// The primary key leaves out id_report, so one localization keeps a single answer per
			// question. general_answers_tab below adds id_report to its key and so can keep one
			// answer per report.
			_db.execSQL( "create table localization_answers_tab ("
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "prev_answer_text text, "
					+ "primary key(project_id, question_id, localization_id), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_localization_answers_index1 on localization_answers_tab (project_id, localization_id);");

			// With id_report in the key, the same question can be answered once for each report at
			// one localization. For example, reports 0 and 5 for question 12 give two rows.
			_db.execSQL( "create table general_answers_tab ("
					+ "project_id integer not null, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "localization_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "prev_answer_text text, "
					+ "primary key(project_id, question_id, localization_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_general_answers_index1 on general_answers_tab (project_id, localization_id);");
			
			// collection and id_report are part of the key, so the same photo _id may appear in
			// several collections and reports at one localization. collection is nullable, and
			// rows with NULL in it never conflict on the key.
			_db.execSQL( "create table photos_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "_id integer not null, "
					+ "collection text, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "id_report integer default 0, "
					+ "path text not null, "
					+ "description text, "
					+ "from_camera integer default 0, "
					+ "lat real default null, "
					+ "lon real default null, "
					+ "sent integer default 0, "
					+ "timestamp text, "
					+ "original integer default 0, "
					+ "primary key(project_id, localization_id, _id, collection, id_report), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id)); " );
			_db.execSQL("CREATE INDEX if not exists table_photos_index1 on photos_tab (project_id, localization_id, collection);");
			
			// This table has the same shape and key as photos_tab, so a row can be moved between
			// the two tables column for column.
			_db.execSQL( "create table photos_deleted_tab ("
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "_id integer not null, "
					+ "collection text, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "id_report integer default 0, "
					+ "path text not null, "
					+ "description text, "
					+ "from_camera integer default 0, "
					+ "lat real default null, "
					+ "lon real default null, "
					+ "sent integer default 0, "
					+ "timestamp text, "
					+ "original integer default 0, "
					+ "primary key(project_id, localization_id, _id, collection, id_report), "
					+ "foreign key(project_id, localization_id) references localizations_tab(project_id, _id)); " );
			_db.execSQL("CREATE INDEX if not exists table_deleted_photos_index1 on photos_deleted_tab (project_id, localization_id, collection);");
			
			// AUTOINCREMENT means SQLite never reuses an order _id, even after rows are deleted.
			// Ids come from the sqlite_sequence table.
			_db.execSQL( "create table orders_tab ("
					+ "_id integer primary key autoincrement not null, "
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "distributor_id integer, "
					+ "email integer, "
					+ "notes text, "
					+ "contact_person text, "
					+ "shop text, "
					+ "shop_email integer, "
					+ "delivery_date text, "
					+ "foreign key(project_id, distributor_id) references distributors_tab(project_id, _id));" );
			_db.execSQL("CREATE INDEX if not exists table_order_index1 on orders_tab (project_id, localization_id);");
			
			// There is no foreign key to orders_tab here, so email rows remain when their order is
			// deleted.
			_db.execSQL( "create table order_emails_tab ("
					+ "_id integer primary key autoincrement not null, "
					+ "order_id integer not null, "
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "email text );" );
			
			// Each product appears once per order. Lines are removed when their order or their
			// project is deleted.
			_db.execSQL( "create table order_lines_tab ("
					+ "order_id integer not null references orders_tab(_id) on delete cascade, "
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "product_id integer not null, "
					+ "id_report integer default 0, "
					+ "quantity integer not null default 0, "
					+ "order_product_discount integer not null default 0, "
					+ "primary key(order_id, product_id), "
					+ "foreign key(project_id, product_id, id_report ) references products_tab(project_id, _id, id_report));" );
			_db.execSQL("CREATE INDEX if not exists table_order_lines_index1 on order_lines_tab (project_id, localization_id);");
			
			
			_db.execSQL( "create table product_answers_tab ("
					+ "project_id integer not null, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "localization_id integer not null, "
					+ "product_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "primary key(project_id, localization_id, product_id, question_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, product_id, id_report) REFERENCES products_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_product_answers_index1 on product_answers_tab (project_id, localization_id);");
			
			_db.execSQL( "create table pos_answers_tab ("
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "pos_id integer not null, "
					+ "id_report integer default 0, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "question_id integer not null, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "primary key(project_id, localization_id, pos_id, question_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, pos_id, id_report) REFERENCES poss_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_pos_answers_index1 on pos_answers_tab (project_id, localization_id);");
			
			_db.execSQL( "create table gratis_answers_tab ("
					+ "project_id integer not null, "
					+ "id_photo integer default 0, "
					+ "org_id integer default 0, "
					+ "localization_id integer not null, "
					+ "gratis_id integer not null, "
					+ "question_id integer not null, "
					+ "id_report integer default 0, "
					+ "answer_num integer, "
					+ "answer_text text, "
					+ "primary key(project_id, localization_id, gratis_id, question_id, id_report), "
					+ "foreign key(project_id, question_id, id_report) REFERENCES questions_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, gratis_id, id_report) REFERENCES gratiss_tab(project_id, _id, id_report), "
					+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id)"
					+ "); " );
			_db.execSQL("CREATE INDEX if not exists table_gratis_answers_index1 on gratis_answers_tab (project_id, localization_id);");

			// Numbering is keyed by the pair (receipt, doc_number), so receipts and other
			// documents keep separate number sequences. For example, receipt 1 with number 7 and
			// receipt 0 with number 7 can both exist.
			_db.execSQL( "create table documents_tab ("
					+ "receipt integer not null, "
					+ "doc_number integer not null, "
					+ "doc_number_full text not null,"
					+ "project_id integer not null references projects_tab(_id) on delete cascade, "
					+ "localization_id integer not null, "
					+ "draw_date integer not null, "
					+ "actual_creation_date integer not null, "
					+ "sell_date integer not null, "
					+ "payment_date integer not null, "
					+ "payment_way integer not null, "
					+ "payment_term integer not null, "
					+ "col_shop_was_edited integer default 0, "
					+ "status integer default 0, "
					+ "discount_rate integer default 0, "
					+ "net text not null, "
					+ "gross text not null, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, "
					+ "inv_zipcode text, "
					+ "inv_city integer,"
					+ "inv_city_name text,"
					+ "taxno text,"
					+ "primary key(receipt, doc_number));" );
			_db.execSQL("CREATE INDEX if not exists table_documents_index1 on documents_tab (project_id, localization_id);");
			// This serves listing documents by kind and status without knowing the project.
			_db.execSQL("CREATE INDEX if not exists table_documents_index2 on documents_tab (receipt, status);");

			// Lines point at their document through (receipt, doc_number) with no cascade. When
			// foreign keys are enforced, a document's lines must be deleted before the document
			// itself.
			_db.execSQL( "create table document_lines_tab ("
					+ "receipt integer not null, "
					+ "doc_number integer not null, "
					+ "product_id integer not null, "
					+ "quantity integer not null, "
					+ "id_report integer default 0, "
					+ "netto_discount text not null, "
					+ "netto_discount_val real, "
					+ "brutto_discount text not null, "
					+ "brutto_discount_val real, "
					+ "netto_base text not null, "
					+ "brutto_base text not null, "
					+ "base_pice text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "project_id integer not null, "
					+ "primary key(receipt, doc_number, product_id), "
					+ "foreign key(receipt, doc_number) references documents_tab(receipt, doc_number), "
					+ "foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));" );
			_db.execSQL("CREATE INDEX if not exists table_document_lines_index1 on document_lines_tab (receipt, doc_number);");
			_db.execSQL("CREATE INDEX if not exists table_document_lines_index2 on document_lines_tab (project_id, product_id);");
			// This index serves grouping one document's lines by VAT rate.
			_db.execSQL("CREATE INDEX if not exists table_document_lines_index3 on document_lines_tab (receipt, doc_number, vat_rate);");
			
			// The key is product_id alone, so the temporary lines hold at most one line per
			// product id across all projects at any time.
			_db.execSQL( "create table document_temp_lines_tab ("
					+ "product_id integer not null, "
					+ "quantity integer not null, "
					+ "id_report integer default 0, "
					+ "netto_discount text not null, "
					+ "brutto_discount text not null, "
					+ "netto_base text not null, "
					+ "brutto_base text not null, "
					+ "base_pice text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "project_id integer not null, "
					+ "primary key(product_id), "
					+ "foreign key(project_id, product_id, id_report) references products_tab(project_id, _id, id_report));" );
			
			// Past documents are keyed by the full text number and not by an integer sequence.
			_db.execSQL( "create table past_documents_tab ("
					+ "receipt integer not null, "
					+ "doc_number_full text not null,"
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "draw_date integer not null, "
					+ "sell_date integer not null, "
					+ "payment_date integer not null, "
					+ "payment_way integer not null, "
					+ "net text not null, "
					+ "gross text not null, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, "
					+ "inv_zipcode text, "
					+ "inv_city_name text,"
					+ "taxno text,"
					+ "is_paid integer not null,"
					+ "overdue integer not null,"
					+ "primary key(receipt, doc_number_full));" );
			_db.execSQL("CREATE INDEX if not exists table_past_documents_index1 on past_documents_tab (project_id, localization_id);");
			_db.execSQL("CREATE INDEX if not exists table_past_documents_index2 on past_documents_tab (receipt, doc_number_full);");

			_db.execSQL( "create table past_document_lines_tab ("
					+ "product_id integer not null, "
					+ "product_name text not null, "
					+ "unit_name text not null, "
					+ "receipt integer not null, "
					+ "doc_number_full text not null, "
					+ "quantity integer not null, "
					+ "netto_discount text not null, "
					+ "brutto_discount text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "primary key(receipt, doc_number_full, product_id));" );
			_db.execSQL("CREATE INDEX if not exists table_past_document_lines_index1 on past_document_lines_tab (receipt, doc_number_full);");
			
			// This table has no primary key, so the same document can be recorded more than once.
			_db.execSQL( "create table deleted_documents_tab ("
					+ "receipt integer not null default 0, "
					+ "doc_number integer not null, "
					+ "doc_number_full text not null,"
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "draw_date integer not null, "
					+ "sell_date integer not null, "
					+ "payment_date integer not null, "
					+ "payment_way integer not null, "
					+ "payment_term integer not null, "
					+ "col_shop_was_edited integer default 0, "
					+ "status integer default 0, "
					+ "discount_rate integer default 0, "
					+ "net text not null, "
					+ "gross text not null, "
					+ "inv_name text, "
					+ "inv_street text, "
					+ "inv_street_no text, "
					+ "inv_flat_no text, "
					+ "inv_zipcode text, "
					+ "inv_city integer default 0,"
					+ "inv_city_name text, "
					+ "taxno text"
					+ ");" );
			
			
			// Past orders are keyed only by their text doc_number, across all projects.
			_db.execSQL( "create table past_orders_tab ("
					+ "doc_number text not null,"
					+ "project_id integer not null, "
					+ "localization_id integer not null, "
					+ "notes text not null, "
					+ "company text not null, "
					+ "email integer not null, "
					+ "email_success integer not null, "
					+ "gross text not null, "
					+ "net text not null, "
					+ "date integer not null, "
					+ "primary key(doc_number));" );
			_db.execSQL("CREATE INDEX if not exists table_past_documents_index1 on past_orders_tab (project_id, localization_id);");

			_db.execSQL( "create table past_order_lines_tab ("
					+ "product_id integer not null, "
					+ "doc_number text not null, "
					+ "product_name text not null, "
					+ "unit_name text not null, "
					+ "quantity integer not null, "
					+ "netto_discount text not null, "
					+ "brutto_discount text not null, "
					+ "discount_price text not null, "
					+ "vat_rate integer not null, "
					+ "primary key(doc_number, product_id));" );
			
			// SQLite accepts table constraints written one after another without a comma between
			// them, as primary key and foreign key are written here. Only the localization
			// reference cascades, so a row is removed with its localization but not directly when
			// its project is deleted.
			_db.execSQL( "create table worktimes_tab ("
							+ "_id integer not null, "
							+ "project_id integer not null, "
							+ "localization_id integer not null, "
							+ "freq integer not null, "
							+ "hours float null, "
							+ "is_reported integer not null, "
							+ "date integer not null, "
							+ "week_day integer not null, "
							+ "primary key(_id) "
							+ "foreign key(project_id) REFERENCES projects_tab(_id), "
							+ "foreign key(project_id, localization_id) REFERENCES localizations_tab(project_id, _id) on delete cascade " +
							"); " );
			
			// Targets are removed when their project is deleted. The text columns hold values that
			// are already formatted, and the _val columns hold the matching numbers.
			_db.execSQL( "create table targets_tab ("
					+ "_id integer not null, "
					+ "project_id integer not null, "
					+ "tar_name text not null, "
					+ "tar_kind integer not null, "
					+ "tar_crit integer not null, "
					+ "tar_date text not null, "
					+ "tar_total text not null, "
					+ "tar_target text not null, "
					+ "tar_percent text not null, "
					+ "tar_percent_val real not null, "
					+ "tar_expected_val real not null, "
					+ "tar_days_total integer not null, "
					+ "tar_days_passed integer not null, "
					+ "tar_message text not null, "
					+ "tar_d_value text not null, "
					+ "tar_d_exp text not null, "
					+ "tar_d_range_comp integer not null, "
					+ "tar_d_ok integer not null, "
					+ "tar_w_value text not null, "
					+ "tar_w_range_comp integer not null, "
					+ "tar_w_ok integer not null, "
					+ "tar_m_value text not null, "
					+ "tar_m_range_comp integer not null, "
					+ "tar_m_ok integer not null, "
					+ "primary key(_id) "
					+ "foreign key(project_id) REFERENCES projects_tab(_id) on delete cascade " +
					"); " );
			
			// There is no reference to any project. tm_shown starts at 0 for each new message.
			_db.execSQL( "create table targets_messages_tab ("
					+ "_id integer not null, "
					+ "tm_msg text not null, "
					+ "tm_date text not null, "
					+ "tm_days_passed int not null, "
					+ "tm_days_total int not null, "
					+ "tm_shown integer not null default 0, "
					+ "primary key(_id)"
					+ ");" );

			// There is one row per id_messenger_target. um_shown and um_confirm both start at 0.
			_db.execSQL( "create table user_messages_tab ("
			        + "id_messenger_target integer not null, "
			        + "id_messenger integer not null, "
					+ "id_user integer not null, "
					+ "um_username text not null, "
					+ "um_subject text not null, "
					+ "um_content text not null, "
					+ "um_date_from text not null, "
					+ "um_date_to text not null, "
					+ "um_shown integer not null default 0, "
					+ "um_confirm integer not null default 0, "
					+ "um_confirm_date text, "
					+ "primary key(id_messenger_target)"
					+ ");" );

			// There is one row per id_repofile. project_id defaults to 0 and has no foreign key,
			// so it may name no project at all.
			_db.execSQL("create table user_files_tab ("
			+ "id_repofile integer not null, "
			+ "repofile_name text not null, "
			+ "repofile_description text not null, "
			+ "size integer default 0, "
			+ "project_id integer not null default 0, "
			+ "repofile_p_name text not null, "
			+ "repofile_id_category integer not null default 0, "
			+ "repofile_category_name text not null, "
			+ "timestamp text not null, "
			+ "repofile_url text not null, "
			+ "primary key(id_repofile)"
			+ ");" );
		}
		

		// Drops every table of the main database, recreates the schema and clears the logged-in user.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dependent tables such as lines, answers and entered quantities are dropped before
            // the tables they point at. With foreign keys on, dropping a parent first can fail or
            // cascade, so new tables must keep child-before-parent order here.
            db.execSQL("DROP TABLE IF EXISTS past_orders_tab");
            db.execSQL("DROP TABLE IF EXISTS past_order_lines_tab");

            db.execSQL("DROP TABLE IF EXISTS past_documents_tab");
            db.execSQL("DROP TABLE IF EXISTS past_document_lines_tab");

			db.execSQL("DROP TABLE IF EXISTS deleted_documents_tab");

            db.execSQL("DROP TABLE IF EXISTS document_temp_lines_tab");

			db.execSQL("DROP TABLE IF EXISTS document_lines_tab");
			db.execSQL("DROP TABLE IF EXISTS documents_tab");

			db.execSQL("DROP TABLE IF EXISTS pos_entered_qty_tab");
			db.execSQL("DROP TABLE IF EXISTS gratis_entered_qty_tab");

			db.execSQL("DROP TABLE IF EXISTS gratis_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS pos_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS product_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS order_emails_tab");

			db.execSQL("DROP TABLE IF EXISTS order_lines_tab");
			db.execSQL("DROP TABLE IF EXISTS orders_tab");
			db.execSQL("DROP TABLE IF EXISTS photos_tab");
			db.execSQL("DROP TABLE IF EXISTS photos_deleted_tab");
			db.execSQL("DROP TABLE IF EXISTS products_avail_qty_tab");
			db.execSQL("DROP TABLE IF EXISTS general_answers_tab");
			db.execSQL("DROP TABLE IF EXISTS localization_answers_tab");

			db.execSQL("DROP TABLE IF EXISTS worktimes_tab");

			db.execSQL("DROP TABLE IF EXISTS targets_tab");
			db.execSQL("DROP TABLE IF EXISTS targets_messages_tab");

			db.execSQL("DROP TABLE IF EXISTS user_messages_tab");
			db.execSQL("DROP TABLE IF EXISTS user_files_tab");

			db.execSQL("DROP TABLE IF EXISTS promos_tab");
			db.execSQL("DROP TABLE IF EXISTS discounts_tab");

			db.execSQL("DROP TABLE IF EXISTS network_rules_tab");
			db.execSQL("DROP TABLE IF EXISTS localization_rules_tab");
			db.execSQL("DROP TABLE IF EXISTS distributors_tab");
			db.execSQL("DROP TABLE IF EXISTS visit_reports_tab");
			db.execSQL("DROP TABLE IF EXISTS question_initial_answers_tab");
            db.execSQL("DROP TABLE IF EXISTS localizations_tab");
            db.execSQL("DROP TABLE IF EXISTS networks_tab");
			db.execSQL("DROP TABLE IF EXISTS question_options_tab");
			db.execSQL("DROP TABLE IF EXISTS questions_tab");
			db.execSQL("DROP TABLE IF EXISTS pos_store_tab");
			db.execSQL("DROP TABLE IF EXISTS gratis_store_tab");
			db.execSQL("DROP TABLE IF EXISTS products_store_tab");
            db.execSQL("DROP TABLE IF EXISTS gratiss_tab");
            db.execSQL("DROP TABLE IF EXISTS poss_tab");
            db.execSQL("DROP TABLE IF EXISTS products_tab");
            db.execSQL("DROP TABLE IF EXISTS project_fields_tab");
            db.execSQL("DROP TABLE IF EXISTS projects_tab");
			db.execSQL("DROP TABLE IF EXISTS project_extra_questions_tab");
            db.execSQL("DROP TABLE IF EXISTS localization_types_tab");
            db.execSQL("DROP TABLE IF EXISTS subregions_tab");
            db.execSQL("DROP TABLE IF EXISTS regions_tab");
            db.execSQL("DROP TABLE IF EXISTS clients_tab");
			db.execSQL("DROP TABLE IF EXISTS units_tab");
			db.execSQL("DROP TABLE IF EXISTS localization_categories_tab");
			db.execSQL("DROP TABLE IF EXISTS towns_tab");
			db.execSQL("DROP TABLE IF EXISTS subprovinces_tab");
			db.execSQL("DROP TABLE IF EXISTS provinces_tab");
            db.execSQL("DROP TABLE IF EXISTS fields_tab");
            db.execSQL("DROP TABLE IF EXISTS products_thresholds_tab");

            // The schema is rebuilt only after every drop has run, so onCreate meets no leftover
            // tables.
            onCreate(db);

			// The rebuilt database holds no data for the logged-in user, so that user is cleared
			// as well.
			App.clearUser();
		}

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
                // With recursive triggers on, a REPLACE that deletes a conflicting row also fires
                // that table's delete triggers, and triggers may re-enter themselves.
                db.execSQL("PRAGMA recursive_triggers=ON;");
            }
        }
    }
}
