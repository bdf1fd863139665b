/*
 * A scheduled-task handler builds the PDF for one estimate and records its URL. call takes the
 * estimate number from the "payload" attribute of the current UserContext. generatePdfForEstimate
 * loads the estimate, then fetches vendor and site details from VMSClient using the cached bearer
 * token. It derives payment details from the site, passes everything to PdfGenerationService to
 * generate and upload, and upserts the returned URL as an INVOICE entry. A missing estimate,
 * vendor or site aborts with ExpenseInvoicingException before any upload.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.EstimateUrlService;
import com.dortavik.expense.invoicing.service.PdfGenerationService;
import com.dortavik.expense.invoicing.utils.VendorUtils;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "estimatePdfCreationHandler")
public class EstimatePdfCreationHandler implements ScheduleTaskHandler<String> {

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private VMSClient vmsClient;

  @Autowired
  private PdfGenerationService pdfGenerationService;

  @Autowired
  private EstimateUrlService estimateUrlService;


  @Override
  public String call() throws Exception {
    UserContext userContext = UserContext.current();
    Map<String, String> attributes = userContext.getAttributes();
    String payload  = attributes.get("payload");
    // Here the payload is the bare estimate number, not JSON.
    generatePdfForEstimate(payload);
    return null;
  }

  private void generatePdfForEstimate(String estimateNumber) {
    Estimate estimate = estimateService.getByEstimateNumber(estimateNumber, true);
    if (estimate == null) {
      throw new ExpenseInvoicingException("Estimate[" + estimateNumber + "] not found");
    }
    Response<VendorDTO> vendorResponse = vmsClient
        .getVendorDetails(cacheFactory.getBearerToken(), estimate.getVendorCode());
    // No response, an empty body or missing basic details each raise BAD_REQUEST.
    if (vendorResponse == null || vendorResponse.getResponse() == null
        || vendorResponse.getResponse().getVendorBasicDetails() == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Vendor details not found.");
    }
    // The vendor address code is split on colons and the second part is used as the site code, so
    // "V1:S9" gives "S9"; a code with no colon throws ArrayIndexOutOfBoundsException.
    String[] vendorAddressCodeParts = estimate.getVendorAddressCode()
        .split(":");
    String siteCode = vendorAddressCodeParts[1];
    Response<SiteDTO> siteDTOResponse = vmsClient
        .getSiteDetails(cacheFactory.getBearerToken(), siteCode);
    // Unlike the vendor check, this exception carries no status code.
    if (siteDTOResponse == null || siteDTOResponse.getResponse() == null) {
      throw new ExpenseInvoicingException("Unable to find site details for site code[" +
          siteCode + "]");
    }
    VendorDTO vendorDTO = vendorResponse.getResponse();
    SiteDTO siteDTO = siteDTOResponse.getResponse();
    // Payment details are chosen from the site according to the estimate's expense type.
    PaymentDetailDTO vendorPaymentDetailDTO = VendorUtils.getVendorPaymentDetails(siteDTO,
        estimate.getExpenseType());
    String estimateUrl = pdfGenerationService.generateInvoiceAndUpload(estimate, vendorDTO,
        siteDTO, vendorPaymentDetailDTO, estimate.getVendorStateCode());
    // Runs only after generation and upload return, so a failure there leaves the URL entry
    // unchanged.
    estimateUrlService.upsertUrlEntry(estimate.getId(), estimateNumber, EstimateType.INVOICE,
        null, estimateUrl);
  }
}
