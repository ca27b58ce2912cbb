/*
 * An integer question with optional inclusive bounds and a unit label. Only answers above zero
 * count as positive, so 0 or a negative answer disables dependants.
 */
package com.lorlavio.sfa.form.element.question;

public class QuestionInteger extends Question<Integer> {
    protected Integer min;
    protected Integer max;
    protected String unit;

    public QuestionInteger(int id, String body, Integer min, Integer max) {
        super(id, body);

        setConstraints(min, max);
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    /**
     * A null bound means no limit; min equal to max is allowed.
     */
    public void setConstraints(Integer min, Integer max) {
        if (min != null && max != null && min > max) {
            throw new IllegalArgumentException("Min value (" + min + ") can't be larger than max value (" +
                    max + ").");
        }

        this.min = min;
        this.max = max;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * The unit is only stored and returned; validation does not use it.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * With min 1 and max 10, 0 fails and 10 passes; a null answer passes here and is left to the
     * required check in Question.isValid.
     */
    @Override
    protected boolean doesAnswerFulfilConstraints() {
        boolean constraintsFullfiled = true;
        Integer answer = getAnswer();
        Integer min = getMin();
        Integer max = getMax();

        if (answer == null) {
            return true;
        }

        if (min != null) {
            constraintsFullfiled &= answer >= min;
        }

        if (max != null) {
            constraintsFullfiled &= answer <= max;
        }

        return constraintsFullfiled;
    }

    @Override
    protected boolean isAnswerPositive() {
        Integer answer = getAnswer();

        if (answer == null) {
            return false;
        } else {
            return answer > 0;
        }
    }

    @Override
    public int getQuestionType() {
        return Question.QUESTION_INTEGER;
    }
}
