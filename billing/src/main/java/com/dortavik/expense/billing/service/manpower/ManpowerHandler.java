/*
 * Handles vendor-contract events and book requests for the security and housekeeping expense
 * types, and registers itself for both in the handler registry after construction. On contract
 * activation it refreshes the billing term, then creates or updates books day by day up to the
 * earlier of yesterday in IST and the contract expiry. Expiration and discard both only deactivate
 * the billing term. Listings, summaries, settings, persistence and provisions go to
 * ManpowerBookService along with the expense type, and the book-code prefix chooses security or
 * housekeeping for ledgers and section summaries.
 */
package com.dortavik.expense.billing.service.manpower;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.fauji.FaujiBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBookCharge;
import com.dortavik.expense.billing.entity.mysql.manpower.ManpowerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBook;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBookCharge;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.service.ExpenseHandler;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ManpowerHandler implements ExpenseHandler {

  private static final Logger log = LoggerFactory.getLogger(ManpowerHandler.class);
  @Autowired private ExpenseHandlerRegistry accountHandlerRegistry;
  @Autowired private ManpowerBookService manpowerBookService;
  @Autowired private ManpowerBillingTermService manpowerBillingTermService;
  @Autowired private EntityApprovalService entityApprovalService;
  @Autowired private ICacheFactory cacheFactory;

  /**
   * Registration runs after injection, so the registry can route both SECURITY and HOUSEKEEPING
   * events to this one instance.
   */
  @PostConstruct
  public void init() {
    accountHandlerRegistry.registerHandler(ExpenseType.SECURITY, this);
    accountHandlerRegistry.registerHandler(ExpenseType.HOUSEKEEPING, this);
  }

  @Override
  @Transactional
  public void handleContractActivationEvent(VendorContractDTO vendorContractDTO) {
    // The event must carry a ManpowerContractDTO, the class returned by
    // getContractDTODeserializationClass; any other subtype fails this cast with
    // ClassCastException.
    ManpowerContractDTO manpowerContractDTO = (ManpowerContractDTO) vendorContractDTO;

    // #1 split and group the commercials by billing requirements and save
    ManpowerBillingTerm manpowerBillingTerm =
        this.manpowerBillingTermService.updateBillingTerm(manpowerContractDTO);

    // find effective date
    Long fromDate = manpowerBillingTerm.getEffectiveDate();
    // Books start from the day id of the saved term's effective date, which updateBillingTerm
    // copied from the contract. The same term is passed to book creation below.
    Integer fromDateId = DurationUtils.getDaysLocalEpoch(fromDate);

    // find today - 1
    Integer toDateId =
        DurationUtils.getDaysLocalEpoch(
            DateTime.now().withZone(DurationConstants.IST).minusDays(1).getMillis());

    // find expiry date
    Integer expiryDateId = DurationUtils.getDaysLocalEpoch(vendorContractDTO.getExpiryDate());
    // Caps the range at the earlier of yesterday and expiry. If yesterday is day 100 and expiry is
    // day 90, books run to day 90; if expiry is day 120, they stop at day 100. An effective date
    // after that cap leaves fromDateId greater than toDateId.
    toDateId = expiryDateId > toDateId ? toDateId : expiryDateId;

    // logic to update and create books for all days
    manpowerBookService.updateAndCreateBooks(
        vendorContractDTO.getExpenseType(),
        fromDateId,
        toDateId,
        manpowerContractDTO,
        manpowerBillingTerm);
  }

  @Override
  @Transactional
  public void handleContractExpirationEvent(VendorContractDTO vendorContractDTO) {
    // Expiration is handled the same way as discard: only the active billing term is deactivated,
    // with the contract's status and expiry. Existing books are not touched here.
    ManpowerContractDTO manpowerContractDTO = (ManpowerContractDTO) vendorContractDTO;
    // DISCARD/EXPIRE the billing group
    manpowerBillingTermService.discardBillingTerm(
        manpowerContractDTO);
  }

  @Override
  @Transactional
  public void handleContractDiscardEvent(VendorContractDTO vendorContractDTO) {
    ManpowerContractDTO contractDTO = (ManpowerContractDTO) vendorContractDTO;
    manpowerBillingTermService.discardBillingTerm(contractDTO);
  }

  @Override
  @Transactional
  public List<EntityActionLedgerDTO> getActionLogs(String bookCode) {
    // Any code that does not start with the security type code is treated as a housekeeping book.
    EntityType entityType =
        isSecurity(bookCode) ? EntityType.SECURITY_BOOK : EntityType.HOUSEKEEPING_BOOK;
    return entityApprovalService.getEntityLedger(bookCode, entityType.name());
  }

  @Override
  public Class<?> getContractDTODeserializationClass() {
    return ManpowerContractDTO.class;
  }

  @Override
  @Transactional
  public BookDetailSummaryDTO getSectionSummary(String bookCode) {
    // Builds four rows in a fixed order: invoice details, manpower charges, adjustment charges,
    // change logs. The book service fills each row.
    BookDetailSummaryDTO bookDetailSummaryDTO = new BookDetailSummaryDTO();
    bookDetailSummaryDTO.setSummaryRows(new ArrayList<>());
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.INVOICE_DETAILS, bookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.MANPOWER_CHARGES, bookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.ADJUSTMENT_CHARGES, bookCode));
    bookDetailSummaryDTO
        .getSummaryRows()
        .add(buildSectionSummary(BookDetailSectionHeader.CHANGE_LOGS, bookCode));
    return bookDetailSummaryDTO;
  }

  @Override
  @Transactional
  public Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType) {
    // Only security has adjustment reasons; housekeeping and every other type get an immutable
    // empty map.
    if (expenseType == ExpenseType.SECURITY) {
      return CommonUtils.generateAdjustmentReasonMap(Constants.SECURITY_ADJUSTMENTS);
    }
    return Collections.emptyMap();
  }

  @Override
  @Transactional
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    PaginatedResponse<ExpenseBookLiteDTO> booksByFilter = manpowerBookService.getBooksByFilter(
        expenseBookFilterDTO.getExpenseType(), expenseBookFilterDTO, page, size);
    // Each returned entry must be a FaujiBookLiteDTO, or the cast throws. Its OU name is looked up
    // in the cache by OU code and written into the page content in place.
    booksByFilter.getContent().forEach(
        expenseBookLiteDTO -> ((FaujiBookLiteDTO) expenseBookLiteDTO).setOuName(cacheFactory.getOuNameByCode(((FaujiBookLiteDTO)expenseBookLiteDTO).getOuCode())));
    return booksByFilter;
  }

  @Override
  @Transactional
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    return manpowerBookService.getSummaryByFilter(
        expenseBookFilterDTO.getExpenseType(), expenseBookFilterDTO);
  }

  @Override
  @Transactional
  public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
    manpowerBookService.handleVendorSettingUpdateEvent(
        vendorSettingDTO.getExpenseType(), vendorSettingDTO);
  }

  @Override
  @Transactional
  public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
    return manpowerBookService.getBookByCode(expenseType, code);
  }

  @Override
  @Transactional
  public List<ExpenseBookCharge> getChargesByBook(
      ExpenseType expenseType, ExpenseBook expenseBook) {
    // A null book yields an empty list. Any type other than SECURITY is cast as a housekeeping
    // book, and the charge list then goes through CommonUtils.filterNullCharges.
    return Optional.ofNullable(expenseBook)
        .map(
            book -> {
              if (expenseType.equals(ExpenseType.SECURITY)) {
                return ((SecurityBook) book).getSecurityBookCharges();
              } else {
                return ((HousekeepingBook) book).getHousekeepingBookCharges();
              }
            })
        .map(CommonUtils::filterNullCharges)
        .orElse(Collections.emptyList());
  }

  @Override
  @Transactional
  public void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook expenseBook) {
    manpowerBookService.prePersistAndSave(expenseType, expenseBook);
  }

  @Override
  @Transactional
  public ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook expenseBook) {
    // The new charge only points to its book; this method does not add it to the book's charge
    // list, which addChargeToBook does.
    if (expenseType.equals(ExpenseType.SECURITY)) {
      return SecurityBookCharge.builder().securityBook((SecurityBook) expenseBook).build();
    } else {
      return HousekeepingBookCharge.builder()
          .housekeepingBook((HousekeepingBook) expenseBook)
          .build();
    }
  }

  @Override
  @Transactional
  public void addChargeToBook(
      ExpenseType expenseType, ExpenseBook expenseBook, ExpenseBookCharge expenseBookCharge) {
    // The expense type must match the book and charge classes; a mismatch throws
    // ClassCastException, and a null charge list throws NullPointerException.
    if (expenseType.equals(ExpenseType.SECURITY)) {
      ((SecurityBook) expenseBook).getSecurityBookCharges().add((SecurityBookCharge)
          expenseBookCharge);
    } else {
      ((HousekeepingBook) expenseBook).getHousekeepingBookCharges().add((HousekeepingBookCharge)
          expenseBookCharge);
    }
  }

  @Override
  public String getProvisionCodeFromBookCode(String bookCode) {
    // Returns the text between the first and second '|'; for "X|P1|Y" it gives "P1". A code with
    // fewer than two '|' makes the end index -1, and substring throws
    // StringIndexOutOfBoundsException.
    return bookCode.substring(bookCode.indexOf('|') + 1, bookCode.indexOf('|', bookCode.indexOf('|') + 1));
  }

  @Override
  public List<ProvisionSummaryDTO> getBookProvisionAmount(Long startTimestamp, Long endTimestamp,
      ExpenseType expenseType) {
    // Limits provisions to the statuses in Constants.PROVISION_ELIGIBLE_STATUS, for the given
    // timestamp range and type.
    return manpowerBookService.getProvisionAmount(startTimestamp, endTimestamp,
        Constants.PROVISION_ELIGIBLE_STATUS, expenseType);
  }

  private BookDetailSummaryRowDTO buildSectionSummary(
      BookDetailSectionHeader header, String bookCode) {
    // Starts a row holding only the section name and display name. The book service fills in the
    // rest, using the type taken from the book code.
    BookDetailSummaryRowDTO bookDetailSummaryRowDTO =
        BookDetailSummaryRowDTO.builder()
            .sectionName(header)
            .sectionDisplayName(header.getDisplayName())
            .build();
    manpowerBookService.populateSectionHeaderDetails(
        isSecurity(bookCode) ? ExpenseType.SECURITY : ExpenseType.HOUSEKEEPING,
        header,
        bookCode,
        bookDetailSummaryRowDTO);
    return bookDetailSummaryRowDTO;
  }

  private Boolean isSecurity(String bookCode) {
    // Prefix match on the SECURITY type code; a null bookCode throws NullPointerException.
    return bookCode.startsWith(ExpenseType.SECURITY.getCode());
  }
}
