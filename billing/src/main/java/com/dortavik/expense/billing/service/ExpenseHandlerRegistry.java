/*
 * Keeps ExpenseHandler instances registered under an ExpenseType and returns the handler for a
 * given type.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.vms.enums.ExpenseType;

public interface ExpenseHandlerRegistry {

    void registerHandler(ExpenseType expenseType, ExpenseHandler expenseHandler);

    ExpenseHandler getExpenseHandler(ExpenseType expenseType);
}
