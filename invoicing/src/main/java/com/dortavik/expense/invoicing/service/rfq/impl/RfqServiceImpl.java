/*
 * Runs the request-for-quotation lifecycle: a requester creates an RFQ with line items and invited
 * vendors, and each vendor is emailed a link keyed by a random UUID. With that UUID a vendor views
 * the request, fetches its BOQ files, uploads files and submits one priced response. A response
 * becomes per-line mappings, a running total and a generated CSV quotation, and the lowest total
 * from a vendor who priced every line is kept as the optimal vendor. Internal callers read detail,
 * tabular and paginated views, check PR readiness and reissue an expired RFQ once, which resets
 * every vendor's response state.
 */
package com.dortavik.expense.invoicing.service.rfq.impl;

import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dao.mysql.RfqDao;
import com.dortavik.expense.invoicing.dto.BaseLineItemDTO;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLineItemDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLiteDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqVendorDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqVendorResponseDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularLineItemDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularRfqDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularVendorResponseDTO;
import com.dortavik.expense.invoicing.entity.mongo.EmailLog;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.entity.mysql.rfq.ResponseLineItemMapping;
import com.dortavik.expense.invoicing.entity.mysql.rfq.Rfq;
import com.dortavik.expense.invoicing.entity.mysql.rfq.RfqLineItem;
import com.dortavik.expense.invoicing.entity.mysql.rfq.RfqVendorResponse;
import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mongo.EmailLogRepository;
import com.dortavik.expense.invoicing.repository.mysql.rfq.RfqLineItemRepository;
import com.dortavik.expense.invoicing.repository.mysql.rfq.RfqMappingRepository;
import com.dortavik.expense.invoicing.repository.mysql.rfq.RfqRepository;
import com.dortavik.expense.invoicing.repository.mysql.rfq.RfqVendorRepository;
import com.dortavik.expense.invoicing.repository.mysql.rfq.SpocDetailRepository;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.impl.DocumentServiceImpl;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.service.rfq.RfqService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.notification.common.response.SendEmailResponse;
import com.dortavik.notification.common.response.ValidationError;
import com.dortavik.vms.dtos.ItemDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no mutable state of its own; every field is an injected collaborator or configuration
 * value, so all RFQ state lives in the repositories and the document service.
 */
@Service
public class RfqServiceImpl implements RfqService {

  private static final Logger log = LoggerFactory.getLogger(RfqServiceImpl.class);
  @Autowired
  private SequenceService sequenceService;

  @Autowired
  private RfqRepository rfqRepository;
  @Autowired
  private RfqLineItemRepository rfqLineItemRepository;
  @Autowired
  private RfqVendorRepository rfqVendorRepository;
  @Autowired
  private RfqMappingRepository rfqMappingRepository;
  /**
   * Documents are linked by entity type plus an identifier: the RFQ code for BOQ and BOQ_DUPLICATE
   * files, and the vendor response id as text for BOQ_VENDOR and RFQ_VENDOR_QUOTATION files.
   */
  @Autowired
  private DocumentServiceImpl documentService;
  /**
   * Supplies the expense type used for code generation, the expense nature, and the delivery
   * address and line of business looked up from a delivery location code.
   */
  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private StateCacheService stateCacheService;
  /**
   * Used only by filter, for the count and the page of matching RFQs.
   */
  @Autowired
  private RfqDao rfqDao;
  /**
   * Receives one EmailLog per vendor email attempt in sendEmail, whether the attempt succeeded,
   * returned nothing or threw.
   */
  @Autowired
  private EmailLogRepository emailLogRepository;
  @Autowired
  private SpocDetailRepository spocDetailRepository;
  @Autowired
  private NotificationService notificationService;
  /**
   * Prefix of the per-vendor link; createUrl appends a slash and the vendor's UUID.
   */
  @Value("${rfq.base.url}")
  private String rfqBaseUrl;
  /**
   * Checked in create so that every line item is accepted by the item service before anything is
   * saved.
   */
  @Autowired
  private VmsClientService vmsClientService;

  /**
   * Validates, builds the entity graph, links the BOQ files, saves, then emails every vendor; the
   * sequence-based RFQ code is consumed during convert, so a later failure in this method still
   * uses up a sequence number.
   */
  @Override
  @Transactional
  public RfqDTO create(RfqDTO rfqDTO) {
    // Runs before the empty-vendor check below; an empty vendor list passes here because zero
    // names match zero entries, and is rejected at the check further down.
    validateDTO(rfqDTO);

    //validate items
    List<ItemDTO> itemDTOS = rfqDTO.getRfqLineItemList().stream().map(CommonUtils::convertForVms)
        .collect(Collectors.toList());
    // Duplicate detection compares the list size with the size of its distinct codes, for example
    // codes A, B, A give 3 against 2 and are rejected.
    if (itemDTOS.size() != itemDTOS.stream().map(ItemDTO::getItemCode).collect(Collectors.toSet()).size()) {
      throw new ExpenseInvoicingException("Duplicate item codes present");
    }
    if (!vmsClientService.validateItems(itemDTOS)) {
      throw new ExpenseInvoicingException("Please check the item details");
    }

    if(CollectionUtils.isEmpty(rfqDTO.getRfqVendorResponseList())) {
      throw new ExpenseInvoicingException("Add at least one vendor email");
    }
    // The RFQ code is generated inside this conversion, so it is available for linking documents
    // before the RFQ is saved.
    Rfq rfq = convert(rfqDTO);

    // Links the uploaded BOQ files, by their file hashes, to the new RFQ code as BOQ documents.
    documentService.attachDocument(rfqDTO.getActualDocument().stream().map(DocumentMetaDataDTO::getFileHash)
        .collect(Collectors.toList()), EntityType.BOQ, rfq.getCode());
    // Gathers each vendor's contact detail plus the requester's own and saves them in one batch
    // before the RFQ itself is saved.
    List<SpocDetail> spocs = rfq.getRfqVendorResponseList().stream().map(RfqVendorResponse::getSpocDetail)
        .collect(Collectors.toList());
    spocs.add(rfq.getSpocDetail());
    spocDetailRepository.saveAll(spocs);
    Rfq savedRfq = rfqRepository.save(rfq);
    // Vendors sent without a vendor code get "RFQ-" plus their id; tabularView later treats any
    // code containing "RFQ-" as marking a vendor not identified by an external code.
    rfq.getRfqVendorResponseList().forEach(rfqVendorResponse -> {
      if(StringUtils.isBlank(rfqVendorResponse.getCode())) {
        rfqVendorResponse.setCode("RFQ-" + rfqVendorResponse.getId());
      }
    });

    // Called directly on this instance rather than through the Spring proxy, so the sending runs
    // inside this call.
    sendEmail(rfq, false);
    // If turning the saved entity back into a DTO fails, the error is logged and the caller gets
    // back the DTO it sent instead of an exception.
    try {
      return convert(savedRfq);
    } catch (Exception e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
      return rfqDTO;
    }
  }

  /**
   * Joins the configured base with the vendor's UUID, separated by a slash; the UUID is the only
   * key a vendor needs for the vendor-facing methods.
   */
  private String createUrl(String uuid) {
    return rfqBaseUrl + "/" + uuid;
  }

  /**
   * Emails each vendor its link and records the result, with isDuplicate passed through so the
   * notification can tell a reissue from a first request. Each vendor is handled inside its own
   * try block, so one failing send does not stop the rest.
   */
  @Override
  @Async
  public void sendEmail(Rfq rfq, Boolean isDuplicate) {
    rfq.getRfqVendorResponseList().forEach(vendorResponse -> {
      try {
        SendEmailResponse sendEmailResponse = notificationService
            .sendRfq(vendorResponse.getSpocDetail().getEmail(), rfq.getCode(),
                createUrl(vendorResponse.getUuid()), rfq.getSpocDetail(), isDuplicate,
                rfq.getExpenseComponent(), vendorResponse.getSpocDetail().getName(),
                rfq.getQuotationCutoffDate());
        // A returned response is logged with its validation messages joined by "::", for example
        // two messages m1 and m2 give "m1::m2", and none give an empty string.
        if (sendEmailResponse != null) {
          EmailLog emailLog = new EmailLog();
          emailLog.setEmailResponse(sendEmailResponse);
          emailLog.setEntity(EntityType.RFQ.name());
          // The log key is the RFQ code, an underscore and the vendor email, so a reissue writes
          // further logs under the same key.
          emailLog.setEntityCode(rfq.getCode() + "_" + vendorResponse.getSpocDetail().getEmail());
          emailLog.setError(
              CollectionUtils.isEmpty(sendEmailResponse.getValidationErrors()) ? ""
                  : sendEmailResponse.getValidationErrors().stream().map(ValidationError::getMessage)
                      .collect(Collectors.joining("::")));
          emailLogRepository.save(emailLog);
        } else {
          EmailLog emailLog = new EmailLog();
          emailLog.setEntity(EntityType.RFQ.name());
          emailLog.setEmailResponse(null);
          emailLog.setEntityCode(rfq.getCode() + "_" + vendorResponse.getSpocDetail().getEmail());
          emailLog.setError("Empty Response from send email");
          emailLogRepository.save(emailLog);
        }
      } catch (Exception e) {
        log.error("{}", ExceptionUtils.getFullStackTrace(e));
        log.error("Couldn't send email for {} to {}",
            vendorResponse.getSpocDetail().getEmail(), rfq.getCode());
        EmailLog emailLog = new EmailLog();
        emailLog.setEntity(EntityType.RFQ.name());
        emailLog.setEmailResponse(null);
        emailLog.setEntityCode(rfq.getCode() + "_" +
            ((vendorResponse.getSpocDetail() != null)? vendorResponse.getSpocDetail().getEmail() : ""));
        emailLog.setError(ExceptionUtils.getFullStackTrace(e));
        emailLogRepository.save(emailLog);
      }
    });
  }

  /**
   * Sets the flag on the loaded entity without a save call, so persisting it depends on the entity
   * being managed within this transaction.
   */
  @Override
  @Transactional
  public void updatePrCreated(String code, Boolean status) {
    Rfq rfq = rfqRepository.findByCodeAndIsActiveIsTrue(code);
    rfq.setPrCreated(status);
  }

  @Override
  @Transactional
  public RfqDTO view(String code) {
    return convert(rfqRepository.findByCodeAndIsActiveIsTrue(code));
  }

  /**
   * Same as tabularView plus the delivery line of business, but keeps only line items that at
   * least one vendor priced.
   */
  @Override
  @Transactional
  public TabularRfqDTO viewPr(String code) {
    TabularRfqDTO tabularRfqDTO = tabularView(code);
    tabularRfqDTO.setDeliveryLineOfBusiness(cacheFactory.getLobByCode(tabularRfqDTO.getDeliveryLocation()));
    tabularRfqDTO.setLineItemDTOList(tabularRfqDTO.getLineItemDTOList().stream()
        .filter(tabularLineItemDTO -> !CollectionUtils.isEmpty(tabularLineItemDTO.getVendorResponseList()))
        .collect(Collectors.toList()));
    return tabularRfqDTO;
  }

  /**
   * Checks run in order: the RFQ exists, no PR was created yet, the cutoff has passed unless every
   * vendor already responded, and at least one vendor responded. For example, before cutoff with 3
   * of 3 vendors responded the check passes early, with 2 of 3 it fails as not yet cut off.
   */
  @Override
  @Transactional
  public void validateForPrCreation(String code) {
    Rfq rfq = rfqRepository.findByCodeAndIsActiveIsTrue(code);
    if(rfq == null) {
      throw new ExpenseInvoicingException("Invalid RFQ code");
    }

    if(BooleanUtils.isTrue(rfq.getPrCreated())) {
      throw new ExpenseInvoicingException("PR already created against this RFQ");
    }

    // The cutoff comparison uses epoch milliseconds; a cutoff exactly equal to now counts as
    // passed.
    if(DateTime.now().getMillis() < rfq.getQuotationCutoffDate() &&
        !rfq.getRfqVendorResponseList().stream().allMatch(RfqVendorResponse::getHasResponded)) {
      throw new ExpenseInvoicingException("Quotation cutoff not passed yet");
    }

    if(rfq.getRfqVendorResponseList().stream().noneMatch(RfqVendorResponse::getHasResponded)) {
      throw new ExpenseInvoicingException("No vendor responded for this RFQ");
    }
  }

  /**
   * Builds the side-by-side comparison: RFQ header fields, BOQ files, vendor documents grouped by
   * vendor id, and for each line item one entry per vendor that priced it.
   */
  @Override
  @Transactional
  public TabularRfqDTO tabularView(String code) {
    Rfq rfq = rfqRepository.findByCodeAndIsActiveIsTrue(code);
    if(rfq == null) {
      throw new ExpenseInvoicingException("Invalid rfq code provided");
    }
    TabularRfqDTO tabularRfqDTO = new TabularRfqDTO();
    tabularRfqDTO.setCreationDate(rfq.getCreatedTimestamp());
    tabularRfqDTO.setExpenseComponent(rfq.getExpenseComponent());
    tabularRfqDTO.setExpenseNature(cacheFactory.getExpenseNature(rfq.getExpenseComponent()));
    tabularRfqDTO.setName(rfq.getSpocDetail().getName());
    tabularRfqDTO.setQuotationDate(rfq.getQuotationCutoffDate());
    tabularRfqDTO.setPrCreated(rfq.getPrCreated());
    tabularRfqDTO.setDeliveryLocation(rfq.getDeliveryLocation());
    tabularRfqDTO.setLineItemDTOList(new ArrayList<>(0));
    // Uses the same condition that validateForPrCreation rejects on: cutoff still ahead and not
    // every vendor responded.
    tabularRfqDTO.setQuotationCheckFail(rfq.getQuotationCutoffDate() > DateTime.now().getMillis() &&
        !rfq.getRfqVendorResponseList().stream().allMatch(RfqVendorResponse::getHasResponded));

    List<DocumentMetaDataDTO> boqs = documentService.getDocumentByTypeAndIdentifier(
        Arrays.asList(EntityType.BOQ, EntityType.BOQ_DUPLICATE), code);

    List<DocumentMetaDataDTO> newBoq = boqs.stream().filter(boq -> EntityType.BOQ_DUPLICATE.equals(boq.getEntityType()))
        .collect(Collectors.toList());
    List<DocumentMetaDataDTO> originalBoq = boqs.stream().filter(boq -> EntityType.BOQ.equals(boq.getEntityType()))
        .collect(Collectors.toList());

    // Reissued BOQ files take precedence; the original BOQ files are shown only while no
    // BOQ_DUPLICATE file exists.
    if(CollectionUtils.isEmpty(newBoq)) {
      tabularRfqDTO.setBoqDocuments(originalBoq);
    } else {
      tabularRfqDTO.setBoqDocuments(newBoq);
    }

    // Vendor response ids as text are the identifiers under which quotation CSVs and vendor BOQ
    // files are stored.
    List<String> vendorCodes = rfq.getRfqVendorResponseList().stream()
        .map(rfqVendorResponse -> rfqVendorResponse.getId().toString())
        .collect(Collectors.toList());

    Map<String, List<DocumentMetaDataDTO>> docsMap = documentService
        .getDocumentIdentifierIn(EntityType.RFQ_VENDOR_QUOTATION, vendorCodes)
        .stream().collect(Collectors.groupingBy(DocumentMetaDataDTO::getEntityIdentifier));
    Map<String, List<DocumentMetaDataDTO>> vendorBoqDocsMap = documentService
        .getDocumentIdentifierIn(EntityType.BOQ_VENDOR, vendorCodes)
        .stream().collect(Collectors.groupingBy(DocumentMetaDataDTO::getEntityIdentifier));
    // Maps vendor response id to the total stored on the response; only vendors with at least one
    // priced line get an entry.
    Map<Long, BigDecimal> vendorTotal = new HashMap<>(0);

    tabularRfqDTO.setDocuments(docsMap);
    tabularRfqDTO.setVendorBoqDocuments(vendorBoqDocsMap);
    tabularRfqDTO.setOptimalVendor(rfq.getOptimalVendor());
    rfq.getRfqLineItemList().forEach(rfqLineItem -> {
      TabularLineItemDTO tabularLineItemDTO = new TabularLineItemDTO();
      CommonUtils.populateLineItemDTO(rfqLineItem, tabularLineItemDTO);
      tabularLineItemDTO.setQuantity(rfqLineItem.getQuantity());
      tabularLineItemDTO.setLineItemId(rfqLineItem.getId());
      tabularLineItemDTO.setVendorResponseList(new ArrayList<>(0));
      if (!CollectionUtils.isEmpty(rfqLineItem.getResponseLineItemMappings())) {
        rfqLineItem.getResponseLineItemMappings().forEach(responseLineItemMapping -> {

          // Amount is rate times quantity plus what applyPercentage returns for that base and the
          // GST; for example rate 100 and quantity 3 give a base of 300 before GST.
          BigDecimal baseAmount = responseLineItemMapping.getRate().multiply(rfqLineItem.getQuantity());
          BigDecimal totalAmount = baseAmount.add(CommonUtils.applyPercentage(baseAmount, responseLineItemMapping.getGst()));
          RfqVendorResponse rfqVendorResponse = responseLineItemMapping.getRfqVendorResponse();

          // putIfAbsent records each vendor's stored total once, on its first priced line; later
          // lines carry the same value.
          vendorTotal.putIfAbsent(rfqVendorResponse.getId(), rfqVendorResponse.getTotalAmount());
          TabularVendorResponseDTO responseDTO = TabularVendorResponseDTO.builder()
              .gst(responseLineItemMapping.getGst()).rate(responseLineItemMapping.getRate())
              .vendorCode(rfqVendorResponse.getCode())
              .isCompassVendor(!rfqVendorResponse.getCode().contains("RFQ-"))
              .vendorId(rfqVendorResponse.getId().toString())
              .vendorName(rfqVendorResponse.getName())
              .amount(totalAmount).build();
          tabularLineItemDTO.getVendorResponseList().add(responseDTO);
        });
      }
      tabularRfqDTO.getLineItemDTOList().add(tabularLineItemDTO);
    });
    tabularRfqDTO.setVendorTotals(vendorTotal);
    return tabularRfqDTO;
  }

  /**
   * Unlike the other lookups, an unknown or inactive code yields an empty list rather than an
   * exception.
   */
  @Override
  @Transactional
  public List<RfqLineItemDTO> getRfqComponents(String code) {
    Rfq rfq = rfqRepository.findByCodeAndIsActiveIsTrue(code);
    if(rfq == null) {
      return new ArrayList<>(0);
    }
    return rfq.getRfqLineItemList().stream().map(this::convert).collect(Collectors.toList());
  }

  /**
   * Reissues an expired RFQ once: checks run in order, old quotation CSVs are removed, the new BOQ
   * is attached, line items and vendor state are reset, and every vendor is emailed again with the
   * reissue flag set.
   */
  @Override
  @Transactional
  public RfqDTO duplicate(RfqDTO rfqDTO) {
    Rfq rfq = rfqRepository.findByCodeAndIsActiveIsTrue(rfqDTO.getCode());
    if(rfq == null) {
      throw new ExpenseInvoicingException("No RFQ for given code");
    }
    // A reissued RFQ stays marked as duplicated, so this allows a single reissue per RFQ.
    if(rfq.getDuplicated()) {
      throw new ExpenseInvoicingException("Already duplicated");
    }
    if(CollectionUtils.isEmpty(rfqDTO.getUpdatedDocument())) {
      throw new ExpenseInvoicingException("No new document added");
    }

    // The reissue is allowed only once the existing cutoff has passed, and the new cutoff must lie
    // in the future.
    if(DateTime.now().getMillis() < rfq.getQuotationCutoffDate()) {
      throw new ExpenseInvoicingException("Quotation cutoff not passed yet");
    }

    if(rfqDTO.getQuotationCutoffDate() < DateTime.now().getMillis()) {
      throw new ExpenseInvoicingException("New cutoff date cannot be in the past");
    }

    // Collects the vendor response ids as text, the identifiers under which uploadCsv stored the
    // quotation CSVs that are deleted next.
    List<String> documentIds = rfq.getRfqVendorResponseList().stream()
        .map(rfqVendorResponse -> rfqVendorResponse.getId().toString())
        .collect(Collectors.toList());

    // Only RFQ_VENDOR_QUOTATION files are deleted here; vendor BOQ files stay linked under the
    // same vendor ids.
    documentService.deleteDocument(EntityType.RFQ_VENDOR_QUOTATION, documentIds);

    documentService.attachDocument(rfqDTO.getUpdatedDocument().stream()
        .map(DocumentMetaDataDTO::getFileHash).collect(Collectors.toList()), EntityType.BOQ_DUPLICATE,
        rfq.getCode());
    // Both maps are keyed by entity id so update can reuse existing line items; each vendor keeps
    // its UUID, so the resent emails carry the same links.
    Map<Long, RfqVendorResponse> vendorMap = rfq.getRfqVendorResponseList().stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    Map<Long, RfqLineItem> lineItemMap = rfq.getRfqLineItemList().stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    Rfq updatedRfq = update(rfq, rfqDTO, vendorMap, lineItemMap);
    updatedRfq = rfqRepository.save(updatedRfq);

    // Called directly on this instance, like in create, so sending runs inside this call with the
    // reissue flag true.
    sendEmail(updatedRfq, true);
    try {
      return convert(updatedRfq);
    } catch (Exception e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
      return rfqDTO;
    }
  }


  /**
   * The count and the page come from two separate DAO queries with identical filters; page and
   * size are passed through unchanged to both the query and the response.
   */
  @Override
  @Transactional
  public PaginatedResponse<RfqLiteDTO> filter(Long createdFrom, Long createdTo, Long cutoffFrom,
                                              Long cutoffTo, List<String> code,
                                              List<String> expenseType, int page, int size) {
    Long count = rfqDao.getCount(createdFrom, createdTo, cutoffFrom, cutoffTo, code, expenseType);
    return new PaginatedResponse<>(
        convertToLite(rfqDao.getFilters(createdFrom, createdTo, cutoffFrom, cutoffTo, code,
            expenseType, page, size)), count, page, size);
  }

  /**
   * Vendor-facing read by UUID; refused once the vendor has responded or the cutoff has passed.
   */
  @Override
  @Transactional
  public RfqVendorDTO viewForVendor(String uuid) {
    RfqVendorResponse rfqVendorResponse = rfqVendorRepository.findByUuidAndIsActiveIsTrue(uuid);
    validateVendorResponse(rfqVendorResponse);
    return convertVendorResponse(rfqVendorResponse);
  }

  /**
   * Uploads the file without linking it to any entity; linking happens when updateVendorResponse
   * attaches the file hashes sent in its vendor document list.
   */
  @Override
  @Transactional
  public DocumentMetaDataDTO uploadForRfq(String uuid, MultipartFile file) {
    RfqVendorResponse rfqVendorResponse = rfqVendorRepository.findByUuidAndIsActiveIsTrue(uuid);
    validateVendorResponse(rfqVendorResponse);
    return documentService.localUploadDocument(file);
  }

  /**
   * A vendor may download a file only if its hash belongs to a BOQ or reissued BOQ of that
   * vendor's own RFQ; any other hash is refused even if the file exists.
   */
  @Override
  @Transactional
  public byte[] downloadBase64FileByFileHash(String uuid, String fileHash) {
    RfqVendorResponse rfqVendorResponse = rfqVendorRepository.findByUuidAndIsActiveIsTrue(uuid);
    validateVendorResponse(rfqVendorResponse);
    if (documentService.getDocumentByTypeAndIdentifier(Arrays.asList(EntityType.BOQ,
        EntityType.BOQ_DUPLICATE), rfqVendorResponse.getRfq().getCode()).stream()
        .noneMatch(document -> document.getFileHash().equals(fileHash))) {
      throw new ExpenseInvoicingException("Document not found for this rfq");
    }
    return documentService.downloadBase64FileByFileHash(fileHash);
  }

  /**
   * Returns the BOQ files uploaded by all vendors of the RFQ, looked up by vendor response id.
   */
  @Override
  @Transactional
  public List<DocumentMetaDataDTO> getDocuments(String code) {
    Rfq rfq = rfqRepository.findByCodeAndIsActiveIsTrue(code);
    if(rfq == null) {
      throw new ExpenseInvoicingException("Invalid rfq code provided");
    }
    List<String> vendorCodes = rfq.getRfqVendorResponseList().stream()
        .map(rfqVendorResponse -> rfqVendorResponse.getId().toString())
        .collect(Collectors.toList());
    return documentService
        .getDocumentIdentifierIn(EntityType.BOQ_VENDOR, vendorCodes);
  }

  /**
   * Records a vendor's single response: line items are checked to belong to the RFQ, priced lines
   * become mappings and a total, vendor files are linked, the optimal vendor is updated when this
   * vendor priced every line at a lower total, and a CSV quotation is generated.
   */
  @Override
  @Transactional
  public void updateVendorResponse(RfqVendorDTO rfqDTO) {
    RfqVendorResponse rfqVendorResponse = rfqVendorRepository.findByUuidAndIsActiveIsTrue(rfqDTO.getUuid());
    // Same three guards as validateVendorResponse, inline: response exists, not yet responded,
    // cutoff not passed.
    if(rfqVendorResponse == null) {
      throw new ExpenseInvoicingException("No Vendor response for this request");
    }
    if(rfqVendorResponse.getHasResponded()) {
      throw new ExpenseInvoicingException("You have already responded for this RFQ");
    }
    if(rfqVendorResponse.getRfq().getQuotationCutoffDate() < DateTime.now().getMillis()) {
      throw new ExpenseInvoicingException("Request for quotation has expired");
    }
    // Fetches the submitted line ids, then keeps only those belonging to this vendor's RFQ, so ids
    // from another RFQ never reach the map.
    List<RfqLineItem> rfqLineItems = rfqLineItemRepository
        .findAllById(rfqDTO.getRfqLineItemList()
            .stream().map(BaseLineItemDTO::getLineItemId).collect(Collectors.toList()));
    Set<Long> rfqLineItemIds = rfqVendorResponse.getRfq().getRfqLineItemList().stream()
        .map(BaseEntity::getId).collect(Collectors.toSet());
    Map<Long, RfqLineItem> rfqLineItemMap = rfqLineItems
        .stream().filter(rfqLineItem -> rfqLineItemIds.contains(rfqLineItem.getId()))
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    // A line counts as priced only when both GST and rate are present; unpriced lines are skipped,
    // and a priced line whose id is not in this RFQ rejects the whole response.
    if(rfqDTO.getRfqLineItemList().stream().anyMatch(rfqLineItemDTO -> rfqLineItemDTO.getGst() != null &&
        rfqLineItemDTO.getRate() != null && !rfqLineItemMap.containsKey(rfqLineItemDTO.getLineItemId()))) {
      throw new ExpenseInvoicingException("Invalid line items in response");
    }

    List<ResponseLineItemMapping> mappingList = createMapping(rfqDTO.getRfqLineItemList(),
        rfqVendorResponse, rfqLineItemMap);

    rfqVendorResponse.setAddressLine1(rfqDTO.getAddressLine1());
    rfqVendorResponse.setAddressLine2(rfqDTO.getAddressLine2());
    rfqVendorResponse.setGstin(rfqDTO.getGstin());
    rfqVendorResponse.setCity(rfqDTO.getCity());
    rfqVendorResponse.setLegalName(rfqDTO.getLegalName());
    rfqVendorResponse.setPan(rfqDTO.getPan());
    rfqVendorResponse.setPincode(rfqDTO.getPincode());
    rfqVendorResponse.setHasResponded(true);
    // Reset so the total reflects only this submission; it stays null when no line is priced,
    // which keeps this vendor out of the optimal-vendor update below.
    rfqVendorResponse.setTotalAmount(null);
    rfqVendorResponse.setRemarks(rfqDTO.getRemarks());
    // Counts priced lines so the optimal-vendor check can tell whether the vendor priced every
    // line item.
    AtomicInteger lineCount = new AtomicInteger();

    rfqDTO.getRfqLineItemList().forEach(rfqLineItemDTO -> {
      if(rfqLineItemDTO.getGst() != null && rfqLineItemDTO.getRate() != null) {
        BigDecimal preTaxAmount = rfqLineItemDTO.getRate()
            .multiply(rfqLineItemMap.get(rfqLineItemDTO.getLineItemId()).getQuantity());
        // The line amount comes from the three-argument applyPercentage on rate times quantity and
        // is added to the running total, starting from zero on the first priced line.
        BigDecimal lineItemAmount = CommonUtils.applyPercentage(preTaxAmount, rfqLineItemDTO.getGst(), true);
        lineCount.getAndIncrement();
        rfqVendorResponse.setTotalAmount(lineItemAmount.add(rfqVendorResponse.getTotalAmount() != null ?
            rfqVendorResponse.getTotalAmount() : BigDecimal.ZERO));
      }
    });
    if(!CollectionUtils.isEmpty(rfqDTO.getVendorDocument())) {
      documentService.attachDocument(rfqDTO.getVendorDocument().stream().map(DocumentMetaDataDTO::getFileHash)
          .collect(Collectors.toList()), EntityType.BOQ_VENDOR, rfqVendorResponse.getId().toString());
    }

    Rfq rfq = rfqVendorResponse.getRfq();
    // The vendor replaces the current optimum only when it priced as many lines as the RFQ has and
    // its total is strictly lower; for example against a minimum of 1000 a total of 950 wins,
    // while 1000 leaves the earlier vendor in place.
    if(rfqVendorResponse.getTotalAmount() != null && rfq.getRfqLineItemList().size() == lineCount.get() &&
        (rfq.getMinimumAmount() == null || rfq.getMinimumAmount().compareTo(rfqVendorResponse.getTotalAmount()) > 0)) {
      rfq.setMinimumAmount(rfqVendorResponse.getTotalAmount());
      rfq.setOptimalVendor(rfqVendorResponse.getId().toString());
    }
    rfqMappingRepository.saveAll(mappingList);
    // Called directly on this instance, so the CSV is built and uploaded within this call; any
    // error in it is logged and does not undo the response.
    uploadCsv(rfqVendorResponse);
  }

  /**
   * Writes the vendor's quotation as CSV: vendor name, a blank line, a header of 15 columns, one
   * row per response mapping and an optional Remarks row. It is stored as an RFQ_VENDOR_QUOTATION
   * file under the vendor response id.
   */
  @Override
  @Async
  public void uploadCsv(RfqVendorResponse rfqVendorResponse) {
    try {
      StringBuilder stringBuilder = new StringBuilder(0);
      stringBuilder.append(rfqVendorResponse.getName()).append("\n").append("\n");
      stringBuilder.append("Item Type,Item Code,Item Name,Subcategory-1,Subcategory-2," +
          "Manufacturing Catalog,Description,Unit Of Measurement,Tax Recoverable,Delivery Start Date,Delivery End Date,Rate,Qty,GST,Amount").append("\n");
      rfqVendorResponse.getResponseLineItemMappings().forEach(responseLineItemMapping -> {
        RfqLineItem rfqLineItem = responseLineItemMapping.getRfqLineItem();
        // Row amount is rate times quantity plus what the two-argument applyPercentage returns for
        // that base and GST, the same formula tabularView uses.
        BigDecimal baseAmount = responseLineItemMapping.getRate().multiply(rfqLineItem.getQuantity());
        BigDecimal totalAmount = baseAmount.add(
            CommonUtils.applyPercentage(baseAmount, responseLineItemMapping.getGst()));

        stringBuilder.append(CommonUtils.enumToTitleCase(rfqLineItem.getItemType().name())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getItemCode())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getItemName())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getSubCategory1())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getSubCategory2())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getManufacturingCatalog())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getItemDescription())).append(",");
        stringBuilder.append(CommonUtils.escapeCsv(rfqLineItem.getUnitOfMeasurement().getDisplayName())).append(",");
        stringBuilder.append(rfqLineItem.getTaxRecoverable()).append(",");
        // Delivery dates are epoch milliseconds rendered as ISO-8601 text by Joda DateTime in the
        // default zone.
        stringBuilder.append(new DateTime(rfqLineItem.getDeliveryStartDate()).toString()).append(",");
        stringBuilder.append(new DateTime(rfqLineItem.getDeliveryEndDate()).toString()).append(",");
        stringBuilder.append(responseLineItemMapping.getRate() != null ? responseLineItemMapping.getRate().toPlainString() : "").append(",");
        stringBuilder.append(rfqLineItem.getQuantity() != null ? rfqLineItem.getQuantity().toPlainString() : "").append(",");
        stringBuilder.append(responseLineItemMapping.getGst() != null ? responseLineItemMapping.getGst().toPlainString() : "").append(",");
        stringBuilder.append(totalAmount.toPlainString()).append(",");
        // Each row ends with a comma before the newline, so rows have an empty field after Amount.
        stringBuilder.append("\n");
      });
      if(StringUtils.isNotBlank(rfqVendorResponse.getRemarks())) {
        stringBuilder.append("Remarks").append(",").append(rfqVendorResponse.getRemarks()).append("\n");
      }

      String fileName = rfqVendorResponse.getName() + ".csv";
      // Builds an in-memory multipart file named after the vendor so the regular document upload
      // can be reused.
      MultipartFile multipartFile = new MockMultipartFile(fileName, fileName, "application/csv", stringBuilder.toString().getBytes());
      documentService.uploadDocument(new MultipartFile[]{multipartFile}, rfqVendorResponse.getId().toString(),
          EntityType.RFQ_VENDOR_QUOTATION, null, null);
    } catch (Exception e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
      log.error("Could not upload file for vendor response id: {}", rfqVendorResponse.getId());
    }
  }

  /**
   * Builds list rows: counts of line items, invited vendors and vendors who responded, and whether
   * a reissue is allowed, meaning not yet duplicated and the cutoff already past, the same flag
   * and time checks duplicate applies.
   */
  private List<RfqLiteDTO> convertToLite(List<Rfq> rfqList) {
    return rfqList.stream().map(rfq -> RfqLiteDTO.builder().code(rfq.getCode())
        .contact(rfq.getSpocDetail().getContactNumber())
        .email(rfq.getSpocDetail().getEmail())
        .user(rfq.getSpocDetail().getName())
        .cutoffDate(rfq.getQuotationCutoffDate())
        .expenseComponent(rfq.getExpenseComponent())
        .creationDate(rfq.getCreatedTimestamp())
        .duplicateAllowed(!rfq.getDuplicated() && rfq.getQuotationCutoffDate() < DateTime.now().getMillis())
        .items(CollectionUtils.isEmpty(rfq.getRfqLineItemList()) ? 0L : (long) rfq.getRfqLineItemList().size())
        .total(CollectionUtils.isEmpty(rfq.getRfqVendorResponseList()) ? 0L : (long) rfq.getRfqVendorResponseList().size())
        .received(rfq.getRfqVendorResponseList().stream().filter(RfqVendorResponse::getHasResponded).count())
        .build()).collect(Collectors.toList());
  }

  /**
   * Makes one mapping per line that has both GST and rate; the line item comes from the map
   * already checked against this RFQ in updateVendorResponse.
   */
  private List<ResponseLineItemMapping> createMapping(List<RfqLineItemDTO> rfqLineItemDTOS,
                                                     RfqVendorResponse vendorResponse,
                                                     Map<Long, RfqLineItem> rfqLineItemMap) {
    return rfqLineItemDTOS.stream().filter(rfqLineItemDTO -> rfqLineItemDTO.getGst() != null && rfqLineItemDTO.getRate() != null)
        .map(rfqLineItemDTO -> ResponseLineItemMapping.builder().gst(rfqLineItemDTO.getGst())
            .rate(rfqLineItemDTO.getRate())
            .rfqLineItem(rfqLineItemMap.get(rfqLineItemDTO.getLineItemId()))
            .rfqVendorResponse(vendorResponse)
            .build()).collect(Collectors.toList());
  }

  /**
   * Clears the optimum, deactivates every existing line item, then rebuilds the line list from the
   * DTO: a known id reuses and reactivates that entity, an id not in this RFQ or no id gives a new
   * line item. Lines not resubmitted stay inactive and are left out of the new list.
   */
  private Rfq update(Rfq rfq, RfqDTO rfqDTO, Map<Long, RfqVendorResponse> vendorMap,
                     Map<Long, RfqLineItem> lineItemMap) {
    rfq.setMinimumAmount(null);
    rfq.setOptimalVendor(null);
    lineItemMap.values().forEach(lineItem -> lineItem.setActive(false));
    List<RfqLineItem> rfqLineItems = new ArrayList<>(0);
    rfqDTO.getRfqLineItemList().forEach(rfqLineItemDTO -> {
      RfqLineItem rfqLineItem;
      if(rfqLineItemDTO.getLineItemId() != null) {
        rfqLineItem = lineItemMap.getOrDefault(rfqLineItemDTO.getLineItemId(), new RfqLineItem());
      } else {
        rfqLineItem = new RfqLineItem();
      }
      convert(rfqLineItem, rfqLineItemDTO, rfq);
      rfqLineItem.setActive(true);
      rfqLineItems.add(rfqLineItem);
    });
    // Every vendor is reopened for a new response and all its existing mappings are deactivated,
    // so old prices no longer appear as active.
    rfq.getRfqVendorResponseList().forEach(rfqVendorResponse -> {
      rfqVendorResponse.setHasResponded(false);
      rfqVendorResponse.getResponseLineItemMappings().forEach(responseLineItemMapping -> {
        responseLineItemMapping.setActive(false);
      });
    });
    rfq.setRfqLineItemList(rfqLineItems);
    rfq.setDuplicated(true);
    // The new cutoff is stored as sent, without the day normalization applied in create.
    rfq.setQuotationCutoffDate(rfqDTO.getQuotationCutoffDate());
    return rfq;
  }

  /**
   * Builds a new unsaved RFQ graph from the request; a new code is generated, which advances the
   * sequence for that expense type.
   */
  private Rfq convert(RfqDTO rfqDTO) {
    // The cutoff is moved to 22:00 of its calendar day in the Constants.IST zone, for example any
    // time during a day becomes 22:00 that same day; validateDTO checks the value before this
    // change.
    Rfq rfq = Rfq.builder()
        .deliveryLocation(rfqDTO.getDeliveryLocation())
        .duplicated(false)
        .remarks(rfqDTO.getRemarks())
        .quotationCutoffDate(new DateTime(rfqDTO.getQuotationCutoffDate())
            .withZone(Constants.IST).withTimeAtStartOfDay().plusHours(22).getMillis())
        .spocDetail(SpocDetail.builder().contactNumber(rfqDTO.getContactNumber()).email(rfqDTO.getEmail()).name(rfqDTO.getName()).build())
        .expenseComponent(rfqDTO.getExpenseComponent())
        .code(generateCode(rfqDTO.getExpenseComponent()))
        .build();
    // Line items and vendors both get a back reference to this RFQ before it is saved.
    rfq.setRfqLineItemList(convert(rfqDTO.getRfqLineItemList(), rfq));
    rfq.setRfqVendorResponseList(convertVendor(rfqDTO.getRfqVendorResponseList(), rfq));
    return rfq;
  }

  /**
   * Builds the vendor's page: the RFQ header, requester contact, the vendor's own details, BOQ
   * files split into original and reissued, and the line items to be priced.
   */
  private RfqVendorDTO convertVendorResponse(RfqVendorResponse rfqVendorResponse) {

    List<DocumentMetaDataDTO> rfqDocs = documentService.getDocumentByTypeAndIdentifier(
        Arrays.asList(EntityType.BOQ, EntityType.BOQ_DUPLICATE),
        rfqVendorResponse.getRfq().getCode());

    Rfq rfq = rfqVendorResponse.getRfq();
    SpocDetail spocDetail = rfq.getSpocDetail();
    RfqVendorDTO rfqVendorDTO = new RfqVendorDTO();
    rfqVendorDTO.setVendorName(rfqVendorResponse.getName());
    rfqVendorDTO.setVendorCode(rfqVendorResponse.getCode());
    rfqVendorDTO.setRfqRemarks(rfq.getRemarks());
    rfqVendorDTO.setExpenseType(rfq.getExpenseComponent());
    rfqVendorDTO.setDeliveryLocation(rfq.getDeliveryLocation());
    // The address lookup runs only for a non-null location; a null location is passed through as
    // null.
    rfqVendorDTO.setDeliveryAddress(rfq.getDeliveryLocation() != null ? cacheFactory.getAddressByCode(rfq.getDeliveryLocation()) : rfq.getDeliveryLocation());
    rfqVendorDTO.setQuotationCutoffDate(rfq.getQuotationCutoffDate());
    rfqVendorDTO.setLegalName(rfqVendorResponse.getLegalName());
    rfqVendorDTO.setAddressLine1(rfqVendorResponse.getAddressLine1());
    rfqVendorDTO.setAddressLine2(rfqVendorResponse.getAddressLine2());
    rfqVendorDTO.setCity(rfqVendorResponse.getCity());
    rfqVendorDTO.setState(rfqVendorResponse.getState());
    // State display name is empty text when the state lookup returns nothing.
    rfqVendorDTO.setStateDisplayName(stateCacheService.getStateDetailsByStateIsoCode(
        rfqVendorResponse.getState()) != null ?
        stateCacheService.getStateDetailsByStateIsoCode(rfqVendorResponse.getState())
            .getDisplayName() : "");
    rfqVendorDTO.setContactNumber(spocDetail.getContactNumber());
    rfqVendorDTO.setName(spocDetail.getName());
    rfqVendorDTO.setEmail(spocDetail.getEmail());
    rfqVendorDTO.setVendorCode(rfqVendorResponse.getCode());
    rfqVendorDTO.setRfqCode(rfq.getCode());
    rfqVendorDTO.setDuplicated(rfq.getDuplicated());
    rfqVendorDTO.setGstin(rfqVendorResponse.getGstin());
    rfqVendorDTO.setPan(rfqVendorResponse.getPan());
    rfqVendorDTO.setHasResponded(rfqVendorResponse.getHasResponded());
    rfqVendorDTO.setLandmark(rfqVendorResponse.getLandmark());
    rfqVendorDTO.setPincode(rfqVendorResponse.getPincode());
    rfqVendorDTO.setUuid(rfqVendorResponse.getUuid());
    rfqVendorDTO.setActualDocument(rfqDocs.stream()
        .filter(rfqDoc -> EntityType.BOQ.equals(rfqDoc.getEntityType())).collect(Collectors.toList()));
    rfqVendorDTO.setDuplicateDocument(rfqDocs.stream()
        .filter(rfqDoc -> EntityType.BOQ_DUPLICATE.equals(rfqDoc.getEntityType())).collect(Collectors.toList()));
    rfqVendorDTO.setRfqLineItemList(rfq.getRfqLineItemList().stream().map(this::convert).collect(Collectors.toList()));
    return rfqVendorDTO;
  }

  private List<RfqLineItem> convert(List<RfqLineItemDTO> rfqLineItemDTOList, Rfq rfq) {
    return rfqLineItemDTOList.stream().map(rfqLineItemDTO -> convert(new RfqLineItem(),
        rfqLineItemDTO, rfq)).collect(Collectors.toList());
  }

  /**
   * A null or empty list yields an unmodifiable empty list; create rejects that case before
   * saving.
   */
  private List<RfqVendorResponse> convertVendor(List<RfqVendorResponseDTO> rfqVendorResponseDTOS,
                                                Rfq rfq) {
    if (CollectionUtils.isEmpty(rfqVendorResponseDTOS)) {
      return Collections.emptyList();
    }
    return rfqVendorResponseDTOS.stream().map(rfqVendorResponseDTO ->
        convert(new RfqVendorResponse(), rfqVendorResponseDTO, rfq))
        .collect(Collectors.toList());
  }

  /**
   * Copies vendor details into the given entity and marks it as not yet responded. A contact
   * detail is built only when the entity has none, and a fresh random UUID is assigned on every
   * call, which becomes the vendor's link key.
   */
  private RfqVendorResponse convert(RfqVendorResponse existingRfqVendorResponse,
                                    RfqVendorResponseDTO rfqVendorResponse, Rfq rfq) {
    existingRfqVendorResponse.setAddressLine1(rfqVendorResponse.getAddressLine1());
    existingRfqVendorResponse.setAddressLine2(rfqVendorResponse.getAddressLine2());
    if(existingRfqVendorResponse.getSpocDetail() == null) {
      existingRfqVendorResponse.setSpocDetail(
          SpocDetail.builder().name(rfqVendorResponse.getName())
              .email(rfqVendorResponse.getEmail())
              .contactNumber(rfqVendorResponse.getContactNumber())
              .build());
    }
    existingRfqVendorResponse.setCity(rfqVendorResponse.getCity());
    existingRfqVendorResponse.setState(rfqVendorResponse.getState());
    existingRfqVendorResponse.setGstin(rfqVendorResponse.getGstin());
    existingRfqVendorResponse.setHasResponded(false);
    existingRfqVendorResponse.setName(rfqVendorResponse.getVendorName());
    existingRfqVendorResponse.setCode(rfqVendorResponse.getVendorCode());
    existingRfqVendorResponse.setPan(rfqVendorResponse.getPan());
    existingRfqVendorResponse.setPincode(rfqVendorResponse.getPincode());
    existingRfqVendorResponse.setLandmark(rfqVendorResponse.getLandmark());
    existingRfqVendorResponse.setLegalName(rfqVendorResponse.getLegalName());
    existingRfqVendorResponse.setState(rfqVendorResponse.getState());
    existingRfqVendorResponse.setUuid(UUID.randomUUID().toString());

    existingRfqVendorResponse.setRfq(rfq);
    return existingRfqVendorResponse;
  }

  /**
   * Shared item fields are filled by CommonUtils; quantity, item GST and the RFQ back reference
   * are set here, which update relies on when reusing an existing line item.
   */
  private RfqLineItem convert(RfqLineItem rfqLineItem, RfqLineItemDTO rfqLineItemDTO, Rfq rfq) {
    CommonUtils.populateLineItem(rfqLineItem, rfqLineItemDTO);
    rfqLineItem.setQuantity(rfqLineItemDTO.getQuantity());
    rfqLineItem.setItemGst(rfqLineItemDTO.getItemGst());
    rfqLineItem.setRfq(rfq);
    return rfqLineItem;
  }

  /**
   * Builds the full DTO; delivery address becomes empty text and line of business null when the
   * location is blank, and BOQ files are split into original and reissued lists.
   */
  private RfqDTO convert(Rfq rfq) {

    List<DocumentMetaDataDTO> rfqDocs = documentService.getDocumentByTypeAndIdentifier(
        Arrays.asList(EntityType.BOQ, EntityType.BOQ_DUPLICATE), rfq.getCode());

    RfqDTO rfqDTO = RfqDTO.builder()
        .code(rfq.getCode())
        .deliveryLocation(rfq.getDeliveryLocation())
        .deliveryAddress(StringUtils.isNotBlank(rfq.getDeliveryLocation()) ? cacheFactory.getAddressByCode(rfq.getDeliveryLocation()) : "")
        .deliveryLineOfBusiness(StringUtils.isNotBlank(rfq.getDeliveryLocation()) ? cacheFactory.getLobByCode(rfq.getDeliveryLocation()) : null)
        .duplicated(rfq.getDuplicated())
        .remarks(rfq.getRemarks())
        .prCreated(rfq.getPrCreated())
        .minimumAmount(rfq.getMinimumAmount())
        .optimalVendor(rfq.getOptimalVendor())
        .expenseComponent(rfq.getExpenseComponent())
        .quotationCutoffDate(rfq.getQuotationCutoffDate())
        .rfqVendorResponseList(rfq.getRfqVendorResponseList().stream().map(this::convert).collect(Collectors.toList()))
        .rfqLineItemList(rfq.getRfqLineItemList().stream().map(this::convert).collect(Collectors.toList()))
        .actualDocument(rfqDocs.stream()
            .filter(rfqDoc -> EntityType.BOQ.equals(rfqDoc.getEntityType())).collect(Collectors.toList()))
        .updatedDocument(rfqDocs.stream()
            .filter(rfqDoc -> EntityType.BOQ_DUPLICATE.equals(rfqDoc.getEntityType())).collect(Collectors.toList()))
        .build();
    rfqDTO.setName(rfq.getSpocDetail().getName());
    rfqDTO.setContactNumber(rfq.getSpocDetail().getContactNumber());
    rfqDTO.setEmail(rfq.getSpocDetail().getEmail());
    return rfqDTO;
  }

  /**
   * Rejects a cutoff already past and repeated vendor names, found by comparing the list size with
   * its distinct names; for example X, Y, X give 2 against 3 and are rejected.
   */
  private void validateDTO(RfqDTO rfqDTO) {
    if(rfqDTO.getQuotationCutoffDate() < DateTime.now().getMillis()) {
      throw new ExpenseInvoicingException("Quotation cutoff should be in future");
    }
    Set<String> vendorNames = rfqDTO.getRfqVendorResponseList().stream()
        .map(RfqVendorResponseDTO::getVendorName).collect(Collectors.toSet());
    if(vendorNames.size() != rfqDTO.getRfqVendorResponseList().size()) {
      throw new ExpenseInvoicingException("Duplicate vendor name");
    }
  }

  /**
   * The code is "RQ", the expense type code and the sequence number left-padded with zeros to 8
   * digits, for example sequence 42 gives 00000042; a number longer than 8 digits is kept whole.
   */
  private String generateCode(String expenseComponent) {
    ExpenseType expenseType = cacheFactory.getExpenseType(expenseComponent);
    long number = sequenceService.getAndUpdateNextSequence(expenseType, EntityType.RFQ.name());
    return "RQ" + expenseType.getCode() + StringUtils.leftPad(Long.toString(number), 8, '0');
  }

  private RfqVendorResponseDTO convert(RfqVendorResponse rfqVendorResponse) {
    RfqVendorResponseDTO rfqVendorResponseDTO = RfqVendorResponseDTO.builder()
        .addressLine1(rfqVendorResponse.getAddressLine1())
        .addressLine2(rfqVendorResponse.getAddressLine2())
        .city(rfqVendorResponse.getCity())
        .gstin(rfqVendorResponse.getGstin())
        .hasResponded(rfqVendorResponse.getHasResponded())
        .vendorName(rfqVendorResponse.getName())
        .id(rfqVendorResponse.getId())
        .vendorCode(rfqVendorResponse.getCode())
        .pan(rfqVendorResponse.getPan())
        .pincode(rfqVendorResponse.getPincode())
        .landmark(rfqVendorResponse.getLandmark())
        .legalName(rfqVendorResponse.getLegalName())
        .state(rfqVendorResponse.getState())
        .uuid(UUID.randomUUID().toString())
        .build();
    rfqVendorResponseDTO.setName(rfqVendorResponse.getSpocDetail().getName());
    rfqVendorResponseDTO.setEmail(rfqVendorResponse.getSpocDetail().getEmail());
    rfqVendorResponseDTO.setContactNumber(rfqVendorResponse.getSpocDetail().getContactNumber());
    return rfqVendorResponseDTO;
  }

  /**
   * Mirrors the entity-to-line conversion in reverse, adding the line id so a later reissue can
   * match and reuse the entity.
   */
  private RfqLineItemDTO convert(RfqLineItem rfqLineItem) {
    RfqLineItemDTO rfqLineItemDTO = new RfqLineItemDTO();
    CommonUtils.populateLineItemDTO(rfqLineItem, rfqLineItemDTO);
    rfqLineItemDTO.setLineItemId(rfqLineItem.getId());
    rfqLineItemDTO.setItemGst(rfqLineItem.getItemGst());
    rfqLineItemDTO.setQuantity(rfqLineItem.getQuantity());
    return rfqLineItemDTO;
  }

  /**
   * Guard for the vendor-facing reads and upload, checked in order: response exists, not yet
   * responded, cutoff not passed; a cutoff exactly equal to now still passes.
   */
  private void validateVendorResponse(RfqVendorResponse rfqVendorResponse) {
    if(rfqVendorResponse == null) {
      throw new ExpenseInvoicingException("No Vendor response for this request");
    }
    if(rfqVendorResponse.getHasResponded()) {
      throw new ExpenseInvoicingException("You have already responded for this RFQ");
    }
    if(rfqVendorResponse.getRfq().getQuotationCutoffDate() < DateTime.now().getMillis()) {
      throw new ExpenseInvoicingException("Request for quotation has expired");
    }
  }
}
