/*
 * On the first of each month, books month-end provisions for the previous month for each expense
 * type listed in the provision constants. For each of those types except fuel, it also runs the
 * unapproved change log.
 */
package com.dortavik.expense.billing.schedule;

import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * It will create booking for provision cost .
 *
 */
@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ProvisionScheduler {

  private static final Logger log = LoggerFactory.getLogger(ProvisionScheduler.class);

  private final ProvisionService provisionService;

  // 00.05 on 1st of every month
  @Scheduled(
      cron = "0 5 0 1 * ?",
      zone = "IST")
  @Transactional
  public void createMonthEndProvision() {
    log.info("Starting month end provision scheduler");
    // Stepping back one day from a run on the 1st lands on the last day of the previous month, so
    // a run on 1 March yields February's month id.
    Integer month = DurationUtils.getMonthLocalEpoch(DateTime.now().minusDays(1).getMillis());
    Arrays.stream(ExpenseType.values())
        .forEach(
            expenseType -> {
              if (Constants.PROVISION_EXPENSES.contains(expenseType)) {
                provisionService.monthEndBooksProvision(month, expenseType);
                // No try block surrounds these calls, so an exception for one type ends the loop
                // and the remaining types are not processed in that run.
                if (!ExpenseType.FUEL.equals(expenseType)) {
                  provisionService.unapprovedChangeLog(month, expenseType);
                }
              }
            });
  }
}
