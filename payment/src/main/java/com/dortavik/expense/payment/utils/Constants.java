/*
 * Shared time zone, amount ceiling and entity-type groupings for the payment module.
 */
package com.dortavik.expense.payment.utils;

import com.dortavik.expense.payment.enums.PayableEntityType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.joda.time.DateTimeZone;

public class Constants {

  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  public static final BigDecimal MAX_LIMIT = new BigDecimal("10000000");

  /**
   * Both sets are unmodifiable views over EnumSets. ADVANCE_COLLECTION is in both, so matching one
   * set does not rule out the other.
   */
  public static final Set<PayableEntityType> ADVANCE_ENTITY = Collections.unmodifiableSet(
      EnumSet.of(PayableEntityType.ADVANCE_PAYMENT, PayableEntityType.ADVANCE_COLLECTION));

  public static final Set<PayableEntityType> RECEIVABLE_ENTITY = Collections.unmodifiableSet(
      EnumSet.of(PayableEntityType.DEBIT_NOTE, PayableEntityType.ADVANCE_COLLECTION));
}
