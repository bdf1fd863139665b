/*
 * Lists the value types for entity fields. Each type holds a validation function that returns true
 * when a value fits, and all five types accept null. The checks test the value's toString(), so
 * numbers and strings are both handled.
 */
package com.dortavik.expense.invoicing.enums;

import java.math.BigDecimal;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum FieldType {
  DECIMAL(value -> value == null || isDecimal(value)),
  UNSIGNED_LONG(value -> value == null || isUnsignedLong(value)),
  TIMESTAMP_IN_MILLIS(value -> value == null || isUnsignedLong(value)),
  /**
   * Only length is checked: a 255-character string passes and one of 256 fails.
   */
  SHORT_TEXT(value -> value == null || value.toString().length() <= 255),
  FREE_TEXT(value -> true);

  private final Function<Object, Boolean> validations;

  /**
   * Accepts any text that BigDecimal can parse, such as "1.5" or "1E3".
   */
  private static boolean isDecimal(Object value) {
    try {
      new BigDecimal(value.toString());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Parses the text as a long and requires it to be non-negative. "0" passes, while "-1", "1.5"
   * and anything above Long.MAX_VALUE fail.
   */
  private static boolean isUnsignedLong(Object value) {
    try {
      return Long.parseLong(value.toString()) >= 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
