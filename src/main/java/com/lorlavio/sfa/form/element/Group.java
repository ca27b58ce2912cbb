/*
 * Named, ordered list of questions that can be locked against further additions.
 */
package com.lorlavio.sfa.form.element;

import com.lorlavio.sfa.form.element.question.Question;

import java.util.ArrayList;
import java.util.List;

public class Group extends Element {
	protected String name;
	protected final List<Question> questions = new ArrayList<>();
	/**
	 * Once this is true, addQuestion throws, and no method here sets it back to false.
	 */
	protected boolean locked;

	public Group(String name) {
		super();
		locked = false;
		setName(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addQuestion(Question question) {
		if (isLocked())
			throw new IllegalStateException("This group is locked.");
		questions.add(question);
	}

	public List<Question> getQuestions() {
		// Returns the backing list itself rather than a copy, so callers see later additions.
		return questions;
	}

	public void lock() {
		locked = true;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public int getType() {
		return TYPE_GROUP;
	}

}
