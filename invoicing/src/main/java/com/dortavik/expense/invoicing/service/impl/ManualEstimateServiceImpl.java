/*
 * Creates, updates and reads manual invoice estimates and the notes raised against them, turning
 * request line items into stored components and then into header amounts. An invoice upsert
 * validates the payload, loads or creates the Estimate, reconciles its ManualEstimateDetail and
 * locations, reconciles its components, derives base and GST totals, and then saves components,
 * detail and estimate in one transaction. A note upsert loads the referenced invoice, builds
 * components under the note, and sets the note's amounts to the new line totals minus what the
 * invoice and its approved notes already hold. Components, attributes and locations are never
 * deleted here; old rows are deactivated and the ones matched by the request are switched back on.
 * Reads rebuild a response DTO from the estimate header, the detail row and the active components.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dto.manual.ManualBaseEstimateDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualEstimateLineItemDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualEstimateLineItemExtendedDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateResponseDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualNoteEstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualNoteEstimateResponseDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateComponent;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateComponentAttribute;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateDetail;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateDetailLocation;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrderComponent;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.AttributionType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.InvoiceFlag;
import com.dortavik.expense.invoicing.enums.InvoiceType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.ManualEstimateComponentRepository;
import com.dortavik.expense.invoicing.repository.mysql.ManualEstimateDetailRepository;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.HSNService;
import com.dortavik.expense.invoicing.service.ManualEstimateService;
import com.dortavik.expense.invoicing.service.PurchaseOrderService;
import com.dortavik.expense.invoicing.service.RemarkService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.vms.dtos.SiteDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ManualEstimateServiceImpl implements ManualEstimateService {

  private static final Logger log = LoggerFactory.getLogger(ManualEstimateServiceImpl.class);

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private StateCacheService stateCacheService;

  @Autowired
  private VmsClientService vmsClientService;

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private NoteService noteService;

  @Autowired
  private HSNService hsnService;

  @Autowired
  private GSTService gstService;

  @Autowired
  private ManualEstimateComponentRepository manualEstimateComponentRepository;

  @Autowired
  private ManualEstimateDetailRepository manualEstimateDetailRepository;

  @Autowired
  private DocumentService documentService;

  @Autowired
  private RemarkService remarkService;

  @Autowired
  private EntityApprovalService entityApprovalService;

  @Autowired
  private PurchaseOrderService purchaseOrderService;

  /**
   * Throws only when the set holds at least one code; a null or empty set passes. The codes are
   * joined with commas, so {"A1","B2"} with field "Locations" gives " Invalid Locations : A1,B2",
   * with the order taken from the set's iteration.
   */
  private void throwInvalidCodeError(Set<String> invalidCodes, String field) {
    if (!CollectionUtils.isEmpty(invalidCodes)) {
      throw new ExpenseInvoicingException(" Invalid " + field + " : " + StringUtils.join(
          invalidCodes, ","));
    }
  }

  /**
   * Returns the first flag that applies, so a duplicate invoice is never also checked for overlap.
   * It returns null, meaning unflagged, when nothing matches or the estimate type is neither
   * INVOICE nor NOTE.
   */
  private InvoiceFlag getIsFlagged(ManualBaseEstimateDTO manualBaseEstimateDTO) {
    switch (manualBaseEstimateDTO.getEstimateType()) {
      case INVOICE:
        // An INVOICE-typed DTO must be a ManualInvoiceEstimateRequestDTO, or this cast throws
        // ClassCastException.
        ManualInvoiceEstimateRequestDTO requestDTO = (ManualInvoiceEstimateRequestDTO) manualBaseEstimateDTO;
        if (!CollectionUtils.isEmpty(estimateService
            .getByActualNumberAndVendorAddressCode(manualBaseEstimateDTO.getActualNumber(),
                requestDTO.getVendorAddressCode(), requestDTO.getExpenseType()))) {
          return InvoiceFlag.DUPLICATE;
        }

        // The overlap check matches the billing period together with expense type, vendor code and
        // location codes, and runs only when the duplicate check found nothing.
        if (!CollectionUtils.isEmpty(estimateService
            .getByOverlappingBillingPeriod(requestDTO.getBilledFrom(),
                requestDTO.getBilledTo(), requestDTO.getExpenseType(), requestDTO.getVendorCode(),
                requestDTO.getLocationCode()))) {
          return InvoiceFlag.OVERLAPPING;
        }
        break;
      case NOTE:
        // A note counts as a duplicate when another note has the same actual number against the
        // same invoice estimate number.
        if (!CollectionUtils
            .isEmpty(noteService.getByActualNumberAndEstimateNumber(
                manualBaseEstimateDTO.getActualNumber(),
                manualBaseEstimateDTO.getInvoiceEstimateNumber()))) {
          return InvoiceFlag.DUPLICATE;
        }
        break;
    }
    return null;
  }

  /**
   * Checks the payload according to its runtime type. For invoices it also rewrites the DTO's
   * location list, so it must run before upsertManualEstimateDetails reads that list. isUpdate is
   * unboxed, so it must not be null.
   */
  private void validateCreatePayload(ManualBaseEstimateDTO estimateDTO, Estimate referenceEstimate,
      Boolean isUpdate) {
    if (estimateDTO instanceof ManualInvoiceEstimateRequestDTO) {
      ManualInvoiceEstimateRequestDTO invoiceEstimateRequestDTO = (ManualInvoiceEstimateRequestDTO) estimateDTO;

      // The PO duplicate check runs only on create and only when a PO code is given. Because the
      // statuses passed in exclude REJECTED, an earlier rejected estimate for the same PO and
      // invoice number does not block a new one.
      if (!isUpdate && StringUtils.isNotBlank(invoiceEstimateRequestDTO.getPurchaseOrderCode())) {
        List<ManualEstimateDetail> manualEstimateDetailList = manualEstimateDetailRepository
            .findExistingApprovedByPOCodeAndInvoiceNumber(
                invoiceEstimateRequestDTO.getPurchaseOrderCode(),
                invoiceEstimateRequestDTO.getActualNumber(), getNonRejectedStatus());
        if (!CollectionUtils.isEmpty(manualEstimateDetailList)) {
          throw new ExpenseInvoicingException(
              "Manual Estimate already created against this invoice number for this PO");
        }
      }

      // Merges the header location codes with the values of every LOCATION-attributed line item,
      // removing duplicates. For example, header [L1] and line values [L1, L2] give {L1, L2}. The
      // header list and each such line item's values must be non-null.
      Set<String> locationCodes = new HashSet<>(invoiceEstimateRequestDTO.getLocationCode());
      locationCodes.addAll(invoiceEstimateRequestDTO.getLineItems().stream()
          .filter(lineItem -> AttributionType.LOCATION.equals(lineItem.getAttributionType()))
          .flatMap(lineItemDTO -> lineItemDTO.getAttributionValues().stream())
          .collect(Collectors.toList()));
      // Every merged code is checked against the line of business, so a location named only on a
      // line item is validated as well.
      throwInvalidCodeError(
          cacheFactory.getInvalidLocationCodes(invoiceEstimateRequestDTO.getLineOfBusiness(),
              locationCodes),
          "Locations");
      // Puts the merged set back on the DTO so the detail row stores the line-item locations too.
      // Order is not kept because the codes pass through a HashSet.
      invoiceEstimateRequestDTO.setLocationCode(new ArrayList<>(locationCodes));
    } else if (estimateDTO instanceof ManualNoteEstimateRequestDTO) {
      // A note cannot be validated without the invoice it refers to, so a null reference estimate
      // is rejected here.
      if (referenceEstimate == null) {
        throw new ExpenseInvoicingException("Reference Invoice does not exist");
      }
      // On create only, a new note is refused while the invoice still has unapproved notes.
      // Updates of an existing note skip this check.
      if (!isUpdate && !CollectionUtils.isEmpty(noteService
          .getUnapprovedNotesByEstimateNumber(referenceEstimate.getEstimateNumber()))) {
        throw new ExpenseInvoicingException("Reference Invoice has unapproved Notes");
      }
    }
  }

  /**
   * Builds the response for both invoice and note reads; the result is also returned where a
   * ManualInvoiceEstimateResponseDTO is expected. Header amounts and parties always come from the
   * invoice estimate, the PO and location fields from the detail row, and the line items from the
   * given components. invoiceType chooses the document entity types and the reported estimate
   * type, and documentIdentifier is the key the documents are stored under. The detail must be
   * non-null.
   */
  private ManualNoteEstimateResponseDTO convert(EstimateType invoiceType, String documentIdentifier,
      Estimate estimate, List<ManualEstimateComponent> manualEstimateComponents,
      ManualEstimateDetail manualEstimateDetail) {
    ManualNoteEstimateResponseDTO manualEstimateDTO = new ManualNoteEstimateResponseDTO();
    manualEstimateDTO.setEstimateNumber(estimate.getEstimateNumber());
    manualEstimateDTO.setEstimateStatus(estimate.getStatus());
    manualEstimateDTO.setBaseAmount(estimate.getBaseAmount());
    manualEstimateDTO.setCgst(estimate.getCgst());
    manualEstimateDTO.setUgst(estimate.getUgst());
    manualEstimateDTO.setSgst(estimate.getSgst());
    manualEstimateDTO.setIgst(estimate.getIgst());
    // The invoice estimate number is the estimate's own number, so on a note read it points at the
    // referenced invoice.
    manualEstimateDTO.setInvoiceEstimateNumber(estimate.getEstimateNumber());
    manualEstimateDTO.setTotalAmount(estimate.getTotalAmount());
    manualEstimateDTO.setVendorCode(estimate.getVendorCode());
    manualEstimateDTO.setBilledFrom(estimate.getBilledFrom());
    manualEstimateDTO.setBilledTo(estimate.getBilledTo());
    manualEstimateDTO.setDueDate(estimate.getDueDate());
    manualEstimateDTO.setVendorName(estimate.getVendorName());
    manualEstimateDTO.setExpenseType(estimate.getExpenseType());
    manualEstimateDTO.setDortavikStateCode(estimate.getDortavikStateCode());
    manualEstimateDTO.setDortavikGstin(estimate.getDortavikGstin());
    manualEstimateDTO.setVendorAddressCode(estimate.getVendorAddressCode());
    manualEstimateDTO.setVendorStateCode(estimate.getVendorStateCode());
    manualEstimateDTO.setVendorGstin(estimate.getVendorGstin());
    manualEstimateDTO.setActualNumber(estimate.getActualNumber());
    manualEstimateDTO.setActualDate(estimate.getActualDate());

    manualEstimateDTO.setPurchaseOrderCode(manualEstimateDetail.getPurchaseOrderCode());
    manualEstimateDTO.setCostCenter(manualEstimateDetail.getCostCenter());
    manualEstimateDTO.setLineOfBusiness(manualEstimateDetail.getLineOfBusiness());
    manualEstimateDTO.setExpenseComponent(manualEstimateDetail.getExpenseComponent());
    manualEstimateDTO.setLocationCode(manualEstimateDetail.getLocations().stream()
        .map(ManualEstimateDetailLocation::getOuCode).collect(Collectors.toList()));

    // Each component becomes one line item, carrying the values of its attributes as attribution
    // values.
    manualEstimateDTO.setLineItems(manualEstimateComponents.stream()
        .map(manualEstimateComponent -> {
          ManualEstimateLineItemExtendedDTO lineItemDTO = new ManualEstimateLineItemExtendedDTO();
          lineItemDTO.setAttributionValues(
              manualEstimateComponent.getManualEstimateComponentAttributes().stream()
                  .map(ManualEstimateComponentAttribute::getValue).collect(Collectors.toList()));
          lineItemDTO.setAttributionType(manualEstimateComponent.getAttributionType());
          lineItemDTO.setDescription(manualEstimateComponent.getDescription());
          lineItemDTO.setDiscountInPercentage(manualEstimateComponent.getDiscountInPercentage());
          lineItemDTO.setHsnCode(manualEstimateComponent.getHsnCode());
          lineItemDTO.setGstPercentage(manualEstimateComponent.getGstPercentage());
          lineItemDTO.setUnitOfMeasurement(manualEstimateComponent.getUnitOfMeasurement());
          lineItemDTO.setRate(manualEstimateComponent.getRate());
          lineItemDTO.setQuantity(manualEstimateComponent.getQuantity());
          lineItemDTO.setId(manualEstimateComponent.getId());

          // GRN totals start at zero and stay zero for components without a purchase order
          // component.
          lineItemDTO.setGrnReceived(BigDecimal.ZERO);
          lineItemDTO.setGrnDamaged(BigDecimal.ZERO);
          // For PO-linked components the stored description is reported as the manufacturing
          // catalog, which mirrors how the upsert stores it. Item fields, delivery data and the
          // HSN code are taken from the PO component, overriding the HSN code set above.
          if (manualEstimateComponent.getPurchaseOrderComponent() != null) {
            lineItemDTO.setManufacturingCatalog(manualEstimateComponent.getDescription());
            // Sums every GRN entry of the PO component. For example, receipts of 10 and 5 with 1
            // and 0 damaged give received 15 and damaged 1.
            manualEstimateComponent.getPurchaseOrderComponent().getGrn().forEach(grn -> {
              lineItemDTO.setGrnDamaged(lineItemDTO.getGrnDamaged().add(grn.getDamaged()));
              lineItemDTO.setGrnReceived(lineItemDTO.getGrnReceived().add(grn.getReceived()));
            });
            lineItemDTO
                .setPoLineItemId(manualEstimateComponent.getPurchaseOrderComponent().getId());
            lineItemDTO
                .setItemType(manualEstimateComponent.getPurchaseOrderComponent().getItemType());
            lineItemDTO
                .setItemCode(manualEstimateComponent.getPurchaseOrderComponent().getItemCode());
            lineItemDTO
                .setItemName(manualEstimateComponent.getPurchaseOrderComponent().getItemName());
            lineItemDTO
                .setHsnCode(manualEstimateComponent.getPurchaseOrderComponent().getHsnCode());
            lineItemDTO.setDeliveryStart(
                manualEstimateComponent.getPurchaseOrderComponent().getDeliveryStartDate());
            lineItemDTO.setDeliveryEnd(
                manualEstimateComponent.getPurchaseOrderComponent().getDeliveryEndDate());
            lineItemDTO.setDeliveryLocation(
                manualEstimateComponent.getPurchaseOrderComponent().getDeliveryLocation());
          }
          return lineItemDTO;
        }).collect(Collectors.toList()));

    // NOTE reads the note document types; any other value, null included, reads the invoice
    // document types and reports INVOICE.
    if (EstimateType.NOTE.equals(invoiceType)) {
      manualEstimateDTO.setDocumentMetaDataDTOs(
          documentService.getDocumentByTypeAndIdentifier(
              Lists.newArrayList(EntityType.MANUAL_NOTE_ESTIMATE,
                  EntityType.MANUAL_NOTE_ESTIMATE_SUPPORT),
              documentIdentifier));
      manualEstimateDTO.setEstimateType(EstimateType.NOTE);
    } else {
      manualEstimateDTO.setDocumentMetaDataDTOs(
          documentService.getDocumentByTypeAndIdentifier(
              Lists.newArrayList(EntityType.MANUAL_INVOICE_ESTIMATE,
                  EntityType.MANUAL_INVOICE_ESTIMATE_SUPPORT),
              documentIdentifier));
      manualEstimateDTO.setEstimateType(EstimateType.INVOICE);
    }
    return manualEstimateDTO;
  }

  /**
   * Fills the invoice header from the request and its components: it validates the vendor billing
   * address, resolves the vendor site and the company state, derives the amounts, and sets vendor,
   * billing and state fields. It may set the DTO's vendor state code, which the GST lookup relies
   * on.
   */
  private void setManualInvoiceEstimateBasicDetails(Estimate estimate,
      ManualInvoiceEstimateRequestDTO manualEstimateDTO, List<ManualEstimateComponent> components) {

    // The billing address check runs before any amount is computed or header field is set.
    vmsClientService.validateInvoicingForBillingAddress(
        Collections.singleton(manualEstimateDTO.getVendorAddressCode()),
        manualEstimateDTO.getExpenseType());
    // The site code is derived from the vendor address code, and a missing site is rejected before
    // any header field is written.
    SiteDTO siteDTO = vmsClientService
        .getSiteDetails(
            CommonUtils.getSiteCodeByAddressIdentifier(manualEstimateDTO.getVendorAddressCode()));
    if (siteDTO == null) {
      throw new ExpenseInvoicingException("Invalid site code");
    }
    // The GSTIN of this state becomes the estimate's company GSTIN further down.
    StateDTO dortavikState = stateCacheService
        .getStateDetailsByStateIsoCode(manualEstimateDTO.getDortavikStateCode());

    // A blank vendor state falls back to the site's billing state. The DTO is changed so that the
    // GST lookup and the stored vendor state both use the same value.
    if (StringUtils.isBlank(manualEstimateDTO.getVendorStateCode())) {
      manualEstimateDTO.setVendorStateCode(siteDTO.getBilling().getState());
    }

    // An invoice has no earlier amounts to offset, so every running total starts at zero, unlike
    // the note path.
    BigDecimal baseAmount = BigDecimal.ZERO;
    BigDecimal cgst = BigDecimal.ZERO;
    BigDecimal ugst = BigDecimal.ZERO;
    BigDecimal igst = BigDecimal.ZERO;
    BigDecimal sgst = BigDecimal.ZERO;

    // GST details are fetched for an amount of one between the two states and used as the split
    // that CommonUtils.getTaxAmountForComponent applies to each component's tax.
    GstDetailsDTO unitGstDetailsDTO = gstService
        .getGstDetails(manualEstimateDTO.getDortavikStateCode(), manualEstimateDTO.getVendorStateCode(),
            BigDecimal.ONE);

    // BigDecimal is immutable, so these locals do not receive the results; setGstManualEstimate
    // writes the totals onto the estimate itself.
    setGstManualEstimate(estimate, manualEstimateDTO, components, unitGstDetailsDTO, baseAmount,
        cgst,
        sgst, igst, ugst);

    estimate.setVendorCode(manualEstimateDTO.getVendorCode());
    estimate.setBilledFrom(manualEstimateDTO.getBilledFrom());
    estimate.setBilledTo(manualEstimateDTO.getBilledTo());
    estimate.setVendorName(manualEstimateDTO.getVendorName());
    estimate.setExpenseType(manualEstimateDTO.getExpenseType());
    estimate.setInvoiceType(InvoiceType.MANUAL);
    // The estimate date is reset to now on every upsert, updates included.
    estimate.setEstimateDate(DateTime.now().getMillis());
    estimate.setTds(BigDecimal.ZERO);
    estimate.setDortavikAddressCode(manualEstimateDTO.getDortavikStateCode());
    estimate.setDortavikStateCode(manualEstimateDTO.getDortavikStateCode());
    estimate.setDortavikGstin(dortavikState.getGstin());
    estimate.setVendorAddressCode(manualEstimateDTO.getVendorAddressCode());
    estimate.setVendorStateCode(manualEstimateDTO.getVendorStateCode());
    estimate.setVendorGstin(siteDTO.getGstin());
    // The flag is recomputed on every upsert from the current request values.
    estimate.setFlag(getIsFlagged(manualEstimateDTO));
  }

  private void setManualNoteEstimateBasicDetails(Estimate estimate, List<Note> approvedNotes,
      Note note, ManualBaseEstimateDTO manualEstimateDTO,
      List<ManualEstimateComponent> components) {
    // The note amounts are the line item totals minus the invoice amounts as already
    // adjusted by the approved notes.
    BigDecimal baseAmount = estimate.getBaseAmount().negate();
    BigDecimal cgst = estimate.getCgst().negate();
    BigDecimal ugst = estimate.getUgst().negate();
    BigDecimal igst = estimate.getIgst().negate();
    BigDecimal sgst = estimate.getSgst().negate();
    for (Note approvedNote : approvedNotes) {
      baseAmount = baseAmount
          .add(CommonUtils.getNoteAmount(approvedNote.getBaseAmount(), approvedNote.getNoteType())
              .negate());
      cgst = cgst
          .add(CommonUtils.getNoteAmount(approvedNote.getCgst(), approvedNote.getNoteType())
              .negate());
      sgst = sgst
          .add(CommonUtils.getNoteAmount(approvedNote.getSgst(), approvedNote.getNoteType())
              .negate());
      igst = igst
          .add(CommonUtils.getNoteAmount(approvedNote.getIgst(), approvedNote.getNoteType())
              .negate());
      ugst = ugst
          .add(CommonUtils.getNoteAmount(approvedNote.getUgst(), approvedNote.getNoteType())
              .negate());
    }

    // The GST split uses the states stored on the invoice, not any state sent with the note
    // request.
    GstDetailsDTO unitGstDetailsDTO = gstService
        .getGstDetails(estimate.getDortavikStateCode(),
            estimate.getVendorStateCode(), BigDecimal.ONE);

    // Adds the components' amounts to the offset totals and writes base, taxes, total, due date
    // and actual number and date onto the note.
    setGstManualEstimate(note, manualEstimateDTO, components, unitGstDetailsDTO, baseAmount, cgst,
        sgst, igst, ugst);

    // The note's vendor and expense fields are copied from the invoice, so a note cannot differ
    // from its invoice in these.
    note.setEstimateNumber(estimate.getEstimateNumber());
    note.setVendorCode(estimate.getVendorCode());
    note.setVendorName(estimate.getVendorName());
    note.setExpenseType(estimate.getExpenseType());
    note.setFlag(getIsFlagged(manualEstimateDTO));
  }

  /**
   * Adds each component's pre-tax amount to the base and splits its tax into the four heads, then
   * writes the totals onto the entity, which may be an Estimate or a Note. The starting values let
   * a note begin from an offset instead of zero.
   */
  private void setGstManualEstimate(BaseEstimateEntity note, ManualBaseEstimateDTO manualEstimateDTO,
      List<ManualEstimateComponent> components, GstDetailsDTO unitGstDetailsDTO,
      BigDecimal baseAmount,
      BigDecimal cgst, BigDecimal sgst, BigDecimal igst, BigDecimal ugst) {

    for (ManualEstimateComponent component : components) {
      baseAmount = baseAmount.add(getPretaxAmountForComponent(component));
      // The tax base for the split is the two-argument CommonUtils.applyPercentage of the
      // component's pre-tax amount and GST percentage.
      BigDecimal amount = CommonUtils
          .applyPercentage(getPretaxAmountForComponent(component), component.getGstPercentage());
      cgst = cgst.add(CommonUtils.getTaxAmountForComponent(amount, "CGST", unitGstDetailsDTO));
      sgst = sgst.add(CommonUtils.getTaxAmountForComponent(amount, "SGST", unitGstDetailsDTO));
      igst = igst.add(CommonUtils.getTaxAmountForComponent(amount, "IGST", unitGstDetailsDTO));
      ugst = ugst.add(CommonUtils.getTaxAmountForComponent(amount, "UGST", unitGstDetailsDTO));
    }

    note.setBaseAmount(baseAmount);
    note.setCgst(cgst);
    note.setUgst(ugst);
    note.setSgst(sgst);
    note.setIgst(igst);
    // The total is the base plus all four tax heads. For example, a base of 1000 with CGST 90 and
    // SGST 90 gives 1180. Heads that the state pair does not use contribute their starting value.
    note.setTotalAmount(baseAmount.add(cgst).add(ugst).add(sgst).add(igst));
    note.setDueDate(manualEstimateDTO.getDueDate());
    note.setActualNumber(manualEstimateDTO.getActualNumber());
    note.setActualDate(manualEstimateDTO.getActualDate());
  }

  /**
   * Only active components are returned, so rows deactivated by earlier edits are left out of
   * reads and of matching on upsert.
   */
  private List<ManualEstimateComponent> getManualEstimateComponents(String estimateNumber) {
    return manualEstimateComponentRepository
        .findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
  }

  private ManualEstimateDetail getManualEstimateDetail(String estimateNumber) {
    return manualEstimateDetailRepository.findByEstimateNumberAndIsActiveIsTrue(estimateNumber);
  }

  /**
   * Reads an estimate as a manual invoice and throws when its invoice type is not MANUAL. The
   * estimate number is also the key for its documents.
   */
  @Override
  @Transactional
  public ManualInvoiceEstimateResponseDTO getManualInvoiceEstimate(String estimateNumber) {
    Estimate estimate = estimateService
        .getByEstimateNumber(estimateNumber, true);
    if (InvoiceType.MANUAL.equals(estimate.getInvoiceType())) {
      return convert(EstimateType.INVOICE, estimateNumber, estimate,
          getManualEstimateComponents(estimateNumber), getManualEstimateDetail(estimateNumber));
    }
    throw new ExpenseInvoicingException("No manual estimate found with number " + estimateNumber);
  }

  /**
   * Keeps only MANUAL estimates whose detail has the requested expense component, then converts
   * each one. Each matching estimate needs an active detail row, which is loaded once for the
   * filter and again for the conversion.
   */
  @Override
  @Transactional
  public List<ManualInvoiceEstimateResponseDTO> getManualEstimateByInvoiceAndVendor(
      String invoiceNumber, String vendorCode, String expenseComponent) {
    List<Estimate> estimates = estimateService
        .getByInvoiceNumberAndVendor(invoiceNumber, vendorCode);
    return estimates.stream().filter(estimate -> {
      if (InvoiceType.MANUAL.equals(estimate.getInvoiceType())) {
        return getManualEstimateDetail(estimate.getEstimateNumber()).getExpenseComponent()
            .equals(expenseComponent);
      }
      return false;
    }).map(manualEstimate -> convert(EstimateType.INVOICE, manualEstimate.getEstimateNumber(),
        manualEstimate, getManualEstimateComponents(manualEstimate.getEstimateNumber()),
        getManualEstimateDetail(manualEstimate.getEstimateNumber())))
        .collect(Collectors.toList());
  }

  /**
   * Returns the estimate numbers of every MANUAL estimate whose actual number equals the invoice
   * number; other invoice types are dropped.
   */
  @Override
  @Transactional
  public List<String> getManualInvoiceEstimateNumbers(String invoiceNumber) {
    return CommonUtils.nullError(
        estimateService
            .getByActualNumberIn(Collections.singleton(invoiceNumber)),
        invoiceNumber)
        .stream()
        .filter(estimate -> InvoiceType.MANUAL.equals(estimate.getInvoiceType()))
        .map(Estimate::getEstimateNumber).collect(Collectors.toList());
  }

  /**
   * Note reads combine three sources: the header comes from the referenced invoice, the components
   * are looked up by the note number because the note upsert stores them under it, and the detail
   * row belongs to the invoice. The note's own fields are then set on top.
   */
  @Override
  @Transactional
  public ManualNoteEstimateResponseDTO getManualNoteEstimate(String noteEstimateNumber) {
    Note note = CommonUtils.nullError(noteService.getByNoteNumber(noteEstimateNumber), noteEstimateNumber);
    Estimate estimate = estimateService
        .getByEstimateNumber(note.getEstimateNumber(), true);
    if (InvoiceType.MANUAL.equals(estimate.getInvoiceType())) {
      ManualNoteEstimateResponseDTO noteDetails = convert(EstimateType.NOTE, note.getNoteNumber(),
          estimate, getManualEstimateComponents(noteEstimateNumber),
          getManualEstimateDetail(estimate.getEstimateNumber()));
      noteDetails.setNoteAmount(note.getTotalAmount());
      noteDetails.setNoteType(note.getNoteType());
      // Two different numbers are set: the note estimate number is the internal note number, and
      // the note number is the note's actual number.
      noteDetails.setNoteEstimateNumber(note.getNoteNumber());
      noteDetails.setNoteNumber(note.getActualNumber());
      noteDetails.setNoteDate(note.getActualDate());
      noteDetails.setNoteDueDate(note.getDueDate());
      return noteDetails;
    }

    throw new ExpenseInvoicingException("No manual estimate found with number " + noteEstimateNumber);
  }

  /**
   * Sends note entity types to the note service and invoice entity types to the estimate service;
   * any other type gives an empty set.
   */
  @Override
  public Set<String> getNotRejectedEstimateIdsIn(EntityType entityType,
      Set<String> entityIdentifiers) {
    switch (entityType) {
      case MANUAL_NOTE_ESTIMATE:
      case MANUAL_NOTE_ESTIMATE_SUPPORT:
        return noteService.getNotRejectedNoteEstimateIdsIn(entityIdentifiers);
      case MANUAL_INVOICE_ESTIMATE:
      case MANUAL_INVOICE_ESTIMATE_SUPPORT:
        return estimateService.getNotRejectedEstimateIdsIn(entityIdentifiers);
    }
    return Collections.emptySet();
  }

  private void checkAndThrowDocUpdateError(BaseEstimateEntity estimate) {
    if (estimate != null && !documentUploadAllowedStatus().contains(estimate.getStatus())) {
      throw new ExpenseInvoicingException(
          "Cannot update document at current status: " + estimate.getStatus().getStr());
    }
  }

  private Set<EstimateStatus> documentUploadAllowedStatus() {
    return Sets.newHashSet(EstimateStatus.PENDING_MAKER2_APPROVAL);
  }

  /**
   * Creates an estimate when no invoice estimate number is given and updates the named one
   * otherwise. With setDocUpload the status becomes PENDING_DOC_UPLOAD in both cases; without it
   * an update moves to PENDING_OPS_APPROVAL and a create starts at PENDING_MAKER2_APPROVAL.
   */
  @Override
  @Transactional
  public void upsertManualInvoiceEstimate(ManualInvoiceEstimateRequestDTO manualEstimateDTO,
      boolean setDocUpload) {
    boolean isUpdate = StringUtils.isNotBlank(manualEstimateDTO.getInvoiceEstimateNumber());
    // Validation runs first, so a rejected payload stops before any estimate is loaded or any
    // number is generated. It also merges the line-item locations into the DTO before the detail
    // row is built.
    validateCreatePayload(manualEstimateDTO, null, isUpdate);
    Estimate estimate;
    String estimateNumber;
    if (isUpdate) {
      estimate = estimateService
          .getByEstimateNumber(manualEstimateDTO.getInvoiceEstimateNumber(), true);

      estimateNumber = manualEstimateDTO.getInvoiceEstimateNumber();
      estimate.setStatus(
          setDocUpload ? EstimateStatus.PENDING_DOC_UPLOAD : EstimateStatus.PENDING_OPS_APPROVAL);

      // Only an update without doc upload records a ledger transition. That transition always
      // names PENDING_MAKER2_APPROVAL as the from-state, whatever status the estimate had.
      if (!setDocUpload) {
        entityApprovalService.recordTransition(
            CommonUtils.buildActionLedger(EntityType.APINVOICE, estimateNumber,
                EstimateStatus.PENDING_MAKER2_APPROVAL.name(),
                EstimateStatus.PENDING_OPS_APPROVAL.name()));
      }

      // Only documents with a blank entity identifier are attached, so documents already linked to
      // an entity are not re-associated. The remark block below follows the same rule.
      if (!CollectionUtils.isEmpty(manualEstimateDTO.getDocumentMetaDataDTOs())) {
        documentService.associateDocuments(manualEstimateDTO.getDocumentMetaDataDTOs().stream()
                .filter(document -> StringUtils.isBlank(document.getEntityIdentifier()))
                .collect(Collectors.toList()),
            estimateNumber);
      }

      if (!CollectionUtils.isEmpty(manualEstimateDTO.getRemarkDTOs())) {
        remarkService.associateDocuments(
            manualEstimateDTO.getRemarkDTOs().stream()
                .filter(document -> StringUtils.isBlank(document.getEntityIdentifier()))
                .collect(Collectors.toList()),
            estimateNumber);
      }
    } else {
      estimate = new Estimate();
      // The number is generated per expense type before documents and remarks are attached,
      // because they are linked to it.
      estimateNumber = estimateService
          .generateEstimateNumber(manualEstimateDTO.getExpenseType());
      if (!CollectionUtils.isEmpty(manualEstimateDTO.getDocumentMetaDataDTOs())) {
        documentService.associateDocuments(manualEstimateDTO.getDocumentMetaDataDTOs().stream()
                .filter(document -> StringUtils.isBlank(document.getEntityIdentifier()))
                .collect(Collectors.toList()),
            estimateNumber);
      }

      if (!CollectionUtils.isEmpty(manualEstimateDTO.getRemarkDTOs())) {
        remarkService.associateDocuments(
            manualEstimateDTO.getRemarkDTOs().stream()
                .filter(document -> StringUtils.isBlank(document.getEntityIdentifier()))
                .collect(Collectors.toList()),
            estimateNumber);
      }

      estimate.setEstimateNumber(estimateNumber);
      estimate.setStatus(
          setDocUpload ? EstimateStatus.PENDING_DOC_UPLOAD : EstimateStatus.PENDING_MAKER2_APPROVAL);
    }

    // An update reuses the estimate's active detail row so its locations can be matched by OU
    // code; a create starts from an empty one.
    ManualEstimateDetail manualEstimateDetail =
        isUpdate ? getManualEstimateDetail(estimateNumber) : new ManualEstimateDetail();
    manualEstimateDetail.setEstimateNumber(estimateNumber);
    upsertManualEstimateDetails(manualEstimateDetail, manualEstimateDTO);

    // The active components stored under the number are passed in so line items can be matched to
    // them by id.
    List<ManualEstimateComponent> manualEstimateComponents =
        getManualEstimateComponents(estimateNumber);
    List<ManualEstimateComponent> updatedManualEstimateComponents =
        upsertManualEstimateComponents(manualEstimateComponents, manualEstimateDTO.getLineItems(),
            estimateNumber);

    // This runs after the components are rebuilt, so the header totals reflect exactly the
    // request's line items.
    setManualInvoiceEstimateBasicDetails(estimate, manualEstimateDTO,
        updatedManualEstimateComponents);

    // All three saves run in the one transaction of this method.
    manualEstimateComponentRepository.saveAll(updatedManualEstimateComponents);
    manualEstimateDetailRepository.save(manualEstimateDetail);
    estimateService.saveAll(Collections.singleton(estimate));
  }

  /**
   * Creates or updates a note against the invoice named by the invoice estimate number. An update
   * moves the note to PENDING_OPS_APPROVAL with a ledger entry; a create starts at
   * PENDING_MAKER2_APPROVAL. Unlike the invoice path, there is no doc-upload status.
   */
  @Override
  @Transactional
  public void upsertManualNoteEstimate(ManualNoteEstimateRequestDTO manualEstimateDTO) {
    String noteEstimateNumber = null;
    Note note;
    boolean isUpdate = StringUtils.isNotBlank(manualEstimateDTO.getNoteEstimateNumber());
    // The reference invoice is loaded before validation because the validation needs it.
    Estimate estimate = estimateService
        .getByEstimateNumber(manualEstimateDTO.getInvoiceEstimateNumber(), true);
    validateCreatePayload(manualEstimateDTO, estimate, isUpdate);

    if (isUpdate) {
      note = noteService.getByNoteNumber(manualEstimateDTO.getNoteEstimateNumber());
      noteEstimateNumber = manualEstimateDTO.getNoteEstimateNumber();
      note.setStatus(EstimateStatus.PENDING_OPS_APPROVAL);
      entityApprovalService.recordTransition(
          CommonUtils.buildActionLedger(EntityType.NOTE, noteEstimateNumber,
              EstimateStatus.PENDING_MAKER2_APPROVAL.name(),
              EstimateStatus.PENDING_OPS_APPROVAL.name()));
    } else {
      note = new Note();
      note.setStatus(EstimateStatus.PENDING_MAKER2_APPROVAL);
    }

    // A new note has no number yet, so it has no stored components to match; its components are
    // built with a null estimate number and tagged with the number once it is generated.
    List<ManualEstimateComponent> manualEstimateComponents =
        StringUtils.isBlank(noteEstimateNumber) ? Collections.emptyList()
            : getManualEstimateComponents(noteEstimateNumber);
    List<ManualEstimateComponent> updatedManualEstimateComponents =
        upsertManualEstimateComponents(manualEstimateComponents, manualEstimateDTO.getLineItems(),
            noteEstimateNumber);

    // Only approved notes offset the invoice amounts; on create, validation has already refused
    // any invoice that has unapproved notes.
    setManualNoteEstimateBasicDetails(estimate,
        noteService.getApprovedNotesByEstimateNumber(estimate.getEstimateNumber()), note,
        manualEstimateDTO, updatedManualEstimateComponents);
    // A number is generated only on first save. The zero check uses the signed total, so a note
    // whose line items exactly match the adjusted invoice amounts is rejected before a number is
    // taken.
    if (StringUtils.isBlank(note.getNoteNumber())) {
      if (note.getTotalAmount().compareTo(BigDecimal.ZERO) == 0) {
        throw new ExpenseInvoicingException("Note amount cannot be zero");
      }
      // The note number generator receives the expense type and the still-signed base amount.
      String generatedNoteNumber = noteService
          .generateNoteNumber(estimate.getExpenseType(), note.getBaseAmount());
      // There is no empty check here, so the document and remark lists must be non-null when a
      // note is created.
      documentService.associateDocuments(manualEstimateDTO.getDocumentMetaDataDTOs().stream()
              .filter(document -> StringUtils.isBlank(document.getEntityIdentifier()))
              .collect(Collectors.toList()), generatedNoteNumber);
      remarkService.associateDocuments(
          manualEstimateDTO.getRemarkDTOs().stream()
              .filter(document -> StringUtils.isBlank(document.getEntityIdentifier()))
              .collect(Collectors.toList()),
          generatedNoteNumber);
      note.setNoteNumber(generatedNoteNumber);
      note.setNoteDate(DateTime.now().getMillis());
      // Components built before the number existed are retagged so they are stored and later found
      // under the note number.
      updatedManualEstimateComponents
          .forEach(component -> component.setEstimateNumber(generatedNoteNumber));
    }
    // The note type is taken from the signed total and must be set before sanitizeNoteAmounts,
    // which removes the sign.
    note.setNoteType(CommonUtils.getNoteType(note.getTotalAmount()));
    sanitizeNoteAmounts(note);

    manualEstimateComponentRepository.saveAll(updatedManualEstimateComponents);
    noteService.saveAll(Collections.singleton(note));
  }

  // Amounts are stored unsigned; the direction is carried by the note type.
  private void sanitizeNoteAmounts(Note note) {
    note.setBaseAmount(note.getBaseAmount().abs());
    note.setCgst(note.getCgst().abs());
    note.setUgst(note.getUgst().abs());
    note.setSgst(note.getSgst().abs());
    note.setIgst(note.getIgst().abs());
    note.setTotalAmount(note.getTotalAmount().abs());
  }

  /**
   * Matches request line items to existing components by id. Every existing component is first
   * deactivated, and each matched or new one is switched back on and overwritten from the request.
   * Components absent from the request stay deactivated and are not in the returned list. A line
   * item whose id is null or not among the given components gets a new component.
   */
  private List<ManualEstimateComponent> upsertManualEstimateComponents(
      List<ManualEstimateComponent> manualEstimateComponents,
      List<ManualEstimateLineItemDTO> lineItemDTOS, String estimateNumber) {
    manualEstimateComponents.forEach(component -> component.setActive(false));
    Map<Long, ManualEstimateComponent> componentMap = manualEstimateComponents.stream()
        .collect(Collectors.toMap(ManualEstimateComponent::getId, Function.identity()));
    // All PO components referenced by the line items are fetched in a single call, keyed by id;
    // line items without a PO line item id are left out of the lookup.
    Map<Long, PurchaseOrderComponent> poComponentMap = purchaseOrderService
        .getComponentByIds(lineItemDTOS.stream()
            .map(ManualEstimateLineItemDTO::getPoLineItemId)
            .filter(Objects::nonNull).collect(Collectors.toSet())).stream()
        .collect(Collectors.toMap(PurchaseOrderComponent::getId, Function.identity()));
    return lineItemDTOS.stream().map(lineItemDTO -> {
      ManualEstimateComponent manualEstimateComponent =
          componentMap.getOrDefault(lineItemDTO.getId(), new ManualEstimateComponent());
      manualEstimateComponent.setActive(true);
      manualEstimateComponent.setEstimateNumber(estimateNumber);
      manualEstimateComponent.setAttributionType(lineItemDTO.getAttributionType());
      manualEstimateComponent.setDescription(lineItemDTO.getDescription());
      manualEstimateComponent.setDiscountInPercentage(lineItemDTO.getDiscountInPercentage());
      manualEstimateComponent.setHsnCode(lineItemDTO.getHsnCode());
      manualEstimateComponent.setGstPercentage(lineItemDTO.getGstPercentage());
      manualEstimateComponent.setUnitOfMeasurement(lineItemDTO.getUnitOfMeasurement());
      manualEstimateComponent.setRate(lineItemDTO.getRate());
      manualEstimateComponent.setQuantity(lineItemDTO.getQuantity());

      // Attributes are reconciled the same way, matched by value. The existing values must be
      // unique per component, because Collectors.toMap throws IllegalStateException on a duplicate
      // key.
      CommonUtils.getNonNull(manualEstimateComponent.getManualEstimateComponentAttributes())
          .forEach(attribute -> {
            attribute.setActive(false);
          });
      Map<String, ManualEstimateComponentAttribute> attributeMap = CommonUtils
          .getNonNull(manualEstimateComponent.getManualEstimateComponentAttributes()).stream()
          .collect(Collectors.toMap(ManualEstimateComponentAttribute::getValue, Function.identity()));

      // When the request gives no attribution values, the attribute list is left as it was, with
      // every entry deactivated.
      if (!CollectionUtils.isEmpty(lineItemDTO.getAttributionValues())) {
        manualEstimateComponent.setManualEstimateComponentAttributes(
            lineItemDTO.getAttributionValues().stream()
                .map(attributionValue -> {
                  // computeIfAbsent also stores a new attribute in the map, so a value repeated in
                  // the request, such as [A, A], reuses the same attribute object twice.
                  ManualEstimateComponentAttribute manualEstimateComponentAttribute =
                      attributeMap.computeIfAbsent(attributionValue,
                          k -> new ManualEstimateComponentAttribute());
                  manualEstimateComponentAttribute.setManualEstimateComponent(
                      manualEstimateComponent);
                  manualEstimateComponentAttribute.setValue(attributionValue);
                  manualEstimateComponentAttribute.setActive(true);
                  return manualEstimateComponentAttribute;
                }).collect(Collectors.toList()));
      }

      // For a PO-linked line the description becomes the manufacturing catalog, and the HSN code
      // comes from the PO component instead of the request. The PO line item id must be among
      // those returned by getComponentByIds, or this lookup yields null.
      if (!Objects.isNull(lineItemDTO.getPoLineItemId())) {
        manualEstimateComponent.setDescription(lineItemDTO.getManufacturingCatalog());
        manualEstimateComponent
            .setHsnCode(poComponentMap.get(lineItemDTO.getPoLineItemId()).getHsnCode());
        manualEstimateComponent
            .setPurchaseOrderComponent(poComponentMap.get(lineItemDTO.getPoLineItemId()));
      }
      return manualEstimateComponent;
    }).collect(Collectors.toList());
  }

  /**
   * Rate times quantity, before discount and tax; for example, rate 50 and quantity 4 give 200.
   */
  private BigDecimal getPreDiscountAmountForComponent(
      ManualEstimateComponent manualEstimateComponent) {
    return manualEstimateComponent.getRate().multiply(manualEstimateComponent.getQuantity());
  }

  /**
   * The pre-tax amount applies the component's discount percentage to rate times quantity through
   * the three-argument CommonUtils.applyPercentage, with its flag set to false.
   */
  private BigDecimal getPretaxAmountForComponent(ManualEstimateComponent manualEstimateComponent) {
    return CommonUtils
        .applyPercentage(getPreDiscountAmountForComponent(manualEstimateComponent),
            manualEstimateComponent.getDiscountInPercentage(), false);
  }

  private BigDecimal getTotalAmountForComponent(ManualEstimateComponent manualEstimateComponent) {
    return CommonUtils.applyPercentage(getPretaxAmountForComponent(manualEstimateComponent),
        manualEstimateComponent.getGstPercentage(), true);
  }

  /**
   * Copies the header fields from the request and reconciles the locations by OU code: existing
   * rows are deactivated, the requested codes reactivate a matching row or create a new one, and
   * codes no longer requested drop out of the list. The location list must be non-null; after
   * validateCreatePayload it holds the merged codes.
   */
  private void upsertManualEstimateDetails(ManualEstimateDetail manualEstimateDetail,
      ManualInvoiceEstimateRequestDTO manualEstimateDTO) {
    manualEstimateDetail.setPurchaseOrderCode(manualEstimateDTO.getPurchaseOrderCode());
    manualEstimateDetail.setCostCenter(manualEstimateDTO.getCostCenter());
    manualEstimateDetail.setLineOfBusiness(manualEstimateDTO.getLineOfBusiness());
    manualEstimateDetail.setExpenseComponent(manualEstimateDTO.getExpenseComponent());

    CommonUtils.getNonNull(manualEstimateDetail.getLocations())
        .forEach(location -> location.setActive(false));
    Map<String, ManualEstimateDetailLocation> locationMap = CommonUtils
        .getNonNull(manualEstimateDetail.getLocations())
        .stream().collect(Collectors.toMap(ManualEstimateDetailLocation::getOuCode, Function.identity()));
    manualEstimateDetail.setLocations(manualEstimateDTO.getLocationCode().stream()
        .map(ouCode -> {
          ManualEstimateDetailLocation manualEstimateDetailLocation =
              locationMap.computeIfAbsent(ouCode, k -> new ManualEstimateDetailLocation());
          manualEstimateDetailLocation.setActive(true);
          manualEstimateDetailLocation.setOuCode(ouCode);
          manualEstimateDetailLocation.setManualEstimateDetail(manualEstimateDetail);
          return manualEstimateDetailLocation;
        }).collect(Collectors.toList()));
  }

  /**
   * Every status except REJECTED; the PO duplicate check uses it so that only rejected estimates
   * are ignored.
   */
  private List<EstimateStatus> getNonRejectedStatus() {
    return Arrays.stream(EstimateStatus.values())
        .filter(estimateStatus -> !EstimateStatus.REJECTED.equals(estimateStatus))
        .collect(Collectors.toList());
  }
}
