/*
 * Finds security books by code, or by vendor, contract, OU code and charge type read through the
 * book's manpowerBillingOuChargeMapping and its manpowerBillingTerm. Day ranges compare the
 * integer dateId with between, which includes both ends. Only the derived IsActiveIsTrue finders
 * exclude inactive books; the @Query methods apply no active-flag condition.
 */
package com.dortavik.expense.billing.repository.mysql.manpower;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.entity.mysql.manpower.SecurityBook;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SecurityBookRepository extends JpaRepository<SecurityBook, Long> {

  /**
   * Both bounds are inclusive, so from equal to to selects a single day.
   */
  @Query(value =
      "SELECT securityBook FROM SecurityBook securityBook WHERE securityBook.dateId between :from and :to "
          + "and securityBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode = :vendorCode")
  List<SecurityBook> findByDateAndVendor(@Param(value = "from") Integer from,
      @Param(value = "to") Integer to, @Param(value = "vendorCode") String vendorCode);

  /**
   * Adds OU code and charge type filters to the vendor and date-range query.
   */
  @Query(value = "SELECT securityBook FROM SecurityBook securityBook WHERE "
      + "securityBook.dateId between :from and :to "
      + "and securityBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode = :vendorCode "
      + "and securityBook.manpowerBillingOuChargeMapping.ouCode = :ouCode "
      + "and securityBook.manpowerBillingOuChargeMapping.chargeType = :chargeType")
  List<SecurityBook> findByDateAndVendorAndOuCodeAndChargeType(
      @Param(value = "from") Integer from,
      @Param(value = "to") Integer to, @Param(value = "vendorCode") String vendorCode,
      @Param(value = "ouCode") String ouCode,
      @Param(value = "chargeType") ManpowerChargeType chargeType);

  /**
   * Yields null when no active book has this code, and throws if several do.
   */
  SecurityBook findByCodeAndIsActiveIsTrue(String code);

  List<SecurityBook> findByCodeInAndStatusAndIsActiveIsTrue(List<String> codes, BookStatus status);


  List<SecurityBook> findByCodeInAndIsActiveIsTrue(List<String> codes);

  /**
   * Any status in the list matches, and there is no date or active-flag condition.
   */
  @Query(value = "SELECT securityBook FROM SecurityBook securityBook "
      + "WHERE securityBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.vendorCode = :vendorCode "
      + "and securityBook.status in :status")
  List<SecurityBook> findByVendorCodeAndStatusIn(@Param(value = "vendorCode") String vendorCode
      , @Param(value = "status") List<BookStatus> status);

  /**
   * Excludes orphan books and returns a single entity, so more than one match for the same day,
   * OU, charge type and contract causes an exception.
   */
  @Query(value = "SELECT securityBook FROM SecurityBook securityBook "
      + "WHERE securityBook.dateId = :day and securityBook.isOrphan = false "
      + " and securityBook.manpowerBillingOuChargeMapping.ouCode = :ouCode "
      + " and securityBook.manpowerBillingOuChargeMapping.chargeType = :chargeType "
      + " and securityBook.manpowerBillingOuChargeMapping.manpowerBillingTerm.contractCode = :contractCode")
  SecurityBook findByDateIdAndChargeTypeAndContractCodeAndOuCode(@Param(value = "day") Integer day,
      @Param(value = "chargeType") ManpowerChargeType chargeType,
      @Param(value = "contractCode") String contractCode, @Param(value = "ouCode") String ouCode);
}
