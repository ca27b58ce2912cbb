package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.Photo;
import com.lorlavio.sfa.datadefs.Question;
import java.util.Iterator;
import java.util.List;

/**
 * Data-access layer over one SQLite handle; every method assumes mDb has been opened elsewhere
 * before use, otherwise the first call throws a NullPointerException.
 */
public class DBAdapter {
    private SQLiteDatabase mDb = null;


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
	
	
}
