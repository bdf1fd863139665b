/*
 * Spring-scheduled daily jobs, each making one service call inside its own transaction.
 */
package com.dortavik.expense.payment.schedule;

import com.dortavik.expense.payment.service.impl.PayableEntityService;
import com.dortavik.expense.payment.service.impl.PaymentBatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ExpensePaymentScheduler {

  private static final Logger log = LoggerFactory.getLogger(ExpensePaymentScheduler.class);
  @Autowired
  private PaymentBatchService paymentBatchService;
  @Autowired
  private PayableEntityService payableEntityService;

  /**
   * Runs every day at 06:00 in the IST zone, moving due payment batches to ready for payment.
   */
  @Scheduled(cron = "0 0 6 ? * *", zone = "IST")
  @Transactional
  public void changeStatus() {
    paymentBatchService.markReadyForPayments();
  }

  /**
   * Runs every day at 00:01 in the IST zone, just after midnight, to call updateDueStatus on
   * payable entities.
   */
  @Scheduled(cron = "0 1 0 ? * *", zone = "IST")
  @Transactional
  public void changeDueStatus() {
    payableEntityService.updateDueStatus();
  }
}
