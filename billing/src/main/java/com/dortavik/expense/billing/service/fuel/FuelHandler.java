/*
 * Keeps fuel bill details in step with vendor fuel contracts: it registers itself for the FUEL
 * expense type at startup, then turns contract activation, expiry and discard events into creating
 * or updating a fuel billing term. Bills in the affected date window are split by payment status.
 * Data-missing, not-paid and pending-approval bills are re-tagged to the term with its discount
 * slabs, or untagged back to data missing with their batches dissolved. Paid and payment-initiated
 * bills keep their amounts and only get change logs recording the discount difference. Listing,
 * summary and provision queries are handed to FuelBillDetailService.
 */
package com.dortavik.expense.billing.service.fuel;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.fuel.FuelContractDTO;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.fuel.FuelChangeLogField;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FuelHandler implements ExpenseHandler {

  private static final Logger log = LoggerFactory.getLogger(FuelHandler.class);

  /**
   * Key under which init registers this handler, so the registry routes fuel contracts and books
   * here.
   */
  private ExpenseType expenseType = ExpenseType.FUEL;

  @Autowired
  private ExpenseHandlerRegistry accountHandlerRegistry;

  @Autowired
  private FuelBillingTermService fuelBillingTermService;

  @Autowired
  private FuelBillDetailService fuelBillDetailService;

  @Autowired
  private FuelBatchDetailService fuelBatchDetailService;

  @Autowired
  private VMSServiceClient vmsServiceClient;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private ChangeLogService changeLogService;


  /**
   * Runs after the autowired fields are injected, so accountHandlerRegistry is set before
   * registration; until it runs, the registry has no FUEL handler.
   */
  @PostConstruct
  public void init() {
    accountHandlerRegistry.registerHandler(expenseType, this);
  }

  /**
   * Chooses create or update by whether a billing term already exists for the contract code. Any
   * failure, including a contract that is not a FuelContractDTO, is logged and rethrown as
   * ExpenseBillingException with the full stack trace in its message.
   */
  @Override
  public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
    log.info("contract activation event for contract code: {} expense type: {}",
        vendorContractDTO.getCode(), vendorContractDTO.getExpenseType());
    try {
      FuelContractDTO fuelContractDTO = (FuelContractDTO) vendorContractDTO;
      FuelBillingTerm fuelBillingTerm =
          fuelBillingTermService.getBillingTermByContractCode(fuelContractDTO.getCode(), false);
      if (fuelBillingTerm == null) {
        contractActiveEvent(fuelContractDTO);
      } else {
        contractUpdateEvent(fuelContractDTO, fuelBillingTerm);
      }
    } catch (Exception e) {
      log.error("error while processing active contract event for contract: {} error: {}",
          vendorContractDTO.getCode(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("error while processing active contract for contract: %s error: %s",
              vendorContractDTO.getCode(), ExceptionUtils.getFullStackTrace(e)));
    }
  }

  /**
   * An expiry changes an existing term's dates, so it reuses the update path; without a stored
   * term the event is only logged and no exception is raised.
   */
  @Override
  public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
    log.info("contract expiration event for contract code: {} expense type: {}",
        vendorContractDTO.getCode(), vendorContractDTO.getExpenseType());
    try {
      FuelContractDTO fuelContractDTO = (FuelContractDTO) vendorContractDTO;
      FuelBillingTerm fuelBillingTerm =
          fuelBillingTermService.getBillingTermByContractCode(fuelContractDTO.getCode(), false);
      if (fuelBillingTerm != null) {
        contractUpdateEvent(fuelContractDTO, fuelBillingTerm);
      } else {
        log.info(" no active billing term was found for contract-code: {}, ignore payload: {}",
            fuelContractDTO.getCode(), fuelContractDTO);
      }

    } catch (Exception e) {
      log.error("error while processing expired contract event for contract: {} error: {}",
          vendorContractDTO.getCode(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("error while processing expired contract for contract: %s error: %s",
              vendorContractDTO.getCode(), ExceptionUtils.getFullStackTrace(e)));
    }
  }

  /**
   * The looked-up term goes straight to contractDiscardEvent, which reads its contract code and
   * dates, so a contract with no stored term fails there and surfaces as ExpenseBillingException.
   */
  @Override
  public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
    log.info("contract discard event for contract code: {} expense type: {}",
        vendorContractDTO.getCode(), vendorContractDTO.getExpenseType());
    try {
      FuelContractDTO fuelContractDTO = (FuelContractDTO) vendorContractDTO;
      FuelBillingTerm fuelBillingTerm =
          fuelBillingTermService.getBillingTermByContractCode(fuelContractDTO.getCode(), false);
      contractDiscardEvent(fuelContractDTO, fuelBillingTerm);
    } catch (Exception e) {
      log.error("error while processing discarded contract event for contract: {} error: {}",
          vendorContractDTO.getCode(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("error while processing discard event for contract: %s error: %s",
              vendorContractDTO.getCode(), ExceptionUtils.getFullStackTrace(e)));
    }
  }

  /**
   * The term and its discount slabs are created first because re-tagging applies both to each
   * unpaid bill. Bills are then fetched by the term's site code over its effective-to-expiry
   * window.
   */
  public void contractActiveEvent(FuelContractDTO fuelContractDTO) {
    FuelBillingTerm fuelBillingTerm = fuelBillingTermService.createBillingTerms(fuelContractDTO);
    // create discount slabs
    List<CommercialSlab> discountSlabs = fuelBillingTermService
        .createDiscountSlabs(fuelBillingTerm.getId(), fuelContractDTO.getDiscountSlabs());
    List<FuelBillDetail> fuelBillDetailList = fuelBillDetailService
        .getFuelBillDetailBySiteCode(fuelBillingTerm.getSiteCode(),
            fuelBillingTerm.getEffectiveDate(), fuelBillingTerm.getExpiryDate(), false);

    if (CollectionUtils.isNotEmpty(fuelBillDetailList)) {
      // handle retag for DatMissing and Not PAID status entries
      handleDataMissingAndNotPaidFuelBills(fuelBillingTerm, fuelBillDetailList, discountSlabs);
      // Paid and payment-initiated bills are not re-tagged; each one only gets a CONTRACT_CODE
      // change log comparing the term it already carries with the new one.
      List<FuelBillDetail> changeLogsBillDetails =
          fuelBillDetailList.stream().filter(
                  book -> BookStatus.PAID.equals(book.getFuelPaymentDetail().getPaymentStatus()) || BookStatus.INITIATED_PAYMENT
                      .equals(book.getFuelPaymentDetail().getPaymentStatus()))
              .collect(Collectors.toList());
      createChangeLogs(changeLogsBillDetails, fuelBillingTerm, FuelChangeLogField.CONTRACT_CODE);
    }
  }

  /**
   * The old expiry is read before updateBillingTerm, whose result replaces the local term.
   * Example: old 1000, new 800 takes the decreased branch, while old 800, new 1000 or two equal
   * dates take the increased branch. A null expiry on either side throws on unboxing at the
   * comparison.
   */
  public void contractUpdateEvent(FuelContractDTO fuelContractDTO,
      FuelBillingTerm fuelBillingTerm) {
    Long oldExpiryDate = fuelBillingTerm.getExpiryDate();
    Long newExpiryDate = fuelContractDTO.getExpiryDate();
    fuelBillingTerm = fuelBillingTermService.updateBillingTerm(fuelContractDTO, fuelBillingTerm);
    if (oldExpiryDate > newExpiryDate) {
      handleExpiryDateDecreased(fuelBillingTerm, oldExpiryDate, newExpiryDate);
    } else {
      handleExpiryDateIncreased(fuelBillingTerm, oldExpiryDate, newExpiryDate);
    }
  }

  /**
   * Only bills of this contract between the new and old expiry, the period the term no longer
   * covers, are fetched. The unpaid ones are untagged and the paid ones get EXPIRY_DATE change
   * logs.
   */
  public void handleExpiryDateDecreased(FuelBillingTerm fuelBillingTerm, Long oldExpiryDate,
      Long newExpiryDate) {
    List<FuelBillDetail> fuelBillDetails = fuelBillDetailService
        .getFuelBillDetailByContractCode(fuelBillingTerm.getContractCode(), newExpiryDate,
            oldExpiryDate, false);
    List<FuelBillDetail> unTagDetails = fuelBillDetails.stream().filter(
            book -> (BookStatus.DATA_MISSING.equals(book.getFuelPaymentDetail().getPaymentStatus())
                || BookStatus.NOT_PAID.equals(book.getFuelPaymentDetail().getPaymentStatus())
                || BookStatus.PENDING_FINANCE_APPROVAL
                .equals(book.getFuelPaymentDetail().getPaymentStatus())))
        .collect(Collectors.toList());
    markDataMissing(unTagDetails);
    List<FuelBillDetail> changeLogsBillDetails =
        fuelBillDetails.stream().filter(
                book -> BookStatus.PAID.equals(book.getFuelPaymentDetail().getPaymentStatus()) || BookStatus.INITIATED_PAYMENT
                    .equals(book.getFuelPaymentDetail().getPaymentStatus()))
            .collect(Collectors.toList());
    createChangeLogs(changeLogsBillDetails, fuelBillingTerm, FuelChangeLogField.EXPIRY_DATE);

  }

  /**
   * Re-scans the whole window from effective date to new expiry by site code, not just the added
   * days, so unpaid bills already in range are re-applied too; slabs are read back from the stored
   * term.
   */
  public void handleExpiryDateIncreased(FuelBillingTerm fuelBillingTerm, Long oldExpiryDate,
      Long newExpiryDate) {
    List<FuelBillDetail> fuelBillDetailList = fuelBillDetailService
        .getFuelBillDetailBySiteCode(fuelBillingTerm.getSiteCode(),
            fuelBillingTerm.getEffectiveDate(), newExpiryDate, false);
    List<CommercialSlab> discountSlab =
        fuelBillingTermService.getDiscountSlabs(fuelBillingTerm.getId(), false);
    handleDataMissingAndNotPaidFuelBills(fuelBillingTerm, fuelBillDetailList, discountSlab);
    List<FuelBillDetail> changeLogsBillDetails =
        fuelBillDetailList.stream().filter(
                book -> BookStatus.PAID.equals(book.getFuelPaymentDetail().getPaymentStatus()) || BookStatus.INITIATED_PAYMENT
                    .equals(book.getFuelPaymentDetail().getPaymentStatus()))
            .collect(Collectors.toList());
    createChangeLogs(changeLogsBillDetails, fuelBillingTerm, FuelChangeLogField.EXPIRY_DATE);
  }

  /**
   * The bills are fetched with the term's dates before updateBillingTerm runs, so the window is
   * the one that applied before the discard.
   */
  public void contractDiscardEvent(FuelContractDTO fuelContractDTO,
      FuelBillingTerm fuelBillingTerm) {
    List<FuelBillDetail> fuelBillDetails = fuelBillDetailService
        .getFuelBillDetailByContractCode(fuelBillingTerm.getContractCode(),
            fuelBillingTerm.getEffectiveDate(), fuelBillingTerm.getExpiryDate(), false);
    fuelBillingTermService.updateBillingTerm(fuelContractDTO, fuelBillingTerm);
    // Unpaid bills lose the term and go back to data missing, while paid and initiated ones below
    // are left as they are and only logged with a STATUS change.
    List<FuelBillDetail> unTagDetails = fuelBillDetails.stream().filter(
        book -> BookStatus.DATA_MISSING.equals(book.getFuelPaymentDetail().getPaymentStatus())
            || BookStatus.NOT_PAID.equals(book.getFuelPaymentDetail().getPaymentStatus())
            || BookStatus.PENDING_FINANCE_APPROVAL
            .equals(book.getFuelPaymentDetail().getPaymentStatus())
    ).collect(Collectors.toList());
    markDataMissing(unTagDetails);
    List<FuelBillDetail> changeLogsBillDetails =
        fuelBillDetails.stream().filter(
                book -> BookStatus.PAID.equals(book.getFuelPaymentDetail().getPaymentStatus()) || BookStatus.INITIATED_PAYMENT
                    .equals(book.getFuelPaymentDetail().getPaymentStatus()))
            .collect(Collectors.toList());
    createChangeLogs(changeLogsBillDetails, fuelBillingTerm, FuelChangeLogField.STATUS);
  }

  /**
   * Detaches each bill from its term and batch, zeroes its discount and sets DATA_MISSING. Batch
   * ids go into a set so a batch shared by several bills is dissolved once. Details are saved
   * before the batches are dissolved; an empty list still reaches both calls with empty lists.
   */
  public void markDataMissing(List<FuelBillDetail> billDetails) {
    Set<Long> batchIds = new HashSet<>();
    for (FuelBillDetail detail : billDetails) {
      detail.setFuelBillingTerm(null);
      detail.setDiscountedAmount(BigDecimal.ZERO);
      detail.getFuelPaymentDetail().setPaymentStatus(BookStatus.DATA_MISSING);
      if (detail.getFuelBatchDetail() != null) {
        batchIds.add(detail.getFuelBatchDetail().getId());
      }
      detail.setFuelBatchDetail(null);
    }
    fuelBillDetailService.saveDetails(billDetails);
    fuelBatchDetailService.dissolveBatchByIds(new ArrayList<>(batchIds));
  }

  /**
   * Applies the term and slabs to every data-missing, not-paid or pending-approval bill. When the
   * site card lookup returns a non-empty response, bills still DATA_MISSING and not rejected are
   * moved on to a payable status. The whole input list is saved at the end, not just the re-tagged
   * bills.
   */
  public void handleDataMissingAndNotPaidFuelBills(FuelBillingTerm fuelBillingTerm,
      List<FuelBillDetail> fuelBillDetails, List<CommercialSlab> discountSlabs) {
    // retagging .. data-missing & not-paid status fuelbillDetail
    List<FuelBillDetail> retagFuelDetailList = fuelBillDetails.stream().filter(
        book -> BookStatus.DATA_MISSING.equals(book.getFuelPaymentDetail().getPaymentStatus())
            || BookStatus.NOT_PAID.equals(book.getFuelPaymentDetail().getPaymentStatus())
            || BookStatus.PENDING_FINANCE_APPROVAL
            .equals(book.getFuelPaymentDetail().getPaymentStatus())
    ).collect(Collectors.toList());
    for (FuelBillDetail retag : retagFuelDetailList) {
      fuelBillDetailService.applyBillingTerm(fuelBillingTerm, retag, discountSlabs);
    }
    // check site credit card
    Response response =
        vmsServiceClient.getSiteCardDetails("Bearer " + cacheFactory.getSsoToken(),
            ExpenseType.FUEL, Arrays.asList(fuelBillingTerm.getSiteCode()));
    // update the payment status with provisioning
    if (!CommonUtils.isEmptyResponse(response)) {
      for (FuelBillDetail fuelBillDetail : retagFuelDetailList) {
        // The status is read after applyBillingTerm, so only bills that stayed DATA_MISSING after
        // re-tagging are promoted here.
        if (!FuelBillStatus.REJECTED.equals(fuelBillDetail.getBillStatus()) && BookStatus.DATA_MISSING.equals(fuelBillDetail.getFuelPaymentDetail().getPaymentStatus())) {
          // Only an explicit FALSE goes to finance approval; a null isSystemApproved fails this
          // check and takes the NOT_PAID branch with a provision.
          if (Boolean.FALSE.equals(fuelBillDetail.getIsSystemApproved())) {
            fuelBillDetail.getFuelPaymentDetail().setPaymentStatus(BookStatus.PENDING_FINANCE_APPROVAL);
          } else {
            fuelBillDetail.getFuelPaymentDetail().setPaymentStatus(BookStatus.NOT_PAID);
            // The provision month comes from the current time, not from the bill's own dates.
            fuelBillDetailService.createProvisionFromFuelPaymentDetail(fuelBillDetail.getFuelPaymentDetail(),DurationUtils.getMonthLocalEpoch(
                DateTime.now().getMillis()));
          }
        }
      }
    }
    fuelBillDetailService.saveDetails(fuelBillDetails);
  }


  @Override
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
    return null;
  }

  @Override
  public Class<?> getContractDTODeserializationClass() {
    return FuelContractDTO.class;
  }

  /**
   * Note books get only the payment section; other books get bill, event and payment sections in
   * that order.
   */
  @Override
  public BookDetailSummaryDTO getSectionSummary(String bookCode) {

    BookDetailSummaryDTO bookDetailSummaryDTO = new BookDetailSummaryDTO();
    bookDetailSummaryDTO.setSummaryRows(new ArrayList<>());

    if (!fuelBillDetailService.isNote(bookCode)) {
      bookDetailSummaryDTO.getSummaryRows()
          .add(buildSectionSummary(BookDetailSectionHeader.FUELLING_BILL_DETAIL));

      bookDetailSummaryDTO.getSummaryRows()
          .add(buildSectionSummary(BookDetailSectionHeader.FUELLING_EVENT_DETAIL));
    }

    bookDetailSummaryDTO.getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.PAYMENT_DETAIL));

    return bookDetailSummaryDTO;
  }

  /**
   * Each row carries the header enum and its display name; no other row fields are set here.
   */
  private BookDetailSummaryRowDTO buildSectionSummary(BookDetailSectionHeader header) {
    BookDetailSummaryRowDTO bookDetailSummaryRowDTO =
        BookDetailSummaryRowDTO.builder().sectionName(header).sectionDisplayName(header.getDisplayName()).build();
    return bookDetailSummaryRowDTO;
  }

  /**
   * Fuel books never take adjustment charges, so every call throws, naming the given expense type.
   */
  @Override
  public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
    throw new UnsupportedOperationException(
        String.format("Adjustments Not Allowed for %s", expenseType.getName()));
  }

  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    return fuelBillDetailService.getBooksByFilter(expenseBookFilterDTO, page, size);
  }

  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    return fuelBillDetailService.getSummaryByFilter(expenseBookFilterDTO);
  }

  @Override
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {

  }

  @Override
  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    return null;
  }

  @Override
  public List<ExpenseBookCharge> getChargesByBook(ExpenseType expenseType,
      ExpenseBook expenseBook) {
    return null;
  }

  @Override
  public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {

  }

  @Override
  public ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook expenseBook) {
    return null;
  }

  @Override
  public void addChargeToBook(ExpenseType expenseType, ExpenseBook expenseBook,
      ExpenseBookCharge expenseBookCharge) {

  }

  @Override
  public String getProvisionCodeFromBookCode(String bookCode) {
    return null;
  }

  /**
   * Provision totals between the two day ids come from fuel bill details in the statuses listed by
   * Constants.FUEL_PROVISION_STATUS.
   */
  @Override
  public List<ProvisionSummaryDTO> getBookProvisionAmount(Long fromDayId, Long toDayId,
      ExpenseType expenseType) {
    return fuelBillDetailService
        .getProvisionAmount(fromDayId, toDayId, Constants.FUEL_PROVISION_STATUS);
  }

  /**
   * Writes one change log per bill with the discount difference between the old and new term. An
   * empty list returns before any lookup.
   */
  private void createChangeLogs(List<FuelBillDetail> fuelBillDetails,
                                FuelBillingTerm newBillingTerm, FuelChangeLogField fuelChangeLogField) {
    if(CollectionUtils.isEmpty(fuelBillDetails)) {
      return;
    }

    // The first bill's term serves as the old term for every bill in the list, and its slabs are
    // loaded once for the whole loop.
    FuelBillingTerm oldBillingTerm = fuelBillDetails.get(0).getFuelBillingTerm();
    List<CommercialSlab> oldSLab =
            fuelBillingTermService.getDiscountSlabs(oldBillingTerm.getId(), false);
    List<CommercialSlab> newSlab =
            fuelBillingTermService.getDiscountSlabs(newBillingTerm.getId(), false);

    List<ChangeLogDetail> changeLogDetails = new ArrayList<>();
    ChangeLogDetail changeLogDetail =
            createChangeLogDetail(fuelChangeLogField, oldBillingTerm, newBillingTerm);
    // A field with no case in createChangeLogDetail yields null, and then no change logs are saved
    // at all.
    if(changeLogDetail == null) {
      return;
    }
    changeLogDetails.add(changeLogDetail);

    List<ChangeLog> changeLogs = new ArrayList<>();

    for(FuelBillDetail fuelBillDetail : fuelBillDetails) {
      ChangeLog changeLog = new ChangeLog();
      changeLog.setBookCode(fuelBillDetail.getCode());
      changeLog.setExpenseType(ExpenseType.FUEL);
      changeLog.setBookStatus(fuelBillDetail.getFuelPaymentDetail().getPaymentStatus());
      // Each discount is computed by CommonUtils.calculateDiscount from the term, the bill and the
      // slabs.
      BigDecimal oldValue = CommonUtils.calculateDiscount(oldBillingTerm, fuelBillDetail, oldSLab);
      BigDecimal newValue = CommonUtils.calculateDiscount(newBillingTerm, fuelBillDetail, newSlab);
      // Positive means the new term gives more discount. Example: old 50, new 80 gives a change
      // amount of 30.
      changeLog.setChangeAmount(newValue.subtract(oldValue));
      // Every change log receives the same list holding the one detail built above.
      changeLog.setChangeLogDetails(changeLogDetails);
      changeLogs.add(changeLog);
    }

    changeLogService.saveAll(changeLogs);
  }

  /**
   * Builds a single detail holding the changed field's name with its old and new values; any field
   * without a case returns null.
   */
  private ChangeLogDetail createChangeLogDetail(FuelChangeLogField fuelChangeLogField,
                                                FuelBillingTerm oldBillingTerm, FuelBillingTerm newBillingTerm) {

    switch (fuelChangeLogField) {
      case CONTRACT_CODE:
        return ChangeLogDetail.builder().fieldName("contractCode")
            .fieldNewValue(newBillingTerm.getContractCode())
            .fieldOldValue(oldBillingTerm.getContractCode()).build();
      case EXPIRY_DATE:
        // Expiry dates are stored as the Long epoch values turned to text, not as formatted dates.
        return ChangeLogDetail.builder().fieldName("expiryDate")
            .fieldNewValue(newBillingTerm.getExpiryDate().toString())
            .fieldOldValue(oldBillingTerm.getExpiryDate().toString()).build();
      case STATUS:
        // Statuses are recorded by enum constant name.
        return ChangeLogDetail.builder().fieldName("status")
            .fieldNewValue(newBillingTerm.getStatus().name()) .fieldOldValue(oldBillingTerm.getStatus().name()).build();
      default:
        return null;
    }
  }

}
