/*
 * Shared FieldType groupings named summable, countable and selectable, built as mutable Guava
 * HashSets, plus a short-text length limit and a duration column name.
 */
package com.dortavik.expense.invoicing.utils;

import com.google.common.collect.Sets;
import com.dortavik.expense.invoicing.enums.FieldType;

import java.util.Set;

public class ApiConstants {

    public static final Set<FieldType> summableFields = Sets.newHashSet(FieldType.DECIMAL,
            FieldType.UNSIGNED_LONG, FieldType.TIMESTAMP_IN_MILLIS);

    /**
     * The summable types plus SHORT_TEXT, so text fields are countable but not summable.
     */
    public static final Set<FieldType> countableFields = Sets.newHashSet(FieldType.DECIMAL,
            FieldType.UNSIGNED_LONG, FieldType.TIMESTAMP_IN_MILLIS, FieldType.SHORT_TEXT);

    /**
     * Holds the same members as countableFields, but as a separate set instance.
     */
    public static final Set<FieldType> selectableFields = Sets.newHashSet(FieldType.DECIMAL,
            FieldType.UNSIGNED_LONG, FieldType.TIMESTAMP_IN_MILLIS, FieldType.SHORT_TEXT);

    public static Long SHORT_TEXT_MAX_LENGTH = 250l;

    public static final String DURATION_COLUMN = "duration";
}
