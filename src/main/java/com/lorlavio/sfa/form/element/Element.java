/*
 * Serializable base of form elements, where each subclass reports one of the type constants below
 * through getType.
 */
package com.lorlavio.sfa.form.element;

import java.io.Serializable;

public abstract class Element implements Serializable {
	public static final int TYPE_QUESTION = 1;
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_ITEM_GROUP = 3;
	public static final int TYPE_HEADER = 4;

	public abstract int getType();

}
