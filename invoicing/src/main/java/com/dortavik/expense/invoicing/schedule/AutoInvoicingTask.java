/*
 * Two scheduled jobs that drive automatic invoicing through EstimateService. A daily job passes
 * today's day of month and an end-of-month flag to EstimateService.triggerAutoInvoicing. A second
 * job runs every two hours, loads AutoInvoiceRequest documents from MongoDB that failed marking or
 * publishing and have been retried fewer than five times, and submits each one again.
 */
package com.dortavik.expense.invoicing.schedule;

import com.dortavik.expense.invoicing.entity.mongo.AutoInvoiceRequest;
import com.dortavik.expense.invoicing.enums.AutoInvoiceRequestStatus;
import com.dortavik.expense.invoicing.repository.mongo.AutoInvoiceRequestRepository;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.utils.Constants;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoInvoicingTask {

  private static final Logger log = LoggerFactory.getLogger(AutoInvoicingTask.class);

  private final EstimateService estimateService;

  private final AutoInvoiceRequestRepository invoiceRequestRepository;

  @Autowired
  public AutoInvoicingTask(
      EstimateService estimateService,
      AutoInvoiceRequestRepository invoiceRequestRepository) {
    this.estimateService = estimateService;
    this.invoiceRequestRepository = invoiceRequestRepository;
  }

  /**
   * Runs daily at 02:00 in the IST zone.
   */
  @Scheduled(cron = "0 0 2 * * ?", zone = "IST")
  public void triggerAutoInvoicing() {
    // The day of month is read in Constants.IST, so it does not depend on the server's default
    // zone.
    DateTime.Property dayProperty = DateTime.now().withZone(Constants.IST).dayOfMonth();
    int triggerDay = dayProperty.get();
    Boolean endOfMonth = Boolean.FALSE;
    // getMaximumValue is the length of the current month. On 30 April both are 30 and endOfMonth
    // is true; in a leap-year February it becomes true only on the 29th.
    if (triggerDay == dayProperty.getMaximumValue()) {
      endOfMonth = Boolean.TRUE;
    }
    estimateService.triggerAutoInvoicing(triggerDay, endOfMonth);
  }

  /**
   * Two hours, counted from the end of the previous run, so runs never overlap.
   */
  @Scheduled(fixedDelay = 2 * 60 * 60 * 1000)
  public void retryAutoFailedAutoInvoicing() {
    // Only requests in MARK_AUTO_INVOICE_FAILED or PUBLISH_FAILED whose retryCount is below 5 are
    // picked up.
    List<AutoInvoiceRequest> autoInvoiceRequests =
        invoiceRequestRepository.findByStatusIsInAndRetryCountLessThan(
            Arrays.asList(AutoInvoiceRequestStatus.MARK_AUTO_INVOICE_FAILED,
                AutoInvoiceRequestStatus.PUBLISH_FAILED), 5);
    if (CollectionUtils.isNotEmpty(autoInvoiceRequests)) {
      // Requests are handled one at a time; an exception from one of them ends the loop for this
      // run.
      for(AutoInvoiceRequest autoInvoiceRequest : autoInvoiceRequests) {
        estimateService.doTriggerForAutoInvoiceRequest(autoInvoiceRequest);
      }
    }
  }
}
