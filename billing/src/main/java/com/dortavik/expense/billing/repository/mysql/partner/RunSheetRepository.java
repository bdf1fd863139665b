/*
 * Finds run sheets by code and service type, by the consignments on their components, or by
 * vendor, ODA type and time range.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface RunSheetRepository extends JpaRepository<RunSheet, Long> {

  RunSheet findByCodeAndPartnerServiceTypeAndIsActiveIsTrue(String runSheetCode, PartnerServiceType partnerServiceType);

  /**
   * Reaches run sheets through RunSheetComponent rows, with distinct removing repeats; no active
   * filter is applied.
   */
  @Query("SELECT distinct RSC.runSheet from RunSheetComponent RSC where RSC.consignmentDetails.cnote in ?1")
  List<RunSheet> findByCnotes(Set<String> cnotes);

  /**
   * Here isActive is a parameter, and Between includes both start and end.
   */
  List<RunSheet> findAllByIsActiveAndVendorCodeAndPartnerServiceTypeAndRunSheetOdaTypeAndRunSheetTimestampBetween(
      Boolean isActive, String vendorCode, PartnerServiceType partnerServiceType, ODAType runSheetOdaType, Long start, Long end);
}
