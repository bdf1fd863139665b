/*
 * Lists the ways values can be accumulated, each tied to the set of FieldType values it accepts;
 * getSupportedFields reads that set back.
 */
package com.dortavik.expense.invoicing.enums;

import static com.dortavik.expense.invoicing.enums.FieldType.DECIMAL;
import static com.dortavik.expense.invoicing.enums.FieldType.TIMESTAMP_IN_MILLIS;
import static com.dortavik.expense.invoicing.enums.FieldType.UNSIGNED_LONG;

import java.util.EnumSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum AccumulatorType {
  SUM(EnumSet.of(DECIMAL, UNSIGNED_LONG)),
  NEGATED_SUM(EnumSet.of(DECIMAL, UNSIGNED_LONG)),
  /**
   * MIN and MAX also accept TIMESTAMP_IN_MILLIS, which SUM and NEGATED_SUM do not.
   */
  MIN(EnumSet.of(DECIMAL, UNSIGNED_LONG, TIMESTAMP_IN_MILLIS)),
  MAX(EnumSet.of(DECIMAL, UNSIGNED_LONG, TIMESTAMP_IN_MILLIS)),
  /**
   * ANY and COUNT accept every FieldType, because EnumSet.allOf includes each constant.
   */
  ANY(EnumSet.allOf(FieldType.class)),
  COUNT(EnumSet.allOf(FieldType.class));

  private final Set<FieldType> supportedFields;
}
