/*
 * Manages rent expense books, one per vendor mapping per day of a rent billing term, along with
 * their charges, statuses, orphan flags and change logs. updateBooksForDates is the central write
 * path. It checks the date window against the term, reuses or creates a book for each vendor
 * mapping and day, and rebuilds each book's fixed charges as daily amounts from the mapping. It
 * then runs prePersistStatusAndCharges on every book before recording status transitions and
 * saving. Status changes go to the entity approval service as EntityAction records, and amount
 * changes go to the change log service as ChangeLog rows. updateBooksForDates, the two orphan
 * toggles and postAdjustmentChargesByFilter throw ExpenseBillingException before saving anything
 * when a touched book has its billing flag set.
 */
package com.dortavik.expense.billing.service.rent.impl;

import com.google.common.collect.Lists;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.dao.RentBookDao;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;
import com.dortavik.expense.billing.dto.rent.RentAdjustmentChargePostDTO;
import com.dortavik.expense.billing.dto.rent.RentBookChargeDTO;
import com.dortavik.expense.billing.dto.rent.RentBookFixedChargeDTO;
import com.dortavik.expense.billing.dto.rent.RentBookLiteDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBillingVendorMapping;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.entity.mysql.RentBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.RentBookChargeRepository;
import com.dortavik.expense.billing.repository.mysql.RentBookRepository;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.rent.RentBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RentBookServiceImpl implements RentBookService {

  private static final Logger log = LoggerFactory.getLogger(RentBookServiceImpl.class);
  @Autowired
  private RentBookRepository rentBookRepository;
  @Autowired
  private ChangeLogService changeLogService;
  @Autowired
  private RentBookChargeRepository rentBookChargeRepository;
  @Autowired
  private EntityApprovalService entityApprovalService;
  @Autowired
  private BillingAddressDetailService billingAddressDetailService;
  /**
   * Serves the filtered list, count, summary, contract and provision queries, while
   * rentBookRepository serves lookups by code, day range, reference code and contract.
   */
  @Autowired
  private RentBookDao rentBookDao;
  @Autowired
  private ExpenseService expenseService;
  /**
   * Used only to resolve OU names when building invoicing components.
   */
  @Autowired
  private ICacheFactory cacheFactory;

  /**
   * Creates an unsaved fixed charge of the given type with no amount or book; it is the
   * computeIfAbsent factory in updateBookCharges, which then sets amount, book and active flag
   * through updateRentBookCharge.
   */
  private RentBookCharge buildFixedCharge(String chargeType) {
    RentBookCharge rentBookCharge = new RentBookCharge();
    rentBookCharge.setIsFixedCharge(true);
    rentBookCharge.setChargeType(chargeType);
    return rentBookCharge;
  }

  /**
   * Builds a non-fixed charge already linked to its book; the reason is stored as the charge type,
   * which convertToAdjustmentChargeDTO later maps back through AdjustmentChargeReason.valueOf.
   */
  private RentBookCharge buildAdjustmentCharge(RentBook rentBook, BigDecimal amount, String reason,
      String remarks) {
    RentBookCharge rentBookCharge = new RentBookCharge();
    rentBookCharge.setIsFixedCharge(false);
    rentBookCharge.setRemarks(remarks);
    rentBookCharge.setRentBook(rentBook);
    rentBookCharge.setChargeAmount(amount);
    rentBookCharge.setChargeType(reason);
    return rentBookCharge;
  }

  /**
   * Stores the monthly amount as a per-day amount, because each book covers a single day id. The
   * divisor is the number of days in the month of the book's dateId, kept to four decimals with
   * HALF_DOWN rounding: 30000 in a 30-day month gives 1000.0000, and 10000 gives 333.3333. Setting
   * active to true is what keeps the charge out of the list returned by updateBookCharges.
   */
  private void updateRentBookCharge(RentBookCharge rentBookCharge, RentBook rentBook,
      BigDecimal monthlyCharge) {
    rentBookCharge.setChargeAmount(monthlyCharge.divide(new BigDecimal(DurationUtils
        .getStartOfDayFromDateId(rentBook.getDateId()).dayOfMonth().getMaximumValue()), 4,
        RoundingMode.HALF_DOWN));
    rentBookCharge.setRentBook(rentBook);
    rentBookCharge.setActive(true);
    log.info("updated rent book charge {}", rentBookCharge);
  }

  /**
   * Rebuilds a book's fixed charges from the vendor mapping and keeps its adjustment charges.
   * Every existing fixed charge is first marked inactive and indexed by charge type. MONTHLY_RENT
   * and each additional charge of the mapping then reuse that charge or get a new one, and are
   * reactivated with the daily amount. Fixed charges whose type the mapping no longer has stay
   * inactive and are returned, so the caller can save them as deactivated rows; they are left off
   * the book's new charge list.
   */
  private List<RentBookCharge> updateBookCharges(RentBillingVendorMapping rentBillingVendorMapping,
      RentBook rentBook, List<RentBookCharge> rentBookChargeList) {
    Map<String, RentBookCharge> rentBookChargeMap = new HashMap<>();
    List<RentBookCharge> adjustmentCharges = new ArrayList<>();
    rentBookChargeList.forEach(rentBookCharge -> {
      // If two fixed charges share a type, the later one takes the map slot and the earlier one
      // stays inactive, so it ends up in the returned list.
      if (rentBookCharge.getIsFixedCharge()) {
        rentBookCharge.setActive(false);
        rentBookChargeMap.put(rentBookCharge.getChargeType(), rentBookCharge);
      } else {
        adjustmentCharges.add(rentBookCharge);
      }
    });
    updateRentBookCharge(rentBookChargeMap.computeIfAbsent("MONTHLY_RENT",
            this::buildFixedCharge), rentBook,
        rentBillingVendorMapping.getMonthlyRent());
    rentBillingVendorMapping.getRentBillingAdditionalCharges()
        .forEach(rentBillingAdditionalCharge ->
            updateRentBookCharge(
                rentBookChargeMap.computeIfAbsent(rentBillingAdditionalCharge.getChargeType(),
                    this::buildFixedCharge), rentBook, rentBillingAdditionalCharge.getChargeAmount()));

    // Only reactivated or newly built fixed charges reach the book, in HashMap iteration order
    // rather than input order, followed by the adjustment charges.
    List<RentBookCharge> rentBookCharges = new ArrayList<>();
    for (Map.Entry<String, RentBookCharge> rentBookChargeEntry : rentBookChargeMap.entrySet()) {
      if (rentBookChargeEntry.getValue().getActive()) {
        rentBookCharges.add(rentBookChargeEntry.getValue());
      }
    }
    rentBookCharges.addAll(adjustmentCharges);
    rentBook.setRentBillingVendorMapping(rentBillingVendorMapping);
    rentBook.setRentBookCharges(rentBookCharges);
    // Filters the original input list, not the map, so newly built charges never appear here; an
    // adjustment charge appears only if it was already inactive on entry.
    return rentBookChargeList.stream()
        .filter(rentBookCharge -> !rentBookCharge.getActive())
        .collect(Collectors.toList());
  }

  /**
   * Recomputes status only for books with no status, DATA_MISSING or READY_FOR_BILLING; books in
   * any other status keep it. A book is DATA_MISSING when the term's possession date is null or
   * the vendor address code is blank, and otherwise READY_FOR_BILLING. accumulateCharge runs for
   * every book whatever its status. Returns an EntityAction for the move when the status changed,
   * with a null from-state for a new book, or null when it did not; callers record the action
   * themselves.
   */
  @Override
  public EntityAction prePersistStatusAndCharges(RentBook rentBook) {
    BookStatus oldStatus = rentBook.getStatus();
    if (rentBook.getStatus() == null
        || Arrays.asList(BookStatus.DATA_MISSING, BookStatus.READY_FOR_BILLING)
        .contains(rentBook.getStatus())) {
      // These two checks are the same ones populateSectionHeaderDetails reports as missing data
      // under OU_DETAILS and INVOICE_DETAILS.
      if (rentBook.getRentBillingVendorMapping().getRentBillingTerm().getPossessionDate() == null
          || StringUtils.isBlank(
          rentBook.getBillingAddressDetail().getVendorAddressCode())) {
        rentBook.setStatus(BookStatus.DATA_MISSING);
      } else {
        rentBook.setStatus(BookStatus.READY_FOR_BILLING);
      }
    }
    BookStatus newStatus = rentBook.getStatus();
    expenseService.accumulateCharge(CommonUtils.getExpenseTypeFromCode(rentBook.getCode()), rentBook);
    if (oldStatus != newStatus) {
      return EntityAction.builder()
          .entityType(EntityType.RENT_BOOK)
          .entityCode(rentBook.getCode())
          .toStateCode(newStatus.name())
          .fromStateCode(oldStatus != null ? oldStatus.name() : null)
          .build();
    } else {
      return null;
    }
  }

  /**
   * Takes the base type but casts to RentBook, so any other ExpenseBook subtype fails with
   * ClassCastException; the transition is recorded before the book is saved.
   */
  @Override
  public void prePersistAndSave(ExpenseBook expenseBook) {
    RentBook rentBook = (RentBook) expenseBook;
    EntityAction entityAction = prePersistStatusAndCharges(rentBook);
    if (entityAction != null) {
      entityApprovalService.recordTransition(entityAction);
    }
    rentBookRepository.save(rentBook);
  }

  /**
   * Fills one summary row per header. INVOICE_DETAILS and OU_DETAILS set only the data-missing
   * flag, and the charge and change-log headers set only the section value; any other header
   * leaves the row untouched.
   */
  @Override
  public void populateSectionHeaderDetails(BookDetailSectionHeader header, String bookCode,
      BookDetailSummaryRowDTO bookDetailSummaryRowDTO) {
    switch (header) {
      case INVOICE_DETAILS:
        bookDetailSummaryRowDTO.setIsDataMissing(
            StringUtils.isBlank(rentBookRepository.findByCodeAndIsActiveIsTrue(bookCode)
                .getBillingAddressDetail()
                .getVendorAddressCode()));
        break;
      case RENTAL_CHARGES:
        // RENTAL_CHARGES and ADJUSTMENT_CHARGES differ only in the boolean passed to getChargeSum,
        // true here and false below, matching the isFixedCharge split used by getFixedCharges and
        // getAdjustmentCharges.
        bookDetailSummaryRowDTO.setSectionValue(
            CommonUtils.getAsStringOrEmptyString(
                rentBookChargeRepository.getChargeSum(bookCode, true)));
        break;
      case ADJUSTMENT_CHARGES:
        bookDetailSummaryRowDTO.setSectionValue(
            CommonUtils.getAsStringOrEmptyString(
                rentBookChargeRepository.getChargeSum(bookCode, false)));
        break;
      case CHANGE_LOGS:
        bookDetailSummaryRowDTO.setSectionValue(CommonUtils.getAsStringOrEmptyString(
            changeLogService
                .getChangeLogCount(bookCode, CommonUtils.getExpenseTypeFromCode(bookCode))));
        break;
      case OU_DETAILS:
        bookDetailSummaryRowDTO.setIsDataMissing(
            rentBookRepository
                .findByCodeAndIsActiveIsTrue(bookCode).getRentBillingVendorMapping()
                .getRentBillingTerm()
                .getPossessionDate()
                == null
        );
        break;
    }
  }

  /**
   * Splits a book's fixed charges into the MONTHLY_RENT amount and a list of other charges, while
   * fixedCharges totals all of them including the rent. For example, rent 1000 and one other
   * charge of 200 give rentalCharge 1000, one other charge and fixedCharges 1200. Without a
   * MONTHLY_RENT charge, rentalCharge is left unset; with no fixed charges, the total stays zero.
   */
  @Override
  public RentBookFixedChargeDTO getFixedCharges(String rentBookCode) {
    RentBookFixedChargeDTO rentBookFixedChargeDTO = new RentBookFixedChargeDTO();
    rentBookFixedChargeDTO.setOtherCharges(new ArrayList<>());
    rentBookFixedChargeDTO.setFixedCharges(BigDecimal.ZERO);
    rentBookChargeRepository.findByRentBookCodeAndIsFixedChargeIs(rentBookCode, true)
        .forEach(rentBookCharge -> {
          switch (rentBookCharge.getChargeType()) {
            case "MONTHLY_RENT":
              rentBookFixedChargeDTO.setRentalCharge(rentBookCharge.getChargeAmount());
              break;
            default:
              rentBookFixedChargeDTO.getOtherCharges().add(convert(rentBookCharge));
              break;
          }
          rentBookFixedChargeDTO.setFixedCharges(rentBookFixedChargeDTO.getFixedCharges()
              .add(rentBookCharge.getChargeAmount()));
        });
    return rentBookFixedChargeDTO;
  }

  /**
   * Every non-fixed charge must have a charge type equal to an AdjustmentChargeReason constant
   * name, or valueOf in convertToAdjustmentChargeDTO throws IllegalArgumentException.
   */
  @Override
  public AdjustmentChargeListDTO getAdjustmentCharges(String rentBookCode) {
    AdjustmentChargeListDTO adjustmentChargeListDTO = new AdjustmentChargeListDTO();
    adjustmentChargeListDTO.setAdjustmentChargeDTOS(rentBookChargeRepository
        .findByRentBookCodeAndIsFixedChargeIs(rentBookCode, false).stream()
        .map(this::convertToAdjustmentChargeDTO).collect(
            Collectors.toList()));
    return adjustmentChargeListDTO;
  }

  /**
   * Combines the book's billing address, converted by the billing address service, with the book
   * code and the vendor code from the book's vendor mapping, all read inside one transaction.
   */
  @Override
  @Transactional
  public BillingAddressDetailDTO getRentBookBillingAddressDTO(String rentBookCode) {
    RentBook rentBook = rentBookRepository.findByCodeAndIsActiveIsTrue(rentBookCode);
    BillingAddressDetailDTO billingAddressDetailDTO = billingAddressDetailService
        .convert(rentBook.getBillingAddressDetail());
    billingAddressDetailDTO.setBookCode(rentBookCode);
    billingAddressDetailDTO.setVendorCode(rentBook.getRentBillingVendorMapping().getVendorCode());
    return billingAddressDetailDTO;
  }

  /**
   * Page is one-based for callers and passed to the DAO as zero-based, so page 1 fetches the first
   * slice. The count query runs first, and the list query is skipped when the count is zero; an
   * empty page with the same count, page and size is returned instead.
   */
  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO,
      Integer page,
      Integer size) {
    Long count = rentBookDao.getRentBookCountByFilter(expenseBookFilterDTO);
    if (count > 0) {
      return new PaginatedResponse(
          rentBookDao.getRentBookByFilter(expenseBookFilterDTO, page - 1, size),
          count,
          page,
          size);
    } else {
      return new PaginatedResponse<>(new ArrayList<>(), count, page, size);
    }
  }

  /**
   * Returns exactly one entry for each status BookStatus lists for the filter's expense type.
   * Statuses missing from the DAO result get a zero count and zero amount, and DAO rows for other
   * statuses are dropped. Collectors.toMap throws IllegalStateException if the DAO returns two
   * rows with the same status.
   */
  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    List<ExpenseBookSummaryDTO> summaryDTOList = rentBookDao.
        getBookSummaryByFilter(expenseBookFilterDTO);
    Map<BookStatus, ExpenseBookSummaryDTO> statusVsSummary = summaryDTOList.stream().collect(
        Collectors.toMap(ExpenseBookSummaryDTO::getStatus, dto -> dto));
    Map<BookStatus, ExpenseBookSummaryDTO> finalMap = new HashMap<>();
    for (BookStatus status : BookStatus
        .getSummaryStatusByExpenseType(expenseBookFilterDTO.getExpenseType())) {
      if (!statusVsSummary.containsKey(status)) {
        finalMap.put(status,
            ExpenseBookSummaryDTO.builder().count(0L).status(status).amount(BigDecimal.ZERO)
                .build());
      } else {
        finalMap.put(status, statusVsSummary.get(status));
      }
    }
    return finalMap;
  }

  /**
   * Copies amount, type and remarks; used for the non-rent entries of getFixedCharges.
   */
  private RentBookChargeDTO convert(RentBookCharge rentBookCharge) {
    return RentBookChargeDTO.builder()
        .chargeAmount(rentBookCharge.getChargeAmount())
        .chargeType(rentBookCharge.getChargeType())
        .remarks(rentBookCharge.getRemarks())
        .build();
  }

  /**
   * Resolves the enum twice from the stored type, once for the reason and once for its display
   * name.
   */
  private BookAdjustmentChargeDTO convertToAdjustmentChargeDTO(RentBookCharge rentBookCharge) {
    return BookAdjustmentChargeDTO.builder()
        .chargeAmount(rentBookCharge.getChargeAmount())
        .reason(AdjustmentChargeReason.valueOf(rentBookCharge.getChargeType()))
        .reasonDisplayText(
            AdjustmentChargeReason.valueOf(rentBookCharge.getChargeType()).getDisplayName())
        .remarks(rentBookCharge.getRemarks())
        .build();
  }


  /**
   * Moves every given book to toStatus; it does not look at the current status or the billing
   * flag. The from-state is read before setStatus in the same iteration, so each action holds the
   * book's previous status, and a book with a null status throws NullPointerException at name().
   * Transitions are recorded before the books are saved; a null or empty list returns without
   * calling either service.
   */
  @Override
  public void changeStatus(List<RentBook> rentBooks, BookStatus toStatus, String remarks) {
    log.info("changing status for rentbooks {} to status {}", rentBooks, toStatus);
    if (CollectionUtils.isEmpty(rentBooks)) {
      return;
    }
    List<EntityAction> entityActions = new ArrayList<>();
    rentBooks.forEach(rentBook -> {
      entityActions.add(EntityAction.builder()
          .entityType(EntityType.RENT_BOOK)
          .entityCode(rentBook.getCode())
          .toStateCode(toStatus.name())
          .fromStateCode(rentBook.getStatus().name())
          .remarks(remarks)
          .build());
      rentBook.setStatus(toStatus);
    });
    entityApprovalService.recordTransitions(entityActions);
    rentBookRepository.saveAll(rentBooks);
  }

  /**
   * Builds the same actions as changeStatus but leaves each book's status as it is and saves
   * nothing. It has no empty-list guard, so an empty list passes an empty action list to
   * recordTransitions.
   */
  @Override
  public void recordStatusTransition(List<RentBook> rentBooks, BookStatus toStatus, String remarks) {
    List<EntityAction> entityActions = new ArrayList<>();
    rentBooks.forEach(rentBook -> {
      entityActions.add(EntityAction.builder()
          .entityType(EntityType.RENT_BOOK)
          .entityCode(rentBook.getCode())
          .toStateCode(toStatus.name())
          .fromStateCode(rentBook.getStatus().name())
          .remarks(remarks)
          .build());
    });
    entityApprovalService.recordTransitions(entityActions);
  }

  /**
   * Groups the book's charges by fixed flag and charge type and sums each group into one
   * ChangeLogComponent. Amounts are added when the book is being restored and subtracted when it
   * is being orphaned. For example, two adjustment charges of one reason worth 50 and 30 yield one
   * component of -80 when orphaning and 80 when restoring. The two-level map keeps a fixed and a
   * non-fixed charge of the same type in separate components.
   */
  private List<ChangeLogComponent> buildChangeLogComponentsForOrphanRentBook(RentBook rentBook,
      boolean isOrphaned) {
    Map<Boolean, Map<String, ChangeLogComponent>> changeLogComponentMap = new HashMap<>();
    rentBook.getRentBookCharges().forEach(rentBookCharge -> {
      changeLogComponentMap
          .computeIfAbsent(rentBookCharge.getIsFixedCharge(), k -> new HashMap<>())
          .computeIfAbsent(rentBookCharge.getChargeType(),
              k -> ChangeLogComponent.builder()
                  .isFixedCharge(rentBookCharge.getIsFixedCharge())
                  .chargeType(rentBookCharge.getChargeType())
                  .changeAmount(BigDecimal.ZERO)
                  .build());
      ChangeLogComponent changeLogComponent =
          changeLogComponentMap.get(rentBookCharge.getIsFixedCharge())
              .get(rentBookCharge.getChargeType());
      if (!isOrphaned) {
        changeLogComponent
            .setChangeAmount(changeLogComponent.getChangeAmount().add(rentBookCharge
                .getChargeAmount()));
      } else {
        changeLogComponent
            .setChangeAmount(changeLogComponent.getChangeAmount().subtract(rentBookCharge
                .getChargeAmount()));
      }
    });
    List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
    // Flattens the inner maps into one list; the order follows HashMap iteration.
    changeLogComponentMap.entrySet()
        .stream()
        .map(Map.Entry::getValue)
        .map(Map::entrySet)
        .forEach(c -> changeLogComponents.addAll(c.stream().map(Map.Entry::getValue).collect(
            Collectors.toList())));
    return changeLogComponents;
  }

  /**
   * Orphans only books not already orphaned, so repeating the call for the same books writes no
   * further change logs. Each book gets a change log with its total charges negated, per-type
   * components, and a detail recording its contract code as deleted. A book with the billing flag
   * set aborts the whole call before any orphan flag is changed or anything is saved. Books are
   * saved before their change logs.
   */
  @Override
  public void markBooksOrphan(List<RentBook> rentBooks) {
    List<RentBook> finalRentBooks = new ArrayList<>();
    rentBooks.forEach(rentBook -> {
      if (!rentBook.getIsOrphan()) {
        finalRentBooks.add(rentBook);
      }
    });
    List<ChangeLog> changeLogs = new ArrayList<>();
    log.info("marking books orphaned {}", finalRentBooks);
    // One detail is built per distinct contract code and used by every book of that contract; the
    // map is keyed by the old value, which holds the contract code.
    Map<String, ChangeLogDetail> changeLogDetailMap = finalRentBooks.stream().map(
        rentBook -> rentBook.getRentBillingVendorMapping().getRentBillingTerm().getContractCode())
        .collect(
            Collectors.toSet()
        ).stream()
        .map(contractCode -> ChangeLogDetail.builder()
            .fieldOldValue(contractCode)
            .fieldName("Contract code").fieldNewValue("deleted").build())
        .collect(Collectors.toMap(ChangeLogDetail::getFieldOldValue, Function.identity()));

    finalRentBooks.forEach(rentBook -> {
      if (Boolean.TRUE.equals(rentBook.getBillingFlag())) {
        throw new ExpenseBillingException(String
            .format("ExpenseBook[%s] is under the process of billing", rentBook.getCode()));
      }
      changeLogs.add(ChangeLog.builder()
          .bookCode(rentBook.getCode())
          .expenseType(CommonUtils.getExpenseTypeFromCode(rentBook.getCode()))
          .changeAmount(rentBook.getTotalCharges().negate())
          .bookStatus(rentBook.getStatus())
          .changeLogDetails(
              Lists.newArrayList(changeLogDetailMap.get(rentBook.getRentBillingVendorMapping()
                  .getRentBillingTerm().getContractCode())))
          .changeLogComponents(buildChangeLogComponentsForOrphanRentBook(rentBook, true)).build());
    });
    finalRentBooks.forEach(rentBook -> rentBook.setIsOrphan(true));
    rentBookRepository.saveAll(finalRentBooks);
    changeLogService.saveAll(changeLogs);
  }

  /**
   * Mirrors markBooksOrphan for books currently orphaned: the change log carries the positive
   * total and components, and the detail goes from deleted back to the contract code. Books not
   * marked orphan are skipped, which is why updateBooksForDates can pass every book it touched.
   */
  @Override
  public void markBooksUnOrphaned(List<RentBook> rentBooks) {
    List<RentBook> finalRentBooks = new ArrayList<>();
    rentBooks.forEach(rentBook -> {
      if (rentBook.getIsOrphan()) {
        finalRentBooks.add(rentBook);
      }
    });
    log.info("marking books un orphaned {}", finalRentBooks);
    List<ChangeLog> changeLogs = new ArrayList<>();
    // Keyed by the new value, since in the reversed detail that is the field holding the contract
    // code.
    Map<String, ChangeLogDetail> changeLogDetailMap = finalRentBooks.stream()
        .map(rentBook -> rentBook.getRentBillingVendorMapping().getRentBillingTerm()
            .getContractCode())
        .collect(
            Collectors.toSet()
        ).stream()
        .map(
            contractCode -> ChangeLogDetail.builder().fieldName("Contract code")
                .fieldOldValue("deleted").fieldNewValue(contractCode).build())
        .collect(Collectors.toMap(ChangeLogDetail::getFieldNewValue, Function.identity()));
    finalRentBooks.forEach(rentBook -> {
      if (Boolean.TRUE.equals(rentBook.getBillingFlag())) {
        throw new ExpenseBillingException(String
            .format("ExpenseBook[%s] is under the process of billing", rentBook.getCode()));
      }
      changeLogs.add(ChangeLog.builder()
          .bookCode(rentBook.getCode())
          .expenseType(CommonUtils.getExpenseTypeFromCode(rentBook.getCode()))
          .changeAmount(rentBook.getTotalCharges())
          .bookStatus(rentBook.getStatus())
          .changeLogDetails(
              Lists.newArrayList(changeLogDetailMap.get(rentBook.getRentBillingVendorMapping()
                  .getRentBillingTerm().getContractCode())))
          .changeLogComponents(buildChangeLogComponentsForOrphanRentBook(rentBook, false)).build());
    });
    finalRentBooks.forEach(rentBook -> rentBook.setIsOrphan(false));
    rentBookRepository.saveAll(finalRentBooks);
    changeLogService.saveAll(changeLogs);
  }

  @Override
  public List<RentBook> getByContractCodeAndStatusIn(String contractCode, List<BookStatus> status) {
    return rentBookRepository.findByContractCodeAndStatusIn(contractCode, status);
  }

  /**
   * The Integer bounds of these finders are day ids, the same unit as a book's dateId and the
   * values updateBooksForDates gets from DurationUtils.getDaysLocalEpoch, not epoch millis.
   */
  @Override
  public List<RentBook> getByDateIdNotBetweenAndContractCodeAndStatusIn(Integer from, Integer to,
      String contractCode, List<BookStatus> status) {
    return rentBookRepository
        .findByDateIdNotBetweenAndContractCodeAndStatusIn(from, to, contractCode, status);
  }

  @Override
  public List<RentBook> getByDateIdBetweenAndContractCodeAndStatusIn(Integer from, Integer to,
      String contractCode, List<BookStatus> status) {
    return rentBookRepository
        .findByDateIdBetweenAndContractCodeAndStatusIn(from, to, contractCode, status);
  }

  /**
   * Joins expense type code, reference code, vendor code and day id with pipes: X, REF1, V9 and
   * 19000 give X|REF1|V9|19000. Because the day id is part of the code, one vendor mapping gets a
   * distinct code for each day.
   */
  private String getRentBookCode(String vendorCode, ExpenseType expenseType, String referenceCode,
      Integer dateId) {
    return String.format("%s|%s|%s|%d", expenseType.getCode(), referenceCode, vendorCode,
        dateId);
  }

  /**
   * New books start not orphaned, with the billing flag off, no status and no id. The missing
   * status makes prePersistStatusAndCharges assign one, and the missing id means no existing
   * charges are found for them.
   */
  private RentBook createBook(String vendorCode, ExpenseType expenseType, String referenceCode,
      Integer dateId,
      BillingAddressDetail billingAddressDetail) {
    RentBook rentBook = new RentBook();
    rentBook.setDateId(dateId);
    rentBook.setCode(getRentBookCode(vendorCode, expenseType, referenceCode, dateId));
    rentBook.setBillingAddressDetail(billingAddressDetail);
    rentBook.setIsOrphan(false);
    rentBook.setBillingFlag(Boolean.FALSE);
    return rentBook;
  }

  /**
   * Creates or refreshes one book per vendor mapping per day from fromDate to toDate inclusive,
   * both epoch millis converted to day ids. The window must start on or after the possession date
   * (when set) and the effective date, end on or before the expiry date, and not be reversed;
   * otherwise ExpenseBillingException is thrown before anything is read. For example, a three-day
   * window with two vendor mappings yields six books, reusing existing ones by vendor code and day
   * id.
   */
  @Override
  public List<RentBook> updateBooksForDates(Long fromDate, Long toDate,
      RentBillingTerm rentBillingTerm) {
    if ((rentBillingTerm.getPossessionDate() != null && fromDate < rentBillingTerm
        .getPossessionDate()) || fromDate < rentBillingTerm
        .getEffectiveDate() || toDate > rentBillingTerm.getExpiryDate()
        || fromDate > toDate) {
      throw new ExpenseBillingException(
          "cannot create rent books, invalid dates " + fromDate + ", " + toDate);
    }
    Map<String, BillingAddressDetail> billingAddressDetailMap =
        billingAddressDetailService
            .getVendorCodeVSBillingAddressByRentBillingTerm(
                rentBillingTerm);
    Integer fromDateId = DurationUtils.getDaysLocalEpoch(fromDate);
    Integer toDateId = DurationUtils.getDaysLocalEpoch(toDate);
    // Existing books are loaded by reference code and matched to vendor mappings by vendor code
    // and day id; a billing flag on any of them aborts before any change.
    List<RentBook> existingBooks =
        rentBookRepository.findByDateIdBetweenAndReferenceCode(fromDateId, toDateId,
            rentBillingTerm.getReferenceCode());
    List<Long> existingBookIds = new ArrayList<>();
    Map<String, Map<Integer, RentBook>> rentBookMap = new HashMap<>();
    existingBooks.forEach(rentBook -> {
      if (Boolean.TRUE.equals(rentBook.getBillingFlag())) {
        throw new ExpenseBillingException(String
            .format("ExpenseBook[%s] is under the process of billing", rentBook.getCode()));
      }
      existingBookIds.add(rentBook.getId());
      rentBookMap.computeIfAbsent(rentBook.getRentBillingVendorMapping().getVendorCode(),
              k -> new HashMap<>())
          .put(rentBook.getDateId(), rentBook);
    });
    List<RentBook> rentBookList = new ArrayList<>();
    List<RentBookCharge> deletedCharges = new ArrayList<>();
    // Only active charges are loaded, grouped by owning book id, so charges deactivated earlier
    // are not returned again as deleted.
    Map<Long, List<RentBookCharge>> rentBookChargeMap =
        rentBookChargeRepository.findByRentBookIdInAndIsActiveIsTrue(existingBookIds)
            .stream().collect(Collectors.groupingBy(rentBookCharge -> {
              return rentBookCharge.getRentBook().getId();
            }));
    rentBillingTerm.getRentBillingVendorMapping()
        .forEach(rentBillingVendorMapping -> IntStream
            .rangeClosed(fromDateId, toDateId)
            .mapToObj(dateId -> rentBookMap
                .getOrDefault(rentBillingVendorMapping.getVendorCode(),
                    Collections.emptyMap())
                .getOrDefault(dateId,
                    createBook(rentBillingVendorMapping.getVendorCode(),
                        rentBillingTerm.getExpenseType(),
                        rentBillingTerm.getReferenceCode(), dateId,
                        billingAddressDetailMap
                            .get(rentBillingVendorMapping.getVendorCode()))))
            .forEach(rentBook -> {
              // New books have a null id, so their lookup falls back to an empty list and all
              // their fixed charges are built fresh.
              deletedCharges.addAll(updateBookCharges(rentBillingVendorMapping, rentBook,
                  rentBookChargeMap.getOrDefault(rentBook.getId(), Collections.emptyList())));
              rentBookList.add(rentBook);
            }));
    // Status is recomputed for every book only after its charges were rebuilt, so accumulateCharge
    // sees the new charge list.
    List<EntityAction> entityActions = new ArrayList<>();
    rentBookList.forEach(rentBook -> {
      EntityAction entityAction = prePersistStatusAndCharges(rentBook);
      if (entityAction != null) {
        entityActions.add(entityAction);
      }
    });
    // Runs after the status pass, so restored books' change logs read totals after
    // accumulateCharge; books that were never orphaned are skipped. It saves the restored books
    // itself, before the final saveAll below.
    markBooksUnOrphaned(rentBookList);
    entityApprovalService.recordTransitions(entityActions);
    // Persists the fixed charges dropped from the mapping as inactive rows; the method returns the
    // saved books.
    rentBookChargeRepository.saveAll(deletedCharges);
    return rentBookRepository.saveAll(rentBookList);
  }

  /**
   * Continues a contract's books from the latest day id the repository reports for it, starting
   * from the day id of from, up to to. With no such day it starts at from. Otherwise it restarts
   * at the start of that day, so the last existing day is rebuilt too, and it returns an empty
   * list when that day already lies after to. The date checks of updateBooksForDates still apply
   * to the chosen start.
   */
  @Override
  public List<RentBook> extendBooksFromDate(Long from, Long to, RentBillingTerm rentBillingTerm) {
    Integer booksExistTillDateId =
        rentBookRepository.findMaxDateIdByContractCodeAndDateIdFrom(
            rentBillingTerm.getContractCode(),
            DurationUtils.getDaysLocalEpoch(from));
    long booksExistTillDate = from;
    if (booksExistTillDateId != null) {
      booksExistTillDate = DurationUtils.getStartOfDayFromDateId(booksExistTillDateId).getMillis();
      if (booksExistTillDate > to) {
        return Collections.emptyList();
      }
    }
    return updateBooksForDates(booksExistTillDate, to, rentBillingTerm);
  }

  /**
   * Orphaned books are left out here, unlike readRentComponents, which includes them.
   */
  @Override
  public List<RentBook> getBooksForDatesByReferenceCodeAndExcludeOrphans(
      Integer from, Integer to, String referenceCode) {
    return rentBookRepository
        .findByDateIdBetweenAndReferenceCodeAndIsOrphanIsFalse(from, to, referenceCode);
  }

  /**
   * Statuses in which adjustment charges may be posted; each call builds a new list.
   */
  private List<BookStatus> adjustmentApplicableStatus() {
    return Arrays.asList(BookStatus.READY_FOR_BILLING,
        BookStatus.DATA_MISSING, BookStatus.BILLING_IN_PROGRESS,
        BookStatus.BILLED);
  }

  /**
   * Spreads one adjustment amount evenly over every rent book matching the filter. The filter's
   * statuses are overwritten with adjustmentApplicableStatus, which also changes the caller's DTO.
   * Each share is the amount divided by the book count to four decimals with HALF_DOWN rounding,
   * so 100 over 3 books gives 33.3333 each and 99.9999 in total. An empty match throws before any
   * share is computed.
   */
  @Override
  @Transactional
  public void postAdjustmentChargesByFilter(
      RentAdjustmentChargePostDTO rentAdjustmentChargePostDTO) {
    rentAdjustmentChargePostDTO.getExpenseBookFilterDTO().setStatuses(adjustmentApplicableStatus());

    List<RentBook> rentBooks = rentBookDao
        .getRentBookByFilter(rentAdjustmentChargePostDTO.getExpenseBookFilterDTO());

    if (CollectionUtils.isEmpty(rentBooks)) {
      throw new ExpenseBillingException("No rent books found for given filters");
    }

    BigDecimal distributedCharge = rentAdjustmentChargePostDTO
        .getAdjustmentChargeDTO().getChargeAmount()
        .divide(new BigDecimal(rentBooks.size()), 4, RoundingMode.HALF_DOWN);

    // Reads the same filter a second time as lite DTOs, with null page and size, so each book's
    // share is validated against its fixed charges, pre-tax amount and status before any entity is
    // changed.
    rentBookDao.getRentBookByFilter(rentAdjustmentChargePostDTO.getExpenseBookFilterDTO(), null, null)
        .forEach(rentBookLiteDTO -> {
          CommonUtils.validateAdjustmentChargePost(rentBookLiteDTO.getFixedCharges(),
              rentBookLiteDTO.getPreTaxAmount(),
              distributedCharge,
              rentBookLiteDTO.getExpenseBookCode(), rentBookLiteDTO.getStatus());
        });

    List<ChangeLog> changeLogs = new ArrayList<>();
    List<EntityAction> entityActions = new ArrayList<>();
    rentBooks.forEach(rentBook -> {
      if (Boolean.TRUE.equals(rentBook.getBillingFlag())) {
        throw new ExpenseBillingException(String
            .format("ExpenseBook[%s] is under the process of billing", rentBook.getCode()));
      }
      // oldValue sums this book's existing charges whose type equals the reason name, before the
      // new charge is added, so the change log shows the running total for that reason.
      BigDecimal oldValue =
          rentBook.getRentBookCharges().stream()
              .filter(
                  charge -> rentAdjustmentChargePostDTO
                      .getAdjustmentChargeDTO()
                      .getReason()
                      .name().equals(charge.getChargeType()))
              .map(RentBookCharge::getChargeAmount)
              .reduce(BigDecimal.ZERO, BigDecimal::add);
      // Each post adds a new charge row rather than updating an existing one, so repeated posts of
      // one reason accumulate on the book.
      rentBook.getRentBookCharges()
          .add(buildAdjustmentCharge(rentBook, distributedCharge,
              rentAdjustmentChargePostDTO.getAdjustmentChargeDTO().getReason().name(),
              rentAdjustmentChargePostDTO.getAdjustmentChargeDTO().getRemarks()));
      // Status and charges are reprocessed after the new charge is added, so a resulting status
      // change is captured as an action.
      EntityAction entityAction = prePersistStatusAndCharges(rentBook);
      if (entityAction != null) {
        entityActions.add(entityAction);
      }
      changeLogs
          .add(buildChangeLogForAdjustmentCharge(oldValue, distributedCharge,
              rentAdjustmentChargePostDTO.getAdjustmentChargeDTO().getReason(), rentBook,
              Collections.singletonList(ChangeLogComponent.builder().isFixedCharge(false)
                  .chargeType(rentAdjustmentChargePostDTO.getAdjustmentChargeDTO().getReason()
                      .name()).changeAmount(distributedCharge).build())));
    });
    // Transitions, change logs and books are saved only after every book passed the billing-flag
    // check above.
    entityApprovalService.recordTransitions(entityActions);
    changeLogService.saveAll(changeLogs);
    rentBookRepository.saveAll(rentBooks);
  }

  /**
   * The detail shows the reason's running total before and after: old 50 and a charge of 33.3333
   * give 50 and 83.3333, while changeAmount holds only the added charge.
   */
  private ChangeLog buildChangeLogForAdjustmentCharge(BigDecimal oldValue, BigDecimal chargeAmount,
      AdjustmentChargeReason chargeType, RentBook rentBook,
      List<ChangeLogComponent> changeLogComponents) {
    return ChangeLog.builder()
        .expenseType(CommonUtils.getExpenseTypeFromCode(rentBook.getCode()))
        .bookStatus(rentBook.getStatus())
        .changeAmount(chargeAmount)
        .changeLogDetails(Lists.newArrayList(ChangeLogDetail.builder()
            .fieldName(chargeType.getFormattedDisplayName())
            .fieldOldValue(oldValue.toString())
            .fieldNewValue(oldValue.add(chargeAmount).toString())
            .build()))
        .changeLogComponents(changeLogComponents)
        .bookCode(rentBook.getCode()).build();
  }

  /**
   * Returns a new mutable list on each call, so callers may change it without affecting later
   * calls.
   */
  @Override
  public List<BookStatus> orphanApplicableStatus() {
    return Lists.newArrayList(BookStatus.DATA_MISSING,
        BookStatus.BILLING_IN_PROGRESS,
        BookStatus.BILLED, BookStatus.READY_FOR_BILLING);
  }

  /**
   * Builds invoicing rows for the given book codes, orphaned books included and with no paging.
   * Each row takes the OU name from the cache, the book's day id as start-of-day millis, fixed
   * charges as the monthly rental, and a total adjustment from CommonUtils using the pre-tax
   * amount and fixed charges. No match gives an empty list.
   */
  @Override
  public List<InvoicingComponentDTO> readRentComponents(List<String> codes) {
    ExpenseBookFilterDTO expenseBookFilterDTO = new ExpenseBookFilterDTO();
    expenseBookFilterDTO.setExpenseBookCodes(codes);
    expenseBookFilterDTO.setIncludeOrphan(true);
    List<RentBookLiteDTO> rentBooks = rentBookDao.getRentBookByFilter(expenseBookFilterDTO, null, null);
    if (CollectionUtils.isEmpty(rentBooks)) {
      return Lists.newArrayList();
    }
    return rentBooks
        .stream()
        .map(book -> InvoicingComponentDTO
            .builder()
            .bookId(book.getExpenseBookId())
            .bookCode(book.getExpenseBookCode())
            .ouCode(book.getOuCode())
            .ouName(cacheFactory.getOuNameByCode(book.getOuCode()))
            .rentDate(DurationUtils.getStartOfDayFromDateId(book.getDaysId()).getMillis())
            .monthlyRental(book.getFixedCharges())
            .totalAdjustment(CommonUtils.getTotalAdjustment(book.getPreTaxAmount(), book.getFixedCharges()))
            .preTaxAmount(book.getPreTaxAmount()).build())
        .collect(Collectors.toList());
  }

  /**
   * Reassigns billing addresses on the vendor's books whose status is in
   * CommonUtils.unbilledStatus for the setting's expense type. Addresses are fetched once for all
   * OU state codes of those books, and a book is changed only when its current address hash
   * differs from the one for its state. Only changed books get their status recomputed, their
   * transitions recorded and are saved, so a newly filled vendor address code can move a book from
   * DATA_MISSING to READY_FOR_BILLING.
   */
  @Override
  @Transactional
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
    List<RentBook> rentBooks = rentBookRepository
        .findByVendorCodeAndStatusInAndExpenseType(vendorSettingDTO.getVendorCode(),
            CommonUtils.unbilledStatus(), vendorSettingDTO.getExpenseType());
    List<RentBook> updatedRentBooks = new ArrayList<>();
    Set<String> serviceStateCodes = rentBooks.stream()
        .map(rentBook -> rentBook.getRentBillingVendorMapping().getRentBillingTerm()
            .getOuStateCode()).collect(Collectors.toSet());
    Map<String, BillingAddressDetail> ouStateVsBillingAddressDetailMap = billingAddressDetailService
        .getServiceStateCodeVSBillingAddressByVendorSettingDTO(vendorSettingDTO,
            serviceStateCodes);
    rentBooks.forEach(rentBook -> {
      BillingAddressDetail billingAddressDetail = ouStateVsBillingAddressDetailMap
          .get(rentBook.getRentBillingVendorMapping().getRentBillingTerm().getOuStateCode());
      if (!rentBook.getBillingAddressDetail().getHashString()
          .equals(billingAddressDetail.getHashString())) {
        rentBook.setBillingAddressDetail(billingAddressDetail);
        updatedRentBooks.add(rentBook);
      }
    });
    List<EntityAction> entityActions = new ArrayList<>();
    updatedRentBooks.forEach(rentBook -> {
      EntityAction entityAction = prePersistStatusAndCharges(rentBook);
      if (entityAction != null) {
        entityActions.add(entityAction);
      }
    });
    entityApprovalService.recordTransitions(entityActions);
    rentBookRepository.saveAll(updatedRentBooks);
  }

  /**
   * Returns the active book for the code, typed as the base ExpenseBook.
   */
  @Override
  public ExpenseBook getBookByCode(String code) {
    return rentBookRepository.findByCodeAndIsActiveIsTrue(code);
  }

  /**
   * Treats an empty or null result as an error and throws instead of returning an empty list.
   */
  @Override
  @Transactional
  public List<String> getDistinctContractByFilters(ExpenseBookFilterDTO filterDTO) {
    List<String> contractCodes = rentBookDao.getDistinctContractCode(filterDTO);
    if (CollectionUtils.isEmpty(contractCodes)) {
      throw new ExpenseBillingException("error while fetching " + "contract codes. "
          + "please contact compass support.");
    } else {
      return contractCodes;
    }
  }

  /**
   * Converts the status set to a list for the DAO; the list order is whatever the set's iteration
   * gives.
   */
  @Override
  public List<ProvisionSummaryDTO> getProvisionAmount(Long fromDayId, Long toDayId,
      Set<BookStatus> statuses,
      ExpenseType expenseType) {
    return rentBookDao
        .getProvisionSummaryDTO(fromDayId, toDayId, new ArrayList<>(statuses), expenseType);
  }

}
