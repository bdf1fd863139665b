/*
 * Describes how several values of one variable combine into one. NONE has no merge function and no
 * starting value. SUM adds BigDecimals, starting from zero.
 */
package com.dortavik.expense.billing.enums;

import java.math.BigDecimal;
import java.util.function.BinaryOperator;

public enum AggregationType {
  NONE(null, null),
  /**
   * Nulls are skipped: (null, 5) gives 5, (5, null) gives 5, and (5, 2.5) gives 7.5. A non-null
   * operand that is not a BigDecimal throws ClassCastException.
   */
  SUM((aggregated, value) -> value == null ? aggregated
      : aggregated == null ? value : ((BigDecimal) aggregated).add((BigDecimal) value),
      BigDecimal.ZERO);

  private final BinaryOperator<Object> mergeFunction;
  /**
   * BigDecimal.ZERO is immutable, so every caller can share this one starting value.
   */
  private final Object mutableDefaultValue;

  AggregationType(BinaryOperator<Object> mergeFunction, Object mutableDefaultValue) {
    this.mergeFunction = mergeFunction;
    this.mutableDefaultValue = mutableDefaultValue;
  }

  public BinaryOperator<Object> getMergeFunction() {
    return mergeFunction;
  }

  public Object getMutableDefaultValue() {
    return mutableDefaultValue;
  }
}
