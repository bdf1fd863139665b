/*
 * Monthly, extends rent books for each active rent billing term over a window. The window runs
 * from the later of now and the term's possession date (or its effective date when there is none)
 * to the earlier of its expiry and a cap RENT_MAX_MONTHS_ADVANCE months ahead. Terms whose window
 * is empty are skipped.
 */
package com.dortavik.expense.billing.schedule;

import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.service.rent.RentBillingTermService;
import com.dortavik.expense.billing.utils.Constants;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RentBookTask {

  private static final Logger log = LoggerFactory.getLogger(RentBookTask.class);

  @Autowired private RentBillingTermService rentBillingTermService;

  // Will run every 1st of every month.
  @Locks({@Lock(ns = LockNamespace.SCHEDULE_TASK, timeoutInSeconds = 0, key = "#{#source}")})
  @Scheduled(cron = "0 5 0 1 * ?")
  public void extendBooksForAllActiveContracts() {
    log.info("running task for extending rent books for all active contracts.");
    List<RentBillingTerm> activeTerms = rentBillingTermService.getActiveContracts();
    activeTerms.forEach(
        activeTerm -> {
          try {
            Long toDate = activeTerm.getExpiryDate();
            // The cap is the day before the first of the month RENT_MAX_MONTHS_ADVANCE months
            // ahead, at IST midnight; with an advance of 3 and a run in March, it is 1 June minus
            // one day, 31 May.
            Long maxToDate =
                DateTime.now()
                    .withZone(DurationConstants.IST)
                    .withDayOfMonth(1)
                    .withMillisOfDay(0)
                    .plusMonths(Constants.RENT_MAX_MONTHS_ADVANCE)
                    .minusDays(1)
                    .getMillis();
            if (toDate > maxToDate) {
              toDate = maxToDate;
            }
            Long fromDate = activeTerm.getEffectiveDate();
            if (activeTerm.getPossessionDate() != null) {
              fromDate = activeTerm.getPossessionDate();
            }
            // Books are never extended into the past: an earlier start is moved up to the current
            // time.
            if (fromDate < DateTime.now().getMillis()) {
              fromDate = DateTime.now().getMillis();
            }
            // Returning here skips only this term, including its debug log; the forEach continues
            // with the next.
            if (fromDate > toDate) {
              return;
            }
            rentBillingTermService.extendBooksFromDate(fromDate, toDate, activeTerm.getId());
          } catch (Exception ex) {
            log.error(
                "rent books schedule task something went wrong {}.",
                ExceptionUtils.getFullStackTrace(ex));
          }
          log.debug("rent books updated");
        });
  }
}
