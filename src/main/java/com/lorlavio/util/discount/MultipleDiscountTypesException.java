/*
 * Unchecked exception raised when a discount list mixes discount types; as an
 * IllegalArgumentException it needs no throws clause.
 */
package com.lorlavio.util.discount;

public class MultipleDiscountTypesException extends IllegalArgumentException {
    public MultipleDiscountTypesException(String message) {
        super(message);
    }

    public MultipleDiscountTypesException(String message, Throwable cause) {
        super(message, cause);
    }
}
