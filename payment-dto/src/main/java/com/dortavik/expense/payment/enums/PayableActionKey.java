/*
 * Named keys for the attributes of a payable action.
 */
package com.dortavik.expense.payment.enums;

public enum PayableActionKey {
    CONTRA, AMOUNT, SCHEDULED_DAY, REFERENCE, ACTION_TYPE;
}
