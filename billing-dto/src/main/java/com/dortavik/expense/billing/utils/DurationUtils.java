/*
 * Converts epoch-millisecond timestamps into integer period ids and converts ids back to the start
 * of each period in IST, for day, week-of-month, fortnight and month granularity. Ids count from
 * the local date of instant zero. Week and fortnight ids are built on month ids, so each such
 * period lies inside one calendar month. The Duration-dispatching methods pair each id lookup with
 * its inverse. getDurationStartAndEnd uses them to turn an id into an inclusive millisecond range.
 */
package com.dortavik.expense.billing.utils;

import static com.dortavik.expense.billing.constants.DurationConstants.DAYS_IN_WEEK;
import static com.dortavik.expense.billing.constants.DurationConstants.FORTNIGHT_CUTOFF;
import static com.dortavik.expense.billing.constants.DurationConstants.IST;
import static com.dortavik.expense.billing.constants.DurationConstants.MAX_WEEKS_IN_MONTH;

import com.dortavik.expense.billing.enums.Duration;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Months;

@Slf4j
public final class DurationUtils {

    /**
     * A null timestamp gives the placeholder "-". Otherwise the instant is rendered in IST with a
     * Joda-Time pattern.
     */
    public static String timestampToFormattedString(final Long timestamp, final String format) {

        if (timestamp == null) {
            return "-";
        }

        return new DateTime(timestamp).withZone(IST).toString(format);
    }

    public static Integer getDaysLocalEpoch(final Long date) {

        final LocalDate epoch = new LocalDate(0L);
        // Day id: the number of whole days from the epoch date to the timestamp's IST calendar
        // date. getStartOfDayFromDateId inverts it.
        final LocalDate now = new DateTime(date).withZone(IST).toLocalDate();

        return Days.daysBetween(epoch, now).getDays();
    }

    public static DateTime getStartOfDayFromDateId(final Integer dateId) {

        // Gives midnight in IST of the local date that lies dateId days after the epoch date.
        return new LocalDate(0L).plusDays(dateId).toDateTime(LocalTime.fromMillisOfDay(0L), IST);
    }

    // Each month is split into four weeks; days after the 28th belong to the fourth week.
    public static Integer getWeekLocalEpoch(final Long date) {

        return (getMonthLocalEpoch(date) * MAX_WEEKS_IN_MONTH) + getWeekIndex(date);
    }

    private static int getWeekIndex(final Long date) {

        // Zero-based week of the month, taken from the IST day of month. The cap at 3 folds every
        // day past four full weeks into the last week.
        return Integer.min(3, (new DateTime(date).withZone(IST).getDayOfMonth() - 1) / DAYS_IN_WEEK);
    }

    public static DateTime getStartOfWeekFromWeekId(final Integer dateId) {

        // Splits the id into a month (id / MAX_WEEKS_IN_MONTH) and a week index (the remainder),
        // then steps forward from that month's start. For example, id 4m+2 starts 2*DAYS_IN_WEEK
        // days after day 1 of month m.
        return getStartOfMonthFromMonthId(dateId / MAX_WEEKS_IN_MONTH).plusDays(dateId % MAX_WEEKS_IN_MONTH * DAYS_IN_WEEK);
    }

    private static boolean isFortnightOfMonthStart(final Long date) {

        final DateTime dateTime = new DateTime(date).withZone(IST);
        // The cutoff day itself is inclusive and still counts as the first half.
        return dateTime.getDayOfMonth() <= FORTNIGHT_CUTOFF;
    }

    // Each month is split into two fortnights: days 1-15 and the rest.
    public static Integer getFortnightLocalEpoch(final Long date) {

        return (getMonthLocalEpoch(date) * 2) + (isFortnightOfMonthStart(date) ? 0 : 1);
    }

    public static DateTime getStartOfFortnightFromFortnightId(final Integer dateId) {

        // For example, id 2m+1 gives the start of month m plus FORTNIGHT_CUTOFF days, which is the
        // first day the second half covers.
        return getStartOfMonthFromMonthId(dateId / 2).plusDays((dateId % 2) * FORTNIGHT_CUTOFF);
    }

    public static Integer getMonthLocalEpoch(final Long date) {

        final LocalDate epoch = new LocalDate(0L);
        final LocalDate now = new DateTime(date).withZone(IST).toLocalDate();

        // Whole calendar months between the epoch date and the timestamp's IST date. Week and
        // fortnight ids are derived from this value.
        return Months.monthsBetween(epoch, now).getMonths();
    }

    public static DateTime getStartOfMonthFromMonthId(final Integer dateId) {

        return new LocalDate(0L).plusMonths(dateId).toDateTime(LocalTime.fromMillisOfDay(0L), IST);
    }

    public static DateTime getEndOfMonthFromMonthId(final Integer monthId) {

        // One millisecond before the next month begins, which is the last instant of the month.
        return getStartOfMonthFromMonthId(monthId + 1).minus(1);
    }

    public static Integer getDurationLocalEpochId(final Duration duration, final Long timestamp) {

        switch (duration) {
            case DAY:
                return getDaysLocalEpoch(timestamp);
            case WEEK_OF_MONTH:
                return getWeekLocalEpoch(timestamp);
            case FORTNIGHT:
                return getFortnightLocalEpoch(timestamp);
            case MONTH:
                return getMonthLocalEpoch(timestamp);
            case NONE:
                // NONE has no period scale, so every timestamp maps to id 0.
                return 0;
        }
        throw new UnsupportedOperationException();
    }

    public static DateTime getDateTimeFromDurationId(final Duration duration, final Integer id) {

        switch (duration) {
            case DAY:
                return getStartOfDayFromDateId(id);
            case WEEK_OF_MONTH:
                return getStartOfWeekFromWeekId(id);
            case FORTNIGHT:
                return getStartOfFortnightFromFortnightId(id);
            case MONTH:
                return getStartOfMonthFromMonthId(id);
            case NONE:
                // Returns the current time whatever id is given.
                return DateTime.now();
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static DateTime getNextDurationTimestamp(final Duration duration, final Long timestamp) {

        // Gives the start of the period after the one that contains the timestamp. For MONTH, a
        // mid-month timestamp yields midnight IST on the first day of the next month.
        return getDateTimeFromDurationId(duration, 1 + getDurationLocalEpochId(duration, timestamp));
    }

    public static Pair<Long, Long> getDurationStartAndEnd(final Duration duration, final int durationId) {

        final Long durationStartTime = getDateTimeFromDurationId(duration, durationId).getMillis();
        // The end is inclusive: one millisecond before the next id starts. For week index 3 the
        // next id is week 0 of the next month, so the last week runs to the end of the month.
        final Long durationEndTime = getDateTimeFromDurationId(duration, durationId + 1).getMillis() - 1;

        return new ImmutablePair<>(durationStartTime, durationEndTime);
    }


    public static Pair<Long, Long> getDurationStartAndEnd(final Duration duration, final Long timestamp) {

        final int durationId = getDurationLocalEpochId(duration, timestamp);
        return getDurationStartAndEnd(duration, durationId);
    }



    public static Pair<Integer, Integer> getMonthStartEndDayPair(final Long date) {

        final LocalDate epoch = new LocalDate(0L);
        final LocalDate monthStart = new DateTime(date).withZone(IST).withDayOfMonth(1).toLocalDate();
        // Both values are day ids on the same scale as getDaysLocalEpoch. The end is the month's
        // last day, whatever the month's length.
        final LocalDate monthEnd = new DateTime(date).withZone(IST).dayOfMonth().withMaximumValue().toLocalDate();

        return new ImmutablePair<>(Days.daysBetween(epoch, monthStart).getDays(), Days.daysBetween(epoch, monthEnd).getDays());
    }

    private DurationUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
