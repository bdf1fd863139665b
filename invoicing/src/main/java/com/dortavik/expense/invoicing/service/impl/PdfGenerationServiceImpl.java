/*
 * Builds estimate, note and purchase-order PDFs. Each builder reads state details from
 * StateCacheService and fills a key/value map for a Velocity template. VelocityTemplateService
 * renders the map to HTML, and PdfUtils converts the HTML to bytes. Estimates and notes are
 * uploaded straight away through CommonHelperService, and the caller gets back whatever uploadFile
 * returns. Purchase orders come back as bytes; the caller stores them separately with
 * uploadPurchaseOrder. Apart from the injected services, the class keeps no state between calls,
 * and estimates and notes share setGstDetails for the tax columns.
 */
package com.dortavik.expense.invoicing.service.impl;

import static com.dortavik.expense.invoicing.utils.CommonUtils.df;
import static com.dortavik.expense.invoicing.utils.CommonUtils.getNonNull;
import static com.dortavik.expense.invoicing.utils.CommonUtils.getNonNullDate;
import static org.apache.commons.lang.StringUtils.EMPTY;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.WordUtils.capitalize;

import com.google.common.collect.Lists;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderComponentPdfDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderComponentResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseOrderResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.TermsDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.FreightTerm;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.CommonHelperService;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.PdfGenerationService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VelocityTemplateService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.NumberToWordUtil;
import com.dortavik.expense.invoicing.utils.PdfUtils;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.vms.dtos.AddressDTO;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PdfGenerationServiceImpl implements PdfGenerationService {

  private static final Logger log = LoggerFactory.getLogger(PdfGenerationServiceImpl.class);
  /**
   * The map keys put by each builder must match the placeholders in the template it renders, so
   * renaming a key means changing the template too.
   */
  private static final String DEFAULT_INVOICE_TEMPLATE = "DefaulGstInvoiceTemplate.vm";
  private static final String DEFAULT_NOTE_TEMPLATE = "DefaultNoteTemplate.vm";
  private static final String DEFAULT_PURCHASE_ORDER_TEMPLATE = "DefaultPurchaseOrderTemplate.vm";
  @Autowired
  private VelocityTemplateService velocityTemplateService;
  @Autowired
  private CommonHelperService commonHelperService;
  @Autowired
  private StateCacheService stateCacheService;
  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private GSTService gstService;

  @Autowired
  private EntityApprovalService entityApprovalService;

  /**
   * If rendering fails, ExpenseInvoicingException propagates from the PDF step, so nothing is
   * uploaded.
   */
  @Override
  public String generateInvoiceAndUpload(Estimate estimate, VendorDTO vendorDTO, SiteDTO siteDTO,
      PaymentDetailDTO vendorPaymentDetailDTO, String vendorStateCode) {
    byte[] estimatePdf = doGenerateEstimatePdf(estimate, vendorDTO, siteDTO, vendorPaymentDetailDTO,
        vendorStateCode);
    return uploadEstimate(estimate, estimatePdf);
  }

  /**
   * Unlike the other two entry points, this one returns the bytes without uploading them; storing
   * them is a separate call to uploadPurchaseOrder.
   */
  @Override
  public byte[] generatePurchaseOrderPdf(PurchaseOrderResponseDTO purchaseOrder,
      VendorDTO vendorDTO, SiteDTO siteDTO) {
    return doGeneratePurchaseOrderPdf(purchaseOrder, vendorDTO, siteDTO);
  }

  @Override
  public String generateNotePdfAndUpload(Note note, Estimate estimate, VendorDTO vendorDTO,
      SiteDTO siteDTO, PaymentDetailDTO vendorPaymentDetailDTO) {
    byte[] notePdf = doGenerateNotePdf(note, estimate, vendorDTO, siteDTO, vendorPaymentDetailDTO);
    return uploadNote(note, notePdf);
  }

  private byte[] doGenerateEstimatePdf(Estimate estimate, VendorDTO vendorDTO, SiteDTO siteDTO,
      PaymentDetailDTO vendorPaymentDetailDTO, String vendorStateCode) {
    String invoiceHtml = getEstimateHtml(estimate, vendorDTO, siteDTO, vendorPaymentDetailDTO,
        vendorStateCode);
    // The empty array is only a starting value: on success it is replaced, and on failure the
    // catch throws, so an empty PDF is never returned.
    byte[] invoicePdf = new byte[0];
    try {
      invoicePdf = PdfUtils.generatePdf(invoiceHtml);
    } catch (Exception e) {
      // The full stack trace goes to the log because the rethrown exception carries only the
      // message text.
      log.error("Unable to generate pdf for Estimate, error -  {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Unable to generate pdf for estimate " + e.getMessage());
    }
    return invoicePdf;
  }

  private byte[] doGenerateNotePdf(Note note, Estimate estimate, VendorDTO vendorDTO,
      SiteDTO siteDTO, PaymentDetailDTO vendorPaymentDetailDTO) {
    String noteHtml = getNoteHtml(note, estimate, vendorDTO, siteDTO, vendorPaymentDetailDTO);
    byte[] notePdf = new byte[0];
    try {
      notePdf = PdfUtils.generatePdf(noteHtml);
    } catch (Exception e) {
      log.error("Unable to generate pdf for Note, error -  {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Unable to generate pdf for note " + e.getMessage());
    }
    return notePdf;
  }

  private byte[] doGeneratePurchaseOrderPdf(PurchaseOrderResponseDTO purchaseOrder,
      VendorDTO vendorDTO, SiteDTO siteDTO) {
    String purchaseOrderHtml = getPurchaseOrderHtml(purchaseOrder, vendorDTO, siteDTO);
    byte[] notePdf = new byte[0];
    try {
      // Purchase orders use the clipped variant, and the footer is stamped afterwards; that footer
      // step sits outside the try, so its exceptions are not wrapped in ExpenseInvoicingException.
      notePdf = PdfUtils.generatePdfClipped(purchaseOrderHtml);
    } catch (Exception e) {
      log.error("Unable to generate pdf for PO, error -  {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Unable to generate pdf for note " + e.getMessage());
    }
    notePdf = PdfUtils.addFooterToPdf(notePdf);
    return notePdf;
  }

  private String getEstimateHtml(Estimate estimate, VendorDTO vendorDTO, SiteDTO siteDTO,
      PaymentDetailDTO vendorPaymentDetailDTO, String vendorStateCode) {
    // The vendorStateCode argument feeds only the numeric state code. The vendor address and the
    // vendorState display name are looked up from estimate.getVendorStateCode(), so the two can
    // disagree if a caller passes a different code.
    StateDTO vendorStateDTO = stateCacheService.getStateDetailsByStateIsoCode(vendorStateCode);
    AddressDTO vendorBillingAddressDTO = siteDTO.getBilling();
    // The vendor address comes from the site's billing address, with an empty third address line.
    String vendorAddress = CommonUtils.getSanitizedAddress(vendorBillingAddressDTO.getAddressLine1(),
        vendorBillingAddressDTO.getAddressLine2(), "", vendorBillingAddressDTO.getCity(),
        vendorBillingAddressDTO.getPincode(),
        stateCacheService.getStateDetailsByStateIsoCode(estimate.getVendorStateCode())
            .getDisplayName());
    StateDTO dortavikStateDTO = stateCacheService
        .getStateDetailsByStateIsoCode(estimate.getDortavikAddressCode());
    String dortavikAddress = stateCacheService.getSanitizedAddress(dortavikStateDTO);
    String dortavikState = CommonUtils.getStateNameFromAddress(dortavikAddress);
    // ROUND_UP rounds away from zero to a whole number, so 1234.01 becomes 1235. Both the
    // displayed total and the amount in words use this rounded value, while baseAmount stays
    // unrounded.
    BigDecimal totalRoundUpEstimateAmount = estimate.getTotalAmount().setScale(0, BigDecimal.ROUND_UP);
    // A missing account type becomes an empty string rather than a null in the template.
    String vendorAccountType =
        vendorPaymentDetailDTO.getAccountType() != null ? vendorPaymentDetailDTO.getAccountType()
            .name() : "";
    Map<String, Object> paramMap = new HashMap<>();

    // The GST keys are written first; none of the puts below reuse those four keys, so nothing
    // overwrites them.
    setGstDetails(paramMap, estimate.getCgst(), estimate.getSgst(), estimate.getIgst(),
        estimate.getUgst());

    paramMap.put("invoiceHeader", "Estimate (" + estimate.getEstimateNumber() + ")");
    paramMap.put("vendorAddress", vendorAddress); //vendor Address
    paramMap.put("vendorState", stateCacheService
        .getStateDetailsByStateIsoCode(estimate.getVendorStateCode())
        .getDisplayName()); //vendor state
    paramMap.put("vendorStateNumberCode", vendorStateDTO.getNumberCode()); //vendor state code
    paramMap.put("vendorGST", siteDTO.getGstin()); //gst number of vendor
    paramMap.put("vendorPAN", getNonNull(vendorDTO.getVendorBasicDetails().getPan())); //pan of vendor
    paramMap.put("dortavikAddress", dortavikAddress); //dortavik address
    paramMap.put("dortavikState", dortavikState); //dortavik state
    paramMap.put("dortavikStateNumberCode", dortavikStateDTO.getNumberCode()); //dortavik state code
    paramMap.put("dortavikGST", getNonNull(dortavikStateDTO.getGstin())); //dortavik gst number
    paramMap.put("dortavikHSN", "");
    paramMap.put("stateName", dortavikState);
    paramMap.put("stateGstCode", dortavikStateDTO.getCode());
    // For an expense type whose name is "Freight", this reads "Being Freight Charges as per
    // annexure attached".
    paramMap.put("description",
        "Being " + estimate.getExpenseType().getName()
            + " Charges as per annexure attached"); //description
    paramMap.put("baseAmount", df.format(estimate.getBaseAmount())); //base amount excluding gst
    paramMap.put("invoiceAmount", df.format(totalRoundUpEstimateAmount)); //total amount inc. of gst
    paramMap.put("invoiceAmountString",
        NumberToWordUtil.convertToWord(totalRoundUpEstimateAmount));
    paramMap.put("vendorName",
        getNonNull(vendorDTO.getVendorBasicDetails().getLegalEntityName())); //vendor name
    paramMap.put("vendorBankName", getNonNull(vendorPaymentDetailDTO.getBankName()));
    paramMap.put("vendorAccountName", getNonNull(vendorPaymentDetailDTO.getAccountName()));
    paramMap.put("vendorAccountNumber", getNonNull(vendorPaymentDetailDTO.getAccountNumber()));
    paramMap.put("vendorBankIfsc", getNonNull(vendorPaymentDetailDTO.getBankIFSC()));
    paramMap.put("vendorAccountType", getNonNull(vendorAccountType));
    return velocityTemplateService.bindTemplateData(DEFAULT_INVOICE_TEMPLATE, paramMap);
  }

  private String getPurchaseOrderHtml(PurchaseOrderResponseDTO purchaseOrder, VendorDTO vendorDTO,
      SiteDTO siteDTO) {
    // Here the Dortavik state name is the display name from the state DTO, whereas the estimate
    // and note builders parse it out of the sanitized address.
    StateDTO dortavikStateDTO = stateCacheService
        .getStateDetailsByStateIsoCode(purchaseOrder.getDortavikStateCode());
    String dortavikAddress = stateCacheService.getSanitizedAddress(dortavikStateDTO);
    String dortavikState = dortavikStateDTO.getDisplayName();

    // GST is split for an amount of one, so each field is that tax type's share of a unit.
    // mapComponents multiplies each component's GST percentage by these shares. For example,
    // shares of 0.5 CGST and 0.5 SGST turn an 18 percent component into 9 and 9.
    GstDetailsDTO unitGstDetailsDTO = gstService
        .getGstDetails(purchaseOrder.getDortavikStateCode(), purchaseOrder.getVendorStateCode(),
            BigDecimal.ONE);

    // Rounded up to a whole number in the same way as estimates, for example 999.10 becomes 1000.
    BigDecimal totalRoundUpAmount = purchaseOrder.getTotalAmount().setScale(0, BigDecimal.ROUND_UP);

    // timestamp of the latest transition to APPROVED, if any
    Long approvalDate =
      entityApprovalService.getEntityLedger(purchaseOrder.getCode(), "PURCHASE_ORDER").stream()
        .sorted(Comparator.comparing(EntityActionLedgerDTO::getCreatedTimestamp).reversed())
        .filter(ledgerDTO -> ledgerDTO.getToStateCode()
            .equals(PurchaseOrderStatus.APPROVED.name()))
        .findFirst().orElse(new EntityActionLedgerDTO()).getCreatedTimestamp();

    // Each component contributes its HTML-escaped delivery address when that is not blank,
    // otherwise its raw delivery location; nulls are dropped. Because this is a set, components
    // sharing one address collapse to a single entry.
    Set<String> deliveryLocations = purchaseOrder.getPurchaseOrderComponents().stream().map(
        purchaseOrderComponentResponseDTO -> isNotBlank(
            purchaseOrderComponentResponseDTO.getDeliveryAddress()) ? StringEscapeUtils
            .escapeHtml(purchaseOrderComponentResponseDTO.getDeliveryAddress())
            : purchaseOrderComponentResponseDTO.getDeliveryLocation()).filter(Objects::nonNull)
        .collect(Collectors.toSet());

    // Blank strings are filtered out, so freight, warranty and insurance lines that do not apply
    // vanish. The payment line always starts with its prefix and so is never dropped. All four
    // formatters dereference the terms object, which must therefore be non-null.
    List<String> terms = Lists.newArrayList(formatPaymentInstructions(purchaseOrder.getTerms()),
        formatWarrantyTerms(purchaseOrder.getTerms()),
        formatFreightTerms(purchaseOrder.getTerms()),
        formatInsurance(purchaseOrder.getTerms())).stream()
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.toList());

    Map<String, Object> paramMap = new HashMap<>();

    paramMap.put("poCode", purchaseOrder.getCode()); //po Code
    paramMap.put("poType", "Standard"); //po type, purchaseOrder will always be standard

    // With no APPROVED ledger entry, the timestamp comes from an empty placeholder entry; a null
    // timestamp falls back to the current time.
    paramMap.put("poDate", getNonNullDate(
        approvalDate == null ? System.currentTimeMillis() : approvalDate));
    paramMap.put("currency", purchaseOrder.getCurrency() != null ? purchaseOrder.getCurrency().name() : Currency.INR.name());
    paramMap.put("reference", ""); //po reference
    // A revision number of zero is shown as blank. The value is unboxed for the comparison, so it
    // must be non-null.
    paramMap.put("revisionNumber",
        purchaseOrder.getRevisionNumber() > 0 ? purchaseOrder.getRevisionNumber().toString() : "");
    paramMap.put("revisionDate", getNonNullDate(purchaseOrder.getRevisionDate()));

    paramMap.put("vendorName", StringEscapeUtils
        .escapeHtml(getNonNull(vendorDTO.getVendorBasicDetails().getLegalEntityName()))); //vendor name
    paramMap.put("siteAddress",
        StringEscapeUtils.escapeHtml(CommonUtils.getSanitizedAddress(siteDTO.getBilling()))); //vendor address
    paramMap.put("vendorState", siteDTO.getBilling().getStateDisplayName()); //vendor state
    paramMap.put("vendorGST", getNonNull(siteDTO.getGstin())); //gst number of vendor
    paramMap.put("vendorPAN",
        getNonNull(vendorDTO.getVendorBasicDetails().getPan())); //pan number of vendor
    // With several distinct addresses, deliveryAddress is an arbitrary member of the set. With no
    // addresses at all, isSingleAddress is false and deliveryAddress is empty.
    paramMap.put("isSingleAddress", deliveryLocations.size() == 1);
    paramMap.put("deliveryAddress", deliveryLocations.stream().findAny().orElse(EMPTY));

    // The address is escaped here because it is placed into HTML; the estimate and note builders
    // pass it through unescaped.
    paramMap.put("dortavikAddress",
        StringEscapeUtils.escapeHtml(getNonNull(dortavikAddress))); //dortavik address
    paramMap.put("dortavikState", getNonNull(dortavikState)); //dortavik state
    paramMap.put("dortavikGST", getNonNull(dortavikStateDTO.getGstin())); //dortavik gst number

    // This is passed as a BigDecimal rather than a pre-formatted string, unlike the estimate and
    // note amounts.
    paramMap.put("invoiceAmount", totalRoundUpAmount); //total amount inc. of gst
    paramMap.put("invoiceAmountString",
        NumberToWordUtil.convertToWord(totalRoundUpAmount));

    // The special-instruction list must be non-null, because escapeListHtml streams over it.
    paramMap.put("specialInstructions",
        escapeListHtml(purchaseOrder.getTerms().getSpecialInstruction()));
    paramMap.put("terms", escapeListHtml(terms));

    paramMap
        .put("components", mapComponents(purchaseOrder.getPurchaseOrderComponents(), unitGstDetailsDTO));
    return velocityTemplateService.bindTemplateData(DEFAULT_PURCHASE_ORDER_TEMPLATE, paramMap);
  }

  /**
   * StringEscapeUtils.escapeHtml returns null for a null element, so nulls survive into the
   * result; a null list throws.
   */
  private List<String> escapeListHtml(List<String> list) {
    return list.stream().map(StringEscapeUtils::escapeHtml).collect(Collectors.toList());
  }

  /**
   * Returns an empty string when no freight term is set. When freight charges are present, the
   * EXTRA display string is used as a format pattern with the charge, whatever term was chosen;
   * otherwise the chosen term's own display string is appended.
   */
  private String formatFreightTerms(TermsDTO terms) {
    return Optional.ofNullable(terms.getFreightTerms())
        .map(term -> "Freight Terms: " +
            Optional.ofNullable(terms.getFreightCharges())
                .map(charge -> String.format(
                    FreightTerm.EXTRA.getDisplayString(), charge)).orElse(term.getDisplayString()))
        .orElse("");
  }

  /**
   * Numbering starts at 1. An AtomicInteger is used because the lambda cannot reassign a local
   * variable. The stream is sequential, so three components are numbered "1", "2" and "3" in list
   * order.
   */
  private List<PurchaseOrderComponentPdfDTO> mapComponents(
      List<PurchaseOrderComponentResponseDTO> purchaseOrderComponents,
      GstDetailsDTO unitGstDetailsDTO) {
    AtomicInteger index = new AtomicInteger(1);
    return purchaseOrderComponents.stream().map(component -> {
      PurchaseOrderComponentPdfDTO pdfDTO = new PurchaseOrderComponentPdfDTO();
      pdfDTO.setIndex(String.valueOf(index.get()));
      // String.format renders a null description as "null", so the item would read "name (null)".
      pdfDTO.setItem(StringEscapeUtils
          .escapeHtml(String.format("%s (%s)", component.getItemName(),
              component.getItemDescription())));
      // A blank delivery address falls back to the location, and a null location stays null after
      // escaping.
      pdfDTO.setDeliveryLocation(StringEscapeUtils.escapeHtml(
          isNotBlank(component.getDeliveryAddress()) ? component.getDeliveryAddress()
              : component.getDeliveryLocation()));
      pdfDTO.setDeliveryDate(getNonNullDate(component.getDeliveryEndDate()));
      pdfDTO.setQuantity(component.getQuantity().toPlainString());
      // Components without a unit of measurement are shown as UOM.UNIT.
      pdfDTO.setUom(component.getUnitOfMeasurement()!=null ? component.getUnitOfMeasurement().getDisplayName(): UOM.UNIT.getDisplayName());
      pdfDTO.setPrice(getNonNull(component.getRate()));
      // Each tax column is the component's GST percentage times that tax type's unit share; a null
      // percentage throws here.
      pdfDTO.setUgst(getNonNull(
          component.getGstPercentage().multiply(new BigDecimal(unitGstDetailsDTO.getUgst()))));
      pdfDTO.setSgst(getNonNull(
          component.getGstPercentage().multiply(new BigDecimal(unitGstDetailsDTO.getSgst()))));
      pdfDTO.setCgst(getNonNull(
          component.getGstPercentage().multiply(new BigDecimal(unitGstDetailsDTO.getCgst()))));
      pdfDTO.setIgst(getNonNull(
          component.getGstPercentage().multiply(new BigDecimal(unitGstDetailsDTO.getIgst()))));

      pdfDTO.setTotalAmount(getNonNull(component.getPostTaxAmount()));
      index.addAndGet(1);
      return pdfDTO;
    }).collect(Collectors.toList());
  }

  /**
   * Four cases are handled. Advanced and recurring gives "<Period> advance against <Type>" and
   * nothing more. Advanced, non-recurring at exactly 100 percent gives only "100% advance against
   * <Type>". Advanced at any other percent appends ", " and then the slabs. Non-advanced gives the
   * slabs alone. The Boolean getters are unboxed, so they must be non-null.
   */
  private String formatPaymentInstructions(TermsDTO terms) {
    StringBuilder stringBuilder = new StringBuilder("Payment Instructions: ");
    if (terms.getIsAdvanced() && terms.getAdvancePaymentTerms().getIsRecurring()) {
      stringBuilder
          .append(getDisplayString(terms.getAdvancePaymentTerms().getInvoicePeriod().name()))
          .append(" advance against ")
          .append(getDisplayString(terms.getAdvancePaymentTerms().getPaymentInvoiceType().name()));
    } else if (terms.getIsAdvanced()) {
      stringBuilder.append(terms.getAdvancePaymentTerms().getAdvancePercent()).append("%")
          .append(" advance against ")
          .append(getDisplayString(terms.getAdvancePaymentTerms().getPaymentInvoiceType().name()));
    }
    // The slab list is added when there is no advance, or when a one-off advance is below or above
    // 100 percent. Using compareTo makes 100.00 count as 100.
    if (!terms.getIsAdvanced() || (!terms.getAdvancePaymentTerms().getIsRecurring() && terms
        .getAdvancePaymentTerms().getAdvancePercent().compareTo(new BigDecimal(100)) != 0)) {
      if (terms.getIsAdvanced()) {
        stringBuilder.append(", ");
      }
      StringJoiner nonAdvanceJoiner = new StringJoiner(", ");
      // Two slabs of 50 percent with periods 30 and 60 produce "50% within 30 days from X, 50%
      // within 60 days from X", where X is the display form of the date-type enum name.
      terms.getNonAdvanceTerms().getPaymentSlabs().forEach(
          slab -> nonAdvanceJoiner.add(
              String.format("%s%% within %s days from %s", slab.getPercentage().toPlainString(),
                  slab.getPeriod().toString(),
                  getDisplayString(terms.getNonAdvanceTerms().getPurchaseOrderDateType().name()))));
      stringBuilder.append(nonAdvanceJoiner.toString());
    }
    return stringBuilder.toString();
  }

  /**
   * Lowercases the name, turns underscores into spaces, then capitalizes each word, so
   * "ON_DELIVERY" becomes "On Delivery".
   */
  private String getDisplayString(String enumString) {
    return capitalize(enumString.toLowerCase().replace("_", " "));
  }

  /**
   * Both the period and the start must be set, otherwise an empty string is returned and the line
   * is filtered out. A null on-site flag counts as off, so period 12 reads "12 months from X
   * off-site warranty".
   */
  private String formatWarrantyTerms(TermsDTO terms) {
    if (terms.getWarrantyPeriod() != null && terms.getWarrantyStart() != null) {
      return String.format("Warranty Terms: %s months from %s %s-site warranty",
          terms.getWarrantyPeriod(), getDisplayString(terms.getWarrantyStart().name()),
          BooleanUtils.isTrue(terms.getIsOnSite()) ? "on" : "off");
    }
    return "";
  }

  /**
   * The flag is unboxed, so a null value throws instead of yielding an empty string.
   */
  private String formatInsurance(TermsDTO terms) {
    return terms.getIsInsuranceVendor() ? "Transit Insurance borne by Vendor" : "";
  }

  /**
   * This follows getEstimateHtml but takes its amounts and GST from the note. The vendor state
   * always comes from the estimate, and the vendor name from the note, so vendorDTO supplies only
   * the PAN here.
   */
  private String getNoteHtml(Note note, Estimate estimate, VendorDTO vendorDTO, SiteDTO siteDTO,
      PaymentDetailDTO vendorPaymentDetailDTO) {
    StateDTO vendorStateDTO = stateCacheService
        .getStateDetailsByStateIsoCode(estimate.getVendorStateCode());
    AddressDTO vendorBillingAddressDTO = siteDTO.getBilling();
    String vendorAddress = CommonUtils.getSanitizedAddress(vendorBillingAddressDTO.getAddressLine1(),
        vendorBillingAddressDTO.getAddressLine2(), "", vendorBillingAddressDTO.getCity(),
        vendorBillingAddressDTO.getPincode(),
        stateCacheService.getStateDetailsByStateIsoCode(estimate.getVendorStateCode())
            .getDisplayName());
    StateDTO dortavikStateDTO = stateCacheService.getStateDetailsByStateIsoCode(estimate.getDortavikAddressCode());
    String dortavikAddress = stateCacheService.getSanitizedAddress(dortavikStateDTO);
    String dortavikState = CommonUtils.getStateNameFromAddress(dortavikAddress);
    // ROUND_UP rounds away from zero, so a negative total of -10.2 becomes -11.
    BigDecimal totalRoundUpNoteAmount = note.getTotalAmount().setScale(0, BigDecimal.ROUND_UP);
    String vendorAccountType =
        vendorPaymentDetailDTO.getAccountType() != null ? vendorPaymentDetailDTO.getAccountType()
            .name() : "";
    Map<String, Object> paramMap = new HashMap<>();

    setGstDetails(paramMap, note.getCgst(), note.getSgst(), note.getIgst(), note.getUgst());

    // The header uses the enum constant name, while noteSubHeader and description use getStr().
    paramMap.put("noteHeader", note.getNoteType().name() + " NOTE");
    paramMap.put("vendorAddress", vendorAddress); //vendor Address
    paramMap.put("vendorState", stateCacheService
        .getStateDetailsByStateIsoCode(estimate.getVendorStateCode())
        .getDisplayName()); //vendor state
    paramMap.put("vendorStateNumberCode", vendorStateDTO.getNumberCode()); //vendor state code
    paramMap.put("vendorGST", siteDTO.getGstin()); //gst number of vendor
    paramMap.put("vendorPAN", getNonNull(vendorDTO.getVendorBasicDetails().getPan())); //pan of vendor
    paramMap.put("dortavikAddress", dortavikAddress); //dortavik address
    paramMap.put("dortavikState", dortavikState); //dortavik state
    paramMap.put("dortavikStateNumberCode", dortavikStateDTO.getNumberCode()); //dortavik state code
    paramMap.put("dortavikGST", getNonNull(dortavikStateDTO.getGstin())); //dortavik gst number
    paramMap.put("dortavikHSN", "");
    paramMap.put("stateName", dortavikState);
    paramMap.put("stateGstCode", dortavikStateDTO.getCode());
    paramMap.put("noteSubHeader", note.getNoteType().getStr() + " Note");
    paramMap.put("noteNumber", note.getNoteNumber());
    // The template receives a Joda DateTime object rather than a formatted string.
    paramMap.put("noteDate", new DateTime(note.getNoteDate()));

    paramMap.put("description",
        "Being " + note.getNoteType().getStr() + " Note issues as per Annexure . Ref Invoice No. - "
            + estimate.getEstimateNumber()); //description
    paramMap.put("baseAmount", df.format(note.getBaseAmount())); //base amount excluding gst
    paramMap.put("noteAmount", df.format(totalRoundUpNoteAmount)); //total amount inc. of gst
    // The words are built from the absolute value, so a total of -11 shows "-11" as the amount but
    // positive words.
    paramMap.put("noteAmountString",
        NumberToWordUtil.convertToWord(totalRoundUpNoteAmount.abs()));
    paramMap.put("vendorName", note.getVendorName()); //vendor name
    paramMap.put("vendorBankName", getNonNull(vendorPaymentDetailDTO.getBankName()));
    paramMap.put("vendorAccountName", getNonNull(vendorPaymentDetailDTO.getAccountName()));
    paramMap.put("vendorAccountNumber", getNonNull(vendorPaymentDetailDTO.getAccountNumber()));
    paramMap.put("vendorBankIfsc", getNonNull(vendorPaymentDetailDTO.getBankIFSC()));
    paramMap.put("vendorAccountType", getNonNull(vendorAccountType));

    return velocityTemplateService.bindTemplateData(DEFAULT_NOTE_TEMPLATE, paramMap);
  }

  /**
   * IGST takes precedence; otherwise UGST is paired with CGST; otherwise CGST is paired with SGST,
   * but only when both are positive. When CGST is positive and SGST is zero, all four values stay
   * empty. Arguments are compared lazily in that order, and the first one compared must be
   * non-null.
   */
  private void setGstDetails(Map<String, Object> paramMap, BigDecimal cgst, BigDecimal sgst,
      BigDecimal igst, BigDecimal ugst) {
    String gstFirstComponent = "";
    String gstSecondComponent = "";
    String gstFirstComponentHeader = "";
    String gstSecondComponentHeader = "";
    if (igst.compareTo(BigDecimal.ZERO) > 0) {
      gstFirstComponent = "Rs. " + df.format(igst);
      gstFirstComponentHeader = "IGST";
    } else if (ugst.compareTo(BigDecimal.ZERO) > 0) {
      gstFirstComponent = "Rs. " + df.format(ugst);
      gstFirstComponentHeader = "UGST";
      gstSecondComponent = "Rs. " + df.format(cgst);
      gstSecondComponentHeader = "CGST";
    } else if (cgst.compareTo(BigDecimal.ZERO) > 0 && sgst.compareTo(BigDecimal.ZERO) > 0) {
      gstFirstComponent = "Rs. " + df.format(cgst);
      gstFirstComponentHeader = "CGST";
      gstSecondComponent = "Rs. " + df.format(sgst);
      gstSecondComponentHeader = "SGST";
    }
    paramMap.put("gstFirstComponentHeader", gstFirstComponentHeader);
    paramMap.put("gstFirstComponent", gstFirstComponent);
    paramMap.put("gstSecondComponentHeader", gstSecondComponentHeader);
    paramMap.put("gstSecondComponent", gstSecondComponent);
  }

  /**
   * Estimate number E1 becomes file "ESTIMATE-E1.pdf" under path "estimate/E1/".
   */
  private String uploadEstimate(Estimate estimate, byte[] byteArr) {
    String filename = String.format("ESTIMATE-%s.pdf", estimate.getEstimateNumber());
    String uploadPath = String.format("%s/%s/", "estimate", estimate.getEstimateNumber());
    return commonHelperService.uploadFile(filename, uploadPath, byteArr);
  }

  /**
   * Public because purchase-order bytes from generatePurchaseOrderPdf are stored in a separate
   * call; code C1 gives "PO-C1.pdf" under "po/C1/".
   */
  @Override
  public String uploadPurchaseOrder(PurchaseOrderResponseDTO purchaseOrder, byte[] byteArr) {
    String filename = String.format("PO-%s.pdf", purchaseOrder.getCode());
    String uploadPath = String.format("%s/%s/", "po", purchaseOrder.getCode());
    return commonHelperService.uploadFile(filename, uploadPath, byteArr);
  }

  /**
   * Files are named by note number, so two notes with the same number get the same filename and
   * path.
   */
  private String uploadNote(Note note, byte[] notePdf) {
    String filename = String.format("NOTE-%s.pdf", note.getNoteNumber());
    String uploadPath = String.format("%s/%s/", "note", note.getNoteNumber());
    return commonHelperService.uploadFile(filename, uploadPath, notePdf);
  }

}
