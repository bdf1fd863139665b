/*
 * Scheduled-task handler that sends a rejection email for a purchase request or purchase order. It
 * parses the entity type and code from the context payload, picks the most recent ledger entry
 * that moved the entity to the rejected state, and passes that entry with the loaded entity to the
 * matching NotificationService method, which sends only for the REJECT action it is given here.
 */
package com.dortavik.expense.invoicing.service.notification.impl;

import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.PurchaseRequestService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Comparator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("procurementRejectionHandler")
public class ProcurementRejectionNotificationHandler implements ScheduleTaskHandler<String> {

	@Autowired
	private PurchaseOrderService purchaseOrderService;

	@Autowired
	private PurchaseRequestService purchaseRequestService;

	@Autowired
	private EntityApprovalService entityApprovalService;

	@Autowired
	private NotificationService notificationService;

	@Override
	public String call() {
		UserContext context = UserContext.current();
		Map<String, String> attributes = context.getAttributes();
		// The payload format is TYPE,code, e.g. PURCHASE_ORDER,PO-7; the type must be an exact
		// EntityType constant name or valueOf throws.
		String[] payload = attributes.get("payload").split(",");
		EntityType entity = EntityType.valueOf(payload[0]);
		String code = payload[1];
		// Entries are sorted newest first so findFirst returns the latest rejection; the check
		// uses PurchaseOrderStatus.REJECTED's name for both entity types, and with no match an
		// empty ledger DTO is used instead of failing.
		EntityActionLedgerDTO rejectionLedger = entityApprovalService.getEntityLedger(code, entity.name()).stream()
				.sorted(Comparator.comparing(EntityActionLedgerDTO::getCreatedTimestamp).reversed())
				.filter(ledgerDTO -> ledgerDTO.getToStateCode().equals(PurchaseOrderStatus.REJECTED.name()))
				.findFirst()
				.orElse(new EntityActionLedgerDTO());

		// Any other entity type falls through without sending, and the handler still returns null.
		switch (entity) {
			case PURCHASE_REQUEST:
				notificationService
						.sendPurchaseRequestNotification(purchaseRequestService.getEntityByCode(code), rejectionLedger,
								StatusAction.REJECT);
				break;
			case PURCHASE_ORDER:
				notificationService
						.sendPurchaseOrderNotification(purchaseOrderService.getEntityByCode(code), rejectionLedger,
								StatusAction.REJECT);
				break;
		}
		return null;
	}
}
