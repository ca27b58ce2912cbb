/*
 * A photo question whose answer is an array of photo ids. prepareAnswer turns an empty array into
 * null and rejects duplicate ids. isChanged compares elements with Arrays.equals. The isDynamic
 * flag, set by setConstraints or setDynamic, makes doesAnswerFulfilConstraints demand exactly
 * minPhotos photos.
 */
package com.lorlavio.sfa.form.element.question;

import java.util.Arrays;

public class QuestionPhoto extends Question<int[]> {
    protected Integer minPhotos;
    protected Integer maxPhotos;

    /**
     * Public and false until setConstraints or setDynamic changes it.
     */
    public boolean isDynamic;

    public QuestionPhoto(int id, String body) {
        super(id, body);
    }

    public Integer getMinPhotos() {
        return minPhotos;
    }

    public Integer getMaxPhotos() {
        return maxPhotos;
    }

    /**
     * Traces: (null, null) and (null, 5) set isDynamic true; (3, null) sets it true and then back
     * to false; (6, 5) throws; (2, 5) leaves isDynamic at its earlier value.
     */
    public void setConstraints(Integer minPhotos, Integer maxPhotos) {
        if ((minPhotos == null || maxPhotos == null)) {
            isDynamic = true;
        } else if (minPhotos > maxPhotos) {
            throw new IllegalArgumentException("MinPhotos value (" + minPhotos + ") can't be larger than " +
                    "maxPhotos value (" + maxPhotos + ").");
        }

        if (minPhotos != null && maxPhotos == null) {
            isDynamic = false;
        }

        this.minPhotos = minPhotos;
        this.maxPhotos = maxPhotos;
    }

    public int getPhotosCount() {
        int[] photoIds = getAnswer();
        int photosCount;

        if (photoIds == null) {
            photosCount = 0;
        } else {
            photosCount = photoIds.length;
        }

        return photosCount;
    }

    @Override
    protected int[] prepareAnswer(int[] photoIds) {
        if (photoIds == null) {
            return null;
        }

        if (photoIds.length == 0) {
            return null;
        }

        // Duplicates are found by sorting a copy and comparing neighbours, so the caller's order
        // is kept; {7, 3, 7} sorts to {3, 7, 7} and throws for 7.
        if (photoIds.length > 1) {
            int[] photoIdsSort = new int[photoIds.length];

            System.arraycopy(photoIds, 0, photoIdsSort, 0, photoIds.length);
            Arrays.sort(photoIdsSort);

            for (int x = 1; x < photoIdsSort.length; x++) {
                if (photoIdsSort[x] == photoIdsSort[x - 1]) {
                    throw new IllegalArgumentException("Duplicated id photo found (" + photoIdsSort[x] + ").");
                }
            }
        }

        return photoIds;
    }

    @Override
    public boolean isChanged() {
        int[] answer = getAnswer();
        int[] initialAnswer = getInitialAnswer();
        boolean isChanged;

        if (answer == null) {
            isChanged = initialAnswer != null;
        } else {
            // Elements are compared in order, so the same ids in a different order count as
            // changed.
            isChanged = !Arrays.equals(answer, initialAnswer);
        }

        return isChanged;
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        Integer min = getMinPhotos();
        Integer max = getMaxPhotos();
        int[] photoIds = getAnswer();
        int photosCount = getPhotosCount();
        boolean constraintsFullfiled = true;

        // This runs before the null check, so in dynamic mode with min 2, zero or three photos
        // fail, even on a question that is not required.
        if (isDynamic && min != null && photosCount != min) {
            return false;
        }

        if (photoIds == null) {
            return true;
        }

        // Bounds are inclusive: with min 1 and max 3, four photos fail.
        if (min != null) {
            constraintsFullfiled &= photosCount >= min;
        }

        if (max != null) {
            constraintsFullfiled &= photosCount <= max;
        }

        return constraintsFullfiled;
    }

    @Override
    protected boolean isAnswerPositive() {
        int[] photoIds = getAnswer();

        if (photoIds == null) {
            return false;
        } else {
            return photoIds.length > 0;
        }
    }

    protected void setDynamic(Boolean value) {
        isDynamic = value;
    }

    @Override
    public int getQuestionType() {
        return Question.QUESTION_PHOTO;
    }
}
