package com.dortavik.expense.payment.utils;

import com.dortavik.expense.payment.enums.PayableEntityType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.joda.time.DateTimeZone;

public class Constants {

  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  /** Largest amount one payment batch may carry. */
  public static final BigDecimal MAX_LIMIT = new BigDecimal("10000000");

  /** Advances carry no TDS. */
  public static final Set<PayableEntityType> ADVANCE_ENTITY = Collections.unmodifiableSet(
      EnumSet.of(PayableEntityType.ADVANCE_PAYMENT, PayableEntityType.ADVANCE_COLLECTION));

  /** Amounts the vendor owes: never paid out, only knocked off against payables. */
  public static final Set<PayableEntityType> RECEIVABLE_ENTITY = Collections.unmodifiableSet(
      EnumSet.of(PayableEntityType.DEBIT_NOTE, PayableEntityType.ADVANCE_COLLECTION));
}
