/*
 * Base view holder that ties a form Element to a body TextView and reports a type constant.
 */
package com.lorlavio.sfa.form;

import android.widget.TextView;

import com.lorlavio.sfa.form.element.Element;

public abstract class ViewHolder {
	public static final int TYPE_QUESTION = 1;
	public static final int TYPE_OTHER = 2;

	protected Element element;
	public TextView bodyTV;

	public abstract int getType();
}
