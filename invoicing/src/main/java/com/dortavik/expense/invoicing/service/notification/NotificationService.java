/*
 * Declares the notification operations of the invoicing module: aggregated status digests for
 * estimates, purchase requests and purchase orders, single-entity emails to vendors and approvers,
 * and the creation of scheduled tasks that defer some sends. In NotificationServiceImpl each send
 * builds a request through NotificationUtils and hands it to a shared sender, which skips a null
 * request without error. The methods returning SendEmailResponse are the ones whose implementation
 * throws when the email client returns no response; the void ones ignore the result.
 */
package com.dortavik.expense.invoicing.service.notification;

import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.response.SendEmailResponse;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface NotificationService {

	void sendAggregatedNotification(EstimateStatus estimateStatus, ExpenseType expenseType,
			Map<String, EstimateLiteDTO> estimatesSummary);

	void sendAggregatedNotification(PurchaseRequestStatus status, List<PurchaseRequest> purchaseRequests);

	void sendAggregatedNotification(PurchaseOrderStatus status, List<PurchaseOrder> purchaseRequests);

	/**
	 * Only schedules work: the implementation stores a task whose payload joins the estimate
	 * number and the old status name with a comma, and nothing is sent at call time.
	 */
	void createRejectionNotificationTask(Estimate estimate, EstimateStatus oldStatus);

	/**
	 * Also deferred; the task payload is the estimate number alone.
	 */
	void createVendorNotificationTask(String estimateNumber);

	void sendRejectionNotification(Estimate estimate, EstimateLiteDTO estimatesSummary, EstimateStatus oldStatus);

	void sendVendorNotification(Estimate estimate, EstimateLiteDTO estimatesSummary);

	void sendHardCopyRejection(String vendorName, String estimateNumber, EstimateType estimateType,
			ExpenseType expenseType, String vendorAddressCode, EstimateMatching estimateMatching);

	/**
	 * The implementation gives these parameters other names and passes them by position to its
	 * request builder, so argument order matters; a null spocDetail is rejected with an exception.
	 */
	SendEmailResponse sendRfq(String cause, String providerMail, String folderLink, SpocDetail spocDetail,
			Boolean emailResend, String expenseType, String vendorCode, Long emailCount);

	SendEmailResponse sendRfiNotification(String email, List<AttachmentDto> emailAttachment, List<String> emailTo,
			String entityIdentifier);

	SendEmailResponse sendPrForceCloseNotification(List<String> to, String code, String expenseType,
			String creationDate, String itemCode, String itemName, String quantity, String poCreatedQuantity,
			String closedQuantity, String closer);

	SendEmailResponse sendPoForceCloseNotification(List<String> to, String code, String expenseType,
			String creationDate, String itemCode, String itemName, String quantity, String grnSharedQuantity,
			String closedQuantity, String closer);

	void sendNoteApprovalNotification(Note note);

	void sendNoteRejectionNotification(Note note, EstimateStatus oldStatus);

    void sendPurchaseRequestNotification(PurchaseRequest purchaseRequest, EntityActionLedgerDTO entityAction,
                                         StatusAction action);

    void sendPurchaseApprovalNotification(PurchaseOrder purchaseOrder, Set<String> recipients, byte[] bytes);

    void sendPurchaseOrderNotification(PurchaseOrder purchaseOrder, EntityActionLedgerDTO entityAction,
                                       StatusAction action);

}
