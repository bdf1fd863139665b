/*
 * Keeps a record, per vendor, OU and expense type, of which duration periods are allowed for
 * minimum guarantee, and answers whether a time range is fully covered by them. setAllowed marks
 * one duration period as allowed, inserting a row if none exists. checkAllowed loads all allowed
 * rows and groups their period ids by duration. It then tests each day of the range by converting
 * the day to every duration's period id.
 */
package com.dortavik.expense.billing.service.partner.impl;

import com.dortavik.expense.billing.entity.mysql.bp.MinimumGuaranteeDurationAllowed;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.repository.mysql.partner.MinimumGuaranteeDurationAllowedRepository;
import com.dortavik.expense.billing.service.partner.ChargeAggregationTaskService;
import com.dortavik.expense.billing.service.partner.MinimumGuaranteeDurationAllowedService;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class MinimumGuaranteeDurationAllowedServiceImpl
        implements MinimumGuaranteeDurationAllowedService {

    @Autowired private MinimumGuaranteeDurationAllowedRepository minimumGuaranteeRepository;

    @Autowired private ChargeAggregationTaskService chargeAggregationTaskService;

    @Override
    @Transactional
    public boolean checkAllowed(
            Long fromTimestamp,
            Long toTimestamp,
            String vendorCode,
            String ouCode,
            ExpenseType expenseType) {

        // Only rows flagged allowed are loaded; the map goes from duration to the set of period
        // ids allowed at that granularity.
        Map<Duration, Set<Integer>> durationMap =
                minimumGuaranteeRepository
                        .findByExpenseTypeAndVendorCodeAndOuCodeAndIsAllowed(
                                expenseType, vendorCode, ouCode, true)
                        .stream()
                        .collect(
                                Collectors.groupingBy(
                                        MinimumGuaranteeDurationAllowed::getDuration,
                                        Collectors.mapping(
                                                MinimumGuaranteeDurationAllowed::getDurationId,
                                                Collectors.toSet())));
        AtomicBoolean isContained = new AtomicBoolean(true);
        // Both ends become local day ids, so the time of day is dropped. Equal days give a one-day
        // range, and a reversed range is reported as not allowed.
        Integer from = DurationUtils.getDaysLocalEpoch(fromTimestamp);
        Integer to = DurationUtils.getDaysLocalEpoch(toTimestamp);
        if (from > to) return false;

        // Every day in the range must be covered by an allowed entry of some duration
        IntStream.rangeClosed(from, to)
                .forEach(
                        dayId -> {
                            // A day is covered if any duration has its period id for that day
                            // allowed. For example, if a week period spanning days 10 to 16 is
                            // allowed and day 17 is allowed at NONE, a range from day 15 to 17
                            // returns true, but extending it to day 18 returns false. Iteration
                            // does not stop at the first uncovered day.
                            AtomicBoolean isDayContained = new AtomicBoolean(false);
                            Arrays.stream(Duration.values())
                                    .forEach(
                                            duration -> {
                                                if (durationMap
                                                        .getOrDefault(
                                                                duration, Collections.emptySet())
                                                        .contains(
                                                                mapDayIdToDurationId(
                                                                        duration, dayId)))
                                                    isDayContained.set(true);
                                            });
                            if (!isDayContained.get()) isContained.set(false);
                        });
        return isContained.get();
    }

    @Override
    @Transactional
    public void setAllowed(
            Duration duration,
            Integer durationId,
            String vendorCode,
            String ouCode,
            ExpenseType expenseType) {
        // Either branch ends with the flag set to true. A new row is saved already allowed, while
        // for an existing row the flag is only set on the returned object, with no save call here.
        Optional.ofNullable(
                        minimumGuaranteeRepository
                                .findByExpenseTypeAndVendorCodeAndOuCodeAndDurationAndDurationId(
                                        expenseType, vendorCode, ouCode, duration, durationId))
                .orElseGet(
                        () -> {
                            MinimumGuaranteeDurationAllowed mg =
                                    new MinimumGuaranteeDurationAllowed();
                            mg.setExpenseType(expenseType);
                            mg.setDuration(duration);
                            mg.setDurationId(durationId);
                            mg.setVendorCode(vendorCode);
                            mg.setOuCode(ouCode);
                            mg.setIsAllowed(true);
                            minimumGuaranteeRepository.save(mg);
                            return mg;
                        })
                .setIsAllowed(true);
    }

    /**
     * NONE periods are plain day ids. Other durations map the start-of-day instant of that day to
     * the duration's local epoch period id, which is what checkAllowed compares against the stored
     * ids.
     */
    private int mapDayIdToDurationId(Duration duration, int dayId) {
        if (duration.equals(Duration.NONE)) return dayId;
        else
            return DurationUtils.getDurationLocalEpochId(
                    duration, DurationUtils.getStartOfDayFromDateId(dayId).getMillis());
    }
}
