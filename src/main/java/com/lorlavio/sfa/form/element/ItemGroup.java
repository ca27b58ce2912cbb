/*
 * Group for a single item that stamps each added question with the item id and registers it with
 * the group's own DependencyManager, so questions inside the group can disable their dependants.
 * An optional header question is inserted at position zero, ahead of questions added earlier. The
 * group is valid only when every question is valid. Ean, category and trademark are plain fields
 * that default to empty strings.
 */
package com.lorlavio.sfa.form.element;

import com.lorlavio.sfa.form.dependancy.DependencyManager;
import com.lorlavio.sfa.form.element.question.Question;

import java.util.List;

public class ItemGroup extends Group {
	protected Question headerQuestion;
	protected final int itemId;
	protected DependencyManager dependancyManager;
	protected String ean;
	protected String category;
	protected String trademark;
	protected boolean marked;
	protected String nameHtml;

	public ItemGroup(int itemId, String name) {
		super(name);
		this.itemId = itemId;
		ean = "";
		category = "";
		trademark = "";
		marked = false;
		dependancyManager = new DependencyManager();
	}

	public int getItemId() {
		return itemId;
	}

	@Override
	public void addQuestion(Question question) {
		// Routes plain additions through the dependency-aware path, which appends at the end.
		addQuestion(question, false);
	}

	public void setHeaderQuestion(Question header) {
		// Only one header is allowed, and a second call throws before anything changes.
		if (headerQuestion != null)
			throw new RuntimeException("Header question already set.");
		header.setIsHeader(true);
		headerQuestion = header;
		addQuestion(header, true);
	}

	public Question getHeaderQuestion() {
		return headerQuestion;
	}

	protected void addQuestion(Question question, boolean top) {
		// The lock is checked before any side effect, so a locked group neither stamps nor
		// registers the question.
		if (isLocked())
			throw new IllegalStateException("This group is locked.");
		question.setItemId(getItemId());
		dependancyManager.addDependant(question);
		if (top) {
			questions.add(0, question);
		} else
			questions.add(question);

	}

	public boolean isValid() {
		List<Question> questions = getQuestions();
		boolean valid = true;
		for (Question question : questions) {
			// The non-short-circuit &= calls isValid on every question, even after one has failed.
			valid &= question.isValid();
		}
		return valid;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public String getNameHtml() {
		// Falls back to the plain name when no HTML name has been set.
		if (nameHtml != null)
			return nameHtml;
		return getName();
	}

	public void setNameHtml(String nameHtml) {
		this.nameHtml = nameHtml;
	}

	public void setOnDependantsStateUpdatedListener(DependencyManager.OnDependantsStateUpdatedListener l) {
		// Each call adds another listener instead of replacing the previous one.
		dependancyManager.addOnDependantsStateUpdatedListener(l);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTrademark() {
		return trademark;
	}

	public void setTrademark(String trademark) {
		this.trademark = trademark;
	}

	@Override
	public int getType() {
		return TYPE_ITEM_GROUP;
	}
}
