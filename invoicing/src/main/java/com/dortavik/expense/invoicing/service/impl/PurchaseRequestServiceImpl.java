/*
 * Creates, edits and reads purchase requests, each made of vendors, line components with
 * attribution values, and attached documents, and moves them through approval statuses. An upsert
 * validates the payload and any linked RFQ, checks the items with the VMS client, loads or creates
 * the entity, rebuilds vendors before components because components find their preferred vendor by
 * name, then sets header fields and status, saves, and finally handles documents and remarks.
 * Records that drop out of a request are marked inactive rather than removed. Each status change
 * is written to the entity approval ledger. Read paths turn entities into response DTOs, adding
 * RFQ vendor responses, HSN codes and documents where relevant.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dao.mysql.PurchaseRequestDAO;
import com.dortavik.expense.invoicing.dto.BaseLineItemDTO;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestFilterResponseDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestResponseRequestDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestVendorDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLineItemDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqVendorResponseDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularLineItemDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularRfqDTO;
import com.dortavik.expense.invoicing.dto.rfq.TabularVendorResponseDTO;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponent;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestComponentAttribute;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequestVendor;
import com.dortavik.expense.invoicing.entity.mysql.Quantity;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import com.dortavik.expense.invoicing.enums.StatusAction;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.PurchaseRequestComponentRepository;
import com.dortavik.expense.invoicing.repository.mysql.PurchaseRequestRepository;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.PurchaseRequestService;
import com.dortavik.expense.invoicing.service.RemarkService;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.service.rfq.RfqService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.vms.dtos.ItemDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class PurchaseRequestServiceImpl implements PurchaseRequestService {

  /**
   * Resolves the expense type from an expense component, the delivery state from line of business
   * and location, and the delivery address from a location code.
   */
  @Autowired ICacheFactory cacheFactory;
  @Autowired private PurchaseRequestRepository purchaseRequestRepository;
  @Autowired private PurchaseRequestComponentRepository purchaseRequestComponentRepository;
  @Autowired private DocumentService documentService;
  @Autowired private RfqService rfqService;
  @Autowired private SequenceService sequenceService;
  /**
   * Runs the filtered list, count and summary queries that back the paginated and summary
   * endpoints.
   */
  @Autowired private PurchaseRequestDAO purchaseRequestDAO;
  @Autowired private EntityApprovalService entityApprovalService;
  @Autowired private VmsClientService vmsClientService;
  @Autowired private ScheduleTaskService scheduleTaskService;
  @Autowired private RemarkService remarkService;
  @Autowired private StateCacheService stateCacheService;
  @Autowired private NotificationService notificationService;

  @Override
  @Transactional
  public PurchaseRequestResponseRequestDTO getByCode(String code) {
    // Fails fast on an unknown code, then builds the full view, which also pulls the RFQ tabular
    // view when the request carries an RFQ code.
    return convert(getByCode(code, true));
  }

  @Override
  @Transactional
  public void forceCloseComponent(Long id) {
    // The guards below run in order, so a request that breaks several rules reports only the first
    // one it meets.
    PurchaseRequestComponent component = purchaseRequestComponentRepository.findById(id)
        .orElse(null);
    if (component == null) {
      throw new ExpenseInvoicingException("Invalid Id");
    }
    // An open quantity of zero or less means purchase orders already cover the whole quantity, so
    // there is nothing left to close.
    if (component.getQuantity().getOpen().compareTo(BigDecimal.ZERO)<=0) {
      throw new ExpenseInvoicingException("PO against full quantity has been created");
    }
    if (!PurchaseRequestStatus.APPROVED.equals(component.getPurchaseRequest().getStatus()) ) {
      throw new ExpenseInvoicingException("PR not approved yet");
    }
    if (BooleanUtils.isTrue(component.getRequesterForceClose())) {
      throw new ExpenseInvoicingException("PR component already force closed");
    }
    // Only the requester force-close flag is set; the quantity figures stay as they are.
    component.setRequesterForceClose(true);
    PurchaseRequest purchaseRequest = component.getPurchaseRequest();
    // The save happens before the notification, and the notification is inside its own try, so a
    // failed send is only logged and the force close still stands.
    purchaseRequestComponentRepository.save(component);
    try {
      // The PR creator is notified, and the current user's email is passed as the one who closed
      // it. The figures are total, total minus open, and open; for a total of 10 and open of 4
      // that gives 10, 6 and 4.
      notificationService.sendPrForceCloseNotification(
          Collections.singletonList(purchaseRequest.getCreatedBy()),
          purchaseRequest.getCode(), purchaseRequest.getExpenseComponent(),
          new DateTime(purchaseRequest.getCreatedTimestamp()).toString(), component.getItemCode(),
          component.getItemName(), component.getQuantity().getTotal().toPlainString(),
          component.getQuantity().getTotal().subtract(component.getQuantity().getOpen())
              .toPlainString(),
          component.getQuantity().getOpen().toPlainString(),
          UserContext.current().getEmail());
    } catch (Exception e) {
      log.error("Error for {} {} {} ", purchaseRequest.getCode(), component.getId().toString(),
          ExceptionUtils.getFullStackTrace(e));
    }
  }

  @Override
  @Transactional
  public PurchaseRequest getEntityByCode(String code) {
    // Returns the entity itself instead of a DTO, failing on an unknown code.
    return getByCode(code, true);
  }

  /**
   * With failFast false an unknown code returns null; both callers here pass true, so for them it
   * throws instead.
   */
  private PurchaseRequest getByCode(String code, Boolean failFast) {
    PurchaseRequest purchaseRequest = purchaseRequestRepository.findByCode(code);
    if (purchaseRequest == null && failFast) {
      throw new ExpenseInvoicingException("No PR found with code " + code);
    }
    return purchaseRequest;
  }

  /**
   * Starts with empty vendor and component lists so that the id maps built over existing children
   * during an upsert come out empty for a new request.
   */
  private PurchaseRequest getNewPurchaseRequest() {
    PurchaseRequest purchaseRequest = new PurchaseRequest();
    purchaseRequest.setPurchaseRequestVendors(Collections.emptyList());
    purchaseRequest.setPurchaseRequestComponents(Collections.emptyList());
    return purchaseRequest;
  }

  /**
   * An empty attribute list makes the value-to-attribute map empty, so every attribution value of
   * a new component becomes a new attribute.
   */
  private PurchaseRequestComponent getNewPurchaseRequestComponent() {
    PurchaseRequestComponent purchaseRequestComponent = new PurchaseRequestComponent();
    purchaseRequestComponent.setPurchaseRequestComponentAttributes(Collections.emptyList());
    return purchaseRequestComponent;
  }

  @Override
  @Transactional
  public void upsertPurchaseRequest(PurchaseRequestDTO requestDTO) {
    // Only a null or empty component list is rejected here; this check runs before the rate filter
    // below.
    validatePayload(requestDTO);
    List<PurchaseRequestComponentDTO> purchaseRequestComponentDTOS =
        requestDTO.getPurchaseRequestComponents();
    // Components with no rate are dropped without error, so a request whose components all lack a
    // rate passes validation and goes on with an empty component list.
    requestDTO.setPurchaseRequestComponents(
        purchaseRequestComponentDTOS
            .stream()
            .filter(purchaseRequestComponentDTO -> purchaseRequestComponentDTO.getRate() != null)
            .collect(Collectors.toList()));
    // A non-blank PR code marks the call as an edit of that PR; a blank one creates a new PR with
    // a freshly generated code.
    boolean isUpdate = StringUtils.isNotBlank(requestDTO.getPrCode());
    // The RFQ checks take effect only on creation, because validateRfqDetails returns at once on
    // update; the RFQ is still marked as having a PR on both paths.
    if (StringUtils.isNotBlank(requestDTO.getRfqCode())) {
      validateRfqDetails(requestDTO.getPurchaseRequestComponents(),
          requestDTO.getRfqCode(), isUpdate);
      rfqService.updatePrCreated(requestDTO.getRfqCode(), true);
    }
    // All remaining components are sent to VMS as one batch, and one failed item rejects the whole
    // request.
    List<ItemDTO> itemDTOS =
        requestDTO
            .getPurchaseRequestComponents()
            .stream()
            .map(CommonUtils::convertForVms)
            .collect(Collectors.toList());
    if (!vmsClientService.validateItems(itemDTOS)) {
      throw new ExpenseInvoicingException("Please check the item details");
    }
    PurchaseRequest purchaseRequest = isUpdate ? purchaseRequestRepository
        .findByCode(requestDTO.getPrCode()) : getNewPurchaseRequest();
    // On update only the creator may edit; the email comparison is done first, but for a new
    // request isUpdate is false, so it never throws there.
    if (!(UserContext.current().getEmail()).equals(purchaseRequest.getCreatedBy())
        && isUpdate) {
      throw new ExpenseInvoicingException("This pr was not created by you");
    }
    // Existing codes are kept on update; new ones come from the sequence for the expense type that
    // the expense component maps to.
    String prCode = isUpdate ? requestDTO.getPrCode() :
        generateCode(cacheFactory.getExpenseType(requestDTO.getExpenseComponent()));
    purchaseRequest.setCode(prCode);
    // Vendors are rebuilt first, keyed by the ids of the vendors already saved, because the
    // component step below looks up preferred vendors in the new vendor list.
    purchaseRequest.setPurchaseRequestVendors(
        createPurchaseRequestVendors(purchaseRequest,
            purchaseRequest
                .getPurchaseRequestVendors()
                .stream()
                .collect(Collectors.toMap(BaseEntity::getId, Function.identity())),
            requestDTO.getVendorDTOs()));
    // The name map is built from the vendor list just set, so only vendors in this request can be
    // preferred; when two share a name the first wins. The component map holds the components
    // saved before this call.
    purchaseRequest.setPurchaseRequestComponents(
        createPurchaseRequestComponents(
            purchaseRequest,
            purchaseRequest
                .getPurchaseRequestVendors()
                .stream()
                .collect(Collectors.toMap(PurchaseRequestVendor::getVendorName,
                    Function.identity(), (e1, e2) -> e1)),
            purchaseRequest
                .getPurchaseRequestComponents()
                .stream()
                .collect(Collectors.toMap(BaseEntity::getId, Function.identity())),
            requestDTO.getPurchaseRequestComponents()));
    // Runs after the components are replaced because the PR total is summed over the new component
    // list.
    setBasicDetails(purchaseRequest, requestDTO);
    purchaseRequestRepository.save(purchaseRequest);
    // Document handling turns vendor ids into document identifiers, so it comes after the save.
    setDocuments(requestDTO, purchaseRequest, isUpdate);
    // Only remarks without an entity identifier are linked to this PR code; the rest are left as
    // they are.
    remarkService.associateDocuments(
        requestDTO.getRemarks().stream().filter(remarkDTO ->
            StringUtils.isBlank(remarkDTO.getEntityIdentifier())).collect(Collectors.toList())
        , prCode);

  }

  /**
   * Sorts the request's documents into three groups: new uploads with no id are duplicated under a
   * vendor id or the PR code; existing vendor documents with no identifier are tied to their
   * vendor id; and on update, documents whose file hash is gone from the request are deactivated.
   */
  private void setDocuments(PurchaseRequestDTO requestDTO, PurchaseRequest purchaseRequest,
      boolean isUpdate) {

    List<DocumentMetaDataDTO> pendingDuplicationDocuments = new ArrayList<>();
    // Maps vendor name to saved vendor id. This toMap has no merge function, so two vendors with
    // the same name make it throw IllegalStateException.
    Map<String, Long> vendorMap = purchaseRequest.getPurchaseRequestVendors().stream().collect(
        Collectors.toMap(PurchaseRequestVendor::getVendorName, BaseEntity::getId));
    // A new vendor upload gets its vendor's id, as a string, as its identifier and is queued for
    // duplication.
    requestDTO.getVendorDTOs().forEach(purchaseRequestVendorDTO -> purchaseRequestVendorDTO
            .getDocuments().stream().filter(doc -> doc.getId() == null).forEach(
                doc -> {
                  doc.setEntityIdentifier(
                      vendorMap.get(purchaseRequestVendorDTO.getVendorName()).toString());
                  pendingDuplicationDocuments.add(doc);
                }));
    // Existing vendor documents that have no identifier yet; the loop above only changed documents
    // without an id, so it does not affect this selection.
    List<Long> pendingAssociationDocumentIds =
        requestDTO.getVendorDTOs().stream()
            .flatMap(purchaseRequestVendorDTO -> purchaseRequestVendorDTO.getDocuments().stream())
            .filter(doc -> StringUtils.isBlank(doc.getEntityIdentifier()))
            .map(DocumentMetaDataDTO::getId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

    // Loaded by id so that their identifiers can be set once the duplication step has run.
    Map<Long, DocumentMetaData> pendingAssociationDocuments =
        documentService
            .getByIdIn(pendingAssociationDocumentIds)
            .stream()
            .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    // New PR-level uploads get the PR code as their identifier and join the same duplication batch
    // as the vendor uploads.
    List<DocumentMetaDataDTO> pendingDuplicationPRDocuments =
        requestDTO
            .getDocumentMetaDataDTOS()
            .stream()
            .filter(doc -> doc.getId() == null)
            .collect(Collectors.toList());
    pendingDuplicationPRDocuments.forEach(doc -> doc.setEntityIdentifier(purchaseRequest.getCode()));
    pendingDuplicationDocuments.addAll(pendingDuplicationPRDocuments);
    // On creation without an RFQ, existing PR-level documents are linked straight to the new code.
    // With an RFQ, every PR-level document, including ones that already have an id, is retyped to
    // PURCHASE_REQUEST under this code and queued for duplication instead.
    if (!isUpdate) {
      if (StringUtils.isBlank(requestDTO.getRfqCode())) {
        documentService.associateDocuments(
            requestDTO
                .getDocumentMetaDataDTOS()
                .stream()
                .filter(doc -> doc.getId() != null)
                .collect(Collectors.toList()),
            purchaseRequest.getCode());
      } else {
        requestDTO
            .getDocumentMetaDataDTOS()
            .forEach(
                documentMetaDataDTO -> {
                  documentMetaDataDTO.setEntityType(EntityType.PURCHASE_REQUEST);
                  documentMetaDataDTO.setEntityIdentifier(purchaseRequest.getCode());
                });
        pendingDuplicationDocuments.addAll(requestDTO.getDocumentMetaDataDTOS());
      }
    }
    // All queued documents, from vendors and from the PR, are duplicated in one call.
    documentService.duplicateDocuments(pendingDuplicationDocuments);
    // Ties each existing, unassigned vendor document to its vendor by setting the vendor id string
    // on the entity loaded above.
    requestDTO
        .getVendorDTOs()
        .forEach(
            vendorDTO ->
                vendorDTO
                    .getDocuments()
                    .forEach(
                        doc -> {
                          if (doc.getId() != null && StringUtils.isBlank(doc.getEntityIdentifier())) {
                            pendingAssociationDocuments
                                .get(doc.getId())
                                .setEntityIdentifier(vendorMap.get(vendorDTO.getVendorName()).toString());
                          }
                        }));
    if (isUpdate) {
      // Documents whose file hash is no longer in the request are deactivated
      Set<String> fileHashes =
          requestDTO.getDocumentMetaDataDTOS().stream()
              .map(DocumentMetaDataDTO::getFileHash)
              .filter(StringUtils::isNotBlank)
              .collect(Collectors.toSet());

      // PR-level and vendor-level hashes go into one set, so a file kept at either level keeps
      // matching documents active at both levels.
      fileHashes.addAll(
          requestDTO.getVendorDTOs().stream()
              .flatMap(vendorDTO -> vendorDTO.getDocuments().stream())
              .map(DocumentMetaDataDTO::getFileHash)
              .filter(StringUtils::isNotBlank)
              .collect(Collectors.toSet()));

      // PR-level documents stored under this code whose hash is no longer in the request are set
      // inactive.
      documentService
          .getDocumentsByIdentifierIn(
              EntityType.PURCHASE_REQUEST, Collections.singletonList(purchaseRequest.getCode())).stream()
          .filter(
              documentMetaDataDTO -> !fileHashes.contains(documentMetaDataDTO.getFileHash()))
          .forEach(documentMetaDataDTO -> documentMetaDataDTO.setActive(false));
      // The same check runs for documents stored under the ids of the vendors in the current
      // request.
      documentService
          .getDocumentsByIdentifierIn(
              EntityType.PR_VENDOR,
              vendorMap.values().stream().map(Objects::toString).collect(Collectors.toList())).stream()
          .filter(
              documentMetaDataDTO -> !fileHashes.contains(documentMetaDataDTO.getFileHash()))
          .forEach(documentMetaDataDTO -> documentMetaDataDTO.setActive(false));
    }

  }

  /**
   * Copies header fields from the DTO, derives the delivery state from delivery line of business
   * and location, resets the status to the first approval stage, and recomputes the total.
   */
  private void setBasicDetails(PurchaseRequest purchaseRequest, PurchaseRequestDTO requestDTO) {
    purchaseRequest.setCurrency(requestDTO.getCurrency());
    purchaseRequest.setRfqCode(requestDTO.getRfqCode());
    purchaseRequest.setDeliveryState(
        cacheFactory
            .getStateByLocation(
                requestDTO.getDeliveryLineOfBusiness(),
                requestDTO.getDeliveryLocation()));
    purchaseRequest.setDeliveryLocation(requestDTO.getDeliveryLocation());
    purchaseRequest.setDeliveryLineOfBusiness(requestDTO.getDeliveryLineOfBusiness());
    purchaseRequest.setDepartment(requestDTO.getDepartment());
    purchaseRequest.setExpenseComponent(requestDTO.getExpenseComponent());
    // A new request has no status yet, so the empty string stands for the starting state in the
    // ledger.
    String fromStatus =
        (purchaseRequest.getStatus() != null) ? purchaseRequest.getStatus().name() : "";

    // Every create or edit sends the request back to the first approval stage. A new PR records
    // the move from the empty state to PENDING_APPROVAL_1; editing a PR that is already in
    // PENDING_APPROVAL_1 records nothing.
    PurchaseRequestStatus toStatus = PurchaseRequestStatus.PENDING_APPROVAL_1;
    if (!toStatus.name().equals(fromStatus)) {
      entityApprovalService.recordTransition(
          CommonUtils.buildActionLedger(
              EntityType.PURCHASE_REQUEST, purchaseRequest.getCode(), fromStatus, toStatus.name()));
    }
    purchaseRequest.setStatus(toStatus);
    purchaseRequest.setLineOfBusiness(requestDTO.getLineOfBusiness());
    purchaseRequest.setRequesterLocation(requestDTO.getRequesterLocation());
    purchaseRequest.setExpenseNature(requestDTO.getExpenseNature());
    // Sums the per-component totals, starting from zero, so an empty component list gives a total
    // of zero.
    purchaseRequest.setTotalAmount(
        purchaseRequest
            .getPurchaseRequestComponents()
            .stream()
            .map(this::totalAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add));
  }

  /**
   * Recomputes the component total from quantity, rate and GST instead of reading the stored
   * total. For quantity 10 and rate 50, the amount passed on with the GST percentage is 500.
   */
  private BigDecimal totalAmount(PurchaseRequestComponent component) {
    return CommonUtils.applyPercentage(
            component.getQuantity().getTotal().multiply(component.getRate()),
            component.getGstPercentage(),
            true);
  }

  /**
   * Takes the next sequence number for the expense type and PURCHASE_REQUEST, then zero-pads it to
   * eight digits after "PR" and the expense type code. For number 42 the code ends in 00000042.
   * leftPad does not shorten longer numbers.
   */
  private String generateCode(ExpenseType expenseType) {
    long number =
        sequenceService.getAndUpdateNextSequence(
            expenseType, EntityType.PURCHASE_REQUEST.name());
    return "PR" + expenseType.getCode() + StringUtils.leftPad(Long.toString(number), 8, '0');
  }

  @Override
  public List<PurchaseRequestComponent> getLineItemByIds(List<Long> ids) {
    // Ids with no matching row are left out of the result, so it can be shorter than the input.
    return purchaseRequestComponentRepository.findAllById(ids);
  }

  /**
   * First marks every saved vendor inactive, then reuses and reactivates those whose id appears in
   * the request; a null or unknown id makes a new vendor. With saved vendors 1 and 2 and a request
   * holding id 1 plus a new one, vendor 1 stays active, vendor 2 is inactive and left out of the
   * returned list, and one new vendor is added.
   */
  private List<PurchaseRequestVendor> createPurchaseRequestVendors(
      PurchaseRequest purchaseRequest,
      Map<Long, PurchaseRequestVendor> vendorMap,
      List<PurchaseRequestVendorDTO> vendorDTOs) {
    vendorMap.values().forEach(vendor -> vendor.setActive(false));
    return vendorDTOs.stream().map(vendorDTO -> {
      PurchaseRequestVendor vendor;
      if (vendorDTO.getId() == null) {
        vendor = new PurchaseRequestVendor();
      } else {
        vendor = vendorMap.getOrDefault(vendorDTO.getId(), new PurchaseRequestVendor());
      }
      vendor.setPurchaseRequest(purchaseRequest);
      vendor.setActive(true);
      vendor.setVendorName(vendorDTO.getVendorName());
      vendor.setVendorCode(vendorDTO.getVendorCode());
      return vendor;
    })
        .collect(Collectors.toList());
  }

  /**
   * Stores quantity times rate, with GST applied, on the component; rate, quantity and GST must
   * already be set.
   */
  private void computeTotalAmount(PurchaseRequestComponent component) {
    component.setTotalAmount(
        CommonUtils.applyPercentage(
            component.getRate().multiply(component.getQuantity().getTotal()),
            component.getGstPercentage(), true));
  }

  /**
   * Works like the vendor rebuild: every saved component is deactivated, then reused by id or
   * created anew, and repopulated from the DTO.
   */
  private List<PurchaseRequestComponent> createPurchaseRequestComponents(
      PurchaseRequest purchaseRequest,
      Map<String, PurchaseRequestVendor> vendorMap,
      Map<Long, PurchaseRequestComponent> componentMap,
      List<PurchaseRequestComponentDTO> componentDTOS) {

    componentMap.values().forEach(component -> component.setActive(false));
    return componentDTOS.stream().map(
        componentDTO -> {
          // A null or unknown id gives a fresh component with an empty attribute list.
          PurchaseRequestComponent purchaseRequestComponent =
              componentMap.getOrDefault(componentDTO.getId(),
                  getNewPurchaseRequestComponent());
          purchaseRequestComponent.setPurchaseRequest(purchaseRequest);
          purchaseRequestComponent.setActive(true);
          CommonUtils.populateLineItem(purchaseRequestComponent, componentDTO);
          // Preferred vendor is matched by name; a name that is not among this request's vendors
          // leaves it null.
          purchaseRequestComponent.setPreferredVendor(vendorMap.get(componentDTO.getPreferredVendor()));
          purchaseRequestComponent.setJustification(componentDTO.getJustification());
          purchaseRequestComponent.setRate(componentDTO.getRate());
          // The quantity is rebuilt on each upsert, so received and damaged go back to zero and
          // open is set equal to the total.
          purchaseRequestComponent.setQuantity(buildQuantity(componentDTO.getQuantity()));
          purchaseRequestComponent.setGstPercentage(componentDTO.getGstPercentage());
          // A missing force-close flag in the DTO is stored as false, so a re-saved component is
          // no longer force closed unless the DTO says so.
          purchaseRequestComponent
              .setRequesterForceClose(componentDTO.getRequesterForceClose() != null ?
                  componentDTO.getRequesterForceClose() : false);
          // Called only after rate, quantity and GST have been set, because the total is derived
          // from all three.
          computeTotalAmount(purchaseRequestComponent);
          purchaseRequestComponent.setAttributionType(componentDTO.getAttributionType());
          // Saved attributes are keyed by value so that values sent again reuse their rows; two
          // saved attributes with the same value would make this toMap throw.
          Map<String, PurchaseRequestComponentAttribute> attributeMap =
              purchaseRequestComponent
                  .getPurchaseRequestComponentAttributes()
                  .stream()
                  .collect(
                      Collectors.toMap(PurchaseRequestComponentAttribute::getValue, Function.identity()));
          purchaseRequestComponent
              .getPurchaseRequestComponentAttributes()
              .forEach(attribute -> attribute.setActive(false));
          // Values no longer sent stay inactive and fall out of the list; each value that is sent
          // is reused or created and set active.
          purchaseRequestComponent.setPurchaseRequestComponentAttributes(
              componentDTO
                  .getAttributionValues()
                  .stream()
                  .map(attributeValue ->
                      buildAttribute(purchaseRequestComponent, attributeMap, attributeValue))
                  .collect(Collectors.toList()));
          return purchaseRequestComponent;
        })
        .collect(Collectors.toList());
  }

  private PurchaseRequestComponentAttribute buildAttribute(PurchaseRequestComponent component,
      Map<String, PurchaseRequestComponentAttribute> attributeMap, String attributeValue) {
    // Reuses the saved attribute with this value if one exists; otherwise a new one is created and
    // bound to the component.
    PurchaseRequestComponentAttribute attribute = attributeMap.getOrDefault(attributeValue,
        new PurchaseRequestComponentAttribute());
    attribute.setPurchaseRequestComponent(component);
    attribute.setValue(attributeValue);
    attribute.setActive(true);
    return attribute;
  }

  /**
   * A fresh quantity in which nothing has been received or damaged yet; a total of 5 gives open 5,
   * total 5, received 0 and damaged 0.
   */
  private Quantity buildQuantity(BigDecimal totalQuantity) {
    Quantity quantity = new Quantity();
    quantity.setDamaged(BigDecimal.ZERO);
    quantity.setReceived(BigDecimal.ZERO);
    quantity.setOpen(totalQuantity);
    quantity.setTotal(totalQuantity);
    return quantity;
  }

  private void validatePayload(PurchaseRequestDTO purchaseRequestDTO) {
    if(CollectionUtils.isEmpty(purchaseRequestDTO.getPurchaseRequestComponents())) {
      throw new ExpenseInvoicingException("Add at least one component");
    }
  }

  @Override
  @Transactional
  public PurchaseRequest performStatusAction(
      StatusAction action, String code, String reason) {
    PurchaseRequest purchaseRequest = purchaseRequestRepository.findByCode(code);
    // The role allowed to act depends on the current status together with the PR's department and
    // line of business.
    String role =
        purchaseRequest.getStatus().getApproveString(purchaseRequest.getDepartment(),
            purchaseRequest.getLineOfBusiness());
    // APPROVE and REJECT check the role, while WITHDRAW does not. Any other action changes nothing
    // and returns the PR as it was.
    switch (action) {
      case APPROVE:
        CommonUtils.validateRole(role, purchaseRequest.getStatus().getStr());
        // The next status is chosen by the current status from the total amount and expense
        // nature, so large or different-nature requests can go through different stages.
        changeStatus(
            purchaseRequest,
            purchaseRequest.getStatus().getNextStatus(purchaseRequest.getTotalAmount(),
                purchaseRequest.getExpenseNature()));
        break;
      case REJECT:
        CommonUtils.validateRole(role, purchaseRequest.getStatus().getStr());
        // Only a rejection passes a reason into the ledger entry; the other actions record an
        // empty reason.
        changeStatus(purchaseRequest, PurchaseRequestStatus.REJECTED, reason);
        break;
      case WITHDRAW:
        changeStatus(purchaseRequest, PurchaseRequestStatus.WITHDRAWN);
        break;
      default:
    }
    return purchaseRequest;
  }

  /**
   * Checks the move, records it in the approval ledger, then sets the new status. Moving into a
   * deleted status frees the linked RFQ so that it can take a new PR.
   */
  private EntityAction changeStatus(
      PurchaseRequest purchaseRequest,
      PurchaseRequestStatus toStatus,
      String reason) {
    PurchaseRequestStatus fromStatus = purchaseRequest.getStatus();
    // Status may only move forward; withdrawal is refused once an active PO exists
    if (toStatus == null
        || fromStatus.getOrder() >= toStatus.getOrder()
        || (PurchaseRequestStatus.WITHDRAWN.equals(toStatus)
        && getIfPurchaseOrderCreated(purchaseRequest))) {
      // A null target, a target whose order is not strictly greater than the current one (equal
      // orders are refused too), or withdrawal while an active PO exists all raise a 401.
      throw new ExpenseInvoicingException(401, "Unauthorized");
    }

    EntityAction entityAction =
        CommonUtils.buildActionLedger(
            EntityType.PURCHASE_REQUEST,
            purchaseRequest.getCode(),
            fromStatus.name(),
            toStatus.name(),
            reason);
    entityApprovalService.recordTransition(entityAction);
    purchaseRequest.setStatus(toStatus);
    // Clearing the RFQ's PR-created flag lets validateRfqDetails accept a new PR for the same RFQ.
    if (toStatus.isDeleted() && StringUtils.isNotBlank(purchaseRequest.getRfqCode())) {
      rfqService.updatePrCreated(purchaseRequest.getRfqCode(), false);
    }
    return entityAction;
  }

  private EntityAction changeStatus(
      PurchaseRequest purchaseRequest, PurchaseRequestStatus toStatus) {
    // Used for moves that carry no reason, so the ledger gets an empty string.
    return changeStatus(purchaseRequest, toStatus, "");
  }

  /**
   * True if any component has a PO component whose purchase order is not in a deleted status; POs
   * that were all deleted do not block withdrawal.
   */
  private boolean getIfPurchaseOrderCreated(PurchaseRequest purchaseRequest) {
    return purchaseRequest
        .getPurchaseRequestComponents()
        .stream()
        .anyMatch(component -> component.getPurchaseOrderComponents().stream()
            .anyMatch(poComponent -> !poComponent.getPurchaseOrder().getStatus().isDeleted()));
  }

  @Override
  @Transactional
  public Map<String, EstimateSummaryDTO> filterPurchaseRequestSummary(
      PurchaseRequestFilterRequestDTO filterDTO) {
    // Returns counts keyed by "TOTAL", "APPROVAL PENDING" and the name of each other status.
    // Pending approval statuses are folded into the one bucket and never get their own key.
    Map<String, EstimateSummaryDTO> summaryMap = new HashMap<>();
    // The status filter is cleared on the caller's DTO, so the summary always covers every status
    // whatever filter was sent.
    filterDTO.setStatus(Collections.emptyList());
    summaryMap.put("TOTAL", new EstimateSummaryDTO("TOTAL"));
    summaryMap.put("APPROVAL PENDING", new EstimateSummaryDTO("APPROVAL PENDING"));
    purchaseRequestDAO
        .getSummary(filterDTO)
        .forEach(
            summary -> {

              // Every summary row is added into TOTAL; computeIfAbsent only matters if the seeded
              // entry is missing.
              summaryMap.put(
                  "TOTAL",
                  CommonUtils.updateSummary(
                      summary,
                      summaryMap.computeIfAbsent(
                          "TOTAL", k -> new EstimateSummaryDTO("TOTAL"))));
              // valueOf throws IllegalArgumentException for a status string that the enum does not
              // define.
              if (PurchaseRequestStatus.valueOf(summary.getStatus()).isPendingApprovalStatus()) {
                summaryMap.put(
                    "APPROVAL PENDING",
                    CommonUtils.updateSummary(
                        summary,
                        summaryMap.computeIfAbsent(
                            "APPROVAL PENDING", k -> new EstimateSummaryDTO("APPROVAL PENDING"))));
              } else {
                // A row in any other status, such as REJECTED, is added under its own status name.
                summaryMap.put(
                    summary.getStatus(),
                    CommonUtils.updateSummary(
                        summary,
                        summaryMap.computeIfAbsent(
                            summary.getStatus(), k -> new EstimateSummaryDTO(summary.getStatus()))));
              }
            });
    // Adds an empty entry for each remaining status that had no rows, so the caller sees every
    // bucket even at zero.
    Arrays.stream(PurchaseRequestStatus.values())
        .filter(status -> !status.isPendingApprovalStatus())
        .forEach(
            status ->
                summaryMap.computeIfAbsent(
                    status.name(), k -> new EstimateSummaryDTO(status.name())));
    return summaryMap;
  }

  @Override
  @Transactional
  public PaginatedResponse<PurchaseRequestFilterResponseDTO> filterPurchaseRequests(
      PurchaseRequestFilterRequestDTO filterDTO, int pageNumber, int pageSize) {
    // The page number and size are sanitised first, and the same values are used for the query and
    // echoed in the response; the total count comes from a separate query with the same filter.
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    return new PaginatedResponse<>(
        purchaseRequestDAO
            .getPurchaseRequests(
                filterDTO,
                pageRequest.getPageNumber(),
                pageRequest.getPageSize())
            .stream()
            .map(pr -> convert(new PurchaseRequestFilterResponseDTO(), pr))
            .collect(Collectors.toList()),
        purchaseRequestDAO.getCount(filterDTO),
        pageRequest.getPageNumber(),
        pageRequest.getPageSize());
  }

  @Override
  @Transactional
  public PaginatedResponse<PurchaseRequestComponentResponseDTO> filterPurchaseRequestComponents(
      PurchaseRequestComponentFilterRequestDTO filterDTO, int pageNumber, int pageSize) {
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    PaginatedResponse<PurchaseRequestComponentResponseDTO> response = new PaginatedResponse<>(
        purchaseRequestDAO
            .getPurchaseRequestComponents(
                filterDTO,
                pageRequest.getPageNumber(),
                pageRequest.getPageSize())
            .stream()
            .map(this::convert)
            .collect(Collectors.toList()),
        purchaseRequestDAO.getComponentCount(filterDTO),
        pageRequest.getPageNumber(),
        pageRequest.getPageSize());
    // HSN codes are fetched from VMS in one batch for the distinct item codes on this page. An
    // item VMS does not return gets a null HSN code, and a code returned twice would make the
    // toMap throw.
    Set<String> itemCodes = response.getContent().stream()
        .map(BaseLineItemDTO::getItemCode).collect(Collectors.toSet());
    Map<String, String> hsnMap = vmsClientService.getItemsByCode(itemCodes).stream().collect(Collectors
       .toMap(ItemDTO::getItemCode, ItemDTO::getHsnSac));
    response.getContent().forEach(component -> {
      component.setHsnCode(hsnMap.get(component.getItemCode()));
    });
    return response;
  }

  @Override
  @Transactional
  public List<EntityActionLedgerDTO> getActionLogs(String code) {
    // Reads the ledger entries recorded by the status changes for this PR code.
    return entityApprovalService.getEntityLedger(code, EntityType.PURCHASE_REQUEST.name());
  }

  @Override
  public List<PurchaseRequest> getByStatus(PurchaseRequestStatus status) {
    // Only active PRs in the given status are returned.
    return purchaseRequestRepository.findByStatusAndIsActiveIsTrue(status);
  }

  @Override
  public void createRejectionTask(PurchaseRequest purchaseRequest, StatusAction action) {
    // A task is scheduled only when the PR is already REJECTED and the action was REJECT; other
    // combinations do nothing.
    if (purchaseRequest.getStatus().equals(PurchaseRequestStatus.REJECTED) && action
        .equals(StatusAction.REJECT)) {
      ScheduleTask scheduleTask = new ScheduleTask();
      scheduleTask.setTaskType(TaskType.EXPENSE_PROCUREMENT_REJECTION_NOTIFICATION);
      scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
      scheduleTask.setHandlerClass("procurementRejectionHandler");
      // The payload is the entity type and the PR code joined by a comma, and the handler is
      // looked up by the name set above.
      scheduleTask.setPayload(EntityType.PURCHASE_REQUEST + "," + purchaseRequest.getCode());
      scheduleTaskService.create(scheduleTask);
    }
  }

  private PurchaseRequestFilterResponseDTO convert(
      PurchaseRequestFilterResponseDTO responseDTO, PurchaseRequest purchaseRequest) {
    responseDTO.setCurrency(purchaseRequest.getCurrency());
    responseDTO.setDeliveryLocation(purchaseRequest.getDeliveryLocation());
    responseDTO.setDeliveryLineOfBusiness(purchaseRequest.getDeliveryLineOfBusiness());
    // The address lookup runs only for a non-blank delivery location; otherwise an empty string is
    // used.
    responseDTO.setDeliveryAddress(
        StringUtils.isNotBlank(purchaseRequest.getDeliveryLocation())
            ? cacheFactory.getAddressByCode(
            purchaseRequest.getDeliveryLocation()) : "");
    responseDTO.setDepartment(purchaseRequest.getDepartment());
    responseDTO.setExpenseComponent(purchaseRequest.getExpenseComponent());
    responseDTO.setStatus(purchaseRequest.getStatus());
    responseDTO.setLineOfBusiness(purchaseRequest.getLineOfBusiness());
    responseDTO.setRequesterLocation(purchaseRequest.getRequesterLocation());
    responseDTO.setPrCode(purchaseRequest.getCode());
    responseDTO.setRfqCode(purchaseRequest.getRfqCode());
    responseDTO.setTotalAmount(purchaseRequest.getTotalAmount());
    responseDTO.setExpenseNature(purchaseRequest.getExpenseNature());
    responseDTO.setCreatedAt(purchaseRequest.getCreatedTimestamp());
    responseDTO.setCreatedBy(purchaseRequest.getCreatedBy());
    // True as soon as any component has a PO component, whatever that PO's status is; this differs
    // from the withdrawal check, which ignores deleted POs.
    responseDTO.setPoCreated(purchaseRequest.getPurchaseRequestComponents().stream()
        .filter(purchaseRequestComponent ->
            !CollectionUtils.isEmpty(purchaseRequestComponent.getPurchaseOrderComponents()))
        .findFirst().orElse(null) != null);
    return responseDTO;
  }

  private PurchaseRequestComponentResponseDTO convertWithRfqDetails(
      PurchaseRequestComponent component,
      Map<String, List<TabularVendorResponseDTO>> itemCodeVendorListMap) {
    PurchaseRequestComponentResponseDTO responseDTO = convert(component);

    // Attaches the RFQ vendor responses for this component's item code, or an empty list when the
    // item has none.
    if (!CollectionUtils.isEmpty(itemCodeVendorListMap)) {
      responseDTO.setVendorResponseList(itemCodeVendorListMap.getOrDefault(
          responseDTO.getItemCode(), new ArrayList<>(0)));
    }
    // The preferred vendor code is replaced by the code of the RFQ response whose vendor name
    // matches the preferred vendor, if there is one.
    responseDTO.getVendorResponseList().stream()
        .filter(tabularVendorResponseDTO -> tabularVendorResponseDTO.getVendorName()
            .equals(responseDTO.getPreferredVendor())).findFirst().ifPresent(
        preferred -> responseDTO.setPreferredVendorCode(
            preferred.getVendorCode()));
    return responseDTO;

  }

  private PurchaseRequestComponentResponseDTO convert(PurchaseRequestComponent component) {
    // The state lookup can return nothing; the display name then falls back to an empty string.
    StateDTO stateDTO = stateCacheService.getStateDetailsByStateIsoCode(component.getPurchaseRequest()
        .getDeliveryState());
    PurchaseRequestComponentResponseDTO responseDTO = new PurchaseRequestComponentResponseDTO();
    responseDTO.setId(component.getId());
    responseDTO.setOuCode(component.getPurchaseRequest().getRequesterLocation());
    responseDTO.setDeliveryLocation(component.getPurchaseRequest().getDeliveryLocation());
    responseDTO.setStateCode(component.getPurchaseRequest().getDeliveryState());
    responseDTO.setStateDisplayName(stateDTO != null ? stateDTO.getDisplayName(): StringUtils.EMPTY);
    responseDTO.setDeliveryState(component.getPurchaseRequest().getDeliveryState());
    responseDTO.setExpenseComponent(component.getPurchaseRequest().getExpenseComponent());
    responseDTO.setExpenseType(
        cacheFactory.getExpenseType(component.getPurchaseRequest().getExpenseComponent()));
    responseDTO.setPrCode(component.getPurchaseRequest().getCode());
    responseDTO.setRfqCode(component.getPurchaseRequest().getRfqCode());
    // With no preferred vendor, name and code are both empty strings rather than null.
    responseDTO.setPreferredVendor(
        component.getPreferredVendor() != null ? component.getPreferredVendor().getVendorName()
            : "");
    responseDTO.setPreferredVendorCode(
        component.getPreferredVendor() != null ? component.getPreferredVendor().getVendorCode()
            : "");
    responseDTO.setJustification(component.getJustification());
    responseDTO.setRate(component.getRate());
    responseDTO.setQuantity(component.getQuantity().getTotal());
    responseDTO.setOpenQuantity(component.getQuantity().getOpen());
    responseDTO.setReceivedQuantity(component.getQuantity().getReceived());
    responseDTO.setDamagedQuantity(component.getQuantity().getDamaged());
    responseDTO.setGstPercentage(component.getGstPercentage());
    responseDTO.setRequesterForceClose(component.getRequesterForceClose());
    responseDTO.setTotalAmount(component.getTotalAmount());
    responseDTO.setAttributionType(component.getAttributionType());
    responseDTO.setItemType(component.getItemType());
    responseDTO.setItemCode(component.getItemCode());
    responseDTO.setItemName(component.getItemName());
    responseDTO.setSubCategory1(component.getSubCategory1());
    responseDTO.setSubCategory2(component.getSubCategory2());
    responseDTO.setManufacturingCatalog(component.getManufacturingCatalog());
    responseDTO.setItemDescription(component.getItemDescription());
    responseDTO.setUnitOfMeasurement(component.getUnitOfMeasurement());
    responseDTO.setTaxRecoverable(component.getTaxRecoverable());
    responseDTO.setDeliveryStartDate(component.getDeliveryStartDate());
    responseDTO.setDeliveryEndDate(component.getDeliveryEndDate());
    responseDTO.setDeliveryLineOfBusiness(component.getPurchaseRequest().getLineOfBusiness());
    // Includes the values of every attribute in the list the component holds.
    responseDTO.setAttributionValues(
        component
            .getPurchaseRequestComponentAttributes()
            .stream()
            .map(PurchaseRequestComponentAttribute::getValue)
            .collect(Collectors.toList()));
    return responseDTO;
  }

  private PurchaseRequestVendorDTO convert(PurchaseRequestVendor vendor) {
    PurchaseRequestVendorDTO responseDTO = new PurchaseRequestVendorDTO();
    responseDTO.setVendorName(vendor.getVendorName());
    responseDTO.setVendorCode(vendor.getVendorCode());
    responseDTO.setId(vendor.getId());
    // A vendor counts as a compass vendor when its code is non-blank and does not contain "RFQ-";
    // "RFQ-12" and a blank code both give false.
    responseDTO.setIsCompassVendor(
        StringUtils.isNotBlank(responseDTO.getVendorCode())
            && !responseDTO.getVendorCode().contains("RFQ-"));
    // Documents are read under the PR_VENDOR type with the vendor id as identifier, which is the
    // identifier that setDocuments assigns.
    responseDTO.setDocuments(
        documentService.getDocumentByTypeAndIdentifier(
            Collections.singletonList(EntityType.PR_VENDOR), vendor.getId().toString()));
    return responseDTO;
  }

  private PurchaseRequestResponseRequestDTO convert(PurchaseRequest purchaseRequest) {
    PurchaseRequestResponseRequestDTO responseDTO = new PurchaseRequestResponseRequestDTO();
    // Fills the header fields first so that the RFQ code can be read back from the response.
    convert(responseDTO, purchaseRequest);

    Map<String, String> vendorNameVsCode = new HashMap<>(0);
    if (StringUtils.isNotBlank(responseDTO.getRfqCode())) {
      TabularRfqDTO rfqDTO = rfqService.tabularView(responseDTO.getRfqCode());
      responseDTO.setOptimalVendor(rfqDTO.getOptimalVendor());
      // Maps each RFQ item code to its vendor responses; an item code repeated in the tabular view
      // would make this toMap throw.
      Map<String, List<TabularVendorResponseDTO>> itemCodeVsVendorList =
          rfqDTO
              .getLineItemDTOList()
              .stream()
              .collect(Collectors.toMap(
                  BaseLineItemDTO::getItemCode, TabularLineItemDTO::getVendorResponseList));
      // Collects a name-to-code map from all responses; when a name appears more than once, the
      // first code seen is kept.
      itemCodeVsVendorList.values().forEach(tabularVendorResponseDTOS ->
          tabularVendorResponseDTOS.forEach(tabularVendorResponseDTO -> {
            if (!vendorNameVsCode.containsKey(tabularVendorResponseDTO.getVendorName())) {
              vendorNameVsCode.put(tabularVendorResponseDTO.getVendorName(),
                  tabularVendorResponseDTO.getVendorCode());
            }
          }));
      // The RFQ's documents go into a separate field; the PR's own documents are loaded below.
      responseDTO.setDocuments(rfqDTO.getDocuments());
      responseDTO.setComponents(
          purchaseRequest
              .getPurchaseRequestComponents()
              .stream()
              .map(purchaseRequestComponent ->
                  convertWithRfqDetails(purchaseRequestComponent, itemCodeVsVendorList))
              .collect(Collectors.toList()));
    } else {
      responseDTO.setComponents(
          purchaseRequest
              .getPurchaseRequestComponents()
              .stream()
              .map(this::convert)
              .collect(Collectors.toList()));
    }

    responseDTO.setDocumentMetaDataDTOS(
        documentService.getDocumentByTypeAndIdentifier(
            Collections.singletonList(EntityType.PURCHASE_REQUEST), purchaseRequest.getCode()));
    responseDTO.setVendorDTOs(
        purchaseRequest
          .getPurchaseRequestVendors().stream()
          .map(this::convert).collect(Collectors.toList()));
    // For RFQ-based PRs, vendors saved without a code take the code the RFQ responses give for the
    // same name, and the compass flag is then recomputed from that code.
    if(StringUtils.isNotBlank(responseDTO.getRfqCode())) {
      responseDTO.getVendorDTOs().forEach(purchaseRequestVendorDTO -> {
        if (StringUtils.isBlank(purchaseRequestVendorDTO.getVendorCode())) {
          purchaseRequestVendorDTO.setVendorCode(
              vendorNameVsCode.getOrDefault(
                  purchaseRequestVendorDTO.getVendorName(), null));
            purchaseRequestVendorDTO.setIsCompassVendor(
                StringUtils.isNotBlank(purchaseRequestVendorDTO.getVendorCode())
                    && !purchaseRequestVendorDTO.getVendorCode().contains("RFQ-"));
          }
        }
      );
    }
    return responseDTO;
  }

  private void validateRfqDetails(List<PurchaseRequestComponentDTO> componentDTOS,
      String rfqCode, boolean isUpsert) {
    // On update the RFQ checks are skipped altogether.
    if (isUpsert) {
      return;
    }
    RfqDTO rfq = rfqService.view(rfqCode);
    // An RFQ can back only one PR at a time; the flag is cleared again when a linked PR moves into
    // a deleted status.
    if (BooleanUtils.isTrue(rfq.getPrCreated()) && !isUpsert) {
      throw new ExpenseInvoicingException("PR already created for this rfq");
    }
    // Before the cutoff a PR is allowed only if every invited vendor has responded. With a future
    // cutoff and 2 of 3 vendors responded it is refused; once all 3 have responded it goes ahead.
    if (rfq.getQuotationCutoffDate() > DateTime.now().getMillis() && !(rfq.getRfqVendorResponseList()
        .stream().allMatch(RfqVendorResponseDTO::getHasResponded))) {
      throw new ExpenseInvoicingException("Cutoff date not passed yet");
    }
    // Both maps are keyed by line item id; a repeated id on either side would make its toMap
    // throw.
    List<RfqLineItemDTO> lineItems = rfq.getRfqLineItemList();
    Map<Long, RfqLineItemDTO> rfqMap = lineItems.stream()
        .collect(Collectors.toMap(BaseLineItemDTO::getLineItemId, Function.identity()));
    Map<Long,PurchaseRequestComponentDTO> purchaseMap = componentDTOS.stream()
        .collect(Collectors.toMap(BaseLineItemDTO::getLineItemId, Function.identity()));
    // Every PR component must match an RFQ line item by id and pass compareRfqAndPurchase, while
    // RFQ line items left out of the PR are allowed.
    purchaseMap.keySet().forEach(
        key -> {
          if (!rfqMap.containsKey(key)) {
            throw new ExpenseInvoicingException("Line items do not match existing rfq line items");
          }
          PurchaseRequestComponentDTO purchaseRequestComponentDTO = purchaseMap.get(key);
          if (!CommonUtils.compareRfqAndPurchase(rfqMap.get(key), purchaseRequestComponentDTO)) {
            throw new ExpenseInvoicingException("Line items do not match existing rfq line items");
          }
        });
  }
}
