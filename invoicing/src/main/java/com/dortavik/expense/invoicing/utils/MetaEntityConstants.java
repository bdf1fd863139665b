/*
 * Batch and page sizes, an upload cap, a column count and entity type names used for meta entity
 * processing.
 */
package com.dortavik.expense.invoicing.utils;

public class MetaEntityConstants {

  /**
   * Number of columns present in an entity row.
   */
  public static final Integer ENTITY_ROW_COLUMNS = 15;

  /**
   * These are Integer rather than int, so compare them with equals or unbox them; == on two
   * Integer objects above 127 compares references.
   */
  public static final Integer ACCUMULATION_PAGE_SIZE = 1000;

  public static final Integer MIGRATION_PAGE_SIZE = 1000;

  public static final Integer MAX_UPLOAD_LIMIT = 500;

  /**
   * The constant names differ from their values, for example PRIME_CASHBOOK_ENTITY holds
   * PRIME_CASHBOOK_REPORT, so search by value when tracing where an entity name is used.
   */
  public static final String PRIME_CASHBOOK_ENTITY = "PRIME_CASHBOOK_REPORT";
  public static final String PRIME_CASHLESS_ENTITY = "PRIME_CASHLESS_REPORT";
  public static final String PRIME_JOURNEY_CASHBOOK_ENTITY = "PRIME_JOURNEY_CASHBOOK";
  public static final String PRIME_PILOT_REGULAR_EXPENSE_ENTITY = "PILOT_REGULAR_PAYOUT_EXPENSE";
  public static final String PRIME_PILOT_RELAY_EXPENSE_ENTITY = "PILOT_RELAY_PAYOUT_EXPENSE";

}
