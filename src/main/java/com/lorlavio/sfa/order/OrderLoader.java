/*
 * Turns a stored order into an editable form and reads its product lines. The constructor resolves
 * the project and localization once, and both load methods reuse them. loadOrder reads the order,
 * which is null for a new one, and adds questions in a fixed sequence: distributor, then
 * distributor e-mail, then shop and shop e-mail, contact person and delivery date only when the
 * project options enable them, and finally notes. New orders get defaults, such as a preselected
 * sole choice and e-mail flags set to true. OrderWriter reads the same questions back by the ids
 * in OrderNamesStatics, so both classes must agree on each id and its question type.
 */
package com.lorlavio.sfa.order;

import android.database.Cursor;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.form.Form;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.AnswerDictionaryItem;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionText;

import java.util.List;

import org.joda.time.LocalDate;

public class OrderLoader {
	/**
	 * Thrown by loadOrder after the whole form is built, when a list of addresses that the project
	 * needs is empty. The built form is not returned. The two flags tell the caller which list was
	 * empty, and both can be true.
	 */
	public static class OrderLoaderMissingDataException extends Exception {
		public boolean missingContactPerson = false;
		public boolean missingShop = false;
	}

	/**
	 * Database adapter taken from the application when the loader is created; every read in this
	 * class goes through it.
	 */
	protected DBAdapter db = App.getInstance().getDb();
	protected int idProject;
	protected int idLocalization;
	protected Project project;
	protected Localization localization;
	/**
	 * When true, loadOrder locks every question after building the form. This is on top of the
	 * per-question read-only flags set for required e-mails.
	 */
	protected boolean readOnly;
	
	/**
	 * Resolves the project and localization once so both load methods use them. An unknown project
	 * fails at once with a RuntimeException, while the localization is stored as returned.
	 */
	public OrderLoader(int idProject, int idLocalization, boolean readOnly){
		this.idProject = idProject;
		this.idLocalization = idLocalization;
		this.readOnly = readOnly;
		this.project = App.getProject(idProject);
		if (this.project==null) {
			throw new RuntimeException("project == null");
		}
		this.localization = db.getLocalization(idProject, idLocalization);
	}

	/**
	 * A null result from db.getOrder is treated as a new order, which switches every question from
	 * stored answers to defaults. Each question gets the same value as answer and initial answer.
	 */
	public Form loadOrder(Integer id_order) throws OrderLoaderMissingDataException {
		
		Order o = db.getOrder(id_order);
		
		Form form = new Form();
		
		// Stays null unless the stored order names a distributor. The order uses id 0 for none,
		// which matches the id-0 cursor row that is skipped below.
		Integer distributorAnswerId1 = null;
		
        AnswerDictionary dict = new AnswerDictionary();
        Cursor cur_shops = db.getDistributorsCursor(idProject);
        int ind_id_shop = cur_shops.getColumnIndex("_id");
        int ind_name = cur_shops.getColumnIndex("name");
        int shops_count = cur_shops.getCount();
        // Preselection used only for new orders. It is set only when the cursor returns exactly
        // two rows: for example, rows with ids 0 and 7 leave 7 here.
        Integer single_shop_id = null;
        while (cur_shops.moveToNext()){
        	
        	int id_shop = cur_shops.getInt(ind_id_shop);
        	// Id 0 is never offered as a choice, so an order with distributorId 0 loads with no
        	// answer.
        	if(id_shop==0){
        		continue;
        	}
            String name_shop = cur_shops.getString(ind_name);
            dict.addItem(id_shop,name_shop);
            // the row with id 0 is skipped, so one real distributor means two rows
            if(shops_count - 1 == 1){
            	single_shop_id = id_shop;
            }
        }
        cur_shops.close();
        
        QuestionDictionary q_distributor = new QuestionDictionary(OrderNamesStatics.FORM_ID_DISTRIBUTOR, "", dict);
        q_distributor.setRequired(project.options.distRequired);
        if(o != null){
        	if(o.distributorId != 0){
        		distributorAnswerId1 = o.distributorId;
        	}
        	q_distributor.setAnswer(distributorAnswerId1);
        	q_distributor.setInitialAnswer(distributorAnswerId1);
        }
        else{
        	q_distributor.setAnswer(single_shop_id);
        	q_distributor.setInitialAnswer(single_shop_id);
        }
        form.addQuestion(q_distributor);

        QuestionBoolean q_dist_email = new QuestionBoolean(OrderNamesStatics.FORM_ID_DISTRIBUTOR_EMAIL, "");
        q_dist_email.setIdTopQuestion(OrderNamesStatics.FORM_ID_DISTRIBUTOR);
        // A required distributor e-mail is locked so the user cannot untick it; it still defaults
        // to true for new orders.
        if(project.options.distEmailRequired){
        	q_dist_email.setReadOnly(true);
        }
        q_dist_email.setRequired(project.options.distEmailRequired);
        if(o != null){
        	q_dist_email.setAnswer(o.email);
        	q_dist_email.setInitialAnswer(o.email);
        }
        else{
        	q_dist_email.setAnswer(true);
        	q_dist_email.setInitialAnswer(true);
        }
        form.addQuestion(q_dist_email);

        boolean missingShop = false;

        // Shop choices come from the localization's e-mail field rather than a table. Commas and
        // semicolons both separate addresses, and each entry is trimmed.
        if (project.options.orderToShop)
        {
            dict = new AnswerDictionary();
            String email = localization.email;
            if(email == null){
            	email =  "";
            }
            email = email.replace(",", ";");
            String[] emails = email.split(";");

            Integer shopAnswerId = null;
            for(int i=0; i<emails.length; i++) {
                String name_shop = emails[i];
                name_shop = name_shop.trim();
                if(name_shop.equals("")) continue;
                // Ids follow the position in the split string, so blank entries leave gaps: "a@x;
                // ;b@y" gives ids 1 and 3.
                int id_shop = i+1;
                dict.addItem(id_shop,name_shop);
                
                // A stored shop is matched by exact text against the trimmed addresses. If several
                // entries are equal to it, the last match wins.
                if(o != null){
                	if(o.shop != null){
                		if(o.shop.equals(name_shop)){
                			shopAnswerId = id_shop;
                		}
                	}
                }
            }
            // For a new order with exactly one address, answer id 1 is preselected.
            if(o == null){
            	if(dict.getItems().size() == 1){
            		shopAnswerId = 1;
            	}
            }

            QuestionDictionary q_shop = new QuestionDictionary(OrderNamesStatics.FORM_ID_SHOP, "", dict);
            q_shop.setRequired(project.options.orderToShopEmailRequired);
            // Keeping the stored shop text as the body lets OrderWriter fall back to it when no
            // dictionary item is selected, for example when the address is no longer in the
            // localization.
            if(o != null){
            	if(o.shop != null){
            		if(o.shop.length()>0){
            			q_shop.setBody(o.shop);
            		}
            	}
            }
            q_shop.setAnswer(shopAnswerId);
            q_shop.setInitialAnswer(shopAnswerId);
            form.addQuestion(q_shop);
            
            List<AnswerDictionaryItem> itms = dict.getItems();

            // An empty shop list is an error only when the project requires the shop e-mail;
            // otherwise the question is simply left with no choices.
            if(project.options.orderToShopEmailRequired){
            	if(itms.size() == 0){
            		missingShop = true;
            	}
            }
            
            QuestionBoolean q_shop_email = new QuestionBoolean(OrderNamesStatics.FORM_ID_SHOP_EMAIL, "");
            q_shop_email.setIdTopQuestion(OrderNamesStatics.FORM_ID_SHOP);
            if(project.options.orderToShopEmailRequired){
            	q_shop_email.setReadOnly(true);
            }
            q_shop_email.setRequired(project.options.orderToShopEmailRequired);
            if(o != null){
            	q_shop_email.setAnswer(o.shopEmail);
            	q_shop_email.setInitialAnswer(o.shopEmail);
            }
            else{
            	q_shop_email.setAnswer(true);
            	q_shop_email.setInitialAnswer(true);
            }
            form.addQuestion(q_shop_email);
        }

        boolean missingContactPerson = false;

        // Contact persons are parsed from the localization's contact_person field in the same way
        // as the shop addresses. Here, though, the question is always required, and an empty list
        // always sets missingContactPerson.
        if (project.options.orderToShopContactPersonRequired)
        {
            dict = new AnswerDictionary();
            String email = localization.contact_person;
            if(email == null){
            	email =  "";
            }
            email = email.replace(",", ";");
            String[] emails = email.split(";");

            Integer contactPersonAnswerId = null;
            for(int i=0; i<emails.length; i++) {
                String email1 = emails[i];
                email1 = email1.trim();
                if(email1.equals("")){
                	continue;
                }
                int id_person = i + 1;
                dict.addItem(id_person,email1);
      
                if(o != null){
                	if(o.contactPerson != null){
                		if(o.contactPerson.equals(email1)){
                			contactPersonAnswerId = id_person;
                		}
                	}
                }
            }
            
            if(o == null){
            	if(dict.getItems().size() == 1){
            		contactPersonAnswerId = 1;
            	}
            }

            QuestionDictionary q_cp = new QuestionDictionary(OrderNamesStatics.FORM_ID_CONTACT_PERSON, "", dict);
            q_cp.setAnswer(contactPersonAnswerId);
            q_cp.setInitialAnswer(contactPersonAnswerId);
            q_cp.setRequired(true);
            form.addQuestion(q_cp);
            
            if(dict.getItems().size() == 0){
            	missingContactPerson = true;
            }
        }

        if (project.options.orderDeliveryDate)
        {
            QuestionDate q_date = new QuestionDate(OrderNamesStatics.FORM_ID_DELIVERY_DATE, "");
            // The stored string is parsed by Joda's LocalDate constructor, and OrderWriter stores
            // the date as yyyy-MM-dd for this parse. A null or empty string leaves the question
            // unanswered even though it is required.
            if(o != null){
            	String deliveryDate = o.deliveryDate;
            	if(o.deliveryDate != null && !o.deliveryDate.equals("")){
            		q_date.setAnswer(new LocalDate(deliveryDate));
            		q_date.setInitialAnswer(new LocalDate(deliveryDate));
            	}
            }
            q_date.setRequired(true);
            form.addQuestion(q_date);
        }

        QuestionText q_notes = new QuestionText(OrderNamesStatics.FORM_ID_NOTES, "");
        if(o != null){
        	q_notes.setAnswer(o.notes);
        	q_notes.setInitialAnswer(o.notes);
        }
        form.addQuestion(q_notes);
		
        // The form is flattened first, and only elements of question type are cast and locked;
        // other element types are left as they are.
        if(readOnly){
        	List<Element> els = form.getFlattenedElements(null);	
    		for(Element el:els){
                if(el.getType() == Element.TYPE_QUESTION){
                	Question q = (Question)el;
                	q.setReadOnly(true);
                }
    		}
        }
		
        // Thrown after the read-only pass, so in either mode the caller gets no form at all when
        // an address list is missing.
        if(missingContactPerson || missingShop){
        	OrderLoaderMissingDataException ex = new OrderLoaderMissingDataException();
        	ex.missingContactPerson = missingContactPerson;
        	ex.missingShop = missingShop;
        	throw ex;
        }
        
		return form;
	}
	
	/**
	 * Builds one OrderLine per cursor row from the order-lines query for this project,
	 * localization and order id, and closes the cursor after the last row.
	 */
	public OrderLines loadLines(Integer id_order){

		OrderLines lines = new OrderLines();
		
        Cursor cur = db.getOrderLines(project, localization, id_order);
        int ind_id = cur.getColumnIndex("_id");
        int ind_name = cur.getColumnIndex("name");
        int ind_quantity = cur.getColumnIndex("quantity"); 
        // The index is looked up by the name base_pice exactly as written, so the query must
        // return a column of that name.
        int ind_base_price = cur.getColumnIndex("base_pice"); 
        int ind_vat_rate = cur.getColumnIndex("vat_rate"); 
        int ind_marked = cur.getColumnIndex("marked"); 
        int ind_unit = cur.getColumnIndex("unit");
        int ind_order_product_discount = cur.getColumnIndex("order_product_discount");
        int ind_unit_id = cur.getColumnIndex("unit_id"); 
        int ind_ean = cur.getColumnIndex("ean");
        int ind_trademark = cur.getColumnIndex("trademark");
        int ind_category = cur.getColumnIndex("category"); 
        while (cur.moveToNext()){
        	int id = cur.getInt(ind_id);
            String name = cur.getString(ind_name);
            // Any positive stored value counts as marked.
            boolean marked = cur.getInt(ind_marked)>0;
            int quantity = cur.getInt(ind_quantity);
            int vatRate = cur.getInt(ind_vat_rate);
            float basePrice = cur.getFloat(ind_base_price);
            String unit_name = cur.getString(ind_unit);
            int order_product_discount = cur.getInt(ind_order_product_discount); 
            int unit_id = cur.getInt(ind_unit_id);
            String ean = cur.getString(ind_ean);
            String trademark = cur.getString(ind_trademark);
            String category = cur.getString(ind_category);
            // Quantity is passed as 0 here and applied afterwards through setQty. The other zero
            // arguments are the same for every loaded line.
            OrderLine line = new OrderLine(
            		id,
            		name,
            		marked,
            		0,
            		basePrice,
            		vatRate,
            		0f,
            		0f,
            		0f,
            		unit_name,
            		order_product_discount,
            		unit_id,
            		ean,
            		trademark,
            		category
            		);
            line.setQty(quantity);
            lines.addLine(line);
        }
        cur.close();
        
        return lines;
	}
}
