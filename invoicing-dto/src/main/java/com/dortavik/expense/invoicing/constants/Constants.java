/*
 * Defines two purchase-request limits as BigDecimal constants, both equal to Double.MAX_VALUE.
 */
package com.dortavik.expense.invoicing.constants;

import java.math.BigDecimal;

public class Constants {
  public static final BigDecimal PURCHASE_REQUEST_LIMIT_1 =
      BigDecimal.valueOf(Double.MAX_VALUE);

  public static final BigDecimal PURCHASE_REQUEST_LIMIT_2 =
      BigDecimal.valueOf(Double.MAX_VALUE);
}
