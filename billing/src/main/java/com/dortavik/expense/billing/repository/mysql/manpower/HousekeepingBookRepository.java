/*
 * Looks up housekeeping books by code, or through each book's manpowerBillingOuChargeMapping and
 * its manpowerBillingTerm to filter on vendor, contract, OU code and charge type. Day filters use
 * the integer dateId, and JPQL between includes both bounds. Derived finders ending in
 * IsActiveIsTrue drop inactive books, while none of the @Query methods here filter on isActive.
 */
package com.dortavik.expense.billing.repository.mysql.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface HousekeepingBookRepository extends JpaRepository<HousekeepingBook, Long> {

  /**
   * The from and to bounds are inclusive, so passing the same dateId for both returns only that
   * day's books for the vendor.
   */
  @Query(value =
      "SELECT housekeepingBook FROM HousekeepingBook housekeepingBook WHERE housekeepingBook.dateId between :from and :to "
          + "and housekeepingBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode = :vendorCode")
  List<HousekeepingBook> findByDateAndVendor(@Param(value = "from") Integer from,
      @Param(value = "to") Integer to, @Param(value = "vendorCode") String vendorCode);


  /**
   * Narrows findByDateAndVendor to one OU code and charge type on the book's mapping.
   */
  @Query(value = "SELECT housekeepingBook FROM HousekeepingBook housekeepingBook WHERE "
      + "housekeepingBook.dateId between :from and :to "
      + "and housekeepingBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode = :vendorCode "
      + "and housekeepingBook.manpowerBillingOuChargeMapping.ouCode = :ouCode "
      + "and housekeepingBook.manpowerBillingOuChargeMapping.chargeType = :chargeType")
  List<HousekeepingBook> findByDateAndVendorAndOuCodeAndChargeType(@Param(value = "from") Integer from,
      @Param(value = "to") Integer to, @Param(value = "vendorCode") String vendorCode
      , @Param(value = "ouCode") String ouCode
      , @Param(value = "chargeType") ManpowerChargeType chargeType);


  /**
   * Returns one entity, or null when no active book has the code; Spring Data throws if more than
   * one active book shares it.
   */
  HousekeepingBook findByCodeAndIsActiveIsTrue(String code);


  List<HousekeepingBook> findByCodeInAndStatusAndIsActiveIsTrue(List<String> codes, BookStatus status);


  List<HousekeepingBook> findByCodeInAndIsActiveIsTrue(List<String> codes);

  /**
   * Matches books whose status is any value in the list, with no date or active-flag filter.
   */
  @Query(value = "SELECT housekeepingBook FROM HousekeepingBook housekeepingBook "
      + "WHERE housekeepingBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode = :vendorCode "
      + "and housekeepingBook.status in :status")
  List<HousekeepingBook> findByVendorCodeAndStatusIn(@Param(value = "vendorCode") String vendorCode
      , @Param(value = "status") List<BookStatus> status);

  /**
   * Skips orphan books and expects at most one book per day, OU, charge type and contract; a
   * second match makes this single-result call throw instead of picking one.
   */
  @Query(value = "SELECT housekeepingBook FROM HousekeepingBook housekeepingBook "
      + "WHERE housekeepingBook.dateId = :day and housekeepingBook.isOrphan = false "
      + " and housekeepingBook.manpowerBillingOuChargeMapping.ouCode = :ouCode "
      + " and housekeepingBook.manpowerBillingOuChargeMapping.chargeType = :chargeType "
      + " and housekeepingBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.contractCode = :contractCode")
  HousekeepingBook findByDateIdAndChargeTypeAndContractCodeAndOuCode(@Param(value = "day") Integer day,
      @Param(value = "chargeType") ManpowerChargeType chargeType,
      @Param(value = "contractCode") String contractCode, @Param(value = "ouCode") String ouCode);
}
