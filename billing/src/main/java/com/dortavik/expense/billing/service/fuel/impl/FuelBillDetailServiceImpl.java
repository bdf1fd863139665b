/*
 * Manages fuel bills and their payment records. It creates and updates bills and adjustment notes,
 * applies a billing term's due date and discount, moves payment status between DATA_MISSING,
 * PENDING_FINANCE_APPROVAL and NOT_PAID, and serves filtered listings, summaries and a CSV report.
 * Writes go through createOrUpdate or upsertNote: each loads a bill by code, fills it from the DTO
 * by a fresh conversion or updateBill, and then lets checkAndUpdateStatus choose the payment
 * status from the billing term, a VMS site card lookup and the system-approval flag. When
 * createOrUpdate (with save), upsertNote or statusChange move a payment into NOT_PAID, a provision
 * entry for the current month is raised through ProvisionService. Reads and bulk updates are
 * delegated to the repositories and FuelBookDao.
 */
package com.dortavik.expense.billing.service.fuel.impl;

import static com.dortavik.expense.billing.constants.DurationConstants.IST;
import static com.dortavik.expense.billing.enums.BookStatus.DATA_MISSING;
import static com.dortavik.expense.billing.enums.BookStatus.NOT_PAID;
import static com.dortavik.expense.billing.enums.BookStatus.PENDING_FINANCE_APPROVAL;
import static com.dortavik.expense.payment.enums.DueStatus.DUE;
import static com.dortavik.expense.payment.enums.DueStatus.NOT_DUE;
import static com.dortavik.expense.billing.utils.Constants.FUEL_BOOK_REPORT_HEADER;
import static com.dortavik.expense.billing.utils.Constants.MAX_FUEL_REPORT_LENGTH;
import static com.dortavik.expense.billing.utils.Constants.REPORT_FORMAT;

import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dao.FuelBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.FuelBillStatusChangeDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBillDetailDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBookReportDTO;
import com.dortavik.expense.billing.dto.fuel.PaymentDetailDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBatchDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelPaymentDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.billing.event.producer.ExpenseEventProducer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.repository.mysql.fuel.FuelBillDetailRepository;
import com.dortavik.expense.billing.repository.mysql.fuel.FuelPaymentDetailRepository;
import com.dortavik.expense.billing.service.fuel.FuelBillDetailService;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.ContractVendorDTO;
import com.dortavik.vms.dtos.SiteExpenseCardDetailsDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class FuelBillDetailServiceImpl implements FuelBillDetailService {

  @Autowired
  private FuelBillDetailRepository fuelBillDetailRepository;

  @Autowired
  private FuelPaymentDetailRepository fuelPaymentDetailRepository;

  /**
   * Used for two VMS lookups: site fuel card details in checkAndUpdateStatus and vendor names in
   * setVendorName. Each call is authenticated with a Bearer header built from the SSO token in
   * cacheFactory.
   */
  @Autowired
  private VMSServiceClient vmsServiceClient;

  @Autowired
  private ExpenseEventProducer expenseEventProducer;

  @Autowired
  private ICacheFactory cacheFactory;

  /**
   * Backs every filter-based read (count, page, summary, report rows), the provision summary, and
   * the bulk status, provision-id and batch-removal operations.
   */
  @Autowired
  private FuelBookDao fuelBookDao;

  /**
   * Only used to detach a bill in createOrUpdate when save is false, so preview edits are not
   * written.
   */
  @Autowired
  private EntityManager entityManager;

  /**
   * Receives one provision entry for each bill whose payment is moved into NOT_PAID by the write
   * paths here.
   */
  @Autowired
  private ProvisionService provisionService;

  /**
   * Returns the site's bills within the effective-date range. With failFast true, an empty or null
   * result is logged and becomes an ExpenseBillingException; otherwise the empty result is
   * returned as is.
   */
  @Override
  public List<FuelBillDetail> getFuelBillDetailBySiteCode(String siteCode, Long fromDate,
      Long toDate, Boolean failFast) {
    List<FuelBillDetail> fuelBillDetailList =
        fuelBillDetailRepository.getBySiteCodeAndEffectiveDate(siteCode, fromDate, toDate);
    if (CollectionUtils.isEmpty(fuelBillDetailList) && failFast) {
      log.info("no fuel bill detail found for site-code: {} fromDate: {} toDate: {}", siteCode,
          fromDate, toDate);
      throw new ExpenseBillingException(String.format(
          "no fuel bill detail found for site-code: %s fromDate: %s toDate: %s", siteCode, fromDate,
          toDate));
    }
    return fuelBillDetailList;
  }

  /**
   * Provision totals for a day range and status set come straight from FuelBookDao with no further
   * processing.
   */
  @Override
  public List<ProvisionSummaryDTO> getProvisionAmount(Long fromDayId, Long toDayId,
      Collection<BookStatus> statuses) {
    return fuelBookDao.getProvisionSummaryDTO(fromDayId, toDayId, statuses);
  }

  /**
   * Same contract as the site-code lookup, keyed by contract code: failFast decides whether
   * finding no rows is an error or an empty list.
   */
  @Override
  public List<FuelBillDetail> getFuelBillDetailByContractCode(String contractCode, Long fromDate,
      Long toDate, Boolean failFast) {
    List<FuelBillDetail> fuelBillDetailList =
        fuelBillDetailRepository.getByContractCodeAndEffectiveDate(contractCode, fromDate, toDate);
    if (CollectionUtils.isEmpty(fuelBillDetailList) && failFast) {
      log.info("no fuel bill detail found for contract-code: {} fromDate: {} toDate: {}",
          contractCode, fromDate, toDate);
      throw new ExpenseBillingException(String.format(
          "no fuel bill detail found for contract-code: %s fromDate: %s toDate: %s", contractCode,
          fromDate, toDate));
    }
    return fuelBillDetailList;
  }

  /**
   * Upserts a bill keyed by billId. A new bill starts at DATA_MISSING. An existing bill must pass
   * checkUpdatable and keeps its current payment status as the baseline. The term is applied
   * before the status check because applyBillingTerm attaches the term that checkAndUpdateStatus
   * needs. With save false, nothing is persisted and the result shows what would be stored.
   */
  @Transactional
  @Override
  public FuelBillDetailDTO createOrUpdate(FuelBillDetailDTO fuelBillDetailDTO,
      FuelBillingTerm fuelBillingTerm, List<CommercialSlab> discountSlabs, Boolean isUpload,
      Boolean save) {
    try {
      FuelBillDetail fuelBillDetail =
          fuelBillDetailRepository.findByCode(fuelBillDetailDTO.getBillId());
      // Status before this call, compared below to detect a move into NOT_PAID.
      BookStatus originalStatus;
      if (fuelBillDetail == null) {
        fuelBillDetail = convertTOFuelBillDetailWithPaymentDetail(fuelBillDetailDTO);
        originalStatus = DATA_MISSING;
      } else {
        if (!fuelBillDetail.checkUpdatable(fuelBillDetail)) {
          throw new ExpenseBillingException("can only update fuel bill details which are not paid");
        }
        originalStatus = fuelBillDetail.getFuelPaymentDetail().getPaymentStatus();
        updateBill(fuelBillDetailDTO, fuelBillDetail, isUpload);
      }
      // Runs on the fields just copied from the DTO, so a changed fueling amount or upload time
      // gets a recomputed discount and due date.
      applyBillingTerm(fuelBillingTerm, fuelBillDetail, discountSlabs);
      checkAndUpdateStatus(fuelBillDetail, fuelBillingTerm);

      // A provision is raised only on the move into NOT_PAID and only when saving. For example,
      // DATA_MISSING to NOT_PAID with save true creates one, while a bill that was already
      // NOT_PAID gets none, so re-saving does not call the provision service again.
      if (!BookStatus.NOT_PAID.equals(originalStatus)
          && BookStatus.NOT_PAID.equals(fuelBillDetail.getFuelPaymentDetail().getPaymentStatus())
          && save) {
        createProvisionFromFuelPaymentDetail(fuelBillDetail.getFuelPaymentDetail(),
            DurationUtils.getMonthLocalEpoch(DateTime.now().getMillis()));
      }
      if (BooleanUtils.isTrue(save)) {
        return convert(fuelBillDetailRepository.save(fuelBillDetail));
      } else {
        // Preview mode: detaching a managed bill keeps the in-memory edits above from being
        // flushed at commit. The returned DTO is built from the unsaved entity.
        entityManager.detach(fuelBillDetail);
        return convert(fuelBillDetail);
      }
    } catch (Exception exception) {
      log.error("error while creating fuel bill detail. bill-id: {}, error: {} ",
          fuelBillDetailDTO.getBillId(), ExceptionUtils.getFullStackTrace(exception));
      throw new ExpenseBillingException(
          String.format("error while creating fuel bill detail. bill-id: %s\n%s",
              fuelBillDetailDTO.getBillId(), ExceptionUtils.getFullStackTrace(exception)));
    }
  }

  /**
   * Creates or updates a note against a reference bill. The note DTO's billNumber carries the
   * reference bill's code. The reference is loaded and validated first, and then the note itself
   * is loaded by its own billId. No term is applied here: setNoteFields copies the reference
   * bill's term onto the note, and that must happen before checkAndUpdateStatus reads it.
   */
  @Transactional
  @Override
  public FuelBillDetailDTO upsertNote(FuelBillDetailDTO noteDTO) {
    try {
      FuelBillDetail bill = fuelBillDetailRepository.findByCode(noteDTO.getBillNumber());
      validateFuelNote(noteDTO, bill);
      // Takes the reference bill's exact fueling timestamp once validation has confirmed that the
      // two agree by date.
      noteDTO.setFuelingTimestamp(bill.getFuelingTimestamp());
      FuelBillDetail note = fuelBillDetailRepository.findByCode(noteDTO.getBillId());
      BookStatus originalStatus;
      if (note == null) {
        originalStatus = DATA_MISSING;
        note = convertTOFuelBillDetailWithPaymentDetail(noteDTO);
      } else {
        originalStatus = note.getFuelPaymentDetail().getPaymentStatus();
        // Existing notes are updated in upload mode, so only vehicle, upload time, amount,
        // quantity, rate and pump change.
        updateBill(noteDTO, note, true);
      }
      setNoteFields(note, bill, noteDTO);
      checkAndUpdateStatus(note, note.getFuelBillingTerm());
      // Same NOT_PAID move rule as createOrUpdate. A note is always saved, so there is no save
      // flag to check.
      if (!BookStatus.NOT_PAID.equals(originalStatus)
          && BookStatus.NOT_PAID.equals(note.getFuelPaymentDetail().getPaymentStatus())) {
        createProvisionFromFuelPaymentDetail(note.getFuelPaymentDetail(),
            DurationUtils.getMonthLocalEpoch(DateTime.now().getMillis()));
      }
      return convert(fuelBillDetailRepository.save(note));
    } catch (Exception e) {
      log.error("error while creating fuel note. reference-id: {}, error: {} ",
          noteDTO.getBillId(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(String.format("Error Occurred: %s", e.getLocalizedMessage()));
    }
  }

  /**
   * Applies a finance decision to one bill in PENDING_FINANCE_APPROVAL. The target must be
   * NOT_PAID (approval) or FINANCE_REJECTED (with a reason). The bill is saved before the event is
   * sent, and an approval then raises a provision for its payment id.
   */
  @Transactional
  @Override
  public void statusChange(FuelBillStatusChangeDTO fuelBillStatusChangeDTO) {
    FuelBillDetail billDetail = null;
    try {

      billDetail = validateFuelBillApprovalRequestAndGetBillDetail(fuelBillStatusChangeDTO);
      billDetail.getFuelPaymentDetail().setPaymentStatus(fuelBillStatusChangeDTO.getToStatus());
      // The reason is written only on rejection; an approval leaves any earlier reason in place.
      if (BookStatus.FINANCE_REJECTED.equals(fuelBillStatusChangeDTO.getToStatus())) {
        billDetail.getFuelPaymentDetail()
            .setRejectionReason(fuelBillStatusChangeDTO.getRejectionReason());
      }

      fuelBillDetailRepository.save(billDetail);
      expenseEventProducer.sendFuelEvent(Collections.singletonList(fuelBillStatusChangeDTO.getBillCode()),
          fuelBillStatusChangeDTO.getToStatus());
      // Goes through generateProvisionForPaymentIds, which reloads the payment by id inside this
      // transaction.
      if (NOT_PAID.equals(fuelBillStatusChangeDTO.getToStatus())) {
        generateProvisionForPaymentIds(Collections.singletonList(billDetail.getFuelPaymentDetail().getId()));
      }
    } catch (ExpenseBillingException e) {
      log.error("Failed to update fuel bill status, statusChangeRequest: {}, e: {}",
          fuelBillStatusChangeDTO, ExceptionUtils.getFullStackTrace(e));
      throw e;
    } catch (Exception e) {
      log.error("Failed to update fuel bill status, e: {}", ExceptionUtils.getFullStackTrace(e));
      String errorMessage =
          String.format("Failed to Change Status of %s bill ", fuelBillStatusChangeDTO.getBillCode());
      if (billDetail != null) {
        errorMessage += String.format(" from %s ",
            billDetail.getFuelPaymentDetail().getPaymentStatus().name());
      }
      errorMessage += String.format(" to %s", fuelBillStatusChangeDTO.getToStatus().name());
      throw new ExpenseBillingException(errorMessage);
    }
  }

  /**
   * Checks run in order: a non-null payload, a non-empty bill code, an allowed target status, and
   * then the stored status. For example, FINANCE_REJECTED with an empty reason fails before any
   * database read.
   */
  private FuelBillDetail validateFuelBillApprovalRequestAndGetBillDetail(
      FuelBillStatusChangeDTO billStatusChangeDTO) {
    if (billStatusChangeDTO == null) {
      throw new ExpenseBillingException("NULL Payload Received, please verify the request.");
    } else if (StringUtils.isEmpty(billStatusChangeDTO.getBillCode())) {
      throw new ExpenseBillingException("Empty Bill Code specified, need to have a billCode to process");
    } else {
      // Only two targets are accepted; any other value, including PENDING_FINANCE_APPROVAL itself,
      // is refused here.
      switch (billStatusChangeDTO.getToStatus()) {
        case NOT_PAID:
          break;
        case FINANCE_REJECTED:
          if (StringUtils.isEmpty(billStatusChangeDTO.getRejectionReason())) {
            throw new ExpenseBillingException("Rejection Reason is needed when rejecting");
          }
          break;
        default:
          throw new ExpenseBillingException("Fuel bill at this state can only be to either Approved or Rejected.");
      }
    }

    FuelBillDetail billDetail = fuelBillDetailRepository.findByCode(billStatusChangeDTO.getBillCode());
    // Decisions are allowed only from PENDING_FINANCE_APPROVAL, so a bill already moved to
    // NOT_PAID cannot be approved a second time.
    if (!BookStatus.PENDING_FINANCE_APPROVAL.equals(billDetail.getFuelPaymentDetail().getPaymentStatus())) {
      throw new ExpenseBillingException(
          String.format("Bill is currently in %s status, Finance Approval not allowed.",
              billDetail.getFuelPaymentDetail().getPaymentStatus().name()));
    }

    return billDetail;
  }

  /**
   * Copies the reference bill's term and pump onto the note and takes the discounted amount from
   * the DTO. A "Debit" note has both amounts negated: a fueling amount of 500 and a discounted
   * amount of 480 are stored as -500 and -480. Every other note type keeps them as given. The
   * note's due date is copied from the reference bill's payment.
   */
  private void setNoteFields(FuelBillDetail note, FuelBillDetail bill, FuelBillDetailDTO noteDTO) {
    note.setFuelBillingTerm(bill.getFuelBillingTerm());
    note.setPumpCode(bill.getPumpCode());
    note.setDiscountedAmount(noteDTO.getDiscountedAmount());
    note.setNoteType(noteDTO.getNoteType());
    if (noteDTO.getNoteType().equals("Debit")) {
      note.setFuelingAmount(note.getFuelingAmount().negate());
      note.setDiscountedAmount(note.getDiscountedAmount().negate());
    }
    note.getFuelPaymentDetail().setDueDate(bill.getFuelPaymentDetail().getDueDate());
  }

  /**
   * The note must match its reference bill on site code, vehicle number and fueling date. A
   * missing note DTO or a missing reference bill is reported as a reference bill that does not
   * exist.
   */
  private void validateFuelNote(FuelBillDetailDTO noteDTO, FuelBillDetail bill) {
    if (noteDTO != null && bill != null) {
      if (!noteDTO.getSiteCode().equals(bill.getSiteCode())) {
        throw new ExpenseBillingException("reference bill belong to a different vendor-site.");
      }
      if (!noteDTO.getVehicleNumber().equals(bill.getVehicleNumber())) {
        throw new ExpenseBillingException("reference bill vehicle number is different.");
      }
      // Timestamps are compared through CommonUtils.compareDateWithTimeZone in IST with a
      // day-month-year pattern, not by exact milliseconds.
      if (!CommonUtils.compareDateWithTimeZone(noteDTO.getFuelingTimestamp(),
          bill.getFuelingTimestamp(), DurationConstants.IST, "dd-MM-YYYY")) {
        throw new ExpenseBillingException("reference bill have different fueling timestamp.");
      }
    } else {
      throw new ExpenseBillingException("reference bill does not exist.");
    }
  }

  /**
   * Sets the payment status after an upsert. Bills whose bill status is REJECTED are left
   * untouched. The VMS site fuel card lookup acts only as a gate: if the response is empty, the
   * status is kept. With a term present, a system-approved bill goes to NOT_PAID and any other
   * goes to PENDING_FINANCE_APPROVAL. With no term, the status is kept, so a new bill stays
   * DATA_MISSING.
   */
  @Override
  public void checkAndUpdateStatus(FuelBillDetail fuelBillDetail,
      FuelBillingTerm fuelBillingTerm) {
    if (FuelBillStatus.REJECTED.equals(fuelBillDetail.getBillStatus()))
      return;
    Response<List<SiteExpenseCardDetailsDTO>> response = vmsServiceClient
        .getSiteCardDetails("Bearer " + cacheFactory.getSsoToken(),
            ExpenseType.FUEL, Collections.singletonList(fuelBillDetail.getSiteCode()));
    if (CommonUtils.isEmptyResponse(response)) {
      return;
    }
    if (fuelBillingTerm != null) {
      if (BooleanUtils.isTrue(fuelBillDetail.getIsSystemApproved())) {
        fuelBillDetail.getFuelPaymentDetail().setPaymentStatus(NOT_PAID);
      } else {
        fuelBillDetail.getFuelPaymentDetail().setPaymentStatus(PENDING_FINANCE_APPROVAL);
      }
    }
  }

  /**
   * With a term, the due date is the upload timestamp plus the term's credit period in days; a
   * bill uploaded on the 1st with a 15-day period is due on the 16th at the same time of day. The
   * discount is then recomputed. The term field is always assigned, so a null term clears an
   * earlier one but leaves the previous due date and discounted amount.
   */
  @Override
  public void applyBillingTerm(FuelBillingTerm fuelBillingTerm, FuelBillDetail fuelBillDetail,
      List<CommercialSlab> discountSlabs) {
    FuelPaymentDetail fuelPaymentDetail = fuelBillDetail.getFuelPaymentDetail();
    if (fuelBillingTerm != null) {
      fuelPaymentDetail
          .setDueDate(new DateTime(fuelBillDetail.getBillUploadTimestamp()).plusDays(
              fuelBillingTerm.getCreditPeriod().intValue()).getMillis());
      calculateDiscount(fuelBillingTerm, fuelBillDetail, discountSlabs);
    }
    fuelBillDetail.setFuelBillingTerm(fuelBillingTerm);
  }

  /**
   * The discounted amount is the fueling amount minus the discount from CommonUtils, and it is set
   * only when the amount exceeds the discount. For example, 1000 and 50 give 950, while 50 and 50,
   * or 40 and 50, leave the previous discountedAmount unchanged.
   */
  @Override
  public void calculateDiscount(FuelBillingTerm fuelBillingTerm, FuelBillDetail fuelBillDetail,
      List<CommercialSlab> discountSlabs) {
    BigDecimal discount =
        CommonUtils.calculateDiscount(fuelBillingTerm, fuelBillDetail, discountSlabs);
    if (fuelBillDetail.getFuelingAmount().compareTo(discount) > 0) {
      fuelBillDetail.setDiscountedAmount(fuelBillDetail.getFuelingAmount().subtract(discount));
    }
  }

  /**
   * Callers use 1-based pages and the DAO uses 0-based pages, so page 1 asks the DAO for page 0.
   * The count query runs first. A zero count skips the page query and returns an empty list with
   * the same paging metadata.
   */
  @Transactional
  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    Long count = fuelBookDao.getFuelBookCountByFilter(expenseBookFilterDTO);
    if (count > 0) {
      return new PaginatedResponse<>(
          fuelBookDao.getFuelBookByFilter(expenseBookFilterDTO, page - 1, size), count, page, size);
    }
    return new PaginatedResponse<>(new ArrayList<>(), count, page, size);
  }

  /**
   * Returns one entry for each summary status that BookStatus defines for FUEL, whether or not the
   * filter matched any bills. DAO rows are indexed by status, and Collectors.toMap throws on a
   * repeated key, so the DAO must return at most one row per status. Missing statuses get count 0
   * and amount 0, and a null count or amount in a row becomes 0. Statuses outside FUEL's summary
   * list are dropped.
   */
  @Transactional
  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    List<ExpenseBookSummaryDTO> summaryDTOList =
        fuelBookDao.getBookSummaryByFilter(expenseBookFilterDTO);
    Map<BookStatus, ExpenseBookSummaryDTO> statusVsSummary = summaryDTOList.stream()
        .collect(Collectors.toMap(ExpenseBookSummaryDTO::getStatus, dto -> dto));
    Map<BookStatus, ExpenseBookSummaryDTO> finalMap = new HashMap<>();
    for (BookStatus status : BookStatus.getSummaryStatusByExpenseType(ExpenseType.FUEL)) {
      if (!statusVsSummary.containsKey(status)) {
        finalMap.put(status, ExpenseBookSummaryDTO.builder().count(0L).status(status)
            .amount(BigDecimal.ZERO).build());
      } else {
        ExpenseBookSummaryDTO dto = statusVsSummary.get(status);
        dto.setAmount(dto.getAmount() == null ? BigDecimal.ZERO : dto.getAmount());
        dto.setCount(dto.getCount() == null ? 0L : dto.getCount());
        finalMap.put(status, statusVsSummary.get(status));
      }
    }
    return finalMap;
  }

  /**
   * Builds a new, unsaved bill with an attached payment detail at DATA_MISSING, setting both sides
   * of the bill-payment link. Discounted amount and batch are not copied from the DTO. A null
   * approval flag becomes false. A null DTO gives null.
   */
  @Override
  public FuelBillDetail convertTOFuelBillDetailWithPaymentDetail(
      FuelBillDetailDTO fuelBillDetailDTO) {
    if (fuelBillDetailDTO != null) {
      FuelBillDetail fuelBillDetail = FuelBillDetail.builder().code(fuelBillDetailDTO.getBillId())
          .siteCode(fuelBillDetailDTO.getSiteCode())
          .fuelNodeTrackingId(fuelBillDetailDTO.getFuelNodeTrackingId())
          .billImageUrl(fuelBillDetailDTO.getBillImageUrl()).pumpCode(fuelBillDetailDTO.getPumpCode())
          .vehicleNumber(fuelBillDetailDTO.getVehicleNumber())
          .billNumber(fuelBillDetailDTO.getBillNumber()).fuelRate(fuelBillDetailDTO.getFuelRate())
          .fuelingTimestamp(fuelBillDetailDTO.getFuelingTimestamp())
          .fuelingQuantity(fuelBillDetailDTO.getFuelingQuantity())
          .fuelingAmount(fuelBillDetailDTO.getFuelingAmount())
          .billStatus(fuelBillDetailDTO.getBillStatus())
          .isSystemApproved(fuelBillDetailDTO.getIsSystemApproved())
          .billComment(fuelBillDetailDTO.getBillComment()).billReason(fuelBillDetailDTO.getBillReason())
          .billUploadTimestamp(fuelBillDetailDTO.getBillUploadTimestamp())
          .statusUpdatedBy(fuelBillDetailDTO.getStatusUpdatedBy())
          .statusChangeTimestamp(fuelBillDetailDTO.getStatusChangeTimestamp()).build();
      FuelPaymentDetail fuelPaymentDetail = new FuelPaymentDetail();
      fuelPaymentDetail.setFuelBillDetail(fuelBillDetail);
      fuelPaymentDetail.setPaymentStatus(DATA_MISSING);
      fuelBillDetail.setFuelPaymentDetail(fuelPaymentDetail);
      if (fuelBillDetail.getIsSystemApproved() == null) {
        fuelBillDetail.setIsSystemApproved(false);
      }
      return fuelBillDetail;
    }
    return null;
  }

  /**
   * Maps bill fields only: payment status, due date, note type and batch are not included. A null
   * bill gives null, so getFuelBillByBookCode returns null for an unknown code instead of
   * throwing.
   */
  @Override
  public FuelBillDetailDTO convert(FuelBillDetail fuelBillDetail) {
    if (fuelBillDetail != null) {
      return FuelBillDetailDTO.builder().billId(fuelBillDetail.getCode())
          .siteCode(fuelBillDetail.getSiteCode())
          .fuelNodeTrackingId(fuelBillDetail.getFuelNodeTrackingId())
          .billImageUrl(fuelBillDetail.getBillImageUrl()).pumpCode(fuelBillDetail.getPumpCode())
          .vehicleNumber(fuelBillDetail.getVehicleNumber())
          .billNumber(fuelBillDetail.getBillNumber()).fuelRate(fuelBillDetail.getFuelRate())
          .fuelingTimestamp(fuelBillDetail.getFuelingTimestamp())
          .fuelingQuantity(fuelBillDetail.getFuelingQuantity())
          .fuelingAmount(fuelBillDetail.getFuelingAmount())
          .discountedAmount(fuelBillDetail.getDiscountedAmount())
          .billStatus(fuelBillDetail.getBillStatus())
          .isSystemApproved(fuelBillDetail.getIsSystemApproved())
          .billComment(fuelBillDetail.getBillComment()).billReason(fuelBillDetail.getBillReason())
          .billUploadTimestamp(fuelBillDetail.getBillUploadTimestamp())
          .statusUpdatedBy(fuelBillDetail.getStatusUpdatedBy())
          .statusChangeTimestamp(fuelBillDetail.getStatusChangeTimestamp()).build();
    }
    return null;
  }

  /**
   * Saves the whole list in one transaction and returns what saveAll returns.
   */
  @Transactional
  @Override
  public List<FuelBillDetail> saveDetails(List<FuelBillDetail> fuelBillDetails) {
    return fuelBillDetailRepository.saveAll(fuelBillDetails);
  }

  @Override
  public FuelBillDetailDTO getFuelBillByBookCode(String bookCode) {
    try {
      return convert(fuelBillDetailRepository.findByCode(bookCode));
    } catch (Exception e) {
      log.error("Error while getting fuel bill details by book-code: {}, error: {}", bookCode,
          ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("Error while getting fuel bill details by book-code: %s.", bookCode));
    }
  }

  /**
   * Any failure, including a book code with no payment row, surfaces as a generic
   * ExpenseBillingException naming the code; the cause goes only to the log.
   */
  @Override
  public PaymentDetailDTO getPaymentByBookCode(String bookCode) {
    try {
      PaymentDetailDTO paymentDetailDTO =
          convertPayment(fuelPaymentDetailRepository.findByFuelBillCode(bookCode));
      paymentDetailDTO.setBookCode(bookCode);
      return paymentDetailDTO;
    } catch (Exception e) {
      log.error("Error while getting payment details by book-code: {}, error: {}", bookCode,
          ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("Error while getting payment details by book-code: %s.", bookCode));
    }
  }

  /**
   * Bulk status move done by the DAO, which also supplies the returned integer. Unlike
   * statusChange, it sends no event and creates no provision.
   */
  @Override
  @Transactional
  public Integer updateBillStatus(List<String> siteCodes, List<BookStatus> fromStatuses,
      BookStatus toStatus, Boolean checkRejected, Boolean isManualApproved) {
    try {
      return fuelBookDao.updateBillStatus(siteCodes, fromStatuses, toStatus, checkRejected, isManualApproved);
    } catch (Exception e) {
      throw new ExpenseBillingException(String.format("Error: %s", e.getMessage()));
    }
  }

  /**
   * Takes the same site, status, rejection and manual-approval filters as updateBillStatus and
   * returns payment ids in the form generateProvisionForPaymentIds accepts.
   */
  @Override
  @Transactional
  public List<Long> getProvisionPaymentIds(List<String> siteCodes, List<BookStatus> fromStatuses,
      Boolean checkRejected, Boolean isManualApproved) {
    try {
      return fuelBookDao.getProvisionPaymentIds(siteCodes, fromStatuses, checkRejected, isManualApproved);
    } catch (Exception e) {
      throw new ExpenseBillingException(String.format("Error: %s", e.getMessage()));
    }
  }

  @Override
  public List<FuelBillDetail> getByCodeAndStatusIn(List<String> bookCodes,
      List<BookStatus> status) {
    return fuelBillDetailRepository.getByCodeAndStatusIn(bookCodes, status);
  }

  @Override
  public Integer getCountByCodeAndStatusIn(List<String> bookCodes, List<BookStatus> statuses) {
    return fuelBillDetailRepository.getCountByCodeInAndStatusIn(bookCodes, statuses);
  }

  @Override
  public List<Long> getBatchIds(List<String> siteCodes) {
    return fuelBillDetailRepository.getBatchIds(siteCodes);
  }

  /**
   * Finds an existing bill for an upload row by site, bill number, fueling date, vehicle and note
   * type, limited to payment status DATA_MISSING or NOT_PAID.
   */
  @Override
  public FuelBillDetail getBillForUpload(String siteCode, String billNumber, Long fuellingDate,
      String vehicleNumber, String noteType) {
    return fuelBillDetailRepository
        .getBySiteCodeAndBillNumberAndVehicleNumberAndFuellingDateAndPaymentStatuses(siteCode,
            billNumber, fuellingDate, vehicleNumber, Arrays.asList(DATA_MISSING, NOT_PAID),
            noteType);
  }

  /**
   * Passes DATA_MISSING to the DAO as the status argument alongside the sites and batch ids. Any
   * error is rethrown with only the original message.
   */
  @Transactional
  @Override
  public void removeFromBatch(List<String> siteCodes, List<Long> batchIds) {
    try {
      fuelBookDao.removeFromBatch(siteCodes, batchIds, DATA_MISSING);
    } catch (Exception e) {
      throw new ExpenseBillingException(String.format("Error: %s", e.getMessage()));
    }
  }

  @Override
  public List<String> getBillCodesByBatchName(String batchName) {
    return fuelBillDetailRepository.geBillCodesByBatchName(batchName);
  }

  /**
   * Due status is judged against the current time: a due date before now is DUE and any other is
   * NOT_DUE, so a date due yesterday gives DUE and one due tomorrow gives NOT_DUE. With no due
   * date there is no due status. A missing payment gives null.
   */
  private PaymentDetailDTO convertPayment(FuelPaymentDetail fuelPaymentDetail) {
    if (fuelPaymentDetail != null) {
      return PaymentDetailDTO.builder().dueDate(fuelPaymentDetail.getDueDate())
          .paymentDate(fuelPaymentDetail.getPaymentDate()).dueStatus(
              fuelPaymentDetail.getDueDate() == null ? null
                  : new DueStatus.DueStatusDTO(
                      fuelPaymentDetail.getDueDate() < DateTime.now().getMillis() ? DUE : NOT_DUE,
                      fuelPaymentDetail.getDueDate() < DateTime.now().getMillis() ? DUE
                          .getDisplayName()
                          : NOT_DUE.getDisplayName()))
          .paymentStatus(new BookStatus.BookStatusDTO(fuelPaymentDetail.getPaymentStatus(),
              fuelPaymentDetail.getPaymentStatus().getDisplayName())).build();
    }
    return null;
  }

  /**
   * Copies DTO fields onto an existing bill. Upload mode changes only vehicle, upload time,
   * amount, quantity, rate and pump. Full mode also copies identity and status fields. If the bill
   * status is then REJECTED while payment is PENDING_FINANCE_APPROVAL or NOT_PAID, full mode
   * returns the payment to DATA_MISSING and takes the bill out of its batch.
   */
  private void updateBill(FuelBillDetailDTO fuelBillDetailDTO, FuelBillDetail fuelBillDetail,
      Boolean isUpload) {
    fuelBillDetail.setVehicleNumber(fuelBillDetailDTO.getVehicleNumber());
    fuelBillDetail.setBillUploadTimestamp(fuelBillDetailDTO.getBillUploadTimestamp());
    // Kept before the overwrite so the batch total is reduced by the amount the batch had counted.
    BigDecimal originalFuelingAmount = fuelBillDetail.getFuelingAmount();
    fuelBillDetail.setFuelingAmount(fuelBillDetailDTO.getFuelingAmount());
    fuelBillDetail.setFuelingQuantity(fuelBillDetailDTO.getFuelingQuantity());
    fuelBillDetail.setFuelRate(fuelBillDetailDTO.getFuelRate());
    fuelBillDetail.setPumpCode(fuelBillDetailDTO.getPumpCode());
    if (!isUpload) {
      fuelBillDetail.setSiteCode(fuelBillDetailDTO.getSiteCode());
      fuelBillDetail.setBillNumber(fuelBillDetailDTO.getBillNumber());
      fuelBillDetail.setBillStatus(fuelBillDetailDTO.getBillStatus());
      fuelBillDetail.setIsSystemApproved(fuelBillDetailDTO.getIsSystemApproved());
      fuelBillDetail.setFuelingTimestamp(fuelBillDetailDTO.getFuelingTimestamp());
      fuelBillDetail.setBillReason(fuelBillDetailDTO.getBillReason());
      fuelBillDetail.setBillComment(fuelBillDetailDTO.getBillComment());
      fuelBillDetail.setStatusUpdatedBy(fuelBillDetailDTO.getStatusUpdatedBy());
      fuelBillDetail.setStatusChangeTimestamp(fuelBillDetailDTO.getStatusChangeTimestamp());
      fuelBillDetail.setFuelNodeTrackingId(fuelBillDetailDTO.getFuelNodeTrackingId());
      fuelBillDetail.setBillImageUrl(fuelBillDetailDTO.getBillImageUrl());
      if ((PENDING_FINANCE_APPROVAL.equals(
          fuelBillDetail.getFuelPaymentDetail().getPaymentStatus()) || NOT_PAID.equals(
          fuelBillDetail.getFuelPaymentDetail().getPaymentStatus()))
          && FuelBillStatus.REJECTED.equals(fuelBillDetail.getBillStatus())) {
        fuelBillDetail.getFuelPaymentDetail()
            .setPaymentStatus(DATA_MISSING);
        FuelBatchDetail fuelBatchDetail = fuelBillDetail.getFuelBatchDetail();
        if (fuelBatchDetail != null) {
          // Batch totals drop by this bill: a batch of 10 bills totalling 5000 that holds a 1000
          // bill becomes 9 bills totalling 4000. The discount total uses the discounted amount
          // still stored, because both callers set discounts only after updateBill returns.
          fuelBatchDetail.setBillCount(fuelBatchDetail.getBillCount() - 1);
          fuelBatchDetail
              .setTotalBillAmount(fuelBatchDetail.getTotalBillAmount().subtract(originalFuelingAmount));
          fuelBatchDetail.setTotalDiscountAmount(
              fuelBatchDetail.getTotalDiscountAmount().subtract(fuelBillDetail.getDiscountedAmount()));
          // Unlinked so the bill no longer belongs to the batch whose totals were just reduced.
          fuelBillDetail.setFuelBatchDetail(null);
        }
      }
    }
    // A missing approval flag defaults to true here, the opposite of the false default given to
    // new bills in convertTOFuelBillDetailWithPaymentDetail.
    if (fuelBillDetail.getIsSystemApproved() == null) {
      fuelBillDetail.setIsSystemApproved(true);
    }


  }

  /**
   * A bill counts as a note only when the repository finds a non-null note type for its code; an
   * unknown code gives false.
   */
  @Override
  public Boolean isNote(String bookCode) {
    return fuelBillDetailRepository.findNoteTypeByBookCode(bookCode) == null ? Boolean.FALSE
        : Boolean.TRUE;
  }

  /**
   * Builds a CSV of all bills matching the filter. The count query checks size first: more than
   * MAX_FUEL_REPORT_LENGTH rows, or none, is refused before any report data is loaded, and exactly
   * the maximum is allowed. Rows get vendor names, are written under the header, and are returned
   * through CommonUtils.flushBytes as fuel_book_report.csv.
   */
  @Transactional
  @Override
  public ResponseEntity<byte[]> fuelBookReport(ExpenseBookFilterDTO expenseBookFilterDTO) {
    Long count = fuelBookDao.getFuelBookCountByFilter(expenseBookFilterDTO);
    if (count > MAX_FUEL_REPORT_LENGTH) {
      throw new ExpenseBillingException(
          String.format("Report length should be less than %s, please update filters.",
              MAX_FUEL_REPORT_LENGTH));
    }
    if (count < 1) {
      throw new ExpenseBillingException("Empty report");
    }
    List<FuelBookReportDTO> fuelBookReportDTOS =
        fuelBookDao.getFuelBookReportData(expenseBookFilterDTO);
    // May hold nulls and repeats; setVendorName drops the nulls before calling VMS.
    List<String> vendorCodes =
        fuelBookReportDTOS.stream().map(FuelBookReportDTO::getVendorCode).collect(Collectors.toList());
    setVendorName(fuelBookReportDTOS, vendorCodes);
    StringBuilder csvReport = new StringBuilder();
    for (String head : FUEL_BOOK_REPORT_HEADER) {
      csvReport.append(head).append(",");
    }
    // The header loop leaves a trailing comma, which is swapped for a newline: "A,B," becomes
    // "A,B\n". This needs a non-empty header.
    csvReport.replace(csvReport.length() - 1, csvReport.length(), "\n");
    try {
      for (FuelBookReportDTO dto : fuelBookReportDTOS) {
        setFuelBookReportField(csvReport, dto);
      }
      return CommonUtils
          .flushBytes(csvReport.toString().getBytes(), "fuel_book_report.csv");
    } catch (Exception e) {
      log.error("error occurred while downloading fuel book report filter: {}, error: {}",
          expenseBookFilterDTO, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          "Error while downloading fuel book report, please contact compass product support.");
    }
  }

  /**
   * Returns early on a null or empty list. Payments are loaded by id, and findAllById skips ids
   * with no row. Every provision in the call uses one month computed once from the current time,
   * so a single call never spreads across two months.
   */
  @Override
  @Transactional
  public void generateProvisionForPaymentIds(List<Long> paymentIds) {
    if (CollectionUtils.isEmpty(paymentIds)) {
      log.info("No provision to be reversed");
      return;
    }
    log.info("Creating provision entries for : {}", paymentIds);
    List<FuelPaymentDetail> fuelPaymentDetails = fuelPaymentDetailRepository.findAllById(paymentIds);
    Integer month = DurationUtils.getMonthLocalEpoch(DateTime.now().getMillis());
    fuelPaymentDetails.forEach(fuelPaymentDetail -> createProvisionFromFuelPaymentDetail(fuelPaymentDetail, month));
  }

  /**
   * Passes the linked bill's code, gross fueling amount (not the discounted amount), site code and
   * upload timestamp. The payment must have its bill set, as
   * convertTOFuelBillDetailWithPaymentDetail does for new bills.
   */
  @Override
  public void createProvisionFromFuelPaymentDetail(FuelPaymentDetail fuelPaymentDetail, Integer month) {
    provisionService.fuelApprovalProvision(fuelPaymentDetail.getFuelBillDetail().getCode(),
        fuelPaymentDetail.getFuelBillDetail().getFuelingAmount(),
        fuelPaymentDetail.getFuelBillDetail().getSiteCode(),
        fuelPaymentDetail.getFuelBillDetail().getBillUploadTimestamp(), month);
  }

  /**
   * Groups report rows by non-empty vendor code. It then makes one VMS call for all non-null codes
   * and writes each returned vendor's name onto every row with that code. Rows with no code, or
   * with a code that VMS does not return, keep their existing vendor name.
   */
  private void setVendorName(List<FuelBookReportDTO> fuelBookReportDTOS,
      List<String> vendorCodes) {
    // Empty strings pass this filter and are sent to VMS, although rows carrying them are not
    // grouped below.
    vendorCodes = vendorCodes.stream().filter(code -> code != null).collect(Collectors.toList());
    Map<String, List<FuelBookReportDTO>> codeVsDTO = new HashMap<>();
    for (FuelBookReportDTO dto : fuelBookReportDTOS) {
      if (StringUtils.isNotEmpty(dto.getVendorCode())) {
        codeVsDTO.computeIfAbsent(dto.getVendorCode(), value -> new ArrayList<>()).add(dto);
      }
    }
    if (CollectionUtils.isNotEmpty(vendorCodes)) {
      List<ContractVendorDTO> vendorContractDTOS = vmsServiceClient
          .getVendorDetailsByCode("Bearer " + cacheFactory.getSsoToken(),
              ExpenseType.FUEL, vendorCodes).getResponse();
      for (ContractVendorDTO vendorContractDTO : vendorContractDTOS) {
        List<FuelBookReportDTO> dtos = codeVsDTO.get(vendorContractDTO.getVendorCode());
        if (CollectionUtils.isNotEmpty(dtos)) {
          for (FuelBookReportDTO dto : dtos) {
            dto.setVendorName(vendorContractDTO.getVendorName());
          }
        }
      }
    }
  }

  /**
   * Writes one CSV row whose column order must match FUEL_BOOK_REPORT_HEADER. Timestamps are
   * rendered in IST with REPORT_FORMAT, enums by name, and numbers by toString; a null becomes an
   * empty cell.
   */
  private void setFuelBookReportField(StringBuilder csvReport, FuelBookReportDTO dto) {
    handleEmpty(dto.getBillId(), csvReport);
    handleEmpty(dto.getVendorCode(), csvReport);
    handleEmpty(dto.getVendorName(), csvReport);
    handleEmpty(dto.getSiteCode(), csvReport);
    handleEmpty(dto.getPumpType(), csvReport);
    handleEmpty(dto.getBatchName(), csvReport);
    handleEmpty(dto.getFuelNodeTrackingId() != null ? dto.getFuelNodeTrackingId().toString() : null,
        csvReport);
    handleEmpty(dto.getBillNumber(), csvReport);
    handleEmpty(dto.getBillStatus() != null ? dto.getBillStatus().name() : null, csvReport);
    handleEmpty(
        dto.getFuelingTimestamp() != null ? new DateTime(dto.getFuelingTimestamp())
            .withZone(IST).toString(REPORT_FORMAT) : null, csvReport);
    handleEmpty(dto.getFuelingAmount() != null ? dto.getFuelingAmount().toString() : null,
        csvReport);
    handleEmpty(
        dto.getPaymentStatus() != null ? dto.getPaymentStatus().name() : null,
        csvReport);
    handleEmpty(
        dto.getPaymentDate() != null ? new DateTime(dto.getPaymentDate())
            .withZone(IST).toString(REPORT_FORMAT) : null, csvReport);
    handleEmpty(
        dto.getDueDate() != null ? new DateTime(dto.getDueDate()).withZone(IST)
            .toString(REPORT_FORMAT) : null, csvReport);
    handleEmpty(dto.getDueStatus() != null ? dto.getDueStatus().name() : null,
        csvReport);
    handleEmpty(dto.getFuelRate() != null ? dto.getFuelRate().toString() : null, csvReport);
    handleEmpty(
        dto.getFuelingQuantity() != null ? dto.getFuelingQuantity().toString() : null, csvReport);
    handleEmpty(
        dto.getDiscountedAmount() != null ? dto.getDiscountedAmount().toString() : null,
        csvReport);
    handleEmpty(
        dto.getStatusChangeTimestamp() != null ? new DateTime(dto.getStatusChangeTimestamp())
            .withZone(IST).toString(REPORT_FORMAT) : null, csvReport);
    handleEmpty(
        dto.getBillUploadTimestamp() != null ? new DateTime(dto.getBillUploadTimestamp())
            .withZone(IST).toString(REPORT_FORMAT) : null, csvReport);
    handleEmpty(
        dto.getSensorDetectedQuantity() != null ? dto.getSensorDetectedQuantity().toString()
            : null, csvReport);
    handleEmpty(
        dto.getCompletionTimestamp() != null ? new DateTime(dto.getCompletionTimestamp())
            .withZone(IST).toString(REPORT_FORMAT) : null, csvReport);
    handleEmpty(dto.getJourneyId() != null ? dto.getJourneyId().toString() : null,
        csvReport);
    handleEmpty(dto.getFuelingStatus() != null ? dto.getFuelingStatus().name() : null,
        csvReport);
    handleEmpty(
        dto.getRecommendedFuelQuantity() != null ? dto.getRecommendedFuelQuantity().toString()
            : null, csvReport);
    handleEmpty(
        dto.getRecommendedSoltronQuantity() != null ? dto.getRecommendedSoltronQuantity()
            .toString() : null,
        csvReport);
    handleEmpty(
        dto.getFuelDetectedPilotQuantity() != null ? dto.getFuelDetectedPilotQuantity()
            .toString() : null,
        csvReport);
    handleEmpty(dto.getNoteType(), csvReport);
    // Every handleEmpty call ends with a comma, so the last one is replaced by the row's newline.
    csvReport.replace(csvReport.length() - 1, csvReport.length(), "\n");
  }

  /**
   * Appends one cell and its separator. escapeCsv wraps a value in double quotes when it contains
   * a comma, quote or line break and doubles any embedded quotes, so a,b is written as "a,b". A
   * null adds only the comma.
   */
  private void handleEmpty(String col, StringBuilder csvReport) {
    if (col != null) {
      csvReport.append(StringEscapeUtils.escapeCsv(col));
    } else {
      csvReport.append("");
    }
    csvReport.append(",");
  }
}
