/*
 * Implements NotificationService by turning domain objects into SendEmailRequest objects through
 * NotificationUtils and sending them through NotificationClient under the EXPENSE_INVOICING
 * source. Vendor-facing sends for estimates and notes first check status order and the vendor's
 * settings, optionally add an approval link, and require prepared attachments. The two
 * task-creation methods only store ScheduleTask records for handlers that send later. Sends go
 * through doSend, which ignores the result, or doSendAndSaveResult, which returns it and throws
 * when it is null; both drop null requests and, with the dev-team flag on, replace the recipients.
 */
package com.dortavik.expense.invoicing.service.notification.impl;

import com.google.common.collect.Lists;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.NotificationClient;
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
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.EstimateUrlService;
import com.dortavik.expense.invoicing.service.EstimateVendorKeyService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.utils.NotificationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.notification.common.response.SendEmailResponse;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class NotificationServiceImpl implements NotificationService {

	private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

	@Autowired
	private NotificationClient notificationClient;

	@Autowired
	private NotificationUtils notificationUtils;

	@Autowired
	private ScheduleTaskService scheduleTaskService;

	@Autowired
	private VmsClientService vmsClientService;

	@Autowired
	private ICacheFactory cacheFactory;

	@Autowired
	private EstimateVendorKeyService estimateVendorKeyService;

	@Autowired
	private EstimateUrlService estimateUrlService;

	/**
	 * When true, every outgoing email's To list is replaced by devTeamNotificationEmail, so the
	 * real recipients receive nothing.
	 */
	@Value("${dev.team.notification.enabled}")
	private boolean devTeamNotificationEnabled;

	/**
	 * Comma-separated list used only when the flag above is true; it is split without trimming.
	 */
	@Value("${dev.team.notification.email}")
	private String devTeamNotificationEmail;

	@Override
	public void sendAggregatedNotification(EstimateStatus status, ExpenseType expenseType,
			Map<String, EstimateLiteDTO> estimateLiteMap) {
		// No attachments are sent with estimate digests; a null request from the builder means
		// nothing is sent.
		SendEmailRequest emailRequest = notificationUtils.generateEmailRequest(expenseType, status, estimateLiteMap);
		doSend(emailRequest, null);
	}

	@Override
	public void sendAggregatedNotification(PurchaseRequestStatus status, List<PurchaseRequest> purchaseRequests) {
		// A null or empty list returns early; status itself must be non-null for the log call.
		if (CollectionUtils.isEmpty(purchaseRequests)) {
			log.info("No PR in status {}", status.getStr());
			return;
		}
		// Groups by the status each request moves to next, which depends on its current status,
		// total amount and expense nature, so one call can cover several target statuses.
		Map<PurchaseRequestStatus, List<PurchaseRequest>> requestMap = purchaseRequests.stream()
				.collect(Collectors.groupingBy(pr -> pr.getStatus().getNextStatus(pr.getTotalAmount(),
						pr.getExpenseNature())));
		requestMap.keySet()
				.forEach(toStatus -> {
					// Within one target status, requests are grouped again by the approver CN
					// their current status yields for their department and line of business, and
					// one email goes to each group. E.g. five requests splitting into two target
					// statuses, with two and one approver groups, produce three emails.
					Map<String, List<PurchaseRequest>> map = requestMap.get(toStatus)
							.stream()
							.collect(Collectors.groupingBy(pr ->
									pr.getStatus()
											.getApproverCn(pr.getDepartment(),
													pr.getLineOfBusiness())));
					map.keySet()
							.forEach(groupCn -> {
								SendEmailRequest emailRequest = notificationUtils.generatePREmailRequest(status,
										toStatus,
										map.get(groupCn), groupCn);
								doSend(emailRequest, null);
							});

				});
    }

	@Override
	public void sendAggregatedNotification(PurchaseOrderStatus status, List<PurchaseOrder> purchaseRequests) {
		// Unlike the purchase request overload there is no empty-list check here; an empty or null
		// list goes to the builder as is.
		SendEmailRequest emailRequest = notificationUtils.generatePOEmailRequest(status, purchaseRequests);
		doSend(emailRequest, null);
	}

	@Override
	public void createRejectionNotificationTask(Estimate estimate, EstimateStatus oldStatus) {
		ScheduleTask scheduleTask = new ScheduleTask();
		scheduleTask.setTaskType(TaskType.EXPENSE_INVOICE_NOTIFICATION);
		scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
		// The named bean handles the task later; the payload joins number and old status with a
		// comma, e.g. INV-9 and PENDING_VENDOR_APPROVAL become INV-9,PENDING_VENDOR_APPROVAL, so
		// the handler must split on the comma.
		scheduleTask.setHandlerClass("rejectionNotificationHandler");
		scheduleTask.setPayload(estimate.getEstimateNumber().concat(",").concat(oldStatus.name()));
		// Only persists the task; no email is sent during this call.
		scheduleTaskService.create(scheduleTask);
	}

	@Override
	public void createVendorNotificationTask(String estimateNumber) {
		ScheduleTask scheduleTask = new ScheduleTask();
		scheduleTask.setTaskType(TaskType.EXPENSE_INVOICE_NOTIFICATION);
		scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
		scheduleTask.setHandlerClass("vendorNotificationHandler");
		// The payload is the bare estimate number.
		scheduleTask.setPayload(estimateNumber);
		scheduleTaskService.create(scheduleTask);
	}

	@Override
	public void sendRejectionNotification(Estimate estimate, EstimateLiteDTO estimatesSummary,
			EstimateStatus oldStatus) {
		SendEmailRequest emailRequest =
				notificationUtils.generateEmailRequest(estimate, estimatesSummary, oldStatus);
		doSend(emailRequest, null);
	}

	@Override
	public void sendVendorNotification(Estimate estimate, EstimateLiteDTO estimatesSummary) {
		// Statuses ordered before PENDING_VENDOR_APPROVAL are too early for a vendor email, so the
		// method logs and returns without sending.
		if (estimate.getStatus().getOrder() < EstimateStatus.PENDING_VENDOR_APPROVAL.getOrder()) {
			log.error("Estimate {} is at status {}. Aborting vendor notification",
					estimate.getEstimateNumber(), estimate.getStatus());
			return;
		}
		String url = null;
		VendorSettingDTO vendorSettingDTO = vmsClientService
				.getVendorSetting(estimate.getVendorCode(), estimate.getExpenseType());
		// Vendor settings are fetched per vendor code and expense type; with email disabled the
		// send is skipped with only an info log.
		if (!vendorSettingDTO.getVendorEmailEnabled()) {
			log.info("Vendor Notifications disabled for {} expense {}",
					estimate.getVendorCode(), estimate.getExpenseType());
			return;
		}
		// The approval link is created only when vendor approval is enabled; otherwise url stays
		// null, and the same flag is passed to the builder alongside it.
		if (vendorSettingDTO.getVendorApprovalEnabled()) {
			url = estimateVendorKeyService
					.generateVendorApprovalUrl(estimate.getEstimateNumber(), EntityType.INVOICE);
		}
		Set<String> spocEmails = vmsClientService
				.getVendorSpocEmails(estimate.getVendorCode(), estimate.getExpenseType());

		List<AttachmentDto> attachments =
				estimateUrlService.getMailAttachments(estimate.getEstimateNumber(), EstimateType.INVOICE);
		// At least two attachments must be ready; with zero or one this throws
		// ExpenseInvoicingException, so the send fails rather than going out incomplete.
		if (CollectionUtils.isEmpty(attachments) || attachments.size() < 2) {
			throw new ExpenseInvoicingException("Attachments are not prepared");
		}

		SendEmailRequest emailRequest =
				notificationUtils.generateEmailRequest(estimate, vendorSettingDTO.getVendorApprovalEnabled(),
						spocEmails, url);
		log.info("Sending notification to vendor {}", estimate.getEstimateNumber());
		doSend(emailRequest, attachments);
	}

	@Override
	public void sendHardCopyRejection(String vendorName, String entityIdentifier, EstimateType estimateType,
			ExpenseType expenseType, String vendorAddressCode, EstimateMatching estimateMatching) {
		// Every exception, including a failed vendor lookup or send, is caught and logged, so
		// callers are never told whether the hard-copy rejection went out.
		try {
			List<String> toList = vmsClientService.getVendorEmails(vendorAddressCode, expenseType);
			SendEmailRequest emailRequest =
					notificationUtils
							.generateHardCopyRejectedEmailRequest(vendorName, entityIdentifier, estimateMatching,
									toList);
			List<AttachmentDto> attachments =
					estimateUrlService.getMailAttachments(entityIdentifier, estimateType);
			doSend(emailRequest, attachments);
		} catch (Exception e) {
			log.error("Error occurred while sending email: {}", ExceptionUtils.getFullStackTrace(e));
		}
	}

	@Override
	public SendEmailResponse sendRfq(String email, String code, String hyperlink, SpocDetail spocDetail,
			Boolean duplicate, String expenseType, String vendorName, Long cutoffDate) {
		// A missing SPOC fails fast, before any request is built.
		if (spocDetail == null) {
			throw new ExpenseInvoicingException("No spoc provided");
		}
		SendEmailRequest emailRequest =
				notificationUtils
						.generateRfqEmailRequest(email, code, hyperlink, spocDetail, duplicate, expenseType,
								vendorName, cutoffDate);
		// Uses the sender that returns the client response and throws if it is null, so the caller
		// always gets a non-null response or an exception.
		return doSendAndSaveResult(emailRequest, Collections.emptyList());
	}

	@Override
	public SendEmailResponse sendRfiNotification(String stringRemarks, List<AttachmentDto> attachments,
			List<String> emailTo, String code) {
		SendEmailRequest emailRequest =
				notificationUtils.generateRfiEmailRequest(stringRemarks, attachments, emailTo, code);
		// The same attachment list is given to the builder and then set on the request by the
		// sender, which overwrites whatever the builder set.
		return doSendAndSaveResult(emailRequest, attachments);
	}

	@Override
	public SendEmailResponse sendPrForceCloseNotification(List<String> emailTo, String entityCode,
			String expenseType, String creationDate, String itemCode, String itemName, String approvedQuantity,
			String poCreatedQuantity, String closedQuantity, String closer) {
		SendEmailRequest emailRequest =
				notificationUtils.generatePrForceCloseEmailRequest(emailTo, entityCode, expenseType, creationDate,
						itemCode, itemName,
						approvedQuantity, poCreatedQuantity, closedQuantity, closer);
		return doSendAndSaveResult(emailRequest, Collections.emptyList());
	}

	@Override
	public SendEmailResponse sendPoForceCloseNotification(List<String> emailTo, String entityCode,
			String expenseType, String creationDate, String itemCode, String itemName,
			String orderedQuantity, String grnSharedQuantity, String closedQuantity, String closer) {
		SendEmailRequest emailRequest =
				notificationUtils
						.generatePoForceCloseEmailRequest(emailTo, entityCode, expenseType, creationDate,
								itemCode, itemName, orderedQuantity, grnSharedQuantity, closedQuantity, closer);
		return doSendAndSaveResult(emailRequest, Collections.emptyList());
	}

	@Override
	public void sendNoteApprovalNotification(Note note) {
		// Same gate as sendVendorNotification, applied to the note's status order, but logged as a
		// warning.
		if (note.getStatus().getOrder() < EstimateStatus.PENDING_VENDOR_APPROVAL.getOrder()) {
			log.warn("Note {} is at status {}. Aborting vendor notification",
					note.getNoteNumber(), note.getStatus());
			return;
		}
		String url = null;
		VendorSettingDTO vendorSettingDTO = vmsClientService
				.getVendorSetting(note.getVendorCode(), note.getExpenseType());
		if (!vendorSettingDTO.getVendorEmailEnabled()) {
			log.info("Vendor Notifications disabled for {} expense {}",
					note.getVendorCode(), note.getExpenseType());
			return;
		}
		if (vendorSettingDTO.getVendorApprovalEnabled()) {
			// The key is created for the note number under EntityType.NOTE, where estimates use
			// EntityType.INVOICE.
			url = estimateVendorKeyService.generateVendorApprovalUrl(note.getNoteNumber(), EntityType.NOTE);
		}
		Set<String> spocEmails = vmsClientService
				.getVendorSpocEmails(note.getVendorCode(), note.getExpenseType());

		List<AttachmentDto> attachments =
				estimateUrlService.getMailAttachments(note.getNoteNumber(), EstimateType.NOTE);
		// Same two-attachment minimum as for estimates; the exception propagates to the caller.
		if (CollectionUtils.isEmpty(attachments) || attachments.size() < 2) {
			throw new ExpenseInvoicingException("Attachments are not prepared");
		}

		SendEmailRequest emailRequest =
				notificationUtils.generateNoteEmailRequest(note, vendorSettingDTO.getVendorApprovalEnabled(),
						spocEmails, url);
		doSend(emailRequest, attachments);
	}

	@Override
	public void sendNoteRejectionNotification(Note note, EstimateStatus oldStatus) {
		// No status or vendor-setting checks are made for note rejections, and no attachments are
		// sent.
		SendEmailRequest emailRequest = notificationUtils.generateNoteEmailRequest(note, oldStatus);
		doSend(emailRequest, null);
	}

    @Override
    public void sendPurchaseRequestNotification(PurchaseRequest purchaseRequest,
                                                EntityActionLedgerDTO entityAction, StatusAction action) {
	    // Only the REJECT action sends; every other action is a no-op.
	    if (action == StatusAction.REJECT) {
		    SendEmailRequest emailRequest =
			    notificationUtils.generatePREmailRequest(purchaseRequest, entityAction);
		    doSend(emailRequest, null);
	    }
    }

    @Override
    public void sendPurchaseApprovalNotification(PurchaseOrder purchaseOrder, Set<String> recipients, byte[] pdf) {
	    // Creates a vendor key for the order code and passes only its key string to the email
	    // builder.
	    String urlKey = estimateVendorKeyService.createKey(purchaseOrder.getCode(), EntityType.PURCHASE_ORDER)
		    .getKey();
	    SendEmailRequest emailRequest = notificationUtils
		    .generatePOApprovalEmailRequest(purchaseOrder, recipients, urlKey);
	    // The given PDF bytes become the sole attachment, named after the order code, e.g. PO-7
	    // gives PO-7.pdf.
	    AttachmentDto attachmentDto = new AttachmentDto();
	    attachmentDto.setData(pdf);
	    attachmentDto.setName(purchaseOrder.getCode().concat(".pdf"));
	    attachmentDto.setType("application/pdf");
	    doSend(emailRequest, Collections.singletonList(attachmentDto));
    }

    @Override
    public void sendPurchaseOrderNotification(PurchaseOrder purchaseOrder,
                                              EntityActionLedgerDTO entityAction, StatusAction action) {
	    // As for purchase requests, only REJECT produces an email.
	    if (action == StatusAction.REJECT) {
		    SendEmailRequest emailRequest =
			    notificationUtils.generatePOEmailRequest(purchaseOrder, entityAction);
		    doSend(emailRequest, null);
	    }
    }

    /**
     * Shared fire-and-forget sender: the client response is discarded, so a failed send is visible
     * only if the client throws.
     */
    private void doSend(SendEmailRequest emailRequest, List<AttachmentDto> attachments) {
		if (emailRequest == null) {
			return;
		}
		// Overwrites any attachment list the builder set, including with null when the caller
		// passes null.
		emailRequest.setAttachmentList(attachments);
		if (devTeamNotificationEnabled) {
			// With the flag on, a configured value such as a,b becomes the two recipients a and b,
			// replacing the original To list.
			emailRequest.setTo(Lists.newArrayList(devTeamNotificationEmail.split(",")));
		}
		notificationClient.sendEmail("EXPENSE_INVOICING", emailRequest);
	}

	/**
	 * Same preparation as doSend, but a null response from the client is treated as failure and
	 * raised with the request's text, while a null request returns null instead of throwing.
	 */
	private SendEmailResponse doSendAndSaveResult(SendEmailRequest emailRequest, List<AttachmentDto> attachments) {
		if (emailRequest == null) {
			return null;
		}
		emailRequest.setAttachmentList(attachments);
		if (devTeamNotificationEnabled) {
			emailRequest.setTo(Lists.newArrayList(devTeamNotificationEmail.split(",")));
		}
		SendEmailResponse response = notificationClient.sendEmail("EXPENSE_INVOICING", emailRequest);
		if (response == null) {
			throw new ExpenseInvoicingException("Email Request failed : " + emailRequest.toString());
		}
		return response;
	}
}
