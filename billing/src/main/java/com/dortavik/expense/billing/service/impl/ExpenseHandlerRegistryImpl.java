/*
 * Keeps a lookup of ExpenseHandler instances keyed by expense type. Handlers register into it, and
 * callers resolve them by type; an unregistered type fails with ExpenseBillingException rather
 * than returning null.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExpenseHandlerRegistryImpl implements ExpenseHandlerRegistry {

  private static final Logger log = LoggerFactory.getLogger(ExpenseHandlerRegistryImpl.class);

  /**
   * Static, so every instance of this class shares one map. Registering a type again replaces the
   * earlier handler, and a null type or handler throws NullPointerException from
   * ConcurrentHashMap.
   */
  private static Map<ExpenseType, ExpenseHandler> expenseHandlers = new ConcurrentHashMap<>();

  @Override
  public synchronized void registerHandler(ExpenseType expenseType, ExpenseHandler expenseHandler) {
    expenseHandlers.put(expenseType, expenseHandler);
  }

  @Override
  public ExpenseHandler getExpenseHandler(ExpenseType expenseType) {
    // A null expenseType throws NullPointerException here, because ConcurrentHashMap rejects null
    // keys.
    ExpenseHandler expenseHandler = expenseHandlers.get(expenseType);
    if (expenseHandler == null) {
      throw new ExpenseBillingException("Expense type " + expenseType + " is not supported");
    }
    return expenseHandler;
  }

}
