/*
 * Shared numeric duration limits and the Asia/Kolkata Joda time zone, held as static constants.
 */
package com.dortavik.expense.billing.constants;

import org.joda.time.DateTimeZone;

public class DurationConstants {

  public static final int FORTNIGHT_CUTOFF = 15;
  public static final int MAX_WEEKS_IN_MONTH = 4;
  public static final int DAYS_IN_WEEK = 7;
  /**
   * Resolved once, when the class loads, through Joda's zone ID lookup.
   */
  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");
}
