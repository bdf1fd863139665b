/*
 * Runs as a scheduled task that creates the PDF for one purchase order and completes its approval.
 * call() reads the order code from the "payload" attribute of the current UserContext.
 * generatePdfForEstimate then loads the order, checks that it is waiting for PDF creation, and
 * fetches vendor and site details through the vendor client with a cached bearer token. It then
 * gathers the recipient emails, renders and uploads the PDF, emails it, and finally records the
 * uploaded URL and marks the order approved. Every lookup failure throws ExpenseInvoicingException
 * before any PDF is made; only the email step may fail without stopping the task.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.PdfGenerationService;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSpocDTO;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("purchaseOrderPdfCreationHandler")
public class PurchaseOrderPdfCreationHandler implements ScheduleTaskHandler<String> {

  @Autowired private PurchaseOrderService purchaseOrderService;

  @Autowired private ICacheFactory cacheFactory;

  @Autowired private VMSClient vmsClient;

  @Autowired private PdfGenerationService pdfGenerationService;

  @Autowired private NotificationService notificationService;

  /**
   * The task's result carries nothing, so null is returned; all the work is the side effects of
   * generatePdfForEstimate.
   */
  @Override
  public String call() {
    UserContext context = UserContext.current();
    Map<String, String> attributes = context.getAttributes();
    // The payload attribute is taken to be the purchase order code itself.
    String payload = attributes.get("payload");
    generatePdfForEstimate(payload);
    return null;
  }

  private void generatePdfForEstimate(String purchaseOrderCode) {
    PurchaseOrderResponseDTO purchaseOrder = purchaseOrderService.getByCode(purchaseOrderCode);
    if (purchaseOrder == null) {
      throw new ExpenseInvoicingException("Purchase Order[" + purchaseOrderCode + "] not found");
    }
    // Only orders in PENDING_PDF_CREATION are processed; a task for an order in any other status
    // stops here before any remote call or PDF generation.
    if (!purchaseOrder.getStatus().equals(PurchaseOrderStatus.PENDING_PDF_CREATION)) {
      throw new ExpenseInvoicingException("Invalid Purchase Order[" + purchaseOrderCode + "]");
    }
    // The bearer token comes from the cache factory and is fetched again for each remote call
    // below.
    Response<VendorDTO> vendorResponse =
        vmsClient.getVendorDetails(cacheFactory.getBearerToken(), purchaseOrder.getVendorCode());
    if (vendorResponse == null
        || vendorResponse.getResponse() == null
        || vendorResponse.getResponse().getVendorBasicDetails() == null) {
      throw new ExpenseInvoicingException(
          Integer.valueOf(ResponseStatus.BAD_REQUEST.getErrorCode()), "Vendor details not found.");
    }
    // The vendor address code is colon-separated and index 1 is the site code, e.g. "V12:S34"
    // gives "S34"; a code with no colon splits into one element, so index 1 throws
    // ArrayIndexOutOfBoundsException.
    String[] vendorAddressCodeParts = purchaseOrder.getVendorAddressCode().split(":");
    String siteCode = vendorAddressCodeParts[1];
    Response<SiteDTO> siteDTOResponse =
        vmsClient.getSiteDetails(cacheFactory.getBearerToken(), siteCode);
    if (siteDTOResponse == null || siteDTOResponse.getResponse() == null) {
      throw new ExpenseInvoicingException(
          "Unable to find site details for site code[" + siteCode + "]");
    }
    VendorDTO vendorDTO = vendorResponse.getResponse();
    SiteDTO siteDTO = siteDTOResponse.getResponse();
    // Only site expense entries whose expense type equals the type that the cache maps this
    // order's expense component to are kept. Their SPOC lists are flattened to emails, and the Set
    // drops duplicates.
    Set<String> spocEmails =
        siteDTO.getSiteExpenseDTOs().stream()
            .filter(
                siteExpenseDTO ->
                    siteExpenseDTO
                        .getExpenseType()
                        .equals(
                            cacheFactory.getExpenseType(purchaseOrder.getExpenseComponent())))
            .flatMap(siteExpenseDTO -> siteExpenseDTO.getSiteSpocs().stream())
            .map(VendorSpocDTO::getEmail)
            .collect(Collectors.toSet());
    // The makers of the related purchase request join the same set, so an address that is both a
    // SPOC and a maker receives only one mail.
    spocEmails.addAll(purchaseOrderService.getPurchaseRequestMakers(purchaseOrderCode));
    // The PDF bytes are generated once and reused both for the upload and for the email
    // attachment.
    byte[] pdf = pdfGenerationService.generatePurchaseOrderPdf(purchaseOrder, vendorDTO, siteDTO);
    String estimateUrl = pdfGenerationService.uploadPurchaseOrder(purchaseOrder, pdf);

    // The notification service takes the persisted entity rather than the response DTO, so the
    // order is loaded again by code.
    PurchaseOrder po = purchaseOrderService.getEntityByCode(purchaseOrderCode);
    // A failure while sending is only logged, so the URL is still stored and the order is still
    // approved even when no mail went out.
    try {
      notificationService.sendPurchaseApprovalNotification(po, spocEmails, pdf);
    } catch (Exception e) {
      log.error("Exception in sending email for po {} ", purchaseOrder.getCode());
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
    }
    // This runs last, after the upload has returned its URL, so the approval step always records
    // the location of the file that was just uploaded.
    purchaseOrderService.upsertUrlEntryAndMarkApproved(purchaseOrder.getCode(), estimateUrl);
  }
}
