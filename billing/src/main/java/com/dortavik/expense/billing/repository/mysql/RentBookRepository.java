/*
 * Queries rent books by dateId range, contract or reference code, vendor and status. Contract,
 * reference and expense-type filters reach each book's billing term through its vendor mapping. It
 * also finds a contract's highest dateId, bulk-updates status in native SQL and loads active books
 * by id or code. Only the derived finders and the status update filter on isActive, while the JPQL
 * range and contract queries return inactive books as well.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface RentBookRepository extends JpaRepository<RentBook, Long> {

  /**
   * BETWEEN includes both ends, so from 5 and to 7 match dateIds 5, 6 and 7.
   */
  @Query("SELECT rentBook FROM RentBook rentBook WHERE rentBook.dateId between :from and :to and "
      + "rentBook.rentBillingVendorMapping.rentBillingTerm.referenceCode = :referenceCode")
  List<RentBook> findByDateIdBetweenAndReferenceCode(@Param("from") Integer from,
      @Param("to") Integer to,
      @Param("referenceCode") String referenceCode);

  /**
   * Same range and reference filter as above, but it drops books flagged as orphans.
   */
  @Query("SELECT rentBook FROM RentBook rentBook WHERE rentBook.dateId between :from and :to and "
      + "rentBook.rentBillingVendorMapping.rentBillingTerm.referenceCode = :referenceCode and "
      + "rentBook.isOrphan = false ")
  List<RentBook> findByDateIdBetweenAndReferenceCodeAndIsOrphanIsFalse(
      @Param("from") Integer from,
      @Param("to") Integer to, @Param("referenceCode") String referenceCode);

  /**
   * Complement of the inclusive range: the dateId must fall strictly below from or strictly above
   * to. With from 5 and to 7, dateIds 4 and 8 match while 5 and 7 do not.
   */
  @Query("SELECT rentBook FROM RentBook rentBook WHERE (rentBook.dateId < :from or rentBook"
      + ".dateId > :to) and rentBook.rentBillingVendorMapping.rentBillingTerm.contractCode = "
      + ":contractCode and rentBook.status in :status")
  List<RentBook> findByDateIdNotBetweenAndContractCodeAndStatusIn(@Param("from") Integer from,
      @Param("to") Integer to, @Param("contractCode") String contractCode,
      @Param("status") List<BookStatus> bookStatusList);

  /**
   * Same inclusive range as the reference-code query, but keyed on contract code and limited to
   * the given statuses.
   */
  @Query("SELECT rentBook FROM RentBook rentBook WHERE rentBook.dateId between :from and :to and "
      + "rentBook.rentBillingVendorMapping.rentBillingTerm.contractCode = :contractCode and "
      + "rentBook.status in :status")
  List<RentBook> findByDateIdBetweenAndContractCodeAndStatusIn(@Param("from") Integer from,
      @Param("to") Integer to, @Param("contractCode") String contractCode,
      @Param("status") List<BookStatus> status);

  /**
   * No dateId bound, so this returns every book of the contract in the given statuses.
   */
  @Query("SELECT rentBook FROM RentBook rentBook WHERE rentBook.rentBillingVendorMapping"
      + ".rentBillingTerm.contractCode = :contractCode and rentBook.status in :status")
  List<RentBook> findByContractCodeAndStatusIn(@Param("contractCode") String contractCode,
      @Param("status") List<BookStatus> status);

  /**
   * The vendor code comes from the mapping and the expense type from the billing term reached
   * through it.
   */
  @Query("SELECT rentBook FROM RentBook rentBook WHERE rentBook.rentBillingVendorMapping"
      + ".vendorCode = :vendorCode and rentBook.status in :status and rentBook"
      + ".rentBillingVendorMapping.rentBillingTerm.expenseType = :expenseType")
  List<RentBook> findByVendorCodeAndStatusInAndExpenseType(@Param("vendorCode") String vendorCode,
      @Param("status") List<BookStatus> status, @Param("expenseType") ExpenseType expenseType);

  /**
   * Takes the maximum over dateIds at or above the argument. With books at 3, 8 and 12 and an
   * argument of 5, the result is 12. It is null when no book qualifies.
   */
  @Query("SELECT max(rentBook.dateId) FROM RentBook rentBook WHERE rentBook.rentBillingVendorMapping"
      + ".rentBillingTerm.contractCode = :contractCode and rentBook.dateId >= :dateId")
  Integer findMaxDateIdByContractCodeAndDateIdFrom(@Param("contractCode") String contractCode,
      @Param("dateId") Integer dateId);

  /**
   * Native update that writes status as a raw String to the column, bypassing the BookStatus
   * mapping, and skips inactive rows. It runs in its own transaction. Because the bulk update
   * bypasses the persistence context, RentBook entities already loaded keep their old status.
   */
  @Modifying
  @Transactional
  @Query(nativeQuery = true,
      value = " update rent_book set status = :status where id in :bookIds and is_active = 1")
  void updateStatusByIdIn(@Param("status") String status, @Param("bookIds") List<Long> bookIds);

  List<RentBook> findByIdInAndIsActiveIsTrue(List<Long> ids);

  /**
   * Returns only active books whose code is listed and whose status equals the single given value.
   */
  List<RentBook> findByCodeInAndStatusAndIsActiveIsTrue(List<String> codeList, BookStatus status);

  /**
   * Returns null when the id is missing or the book is inactive.
   */
  RentBook findByIdAndIsActiveIsTrue(Long id);

  /**
   * Single-result lookup that returns null when no active book has the code. More than one active
   * book with the same code raises an error.
   */
  RentBook findByCodeAndIsActiveIsTrue(String code);

  List<RentBook> findByCodeInAndIsActiveIsTrue(List<String> rentBooks);
}
