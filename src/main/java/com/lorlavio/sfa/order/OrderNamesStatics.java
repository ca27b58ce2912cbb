/*
 * Fixed question ids shared by OrderLoader, which builds the order form, and OrderWriter, which
 * finds each answer by the same id.
 */
package com.lorlavio.sfa.order;

public class OrderNamesStatics {
	public static final int FORM_ID_DISTRIBUTOR = 1;
	public static final int FORM_ID_DISTRIBUTOR_EMAIL = 2;
	public static final int FORM_ID_SHOP = 3;
	public static final int FORM_ID_SHOP_EMAIL = 4;
	public static final int FORM_ID_CONTACT_PERSON = 5;
	public static final int FORM_ID_DELIVERY_DATE = 6;
	public static final int FORM_ID_NOTES = 7;
}
