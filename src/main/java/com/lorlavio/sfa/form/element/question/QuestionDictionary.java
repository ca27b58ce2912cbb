/*
 * A single-choice question whose answer is the id of an item in its AnswerDictionary.
 * prepareAnswer checks the id against the dictionary, so both setAnswer and setInitialAnswer throw
 * for an id the dictionary lacks at that moment. Any selection counts as positive, and no
 * constraints apply beyond the required check.
 */
package com.lorlavio.sfa.form.element.question;

/**
 * This kind of question is provided with list of potential answers. User selects one of them.
 */
public class QuestionDictionary extends Question<Integer> {
    protected final AnswerDictionary dictionary;

    public QuestionDictionary(int id, String body, AnswerDictionary dictionary) {
        super(id, body);

        if (dictionary == null) {
            throw new IllegalArgumentException("Answer dictionary should be non null.");
        }

        this.dictionary = dictionary;
    }

    /**
     * Question.setAnswer calls this before assigning, so a rejected id leaves the earlier answer
     * in place and no listener is notified.
     */
    @Override
    protected Integer prepareAnswer(Integer answer) {
        if (answer == null) {
            return null;
        } else if (!getDictionary().hasAnswerWithId(answer)) {
            throw new IllegalArgumentException("Answer with id " + answer + " doesn't exist.");
        } else {
            return answer;
        }
    }

    public AnswerDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Looks through a copy of the items one by one; the result is null when nothing is selected or
     * when the selected id is no longer in the dictionary.
     */
    public String getSelectedItemBody() {
        Integer selectedItemId = getAnswer();
        String selectedItemBody = null;

        if (selectedItemId != null) {
            for (AnswerDictionaryItem dictionaryItem : getDictionary().getItems()) {
                // The Integer is unboxed, so ids are compared by value.
                if (dictionaryItem.getId() == selectedItemId) {
                    selectedItemBody = dictionaryItem.getBody();

                    break;
                }
            }
        }

        return selectedItemBody;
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
        return Question.QUESTION_DICTIONARY;
    }
}
