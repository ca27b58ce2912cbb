/*
 * View holder for questions that keeps the question in the inherited element field.
 */
package com.lorlavio.sfa.form;

import com.lorlavio.sfa.form.element.question.Question;

public class ViewHolderQuestion<T extends Question> extends ViewHolder {

	@SuppressWarnings("unchecked")
	public T getQuestion() {
		// This cast is unchecked, so a wrong element type only fails where the caller uses T.
		return (T) element;
	}

	public void setQuestion(T question) {
		this.element = question;
	}

	@Override
	public int getType() {
		return TYPE_QUESTION;
	}
}
