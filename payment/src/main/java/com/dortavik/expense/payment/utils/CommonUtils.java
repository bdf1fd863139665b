/*
 * Static helpers that convert between timestamps and India-time day numbers, clamp paging input
 * and zero-pad numbers.
 */
package com.dortavik.expense.payment.utils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.springframework.data.domain.PageRequest;

public class CommonUtils {

  /**
   * Counts whole days from the epoch date to the IST calendar date of the timestamp; a timestamp
   * on the third IST day after the epoch gives 2.
   */
  public static Integer getDaysLocalEpoch(Long date) {
    LocalDate epoch = new LocalDate(0L);
    LocalDate day = new DateTime(date).withZone(Constants.IST).toLocalDate();
    return Days.daysBetween(epoch, day).getDays();
  }

  /**
   * Inverse of getDaysLocalEpoch: dateId 2 gives midnight IST two days after the epoch date.
   */
  public static DateTime getStartOfDayFromDateId(Integer dateId) {
    return new LocalDate(0L).plusDays(dateId).toDateTime(LocalTime.fromMillisOfDay(0L), Constants.IST);
  }

  /**
   * A null page or one below 1 becomes 1; a null size or one outside 1..100 becomes 20. For
   * example, (0, null) gives page 1, size 20.
   */
  public static PageRequest sanitizePageRequest(Integer pageSize, Integer pageNumber) {
    int page = pageNumber == null ? 1 : Math.max(pageNumber, 1);
    int size = pageSize != null && pageSize >= 1 && pageSize <= 100 ? pageSize : 20;
    return PageRequest.of(page, size);
  }

  /**
   * Pads with leading zeros and never truncates: (7, 3) gives "007" and (1234, 3) gives "1234".
   */
  public static String formatNumberWithLength(int number, int length) {
    return String.format("%0" + length + "d", number);
  }
}
