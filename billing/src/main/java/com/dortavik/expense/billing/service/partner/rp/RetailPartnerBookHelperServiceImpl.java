/*
 * Adapts the generic partner-book helper contract to retail partner books and their charges, so
 * that callers holding PartnerExpenseBook, ExpenseBook or ExpenseBookCharge values can read and
 * write the retail-specific entities. Most queries delegate to RetailPartnerBookRepository or
 * RetailPartnerBookChargeRepository and copy the typed result into a new list of the base type.
 * Filtered paging and summaries go through PartnerBookDao instead. Base-type arguments are cast to
 * RetailPartnerBook or RetailPartnerBookCharge, so any book or charge passed in must be a
 * retail-partner instance or the cast throws ClassCastException.
 */
package com.dortavik.expense.billing.service.partner.rp;

import com.dortavik.expense.billing.dao.PartnerBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBook;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.repository.mysql.partner.RetailPartnerBookChargeRepository;
import com.dortavik.expense.billing.repository.mysql.partner.RetailPartnerBookRepository;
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
public class RetailPartnerBookHelperServiceImpl implements PartnerBookHelperService {

  private static final Logger log = LoggerFactory.getLogger(RetailPartnerBookHelperServiceImpl.class);

  /**
   * Source of book lookups and saves; every book query in this class that names a code or run
   * sheet also filters on isActive, except the cnote, vendor-date and status lookups.
   */
  @Autowired
  private RetailPartnerBookRepository retailPartnerBookRepository;

  @Autowired
  private RetailPartnerBookChargeRepository retailPartnerBookChargeRepository;

  /**
   * Used only for the filter-driven page, count and summary queries, which take the raw
   * ExpenseBookFilterDTO rather than derived-query parameters.
   */
  @Autowired
  private PartnerBookDao partnerBookDao;

  @Override
  public PartnerExpenseBook getBookByCode(String code) {
    return retailPartnerBookRepository.findByCodeAndIsActiveIsTrue(code);
  }

  @Override
  public List<PartnerExpenseBook> getBookByCnote(Collection<String> cnotes) {
    // A null or empty cnote collection returns an immutable empty list without querying, so
    // callers must not add to the result in that case.
    if (CollectionUtils.isNotEmpty(cnotes)) {
      // Copying into a new ArrayList widens the repository's list of RetailPartnerBook to a
      // List<PartnerExpenseBook>, because Java generics are invariant and the subtype list cannot
      // be returned as is.
      return new ArrayList<>(retailPartnerBookRepository.findByCnote(cnotes));
    }
    return Collections.emptyList();
  }

  @Override
  public void save(List<PartnerExpenseBook> expenseBooks) {
    // A null or empty list skips the repository call entirely.
    if (CollectionUtils.isNotEmpty(expenseBooks)) {
      // The cast-and-collect finishes before saveAll runs, so one non-retail element throws
      // ClassCastException before any book in the batch is written.
      retailPartnerBookRepository.saveAll(
          expenseBooks.stream().map(expenseBook -> (RetailPartnerBook) expenseBook)
              .collect(Collectors.toList()));
    }
  }

  @Override
  public PartnerExpenseBook getExpenseBook(ExpenseBookCharge expenseBookCharge) {
    return ((RetailPartnerBookCharge) expenseBookCharge).getRetailPartnerBook();
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.RETAIL_PARTNER_BOOK;
  }

  @Override
  public List<PartnerExpenseBook> getBookByVendorCodeAndContractOuCodeAndDateBetween(
      String vendorCode, String ouCode, Long fromDate, Long toDate) {
    return new ArrayList<>(retailPartnerBookRepository
        .findBookByVendorCodeAndContractOuCodeAndDateBetween(vendorCode, ouCode, fromDate, toDate));
  }

  @Override
  public List<PartnerExpenseBook> getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(
      String vendorCode, String ouCode, Long fromDate, Long toDate) {
    return new ArrayList<>(
        retailPartnerBookRepository.findBookByVendorCodeAndRunSheetOuCodeAndDateBetween(vendorCode,
            ouCode, fromDate, toDate));
  }

  @Override
  public List<PartnerExpenseBook> getBookByVendorCodeAndDateBetweenAndMissingContract(
      String vendorCode, Long fromDate, Long toDate) {
    return new ArrayList<>(
        retailPartnerBookRepository.findBookByVendorCodeAndDateBetweenAndMissingContract(vendorCode,
            fromDate, toDate));
  }

  @Override
  public BigDecimal getTotalChargeAndMinimumGuaranteeChargeForDurationByContract(
      PartnerBillingTerm billingTerm, Long fromTimestamp, Long toTimestamp) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<PartnerExpenseBook> getBookByContractAndDateBetween(
      PartnerBillingTerm partnerBillingTerm, Long fromTimestamp, Long toTimestamp) {
    // The GreaterThanEqual/LessThanEqual derived query is inclusive at both ends: with from 100
    // and to 200, books stamped exactly 100 or 200 are returned, and only active ones.
    return new ArrayList<>(retailPartnerBookRepository
        .findByPartnerBillingTermAndBookTimestampGreaterThanEqualAndBookTimestampLessThanEqualAndIsActiveIsTrue(
            partnerBillingTerm, fromTimestamp, toTimestamp));
  }

  @Override
  public List<ExpenseBookCharge> getFixedChargeByBooksAndChargeType(
      List<PartnerExpenseBook> expenseBooks, String chargeType) {
    // Returns only active charges flagged as fixed whose chargeType equals the given value, across
    // all the supplied books at once.
    return new ArrayList<>(
        retailPartnerBookChargeRepository
            .findByRetailPartnerBookInAndChargeTypeAndIsFixedChargeIsTrueAndIsActiveIsTrue(
                expenseBooks.stream().map(book -> (RetailPartnerBook) book)
                    .collect(Collectors.toList()), chargeType));
  }

  @Override
  public List<PartnerBookCharge> getChargeByBook(ExpenseBook expenseBook) {
    // Returns a copy of the book's charge collection, so adding to the result does not attach a
    // charge to the book; addChargeByBook does that.
    return new ArrayList<>(((RetailPartnerBook) expenseBook).getRetailPartnerBookCharges());
  }

  /**
   * Appends to the book's own charge collection but does not set the charge's back-reference to
   * the book; getNewCharge sets that side.
   */
  @Override
  public void addChargeByBook(ExpenseBook expenseBook, ExpenseBookCharge charge) {
    ((RetailPartnerBook) expenseBook).getRetailPartnerBookCharges()
        .add((RetailPartnerBookCharge) charge);
  }

  @Override
  public PartnerBookCharge getNewCharge(PartnerExpenseBook expenseBook) {
    // The new charge points at its book but is not yet in the book's charge collection, so a
    // caller needs addChargeByBook as well for both sides to agree.
    RetailPartnerBookCharge charge = new RetailPartnerBookCharge();
    charge.setRetailPartnerBook((RetailPartnerBook) expenseBook);
    return charge;
  }

  @Override
  public List<PartnerExpenseBook> getBookByRunSheet(RunSheet runSheet) {
    return new ArrayList<>(retailPartnerBookRepository.findByRunSheetAndIsActiveIsTrue(runSheet));
  }

  @Override
  public List<PartnerExpenseBook> getByVendorCodeAndStatusIn(String vendorCode,
      List<BookStatus> unbilledStatus) {
    return new ArrayList<>(
        retailPartnerBookRepository.findByVendorCodeAndStatusIn(vendorCode, unbilledStatus));
  }

  @Override
  public PaginatedResponse<PartnerExpenseBook> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
      Integer page, Integer size) {
    // Issues two DAO queries with the same filter, one for the requested page and one for the
    // total count, and passes page and size through unchanged into the response.
    return new PaginatedResponse<>(new ArrayList<>(partnerBookDao.getPartnerBookByFilter(expenseBookFilterDTO, page, size)),
        partnerBookDao.getPartnerBookCountByFilter(expenseBookFilterDTO), page, size);
  }

  @Override
  public List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
    return partnerBookDao.getBookSummaryByFilter(expenseBookFilterDTO);
  }

  @Override
  public List<PartnerExpenseBook> getBookByCodeAndStatus(List<String> componentCodes, BookStatus status) {
    // Matches any of the codes, and only active books in exactly the given status.
    return new ArrayList<>(retailPartnerBookRepository.findByCodeInAndStatusIsAndIsActiveIsTrue(componentCodes, status));
  }

  @Override
  public List<PartnerExpenseBook> getBookByCodeIn(List<String> componentCodes) {
    return new ArrayList<>(retailPartnerBookRepository.findByCodeInAndIsActiveIsTrue(componentCodes));
  }

  @Override
  public List<PartnerExpenseBook> getBookByCnoteAndRunSheet(Collection<String> cnotes,
      RunSheet runSheet) {
    // Returns books whose cnote is in the collection and that belong to the given run sheet.
    return new ArrayList<>(retailPartnerBookRepository.findByCnoteInAndRunSheet(cnotes, runSheet));
  }

  @Override
  public List<PartnerExpenseBook> getBookByCnoteAndRunSheetAndVendorCode(Collection<String> cnotes,
      RunSheet runSheet, String vendorCode) {
    return new ArrayList<>(retailPartnerBookRepository.findByCnoteInAndRunSheetAndVendorCode(cnotes, runSheet, vendorCode));
  }

  @Override
  public PartnerExpenseBook createBook() {
    return getNewBook();
  }

  private RetailPartnerBook getNewBook() {
    RetailPartnerBook partnerBook = new RetailPartnerBook();
    // Starting with an empty mutable charge list lets getChargeByBook and addChargeByBook work on
    // a fresh book without a null check.
    partnerBook.setRetailPartnerBookCharges(new ArrayList<>());
    return partnerBook;
  }
}
