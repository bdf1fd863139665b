/*
 * Looks up partner billing terms by contract code or by vendor, optionally narrowed by expense
 * type and ouCode. The time-based queries return active terms in force at a timestamp, and they
 * treat both effectiveDate and expiryDate as inclusive bounds.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PartnerBillingTermRepository extends JpaRepository<PartnerBillingTerm, Long> {

  /**
   * Returns null when no active term has this contract code, and Spring Data throws if more than
   * one active row matches.
   */
  PartnerBillingTerm findByContractCodeAndIsActiveIsTrue(String contractCode);

  /**
   * Both bounds are inclusive. A term effective at 100 and expiring at 200 matches asOn 100 and
   * asOn 200, but not 201.
   */
  @Query("SELECT PBT FROM PartnerBillingTerm PBT WHERE PBT.vendorCode = :code and PBT.expenseType=:expenseType"
      + " and PBT.isActive = 1 and PBT.effectiveDate<=:timestamp  AND PBT.expiryDate>=:timestamp ")
  List<PartnerBillingTerm> findByVendorCodeAndExpenseTypeAndEffectiveAsOn(
      @Param("code") String vendorCode, @Param("expenseType") ExpenseType expenseType,
      @Param("timestamp") Long asOn);

  /**
   * Uses the same window as above, further limited to terms whose ouCode appears in ouCodes.
   */
  @Query("SELECT PBT FROM PartnerBillingTerm PBT WHERE PBT.vendorCode = :code and PBT.expenseType=:expenseType"
      + " and PBT.isActive = 1 and PBT.effectiveDate<=:timestamp  AND PBT.expiryDate>=:timestamp "
      + "AND PBT.ouCode in :oucode")
  List<PartnerBillingTerm> findByVendorCodeAndExpenseTypeAndEffectiveAtAndOuCodeIn(
      @Param("code") String vendorCode,
      @Param("expenseType") ExpenseType expenseType,
      @Param("timestamp") Long asOn,
      @Param("oucode") List<String> ouCodes);

  /**
   * Ignores expense type, so a vendor holding terms for several expense types gets all of them.
   */
  @Query("SELECT PBT FROM PartnerBillingTerm PBT WHERE PBT.vendorCode = :code"
      + " and PBT.isActive = 1 and PBT.effectiveDate<=:timestamp  AND PBT.expiryDate>=:timestamp ")
  List<PartnerBillingTerm> findAllByVendorCodeAndEffectiveAsOn(
      @Param("code") String vendorCode, @Param("timestamp") Long asOn);

  List<PartnerBillingTerm> findByVendorCodeAndExpenseTypeAndIsActiveIsTrue(String vendorCode,
      ExpenseType expenseType);

  List<PartnerBillingTerm> findByVendorCodeAndOuCodeAndExpenseTypeAndIsActiveIsTrue(
      String vendorCode, String ouCode, ExpenseType expenseType);

  /**
   * Returns every active, in-force term across all vendors, using the same inclusive window.
   */
  @Query("SELECT PBT FROM PartnerBillingTerm PBT WHERE  PBT.isActive = 1 and PBT.effectiveDate<=:timestamp  AND PBT.expiryDate>=:timestamp ")
  List<PartnerBillingTerm> findAllEffectiveAsOn(@Param("timestamp") Long timestamp);

}
