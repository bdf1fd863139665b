/*
 * Manages the notes raised against approved estimates and the hard-copy matching shared by
 * estimates (INVOICE) and notes (NOTE). A note is built from CREATED change-log components of an
 * approved estimate. It gets one NoteComponent per code and one NoteSubComponent per charge type,
 * and GST is computed from the expense tax mapping. Approval moves notes along the status chain
 * given by CommonUtils.getNextStatus, then applies automatic steps allowed by vendor settings,
 * records each transition through EntityApprovalService, and schedules PDF, annexure and
 * notification work as ScheduleTasks. Matching runs in a fixed order: a maker creates it, a maker
 * submits invoice data (CREATED to MATCHED or MISMATCHED), and a checker approves or rejects.
 */
package com.dortavik.expense.invoicing.service.notes.impl;

import com.dortavik.expense.billing.dto.ChangeLogComponentDTO;
import com.dortavik.expense.billing.dto.ChangeLogDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.ExpenseBillingClient;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.dao.NoteDao;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentCountDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentWrapper;
import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.dto.EstimateMatchingDTO;
import com.dortavik.expense.invoicing.dto.EstimateReportDTO;
import com.dortavik.expense.invoicing.dto.EstimateSubComponentDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.dto.MatchingRequestDTO;
import com.dortavik.expense.invoicing.dto.MatchingResponseDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.dto.notes.NoteSubComponentDTO;
import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.expense.invoicing.entity.mongo.ExpenseTaxMapping;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.entity.mysql.EstimateStateApproval;
import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.EstimateChangeLog;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.notes.NoteComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.NoteSubComponent;
import com.dortavik.expense.invoicing.enums.Action;
import com.dortavik.expense.invoicing.enums.ChangeLogStatus;
import com.dortavik.expense.invoicing.enums.DocumentFlag;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mongo.ExpenseTaxMappingRepository;
import com.dortavik.expense.invoicing.repository.mysql.notes.NoteComponentRepository;
import com.dortavik.expense.invoicing.repository.mysql.notes.NoteRepository;
import com.dortavik.expense.invoicing.repository.mysql.notes.NoteSubComponentRepository;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.EstimateStateService;
import com.dortavik.expense.invoicing.service.EstimateUrlService;
import com.dortavik.expense.invoicing.service.EstimateVendorKeyService;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.PdfGenerationService;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.Constants;
import com.dortavik.expense.invoicing.utils.RoleUtils;
import com.dortavik.expense.invoicing.utils.VendorUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.vms.dtos.AddressDTO;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.dtos.VendorStateAddressDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class NoteServiceImpl implements NoteService {

  private static final Logger log = LoggerFactory.getLogger(NoteServiceImpl.class);

  /**
   * Prepended to the vendor's free-text reason when a vendor rejects a note through
   * changeNoteStatusByVendor, so the stored remarks show where the reason came from.
   */
  private static final String VENDOR_REJECTION_REASON_PREFIX = "Vendor rejection reason : ";
  @Autowired
  private GSTService gstService;

  /**
   * Supplies the bearer token passed on every call to the billing and VMS clients in this class.
   */
  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private NoteRepository noteRepository;

  @Autowired
  private SequenceService sequenceService;

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private VmsClientService vmsClientService;

  @Autowired
  private DocumentService documentService;

  @Autowired
  private ExpenseBillingClient expenseBillingClient;

  @Autowired
  private EntityApprovalService entityApprovalService;

  @Autowired
  private NoteComponentRepository noteComponentRepository;

  @Autowired
  private EstimateChangeLogService estimateChangeLogService;

  @Autowired
  private NoteSubComponentRepository noteSubComponentRepository;

  @Autowired
  private ExpenseTaxMappingRepository expenseTaxMappingRepository;

  @Autowired
  private EstimateUrlService estimateUrlService;

  @Autowired
  private PdfGenerationService pdfGenerationService;

  @Autowired
  private VMSClient vmsClient;

  @Autowired
  private ScheduleTaskService scheduleTaskService;

  @Autowired
  private EstimateStateService estimateStateService;

  /**
   * Runs the filtered list, count, summary and sub-component queries behind the listing and report
   * methods.
   */
  @Autowired
  private NoteDao noteDao;

  @Autowired
  private MatchingService matchingService;

  @Autowired
  private NotificationService notificationService;

  @Autowired
  private EstimateVendorKeyService estimateVendorKeyService;

  @Autowired
  private StateCacheService stateCacheService;

  /**
   * Builds one page of matchings; the expense, note and invoice types of each row are read from
   * the estimate or note that the row points to.
   */
  @Override
  public PaginatedResponse<MatchingResponseDTO> getMatchingEstimates(
      MatchingRequestDTO matchingRequestDTO, Integer page, Integer size) {
    // The count is taken with the same filters but without paging, so the response total covers
    // every match and not just this page.
    Long count = matchingService.getMatchingCount(matchingRequestDTO);
    List<EstimateMatching> estimateMatchingList = matchingService
        .getEstimateMatchingByFilters(matchingRequestDTO, page, size);
    Set<String> estimateNumberList = new HashSet<>();
    Set<String> noteNumberList = new HashSet<>();
    // Splits the page's identifiers into estimate numbers and note numbers so each kind can be
    // loaded with one query instead of one per row.
    segregateByEstimateType(estimateMatchingList, estimateNumberList, noteNumberList);
    // Collectors.toMap throws on a repeated key, so each estimate number must map to a single
    // estimate.
    Map<String, Estimate> estimateMap =
        estimateService.getByEstimateNumberIn(estimateNumberList).stream().collect(Collectors
            .toMap(BaseEstimateEntity::getEstimateNumber, Function.identity()));
    Map<String, Note> noteMap =
        getByNoteNumberIn(noteNumberList).stream().collect(Collectors.toMap(Note::getNoteNumber, Function.identity()));
    // INVOICE rows take expense and invoice type from the estimate; every other row reads expense
    // and note type from the note map, and the type it does not apply is left null.
    return new PaginatedResponse<>(
        estimateMatchingList.stream().map(estimateMatching -> MatchingResponseDTO.builder()
            .matchingId(estimateMatching.getId())
            .entityIdentifier(estimateMatching.getEntityIdentifier())
            .estimateType(estimateMatching.getEstimateType())
            .isFlagged(estimateMatching.getMismatchFlag())
            .invoiceId(estimateMatching.getInvoiceNumber())
            .invoiceDate(estimateMatching.getInvoiceDate())
            .uploadedAt(estimateMatching.getUploadDate())
            .uploadedBy(estimateMatching.getUploadedBy())
            .matchingStatus(estimateMatching.getStatus())
            .expenseType(estimateMatching.getEstimateType().equals(EstimateType.INVOICE)
                ? estimateMap.get(estimateMatching.getEntityIdentifier()).getExpenseType()
                : noteMap.get(estimateMatching.getEntityIdentifier()).getExpenseType())
            .noteType(estimateMatching.getEstimateType().equals(EstimateType.NOTE)
                ? noteMap.get(estimateMatching.getEntityIdentifier()).getNoteType()
                : null)
            .invoiceType(estimateMatching.getEstimateType().equals(EstimateType.INVOICE)
                ? estimateMap.get(estimateMatching.getEntityIdentifier()).getInvoiceType()
                : null)
            .build()).collect(Collectors.toList()), count, page, size);
  }

  /**
   * Fills the two sets passed in by the caller; they are output parameters. Rows whose type is
   * neither INVOICE nor NOTE are dropped, and a repeated identifier is kept once because the
   * targets are sets.
   */
  private void segregateByEstimateType(List<EstimateMatching> estimateMatchingList,
      Set<String> estimateNumberList, Set<String> noteNumberList) {
    estimateMatchingList.forEach(estimateMatching -> {
      if (EstimateType.INVOICE.equals(estimateMatching.getEstimateType())) {
        estimateNumberList.add(estimateMatching.getEntityIdentifier());
      } else if (EstimateType.NOTE.equals(estimateMatching.getEstimateType())) {
        noteNumberList.add(estimateMatching.getEntityIdentifier());
      }
    });
  }

  /**
   * Resolves the identifier first as an estimate number and then as a note number. It returns
   * status, type, vendor and expense type only while no matching exists or the current one is
   * still CREATED. Any later matching state throws.
   */
  @Override
  @Transactional
  public EstimateDTO getVendorDetails(String estimateNumber) {
    Estimate estimate = estimateService.getByEstimateNumber(estimateNumber, false);
    EstimateDTO estimateDTO = new EstimateDTO();
    if (estimate == null) {
      // Fallback for note numbers: the estimate found here supplies vendor name and expense type,
      // while the status is taken from the note itself.
      estimate = estimateService.getByNoteNumber(estimateNumber, false);
      if (estimate == null) {
        throw new ExpenseInvoicingException("Invalid estimate number");
      }
      Note note = getByNoteNumber(estimateNumber);
      estimateDTO.setStatus(note.getStatus());
      estimateDTO.setEstimateType(EstimateType.NOTE);
    } else {
      estimateDTO.setStatus(estimate.getStatus());
      estimateDTO.setInvoiceType(estimate.getInvoiceType());
      estimateDTO.setEstimateType(EstimateType.INVOICE);
    }
    estimateDTO.setVendorName(estimate.getVendorName());
    estimateDTO.setExpenseType(estimate.getExpenseType());
    // A null matching means nothing has been started yet, which is still an acceptable state for
    // showing vendor details.
    EstimateMatching estimateMatching = matchingService
        .getCurrentEstimateMatching(EstimateType.INVOICE, estimateNumber);
    if (estimateMatching == null || EstimateMatchingStatus.CREATED.equals(estimateMatching.getStatus())) {
      return estimateDTO;
    } else {
      throw new ExpenseInvoicingException("Estimate already matched/mismatched");
    }
  }

  /**
   * Maker submission of invoice number and date for a pending matching. The entity must be
   * PENDING_HARD_COPY_MATCHING, a current matching must exist, and at least one document must be
   * uploaded against the matching's id. The flag from the documents is then passed to the shared
   * update with a null action.
   */
  @Override
  @Transactional
  public void submitEstimateMatching(EstimateMatchingDTO estimateMatchingDTO) {
    if (estimateMatchingDTO.getInvoiceDate() == null
        || estimateMatchingDTO.getInvoiceNumber() == null) {
      throw new ExpenseInvoicingException("Invoice date and invoice number are required");
    }
    Note note = null;
    Estimate estimate;
    if (EstimateType.INVOICE.equals(estimateMatchingDTO.getEstimateType())) {
      estimate = estimateService.getByEstimateNumber(estimateMatchingDTO.getEntityIdentifier(), true);
    } else {
      note = getByNoteNumber(estimateMatchingDTO.getEntityIdentifier());
      estimate = estimateService.getByNoteNumber(estimateMatchingDTO.getEntityIdentifier(), true);
    }
    // INVOICE requires the estimate to be pending hard-copy matching; NOTE requires the note to
    // exist and be pending. Either failure rejects the submission.
    if ((EstimateType.INVOICE.equals(estimateMatchingDTO.getEstimateType())
        && !estimate.getStatus().equals(EstimateStatus.PENDING_HARD_COPY_MATCHING)) || (
        EstimateType.NOTE.equals(estimateMatchingDTO.getEstimateType())) && (note == null
        || !note.getStatus().equals(EstimateStatus.PENDING_HARD_COPY_MATCHING))) {
      throw new ExpenseInvoicingException("Estimate is not pending hard copy matching");
    }
    // The matching is normally created earlier by getAndCreateEstimateMatching; without it there
    // is nothing to submit against.
    EstimateMatching estimateMatching = matchingService
        .getCurrentEstimateMatching(estimateMatchingDTO.getEstimateType(),
            estimateMatchingDTO.getEntityIdentifier());
    if (estimateMatching == null) {
      throw new ExpenseInvoicingException("Estimate is not pending matching");
    }
    // Documents are stored against the matching's id under EntityType.ESTIMATE_MATCHING, not
    // against the estimate or note number.
    List<DocumentMetaDataDTO> list =
        documentService.getDocumentByTypeAndIdentifier(Collections.singletonList(EntityType.ESTIMATE_MATCHING),
            estimateMatching.getId().toString());
    if(CollectionUtils.isEmpty(list)) {
      throw new ExpenseInvoicingException("Estimate has no uploaded documents");
    }
    // A document counts as flagged only when its flag is set and is not NONE, so a null flag is
    // unflagged. One flagged document is enough to flag the whole matching.
    boolean flaggedDocs = false;
    for (DocumentMetaDataDTO metaDataDTO : list) {
      if (metaDataDTO.getFlag() != null && !DocumentFlag.NONE.equals(metaDataDTO.getFlag())) {
        flaggedDocs = true;
        break;
      }
    }
    doUpdateEstimateMatching(estimateMatchingDTO, estimate, null, estimateMatching, flaggedDocs);
  }

  /**
   * Shared by maker submission (action null) and checker review (action set). With a null action
   * the matching must be CREATED, and the invoice data is compared to set MATCHED or MISMATCHED.
   * With an action it must already be MATCHED or MISMATCHED, and the checker approves or rejects.
   * The flag is applied only on the maker path.
   */
  private void doUpdateEstimateMatching(EstimateMatchingDTO estimateMatchingDTO, Estimate estimate,
      Action action, EstimateMatching estimateMatching, Boolean flag) {
    if (estimateMatching == null) {
      throw new ExpenseInvoicingException("Invalid estimate number");
    }
    if (action == null) {
      if (!EstimateMatchingStatus.CREATED.equals(estimateMatching.getStatus())) {
        throw new ExpenseInvoicingException("Submitting for already matched estimate");
      }
    } else {
      if (!EstimateMatchingStatus.MATCHED.equals(estimateMatching.getStatus())
          && !EstimateMatchingStatus.MISMATCHED.equals(estimateMatching.getStatus())) {
        throw new ExpenseInvoicingException("Estimate not matched yet");
      }
    }
    if (EstimateMatchingStatus.APPROVED.equals(estimateMatching.getStatus())) {
      throw new ExpenseInvoicingException(
          "No matching found (Estimate not pending hard copy approval)");
    }
    // HSN code is required here in addition to the date and number checked by the caller, so both
    // entry points enforce all three.
    if (estimateMatchingDTO.getInvoiceDate() == null
        || StringUtils.isBlank(estimateMatchingDTO.getInvoiceNumber()) || StringUtils
        .isBlank(estimateMatchingDTO.getHsnCode())) {
      throw new ExpenseInvoicingException("Invoice date, invoice number, HSN code are required");
    }
    Note note = null;
    if (EstimateType.NOTE.equals(estimateMatchingDTO.getEstimateType())) {
      note = getByNoteNumber(estimateMatchingDTO.getEntityIdentifier());
    }
    // The submitted invoice data is copied onto the entity before updateMatching runs, so it is
    // saved on both the maker and the checker path.
    estimateMatching.setInvoiceNumber(estimateMatchingDTO.getInvoiceNumber());
    estimateMatching.setInvoiceDate(estimateMatchingDTO.getInvoiceDate());
    estimateMatching.setHsnCode(estimateMatchingDTO.getHsnCode());
    // The returned mismatch flag is used only on the maker path further down, where it chooses
    // MISMATCHED over MATCHED.
    Boolean mismatch = matchingService.updateMatching(estimateMatchingDTO);
    // Given the earlier checks, these statuses mean a non-null action, i.e. the checker path. The
    // role name is built from the expense type, e.g. ROLE_MATCHING_CHECKER_ followed by the enum
    // name.
    if (EstimateMatchingStatus.MISMATCHED.equals(estimateMatching.getStatus())
        || EstimateMatchingStatus.MATCHED.equals(estimateMatching.getStatus())) {
      if (!RoleUtils.hasAccess(
          String.format("ROLE_MATCHING_CHECKER_%s", estimate.getExpenseType().name()))) {
        throw new ExpenseInvoicingException(401, "Access denied");
      }
      // Approval records two transitions in one call: the matching to APPROVED, and the estimate
      // or note to PENDING_FINAL_FINANCE_APPROVAL. The from-state is taken from the estimate for
      // INVOICE and from the note otherwise.
      if (Action.APPROVE.equals(action)) {
        EntityAction matchingEntityAction = CommonUtils
            .buildActionLedger(EntityType.ESTIMATE_MATCHING,
                estimateMatching.getId().toString(), estimateMatching.getStatus().name(),
                EstimateMatchingStatus.APPROVED.name());
        String fromState =
            EstimateType.INVOICE.equals(estimateMatchingDTO.getEstimateType()) ? estimate.getStatus().name()
                : note.getStatus().name();
        EntityAction estimateEntityAction = CommonUtils.buildActionLedger(estimateMatchingDTO.getEstimateType().getEntityType(),
            estimateMatchingDTO.getEntityIdentifier(), fromState,
            EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL.name());
        entityApprovalService.recordTransitions(Arrays.asList(matchingEntityAction, estimateEntityAction));
        estimateMatching.setStatus(EstimateMatchingStatus.APPROVED);
        // Approval copies the matched invoice number and date onto the entity as its actual number
        // and date, then advances its status and saves it.
        if (EstimateType.INVOICE.equals(estimateMatchingDTO.getEstimateType())) {
          applyActualData(estimate, estimateMatching);
          estimate.setStatus(EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL);
          estimateService.saveAll(Collections.singletonList(estimate));
        } else if(note != null) {
          applyActualData(note, estimateMatching);
          note.setStatus(EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL);
          saveAll(Collections.singleton(note));
        }

      } else {
        // Any action other than APPROVE is a rejection: the vendor is notified and the matching
        // becomes REJECTED, while the estimate or note keeps its current status.
        notificationService
            .sendHardCopyRejection(estimate.getVendorName(), estimateMatchingDTO.getEntityIdentifier(),
                estimateMatchingDTO.getEstimateType(), estimate.getExpenseType(), estimate.getVendorAddressCode(), estimateMatching);
        EntityAction matchingEntityAction = CommonUtils
            .buildActionLedger(EntityType.ESTIMATE_MATCHING,
                estimateMatching.getId().toString(), estimateMatching.getStatus().name(),
                EstimateMatchingStatus.REJECTED.name());
        entityApprovalService.recordTransition(matchingEntityAction);
        estimateMatching.setStatus(EstimateMatchingStatus.REJECTED);
      }
      // Saves the checker's decision and returns early so the maker-path status logic below is not
      // applied on top of it.
      matchingService.save(estimateMatching);
      return;
    }
    // Maker path: the result of updateMatching decides the new status, and the ledger entry is
    // recorded from the current CREATED state.
    EstimateMatchingStatus toStatus =
        mismatch ? EstimateMatchingStatus.MISMATCHED : EstimateMatchingStatus.MATCHED;
    EntityAction matchingEntityAction = CommonUtils
        .buildActionLedger(EntityType.ESTIMATE_MATCHING,
            estimateMatching.getId().toString(), estimateMatching.getStatus().name(),
            toStatus.name());
    entityApprovalService.recordTransition(matchingEntityAction);
    // The flag is null when called from updateEstimateMatching, but that call always takes the
    // checker branch above, so on this path the flag comes from the submitted documents.
    if(flag != null) {
      estimateMatching.setMismatchFlag(flag);
    }
    estimateMatching.setStatus(toStatus);
    // Upload time is the current epoch millis; the uploader is the first name from the request's
    // UserContext.
    estimateMatching.setUploadDate(DateTime.now().getMillis());
    estimateMatching.setUploadedBy(UserContext.current().getFirstName());
    matchingService.save(estimateMatching);
  }

  /**
   * Opens or resumes matching for an identifier. A note number is tried first, then an estimate
   * number. The caller needs the maker role for the expense type, and the entity must be
   * PENDING_HARD_COPY_MATCHING. If a current matching exists it is returned unchanged, so repeated
   * calls do not create duplicates.
   */
  @Override
  @Transactional
  public EstimateMatchingDTO getAndCreateEstimateMatching(String entityIdentifier) {
    EstimateType estimateType;
    Estimate estimate;
    // Checking for a note first decides the type: any identifier that is an active note number is
    // treated as NOTE even if an estimate lookup would also work.
    Note note = getByNoteNumber(entityIdentifier);
    if (note != null) {
      estimateType = EstimateType.NOTE;
      estimate = estimateService.getByNoteNumber(entityIdentifier, true);
    } else {
      estimateType = EstimateType.INVOICE;
      estimate = estimateService.getByEstimateNumber(entityIdentifier, true);
    }
    if (!RoleUtils.hasAccess(
        String.format("ROLE_MATCHING_MAKER_%s", estimate.getExpenseType().name()))) {
      throw new ExpenseInvoicingException(401, "Access denied");
    }
    // For notes the note's own status is checked, not the parent estimate's.
    EstimateStatus entityStatus =
        EstimateType.NOTE.equals(estimateType) ? note.getStatus() : estimate.getStatus();
    if (!entityStatus.equals(EstimateStatus.PENDING_HARD_COPY_MATCHING)) {
      throw new ExpenseInvoicingException(
          "Estimate not available for matching, current status: " + entityStatus.getStr());
    }
    // Existing matching is reused; createMatching runs only when none is current.
    if (matchingService.getCurrentEstimateMatching(estimateType, entityIdentifier) != null) {
      return matchingService.createMatchingDTO(estimateType, entityIdentifier);
    }
    matchingService.createMatching(estimateType, estimate, note);
    return matchingService.createMatchingDTO(estimateType, entityIdentifier);
  }

  /**
   * Checker entry point. It loads the estimate (through the note number for NOTE) and the current
   * matching, then delegates with a null flag, so the maker-set mismatch flag is left untouched.
   */
  @Override
  @Transactional
  public void updateEstimateMatching(EstimateMatchingDTO estimateMatchingDTO, Action action) {
    Estimate estimate;
    if (EstimateType.INVOICE.equals(estimateMatchingDTO.getEstimateType())) {
       estimate = estimateService.getByEstimateNumber(estimateMatchingDTO.getEntityIdentifier(), true);
    } else {
       estimate = estimateService.getByNoteNumber(estimateMatchingDTO.getEntityIdentifier(), true);
    }
    doUpdateEstimateMatching(estimateMatchingDTO, estimate, action,
        matchingService.getCurrentEstimateMatching(estimateMatchingDTO.getEstimateType(),
            estimateMatchingDTO.getEntityIdentifier()), null);

  }

  /**
   * Bulk approval accepts only matchings that are MATCHED and not flagged; MISMATCHED or flagged
   * matchings must be reviewed one at a time. BooleanUtils.isTrue treats a null flag as false.
   */
  private void validateBulkApproval(EstimateMatching estimateMatching) {
    if (!EstimateMatchingStatus.MATCHED.equals(estimateMatching.getStatus())) {
      throw new ExpenseInvoicingException(String.format("Estimate Matching for estimate %s is"
          + " not matched", estimateMatching.getEntityIdentifier()));
    }
    if (BooleanUtils.isTrue(estimateMatching.getMismatchFlag())) {
      throw new ExpenseInvoicingException(String.format("Estimate Matching for estimate %s is"
          + " flag cannot bulk approve", estimateMatching.getEntityIdentifier()));
    }
  }


  /**
   * Approves up to 100 matchings at once. The whole batch is validated before anything changes.
   * Then each matching becomes APPROVED, each referenced estimate or note gets its actual invoice
   * data and moves to PENDING_FINAL_FINANCE_APPROVAL, and every transition is recorded in one call
   * after the saves.
   */
  @Override
  @Transactional
  public void bulkApproveEstimateMatching(List<Long> estimateMatchingIds) {
    if (CollectionUtils.isEmpty(estimateMatchingIds)) {
      throw new ExpenseInvoicingException("Empty estimate matching list");
    }
    // The limit is inclusive: 100 ids pass and 101 are rejected.
    if (estimateMatchingIds.size() > 100) {
      throw new ExpenseInvoicingException("Bulk approval only allowed for 100");
    }
    List<EstimateMatching> estimateMatchingList = matchingService.getByIdIn(estimateMatchingIds);
    Set<String> estimateNumberList = new HashSet<>();
    Set<String> noteNumberList = new HashSet<>();
    segregateByEstimateType(estimateMatchingList, estimateNumberList, noteNumberList);
    Map<String, Estimate> estimates =
        estimateService.getByEstimateNumberIn(estimateNumberList).stream().collect(Collectors
            .toMap(BaseEstimateEntity::getEstimateNumber, Function.identity()));
    Map<String, Note> notes = getByNoteNumberIn(noteNumberList).stream()
        .collect(Collectors.toMap(Note::getNoteNumber, Function.identity()));
    // Every loaded estimate and note must still be pending hard-copy matching; one that is not
    // fails the whole batch before any status is changed.
    if (estimates.values().stream().anyMatch(
        estimate -> !EstimateStatus.PENDING_HARD_COPY_MATCHING.equals(estimate.getStatus()))
    || notes.values().stream().anyMatch(note -> !EstimateStatus.PENDING_HARD_COPY_MATCHING.equals(note.getStatus()))) {
      throw new ExpenseInvoicingException("Estimate not pending expense approval");
    }
    // Validating every matching before the mutation loop means one bad entry aborts the batch with
    // nothing modified in memory.
    estimateMatchingList.forEach(this::validateBulkApproval);
    List<EntityAction> actionList = new ArrayList<>();
    estimateMatchingList.forEach(estimateMatching -> {
      // The ledger entry is built before setStatus so it captures the matching's old status
      // (MATCHED) as the from-state.
      actionList.add(CommonUtils.buildActionLedger(EntityType.ESTIMATE_MATCHING,
          estimateMatching.getId().toString(), estimateMatching.getStatus().name(),
          EstimateMatchingStatus.APPROVED.name()));
      estimateMatching.setStatus(EstimateMatchingStatus.APPROVED);
      if (EstimateType.INVOICE.equals(estimateMatching.getEstimateType())) {
        // computeIfPresent leaves the map untouched when the identifier was not loaded, e.g. an
        // inactive note; applyActualData returns the same instance, so the entry stays in place.
        estimates.computeIfPresent(estimateMatching.getEntityIdentifier(),
            (k, v) -> (Estimate) applyActualData(v, estimateMatching));
      } else {
        notes.computeIfPresent(estimateMatching.getEntityIdentifier(),
            (k, v) -> (Note) applyActualData(v, estimateMatching));
      }
    });

    // Every loaded estimate and note advances, each with a ledger entry built from its status
    // before the change.
    estimates.values().forEach(estimate -> {
      actionList.add(CommonUtils
          .buildActionLedger(EntityType.APINVOICE, estimate.getEstimateNumber(),
              estimate.getStatus().name(),
              EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL.name()));
      estimate.setStatus(EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL);
    });
    notes.values().forEach(note -> {
      actionList.add(CommonUtils
          .buildActionLedger(EntityType.NOTE, note.getNoteNumber(),
              note.getStatus().name(),
              EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL.name()));
      note.setStatus(EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL);
    });
    estimateService.saveAll(estimates.values());
    noteRepository.saveAll(notes.values());
    entityApprovalService.recordTransitions(actionList);
  }

  /**
   * Copies the matched invoice date and number onto the estimate or note as its actual date and
   * number. It returns the same object so it can serve as a remapping function.
   */
  private BaseEstimateEntity applyActualData(BaseEstimateEntity estimate,
      EstimateMatching estimateMatching) {
    estimate.setActualDate(estimateMatching.getInvoiceDate());
    estimate.setActualNumber(estimateMatching.getInvoiceNumber());
    return estimate;
  }

  /**
   * Only active notes are returned; numbers with no active note are simply absent from the result.
   */
  private List<Note> getByNoteNumberIn(Collection<String> noteNumberList) {
    return noteRepository.findByNoteNumberInAndIsActiveIsTrue(noteNumberList);
  }

  @Override
  @Transactional
  public EstimateMatchingDTO getEstimateMatching(Long id) {
    return matchingService.getMatchingDetails(id);
  }

  /**
   * Creates a note for an approved estimate from the given component codes. Steps: check role and
   * status, load the change log and its CREATED change components, check outstanding amounts,
   * fetch change-log details from billing, build the note with its components, schedule the PDF
   * task, then mark the change components consumed. It runs in one transaction, so a failure in a
   * later step rolls back the database writes made earlier in the same transaction.
   */
  @Override
  @Transactional
  public void createNote(String estimateNumber, List<String> componentCodes) {
    Estimate estimate = estimateService.getByEstimateNumber(estimateNumber, true);
    if (estimate == null) {
      throw new ExpenseInvoicingException("Estimate[" + estimateNumber + "] not found.");
    }
    if (!RoleUtils.hasAccess(
        String.format("ROLE_SUGGESTED_NOTE_MAKER_%s", estimate.getExpenseType().name()))) {
      throw new ExpenseInvoicingException(401, "Access denied");
    }
    if (!EstimateStatus.APPROVED.equals(estimate.getStatus())) {
      throw new ExpenseInvoicingException("Estimate[" + estimateNumber + "] is not approved yet.");
    }
    EstimateChangeLog estimateChangeLog = estimateChangeLogService.getChangeLog(estimateNumber);
    // Change components are selected by expense type, component codes and CREATED status;
    // components already consumed by another note are excluded.
    List<EstimateChangeComponent> changeComponents = estimateChangeLogService
        .getChangeComponents(estimate.getExpenseType(), componentCodes,
            ChangeLogStatus.CREATED);
    List<EstimateComponent> estimateComponents = estimateService
        .getEstimateComponents(estimate.getId());
    // Runs before any write so an overdrawn component stops note creation before the entity or a
    // sequence number is produced.
    validateNoteAmount(estimateComponents, changeComponents);
    List<Long> componentChangeLogIds = changeComponents.stream()
        .map(EstimateChangeComponent::getComponentChangeLogId).collect(Collectors.toList());
    List<ChangeLogDTO> changeLogDTOs = expenseBillingClient
        .getChangeLogsById(cacheFactory.getBearerToken(), componentChangeLogIds).getResponse();
    // The signed sum of all change amounts; its sign sets the note type and the type code in the
    // note number. An empty list gives ZERO.
    BigDecimal totalBaseAmount =
        changeLogDTOs.stream().map(ChangeLogDTO::getChangeAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
    // Entries from several change logs are merged under their book code. Each key later becomes
    // one NoteComponent's componentCode, and entries sharing a key are combined into that one
    // component.
    MultiValueMap<String, ChangeLogComponentDTO> changeComponentMap = new LinkedMultiValueMap<>();
    changeLogDTOs.forEach(changeLogDTO -> changeComponentMap
        .addAll(changeLogDTO.getBookCode(), changeLogDTO.getChangeLogComponentDTOS()));
    Note note = createNote(estimate, changeComponentMap, totalBaseAmount);
    // PDF generation is scheduled as a task rather than done inline; the notePdfCreationHandler
    // picks it up by the note number in the payload.
    createNotePdfTask(note.getNoteNumber());
    updateChangeLogs(estimateChangeLog, changeComponents, note);
  }

  /**
   * Generates the note PDF using vendor details and the site's payment details from VMS. It
   * returns an EstimateUrl holding the uploaded file's URL and the note's id, number and type. The
   * EstimateUrl is built here but not saved.
   */
  @Override
  public EstimateUrl createNotePdf(String noteNumber) {
    Note note = noteRepository.findByNoteNumberAndIsActiveIsTrue(noteNumber);
    if(note == null) {
      throw new ExpenseInvoicingException("Note[" + noteNumber + "] not found");
    }
    Estimate estimate = estimateService.getByEstimateNumber(note.getEstimateNumber(), true);
    if(estimate == null) {
      throw new ExpenseInvoicingException("Estimate[" + note.getEstimateNumber() + "] not found");
    }
    Response<VendorDTO> vendorResponse = vmsClient
        .getVendorDetails(cacheFactory.getBearerToken(), estimate.getVendorCode());
    if(vendorResponse == null || vendorResponse.getResponse() == null ||
        vendorResponse.getResponse().getVendorBasicDetails() == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Vendor details not found.");
    }
    // The vendor address code must contain at least one ':'; the part after the first colon is the
    // site code, e.g. V1:S1 gives site S1.
    String[] vendorAddressCodeParts = estimate.getVendorAddressCode().split(":");
    String siteCode = vendorAddressCodeParts[1];
    Response<SiteDTO> siteDTOResponse = vmsClient
        .getSiteDetails(cacheFactory.getBearerToken(), siteCode);
    if(siteDTOResponse == null || siteDTOResponse.getResponse() == null) {
      throw new ExpenseInvoicingException(
          "Unable to find site details for site code[" + siteCode + "]");
    }

    VendorDTO vendorDTO = vendorResponse.getResponse();
    SiteDTO siteDTO = siteDTOResponse.getResponse();
    PaymentDetailDTO vendorPaymentDetailDTO =
        VendorUtils.getVendorPaymentDetails(siteDTO, estimate.getExpenseType());
    String notePdfUrl =
        pdfGenerationService.generateNotePdfAndUpload(note, estimate, vendorDTO, siteDTO, vendorPaymentDetailDTO);
    EstimateUrl estimateUrl = new com.dortavik.expense.invoicing.entity.mysql.EstimateUrl();
    estimateUrl.setEstimateId(note.getId());
    estimateUrl.setEstimateNumber(note.getNoteNumber());
    estimateUrl.setEstimateType(EstimateType.NOTE);
    estimateUrl.setPdfUrl(notePdfUrl);
    return estimateUrl;
  }

  /**
   * Builds the annexure for a note from its CREATED components. For each component code it gathers
   * CONSUMED change logs, then reads component details from billing and hands both to
   * estimateUrlService. Missing note, estimate, components or billing data each throw.
   */
  @Override
  public String generateAnnexure(String noteNumber) {
    Note note = noteRepository.findByNoteNumberAndIsActiveIsTrue(noteNumber);
    if(note == null) {
      throw new ExpenseInvoicingException("Note[" + noteNumber + "] not found");
    }
    Estimate estimate = estimateService.getByEstimateNumber(note.getEstimateNumber(), true);
    if(estimate == null) {
      throw new ExpenseInvoicingException("Estimate[" + note.getEstimateNumber() + "] not found");
    }
    List<NoteComponent> noteComponents = noteComponentRepository.findByNoteIdAndStatusAndIsActiveIsTrue(note.getId(), EstimateComponentStatus.CREATED);
    if(CollectionUtils.isEmpty(noteComponents)) {
      throw new ExpenseInvoicingException("Note component(s) not found for note[" + note.getNoteNumber() + "]");
    }
    List<String> componentCodes = noteComponents.stream().map(NoteComponent::getComponentCode).collect(Collectors.toList());
    List<ComponentChangeDetailDTO> componentChangeDetailDTOs = new ArrayList<>();
    // One change-detail entry per component code, in the same order as the note components
    // returned by the repository.
    for (String componentCode : componentCodes) {
      ComponentChangeDetailDTO componentChangeDetailDTO = estimateChangeLogService
          .getComponentChangeLogs(note.getExpenseType(),
              componentCode, ChangeLogStatus.CONSUMED);
      componentChangeDetailDTOs.add(componentChangeDetailDTO);
    }
    List<InvoicingComponentDTO> componentDTOs = null;
      // Any failure from the billing client is logged with the codes and rethrown as an
      // ExpenseInvoicingException, so callers see one error type.
      try {
        componentDTOs = expenseBillingClient.readComponents(cacheFactory.getBearerToken(),
            estimate.getExpenseType(), componentCodes).getResponse();
      } catch (Exception e) {
        log.error("Error in fetching component(s) information from billing for component codes : {}", componentCodes.toString());
        throw new ExpenseInvoicingException("Could not fetch component(s) information from expense billing");
      }
    if(CollectionUtils.isEmpty(componentDTOs)) {
      throw new ExpenseInvoicingException("Component(s) information not found from expense billing");
    }
    return estimateUrlService.generateNoteAnnexure(note, estimate, componentDTOs, componentChangeDetailDTOs, EstimateType.NOTE);
  }

  /**
   * Schedules asynchronous PDF generation; the payload is the bare note number, and the handler is
   * chosen by its bean name.
   */
  @Override
  public ScheduleTask createNotePdfTask(String noteNumber) {
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.EXPENSE_NOTE_PDF_GENERATION);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    scheduleTask.setHandlerClass("notePdfCreationHandler");
    scheduleTask.setPayload(noteNumber);
    return scheduleTaskService.create(scheduleTask);
  }

  /**
   * Schedules annexure generation the same way as the PDF task, with a different task type and
   * handler and the note number as payload.
   */
  @Override
  public ScheduleTask createNoteAnnexureTask(String noteNumber) {
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.NOTE_ANNEXURE_ACCUMULATION);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    scheduleTask.setHandlerClass("noteAnnexureGenerationHandler");
    scheduleTask.setPayload(noteNumber);
    return scheduleTaskService.create(scheduleTask);
  }

  /**
   * Advances each found note by one status step, then applies any automatic steps allowed by
   * vendor settings. Notes that reach APPROVED get their due date clamped to today and a provision
   * created in billing. Finally the notes are saved, automatic steps are recorded as System, and
   * vendor notifications are scheduled. Requested numbers with no active note are skipped, as long
   * as at least one is found.
   */
  @Override
  @Transactional
  public void approve(List<String> noteNumbers) {
    List<Note> notes = noteRepository.findByNoteNumberInAndIsActiveIsTrue(noteNumbers);
    if (CollectionUtils.isEmpty(notes)) {
      throw new ExpenseInvoicingException("Notes not found for note numbers sent in request");
    }
    List<EstimateStateApproval> stateApprovals = estimateStateService.getAll(EntityType.NOTE);
    log.info("Validating access for status change for notes {}", noteNumbers);
    // Each note is checked against the NOTE state-approval rules before any status changes; one
    // failure stops the whole call.
    notes.forEach(note -> estimateStateService.validateNoteStateChange(stateApprovals, note));
    // Statuses are captured before any change so createVendorNotificationTask can tell which notes
    // crossed the vendor-approval step during this call. toMap requires the note numbers to be
    // unique.
    Map<String, EstimateStatus> fromStatusMap = notes.stream().collect(Collectors.toMap(Note::getNoteNumber, Note::getStatus));
    notes = doChangeStatus(notes);
    // Vendor codes and expense types are collected so all vendor settings are fetched in one VMS
    // call instead of one per note.
    Set<String> vendorCodes =
        notes.stream().map(Note::getVendorCode).collect(Collectors.toSet());
    Set<ExpenseType> expenseTypes =
        notes.stream().map(Note::getExpenseType).collect(Collectors.toSet());
    Map<String, Estimate> estimateMap =
        estimateService
            .getByEstimateNumberIn(
                notes.stream().map(Note::getEstimateNumber).collect(Collectors.toSet()))
            .stream()
            .collect(
                Collectors.toMap(Estimate::getEstimateNumber, Function.identity()));
    List<VendorSettingDTO> settings =
        vmsClientService.getVendorSettings(vendorCodes, expenseTypes);
    // Keyed with the same CommonUtils.buildKey(vendorCode, expenseType) used in the loop below; a
    // note with no settings gets null passed to checkForAutoStateChange.
    Map<String, VendorSettingDTO> settingMap =
        settings.stream()
            .collect(
                Collectors.toMap(
                    vsd ->
                        CommonUtils.buildKey(vsd.getVendorCode(), vsd.getExpenseType()),
                    Function.identity()));
    List<EntityAction> entityActions = new ArrayList<>(0);
    // Start of today in IST, in epoch millis; used as the earliest allowed due date for newly
    // approved notes.
    Long current = DateTime.now().withZone(Constants.IST).withTimeAtStartOfDay().getMillis();
    for (Note note : notes) {
      entityActions.addAll(
          checkForAutoStateChange(
              note,
              estimateMap.get(note.getEstimateNumber()),
              settingMap.get(
                  CommonUtils.buildKey(note.getVendorCode(), note.getExpenseType()))));
      // Checked after the automatic steps, so a note that reached APPROVED through them is also
      // handled here.
      if (EstimateStatus.APPROVED.equals(note.getStatus())) {
        // A missing or past due date becomes today; a future due date is kept. E.g. a due date of
        // yesterday becomes today's IST midnight.
        if (note.getDueDate() == null || note.getDueDate() < current) {
          note.setDueDate(current);
        }
        List<NoteComponent> noteComponents =
            noteComponentRepository.findByNoteIdAndIsActiveIsTrue(note.getId());
        // The provision maps each component code to its base amount. The map is built with toMap,
        // so component codes within a note must be unique.
        expenseBillingClient.createProvision(cacheFactory.getBearerToken(),
            note.getExpenseType(), noteComponents.stream()
                .collect(Collectors.toMap(NoteComponent::getComponentCode, NoteComponent::getBaseAmount)));
      }
    }
    // The notes are saved before the ledger entries and notification tasks are written.
    noteRepository.saveAll(notes);
    recordSystemTransitions(entityActions);
    createVendorNotificationTask(notes, fromStatusMap);
  }

  /**
   * Moves each note one step along getNextStatus and records the manual transitions under the
   * current user. Notes with no next status keep theirs and get no ledger entry. Returns the list
   * produced by saveAll, which the caller uses from then on.
   */
  private List<Note> doChangeStatus(List<Note> notes) {
    List<EntityAction> entityActions = new ArrayList<>(0);
    notes.forEach(
        note -> {
          EstimateStatus toStatus = CommonUtils.getNextStatus(note.getStatus());
          if (toStatus != null) {
            entityActions.add(buildActionLedger(note.getNoteNumber(), note.getStatus(), toStatus));
            note.setStatus(toStatus);
          }
        });
    entityApprovalService.recordTransitions(entityActions);
    return noteRepository.saveAll(notes);
  }

  /**
   * Recursively applies automatic status steps while CommonUtils.autoStatusChange allows one from
   * the note's current status and a next status exists. It returns one ledger entry per step. E.g.
   * two allowed steps A to B to C give two entries, A to B and B to C. Each level re-reads the
   * status the previous level set.
   */
  private List<EntityAction> checkForAutoStateChange(
      Note note, Estimate estimate, VendorSettingDTO vendorSettingDTO) {
    EstimateStatus fromStatus = note.getStatus();
    List<EntityAction> entityActions = new ArrayList<>(0);
    if (!CommonUtils.autoStatusChange(fromStatus, vendorSettingDTO, note,
        estimate.getInvoiceType())) {
      return entityActions;
    }
    // No next status means the chain has ended, so recursion stops even if an automatic change
    // would be allowed.
    EstimateStatus toStatus = CommonUtils.getNextStatus(note.getStatus());
    if (toStatus == null) {
      return entityActions;
    }
    note.setStatus(toStatus);
    entityActions.add(buildActionLedger(note.getNoteNumber(), fromStatus, toStatus));
    entityActions.addAll(checkForAutoStateChange(note, estimate, vendorSettingDTO));
    return entityActions;
  }

  /**
   * Records automatic transitions with the username temporarily set to System, then restores the
   * caller's name. Nothing is recorded, and the context is left untouched, when the list is empty.
   */
  private void recordSystemTransitions(List<EntityAction> entityActions) {
    if (!CollectionUtils.isEmpty(entityActions)) {
      String user = UserContext.current().getUsername();
      UserContext.current().setUsername("System");
      entityApprovalService.recordTransitions(entityActions);
      UserContext.current().setUsername(user);
    }
  }

  /**
   * Schedules a vendor notification only for notes whose status crossed the
   * PENDING_VENDOR_APPROVAL order in this call. Their old order must be below it and the new one
   * at or above it. With that order k, a move from k-1 to k+1 notifies, while a move from k to k+1
   * does not.
   */
  private void createVendorNotificationTask(List<Note> notes,
      Map<String, EstimateStatus> fromStatusMap) {
    int vendorApprovalOrder = EstimateStatus.PENDING_VENDOR_APPROVAL.getOrder();
    notes.stream()
        .filter(note -> fromStatusMap.get(note.getNoteNumber()).getOrder() < vendorApprovalOrder
            && note.getStatus().getOrder() >= vendorApprovalOrder)
        .forEach(note -> createVendorNotificationTask(note.getNoteNumber()));
  }

  /**
   * Schedules a single notification task whose payload is the note number; the
   * noteApprovalNotificationHandler does the sending.
   */
  private void createVendorNotificationTask(String noteNumber) {
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.EXPENSE_NOTE_APPROVAL_NOTIFICATION);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    scheduleTask.setHandlerClass("noteApprovalNotificationHandler");
    scheduleTask.setPayload(noteNumber);
    scheduleTaskService.create(scheduleTask);
  }

  /**
   * Reject with state-change validation on.
   */
  @Override
  public void reject(String noteNumber, String reason) {
    reject(noteNumber, reason, true);
  }

  /**
   * Rejects a note and undoes what creation and matching set up. Its CREATED components become
   * REJECTED, an open matching becomes ESTIMATE_REJECTED, and its change components are reset for
   * reuse. Estimate sub-components are updated with the reversal flag set (true here, false in
   * createNote). A rejection notification carrying the old status is scheduled last. Passing false
   * skips the state-approval check.
   */
  @Override
  public void reject(String noteNumber, String reason, boolean validateStateChange) {
    if (StringUtils.isEmpty(noteNumber) || StringUtils.isEmpty(reason)) {
      throw new ExpenseInvoicingException("Invalid request Parameters");
    }
    Note note = noteRepository.findByNoteNumberAndIsActiveIsTrue(noteNumber);
    if (note == null) {
      throw new ExpenseInvoicingException("Note[" + noteNumber + "] not found");
    }
    List<EstimateStateApproval> stateApprovals = estimateStateService.getAll(EntityType.NOTE);
    if (validateStateChange) {
      estimateStateService.validateNoteStateChange(stateApprovals, note);
    }
    EstimateStatus fromStatus = note.getStatus();
    note.setStatus(EstimateStatus.REJECTED);
    note.setRemarks(reason);
    List<EntityAction> entityActions = new ArrayList<>();
    List<NoteComponent> noteComponents = noteComponentRepository
        .findByNoteIdAndStatusAndIsActiveIsTrue(note.getId(), EstimateComponentStatus.CREATED);
    // Sub-components are loaded only for components still CREATED, matching the set that is marked
    // REJECTED below.
    List<Long> noteComponentIds = noteComponents.stream().map(NoteComponent::getId).collect(Collectors.toList());
    List<NoteSubComponent> noteSubComponents = noteSubComponentRepository.findByNoteComponentIdInAndIsActiveIsTrue(noteComponentIds);
    if (!CollectionUtils.isEmpty(noteComponents)) {
      noteComponents.forEach(component -> component.setStatus(EstimateComponentStatus.REJECTED));
      noteComponentRepository.saveAll(noteComponents);
    }
    // A matching can exist only once the note has reached hard-copy matching, so the lookup is
    // skipped for notes whose old status order is below PENDING_HARD_COPY_MATCHING.
    if(fromStatus.getOrder() >= EstimateStatus.PENDING_HARD_COPY_MATCHING.getOrder()) {
      EstimateMatching estimateMatching =
        matchingService.getCurrentEstimateMatching(EstimateType.NOTE, note.getNoteNumber());
      if (estimateMatching != null) {
        entityActions.add(CommonUtils.buildActionLedger(EntityType.ESTIMATE_MATCHING,
          estimateMatching.getId().toString(), estimateMatching.getStatus().name(),
          EstimateMatchingStatus.ESTIMATE_REJECTED.name()));
        estimateMatching.setStatus(EstimateMatchingStatus.ESTIMATE_REJECTED);
        matchingService.save(estimateMatching);
      }
    }
    // The matching and note transitions are recorded together in one call.
    entityActions.add(buildActionLedger(note.getNoteNumber(), fromStatus, EstimateStatus.REJECTED));
    entityApprovalService.recordTransitions(entityActions);
    // Resets the estimate's change components that point to this note number, so they can be used
    // by a new note.
    estimateChangeLogService.resetComponents(noteNumber, note.getEstimateNumber());
    estimateService.updateSubComponents(note, noteComponents, noteSubComponents, true);
    noteRepository.save(note);
    createRejectionNotificationTask(note.getNoteNumber(), fromStatus);
  }

  @Override
  public Note getByNoteNumber(String noteNumber) {
    return noteRepository.findByNoteNumberAndIsActiveIsTrue(noteNumber);
  }

  /**
   * Zips the requested documents for the given note numbers. With doRoleValidation true, the
   * caller must have download access for every expense type among the found notes. The file name
   * comes from the document type's format filled with the current epoch millis.
   */
  @Override
  public FileDTO download(final DocumentType documentType, final List<String> estimateNumbers,
      final boolean doRoleValidation) {
    List<Note> notes = noteRepository.findByNoteNumberInAndIsActiveIsTrue(estimateNumbers);
    Set<ExpenseType> expenseTypes =
        notes.stream().map(Note::getExpenseType).collect(Collectors.toSet());
    if (doRoleValidation) {
      RoleUtils.validateEstimateDownload(expenseTypes);
    }
    byte[] content = estimateUrlService.download(documentType, estimateNumbers, EstimateType.NOTE);
    FileDTO fileDTO = new FileDTO();
    fileDTO.setContent(content);
    fileDTO.setFileName(
        String.format(documentType.getFileNameFormat(), String.valueOf(System.currentTimeMillis())));
    fileDTO.setContentType("application/zip");
    return fileDTO;
  }

  /**
   * Returns billing's component details for every active component of a note, wrapped with the
   * note's vendor and expense type. A note with no active components throws instead of returning
   * an empty list.
   */
  @Override
  public EstimateComponentWrapper getComponents(String noteNumber) {
    Note note = noteRepository.findByNoteNumberAndIsActiveIsTrue(noteNumber);
    if (note == null) {
      throw new ExpenseInvoicingException(String.format("No Estimate exists with number %s", noteNumber));
    }
    List<String> componentCodes = noteComponentRepository.findByNoteIdAndIsActiveIsTrue(note.getId())
        .stream().map(NoteComponent::getComponentCode).collect(Collectors.toList());
    if (CollectionUtils.isEmpty(componentCodes)) {
      throw new ExpenseInvoicingException(String.format("No Active Components exist for estimate %s",
          noteNumber));
    }
    List<InvoicingComponentDTO> componentDTOs = expenseBillingClient
        .readComponents(cacheFactory.getBearerToken(), note.getExpenseType(), componentCodes).getResponse();
    EstimateComponentWrapper wrapper = new EstimateComponentWrapper();
    wrapper.setEstimateNumber(noteNumber);
    wrapper.setExpenseType(note.getExpenseType());
    wrapper.setVendorCode(note.getVendorCode());
    wrapper.setVendorName(note.getVendorName());
    wrapper.setComponents(componentDTOs);
    return wrapper;
  }

  /**
   * Public listing entry point. It sanitizes the paging values, then filters by noteNumbers
   * together with the other criteria; estimateType and estimateNumbers are not passed on.
   */
  @Override
  public PaginatedResponse<EstimateDTO> getNotes(final EstimateType estimateType, final List<ExpenseType> expenseTypes,
      final List<String> vendorCodes, final List<String> estimateNumbers,
      final List<EstimateStatus> estimateStatuses, final BigDecimal minimumTotalAmount,
      final BigDecimal maximumTotalAmount, final List<String> noteNumbers, final NoteType noteType, final Long createdFrom,
      final Long createdTo, final Long dueDateFrom, final Long dueDateTo, final List<String> actualNumbers, final int pageSize,
      final int pageNumber) {
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    return getNotes(expenseTypes, vendorCodes, noteNumbers, estimateStatuses, actualNumbers, minimumTotalAmount,
        maximumTotalAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType, pageRequest);
  }

  /**
   * Totals the notes matching the filters into four buckets. Rows with status APPROVED go to
   * APPROVED, REJECTED to REJECTED, and any other status to APPROVAL PENDING. Every row is also
   * added to TOTAL. E.g. one APPROVED row and one PENDING_OPS_APPROVAL row give APPROVED 1,
   * APPROVAL PENDING 1, TOTAL 2.
   */
  @Override
  public Map<String, EstimateSummaryDTO> getSummary(EstimateType estimateType, List<ExpenseType> expenseTypes,
      List<String> vendorCodes, List<String> estimateNumbers, List<String> actualNumbers,
      BigDecimal minAmount, BigDecimal maxAmount, List<String> noteNumbers, NoteType noteType,
      Long createdFrom, Long createdTo, Long dueDateFrom, Long dueDateTo) {
    List<EstimateSummaryDTO> summaryDTOS =
        noteDao.getSummary(expenseTypes, vendorCodes, noteNumbers, actualNumbers, minAmount,
            maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType);
    // The map from buildEmptyResponseMap must already hold all four keys used below, since
    // updateSummary is given whatever get returns.
    Map<String, EstimateSummaryDTO> summaryDTOMap = CommonUtils.buildEmptyResponseMap();
    for (EstimateSummaryDTO summaryDTO : summaryDTOS) {
      if (EstimateStatus.APPROVED.name().equals(summaryDTO.getStatus())) {
        CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("APPROVED"));
      } else if (EstimateStatus.REJECTED.name().equals(summaryDTO.getStatus())) {
        CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("REJECTED"));
      } else {
        CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("APPROVAL PENDING"));
      }
      CommonUtils.updateSummary(summaryDTO, summaryDTOMap.get("TOTAL"));
    }
    return summaryDTOMap;
  }

  /**
   * Builds report rows for all notes matching the filters, with no paging (null page arguments).
   * Component counts and adjustment totals come from getLite. Invoice id and date are filled from
   * approved matchings where they exist.
   */
  @Override
  public List<EstimateReportDTO> getNoteReportDTOs(List<ExpenseType> expenseTypes,
      List<String> vendorCodes, List<String> estimateNumbers, List<EstimateStatus> statuses,
      List<String> actualNumbers, BigDecimal minAmount, BigDecimal maxAmount, Long createdFrom,
      Long createdTo, Long dueDateFrom, Long dueDateTo, NoteType noteType) {
    List<Note> estimates =
        noteDao.getNotes(expenseTypes, vendorCodes, estimateNumbers, statuses, actualNumbers,
            minAmount, maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType, null,
            null);
    List<Long> estimateIds =
        estimates.stream().map(Note::getId).collect(Collectors.toList());
    Map<String, EstimateLiteDTO> estimateLiteMap = getLite(estimateIds);
    // Only approved matchings are included; they are keyed by note number, and toMap requires one
    // approved matching per note.
    Map<String, EstimateMatching> estimateMatchingMap = matchingService
        .getApprovedMatchingDetailsByEstimateNumbers(EstimateType.NOTE, estimates.stream()
            .map(Note::getNoteNumber).collect(Collectors.toList())).stream()
        .collect(Collectors.toMap(EstimateMatching::getEntityIdentifier, Function.identity()));
    return convertToReportDtos(estimates, estimateLiteMap, estimateMatchingMap);
  }

  /**
   * Throws when no notes match the filters. Only the NOTE type is counted; any other type leaves
   * the count null and so also throws.
   */
  @Override
  public void validateDownload(final EstimateType estimateType,
                               final List<ExpenseType> expenseTypes,
                               final List<String> vendorCodes, final List<String> estimateNumbers,
                               final List<EstimateStatus> estimateStatuses,
                               final List<String> actualNumbers, final BigDecimal minimumTotalAmount,
                               final BigDecimal maximumTotalAmount, final List<String> noteNumbers,
                               final NoteType noteType, final Long createdFrom, final Long createdTo,
                               final Long dueDateFrom, final Long dueDateTo) {
    Long count = null;
    switch (estimateType) {
      case NOTE:
        count = noteDao.getCount(expenseTypes, vendorCodes, estimateNumbers, actualNumbers, estimateStatuses,
                minimumTotalAmount, maximumTotalAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType);
        break;
    }
    if(count == null || count == 0)
      throw new ExpenseInvoicingException("No Such Estimate / Note exists");
  }

  /**
   * Applies a vendor's decision on a note in PENDING_VENDOR_APPROVAL. APPROVED moves it to
   * PENDING_HARD_COPY_MATCHING. REJECTED moves it to PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF and
   * stores the prefixed reason. Then any automatic steps allowed by the vendor settings are
   * applied as System, the note is saved and the vendor key is marked consumed.
   */
  @Override
  @Transactional
  public Boolean changeNoteStatusByVendor(EstimateVendorKey estimateVendorKey, EstimateStatus action, String reason) {
    Note note =
        noteRepository.findByNoteNumberAndIsActiveIsTrue(estimateVendorKey.getEntityId());
    if (note == null) {
      log.error("No note found for vendor key {} and note number {}", estimateVendorKey.getKey(),
          estimateVendorKey.getEntityId());
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Note doesnot exist. Please contact tech support.");
    }
    // The status check makes the link single-use in effect: once the note has moved on, a second
    // decision on it is rejected.
    if (!EstimateStatus.PENDING_VENDOR_APPROVAL.equals(note.getStatus())) {
      log.error("Note is not in Vendor Pending state for vendor key {} and estimate number {}",
          estimateVendorKey.getKey(), estimateVendorKey.getEntityId());
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Note has already been acted on.");
    }
    if (EstimateStatus.APPROVED.equals(action)) {
      note.setStatus(EstimateStatus.PENDING_HARD_COPY_MATCHING);
    } else if (EstimateStatus.REJECTED.equals(action)) {
      note.setStatus(EstimateStatus.PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF);
      note.setRemarks(VENDOR_REJECTION_REASON_PREFIX + reason);
    } else {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid Status Transition. Please contact tech support.");
    }
    // Vendor settings are needed for the automatic step check; without them the decision is
    // refused before anything is saved.
    VendorSettingDTO vendorSettingDTO =
        vmsClient.getVendorSetting(cacheFactory.getBearerToken(), note.getExpenseType(),
            note.getVendorCode()).getResponse();
    if (vendorSettingDTO == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Vendor settings not found.");
    }
    recordSystemTransitions(
        checkForAutoStateChange(
            note,
            estimateService.getByEstimateNumber(note.getEstimateNumber(), true),
            vendorSettingDTO));
    noteRepository.save(note);
    // The key is marked consumed only after the note is saved.
    estimateVendorKeyService.markConsumed(estimateVendorKey.getKey());
    return Boolean.TRUE;
  }

  /**
   * Builds the note view shown through a vendor key. It adds the vendor's billing address from the
   * site, the company's address from the state cache, and each charge's base amount summed by
   * display name. The site code is the part after the first ':' in the estimate's vendor address
   * code.
   */
  @Override
  public EstimateDTO getNoteInfo(final EstimateVendorKey estimateVendorKey) {
    Note note = noteRepository.findByNoteNumberAndIsActiveIsTrue(estimateVendorKey.getEntityId());
    if(note == null)
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Note[" + estimateVendorKey.getEntityId() + "] information not available.");
    Estimate estimate = estimateService.getByEstimateNumber(note.getEstimateNumber(), true);
    // Loaded first so a missing tax mapping fails before the remote site lookup.
    Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> subExpenseTaxMappingMap = createSubExpenseTaxMapping(note.getExpenseType());
    String[] vendorAddressCodeParts = estimate.getVendorAddressCode().split(":");
    String siteCode = vendorAddressCodeParts[1];
    Response<SiteDTO> siteDTOResponse = vmsClient
        .getSiteDetails(cacheFactory.getBearerToken(), siteCode);
    if(siteDTOResponse == null || siteDTOResponse.getResponse() == null || siteDTOResponse.getResponse().getBilling() == null) {
      throw new ExpenseInvoicingException(
          "Unable to find site details for site code[" + siteCode + "]");
    }
    AddressDTO vendorBillingAddressDTO = siteDTOResponse.getResponse().getBilling();
    String vendorAddress = CommonUtils.getSanitizedAddress(vendorBillingAddressDTO.getAddressLine1(),
        vendorBillingAddressDTO.getAddressLine2(), StringUtils.EMPTY, vendorBillingAddressDTO.getCity(),
        vendorBillingAddressDTO.getPincode(), vendorBillingAddressDTO.getState());
    // The estimate's company address code is used as a state ISO code to look up the state and its
    // formatted address.
    StateDTO dortavikStateDTO = stateCacheService.getStateDetailsByStateIsoCode(estimate.getDortavikAddressCode());
    String dortavikAddress = stateCacheService.getSanitizedAddress(dortavikStateDTO);
    EstimateDTO estimateDTO = convertToEstimateDTO(note, estimate);
    estimateDTO.setDortavikBillingAddress(dortavikAddress);
    estimateDTO.setVendorBillingAddress(vendorAddress);
    Map<String, BigDecimal> subChargesSummationMap = constructSubChargesMap(note, subExpenseTaxMappingMap);
    estimateDTO.setSubChargesSummationMap(subChargesSummationMap);
    return estimateDTO;
  }

  /**
   * Lists every active sub-component of a note as a change entry with its component code, charge
   * type and total amount. A positive total is CREDIT, and zero or negative is DEBIT.
   * Sub-components are grouped by component id so each component's entries stay together, in the
   * repository's component order.
   */
  @Override
  public List<NoteSubComponentDTO> getComponentChangeLogsForNote(ExpenseType expenseType, String noteNumber) {
    Note note = noteRepository.findByNoteNumberAndIsActiveIsTrue(noteNumber);
    if(note == null) {
      throw new ExpenseInvoicingException("Invalid number");
    }
    List<NoteComponent> noteComponentList = noteComponentRepository.findByNoteIdAndIsActiveIsTrue(note.getId());
    List<NoteSubComponent> noteSubComponentList = noteSubComponentRepository.findByNoteComponentIdInAndIsActiveIsTrue(
        noteComponentList.stream().map(NoteComponent::getId).collect(Collectors.toList()));
    Map<Long, List<NoteSubComponent>> map = noteSubComponentList.stream().collect(
        Collectors.groupingBy(NoteSubComponent::getNoteComponentId));
    List<NoteSubComponentDTO> noteSubComponentDTOS = new ArrayList<>();
    noteComponentList.forEach(noteComponent -> {
      if(map.containsKey(noteComponent.getId())) {
        map.get(noteComponent.getId()).forEach(noteSubComponent -> {
          NoteSubComponentDTO noteSubComponentDTO = new NoteSubComponentDTO();
          noteSubComponentDTO.setAmount(noteSubComponent.getTotalAmount());
          noteSubComponentDTO.setChangeComponent(noteSubComponent.getType());
          noteSubComponentDTO.setComponentCode(noteComponent.getComponentCode());
          noteSubComponentDTO.setNoteType(noteSubComponent.getTotalAmount().compareTo(BigDecimal.ZERO) > 0 ? NoteType.CREDIT : NoteType.DEBIT);
          noteSubComponentDTOS.add(noteSubComponentDTO);
        });
      }
    });
    return noteSubComponentDTOS;
  }

  /**
   * Aggregates per-note figures from the sub-component rows and keys them by note number. The
   * figures are the number of distinct component codes, the summed base amount of non-fixed
   * charges, and the summed outstanding amount. E.g. rows (C1 fixed, base 100, out 10), (C1, base
   * 20, out 5), (C2, base 30, out 0) give 2 components, adjustment 50, outstanding 15.
   */
  private Map<String, EstimateLiteDTO> getLite(List<Long> estimateIds) {
    List<Note> notes =
        noteRepository.findByIdInAndIsActiveIsTrue(estimateIds);
    Map<Long, Note> estimateMap = notes.stream()
        .collect(Collectors.toMap(Note::getId, Function.identity()));
    List<EstimateSubComponentDTO> estimateSubComponents =
        noteDao.getSubComponents(estimateIds);
    Map<String, EstimateLiteDTO> estimateLiteMap = new HashMap<>();
    MultiValueMap<Long, String> componentCodeMap = new LinkedMultiValueMap<>();
    estimateSubComponents.forEach(subComponent -> {
      Note note = estimateMap.get(subComponent.getEstimateId());
      EstimateLiteDTO liteDto = get(estimateLiteMap, note, subComponent);
      // componentCodeMap remembers the codes already counted for each note, so a code repeated
      // over several rows increments the count only once.
      if (CollectionUtils.isEmpty(componentCodeMap.get(note.getId()))
          || !componentCodeMap.get(note.getId())
          .contains(subComponent.getComponentCode())) {
        componentCodeMap.add(note.getId(), subComponent.getComponentCode());
        liteDto.setNoOfComponents(liteDto.getNoOfComponents() + 1);
      }
      if (!subComponent.getIsFixedCharge()) {
        liteDto.setTotalAdjustmentCharge(
            liteDto.getTotalAdjustmentCharge().add(subComponent.getBaseAmount()));
      }
      liteDto.setTotalOutstandingAmount(
          liteDto.getTotalOutstandingAmount().add(subComponent.getOutstandingAmount()));
      // The entry is put back after every row, which stores a newly built DTO on the first row for
      // a note.
      estimateLiteMap.put(note.getNoteNumber(), liteDto);
    });
    return estimateLiteMap;
  }

  /**
   * Returns the DTO already stored for the row's note, or a fresh one with zeroed counters.
   */
  private EstimateLiteDTO get(Map<String, EstimateLiteDTO> estimateLiteMap, Note note,
      EstimateSubComponentDTO subComponent) {
    if (estimateLiteMap.containsKey(subComponent.getEstimateNumber())) {
      return estimateLiteMap.get(note.getNoteNumber());
    }
    return buildLite(note, subComponent);
  }

  /**
   * Single-note form of the aggregation above. It returns an empty DTO when the note has no
   * sub-components, and a Set counts each component code once.
   */
  private EstimateLiteDTO getLite(Note note) {
    List<EstimateSubComponentDTO> subComponentDTOs =
        noteDao.getSubComponents(note.getId());
    if (CollectionUtils.isEmpty(subComponentDTOs)) {
      return new EstimateLiteDTO();
    }
    EstimateLiteDTO liteDTO = buildLite(note, subComponentDTOs.get(0));
    Set<String> componentCodes = new HashSet<>();
    subComponentDTOs.forEach(subComponent -> {
      if (!componentCodes.contains(subComponent.getComponentCode())) {
        componentCodes.add(subComponent.getComponentCode());
        liteDTO.setNoOfComponents(liteDTO.getNoOfComponents() + 1);
      }
      if (!subComponent.getIsFixedCharge()) {
        liteDTO.setTotalAdjustmentCharge(
            liteDTO.getTotalAdjustmentCharge().add(subComponent.getBaseAmount()));
      }
      liteDTO.setTotalOutstandingAmount(
          liteDTO.getTotalOutstandingAmount().add(subComponent.getOutstandingAmount()));
    });
    return liteDTO;
  }

  /**
   * Starts a per-note DTO with counters at zero and the pre-tax and total amounts copied from the
   * note. The sub-component argument is not read.
   */
  private EstimateLiteDTO buildLite(Note note, EstimateSubComponentDTO subComponent) {
    EstimateLiteDTO liteDTO = new EstimateLiteDTO();
    liteDTO.setEstimateNumber(note.getNoteNumber());
    liteDTO.setVendorCode(note.getVendorCode());
    liteDTO.setVendorName(note.getVendorName());
    liteDTO.setNoOfComponents(0L);
    liteDTO.setTotalAdjustmentCharge(BigDecimal.ZERO);
    liteDTO.setPreTaxAmount(note.getBaseAmount());
    liteDTO.setTotalOutstandingAmount(BigDecimal.ZERO);
    liteDTO.setTotalAmount(note.getTotalAmount());
    return liteDTO;
  }

  /**
   * Maps each note to a report row. When an approved matching is present, the invoice id becomes
   * the matched invoice number and the created timestamp becomes the matched invoice date. Every
   * note needs an entry in estimateLiteMap, since the component count and adjustment total are
   * read from it unconditionally.
   */
  private List<EstimateReportDTO> convertToReportDtos(List<Note> notes,
      Map<String, EstimateLiteDTO> estimateLiteMap,
      Map<String, EstimateMatching> estimateMatchingMap) {
    List<EstimateReportDTO> reportDTOS = new ArrayList<>(0);
    notes.forEach(note -> {
      EstimateLiteDTO liteDTO = estimateLiteMap.get(note.getNoteNumber());
      EstimateReportDTO reportDTO = new EstimateReportDTO();
      reportDTO.setEstimateNumber(note.getNoteNumber());
      reportDTO.setExpenseType(note.getExpenseType());
      reportDTO.setEstimateType(EstimateType.NOTE);
      reportDTO.setVendorName(note.getVendorName());
      reportDTO.setVendorCode(note.getVendorCode());
      reportDTO.setInvoiceId(null);
      reportDTO.setCreatedTimestamp(note.getCreatedTimestamp());
      reportDTO.setNumberOfComponents(liteDTO.getNoOfComponents());
      reportDTO.setTotalAdjustmentCharge(liteDTO.getTotalAdjustmentCharge());
      reportDTO.setPreTaxAmount(note.getBaseAmount());
      reportDTO.setTotalGst(getGst(note));
      reportDTO.setTotalAmount(note.getTotalAmount());
      reportDTO.setDueDate(note.getDueDate());
      reportDTO.setStatus(note.getStatus());
      if (estimateMatchingMap.containsKey(note.getNoteNumber()) && estimateMatchingMap.get(note.getNoteNumber()) != null) {
        reportDTO.setInvoiceId(estimateMatchingMap.get(note.getNoteNumber()).getInvoiceNumber());
        reportDTO.setCreatedTimestamp(estimateMatchingMap.get(note.getNoteNumber()).getInvoiceDate());
      }
      reportDTOS.add(reportDTO);
    });
    return reportDTOS;
  }

  /**
   * Total GST is IGST + CGST + SGST + UGST; all four are initialised to zero when a note is
   * created, so a note saved by createNote has no null parts.
   */
  private BigDecimal getGst(Note note) {
    return note.getIgst().add(note.getCgst()).add(note.getSgst()).add(note.getUgst());
  }

  /**
   * The count runs first; when it is null or zero an empty page is returned and the list query is
   * skipped.
   */
  private PaginatedResponse<EstimateDTO> getNotes(final List<ExpenseType> expenseTypes, final List<String> vendorCodes,
      final List<String> estimateNumbers, final List<EstimateStatus> estimateStatuses,
      final List<String> actualNumbers, final BigDecimal minAmount, final BigDecimal maxAmount,
      final Long createdFrom, final Long createdTo, final Long dueDateFrom, final Long dueDateTo,
      final NoteType noteType, final PageRequest page) {
    Long count = noteDao.getCount(expenseTypes, vendorCodes, estimateNumbers, actualNumbers, estimateStatuses,
        minAmount, maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType);

    if (count == null || count == 0) {
      return new PaginatedResponse<>(new ArrayList<>(), 0L, page.getPageNumber(), page.getPageSize());
    }

    List<Note> notes = noteDao.getNotes(expenseTypes, vendorCodes, estimateNumbers, estimateStatuses,
        actualNumbers, minAmount, maxAmount, createdFrom, createdTo, dueDateFrom, dueDateTo, noteType,
        page.getPageNumber(), page.getPageSize());
    List<EstimateDTO> estimateDTOS = convert(notes);
    return new PaginatedResponse<>(estimateDTOS, count, page.getPageNumber(), page.getPageSize());
  }

  /**
   * Adds each note's component count and its parent estimate's invoice type in two batched
   * queries. Every note must have a count and a loaded estimate, since convert reads both without
   * a null check.
   */
  private List<EstimateDTO> convert(List<Note> notes) {
    if (CollectionUtils.isEmpty(notes)) {
      return new ArrayList<>(0);
    }
    List<Long> estimateIds = notes.stream().map(Note::getId).collect(Collectors.toList());
    List<EstimateComponentCountDTO> counts = noteDao.getComponentCount(estimateIds);
    Map<Long, Long> countMap =
        counts.stream().collect(Collectors.toMap(EstimateComponentCountDTO::getEstimateId, EstimateComponentCountDTO::getCount));
    Map<String, Estimate> estimateMap =
        estimateService.getByEstimateNumberIn(notes.stream().map(Note::getEstimateNumber).collect(Collectors.toList()))
            .stream()
            .collect(Collectors.toMap(Estimate::getEstimateNumber, Function.identity()));
    return notes.stream()
        .map(note -> convert(note, countMap.get(note.getId()), estimateMap.get(note.getEstimateNumber())))
        .collect(Collectors.toList());
  }

  private EstimateDTO convert(Note note, Long count, Estimate estimate) {
    EstimateDTO estimateDTO = convertToEstimateDTO(note, estimate);
    estimateDTO.setNumberOfComponents(count.intValue());
    return estimateDTO;
  }

  /**
   * The second setPayload replaces the first; the payload sent is note number, a comma, then the
   * old status name, e.g. the note number followed by ,PENDING_OPS_APPROVAL.
   */
  private void createRejectionNotificationTask(String noteNumber, EstimateStatus oldStatus) {
    ScheduleTask scheduleTask = new ScheduleTask();
    scheduleTask.setTaskType(TaskType.EXPENSE_NOTE_REJECTION_NOTIFICATION);
    scheduleTask.setTaskStatus(TaskStatus.SCHEDULED);
    scheduleTask.setHandlerClass("noteRejectionNotificationHandler");
    scheduleTask.setPayload(noteNumber);
    scheduleTask.setPayload(noteNumber.concat(",").concat(oldStatus.name()));
    scheduleTaskService.create(scheduleTask);
  }

  /**
   * Marks each change component as consumed by this note and adjusts the estimate's change log.
   * Each component's amount is subtracted from the difference amount, and the unconsumed count
   * drops by one per component. E.g. difference 500 with components 200 and 100 becomes 200, and 5
   * unconsumed logs become 3.
   */
  private void updateChangeLogs(EstimateChangeLog estimateChangeLog,
      List<EstimateChangeComponent> changeComponents, Note note) {
    BigDecimal totalChangeLogAmount = estimateChangeLog.getDifferenceAmount();
    int unconsumedLogs = estimateChangeLog.getUnconsumedLogs();
    for (EstimateChangeComponent changeComponent : changeComponents) {
      changeComponent.setNoteNumber(note.getNoteNumber());
      changeComponent.setStatus(ChangeLogStatus.CONSUMED);
      totalChangeLogAmount = totalChangeLogAmount.subtract(changeComponent.getAmount());
      unconsumedLogs--;
    }
    estimateChangeLog.setDifferenceAmount(totalChangeLogAmount);
    estimateChangeLog.setUnconsumedLogs(unconsumedLogs);
    estimateChangeLogService.save(estimateChangeLog);
    estimateChangeLogService.save(changeComponents);
  }

  /**
   * For each estimate component that has change components, the summed change amount must not fall
   * below minus its outstanding amount. E.g. outstanding 300: changes -200 and -150 sum to -350
   * and throw, while -250 passes. Positive sums always pass. Codes with no matching estimate
   * component are not checked.
   */
  private void validateNoteAmount(List<EstimateComponent> estimateComponents,
      List<EstimateChangeComponent> estimateChangeComponents) {
    MultiValueMap<String, EstimateChangeComponent> changeComponentMap = new LinkedMultiValueMap<>();
    estimateChangeComponents.forEach(changeComponent -> changeComponentMap
        .add(changeComponent.getComponentCode(), changeComponent));
    estimateComponents.stream()
        .filter(estCom -> changeComponentMap.containsKey(estCom.getComponentCode()))
        .forEach(component -> {
          List<EstimateChangeComponent> changeComponents =
              changeComponentMap.get(component.getComponentCode());
          BigDecimal changeAmount =
              changeComponents.stream().map(EstimateChangeComponent::getAmount)
                  .reduce(BigDecimal.ZERO, BigDecimal::add);
          if (changeAmount.compareTo(component.getOutstandingAmount().negate()) < 0) {
            throw new ExpenseInvoicingException(
                "Insufficient Outstanding Amount for component " + component.getComponentCode());
          }
        });
  }

  /**
   * Saves the note shell first so its id and number exist. It then records the creation ledger
   * entry and builds one component per map key, with sub-components per charge type taxed by the
   * vendor and company states. Components and sub-components are saved, note totals are set from
   * the sub-components, estimate sub-components are updated, and the note is saved again with
   * final amounts.
   */
  private Note createNote(Estimate estimate, MultiValueMap<String, ChangeLogComponentDTO> componentMap,
      BigDecimal totalBaseAmount) {
    Note note = createNoteEntity(estimate, totalBaseAmount);
    createLedgerForNoteCreation(note);
    Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> taxMappingMap = createSubExpenseTaxMapping(estimate.getExpenseType());
    List<NoteComponent> noteComponents = new ArrayList<>();
    List<NoteSubComponent> noteSubComponents = new ArrayList<>();

    VendorStateAddressDTO vendorAddress = vmsClientService.getVendorAddress(estimate.getExpenseType(), estimate.getVendorAddressCode());
    // The vendor's state comes from its billing address; with the company state code it lets
    // GSTService choose the tax split.
    String vendorStateCode = vendorAddress.getBillingAddressDTO().getState();
    String dortavikStateCode = estimate.getDortavikAddressCode();
    // When GST does not apply, every sub-component gets zero tax and the tax mapping is not
    // consulted for rates.
    boolean applyGst = CommonUtils.findGstApplicability(estimate);

    for(Map.Entry<String, List<ChangeLogComponentDTO>> entry : componentMap.entrySet()) {
      String componentCode = entry.getKey();
      List<ChangeLogComponentDTO> changeComponents = entry.getValue();
      NoteComponent noteComponent = createNoteComponent(note, componentCode, changeComponents);
      List<NoteSubComponent> subComponents =
          createSubComponents(noteComponent, changeComponents, taxMappingMap, vendorStateCode, dortavikStateCode, applyGst);
      noteComponents.add(noteComponent);
      noteSubComponents.addAll(subComponents);
    }
    noteComponentRepository.saveAll(noteComponents);
    noteSubComponentRepository.saveAll(noteSubComponents);
    updateNoteAmount(note, noteSubComponents);
    estimateService.updateSubComponents(note, noteComponents, noteSubComponents, false);
    return noteRepository.save(note);
  }

  /**
   * Sums the sub-component amounts and stores absolute values, since the note type already carries
   * the direction. E.g. sub-component totals -118 and -59 give a stored total of 177.
   */
  private void updateNoteAmount(Note note, List<NoteSubComponent> noteSubComponents) {
    BigDecimal baseAmount = noteSubComponents.stream().map(NoteSubComponent::getBaseAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal igst = noteSubComponents.stream().map(NoteSubComponent::getIgst)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal cgst = noteSubComponents.stream().map(NoteSubComponent::getCgst)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal sgst = noteSubComponents.stream().map(NoteSubComponent::getSgst)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal ugst = noteSubComponents.stream().map(NoteSubComponent::getUgst)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal totalAmount = noteSubComponents.stream().map(NoteSubComponent::getTotalAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    note.setBaseAmount(baseAmount.abs());
    note.setIgst(igst.abs());
    note.setCgst(cgst.abs());
    note.setSgst(sgst.abs());
    note.setUgst(ugst.abs());
    note.setTotalAmount(totalAmount.abs());
  }

  /**
   * Groups the component's change entries by charge type into one sub-component each, summing the
   * change amounts. The fixed-charge flag is taken from the first entry of each group. The
   * component's base and total are the sums of its sub-components, and its GST is total minus
   * base. E.g. type A entries 50 and 30 and type B 20 give bases 80 and 20, component base 100.
   */
  private List<NoteSubComponent> createSubComponents(NoteComponent noteComponent,
      List<ChangeLogComponentDTO> changeComponents,
      Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> taxMapping, String vendorStateCode,
      String dortavikStateCode, boolean applyGst) {
    List<NoteSubComponent> subComponents = new ArrayList<>(0);
    MultiValueMap<String, ChangeLogComponentDTO> changeLogComponentMap = new LinkedMultiValueMap<>();
    changeComponents
        .forEach(comp -> changeLogComponentMap.add(comp.getChargeType(), comp));
    changeLogComponentMap.forEach((chargeType, changeLogComponents) -> {
      NoteSubComponent subComponent = new NoteSubComponent();
      subComponent.setNoteComponentId(noteComponent.getId());
      subComponent.setType(chargeType);
      // Groups built from a non-empty input list always have entries, so the flag is set for every
      // sub-component built here.
      if (!CollectionUtils.isEmpty(changeLogComponents)) {
        subComponent.setIsFixedCharge(changeLogComponents.get(0).isFixedCharge());
      }
      BigDecimal amount = changeLogComponents.stream().map(ChangeLogComponentDTO::getChangeAmount)
          .reduce(BigDecimal.ZERO, BigDecimal::add);
      computeSubComponentAmount(subComponent, taxMapping.get(chargeType), chargeType, amount,
          vendorStateCode, dortavikStateCode, applyGst);
      subComponents.add(subComponent);
    });
    BigDecimal baseAmount =
        subComponents.stream().map(NoteSubComponent::getBaseAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal totalAmount =
        subComponents.stream().map(NoteSubComponent::getTotalAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    noteComponent.setBaseAmount(baseAmount);
    noteComponent.setGst(totalAmount.subtract(baseAmount));
    noteComponent.setTotalAmount(totalAmount);
    return subComponents;
  }

  /**
   * Saved immediately so the generated id can be set as noteComponentId on its sub-components. The
   * zero amounts are replaced in createSubComponents and stored when the caller saves all
   * components.
   */
  private NoteComponent createNoteComponent(Note note, String componentCode,
      List<ChangeLogComponentDTO> changeLogComponentDTOs) {
    NoteComponent noteComponent = new NoteComponent();
    noteComponent.setNoteId(note.getId());
    noteComponent.setComponentCode(componentCode);
    noteComponent.setStatus(EstimateComponentStatus.CREATED);
    noteComponent.setBaseAmount(BigDecimal.ZERO);
    noteComponent.setGst(BigDecimal.ZERO);
    noteComponent.setTotalAmount(BigDecimal.ZERO);
    return noteComponentRepository.save(noteComponent);
  }

  /**
   * Sets base, the four tax parts and total on a sub-component. Without GST all taxes are zero and
   * total equals base. With GST the charge type's tax percentage and the two state codes select
   * the rates, and each part is computed on the base. E.g. base 100 with CGST and SGST of 9 each
   * gives total 118.
   */
  private void computeSubComponentAmount(NoteSubComponent subComponent,
      ExpenseTaxMapping.SubExpenseTaxMapping subExpenseTaxMapping, String chargeType, BigDecimal amount,
      String vendorStateCode, String dortavikStateCode, boolean applyGst) {
    BigDecimal cgst = BigDecimal.ZERO;
    BigDecimal sgst = BigDecimal.ZERO;
    BigDecimal igst = BigDecimal.ZERO;
    BigDecimal ugst = BigDecimal.ZERO;
    if (applyGst) {
      // The tax mapping for the charge type is required only when GST applies; a missing entry
      // stops note creation.
      if (subExpenseTaxMapping == null) {
        throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Sub expense tax mapping not found for type[" + chargeType + "]");
      }
      GstDetailsDTO gstDetailsDTO = gstService
          .getGstDetails(dortavikStateCode, vendorStateCode,
              new BigDecimal(subExpenseTaxMapping.getTaxPercentage()));
      cgst = CommonUtils.computeGst(amount, gstDetailsDTO.getCgst());
      sgst = CommonUtils.computeGst(amount, gstDetailsDTO.getSgst());
      igst = CommonUtils.computeGst(amount, gstDetailsDTO.getIgst());
      ugst = CommonUtils.computeGst(amount, gstDetailsDTO.getUgst());
    }
    subComponent.setBaseAmount(amount);
    subComponent.setCgst(cgst);
    subComponent.setSgst(sgst);
    subComponent.setIgst(igst);
    subComponent.setUgst(ugst);
    subComponent.setTotalAmount(subComponent.getBaseAmount().add(subComponent.getCgst())
        .add(subComponent.getSgst()).add(subComponent.getIgst()).add(subComponent.getUgst()));
  }

  /**
   * Indexes the expense type's sub-expense tax settings by sub-expense name; a later entry with
   * the same name replaces an earlier one. A missing mapping or an empty list throws.
   */
  private Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> createSubExpenseTaxMapping(ExpenseType expenseType) {
    ExpenseTaxMapping expenseTaxMapping =
        expenseTaxMappingRepository.findByExpenseType(expenseType);
    if (expenseTaxMapping == null) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Expense Tax mapping not found.");
    }
    if(CollectionUtils.isEmpty(expenseTaxMapping.getSubExpenseTaxMappings())) {
      throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Sub Expense Tax mapping not found.");
    }
    Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> subExpenseTaxMappingMap = new HashMap<>();
    expenseTaxMapping.getSubExpenseTaxMappings().forEach(subExpenseTaxMapping -> subExpenseTaxMappingMap.put(subExpenseTaxMapping.getSubExpense(), subExpenseTaxMapping));
    return subExpenseTaxMappingMap;
  }

  /**
   * Creates and saves the note shell in PENDING_OPS_APPROVAL, with vendor, expense type and due
   * date copied from the estimate. The note type comes from the sign of the total. All amounts
   * start at zero until updateNoteAmount sets them.
   */
  private Note createNoteEntity(Estimate estimate, BigDecimal totalBaseAmount) {
    DateTime now = DateTime.now();
    Note note = new Note();
    note.setNoteNumber(generateNoteNumber(estimate.getExpenseType(), totalBaseAmount));
    note.setEstimateNumber(estimate.getEstimateNumber());
    note.setVendorCode(estimate.getVendorCode());
    note.setVendorName(estimate.getVendorName());
    note.setExpenseType(estimate.getExpenseType());
    note.setStatus(EstimateStatus.PENDING_OPS_APPROVAL);
    note.setNoteDate(now.withZone(Constants.IST).getMillis());
    note.setDueDate(estimate.getDueDate());
    note.setNoteType(CommonUtils.getNoteType(totalBaseAmount));
    note.setBaseAmount(BigDecimal.ZERO);
    note.setCgst(BigDecimal.ZERO);
    note.setSgst(BigDecimal.ZERO);
    note.setUgst(BigDecimal.ZERO);
    note.setIgst(BigDecimal.ZERO);
    note.setTotalAmount(BigDecimal.ZERO);
    return noteRepository.save(note);
  }

  /**
   * Builds the number as ES + expense type code + note type code + sequence left-padded with zeros
   * to 8 digits, e.g. sequence 42 becomes 00000042. The sequence is advanced on every call. A
   * sequence longer than 8 digits is not truncated.
   */
  @Override
  public String generateNoteNumber(ExpenseType expenseType, BigDecimal amount) {
    NoteType noteType = CommonUtils.getNoteType(amount);
    Long sequenceNumber =
        sequenceService.getAndUpdateNextSequence(expenseType, EstimateType.NOTE);
    return "ES" + expenseType.getCode() + noteType.getCode() + StringUtils
        .leftPad(sequenceNumber.toString(), 8, '0');
  }

  @Override
  public void saveAll(Set<Note> notes) {
    noteRepository.saveAll(notes);
  }

  /**
   * Active notes of the estimate whose status is APPROVED.
   */
  @Override
  public List<Note> getApprovedNotesByEstimateNumber(String estimateNumber) {
    return noteRepository.findByEstimateNumberAndStatusInAndIsActiveIsTrue(estimateNumber, approvedStatus());
  }

  /**
   * Active notes of the estimate in any status other than APPROVED or REJECTED.
   */
  @Override
  public List<Note> getUnapprovedNotesByEstimateNumber(String estimateNumber) {
    return noteRepository.findByEstimateNumberAndStatusInAndIsActiveIsTrue(estimateNumber, unapprovedStatus());
  }

  /**
   * Finds a note for the actual number, vendor and vendor address among the statuses
   * CommonUtils.estimateUnrejectedStatus returns.
   */
  @Override
  public Note getByActualNumberAndVendorAndStatusNotRejected(String actualNumber,
      String vendorCode, String vendorAddressCode) {
    return noteDao.getByActualNumberAndVendorAndStatusIn(actualNumber, vendorCode, vendorAddressCode,
        CommonUtils.estimateUnrejectedStatus());
  }

  /**
   * Returns the subset of the given numbers that belong to active notes not in REJECTED status.
   */
  @Override
  public Set<String> getNotRejectedNoteEstimateIdsIn(Set<String> estimateNumbers) {
    return noteRepository
        .findByNoteNumberInAndStatusNotAndIsActiveIsTrue(estimateNumbers, EstimateStatus.REJECTED)
        .stream().map(Note::getNoteNumber).collect(Collectors.toSet());
  }

  @Override
  public List<Note> getByActualNumberIn(Collection<String> noteNumbers) {
    return noteRepository.findByActualNumberInAndIsActiveIsTrue(noteNumbers);
  }

  @Override
  public List<Note> getByActualNumberAndEstimateNumber(String actualNumber,
      String estimateNumber) {
    return noteRepository.findByActualNumberAndEstimateNumberAndIsActiveIsTrue(actualNumber, estimateNumber);
  }

  /**
   * Logs the change and builds a NOTE ledger entry; it does not record it, so callers decide when
   * and under which user entries are written.
   */
  private EntityAction buildActionLedger(
      String noteNumber, EstimateStatus fromStatus, EstimateStatus toStatus) {
    log.info("Changing status of entity {} from {} to {}", noteNumber, fromStatus, toStatus);
    return EntityAction.builder()
        .entityType(EntityType.NOTE)
        .entityCode(noteNumber)
        .fromStateCode(fromStatus.name())
        .toStateCode(toStatus.name())
        .build();
  }

  /**
   * The creation entry has a null from-state, marking the note's first state in the ledger.
   */
  private void createLedgerForNoteCreation(Note note) {
    EntityAction entityAction =
        EntityAction.builder()
            .entityType(EntityType.NOTE)
            .entityCode(note.getNoteNumber())
            .fromStateCode(null)
            .toStateCode(note.getStatus().name())
            .build();
    entityApprovalService.recordTransition(entityAction);
  }

  /**
   * Sums sub-component base amounts under the display name of each charge type's tax mapping.
   * Types that share a display name are merged; e.g. two types shown as the same name with bases
   * 40 and 60 give one entry of 100. Every sub-component type must exist in the mapping, since its
   * display name is read without a null check.
   */
  private Map<String, BigDecimal> constructSubChargesMap(Note note, Map<String, ExpenseTaxMapping.SubExpenseTaxMapping> subExpenseTaxMappingMap) {
    Map<String, BigDecimal> subChargesSummationMap = new HashMap<>();
    if(note == null) {
      return subChargesSummationMap;
    }
    List<NoteComponent> noteComponents = noteComponentRepository.findByNoteIdAndIsActiveIsTrue(note.getId());
    if(CollectionUtils.isEmpty(noteComponents)) {
      return subChargesSummationMap;
    }
    for (NoteComponent noteComponent : noteComponents) {
      List<NoteSubComponent> noteSubComponents =
          noteSubComponentRepository.findByNoteComponentIdAndIsActiveIsTrue(noteComponent.getId());
      if(CollectionUtils.isEmpty(noteSubComponents)) {
        continue;
      }
      for (NoteSubComponent noteSubComponent : noteSubComponents) {
        if(subChargesSummationMap
            .containsKey(subExpenseTaxMappingMap.get(noteSubComponent.getType()).getDisplayName())) {
          BigDecimal totalSubCharge = subChargesSummationMap
              .get(subExpenseTaxMappingMap.get(noteSubComponent.getType()).getDisplayName());
          totalSubCharge = totalSubCharge.add(noteSubComponent.getBaseAmount());
          subChargesSummationMap
              .put(subExpenseTaxMappingMap.get(noteSubComponent.getType()).getDisplayName(), totalSubCharge);
        } else {
          subChargesSummationMap
              .put(subExpenseTaxMappingMap.get(noteSubComponent.getType()).getDisplayName(), noteSubComponent.getBaseAmount());
        }
      }
    }
    return subChargesSummationMap;
  }

  /**
   * Copies note fields into the DTO; the note's actual number and date become invoice id and date.
   * The invoice type is read from the parent estimate, which therefore must not be null.
   */
  private EstimateDTO convertToEstimateDTO(Note note, Estimate estimate) {
    EstimateDTO estimateDTO = new EstimateDTO();
    estimateDTO.setNoteNumber(note.getNoteNumber());
    estimateDTO.setEstimateNumber(note.getEstimateNumber());
    estimateDTO.setVendorCode(note.getVendorCode());
    estimateDTO.setVendorName(note.getVendorName());
    estimateDTO.setStatus(note.getStatus());
    estimateDTO.setEstimateType(EstimateType.NOTE);
    estimateDTO.setNoteType(note.getNoteType());
    estimateDTO.setExpenseType(note.getExpenseType());
    estimateDTO.setPreTaxAmount(note.getBaseAmount());
    estimateDTO.setIgst(note.getIgst());
    estimateDTO.setCgst(note.getCgst());
    estimateDTO.setSgst(note.getSgst());
    estimateDTO.setUgst(note.getUgst());
    estimateDTO.setTotalAmount(note.getTotalAmount());
    estimateDTO.setEstimateDate(note.getNoteDate());
    estimateDTO.setCreatedTimestamp(note.getCreatedTimestamp());
    estimateDTO.setDueDateTimestamp(note.getDueDate());
    estimateDTO.setCreatedBy(note.getCreatedBy());
    estimateDTO.setRemarks(note.getRemarks());
    estimateDTO.setInvoiceId(note.getActualNumber());
    estimateDTO.setInvoiceDate(note.getActualDate());
    estimateDTO.setInvoiceType(estimate.getInvoiceType());
    estimateDTO.setFlag(note.getFlag());
    estimateDTO.setFlagDisplayString(CommonUtils.constructInvoiceFlagMessage(note.getFlag(), note, EstimateType.NOTE));
    return estimateDTO;
  }

  /**
   * Every EstimateStatus except REJECTED and APPROVED, rebuilt on each call from the enum values.
   */
  private List<EstimateStatus> unapprovedStatus() {
    return Arrays.stream(EstimateStatus.values())
        .filter(estimateStatus -> !Arrays
            .asList(EstimateStatus.REJECTED,
                EstimateStatus.APPROVED)
            .contains(estimateStatus))
        .collect(Collectors.toList());
  }

  private List<EstimateStatus> approvedStatus() {
    return Collections
        .singletonList(EstimateStatus.APPROVED);
  }
}
