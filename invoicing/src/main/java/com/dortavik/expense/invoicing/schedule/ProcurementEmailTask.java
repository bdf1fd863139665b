/*
 * Three jobs share a schedule of 09:00 and 17:00 IST each day. Two of them walk every status
 * flagged as pending approval, one for purchase requests and one for purchase orders, and send a
 * single aggregated notification per status that has any records. The third reads the approval
 * ledger of each purchase order waiting for vendor approval and approves it through
 * PurchaseOrderService once it has waited more than three days. All three fire at the same times,
 * and Spring does not fix the order in which they run.
 */
package com.dortavik.expense.invoicing.schedule;

import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.PurchaseRequestService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component
public class ProcurementEmailTask {

  private static final Logger log = LoggerFactory.getLogger(ProcurementEmailTask.class);

  @Autowired
  private PurchaseOrderService purchaseOrderService;

  @Autowired
  private PurchaseRequestService purchaseRequestService;

  @Autowired
  private NotificationService notificationService;

  @Autowired
  private EntityApprovalService entityApprovalService;

  /**
   * Second 0, minute 0, hours 9 and 17, every day, in the IST zone.
   */
  @Scheduled(cron = "0 0 9,17 * * *", zone="IST")
  public void sendPurchaseRequestNotifications() {
    log.info("running task for sending purchase request notifications");
    // Only statuses whose isPendingApprovalStatus is true are visited.
    Arrays.stream(PurchaseRequestStatus.values()).filter(PurchaseRequestStatus::isPendingApprovalStatus).forEach( status -> {
      List<PurchaseRequest> prList = purchaseRequestService.getByStatus(status);
      // Statuses with no purchase requests send no notification.
      if (!CollectionUtils.isEmpty(prList)) {
        notificationService.sendAggregatedNotification(status, purchaseRequestService.getByStatus(status));
      }
    });
  }

  @Scheduled(cron = "0 0 9,17 * * *", zone="IST")
  public void autoApprovePO() {
    log.info("running task for sending purchase order approval");
    // For each order, the ledger entries are sorted newest first, so findFirst returns the latest
    // move into PENDING_VENDOR_APPROVAL. If there is none, an empty EntityActionLedgerDTO supplies
    // the timestamp, and the null check below skips the order when that timestamp is null.
    purchaseOrderService.getByStatus(PurchaseOrderStatus.PENDING_VENDOR_APPROVAL).forEach( purchaseOrder -> {
      Long emailDate = entityApprovalService.getEntityLedger(purchaseOrder.getCode(), "PURCHASE_ORDER")
              .stream()
              .sorted(Comparator.comparing(EntityActionLedgerDTO::getCreatedTimestamp).reversed())
              .filter( ledgerDTO -> ledgerDTO.getToStateCode().equals(PurchaseOrderStatus.PENDING_VENDOR_APPROVAL.name()))
              .findFirst()
              .orElse(new EntityActionLedgerDTO()).getCreatedTimestamp();

      // approve once the order has been pending vendor approval for more than 3 days
      if (emailDate!=null && new DateTime(emailDate).plusDays(3).getMillis() < System.currentTimeMillis()) {
        // An exception while approving one order stops the forEach for the orders after it.
        purchaseOrderService.performStatusAction(StatusAction.APPROVE, purchaseOrder.getCode(), "");
      }
    });
  }

  /**
   * Unlike the two jobs above, this one runs inside a single transaction opened by Spring's proxy
   * around the whole method.
   */
  @Scheduled(cron = "0 0 9,17 * * *", zone="IST")
  @Transactional
  public void sendPurchaseOrderNotifications() {
    log.info("running task for sending purchase order notifications");
    Arrays.stream(PurchaseOrderStatus.values()).filter(PurchaseOrderStatus::isPendingApprovalStatus).forEach( status -> {
      List<PurchaseOrder> poList = purchaseOrderService.getByStatus(status);
      if (!CollectionUtils.isEmpty(poList)) {
        // Statuses with no purchase orders send no notification.
        notificationService.sendAggregatedNotification(status, purchaseOrderService.getByStatus(status));
      }
    });
  }
}
