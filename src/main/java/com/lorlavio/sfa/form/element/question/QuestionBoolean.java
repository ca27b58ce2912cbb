/*
 * A yes/no question with no constraints beyond the required check in Question.isValid; only an
 * explicit true counts as positive.
 */
package com.lorlavio.sfa.form.element.question;

public class QuestionBoolean extends Question<Boolean> {
    public QuestionBoolean(int id, String body) {
        super(id, body);
    }

    @Override
    protected boolean isAnswerPositive() {
        Boolean answer = getAnswer();

        // An unanswered question counts as not positive, the same as false, so its dependants are
        // disabled.
        if (answer == null) {
            return false;
        } else {
            return answer;
        }
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        return true;
    }

    @Override
    public int getQuestionType() {
        return Question.QUESTION_BOOLEAN;
    }
}
