/*
 * A free-text question. prepareAnswer trims the text and turns blank text into null, so
 * whitespace-only input counts as empty and unchanged from a null initial answer. Length bounds
 * apply to the trimmed text, and any non-blank answer is positive.
 */
package com.lorlavio.sfa.form.element.question;

public class QuestionText extends Question<String> {
    protected Integer minLength;
    protected Integer maxLength;

    public QuestionText(int id, String body) {
        super(id, body);
    }

    public Integer getMinLength() {
        return minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * A null bound means no limit; equal bounds are allowed.
     */
    public void setConstraints(Integer minLength, Integer maxLength) {
        if (minLength != null && maxLength != null && minLength > maxLength) {
            throw new IllegalArgumentException("MinLength value (" + minLength + ") can't be larger than" +
                    " maxLength value (" + maxLength + ").");
        }

        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /**
     * The stored answer is already trimmed: "  abc " is kept as "abc", length 3, so a minLength of
     * 5 fails; a null answer passes here and is left to the required check.
     */
    @Override
    protected boolean doesAnswerFulfilConstraints() {
        int length;
        boolean constraintsFullfiled = true;
        Integer min = getMinLength();
        Integer max = getMaxLength();

        if (answer == null) {
            return true;
        } else {
            length = getAnswer().length();
        }

        if (min != null) {
            constraintsFullfiled &= length >= min;
        }

        if (max != null) {
            constraintsFullfiled &= length <= max;
        }

        return constraintsFullfiled;
    }

    @Override
    protected String prepareAnswer(String answer) {
        if (answer == null) {
            return null;
        }

        // Trimming comes before the blank check, so whitespace-only input becomes null.
        answer = answer.trim();

        if (answer.equals("")) {
            answer = null;
        }

        return answer;
    }

    @Override
    protected boolean isAnswerPositive() {
        return getAnswer() != null;
    }

    @Override
    public int getQuestionType() {
        return Question.QUESTION_TEXT;
    }
}
