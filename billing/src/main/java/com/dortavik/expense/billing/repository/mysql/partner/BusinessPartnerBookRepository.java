/*
 * Queries business partner books by consignment note, run sheet, vendor, OU code, billing term and
 * book timestamp, and sums totalCharges for one term. Every @Query here requires isActive=1, and
 * timestamp windows include both ends (>= from, <= to). Positional ?n parameters bind to method
 * arguments by position, so reordering arguments changes what each query filters on.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.bp.BusinessPartnerBook;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface BusinessPartnerBookRepository extends JpaRepository<BusinessPartnerBook, Long> {

  /**
   * Returns null when no active book has the code; more than one active match makes the call
   * throw.
   */
  BusinessPartnerBook findByCodeAndIsActiveIsTrue(String bookCode);

  /**
   * The collection overload uses IN, and the String overload below uses equality. Both return
   * lists because several active books can share a cnote.
   */
  @Query("SELECT BPB from BusinessPartnerBook BPB WHERE BPB.consignmentDetails.cnote in ?1 AND BPB.isActive=1")
  List<BusinessPartnerBook> findByCnote(Collection<String> cnotes);

  @Query("SELECT BPB from BusinessPartnerBook BPB WHERE BPB.consignmentDetails.cnote = ?1 AND BPB.isActive=1")
  List<BusinessPartnerBook> findByCnote(String cnotes);

  /**
   * The OU code comes from the book's partnerBillingTerm, and the path navigation means books with
   * no term cannot match.
   */
  @Query("SELECT BPB from BusinessPartnerBook BPB " +
      "WHERE BPB.runSheet.vendorCode = ?1 " +
      "AND BPB.partnerBillingTerm.ouCode = ?2 " +
      "AND BPB.isActive=1 " +
      "AND BPB.bookTimestamp>=?3 " +
      "AND BPB.bookTimestamp<=?4 ")
  List<BusinessPartnerBook> findBookByVendorCodeAndContractOuCodeAndDateBetween(String vendorCode,String ouCode, Long from, Long to);

  /**
   * Filters on the run sheet's ouCode instead and does not navigate partnerBillingTerm, so books
   * with no term can still be returned.
   */
  @Query("SELECT BPB from BusinessPartnerBook BPB " +
      "WHERE BPB.runSheet.vendorCode = ?1 " +
      "AND BPB.runSheet.ouCode = ?2 " +
      "AND BPB.isActive=1 " +
      "AND BPB.bookTimestamp>=?3 " +
      "AND BPB.bookTimestamp<=?4 ")
  List<BusinessPartnerBook> findBookByVendorCodeAndRunSheetOuCodeAndDateBetween(String vendorCode,String ouCode, Long from, Long to);

  /**
   * Returns the vendor's active books in the window whose partnerBillingTerm is null, the set the
   * contract-OU query cannot return.
   */
  @Query("SELECT BPB from BusinessPartnerBook BPB WHERE BPB.runSheet.vendorCode = ?1 AND BPB.partnerBillingTerm is null AND BPB.isActive=1 " +
    "AND BPB.bookTimestamp>=?2 " +
    "AND BPB.bookTimestamp<=?3 ")
  List<BusinessPartnerBook> findBookByVendorCodeAndDateBetweenAndMissingContract(String vendorCode, Long from, Long to);

  /**
   * Argument order differs from the order in the text: ?1 is the term, and ?2 and ?3 are the
   * window bounds. It sums only totalCharges and returns null when no book matches.
   */
  @Query("SELECT SUM(BB.totalCharges) from BusinessPartnerBook BB " +
    "WHERE BB.isActive=1 " +
    "AND BB.bookTimestamp>=?2 " +
    "AND BB.bookTimestamp<=?3 " +
    "AND BB.partnerBillingTerm=?1 ")
  BigDecimal findTotalChargeAndMinimumGuaranteeChargeForDurationByContract(PartnerBillingTerm partnerBillingTerm, Long from, Long to);

  /**
   * Derived equivalent of the window filter, with both timestamp bounds inclusive, for one term's
   * active books.
   */
  List<BusinessPartnerBook> findByPartnerBillingTermAndBookTimestampGreaterThanEqualAndBookTimestampLessThanEqualAndIsActiveIsTrue(PartnerBillingTerm partnerBillingTerm,Long startTime,Long endTime);

  List<BusinessPartnerBook> findByRunSheetAndIsActiveIsTrue(RunSheet runSheet);

  /**
   * The vendor is read from the run sheet, and any status in the list matches.
   */
  @Query("SELECT BPB from BusinessPartnerBook BPB WHERE BPB.runSheet.vendorCode = ?1 AND BPB.status in ?2 AND BPB.isActive=1")
  List<BusinessPartnerBook> findByVendorCodeAndStatusIn(String vendorCode,List<BookStatus> statuses);

  List<BusinessPartnerBook> findByCodeInAndStatusIsAndIsActiveIsTrue(List<String> codes,BookStatus status);

  List<BusinessPartnerBook> findByCodeInAndIsActiveIsTrue(List<String> codes);

  @Query("SELECT BPB from BusinessPartnerBook BPB WHERE BPB.consignmentDetails.cnote in ?1 AND BPB.runSheet=?2 AND BPB.isActive=1")
  List<BusinessPartnerBook> findByCnoteInAndRunSheet(Collection<String> cnotes,RunSheet runSheet);

  /**
   * Unlike findByCnoteInAndRunSheet, this also compares the book's own vendorCode field, not the
   * run sheet's.
   */
  @Query("SELECT BPB from BusinessPartnerBook BPB WHERE BPB.consignmentDetails.cnote in ?1 AND BPB.runSheet=?2 AND BPB.vendorCode=?3 AND BPB.isActive=1")
  List<BusinessPartnerBook> findByCnoteInAndRunSheetAndVendorCode(Collection<String> cnotes,RunSheet runSheet,String vendorCode);

}
