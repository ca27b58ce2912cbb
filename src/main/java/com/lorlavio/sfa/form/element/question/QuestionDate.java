/*
 * A date question on Joda LocalDate; any set date counts as positive, and the only check is the
 * required one in Question.isValid.
 */
package com.lorlavio.sfa.form.element.question;

import org.joda.time.LocalDate;

public class QuestionDate extends Question<LocalDate> {
    public QuestionDate(int id, String body) {
        super(id, body);
    }

    @Override
    protected boolean isAnswerPositive() {
        return getAnswer() != null;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        return true;
    }

    @Override
    public int getQuestionType() {
        return Question.QUESTION_DATE;
    }
}
