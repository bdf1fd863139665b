/*
 * Once a day at 23:30 in the IST zone, creates the day's books for three kinds of expense: fauji
 * books, then security and housekeeping books through the manpower service. All three calls share
 * one day id, and each call runs in its own try block.
 */
package com.dortavik.expense.billing.schedule;

import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.vms.enums.ExpenseType;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BookCreator {

  private static final Logger log = LoggerFactory.getLogger(BookCreator.class);

  @Autowired private FaujiBookService faujiBookService;
  @Autowired private ManpowerBookService manpowerBookService;

  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  @Scheduled(cron = "0 30 23 * * ?", zone = "IST")
  public void generateBooks() {
    // Computed once before the three calls, so every book type is created for the same day even if
    // the run crosses midnight.
    Integer dateId = DurationUtils.getDaysLocalEpoch(DateTime.now().getMillis());
    // Each creation is wrapped separately, so a failure in fauji books is logged and the security
    // and housekeeping books are still attempted; the same holds for each later block.
    try {
      faujiBookService.createBooks(dateId);
    } catch (Exception e) {
      log.info(
          "Failed to create fauji books for {}, with exception {}",
          DateTime.now(),
          ExceptionUtils.getFullStackTrace(e));
    }
    try {
      manpowerBookService.createBooks(ExpenseType.SECURITY, dateId);
    } catch (Exception e) {
      log.info(
          "Failed to create security books for {}, with exception {}",
          DateTime.now(),
          ExceptionUtils.getFullStackTrace(e));
    }
    try {
      manpowerBookService.createBooks(ExpenseType.HOUSEKEEPING, dateId);
    } catch (Exception e) {
      log.info(
          "Failed to create housekeeping books for {}, with exception {}",
          DateTime.now(),
          ExceptionUtils.getFullStackTrace(e));
    }
  }
}
