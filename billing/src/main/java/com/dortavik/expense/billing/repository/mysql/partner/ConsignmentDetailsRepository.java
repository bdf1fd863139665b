/*
 * Spring Data repository that loads consignment details by cnote, or through RunSheetComponent
 * rows that link them to run sheets.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsignmentDetailsRepository extends JpaRepository<ConsignmentDetails, Long> {

  List<ConsignmentDetails> findByCnoteIn(Collection<String> cnote);

  /**
   * Arguments bind to ?1 through ?5 in order. The run sheet timestamp window includes both ends,
   * and only active components count. A consignment linked to several matching components can
   * appear more than once.
   */
  @Query("SELECT RSC.consignmentDetails FROM RunSheetComponent RSC "
    + "WHERE  RSC.runSheet.runSheetTimestamp >= ?1  AND RSC.runSheet.runSheetTimestamp <= ?2 "
    + " AND RSC.runSheet.vendorCode = ?3 "
    + " AND RSC.runSheet.partnerServiceType in ?4"
    + " AND RSC.runSheet.expenseType = ?5 AND RSC.isActive = true")
  List<ConsignmentDetails> findByRunSheetTimestampAndVendorCodeAndPartnerServiceTypeInAndExpenseType(Long from, Long to, String vendorCode, Collection<PartnerServiceType> partnerServiceType, ExpenseType expenseType);

  /**
   * No isActive condition is applied to the component here, unlike the timestamp query above.
   */
  @Query("SELECT RSC.consignmentDetails from RunSheetComponent RSC WHERE RSC.runSheet.id = ?1")
  List<ConsignmentDetails> findByRunSheetId(Long runSheetId);

  /**
   * Single result: null when the cnote is absent, and an exception if several rows share it.
   */
  ConsignmentDetails findByCnote(String cnote);
}
