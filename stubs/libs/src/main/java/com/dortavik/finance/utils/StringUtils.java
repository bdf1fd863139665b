// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.utils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;

public final class StringUtils {

  private StringUtils() {
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isNotEmpty(String value) {
    return !isEmpty(value);
  }

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  public static boolean isNotBlank(String value) {
    return !isBlank(value);
  }

  /** A CSV cell: quoted when it holds a comma, quote or line break; empty for null. */
  public static String escapeCsv(String value) {
    return value == null ? "" : StringEscapeUtils.escapeCsv(value);
  }

  /** Each word with a capital first letter and the rest in lower case: "APPROVAL PENDING" gives "Approval Pending". */
  public static String capitalizeString(String value) {
    return WordUtils.capitalizeFully(value);
  }

  public static String trimString(String value) {
    return value == null ? null : value.trim();
  }
}
