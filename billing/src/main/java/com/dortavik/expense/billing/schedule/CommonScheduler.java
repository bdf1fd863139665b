/*
 * Runs daily at 00:30 in the IST zone and asks the fuel billing term service to mark terms expired
 * as of the start of the current IST day, then logs how many it marked.
 */
package com.dortavik.expense.billing.schedule;

import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.service.fuel.FuelBillingTermService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CommonScheduler {

  private static final Logger log = LoggerFactory.getLogger(CommonScheduler.class);

  @Autowired FuelBillingTermService fuelBillingTermService;

  @Scheduled(cron = "0 30 0 * * ?", zone = "IST")
  public void expireFuelBillingTerms() {
    // Start of the IST day in millis: a run at 00:30 IST passes that same day's 00:00 IST.
    Integer expiredCount =
        fuelBillingTermService.markExpireFuelBillingTerm(
            DateTime.now().withZone(DurationConstants.IST).withTimeAtStartOfDay().getMillis());
    log.info("number of contract marked expired: {}", expiredCount);
  }
}
