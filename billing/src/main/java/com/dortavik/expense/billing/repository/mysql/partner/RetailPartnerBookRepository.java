/*
 * Queries retail partner books by code, cnote, run sheet, vendor, status and booking-time window,
 * and every query is limited to active rows. Windows on bookTimestamp are inclusive at both ends.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.entity.mysql.rp.RetailPartnerBook;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface RetailPartnerBookRepository extends JpaRepository<RetailPartnerBook, Long> {

  /**
   * Returns null when no active book has the code; more than one active match makes Spring Data
   * throw.
   */
  RetailPartnerBook findByCodeAndIsActiveIsTrue(String code);

  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.consignmentDetails.cnote in ?1 and RPB.isActive=1")
  List<RetailPartnerBook> findByCnote(Collection<String> cnotes);

  /**
   * Returns null if no active book has the cnote, and fails if several do, because the return type
   * is a single entity.
   */
  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.consignmentDetails.cnote = ?1 and RPB.isActive=1")
  RetailPartnerBook findByCnote(String cnote);

  /**
   * Filters on the contract's ouCode. The path through partnerBillingTerm is an inner join in
   * JPQL, so books without a contract never appear here.
   */
  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.runSheet.vendorCode = ?1 AND RPB.partnerBillingTerm.ouCode = ?2 AND RPB.isActive=1 "
      + "AND RPB.bookTimestamp>=?3 AND RPB.bookTimestamp<=?4 ")
  List<RetailPartnerBook> findBookByVendorCodeAndContractOuCodeAndDateBetween(
      String vendorCode, String ouCode, Long startTimestamp, Long endTimestamp);

  /**
   * Works like the query above but takes ouCode from the run sheet, so books lacking a contract
   * are included.
   */
  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.runSheet.vendorCode = ?1 AND RPB.runSheet.ouCode = ?2 AND RPB.isActive=1 "
          + "AND RPB.bookTimestamp>=?3 AND RPB.bookTimestamp<=?4 ")
  List<RetailPartnerBook> findBookByVendorCodeAndRunSheetOuCodeAndDateBetween(
          String vendorCode, String ouCode, Long startTimestamp, Long endTimestamp);

  /**
   * Returns only the vendor's books that have no billing term in the window, which complements the
   * contract-ouCode query.
   */
  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.runSheet.vendorCode = ?1 AND RPB.partnerBillingTerm is null " +
      "AND RPB.isActive=1 AND RPB.bookTimestamp>=?2 AND RPB.bookTimestamp<=?3 ")
  List<RetailPartnerBook> findBookByVendorCodeAndDateBetweenAndMissingContract(
      String vendorCode, Long startTimestamp, Long endTimestamp);

  /**
   * The window is inclusive: start 100 and end 200 returns books stamped 100 through 200.
   */
  List<RetailPartnerBook> findByPartnerBillingTermAndBookTimestampGreaterThanEqualAndBookTimestampLessThanEqualAndIsActiveIsTrue(
      PartnerBillingTerm contract, Long startTimeStamp, Long endTimestamp);

  List<RetailPartnerBook> findByRunSheetAndIsActiveIsTrue(RunSheet runSheet);

  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.runSheet.vendorCode = ?1 AND " +
      "RPB.status in ?2 AND RPB.isActive=1")
  List<RetailPartnerBook> findByVendorCodeAndStatusIn(String vendorCode, List<BookStatus> status);

  List<RetailPartnerBook> findByCodeInAndStatusIsAndIsActiveIsTrue(List<String> codes, BookStatus status);

  List<RetailPartnerBook> findByCodeInAndIsActiveIsTrue(List<String> codes);

  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.consignmentDetails.cnote in ?1 AND " +
          "RPB.runSheet=?2 AND RPB.isActive=1")
  List<RetailPartnerBook> findByCnoteInAndRunSheet(Collection<String> cnotes, RunSheet runSheet);

  /**
   * Unlike the other vendor filters, this one compares the book's own vendorCode rather than the
   * run sheet's.
   */
  @Query("SELECT RPB from RetailPartnerBook RPB WHERE RPB.consignmentDetails.cnote in ?1 AND " +
      "RPB.runSheet=?2 AND RPB.vendorCode=?3 AND RPB.isActive=1")
  List<RetailPartnerBook> findByCnoteInAndRunSheetAndVendorCode(Collection<String> cnotes, RunSheet runSheet, String vendorCode);
}
