package com.lorlavio.sfa.form.element.question;

import com.lorlavio.sfa.form.dependancy.Dependant;
import com.lorlavio.sfa.form.dependancy.DependencyListener;
import com.lorlavio.sfa.form.element.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent a question that user may answer. Questions can have dependencies.
 * It means that one question can be dependant on second one. If second question should disable its dependants
 * then first one will be disabled.
 * @param <T> Type of the answer that user may give to this question
 */
public abstract class Question<T> extends Element implements Dependant {
    public static final int QUESTION_BOOLEAN = 1;
    public static final int QUESTION_DATE = 2;
    public static final int QUESTION_DECIMAL = 3;
    public static final int QUESTION_DICTIONARY = 4;
    public static final int QUESTION_INTEGER = 5;
    public static final int QUESTION_PHOTO = 6;
    public static final int QUESTION_TEXT = 7;
    public static final int QUESTION_TIME = 8;

    protected int id;
    protected String body;
    protected boolean readOnly;
    protected boolean required;
    protected boolean disabled;
    protected T answer;
    protected T initialAnswer;
    protected int id_report;
    protected int questionFor;
    protected boolean scanner;
    protected boolean print;
    protected int idLocation;
    protected Integer itemId;

    protected boolean marked;
    protected boolean isHeader = false;

    protected Integer idTopQuestion;
    protected Integer idTopAnswer;

    protected List<DependencyListener> dependencyListeners;

    /**
     *
     * @param id Id of the question
     * @param body Body of the question
     */
    public Question(int id, String body) {
        dependencyListeners = new ArrayList<DependencyListener>();

        setId(id);
        setBody(body);
        setReadOnly(false);
        setRequired(false);
        setMarked(false);
        setDisabled(false);
    }

    /**
     * Dependants are only notified when the positive state flips. For example, changing a boolean
     * answer from null to false does not notify, because both values are non-positive.
     */
    public final void setAnswer(T answer) {
        boolean wasAnswerPositive = isAnswerPositive();

        // The positive state must be read before and after the answer is stored. prepareAnswer may
        // normalise the value or throw, and if it throws the stored answer is left as it was.
        this.answer = prepareAnswer(answer);

        if (isAnswerPositive() != wasAnswerPositive) {
            notifyDependencyListeners();
        }
    }

    public T getAnswer() {
        return answer;
    }

    /**
     * The initial answer goes through the same normalisation as the answer, so isChanged compares
     * values in the same form. It never notifies dependants.
     */
    public final void setInitialAnswer(T initialAnswer) {
        this.initialAnswer = prepareAnswer(initialAnswer);
    }

    public T getInitialAnswer() {
        return initialAnswer;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Id 0 is rejected. It is the only id value that is refused.
     */
    private void setId(int id) {
        if (id == 0) {
            throw new IllegalArgumentException("Question id should be non zero.");
        }

        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setId_report(int id_report) {
        this.id_report = id_report;
    }

    public int getIdReport() {
        return id_report;
    }

    /**
     * A marked question counts as required even when the required flag is false.
     */
    public boolean isRequired() {
        return required || marked;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        notifyDependencyListeners();
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public boolean isScanner() {
        return scanner;
    }

    public void setScanner(boolean scanner) {
        this.scanner = scanner;
    }

    public boolean isPrint() {
        return print;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public int getIdLocation() {
        return idLocation;
    }

    public void setIdLocation(int idLocation) {
        this.idLocation = idLocation;
    }

    public boolean isHeader() {
        return this.isHeader;
    }

    public void setIsHeader(boolean _isHeader) {
        this.isHeader = _isHeader;
    }

    public int getQuestionFor() {
        return questionFor;
    }

    public void setQuestionFor(int questionFor) {
        this.questionFor = questionFor;
    }

    /**
     * A disabled question is always valid. A required or marked question with no answer is
     * invalid. Otherwise the subclass constraints decide.
     */
    public boolean isValid() {
        boolean isValid;

        if (isDisabled()) {
            isValid = true;
        } else if (isEmpty() && isRequired()) {
            isValid = false;
        } else {
            isValid = doesAnswerFulfilConstraints();
        }

        return isValid;
    }

    public boolean isEmpty() {
        return getAnswer() == null;
    }

    /**
     * Answers are compared with equals. Array-typed answers need an override, as QuestionPhoto
     * provides.
     */
    public boolean isChanged() {
        T answer = getAnswer();
        T initialAnswer = getInitialAnswer();
        boolean isChanged;

        if (answer == null) {
            isChanged = initialAnswer != null;
        } else {
            isChanged = !answer.equals(initialAnswer);
        }

        return isChanged;
    }

    public void setIdTopQuestion(Integer idTopQuestion) {
        this.idTopQuestion = idTopQuestion;
    }

    @Override
    public Integer getDependantTopId() {
        return idTopQuestion;
    }

    public void setIdTopAnswer(Integer idTopAnswer) {
        this.idTopAnswer = idTopAnswer;
    }

    @Override
    public Integer getAnswerTopId() {
        return idTopAnswer;
    }

    /**
     * Question should disable its dependants when it's disabled or has negative answer.
     * @return If this question should disable its dependants
     */
    @Override
    public boolean shouldDisableDependants() {
        boolean shouldDisable;

        if (isDisabled()) {
            shouldDisable = true;
        } else {
            shouldDisable = !isAnswerPositive();
        }

        return shouldDisable;
    }

    @Override
    public void addDependencyListener(DependencyListener dependencyListener) {
        dependencyListeners.add(dependencyListener);
    }

    protected void notifyDependencyListeners() {
        for (DependencyListener dependencyListener : dependencyListeners) {
            // Listeners receive only this question's id and must query its state themselves.
            dependencyListener.onDependencyStateChanged(getId());
        }
    }

    /**
     * Check if answer given to this question is positive. Each child element decides what a positive
     * answer means.
     * @return Is answer positive
     */
    protected abstract boolean isAnswerPositive();

    protected abstract boolean doesAnswerFulfilConstraints();

    @Override
    public int getType() {
        return TYPE_QUESTION;
    }

    public abstract int getQuestionType();

    /**
     * Transform answer to its final form. After setting answer value should be pass to this method to make sure
     * that data stored in this question is valid and ready. This method may be overridden by child elements
     * which works in coordination with this class. In this class answer is returned unchanged.
     * @param answer answer to transform.
     * @return Answer in its final form.
     */
    protected T prepareAnswer(T answer) {
        return answer;
    }
}
