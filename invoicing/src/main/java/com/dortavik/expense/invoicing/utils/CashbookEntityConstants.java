/*
 * Holds string keys for cashbook entity fields and a BigDecimal tolerance. The private constructor
 * throws, so even reflective instantiation fails.
 */
package com.dortavik.expense.invoicing.utils;

import java.math.BigDecimal;

public final class CashbookEntityConstants {

  public static final String EXPENSE_TYPE = "expenseType";
  public static final String AMOUNT = "amount";
  public static final String TIMESTAMP = "createdTime";
  public static final String LOCATION_CODE = "hubName";
  public static final String JOURNEY_DETAIL = "journeyDetails";
  public static final String JOURNEY_ID = "journeyId";
  public static final String JOURNEY_TYPE = "journeyType";

  private CashbookEntityConstants() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * 1e-5 is 0.00001. Building it from a string keeps the value exact instead of taking a binary
   * double approximation.
   */
  public static final BigDecimal EPSILON = new BigDecimal("1e-5");


}
