/*
 * Copies the answers of an order form into a new Order and saves it together with its lines.
 * writeOrder looks up each question by the ids in OrderNamesStatics. A question the form lacks,
 * such as the shop when the project does not send to shops, leaves that field as the new Order
 * holds it. Null distributor, e-mail and notes answers become 0, false or an empty string. The
 * delivery date is stored as yyyy-MM-dd text, which OrderLoader parses back.
 */
package com.lorlavio.sfa.order;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.form.Form;
import com.lorlavio.sfa.form.element.question.AnswerDictionaryItem;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionText;

import org.joda.time.LocalDate;

public class OrderWriter {
	protected DBAdapter db = App.getInstance().getDb();
	protected int idProject;
	protected int idLocalization;
	protected Project project;
	protected Localization localization;

	/**
	 * Resolves the project and localization the same way as OrderLoader, so the save uses the same
	 * ids the form was built for.
	 */
	public OrderWriter(int idProject, int idLocalization){
		this.idProject = idProject;
		this.idLocalization = idLocalization;
		this.project = App.getProject(idProject);
		this.localization = db.getLocalization(idProject, idLocalization);
	}

	public void writeOrder(Integer id_order, Form form, OrderLines lines){
		
		// Starts from a fresh Order for this id rather than the stored one; each block below
		// overwrites only the fields whose question exists in the form.
		Order order = new Order(id_order, 0, false, "");

        // Each cast expects the question type that OrderLoader created for that id; a different
        // type under the same id would throw ClassCastException.
        QuestionDictionary q_distributorDictionary = (QuestionDictionary)form.findQuestionById(OrderNamesStatics.FORM_ID_DISTRIBUTOR);
        if (q_distributorDictionary != null){
        	Integer aDist = q_distributorDictionary.getAnswer();
        	order.distributorId = aDist == null ? 0 : aDist;
        }

        QuestionBoolean emailToDistributor = (QuestionBoolean)form.findQuestionById(OrderNamesStatics.FORM_ID_DISTRIBUTOR_EMAIL);
        if (emailToDistributor != null) {
            Boolean aDist = emailToDistributor.getAnswer();
            order.email = aDist == null ? false : aDist;
        }

        QuestionDictionary shop = (QuestionDictionary)form.findQuestionById(OrderNamesStatics.FORM_ID_SHOP);
        // The selected address wins. If none is selected, the body that OrderLoader copied from
        // the stored order is kept, so a shop that is no longer listed is not lost.
        if (shop != null) {
            order.shop = shop.getSelectedItemBody();
            if(shop.getSelectedItemBody() == null){
            	if(shop.getBody() != null && shop.getBody().length()>0){
                    order.shop = shop.getBody();
            	}
            }
            
            // Every current dictionary body is saved in shops in list order, not only the chosen
            // one. An empty dictionary leaves shops untouched.
            if(shop.getDictionary() != null && shop.getDictionary().getItems().size()>0){
            	order.shops = new String[shop.getDictionary().getItems().size()];
            	int k = 0;
            	for(AnswerDictionaryItem itm : shop.getDictionary().getItems()){
            		order.shops[k] = itm.getBody();
            		k++;
            	}
            }
        }

        QuestionBoolean emailToShopEmail = (QuestionBoolean)form.findQuestionById(OrderNamesStatics.FORM_ID_SHOP_EMAIL);
        if (emailToShopEmail != null) {
            Boolean aDist = emailToShopEmail.getAnswer();
            order.shopEmail = aDist == null ? false : aDist;
        }

        QuestionDictionary contactPerson = (QuestionDictionary)form.findQuestionById(OrderNamesStatics.FORM_ID_CONTACT_PERSON);
        if (contactPerson != null) {
            // The contact person stays null when nothing is selected; unlike the shop, there is no
            // fallback to the body here.
            order.contactPerson = contactPerson.getSelectedItemBody();
        }

        QuestionDate deliveryDate = (QuestionDate)form.findQuestionById(OrderNamesStatics.FORM_ID_DELIVERY_DATE);
        if (deliveryDate != null) {
        	LocalDate date = deliveryDate.getAnswer();
            if(date != null){
            	String sDate = date.toString("yyyy-MM-dd");
            	order.deliveryDate = sDate;
            }
            else{
            	// A cleared date is stored as null rather than as an empty string.
            	order.deliveryDate = null;
            }
        }

        QuestionText notes = (QuestionText)form.findQuestionById(OrderNamesStatics.FORM_ID_NOTES);
        if (notes != null) {
        	String str = notes.getAnswer();
            order.notes = str == null ? "" : str;
        }

        // Any failure while saving is passed on to the caller as an unchecked exception, so the
        // caller knows the order was not written.
        try{
        	db.insertUpdateOrderWithLines(idProject, idLocalization, order, lines.getLines(false, null));
        }
        catch(Exception ex){
        	throw new RuntimeException(ex);
        }

	}

}
