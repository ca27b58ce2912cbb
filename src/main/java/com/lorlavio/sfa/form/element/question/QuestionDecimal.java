/*
 * A decimal question that stores the answer as text and parses it into answerBd with BigDecimal.
 * prepareAnswer sets answerBd and numberInvalid as shared state, and setInitialAnswer runs it too,
 * so doesAnswerFulfilConstraints and isAnswerPositive parse the current answer again before
 * reading that state. A valid answer parses, lies within min and max, has a length within the
 * length bounds, and matches digits with an optional one or two decimal places.
 */
package com.lorlavio.sfa.form.element.question;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class QuestionDecimal extends Question<String> {
    protected BigDecimal min;
    protected BigDecimal max;
    protected Integer minLength;
    protected Integer maxLength;
    /**
     * Parsed form of the last text given to prepareAnswer, or null when that text was empty or
     * unparsable.
     */
    protected BigDecimal answerBd;
    protected boolean numberInvalid = false;

    public QuestionDecimal(int id, String body, BigDecimal min, BigDecimal max) {
        super(id, body);

        setConstraints(min, max);
    }

    public BigDecimal getMin() {
        return min;
    }

    public BigDecimal getMax() {
        return max;
    }

    /**
     * Either bound may be null for no limit, and equal bounds are allowed; for example min 5 with
     * max 5 accepts only the value 5.
     */
    public void setConstraints(BigDecimal min, BigDecimal max) {
        if (min != null && max != null && min.compareTo(max) > 0) {
            throw new IllegalArgumentException("Min value (" + min + ") can't be larger than max value (" +
                    max + ").");
        }

        this.min = min;
        this.max = max;
    }

    /**
     * A null length bound means no limit; the lengths count characters of the answer text.
     */
    public void setLengthConstraints(Integer minLength, Integer maxLength) {
        if (minLength != null && maxLength != null && minLength.compareTo(maxLength) > 0) {
            throw new IllegalArgumentException("Min length value (" + minLength + ") can't be larger than" +
                    " max length value (" + maxLength + ").");
        }

        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    protected String prepareAnswer(String answer) {
        numberInvalid = false;

        // An empty string becomes null so isEmpty and the required check treat it as no answer.
        if (answer == null || answer.equals("")) {
            answer = null;
            answerBd = null;
        } else {
            try {
                // BigDecimal also accepts forms such as "1e3" or "-2", which parse here but fail
                // the pattern check below.
                answerBd = new BigDecimal(answer);
            } catch (NumberFormatException e) {
                numberInvalid = true;
                answerBd = null;
            }
        }

        return answer;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        BigDecimal min = getMin();
        BigDecimal max = getMax();
        boolean constraintsFullfiled = true;
        // setInitialAnswer runs prepareAnswer too, so the parsed value is taken from the answer again
        prepareAnswer(answer);

        if (answer == null) {
            return true;
        }

        // An unparsable answer has no numeric value to compare
        if (numberInvalid) {
            return false;
        }

        if (min != null) {
            constraintsFullfiled &= answerBd.compareTo(min) >= 0;
        }

        if (max != null) {
            constraintsFullfiled &= answerBd.compareTo(max) <= 0;
        }

        // The length includes the decimal point: "12.50" has length 5.
        if (minLength != null) {
            constraintsFullfiled &= answer.length() >= minLength;
        }

        if (maxLength != null) {
            constraintsFullfiled &= answer.length() <= maxLength;
        }

        // Only digits with an optional one- or two-digit fraction match, so "12.5" passes while
        // "12.345", "-1" and ".5" fail even when they lie within min and max.
        constraintsFullfiled &= Pattern.matches("^(\\d+)(\\.\\d{1,2})?$",answer);
        constraintsFullfiled &= !numberInvalid;

        return constraintsFullfiled;
    }

    @Override
    protected boolean isAnswerPositive() {
        // Positive only for a parsed value above zero: "0.00" and unparsable text are not
        // positive, while "0.01" is.
        prepareAnswer(answer);
        if (answerBd == null) {
            return false;
        } else {
            return answerBd.compareTo(BigDecimal.ZERO) > 0;
        }
    }

    @Override
    public int getQuestionType() {
        return Question.QUESTION_DECIMAL;
    }
}
