/*
 * Adds two BigDecimal values while tolerating nulls, behind a generic signature so callers can
 * merge nullable amount fields. A non-null first argument of any other type is rejected with an
 * exception.
 */
package com.dortavik.expense.billing.utils;

import java.math.BigDecimal;

public final class AggregationUtils {

    private AggregationUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static <T> T aggregateBigDecimal(final T firstObject, final T secondObject) {

        // Null counts as absent: two nulls give null, and one null gives the other argument back
        // unchanged.
        if (firstObject == null) {
            return secondObject;
        }

        if (secondObject == null) {
            return firstObject;
        }

        if (firstObject instanceof BigDecimal) {
            final BigDecimal firstValue = (BigDecimal) firstObject;
            final BigDecimal secondValue = (BigDecimal) secondObject;
            final BigDecimal returnValue = firstValue.add(secondValue);
            return (T) returnValue;
        }

        throw new UnsupportedOperationException(String.format("Arguments passed to aggregateBigDecimal are not BigDecimal. They are %s.", firstObject.getClass()));
    }

}
