/*
 * Adapts the generic partner-book helper contract to business-partner books by forwarding each
 * call to the business-partner book repository, its charge repository or the partner book DAO.
 * Generic book and charge arguments are cast to the business-partner entity types, so passing any
 * other subtype fails with ClassCastException. Repository results are copied into new ArrayLists,
 * which lets a list of entities be returned under the wider generic element type. Books created
 * here start with an empty, mutable charge list, so charges can later be appended through
 * addChargeByBook.
 */
package com.dortavik.expense.billing.service.partner.bp;

import com.dortavik.expense.billing.dao.PartnerBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBook;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.repository.mysql.partner.BusinessPartnerBookChargeRepository;
import com.dortavik.expense.billing.repository.mysql.partner.BusinessPartnerBookRepository;
import com.dortavik.expense.billing.service.PartnerBookHelperService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessPartnerBookHelperServiceImpl implements PartnerBookHelperService {

  private static final Logger log = LoggerFactory.getLogger(BusinessPartnerBookHelperServiceImpl.class);

  @Autowired
  private BusinessPartnerBookRepository businessPartnerBookRepository;

  @Autowired
  private BusinessPartnerBookChargeRepository businessPartnerBookChargeRepository;

  @Autowired
  private PartnerBookDao partnerBookDao;

  @Override
  public PartnerExpenseBook getBookByCode(String code) {
    // Only active books match this lookup.
    return businessPartnerBookRepository.findByCodeAndIsActiveIsTrue(code);
  }

  @Override
  public List<PartnerExpenseBook> getBookByCnote(Collection<String> cnotes) {
    // CollectionUtils.isNotEmpty treats null as empty, so a null or empty input skips the query
    // entirely.
    if (CollectionUtils.isNotEmpty(cnotes)) {
      return new ArrayList<>(businessPartnerBookRepository.findByCnote(cnotes));
    }
    // This list is immutable, unlike the ArrayList returned after a query, so callers must not add
    // to it.
    return Collections.emptyList();
  }

  @Override
  public PartnerExpenseBook createBook() {
    // Goes through getNewBook so the returned book already has a non-null charge list.
    return getNewBook();
  }

  @Override
  public void save(List<PartnerExpenseBook> expenseBooks) {
    // A null or empty list is a no-op.
    if (CollectionUtils.isNotEmpty(expenseBooks)) {
      // The stream is fully collected before saveAll runs, so a non-business-partner element
      // throws during the cast and nothing in the batch is saved.
      businessPartnerBookRepository.saveAll(expenseBooks.stream()
          .map(expenseBook -> (BusinessPartnerBook) expenseBook)
          .collect(Collectors.toList()));
    }
  }

  @Override
  public PartnerExpenseBook getExpenseBook(ExpenseBookCharge expenseBookCharge) {
    // Walks from a charge back to its owning book, which requires a business-partner charge.
    return ((BusinessPartnerBookCharge) expenseBookCharge).getBusinessPartnerBook();
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.BUSINESS_PARTNER_BOOK;
  }

  @Override
  public List<PartnerExpenseBook> getBookByVendorCodeAndContractOuCodeAndDateBetween(
      String vendorCode, String ouCode, Long fromDate, Long toDate) {
    // Filters on the contract's OU code, while the next method filters on the run sheet's OU code;
    // the dates are passed through unchanged.
    return new ArrayList<>(
        businessPartnerBookRepository.findBookByVendorCodeAndContractOuCodeAndDateBetween
            (vendorCode, ouCode, fromDate, toDate));
  }

  @Override
  public List<PartnerExpenseBook> getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(
      String vendorCode, String ouCode, Long fromDate, Long toDate) {
    return new ArrayList<>(
        businessPartnerBookRepository.findBookByVendorCodeAndRunSheetOuCodeAndDateBetween
            (vendorCode, ouCode, fromDate, toDate));
  }

  @Override
  public List<PartnerExpenseBook> getBookByVendorCodeAndDateBetweenAndMissingContract(
      String vendorCode, Long fromDate, Long toDate) {
    return new ArrayList<>(businessPartnerBookRepository
            .findBookByVendorCodeAndDateBetweenAndMissingContract
                (vendorCode, fromDate, toDate));
  }

  @Override
  public BigDecimal getTotalChargeAndMinimumGuaranteeChargeForDurationByContract(
      PartnerBillingTerm billingTerm, Long fromTimestamp, Long toTimestamp) {
    return businessPartnerBookRepository
        .findTotalChargeAndMinimumGuaranteeChargeForDurationByContract(billingTerm,
            fromTimestamp, toTimestamp);
  }

  @Override
  public List<PartnerExpenseBook> getBookByContractAndDateBetween(
      PartnerBillingTerm partnerBillingTerm, Long fromTimestamp, Long toTimestamp) {
    // As the derived query name states, both timestamp bounds are inclusive and only active books
    // are returned.
    return new ArrayList<>(
        businessPartnerBookRepository
            .findByPartnerBillingTermAndBookTimestampGreaterThanEqualAndBookTimestampLessThanEqualAndIsActiveIsTrue
                (partnerBillingTerm, fromTimestamp, toTimestamp));
  }

  @Override
  public List<ExpenseBookCharge> getFixedChargeByBooksAndChargeType(
      List<PartnerExpenseBook> expenseBooks, String chargeType) {
    // The books are cast to the entity type the repository expects, and only active fixed charges
    // of the given type are returned.
    return new ArrayList<>
        (businessPartnerBookChargeRepository
            .findByBusinessPartnerBookInAndChargeTypeAndIsFixedChargeIsTrueAndIsActiveIsTrue
                (expenseBooks.stream()
                    .map(book -> (BusinessPartnerBook) book)
                    .collect(Collectors.toList()), chargeType));
  }

  @Override
  public List<PartnerBookCharge> getChargeByBook(ExpenseBook expenseBook) {
    // Returns a copy, so adding to the result does not attach a charge to the book; use
    // addChargeByBook for that.
    return new ArrayList<>
        (((BusinessPartnerBook) expenseBook).getBusinessPartnerBookCharges());
  }

  @Override
  public PartnerBookCharge getNewCharge(PartnerExpenseBook expenseBook) {
    // Only the charge-to-book link is set here; the charge is not added to the book's own charge
    // list.
    BusinessPartnerBookCharge charge = new BusinessPartnerBookCharge();
    charge.setBusinessPartnerBook((BusinessPartnerBook) expenseBook);
    return charge;
  }

  @Override
  public List<PartnerExpenseBook> getBookByRunSheet(RunSheet runSheet) {
    return new ArrayList<>(
        businessPartnerBookRepository.findByRunSheetAndIsActiveIsTrue(runSheet));
  }

  @Override
  public List<PartnerExpenseBook> getByVendorCodeAndStatusIn(String vendorCode,
                                                             List<BookStatus> unbilledStatus) {
    return new ArrayList<>(
        businessPartnerBookRepository.findByVendorCodeAndStatusIn(vendorCode, unbilledStatus));
  }

  @Override
  public PaginatedResponse<PartnerExpenseBook> getBooksByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO, Integer page, Integer size) {
    // Makes two DAO calls with the same filter, one for the page of rows and one for the total
    // count; page and size are passed unchanged to both the DAO and the response.
    return new PaginatedResponse<>(
      new ArrayList<>(partnerBookDao.getPartnerBookByFilter(expenseBookFilterDTO,page, size)),
        partnerBookDao.getPartnerBookCountByFilter(expenseBookFilterDTO), page, size);
  }

  @Override
  public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(
      ExpenseBookFilterDTO expenseBookFilterDTO) {
    return partnerBookDao.getBookSummaryByFilter(expenseBookFilterDTO);
  }

  @Override
  public List<PartnerExpenseBook> getBookByCodeAndStatus(List<String> componentCodes,
                                                         BookStatus status) {
    return new ArrayList<>(
        businessPartnerBookRepository.findByCodeInAndStatusIsAndIsActiveIsTrue(
            componentCodes, status));
  }

  @Override
  public List<PartnerExpenseBook> getBookByCodeIn(List<String> componentCodes) {
    return new ArrayList<>(
        businessPartnerBookRepository.findByCodeInAndIsActiveIsTrue(componentCodes));
  }

  @Override
  public List<PartnerExpenseBook> getBookByCnoteAndRunSheet(Collection<String> cnotes,
                                                            RunSheet runSheet) {
    return new ArrayList<>(businessPartnerBookRepository
        .findByCnoteInAndRunSheet(cnotes, runSheet));
  }

  @Override
  public List<PartnerExpenseBook> getBookByCnoteAndRunSheetAndVendorCode(Collection<String> cnotes,
                                                                         RunSheet runSheet,
                                                                         String vendorCode) {
    return new ArrayList<>(businessPartnerBookRepository
        .findByCnoteInAndRunSheetAndVendorCode(cnotes, runSheet, vendorCode));
  }

  /**
   * Appends to the entity's live charge list, unlike getChargeByBook, which returns a copy. The
   * list must be non-null, which getNewBook guarantees for books created here.
   */
  @Override
  public void addChargeByBook(ExpenseBook expenseBook, ExpenseBookCharge charge) {
    ((BusinessPartnerBook) expenseBook)
        .getBusinessPartnerBookCharges()
        .add((BusinessPartnerBookCharge) charge);
  }

  private BusinessPartnerBook getNewBook() {
    BusinessPartnerBook partnerBook = new BusinessPartnerBook();
    // Without this list, addChargeByBook would throw NullPointerException on a new book.
    partnerBook.setBusinessPartnerBookCharges(new ArrayList<>());
    return partnerBook;
  }
}
