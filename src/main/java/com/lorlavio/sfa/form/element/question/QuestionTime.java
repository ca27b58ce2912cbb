/*
 * A time question on Joda LocalTime; any set time counts as positive, and the only check is the
 * required one in Question.isValid.
 */
package com.lorlavio.sfa.form.element.question;

import org.joda.time.LocalTime;

public class QuestionTime extends Question<LocalTime> {
    public QuestionTime(int id, String body) {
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
        return Question.QUESTION_TIME;
    }
}
