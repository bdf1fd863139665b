/*
 * Lists the three kinds of basic freight adjustment: flat, percent or absolute.
 */
package com.dortavik.expense.billing.enums.bp;

public enum BasicFreightAdjustmentType {
    FLAT_ADJUSTMENT,
    PERCENT_ADJUSTMENT,
    ABSOLUTE;
}
