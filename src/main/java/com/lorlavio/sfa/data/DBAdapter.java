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
}
